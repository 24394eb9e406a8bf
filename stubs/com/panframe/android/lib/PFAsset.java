// Stand-in for the PanFrame 360-video SDK's com.panframe.android.lib.PFAsset (not served by any
// registry): a media player, so a plain stand-in that decodes nothing. It is LOADED as made, then
// PLAYING, PAUSED, STOPPED (back to 0) or COMPLETE at the end; times are in seconds, the playback time
// moves with the clock (SystemClock.uptimeMillis) while playing, and every asset lasts DURATION seconds.
// Each change reaches the observer on the main looper, in order; a released asset tells nothing more.
package com.panframe.android.lib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class PFAsset {
    static final float DURATION = 180f;

    private final Uri uri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completeTask = this::complete;
    private PFAssetObserver observer;
    private PFAssetStatus status;
    private float playbackTime;
    private long playingSince;

    PFAsset(Uri uri, PFAssetObserver observer) {
        this.uri = uri;
        this.observer = observer;
        report(PFAssetStatus.LOADED);
    }

    public void play() {
        if (status == PFAssetStatus.PLAYING) return;
        if (status == PFAssetStatus.COMPLETE) playbackTime = 0;
        playingSince = SystemClock.uptimeMillis();
        report(PFAssetStatus.PLAYING);
        scheduleCompletion();
    }

    public void pause() {
        if (status != PFAssetStatus.PLAYING && status != PFAssetStatus.LOADED) return;
        playbackTime = getPlaybackTime();
        handler.removeCallbacks(completeTask);
        report(PFAssetStatus.PAUSED);
    }

    public void stop() {
        playbackTime = 0;
        handler.removeCallbacks(completeTask);
        report(PFAssetStatus.STOPPED);
    }

    public float getPlaybackTime() {
        if (status != PFAssetStatus.PLAYING) return playbackTime;
        return Math.min(DURATION, playbackTime + (SystemClock.uptimeMillis() - playingSince) / 1000f);
    }

    public void setPlaybackTime(float seconds) {
        playbackTime = Math.max(0, Math.min(DURATION, seconds));
        playingSince = SystemClock.uptimeMillis();
        if (status == PFAssetStatus.PLAYING) scheduleCompletion();
    }

    public float getDuration() {
        return DURATION;
    }

    public PFAssetStatus getStatus() {
        return status;
    }

    /** Percent of a download; this stand-in streams and downloads nothing. */
    public int getDownloadProgress() {
        return 0;
    }

    public String getUrl() {
        return uri.toString();
    }

    public void release() {
        handler.removeCallbacks(completeTask);
        observer = null;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completeTask);
        handler.postDelayed(completeTask, (long) ((DURATION - playbackTime) * 1000));
    }

    private void complete() {
        playbackTime = DURATION;
        report(PFAssetStatus.COMPLETE);
    }

    private void report(PFAssetStatus newStatus) {
        status = newStatus;
        handler.post(() -> {
            if (observer != null) observer.onStatusMessage(this, newStatus);
        });
    }
}
