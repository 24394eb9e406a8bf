/*
 * Image button that takes its icon, label and type from a Video. Series episodes get the episodes
 * icon with their number, standard media gets play, trailer media gets trailers, and anything else
 * is hidden. For standard media that is not 360, it asks BookmarkManager for a bookmark.
 * onBookmarkResult can then turn the button into a bookmark button with minutes text. mediaId
 * links these steps: setMvpMedia sets it, onBookmarkResult filters by it, and detach uses it to
 * remove the listener.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkObject;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class MvpPlayImageButton extends com.solvodor.duview.ui.common.MvpCustomImgButton implements BookmarkObject.BookmarkListener {

    /**
     * Holds the resource id of the chosen action. It stays View.NO_ID until setMvpMedia picks one.
     */
    private int buttonType= View.NO_ID;
    private String mediaId;

    public MvpPlayImageButton(Context context){
        super(context);
    }

    public MvpPlayImageButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public MvpPlayImageButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public MvpPlayImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getType(){
        return buttonType;
    }

    @Override
    protected void onDetachedFromWindow() {
        DebugLog.logDebug("MvpPlayImageButton","::onDetackFromWindow for mediaID:"+mediaId);
        // The listener is removed only if setMvpMedia has set a media id.
        if (mediaId!=null) {
            BookmarkManager.INSTANCE.removeListener(mediaId, this);
        }
        super.onDetachedFromWindow();
    }

    public void setMvpMedia(Video video) {
        // Set before any branch, so it holds for every kind of video, including hidden ones.
        this.mediaId = video.getContentId();
        setVisibility(VISIBLE);
        // The series check comes first, so a series episode gets the episodes icon even when it
        // has standard media.
        if (!video.getSeriesName().isEmpty()) {
            buttonType = R.id.item_episodes_icon;
            setMainImageSrc(R.drawable.b_episodes);
            setmSelectedImgSrc(R.drawable.m_episodes);
            // Applied only after both the main and selected sources are set.
            resetMainImage();
            setText(String.valueOf(video.getEpisodeNumber()));
        } else {
            // Clears any episode number left from an earlier bind of a reused button.
            setText("");

            if (video.hasStandardMedia()) {
                buttonType = R.id.play_media_btn;
                setMainImageSrc(R.drawable.b_play);
                setmSelectedImgSrc(R.drawable.m_play);
                resetMainImage();
                if (!video.is360()) {
                    // 360 videos skip the lookup and keep the plain play icon. Any bookmark
                    // arrives later through onBookmarkResult.
                    BookmarkManager.INSTANCE.getBookmark(video.getContentId(), this);
                }
            } else if (video.hasTrailerMedia()) {
                buttonType = R.id.play_trailer_btn;
                setMainImageSrc(R.drawable.b_trailers);
                setmSelectedImgSrc(R.drawable.m_trailers);
                resetMainImage();
            } else {
                // no media
                setVisibility(GONE);
            }
        }
    }

    @Override
    public void onBookmarkResult(int bookmark, String contentId) {
        // A bookmark of 0 keeps the play button. Any other value becomes minutes text on a
        // bookmark button. Results for a contentId other than mediaId are ignored.
        if (bookmark!=0 && mediaId!=null && mediaId.equals(contentId)) {
            buttonType = R.id.play_bookmark_btn;
            setMainImageSrc(R.drawable.b_bookmarks);
            setmSelectedImgSrc(R.drawable.m_set_bookmark);
            resetMainImage();
            setText(AppUtils.formatBookmarkText(bookmark, MainApp.getAppResources().getString(R.string.min_bookmark_txt)));
        }
    }

}
