package com.obmelia.drmagent.v2.internal;

/** Version of the agent's Java layer. */
public final class Version {
	public static final String AGENT_VERSION = "2.0";
	public static final String BUILD_DATE = "2017-01-01";

	private Version() {
	}
}
