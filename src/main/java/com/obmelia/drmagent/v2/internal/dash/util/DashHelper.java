package com.obmelia.drmagent.v2.internal.dash.util;

import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

/** DASH facts about a content. */
public final class DashHelper {

    private DashHelper() {
    }

    /** Whether the content is DASH with separately addressed segments (no byte ranges of one file). */
    public static boolean hasSegments(DRMContentImpl content) {
        return content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH;
    }
}
