package com.obmelia.drmagent.v2.internal;

import java.util.Date;

/** What the native layer read from the RAD (agent installer data); -1 where it gave nothing. Filled by native code. */
public class RADInfo {
	public long generationDate = -1;
	public long expirationDate = -1;
	public int type = -1;

	public Date getGenerationDate() {
		return new Date(generationDate);
	}

	public Object getExpirationDate() {
		return expirationDate == -1 ? "none" : new Date(expirationDate);
	}
}
