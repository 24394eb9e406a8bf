package com.estimote.coresdk.cloud.model;

/**
 * Eight broadcasting power steps: level is the step (1 to 8), value the power in dBm.
 */
public enum NearableLevel {
    LEVEL_1(1, -30),
    LEVEL_2(2, -20),
    LEVEL_3(3, -16),
    LEVEL_4(4, -12),
    LEVEL_5(5, -8),
    LEVEL_6(6, -4),
    LEVEL_7(7, 0),
    LEVEL_8(8, 4);

    public final int level;
    public final int value;

    NearableLevel(int level, int value) {
        this.level = level;
        this.value = value;
    }

    /** The step whose power is value dBm, or null. */
    public static NearableLevel fromValue(int value) {
        for (NearableLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return null;
    }
}
