/*
 * The kinds of item the cloud can record for a device, as in DeviceInfo.
 */
package com.estimote.coresdk.cloud.model;

public enum ItemCategory {
    ALL, DOG, CAR, FRIDGE, BAG, BIKE, CHAIR, BED, DOOR, SHOE, GENERIC, UNKNOWN
}
