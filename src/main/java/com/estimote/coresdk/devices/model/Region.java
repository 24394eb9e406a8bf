package com.estimote.coresdk.devices.model;

/**
 * A device seen in a scan that the scan manager keeps track of.
 */
public interface Region {
}
