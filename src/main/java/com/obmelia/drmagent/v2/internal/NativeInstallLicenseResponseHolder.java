package com.obmelia.drmagent.v2.internal;

/**
 * Result of installing DRM data, filled by native code: the response type (an
 * InstallEntitlementResponseType name) and its data.
 */
public class NativeInstallLicenseResponseHolder {
	public byte[] responseData;
	public String responseType = "SUCCESS";
}
