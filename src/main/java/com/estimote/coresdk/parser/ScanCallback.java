package com.estimote.coresdk.parser;

public interface ScanCallback {
    /** True when the scan was recognized and handed on. */
    boolean handleScan(ScanResult input);
}
