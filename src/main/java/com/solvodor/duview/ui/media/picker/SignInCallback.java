package com.solvodor.duview.ui.media.picker;

/**
 * Hears how a SignInHelper pick ended, on the picker's worker thread: the picture, or a message
 * when none could be had.
 */
public interface SignInCallback {
    void onImageResult(SignInResult result);

    void onMessage(String message);
}
