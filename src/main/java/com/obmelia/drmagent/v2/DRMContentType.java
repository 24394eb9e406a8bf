package com.obmelia.drmagent.v2;

/** Kinds of DRM data an entitlement request installs. */
public enum DRMContentType {
	DRM_MIMETYPE_PR_INITIATOR_XML_STRING,
	DRM_MIMETYPE_PR_LICENSE_STRING,
	DRM_MIMETYPE_PR_REVOCATION_DATA
}
