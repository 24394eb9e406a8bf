/*
 * Watchlist icon for one Video. Its label and images come from WatchlistManager membership
 * together with the sign-in state. A finished action flips the Video's selected flag and redraws,
 * unless the state is exactly "error", and the result then goes to the listener with iconTag
 * preferred.
 */
package com.solvodor.duview.uirevamp.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.model.WatchlistManager;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;

public class WishIconView extends BaseIconView {
    public WishIconView(Context context) {
        super(context);
    }

    public WishIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WishIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }


    @Override
    public void setIconTag(Object tag) {
        this.iconTag = tag;
    }

    @Override
    public void onFinished(Object tag, String state) {
        // Only the exact state "error" skips the toggle. Any other state, even one starting with
        // "error", flips the flag.
        if (!state.equals("error")) {
            createViews();
        }
        showSpinner(false);

        ProgramActionHandler.ActionCallback listener = actionListener.get();
        if (listener != null) {
            listener.onFinished(iconTag != null ? iconTag : tag, state);
        }
    }
    @Override
    public void onActionStarted() {
        showSpinner(true);
    }



    @Override
    protected void createViews() {
        // The selected flag is flipped here, but refresh reads watchlist membership from
        // WatchlistManager, not from this flag.
        channel.setSelected(!channel.isSelected());
        setVisibility(View.VISIBLE);
        refresh(channel);
    }

    @Override
    protected void refresh(Video video) {
        // The icon shows "remove" only when the video is in the watchlist and the user is signed
        // in. Anonymous users always see "add".
        boolean favorite = WatchlistManager.INSTANCE.isFavorite(video);
        boolean authenticated = !AuthData.loadCurrent().getAnonymous();
        setText(favorite && authenticated ? "remove" : "add");
        setmSelectedImgSrc(favorite && authenticated ? R.drawable.m_remove_wishlist : R.drawable.m_add_wishlist);
        setSelectedImgSrc(favorite && authenticated ? R.drawable.b_remove_wishlist : R.drawable.b_add_wishlist);
    }



}
