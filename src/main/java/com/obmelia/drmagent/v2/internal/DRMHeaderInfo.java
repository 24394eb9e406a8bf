package com.obmelia.drmagent.v2.internal;

/**
 * One DRM header of a content and the native handle bound to it. Read by native code.
 */
public class DRMHeaderInfo {
	public final byte[] headerData;
	public String keyId;
	/** The track the header protects (0 for the whole content). */
	public int trackId;
	private long nativeHandlePointer;

	public DRMHeaderInfo(byte[] headerData) {
		this.headerData = headerData;
	}

	public boolean isBound() {
		return nativeHandlePointer != 0;
	}

	public void bind(long nativeHandle) {
		this.nativeHandlePointer = nativeHandle;
	}

	public void unbind() {
		this.nativeHandlePointer = 0;
	}

	public long getNativeHandlePointer() {
		return nativeHandlePointer;
	}
}
