/*
 * Shows how far a video has been watched as a progress bar, and only while the Search flag is on.
 * setMvpMedia resets and hides the bar, then registers it with BookmarkManager to receive the
 * bookmark for that media. onBookmarkResult later fills the bar and reveals it when the bookmark
 * passes the thresholds. The bar stays registered under the current content id until new media is
 * set, detachFromBookmarkManager is called, or the view leaves the window.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.solvodor.duview.R;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkObject;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.SearchConstants;

public class MediaBookmarkProgressBar extends ProgressBar
        implements BookmarkObject.BookmarkListener {

    /**
     * Content id the listener is registered under; it is needed to remove that registration later.
     */
    private String mediaId;
    private Video media;
    private int bookmarkPosition;
    private int mediaDuration;

    /**
     * Uses the bookmark progress drawable when the Search feature is enabled. If the bookmark
     * manager receives a valid value for bookmark for the media being passed then we will draw over it
     */
    public MediaBookmarkProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(SearchConstants.Flags.ENABLED)
            setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_bookmark));
    }

    /**
     * sets the media data
     * @param media: Media for which bookmark needs to be drawn
     */
    public void setMvpMedia(Video media) {
        if (media == null) return;
        DebugLog.logDebug("BookmarkObjectListener",
                "::setMvpMedia start " + media.getContentId());
        if(!SearchConstants.Flags.ENABLED) return;
        // Drops the registration for the previous media, so a late result for that media cannot
        // fill this bar.
        detachFromBookmarkManager();
        mediaId = media.getContentId();
        this.media = media;
        // The duration is converted to int before being scaled, so it is held in milliseconds with
        // any fraction already dropped.
        mediaDuration = (int) media.getStandardMedia().duration * 1000;
        bookmarkPosition = 0;
        setProgress(0);
        // The bar stays hidden until a qualifying bookmark arrives.
        setVisibility(INVISIBLE);
        DebugLog.logDebug("BookmarkObjectListener",
                "::setMvpMedia getBookmark start " + media.getContentId());
        BookmarkManager.INSTANCE.getBookmark(mediaId, this);
        DebugLog.logDebug("BookmarkObjectListener",
                "::setMvpMedia getBookmark end " + media.getContentId());
        DebugLog.logDebug("BookmarkObjectListener",
                "::setMvpMedia end " + media.getContentId());
    }

    /**
     * remove its bookmark listener from bookmark manager queue of listeners
     */
    @Override
    protected void onDetachedFromWindow() {
        DebugLog.logDebug("BookmarkObjectListener",
                "::onDetackFromWindow for mediaID:" + mediaId);
        BookmarkManager.INSTANCE.removeListener(mediaId,this);
        super.onDetachedFromWindow();
    }

    /**
     * callback we receive from bookmark manger with the value of bookmark
     */
    @Override
    public void onBookmarkResult(int bookmarkVal, String mediaID) {
        // mediaID is only logged; the result is applied to whatever media this bar currently
        // holds.
        if(SearchConstants.Flags.ENABLED) {
            DebugLog.logDebug("BookmarkObjectListener",
                    "::bookmarkReceived mediaID:" + mediaID+"  bookmarkVal: " +bookmarkVal);
            // The bookmark is treated as seconds. It is shown if it is past 20% of the duration,
            // or else if it is more than ten minutes in and more than ten minutes before the end.
            // Example: duration 3600 s (3,600,000 ms) and bookmark 700 s: 700,000 is not above
            // 720,000, but it lies between 600,000 and 3,000,000, so it is shown; a bookmark of
            // 600 s fails both tests.
            if (bookmarkVal * 1000 > 0.20 * mediaDuration) {
                bookmarkPosition = bookmarkVal * 1000;
                showBookmarkProgress(bookmarkPosition, mediaDuration);
            } else if (bookmarkVal * 1000 > 10 * 60 * 1000 && bookmarkVal * 1000 < (mediaDuration - 10 * 60 * 1000)) {
                bookmarkPosition = bookmarkVal * 1000;
                showBookmarkProgress(bookmarkPosition, mediaDuration);
            }
        }
    }
    private void showBookmarkProgress(int currentValue, int maxValue) {
        // Max is set before progress so the new position is measured against the full duration
        // rather than clamped to an older max.
        setMax(maxValue);
        setProgress(currentValue);
        setVisibility(VISIBLE);
        invalidate();
    }

    public void detachFromBookmarkManager () {
        DebugLog.logDebug("BookmarkObjectListener",
                "::detachFromBookmanskManager for mediaID:" + mediaId);
        if(mediaId != null) BookmarkManager.INSTANCE.removeListener(mediaId, this);
    }
}
