package com.estimote.coresdk.parser;

import com.estimote.coresdk.beacon.scanning.parser.EstimoteEncryptedParser;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;

/**
 * The pipeline's parser of a proximity beacon's encrypted frames.
 */
public class ProximityTelemetryParser extends EstimoteEncryptedParser {

    public ProximityTelemetryParser(DeviceRssiFilter filter, Callback listener) {
        super(filter, listener);
    }
}
