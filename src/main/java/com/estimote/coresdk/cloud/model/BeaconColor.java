/*
 * Beacon colors known to the cloud, each with a human-readable label that toString returns.
 */
package com.estimote.coresdk.cloud.model;

/**
 * BeaconInfo parcels store the ordinal, so reordering these constants changes how parcels read
 * back.
 */
public enum BeaconColor {
    UNKNOWN("Unknown"),
    MINT_COCKTAIL("Mint Cocktail"),
    ICY_MARSHMALLOW("Icy Marshmallow"),
    BLUEBERRY_PIE("Blueberry Pie"),
    SWEET_BEETROOT("Sweet Beetroot"),
    CANDY_FLOSS("Candy Floss"),
    LEMON_TART("Lemon Tart"),
    VANILLA_JELLO("Vanilla Jello"),
    LIQUORICE_SWIRL("Liquorice Swirl"),
    WHITE("White"),
    TRANSPARENT("Transparent");

    public final String label;

    BeaconColor(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
