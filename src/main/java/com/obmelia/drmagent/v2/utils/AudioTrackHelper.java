package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

/**
 * Helper class to compare Audio tracks.
 *
 * @hide
 */
public class AudioTrackHelper {
    /**
     * Helper function to compare if newTrack is equivalent to the oldTrack.
     *
     * @param oldTrack old audio track
     * @param newTrack new audio track to compare with
     *
     * @return true if the new track is the same as the old track
     *         false if either one is null or they are not same
     */
    public static boolean isSame(DRMContent.AudioTrack oldTrack, DRMContent.AudioTrack newTrack) {
        if ((oldTrack != null && newTrack == null) ||
                (oldTrack == null && newTrack != null)) {
            return false;
        }

        if (oldTrack == null && newTrack == null) {
            return false;
        }

        if (oldTrack == newTrack) {
            return true;
        }

        boolean same = true;
        // Compare name
        if (oldTrack.mName == null && newTrack.mName == null) {
            // OK
        } else if ((oldTrack.mName != null && oldTrack.mName.equals(newTrack.mName))) {
            // OK
        } else {
            same = false;
        }

        if (same) {
            // Compare Language
            if (oldTrack.mLanguage == null && newTrack.mLanguage == null) {
                // OK
            } else if ((oldTrack.mLanguage == null || newTrack.mLanguage == null)) {
                same = false;
            } else if (!oldTrack.mLanguage.equals(newTrack.mLanguage)) {
                same = false;
            }
        }

        if (same) {
            // Compare Metadata
            String oldGroupId = (String) oldTrack.getMetaData().get("GROUP-ID");
            String newGroupId = (String) newTrack.getMetaData().get("GROUP-ID");
            if (oldGroupId != null || newGroupId != null) {
                if (oldGroupId == null || newGroupId == null || !oldGroupId.equals(newGroupId)) {
                    same = false;
                }
            }
        }


        return same;
    }
}
