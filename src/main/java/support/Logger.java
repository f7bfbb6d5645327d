/*
 * Writes app messages to Android's log under one fixed tag; warn puts the subject's string form
 * right after the message, with no separator.
 */
package support;

import android.util.Log;

/**
 * Logger — запись сообщений приложения в {@link Log}.
 */
public final class Logger {

	private static final String TAG = "Melvirex";

	private Logger() {}

	public static void error(final String message) {
		Log.e(TAG, message);
	}

	/** Сообщение, за ним объект. */
	public static void warn(final Object subject, final String message) {
		Log.w(TAG, message + subject);
	}

	public static void fail(final String message) {
		Log.wtf(TAG, message);
	}
}
