/*
 * Turns a signer array into a hash set, so two signer lists compare equal whatever their order or
 * duplicates.
 */
package collections;

import android.content.pm.Signature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Signatures — операции над подписями пакетов.
 */
public final class Signatures {

	private Signatures() {}

	/** Массив подписей как набор. */
	public static Set<Signature> toSet(final Signature[] signatures) {
		return new HashSet<>(Arrays.asList(signatures));
	}
}
