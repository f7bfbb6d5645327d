/*
 * Drives RotatingImageDecoder as the engine would, on PNGs built in memory with Robolectric's
 * native graphics. Whole images go through the base ImageDecoder path and report their header size
 * to the FlutterJNI stub, cut ones fall back to a rotated BitmapFactory decode in mode 0, and mode
 * 1 results pass through a JPEG round trip. SIZES is static, so entries from one test stay visible
 * to the others.
 */
package app.imagedecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import support.ImageHandle;

/**
 * Декодирование изображений для движка: тест делает то, что делает движок, —
 * создаёт handle, декодер и параметры и вызывает {@code v}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class RotatingImageDecoderTest {

	/** PNG 40×30, полупрозрачный красный; обрезанный — без последней трети байтов. */
	private static ByteBuffer png(final boolean cutShort) {
		final var bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The colour is ARGB with alpha 0x80, so tests can tell kept alpha from an opaque result.
		bitmap.eraseColor(0x80ff0000);
		final var bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		// Integer division keeps two thirds of the bytes, e.g. 100 of a 150-byte PNG; the buffer's
		// position starts at 0.
		return ByteBuffer.wrap(Arrays.copyOf(bytes.toByteArray(), cutShort ? bytes.size() * 2 / 3 : bytes.size()));
	}

	@Test
	public void decodesImageAndReportsHeaderSizeToEngine() {
		final var bitmap = new RotatingImageDecoder(new ImageHandle(7), 0).v(png(false), new DecodeParams(90, 50));

		// Mode 0 returns the base result as it is: not rotated, alpha kept.
		assertEquals(new Size(40, 30), new Size(bitmap.getWidth(), bitmap.getHeight()));
		assertEquals(0x80, Color.alpha(bitmap.getPixel(0, 0)));
		// The header size is stored under the handle's native id 7.
		assertEquals(new Size(40, 30), FlutterJNI.SIZES.get(7L));
	}

	@Test
	public void decodesWithoutHandleAndReportsNothing() {
		// Cleared first because other tests may already have filled the static map.
		FlutterJNI.SIZES.clear();
		final var bitmap = new RotatingImageDecoder(null, 0).v(png(false), new DecodeParams(0, 50));

		assertEquals(40, bitmap.getWidth());
		assertTrue(FlutterJNI.SIZES.isEmpty());
	}

	@Test
	public void modeZeroFallsBackToRotatedBitmapFactoryDecode() {
		// ImageDecoder refuses an image cut short; BitmapFactory decodes what arrived.
		final var input = png(true);
		final var bitmap = new RotatingImageDecoder(new ImageHandle(8), 0).v(input, new DecodeParams(90, 50));

		// A 90-degree turn swaps the sides, so 40×30 comes back as 30×40.
		assertEquals(new Size(30, 40), new Size(bitmap.getWidth(), bitmap.getHeight()));
		assertEquals(0xff, Color.alpha(bitmap.getPixel(0, 0)));
		// Position 0 shows that neither decode attempt moved the caller's buffer.
		assertEquals(0, input.position());

		// Bytes that neither decoder reads give null, rotation or not.
		assertNull(new RotatingImageDecoder(null, 0).v(ByteBuffer.wrap(new byte[] {1, 2, 3}), new DecodeParams(90, 50)));
	}

	@Test
	public void otherModesPassBaseResultThroughJpegRoundTrip() {
		// Rotation 90 is asked for here but the result stays 40×30, since only the fallback path
		// rotates.
		final var bitmap = new RotatingImageDecoder(null, 1).v(png(false), new DecodeParams(90, 50));

		// JPEG keeps no alpha, so a round trip makes the pixel opaque.
		assertEquals(new Size(40, 30), new Size(bitmap.getWidth(), bitmap.getHeight()));
		assertEquals(0xff, Color.alpha(bitmap.getPixel(0, 0)));

		// Bytes that no decoder reads still give null in this mode.
		assertNull(new RotatingImageDecoder(null, 1).v(ByteBuffer.wrap(new byte[] {1, 2, 3}), new DecodeParams(0, 50)));
	}
}
