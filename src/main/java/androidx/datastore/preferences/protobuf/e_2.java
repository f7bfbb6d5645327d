/*
 * Joins two strings; a null argument appears as the text "null".
 */
package androidx.datastore.preferences.protobuf;

/**
 * e_2 — склейка строк.
 */
public final class e_2 {

	private e_2() {}

	public static String h(final String first, final String second) {
		return first + second;
	}
}
