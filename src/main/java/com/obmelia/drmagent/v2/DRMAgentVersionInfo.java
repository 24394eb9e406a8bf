/*
 * Reads the agent's API version and build date from the Version constants.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.Version;

/** Version of the agent's API. */
public class DRMAgentVersionInfo {

	public String getAPIVersion() {
		return Version.AGENT_VERSION;
	}

	public String getAPIBuildDate() {
		return Version.BUILD_DATE;
	}
}
