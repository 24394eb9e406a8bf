package com.obmelia.drmagent.v2.internal;

/** Version of the native core agent. Filled by native code. */
public class CoreAgentInfo {
	public String version;
	public String buildDate;

	public String getVersion() {
		return version;
	}

	public String getBuildDate() {
		return buildDate;
	}
}
