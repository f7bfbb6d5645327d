/*
 * Compares two strings, treating two nulls as equal and null against text as different.
 */
package text;

import java.util.Objects;

/**
 * Texts — операции над строками.
 */
public final class Texts {

	private Texts() {}

	/** Равенство с учётом null. */
	public static boolean equal(final String first, final String second) {
		return Objects.equals(first, second);
	}
}
