/*
 * Holds the rotation and JPEG quality for one decode as a single immutable value.
 */
package app.imagedecode;

/**
 * DecodeParams — параметры декодирования от движка.
 */
public final class DecodeParams {

	/** Поворот в градусах. */
	public final int rotation;

	/** Качество JPEG, 0-100. */
	public final int quality;

	public DecodeParams(final int rotation, final int quality) {
		this.rotation = rotation;
		this.quality = quality;
	}
}
