/*
 * Decodes image bytes from a ByteBuffer into a Bitmap with ImageDecoder. The decoder gets an
 * ImageHeaderListener built around this object, so the listener can read the stored handle and
 * kind. The result is null on devices below API 28 or when decoding fails.
 */
package androidx.lifecycle;

import app.imagedecode.DecodeParams;
import app.imagedecode.ImageHeaderListener;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import support.ImageHandle;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * s_2 — базовый декодер изображений через {@link ImageDecoder}.
 */
public class s_2 {

	/** Handle изображения; {@link ImageHeaderListener} читает его. */
	public final Object h;

	/** Константа, переданная наследником. */
	public final int kind;

	public s_2(ImageHandle handle, int kind) {
		this.h = handle;
		this.kind = kind;
	}

	/**
	 * Декодирует байты от позиции буфера до его конца.
	 *
	 * @return null, если {@link ImageDecoder} нет (API ниже 28) или он не
	 *  смог декодировать.
	 */
	public Bitmap v(final ByteBuffer input, final DecodeParams params) {
		// ImageDecoder exists only from API 28, so older devices get null instead of a call to a
		// missing class.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return null;
		}

		try {
			// The source leaves the buffer's position alone, so a fallback can read the same bytes.
			return ImageDecoder.decodeBitmap(ImageDecoder.createSource(input), new ImageHeaderListener(this));
		} catch (IOException e) {
			// Truncated or unreadable bytes end here as null, not as an exception.
			return null;
		}
	}
}
