package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;

import java.net.Proxy;
import java.net.URL;

/**
 * Fetches a licence for a content: posts the challenge to the licence server and installs the
 * answer through the agent.
 */
public interface DRMLicenseAcquisitionHandler {

	void acquireLicense(DRMContent drmContent, URL url, byte[] challenge);

	DRMScheme getRequiredDRMScheme();

	void licenseInstalled();

	void processResponse(URL requestUri, MediaRetrievalException exception);

	void setRightsIssuerURL(URL riURL);

	void setProxy(Proxy proxy);
}
