package com.obmelia.drmagent.v2;

/**
 * Thrown by the DRM agent; carries the {@link DRMError} that describes the failure.
 */
public class DRMAgentException extends RuntimeException {

	private final DRMError mDRMError;

	public DRMAgentException(String message, DRMError error) {
		super(message);
		mDRMError = error;
	}

	public DRMAgentException(String message, DRMError error, Throwable cause) {
		super(message, cause);
		mDRMError = error;
	}

	public DRMError getDRMError() {
		return mDRMError;
	}
}
