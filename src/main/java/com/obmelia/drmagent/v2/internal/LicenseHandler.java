package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMRights;

/**
 * Rights and challenges of a content kept outside the native layer (set on a content instead of
 * its native handle).
 */
public interface LicenseHandler {

	DRMRights.DRMRightsType getRightsType(String contentId);

	byte[] generateChallenge(String contentId, byte[] header, String contentType);

	void deleteRights();

	/** Opens a MediaDrm session for the content; its id goes to the MediaCrypto. */
	byte[] openSession(String contentId);

	void closeSession();
}
