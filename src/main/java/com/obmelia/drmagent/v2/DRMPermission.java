package com.obmelia.drmagent.v2;

/** Permissions a licence grants; ordinal + 1 is the native number. */
public enum DRMPermission {
	PLAY
}
