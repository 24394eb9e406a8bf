package com.obmelia.drmagent.v2;

/** Hears of errors a content meets outside a call, e.g. while downloading. */
public interface DRMContentListener {

	void error(DRMContent content, DRMError error);
}
