/*
 * Names the two scan modes, foreground and background.
 */
package com.estimote.coresdk.scanning.config;

public enum ScanType {
    FOREGROUND, BACKGROUND
}
