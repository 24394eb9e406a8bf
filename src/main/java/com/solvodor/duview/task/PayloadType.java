/*
 * Names the two payload kinds a request task carries; TaskImageDownload uses Byte.
 */
package com.solvodor.duview.task;

public enum PayloadType {
    String,
    Byte
}
