package com.obmelia.drmagent.v2;

/** Log levels of the agent, from the quietest; the order matters. */
public enum DRMLogLevel {
	NONE,
	ERROR,
	WARNING,
	INFO,
	DETAIL
}
