package com.estimote.coresdk.service.model;

import com.estimote.coresdk.proximity.api.model.BeaconsResponse;

/**
 * An EID in hex and, when the proximity lookup knew it, the beacon registered for it.
 */
public class EidData {
    public final String eid;
    public final BeaconsResponse.Beacon beacon;

    public EidData(String eid) {
        this(eid, null);
    }

    public EidData(String eid, BeaconsResponse.Beacon beacon) {
        this.eid = eid;
        this.beacon = beacon;
    }
}
