package com.estimote.coresdk.devices.constants;

import java.util.UUID;

public class UuidConstants {
    /** Stands for any UUID; no event is kept for it. */
    public static final UUID ANY = new UUID(0L, 0L);
}
