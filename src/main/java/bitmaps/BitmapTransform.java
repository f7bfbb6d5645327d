/*
 * Passes a bitmap through a JPEG encode and decode at the given quality, so the result carries
 * JPEG loss and no alpha; null goes through as null.
 */
package bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * BitmapTransform — пересжатие изображения в JPEG с заданным качеством.
 */
public final class BitmapTransform {

	private BitmapTransform() {}

	/** @return null для null, иначе изображение после сжатия в JPEG и обратного декодирования. */
	public static Bitmap apply(final Bitmap bitmap, final int quality) {
		if (bitmap == null) {
			return null;
		}

		final var jpeg = new ByteArrayOutputStream();
		// Bitmap.compress throws IllegalArgumentException for a quality outside 0 to 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		final var bytes = jpeg.toByteArray();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
