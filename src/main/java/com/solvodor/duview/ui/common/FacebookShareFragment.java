/*
 * Adds social sharing and player-button handling to a pager fragment that plays videos.
 * postToFacebook hands a video, with an optional program, to the SocialShareManager singleton and
 * sets a waiting flag. That flag is mirrored into getState() under WAITING_FOR_FACEBOOK, so
 * onCreateView and onItemChanged can restore it and show a loading overlay on the current item.
 * The ShareCallback listener hides that overlay, routes the result to this fragment or to
 * whichever fragment MainActivity currently holds, and shows a status message. Player lifecycle
 * callbacks keep two buttons in step: the player button, whose active state is stored under
 * BUTTON_ACTIVE_KEY, and a weakly referenced bound button.
 */
package com.solvodor.duview.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;

public abstract class FacebookShareFragment extends PlayerPagerFragment {
    protected static String BUTTON_ACTIVE_KEY = "IS_CURRENT_PLAYER_BUTTON_ACTIVE";

    /**
     * Button driven by updateButtonState; it is enabled while inactive and disabled while active.
     */
    protected MvpCustomImgButton playerButton = null;
    protected boolean buttonActive = false;
    /**
     * Weak reference to the button bound by bindButton, so the fragment does not keep that view
     * alive; updateButton enables or disables it directly from its argument.
     */
    protected WeakReference<MvpCustomImgButton> buttonRef = new WeakReference<>(null);
    /**
     * Item holder whose loading overlay was shown by onItemChanged; onPostFinished hides it.
     */
    protected MvpViewHolder itemView = null;
    /**
     * Result recorded by onResultReceived when this fragment cannot handle it right away: 1 or -1
     * for a silent success or failure, 0 otherwise.
     */
    protected int pendingResult = 0;
    /**
     * Holds the listener of the latest share request.
     */
    protected ShareCallback shareCallback = null;

    private boolean waitingForFacebook = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);
        // Restores the waiting flag from the saved state; writing it back through the setter keeps
        // the field and the state in step.
        final boolean waitingForFacebook = getState().getBoolean("WAITING_FOR_FACEBOOK");
        setWaitingForFacebook(waitingForFacebook);
        return res;
    }

    @Override
    public void onVideoCompleted() {
        // A finished video re-enables the bound button before the base class handles completion.
        updateButton(true);
        super.onVideoCompleted();
    }

    @Override
    public void onVideoDestroyed() {
        updateButtonState(false);
        super.onVideoDestroyed();
    }

    @Override
    public void onVideoError(final PlayerController.ErrorType error, final Object errorWrapper) {
        // After an error the player button is reset to inactive, which enables it, and the bound
        // button is enabled too.
        super.onVideoError(error, errorWrapper);
        updateButtonState(false);
        updateButton(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void releasePlayer() {
        // The state must be reset before playerButton is cleared, because updateButtonState does
        // nothing once it is null.
        if (playerButton != null) {
            updateButtonState(false);
            playerButton = null;
        }
        updateButton(true);
        super.releasePlayer();
    }

    @Override
    public void destroyPlayer() {
        // Same teardown as releasePlayer, done before the base class destroys the player.
        if (playerButton != null) {
            updateButtonState(false);
            playerButton = null;
        }
        updateButton(true);
        super.destroyPlayer();
    }

    @Override
    public void onItemChanged(final CellAdapter adapter, final MvpViewHolder viewHolder,
                                 final int position) {
        super.onItemChanged(adapter, viewHolder, position);
        // Only the item at the current position gets the overlay, and only while a share is still
        // pending; the holder is kept so onPostFinished can hide it later.
        if ((position == currentPosition) && getState().getBoolean("WAITING_FOR_FACEBOOK")) {
            View view = viewHolder.findView(R.id.item_loading);
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
            itemView = viewHolder;
        }
    }

    protected void setPlayerButton(final MvpCustomImgButton item) {
        playerButton = item;
    }

    /**
     * Records the active state in getState() and applies it to the player button; with no player
     * button set, neither the field nor the state changes.
     */
    protected void updateButtonState(final boolean active) {
        if (playerButton != null) {
            buttonActive = active;
            getState().putBoolean(BUTTON_ACTIVE_KEY, buttonActive);
            applyButtonState(playerButton, buttonActive);
        }
    }

    protected void applyButtonState(final MvpCustomImgButton button, final boolean active) {
        if (button != null) {
            // The button is enabled exactly when it is not active.
            button.setButtonEnabled(!active);
        }
    }

    /**
     * Clears the waiting flag and hides the overlay on the remembered item; success and silent are
     * not read here.
     */
    protected void onPostFinished(final Boolean success, final Boolean silent) {
        setWaitingForFacebook(false);
        if (itemView != null) {
            itemView.setVisibility(R.id.item_loading, View.INVISIBLE);
        }
    }

    public void setWaitingForFacebook(final Boolean waitingForFacebook) {
        this.waitingForFacebook = waitingForFacebook;
        getState().putBoolean("WAITING_FOR_FACEBOOK", waitingForFacebook);
    }

    /**
     * A null program shares the video alone; otherwise the program is shared with it as an event.
     * Building the ShareCallback already shows the loading overlay on viewHolder, and the waiting
     * flag is set only after the request is handed off.
     */
    public void postToFacebook(final Video mediaEntry, final ProgramInfo program,
                               final String messageProvider, final MvpViewHolder viewHolder) {
        if (program == null) {
            shareCallback = new ShareCallback(viewHolder);
            SocialShareManager.INSTANCE.shareMedia(mediaEntry, messageProvider, shareCallback);
        } else {
            shareCallback = new ShareCallback(viewHolder);
            SocialShareManager.INSTANCE.shareEvent(mediaEntry, program, messageProvider, shareCallback);
        }

        setWaitingForFacebook(true);
    }

    public void onResultReceived(final Boolean success, final Boolean silent) {
        // The result is applied only while the activity is a visible MainActivity and this
        // fragment is resumed. Otherwise it is stored in pendingResult: for example, silent=true
        // and success=false give -1, and silent=false gives 0 whatever success is.
        if ((getActivity() != null) && ((MainActivity) getActivity()).isActivityVisible()
                && (lifecycle == MvpFragment.LifecycleState.ON_RESUME)) {
            onPostFinished(success, silent);
        } else {
            pendingResult = silent ? success ? 1 : -1 : 0;
        }
    }

    /**
     * Replaces the weakly held button and sets its enabled state from buttonActive; the parameter
     * shadows the field, which is left unchanged.
     */
    protected void bindButton(final boolean buttonActive, final MvpCustomImgButton button) {
        buttonRef = new WeakReference<>(button);
        updateButton(buttonActive);
    }

    protected void updateButton(final boolean active) {
        final MvpCustomImgButton button = buttonRef.get();
        if (button != null) {
            button.setButtonEnabled(active);
        }
    }

    /**
     * Listener for one share request; it holds the item holder weakly, so a view that is gone is
     * skipped rather than kept alive.
     */
    class ShareCallback implements SocialShareManager.ShareListener {
        private WeakReference<MvpViewHolder> viewRef = new WeakReference<>(null);

        public ShareCallback(final MvpViewHolder viewHolder) {
            // Errors while showing the overlay are printed and swallowed, so the callback is still
            // built and the request still goes out.
            try {
                viewRef = new WeakReference<>(viewHolder);
                showLoading();
            } catch (final Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onStatusChanged(final Boolean success, final Boolean silent) {
            // The overlay is hidden first, whichever fragment receives the result.
            hideLoading();
            // When this fragment cannot take the result, it is forwarded to the fragment
            // MainActivity currently reports, if that one also shares; the forwarded call runs its
            // own visibility check and may store the result as pending.
            if ((getActivity() != null) && ((MainActivity) getActivity()).isActivityVisible()
                    && (lifecycle == MvpFragment.LifecycleState.ON_RESUME)) {
                onResultReceived(success, silent);
            } else {
                // Push the result to the current fragment
                final MvpFragment fragment = MainActivity.getInstance().getFragment();
                if ((fragment != null) && (fragment instanceof FacebookShareFragment)) {
                    ((FacebookShareFragment) fragment).onResultReceived(success, silent);
                }
            }
            // The message is shown in every case, after the result has been routed.
            showShareMessage(success, silent);
        }

        @Override
        public void onLoggedOut() {
        }

        private void showLoading() {
            final MvpViewHolder viewHolder = viewRef.get();
            if (viewHolder != null) {
                viewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
                viewHolder.findView(R.id.item_loading).bringToFront();
            }
        }

        private void hideLoading() {
            try {
                final MvpViewHolder viewHolder = viewRef.get();
                if (viewHolder != null) {
                    viewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
                    viewHolder.findView(R.id.item_loading).bringToFront();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * Without network, the no-connection message is shown regardless of the outcome. With
         * network, a stored (silent) result shows nothing, and a normal one shows the posted or
         * not-posted message.
         */
        private void showShareMessage(final Boolean isPostSuccess, final Boolean isStoredType) {
            MainActivity mainActivity = MainActivity.getInstance();

            if( AppUtils.isNetworkAvailable() ){
                if (!isStoredType) {
                    if (isPostSuccess) {
                        mainActivity.setPreference(mainActivity.getString(R.string.app_fb_postedOK_dlg_msj), false);
                    } else {
                        mainActivity.setPreference(mainActivity.getString(R.string.app_fb_postedNOK_dlg_msj), false);
                    }
                }
            }
            else{
                mainActivity.setPreference(mainActivity.getString(R.string.internet_no_connection), false);
            }
        }
    }
}
