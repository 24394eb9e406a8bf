package com.estimote.coresdk.parser;

import com.estimote.coresdk.beacon.scanning.parser.EstimoteIdParser;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;

/**
 * The pipeline's parser of a location beacon's Estimote ID frames.
 */
public class LocationParser extends EstimoteIdParser {

    public LocationParser(DeviceRssiFilter filter, Callback listener) {
        super(filter, listener);
    }
}
