/*
 * Records the last image size reported for each native id in a static map that tests read.
 */
package io.flutter.embedding.engine;

import android.util.Size;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FlutterJNI — заглушка.
 *
 * <p>Стоит вместо нативной стороны движка Flutter: хранит размеры,
 * переданные для каждого native id, там, где их читает часть движка.
 */
public final class FlutterJNI {

	/** Размер, сообщённый последним для каждого native id. */
	public static final Map<Long, Size> SIZES = new ConcurrentHashMap<>();

	private FlutterJNI() {}

	/** Принимает размер изображения из заголовка. */
	public static void b(final long nativeId, final int width, final int height) {
		SIZES.put(nativeId, new Size(width, height));
	}
}
