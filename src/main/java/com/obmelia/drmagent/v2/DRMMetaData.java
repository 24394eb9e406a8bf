package com.obmelia.drmagent.v2;

/** Meta data of a content's DRM header; ordinal + 1 is the native number. */
public enum DRMMetaData {
	CONTENT_ID,
	CONTENT_TYPE
}
