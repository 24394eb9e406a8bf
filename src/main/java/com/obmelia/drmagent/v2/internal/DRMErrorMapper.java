/*
 * Translates a native status code into the DRMError the Java layer reports.
 * NativeLayerException.getDRMError calls it with the code the native layer threw, so each such
 * exception carries both values.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMError;

/**
 * Maps the native layer's status codes (0 for success, negative for errors) onto DRMError.
 */
public final class DRMErrorMapper {

	private DRMErrorMapper() {
	}

	/**
	 * Only the listed codes get their own error. Any other value, positive or an unlisted negative
	 * such as -1, -11 or -12, becomes GENERAL_DRM_ERROR. For example, -44 gives IO_NETWORK_ERROR.
	 */
	public static DRMError map(int nativeCode) {
		switch (nativeCode) {
			case 0: return DRMError.SUCCESS;
			case -2: return DRMError.INVALID_PARAMETER;
			case -3: return DRMError.NOT_SUPPORTED;
			case -4: return DRMError.RAD_PARSE_ERROR;
			case -5: return DRMError.OS_NOT_SUPPORTED;
			case -6: return DRMError.API_USAGE_EXPIRED;
			case -7: return DRMError.DEVICE_NOT_TIED;
			case -8: return DRMError.DRM_DATABASE_KEY_MISMATCH;
			case -9: return DRMError.PLAYER_VERIFICATION_FAILED;
			case -10: return DRMError.NO_RIGHTS;
			case -13: return DRMError.DRM_INVALID_HEADER;
			case -14: return DRMError.DRM_INVALID_KEY_MATERIAL;
			case -44: return DRMError.IO_NETWORK_ERROR;
			case -49: return DRMError.IO_HTTP_ERROR;
			case -50: return DRMError.ENTITLEMENT_PROCESSING_ERROR;
			default: return DRMError.GENERAL_DRM_ERROR;
		}
	}
}
