package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * This class encapsulates the request to install DRM entitlement data.
 * The entitlement data can be license, initiator or revocation data based on the type of entitlement request.
 * DRM entitlement data is passed as input stream to this request class.
 * <p>
 * The following InstallEntitlementRequestType values are available:
 * <pre>
 * <code>public static enum InstallEntitlementRequestType {
 *	WM_LICENSE_RESPONSE,
 *	PR_INITIATOR,
 *	PR_LICENSE_RESPONSE,
 *	PR_REVOCATION_DATA;
 * }</code>
 * </pre>
 * @see DRMLicenseAcquisitionHandler
 */
public class InstallEntitlementRequest
{
	/**
	 * The type of entitlement data carried by the request.
	 */
	public static enum InstallEntitlementRequestType
	{
		/**
		 * ordinal = 5
		 */
		WM_LICENSE_RESPONSE(5),
		/**
		 * ordinal = 6
		 */
		PR_INITIATOR(6),
		/**
		 * ordinal = 7
		 */
		PR_LICENSE_RESPONSE(7),
		/**
		 * ordinal = 9
		 */
		PR_REVOCATION_DATA(9);

		/**
		 * This value is independent of ordinal(). For example, PR_INITIATOR has ordinal() 1 but
		 * internal ordinal 6, and the values skip 8. Reordering or adding constants changes
		 * ordinal() but leaves these values as written.
		 */
		private final int mInternalOrdinal;

		InstallEntitlementRequestType(final int internalOrdinal) {
			mInternalOrdinal = internalOrdinal;
		}

		/**
		 * Returns internal ordinal.
		 * @return internal ordinal for <code>InstallEntitlementRequestType</code> object, as defined by DRMAgent
		 */
		public int getInternalOrdinal() {
			return mInternalOrdinal;
		}
	}

	/** The custom data that the application can pass along with the request. */
	private String mCustomData;
	/** Entitlement request type. */
	private InstallEntitlementRequestType mInstallEntitlementRequestType;
	/** Entitlement data to be installed. */
	private InputStream mInputStream;
	/** Never assigned; only taken into account by equals, hashCode and toString. */
	private DRMContentType mDRMContentType;
	/** The license acquisition handler associated with this request. */
	private DRMLicenseAcquisitionHandler mDrmLicenseAcquisitionHandler;

	/**
	 * Create an instance from the {@link InstallEntitlementRequestType} and {@link InputStream}.
	 * @param installEntitlementRequestType The request type.
	 * @param inputStream The input stream containing the content to be processed.
	 */
	public InstallEntitlementRequest(final InstallEntitlementRequestType installEntitlementRequestType, final InputStream inputStream) {
		// Both arguments are checked before any field is assigned.
		Utils.DEFENSE("installEntitlementRequestType", installEntitlementRequestType);
		Utils.DEFENSE("inputStream", inputStream);

		mInstallEntitlementRequestType = installEntitlementRequestType;
		// The caller's stream is kept as given, not copied or buffered.
		mInputStream = inputStream;
	}

	/**
	 * Create an instance from the {@link InstallEntitlementRequestType} and <code>byte[]</code>.
	 * @param installEntitlementRequestType The request type.
	 * @param bytes The array of bytes containing the content to be processed.
	 */
	public InstallEntitlementRequest(final InstallEntitlementRequestType installEntitlementRequestType, final byte[] bytes) {
		Utils.DEFENSE("installEntitlementRequestType", installEntitlementRequestType);
		Utils.DEFENSE("bytes", bytes);

		mInstallEntitlementRequestType = installEntitlementRequestType;
		// ByteArrayInputStream wraps the array without copying it. Changes the caller makes to the
		// array before the stream is read show up in the stream.
		mInputStream = new ByteArrayInputStream(bytes);
	}

	/**
	 * Create an instance from the {@link InstallEntitlementRequestType} and <code>String</code>.
	 * @param installEntitlementRequestType The request type.
	 * @param str The string containing the content to be processed.
	 */
	public InstallEntitlementRequest(final InstallEntitlementRequestType installEntitlementRequestType, final String str) {
		Utils.DEFENSE("installEntitlementRequestType", installEntitlementRequestType);
		Utils.DEFENSE("str", str);

		mInstallEntitlementRequestType = installEntitlementRequestType;
		// String.getBytes() encodes with the platform default charset, so the bytes produced for
		// non-ASCII text follow that default.
		mInputStream = new ByteArrayInputStream(str.getBytes());
	}

	private static InstallEntitlementRequestType convertToDRMEntitlementType(final DRMContentType drmContentType) {
		InstallEntitlementRequestType entitlementType;

		switch (drmContentType)
		{
			case DRM_MIMETYPE_PR_INITIATOR_XML_STRING:
				entitlementType = InstallEntitlementRequestType.PR_INITIATOR;
				break;
			case DRM_MIMETYPE_PR_LICENSE_STRING:
				entitlementType = InstallEntitlementRequestType.PR_LICENSE_RESPONSE;
				break;
			case DRM_MIMETYPE_PR_REVOCATION_DATA:
				entitlementType = InstallEntitlementRequestType.PR_REVOCATION_DATA;
				break;
			default:
				throw new DRMAgentException("Unsupported entitlement type: " + drmContentType.name(), DRMError.INVALID_PARAMETER);
		}

		return entitlementType;
	}

	/**
	 * Gets the custom data.
	 * @return the Custom data set in Install entitlement request.
	 */
	public String getCustomData() {
		return mCustomData;
	}

	/**
	 * Sets the custom data to be passed along with this request.
	 * @param customData Client data passed in by the user
	 */
	public void setCustomData(String customData) {
		this.mCustomData = customData;
	}

	/**
	 * Retrieves the {@link InputStream} containing the content to be processed.
	 * @return The {@link InputStream} containing the content to be processed.
	 * @see #InstallEntitlementRequest(InstallEntitlementRequestType, String)
	 * @see #InstallEntitlementRequest(InstallEntitlementRequestType, byte[])
	 * @see #InstallEntitlementRequest(InstallEntitlementRequestType, InputStream)
	 */
	public InputStream getInputStream() {
		// Every call returns the same stream object. This class never reads, resets or closes it,
		// so whatever one reader consumes is gone for the next.
		return mInputStream;
	}

	/**
	 * Returns entitlement request type set by user
	 * @return The entitlement type defined by InstallEntitlementRequestType
	 */
	public InstallEntitlementRequestType getDRMEntitlementType() {
		return mInstallEntitlementRequestType;
	}

	/**
	 * The handler reference associated with this request.
	 * @return the license acquisition handler, or null if none is set
	 */
	public DRMLicenseAcquisitionHandler getDrmLicenseAcquisitionHandler() {
		return mDrmLicenseAcquisitionHandler;
	}

	/**
	 * Sets the license acquisition handler for this {@link InstallEntitlementRequest} instance.
	 * @param drmLicenseAcquisitionHandler The {@link DRMLicenseAcquisitionHandler} instance. Set this to <code>null</code> to clear the current {@link DRMLicenseAcquisitionHandler} associated with this {@link InstallEntitlementRequest} instance.
	 */
	public void setDrmLicenseAcquisitionHandler(DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler) {
		this.mDrmLicenseAcquisitionHandler = drmLicenseAcquisitionHandler;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof InstallEntitlementRequest)) return false;

		final InstallEntitlementRequest that = (InstallEntitlementRequest) o;

		// Custom data and the handler are compared with equals, and two nulls count as equal.
		if (mCustomData != null ? !mCustomData.equals(that.mCustomData) : that.mCustomData != null) return false;
		if (mDRMContentType != that.mDRMContentType) return false;
		if (mInstallEntitlementRequestType != that.mInstallEntitlementRequestType) return false;
		// InputStream does not override equals, so two streams match only when they are the same
		// object. Each constructor call wraps a new stream, so two requests built from identical
		// bytes or strings are unequal.
		if (mInputStream != null ? !mInputStream.equals(that.mInputStream) : that.mInputStream != null) return false;
		if (mDrmLicenseAcquisitionHandler != null ? !mDrmLicenseAcquisitionHandler.equals(that.mDrmLicenseAcquisitionHandler) : that.mDrmLicenseAcquisitionHandler != null) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = mInstallEntitlementRequestType != null ? mInstallEntitlementRequestType.hashCode() : 0;
		result = 31 * result + (mDRMContentType != null ? mDRMContentType.hashCode() : 0);
		// This uses the same fields as equals, so equal requests give equal hashes. The field
		// order differs from equals, which does not affect that.
		result = 31 * result + (mInputStream != null ? mInputStream.hashCode() : 0);
		result = 31 * result + (mCustomData != null ? mCustomData.hashCode() : 0);
		result = 31 * result + (mDrmLicenseAcquisitionHandler != null ? mDrmLicenseAcquisitionHandler.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "InstallEntitlementRequest{" +
				"mCustomData='" + mCustomData + '\'' +
				", mDRMEntitlementType=" + mInstallEntitlementRequestType +
				", mDRMContentType=" + mDRMContentType +
				", mInputStream=" + mInputStream +
				", mDrmLicenseAcquisitionHandler=" + mDrmLicenseAcquisitionHandler +
				'}';
	}
}
