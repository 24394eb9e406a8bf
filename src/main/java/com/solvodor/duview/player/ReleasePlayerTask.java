/*
 * Tears down a media player and its DRM content, then hands over to the base Task's onExecute.
 * Player shutdown runs stop, reset and release in that order. Each step has its own try, so a
 * failure in one still lets the later steps run, and errors are only printed.
 */
package com.solvodor.duview.player;

import com.solvodor.duview.player.drm.DRMContentInfo;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

public class ReleasePlayerTask extends Task {

    public static boolean logEnabled = DebugLog.debugLogging;
    public static boolean verbose = DebugLog.devMode;
    public static final String TAG = ReleasePlayerTask.class.getSimpleName();

    private MediaPlayer mediaPlayer;
    private DRMContentInfo drmContentInfo;

    public ReleasePlayerTask(MediaPlayer mediaPlayer, DRMContentInfo drmContentInfo, ResultListener listener) {
        super(listener);
        if(logEnabled) DebugLog.logDebugValue(TAG, this, "ctor()");

        this.mediaPlayer = mediaPlayer;
        this.drmContentInfo = drmContentInfo;
	}
	
	@Override
    protected void onExecute() {
        if(logEnabled) DebugLog.logDebugValue(TAG, this, "onExecute");

        // A null player skips straight to the DRM release.
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            try {
                mediaPlayer.reset();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            try {
                mediaPlayer.release();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            // Both references are cleared after release, so a second execution skips the teardown
            // instead of touching a released player.
            mediaPlayer = null;
        }

        // DRM content is released after the player, whether or not a player was given.
        if(drmContentInfo != null) {
            try {
                drmContentInfo.releaseDrmContent();
            }catch (Exception ex){
                if(logEnabled) DebugLog.logDebugValue(TAG, this, "onExecute exception caught releasing DRMContent");
                ex.printStackTrace();
            }
            drmContentInfo = null;
        }else{
            if(logEnabled) DebugLog.logDebugValue(TAG, this, "onExecute DRMContentInfo is null");
        }
        // Reached after both releases, whatever either of them threw.
        super.onExecute();
    }
}
