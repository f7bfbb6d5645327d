/*
 * Exercises MainActivity's update path against Robolectric's shadow package manager.
 * grantedUpdateDirectory grants install permission and sets the installed app's signer; open
 * writes the APK bytes, registers the archive info the manager reports for that file and returns
 * the activity's verdict string. Later tests follow the installer intent's content URI into the
 * provider through the content resolver. Each test gets a fresh resumed MainActivity, but the
 * shadow keeps the install-permission flag in a static field, so every test sets it.
 */
package com.melvirex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Обновления: каталог обновлений, открытие APK в установщике и раздача его
 * через provider. Подписантов APK, которых Robolectric не читает, задаёт
 * тест за менеджер пакетов; сам файл лежит в каталоге обновлений.
 */
@RunWith(RobolectricTestRunner.class)
public final class UpdateApkTest {

	private static final byte[] BYTES = "apk bytes".getBytes();
	/**
	 * Two distinct signers; only OURS matches the installed app once grantedUpdateDirectory sets
	 * it.
	 */
	private static final Signature OURS = new Signature("0a0b");
	private static final Signature THEIRS = new Signature("0c0d");

	private MainActivity activity;
	private ShadowPackageManager packageManager;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow lets tests set the permission, signers and archive info that the real manager
		// would work out itself.
		packageManager = shadowOf(activity.getPackageManager());
	}

	private static SigningInfo signing(final Signature... signers) {
		final var info = new SigningInfo();
		shadowOf(info).setSignatures(signers);
		return info;
	}

	/** Кладёт файл и ответ менеджера пакетов о нём (null — не разбирается); возвращает вердикт. */
	private String open(final File file, final String packageName, final long version, final Signature... signers) throws Exception {
		// The bytes are written even when no info is registered, so the unparseable case still has
		// a real file.
		Files.write(file.toPath(), BYTES);
		if (packageName != null) {
			final var info = new PackageInfo();
			info.packageName = packageName;
			info.setLongVersionCode(version);
			info.signingInfo = signing(signers);
			// The info is registered under the canonical path; with a null packageName nothing is
			// registered and the manager cannot parse the file.
			packageManager.setPackageArchiveInfo(file.getCanonicalPath(), info);
		}
		return activity.openUpdateApk(file.getPath());
	}

	private File grantedUpdateDirectory() {
		// Without this grant getUpdateDirectory returns null and opens the settings screen
		// instead.
		packageManager.setCanRequestPackageInstalls(true);
		// Sets the installed app's signer to OURS, against which each APK's signers are compared.
		packageManager.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing(OURS);
		return new File(activity.getUpdateDirectory());
	}

	@Test
	public void updateDirectoryIsCreatedWithInstallPermission() {
		final var directory = grantedUpdateDirectory();
		// The provider serves this folder under the root name updates, as
		// updateApkOpensInInstaller shows.
		assertEquals(new File(activity.getCacheDir(), "melvirex-updates"), directory);
		assertTrue(directory.isDirectory());
	}

	@Test
	public void updateDirectoryIsNullWithoutPermissionOrOverPlainFile() throws Exception {
		// The shadow keeps this flag in a static field that outlives other tests.
		packageManager.setCanRequestPackageInstalls(false);
		// Without permission the call returns null and queues the unknown-sources settings screen
		// for this package.
		assertNull(activity.getUpdateDirectory());
		final var settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.melvirex.app", settings.getDataString());

		assertTrue(new File(activity.getCacheDir(), "melvirex-updates").createNewFile());
		// Permission is granted only after the plain file exists, so that file alone causes the
		// null that follows.
		packageManager.setCanRequestPackageInstalls(true);
		assertNull(activity.getUpdateDirectory());
	}

	@Test
	public void updateApkOpensInInstaller() throws Exception {
		// The package name matches, the version is 2 where version 1 is refused later, and the
		// signer is OURS, so every check passes.
		assertEquals("opened", open(new File(grantedUpdateDirectory(), "update.apk"), "com.melvirex.app", 2, OURS));
		final var intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The file reaches the installer as the updates authority, then the root name updates,
		// then the file name.
		assertEquals("content://com.melvirex.app.updates/updates/update.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The read grant gives the installer access to this one URI.
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void incompatibleApksAreRefused() throws Exception {
		final var directory = grantedUpdateDirectory();
		// Each case fails one check: a null path, a file outside the update directory, an
		// upper-case .APK extension, unparseable bytes, another package, version 1 instead of 2,
		// and a foreign signer.
		assertEquals("incompatible", activity.openUpdateApk(null));
		assertEquals("incompatible", open(new File(activity.getCacheDir(), "outside.apk"), "com.melvirex.app", 2, OURS));
		assertEquals("incompatible", open(new File(directory, "update.APK"), "com.melvirex.app", 2, OURS));
		assertEquals("incompatible", open(new File(directory, "unparseable.apk"), null, 0));
		assertEquals("incompatible", open(new File(directory, "other.apk"), "com.other.app", 2, OURS));
		assertEquals("incompatible", open(new File(directory, "same-version.apk"), "com.melvirex.app", 1, OURS));
		assertEquals("incompatible", open(new File(directory, "other-signer.apk"), "com.melvirex.app", 2, THEIRS));

		// With no installed signers, an APK that names none is refused too: two empty sets never match.
		packageManager.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = null;
		assertEquals("incompatible", open(new File(directory, "unsigned.apk"), "com.melvirex.app", 2));
		// A refusal starts no activity, so no installer intent is queued.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void providerServesOpenedApkToInstaller() throws Exception {
		open(new File(grantedUpdateDirectory(), "update.apk"), "com.melvirex.app", 2, OURS);
		// Opening a valid APK yields the content URI that the installer would receive.
		final var uri = shadowOf(activity).getNextStartedActivity().getData();
		final var resolver = activity.getContentResolver();

		try (final var input = resolver.openInputStream(uri)) {
			// The provider registered for this authority returns exactly the bytes that were
			// written.
			assertArrayEquals(BYTES, input.readAllBytes());
		}
		// getType maps the apk extension to the package-archive MIME type.
		assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
		try (final var cursor = resolver.query(uri, null, null, null, null)) {
			// query gives one row whose name and size match the written file.
			assertTrue(cursor.moveToFirst());
			assertEquals("update.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(BYTES.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}

	@Test(expected = SecurityException.class)
	public void providerRefusesPathOutsideRoot() throws Exception {
		grantedUpdateDirectory();
		Files.write(new File(activity.getCacheDir(), "secret").toPath(), BYTES);
		// %2F stays encoded past the root split, then decodes to ../secret, which canonicalizes to
		// <cache>/secret outside the root, so SecurityException is thrown.
		activity.getContentResolver().openInputStream(Uri.parse("content://com.melvirex.app.updates/updates/..%2Fsecret"));
	}
}
