package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

/**
 * What the cloud keeps about one device: its firmware kind, colour and category.
 */
public class DeviceInfo {
    @SerializedName("identifier") public String identifier;
    @SerializedName("app_firmware") public Boolean appFirmware;
    @SerializedName("bootloader_firmware") public Boolean bootloaderFirmware;
    @SerializedName("color") public BeaconColor color;
    @SerializedName("category") public ItemCategory category;
}
