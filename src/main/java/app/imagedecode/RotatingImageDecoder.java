package app.imagedecode;

import support.ImageHandle;

import bitmaps.BitmapTransform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.lifecycle.s_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * RotatingImageDecoder — декодер изображений на базе {@link s_2}.
 *
 * <ul>
 *   <li>mode 0 — результат базового декодера возвращается как есть; если он
 *       {@code null}, изображение декодируется через
 *       {@link BitmapFactory#decodeByteArray} в {@link Bitmap.Config#ARGB_8888},
 *       при ненулевом {@code params.rotation} поворачивается и передаётся в
 *       {@link BitmapTransform#apply};</li>
 *   <li>остальные режимы — результат базового декодера передаётся в
 *       {@link BitmapTransform#apply}.</li>
 * </ul>
 */
public final class RotatingImageDecoder extends s_2 {

  /** Режим декодирования — выбор бранча decode. */
	public final int mode;

	public RotatingImageDecoder(ImageHandle handle, int mode) {
		// The handle and the constant are passed to the base decoder unchanged.
		super(handle, 5);
		this.mode = mode;
	}

	@Override
	public final Bitmap v(final ByteBuffer input, final DecodeParams params) {

		switch (mode) {
			case 0 -> {
				var bitmap = super.v(input, params);

				if (bitmap == null) {
					var bytes = new byte[input.remaining()];
					// get() moves the position to the limit. The rewind below sets it back to 0,
					// not to the earlier position, so later readers see the whole buffer.
					input.get(bytes);

					// Through the Buffer type, rewind() binds to Buffer's method. This avoids
					// ByteBuffer's covariant override, which is missing on older runtimes.
					/* Returns the buffer position to the start after reading. */
					((Buffer) input).rewind();

					var options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					var decodedBitmap= BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

					if (params.rotation != 0 && decodedBitmap != null) {
						var matrix = new Matrix();
						matrix.postRotate(params.rotation);
						// A 90° rotation swaps the sides, so 400×300 becomes 300×400. The
						// unrotated source is recycled once the rotated copy exists.
						var rotatedBitmap = Bitmap.createBitmap(decodedBitmap, /*x=*/0, /*y=*/0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
						decodedBitmap.recycle();
						bitmap = BitmapTransform.apply(rotatedBitmap, params.quality);
					} else {
						bitmap = BitmapTransform.apply(decodedBitmap, params.quality);
					}
				}

				return bitmap;
			}
			default -> {
				// The base result goes to the transform even when it is null. There is no fallback
				// decode in this branch.
				return BitmapTransform.apply(super.v(input, params), params.quality);
			}
		}
	}
}
