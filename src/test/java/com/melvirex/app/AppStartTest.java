/*
 * Checks that the manifest's launcher intent names MainActivity and that building the activity
 * from that intent leaves it resumed.
 */
package com.melvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Запуск приложения: Android находит по launcher-интенту манифеста
 * {@link MainActivity} и выводит её в состояние resumed.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStartTest {

	@Test
	public void launcherIntentStartsMainActivityResumed() throws Exception {
		final var context = RuntimeEnvironment.getApplication();
		final var launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// The class is loaded from the intent's component name, so the test starts whatever the
		// manifest points to.
		final var activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume.
		final var activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		assertTrue(activity.isResumed());
	}
}
