/*
 * Carries one image's native id, the key under which its header size is reported.
 */
package support;

/**
 * ImageHandle — handle движка для одного изображения.
 */
public final class ImageHandle {

	/** Идентификатор изображения на нативной стороне движка. */
	public final long nativeId;

	public ImageHandle(final long nativeId) {
		this.nativeId = nativeId;
	}
}
