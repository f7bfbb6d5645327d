package com.melvirex.app;

import activity.HostActivity;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import androidx.datastore.preferences.protobuf.e_2;

import collections.Constants;
import collections.Signatures;

import fileprovider.SharedFileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import support.Logger;

import text.Texts;

/**
 * MainActivity.
 * 
 * <p>
 * Главная {@code Activity} приложения Melvirex; также открывает системный
 * установщик для APK-обновлений из каталога {@code cache/melvirex-updates/}.
 * </p>
 */
public final class MainActivity extends HostActivity {

	// ---------------------------------------------------- VALUES -------------------------------------------------------

	public static final int FLAG_NONE = 0;

	// ------------------------------------------------- UPDATE APK -------------------------------------------------

  /**
   * Возвращает путь к каталогу
   * `cache/melvirex-updates/`. Перед
   * возвратом проверяет, что каталог существует, создаёт при
   * необходимости.
   * 
   * <p>
   * Если приложению не разрешено устанавливать пакеты (API 26+),
   * открывает соответствующий экран настроек.
   * </p>
   * 
   * @return null в случае отсутствия разрешения или сбоя создания
   *  каталога.
	 */
  public final String getUpdateDirectory() {
		// On API 26+ without permission to install packages, this opens the settings screen and
		// returns null instead of a path. The caller has to ask again after the user returns.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
			final var intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
			startActivity(intent);
			return null;
		}

    var updateDirectory = new File(getCacheDir(), "melvirex-updates");

    // mkdirs runs only when the directory is missing. If a regular file already has that name, the
    // check fails and null is returned.
    if (!updateDirectory.isDirectory() && !updateDirectory.mkdirs()) {
      Logger.error("Check failed.");
      return null;
    }

    return updateDirectory.getPath();
	}

  /**
   * Открывает системный установщик для APK из каталога
   * {@code cache/melvirex-updates/}.
   *
   * <p>
   * APK принимается, только если имя пакета совпадает с текущим, код версии
   * выше установленного, а набор подписантов непуст и совпадает с набором
   * установленного приложения. URI формируется по настроенным корням
   * provider-а {@code <packageName>.updates}, установщику выдаётся
   * {@link Intent#FLAG_GRANT_READ_URI_PERMISSION}.
   * </p>
   *
   * @return "opened", если установщик запущен; "incompatible", если файл не
   *  подходит; null, если путь не удалось сопоставить с корнем provider-а.
   */
  public final String openUpdateApk(final String pathToUpdateApk) throws android.content.pm.PackageManager.NameNotFoundException, IOException {
		// A null path counts as "incompatible". Null as a return value is kept for paths that no
		// provider root can map.
		if (pathToUpdateApk == null) {
      return "incompatible";
    }

    /* Путь до файла (canonical, symlinks resolved). */
    final var canonicalFile = new File(pathToUpdateApk).getCanonicalFile();

    /* Путь до cache-каталога `cache/melvirex-updates/` (canonical, symlinks resolved). */
    final var canonicalCache = new File(getCacheDir(), "melvirex-updates").getCanonicalPath() + File.separator;

    /* Расширение имени файла — часть после последней точки. */
    final var fileName = canonicalFile.getName();
    final var dotIndex = fileName.lastIndexOf('.');
    // A name without a dot gets an empty extension. The comparison below is case-sensitive, so
    // "update.APK" is rejected.
    final var extension = dotIndex == -1 ? "" : fileName.substring(dotIndex + 1);

    /*
     * Если файл находится не в cache-каталоге
     * или не APK-файл:
     */
    if (!canonicalFile.getPath().startsWith(canonicalCache) || !canonicalFile.isFile() || !extension.equals("apk")) {
      // The cache prefix ends with a separator, so a sibling such as "melvirex-updates2/x.apk"
      // does not match. Canonicalization also rejects links and ".." that lead outside the
      // directory.
      return "incompatible";
    }

    /*
     * package-name, version-code, signing-certificate:
     */
    final var isPieOrAbove = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    final var packageManager = getPackageManager();
    // The flag must match the branch in getSignerSet. GET_SIGNING_CERTIFICATES fills signingInfo
    // on P+, and GET_SIGNATURES fills signatures below P.
    final var packageFlags = isPieOrAbove ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES : android.content.pm.PackageManager.GET_SIGNATURES;
    final var apkPackageInfo = packageManager.getPackageArchiveInfo(canonicalFile.getPath(), packageFlags);

    // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
    if (apkPackageInfo == null) {
      return "incompatible";
    }
    
    final var appPackageInfo = packageManager.getPackageInfo(getPackageName(), packageFlags);
    final var appSigningInfoSet = getSignerSet(appPackageInfo);
    
    // The new version code must be strictly greater, so an equal version is rejected. An empty
    // installed signer set rejects every APK, so two empty sets never count as a match.
    if (!Texts.equal(apkPackageInfo.packageName, getPackageName()) || (isPieOrAbove ? apkPackageInfo.getLongVersionCode() : apkPackageInfo.versionCode) <= (isPieOrAbove ? appPackageInfo.getLongVersionCode() : appPackageInfo.versionCode) || appSigningInfoSet.isEmpty() || !appSigningInfoSet.equals(getSignerSet(apkPackageInfo))) {
      return "incompatible";
    }

    /*
     * Настроенные корни provider-а с authority
     * `<packageName>.updates`.
     */
    final var pathStrategy = SharedFileProvider.getPathStrategy(this, getPackageName() + ".updates");

    String canonicalPath;

    /* Канонизация пути. */
    try {
      canonicalPath = canonicalFile.getCanonicalPath();
    } catch (IOException ignored) {
      Logger.warn(canonicalFile, "Failed to resolve canonical path for ");
      return null;
    }

    // This holds the root with the longest path that contains the file.
    java.util.Map.Entry<String, File> matchingRoot = null;

    /* для каждого root entry provider-а: */
    for (final var entry : pathStrategy.roots.entrySet()) {

      /* Путь корня. */
      final var canonicalRoot = entry.getValue().getPath();

      /*
       * Если canonicalPath не лежит в
       * canonicalRoot либо если уже найдено
       * не более короткое совпадение — пропускаем.
       */
      if (!SharedFileProvider.normalizePath(canonicalPath).startsWith(SharedFileProvider.normalizePath(canonicalRoot) + '/') || (matchingRoot != null && canonicalRoot.length() <= matchingRoot.getValue().getPath().length())) {
        // The '/' appended to the root stops "/a/b" from matching "/a/bc/x", and a path equal to
        // the root never matches. Because of "<=", the first of two roots with equal length is
        // kept.
        continue;
      }

      /*
       * Наибольшее совпадение — сохраняем.
       */
      matchingRoot = entry;
    }

    /*
     * Если ни одного root:
     */
    if (matchingRoot == null) {
      Logger.fail(e_2.h("Failed to find configured root that contains ", canonicalPath));
      return null;
    }

    final var matchingRootPath = matchingRoot.getValue().getPath();

    /* content-URI: имя корня и путь относительно него. */
    final var encodedPath = Uri.encode(matchingRoot.getKey()) + "/" + Uri.encode(matchingRootPath.endsWith("/") ? canonicalPath.substring(matchingRootPath.length()) : canonicalPath.substring(matchingRootPath.length() + 1), "/");
    final var uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(encodedPath).build();

    final var intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // This grant lets the installer read the content URI, scoped to this intent.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
    return "opened";
	}

  // --------------------------------------------------- HELPERS ---------------------------------------------------

  /**
   * Набор подписантов пакета.
   *
   * <p>
   * Для SDK 28 и выше — {@code signingInfo.getApkContentsSigners()},
   * ниже — {@code PackageInfo.signatures}. Если подписей нет —
   * пустой набор.
   * </p>
   */
  @SuppressWarnings("deprecation")
  public static Set<Signature> getSignerSet(final android.content.pm.PackageInfo packageInfo) {
		// The branch must match the flags used when each PackageInfo was fetched. Otherwise the
		// field read here stays unset and an empty set results.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			var signingInfo = packageInfo.signingInfo;
      if (signingInfo != null) {
        var signers = signingInfo.getApkContentsSigners();
        if (signers != null) {
          return Signatures.toSet(signers);
        }
      }
		} else {
			var packageSigners = packageInfo.signatures;
      if (packageSigners != null) {
        return Signatures.toSet(packageSigners);
      }
		}

		// An empty set makes openUpdateApk return "incompatible".
		return Constants.EMPTY_SET;
	}
}
