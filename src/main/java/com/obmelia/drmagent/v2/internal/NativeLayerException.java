package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMError;

/** Thrown by native code: its error code and the DRMError it maps to. */
public class NativeLayerException extends RuntimeException {

	private final int originalNativeError;

	public NativeLayerException(String message, int originalNativeError) {
		super(message);
		this.originalNativeError = originalNativeError;
	}

	public DRMError getDRMError() {
		return DRMErrorMapper.map(originalNativeError);
	}

	public int getOriginalNativeError() {
		return originalNativeError;
	}
}
