/*
 * Holds one licence request: the content and handler fixed at construction, plus optional custom
 * data, a licence server override and an async flag, which stay null or false until set.
 * DRMAgentImpl.acquireLicense reads all of them: the custom data goes into the challenge, a
 * non-null override replaces the address in the header's LA_URL, and the async flag runs the
 * handler on a new thread.
 */
package com.obmelia.drmagent.v2;

/**
 * A request to {@link DRMAgent#acquireLicense(AcquireLicenseRequest)}: the content and the handler
 * that talks to its licence server.
 */
public class AcquireLicenseRequest {

	private final DRMContent mDRMContent;
	private final DRMLicenseAcquisitionHandler mDRMLicenseAcquisitionHandler;
	private String mCustomData;
	private boolean mUseAsync;
	private String mLaUrlOverride;

	public AcquireLicenseRequest(DRMContent drmContent, DRMLicenseAcquisitionHandler handler) {
		mDRMContent = drmContent;
		mDRMLicenseAcquisitionHandler = handler;
	}

	public DRMContent getDRMContent() {
		return mDRMContent;
	}

	public DRMLicenseAcquisitionHandler getDRMLicenseAcquisitionHandler() {
		return mDRMLicenseAcquisitionHandler;
	}

	public String getCustomData() {
		return mCustomData;
	}

	public void setCustomData(String customData) {
		mCustomData = customData;
	}

	public String getLaUrlOverride() {
		return mLaUrlOverride;
	}

	public void setLaUrlOverride(String laUrlOverride) {
		mLaUrlOverride = laUrlOverride;
	}

	public boolean isUseAsync() {
		return mUseAsync;
	}

	public void setUseAsync(boolean useAsync) {
		mUseAsync = useAsync;
	}
}
