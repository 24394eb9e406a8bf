/*
 * Callbacks for playback events: an error with its type and extra object, prepared, destroyed, and
 * completed.
 */
package com.solvodor.duview.player;

public interface VideoPlayerListener {
    public void onVideoError(PlayerController.ErrorType errorType, Object extraObj);
    public void onVideoPrepared();
    public void onVideoDestroyed();
    public void onVideoCompleted();
}
