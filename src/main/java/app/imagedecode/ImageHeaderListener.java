package app.imagedecode;

import support.ImageHandle;

import android.graphics.ImageDecoder;

import androidx.lifecycle.s_2;

import io.flutter.embedding.engine.FlutterJNI;

import org.apache.tika.utils.b_2;

/**
 * ImageHeaderListener — {@link ImageDecoder.OnHeaderDecodedListener}.
 *
 * <p>Задаёт целевое color space декодера, настраивает декодер через
 * {@link DecoderSetup#configure} и, если у декодера-владельца есть
 * handle, передаёт размеры изображения из заголовка в {@link FlutterJNI}.
 */
public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {

	/** Декодер, чей handle получает размеры заголовка. */
	public final s_2 holder;

	public ImageHeaderListener(s_2 holder) {
		this.holder = holder;
	}

	@Override
	public final void onHeaderDecoded(
			ImageDecoder decoder,
			ImageDecoder.ImageInfo info,
			ImageDecoder.Source source
	) {
		// The handle may be null. Then the decoder is still configured, but no size is reported.
		final var handle = (ImageHandle) holder.h;

		// The color space and DecoderSetup apply on every header, whether or not a handle exists.
		decoder.setTargetColorSpace(b_2.c());
		DecoderSetup.configure(decoder);

		if (handle != null) {
			final var size = info.getSize();
			FlutterJNI.b(handle.nativeId, size.getWidth(), size.getHeight());
		}
	}
}
