/*
 * Makes a decode use software memory for its bitmap; ImageDecoder hands out its decoder only
 * inside a header listener, so this must be called from there.
 */
package app.imagedecode;

import android.graphics.ImageDecoder;

/**
 * DecoderSetup — настройка {@link ImageDecoder} перед декодированием.
 */
public final class DecoderSetup {

	private DecoderSetup() {}

	public static void configure(final ImageDecoder decoder) {
		// A hardware bitmap can't be read back, and BitmapTransform compresses its pixels.
		decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
	}
}
