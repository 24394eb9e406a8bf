package com.obmelia.drmagent.v2;

/** Kinds of PKI data installed into the agent. */
public enum PKIType {
	PLAYREADY_MODEL_KEY,
	PLAYREADY_MODEL_CERTIFICATE;

	/** The type's number in the native layer. */
	public int getInternalOrdinal() {
		return ordinal();
	}
}
