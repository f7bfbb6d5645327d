/*
 * Offers one shared empty set; adding to it throws UnsupportedOperationException.
 */
package collections;

import java.util.Collections;
import java.util.Set;

/**
 * Constants — общие неизменяемые коллекции.
 */
public final class Constants {

	/** Пустой набор; сырой тип, чтобы подходить любому {@code Set<T>}. */
	@SuppressWarnings("rawtypes")
	public static final Set EMPTY_SET = Collections.EMPTY_SET;

	private Constants() {}
}
