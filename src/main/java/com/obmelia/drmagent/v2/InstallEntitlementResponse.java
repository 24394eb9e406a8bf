package com.obmelia.drmagent.v2;

/**
 * Result of installing an entitlement: its type and, for an acknowledgement request, the data to
 * send back.
 */
public class InstallEntitlementResponse {

	/** Kinds of result; the native layer names them by these names. */
	public enum InstallEntitlementResponseType {
		SUCCESS,
		LICENSE_ACKNOWLEDGEMENT_REQUESTED
	}

	private InstallEntitlementResponseType mInstallEntitlementResponseType = InstallEntitlementResponseType.SUCCESS;
	private byte[] mInstallEntitlementResponseBuffer;

	public InstallEntitlementResponseType getInstallEntitlementResponseType() {
		return mInstallEntitlementResponseType;
	}

	public void setInstallEntitlementResponseType(InstallEntitlementResponseType type) {
		mInstallEntitlementResponseType = type;
	}

	public byte[] getInstallEntitlementResponseBuffer() {
		return mInstallEntitlementResponseBuffer;
	}

	public void setInstallEntitlementResponseBuffer(byte[] buffer) {
		mInstallEntitlementResponseBuffer = buffer;
	}
}
