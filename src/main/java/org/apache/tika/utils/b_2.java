/*
 * Returns the sRGB ColorSpace; the ColorSpace class exists from API 26.
 */
package org.apache.tika.utils;

import android.graphics.ColorSpace;

/**
 * b_2 — целевое color space декодирования.
 */
public final class b_2 {

	private b_2() {}

	/** sRGB. */
	public static ColorSpace c() {
		return ColorSpace.get(ColorSpace.Named.SRGB);
	}
}
