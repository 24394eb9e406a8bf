/*
 * Shows a swipeable pager of video detail pages and plays the selected item in a player view
 * placed inside that page. onItemChanged binds each page, or each episode row of a series, from a
 * Video. It hides bookmark buttons at first and keeps weak references to them by content id. It
 * then asks BookmarkManager for the item's bookmark, and onBookmarkResult later shows or hides
 * those same buttons. Parental levels come from each item's age rating, and a PIN dialog guards
 * restricted pages. Results from the fullscreen player, the PIN dialog and sign-in come back
 * through onActivityResult and onResult. Page-level choices are kept in the getState bundle so
 * they survive view recreation.
 */
package com.solvodor.duview.ui.common;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.PlayerActivity;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerInfo;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkObject;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.vodcategories.related.RelatedClickListener;
import com.solvodor.duview.ui.vodcategories.related.RelatedHorizontalList;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.uicomponents.WishIconView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.ShareDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * Detail pager for Video items. It listens to list scrolling, bookmark lookups, details-controller
 * events and clicks in the related list, and builds on the sharing and player handling of its base
 * class.
 */
public class PlayerViewPagerFragment extends FacebookShareFragment implements AbsListView.OnScrollListener,
        BookmarkObject.BookmarkListener,
        DetailsController.DetailsListener,
        RelatedClickListener
{
    /** Argument: the details open on the item's episodes (the see-all list clears it). */
    public static final String ARG_EPISODES_FLAG = "EPISODES_FLAG";

    /** Marks a cell model whose content is not available (the pager then shows it as restricted). */
    public interface UnavailableContent {
    }

    /**
     * Gates the verbose debug logs in this class, starting from the global DebugLog flag.
     */
    public static boolean debugLog = DebugLog.debugLogging;
    public static boolean pendingAutoplay = false;
    /**
     * Expiry passed to PagedDataCache when an episode feed has to be fetched in loadFeed: one
     * hour.
     */
    public static long cacheExpiryMs = DateUtils.HOUR_IN_MILLIS;
    /**
     * State-bundle key for the expandedStates map; handleBackPressed removes it so a later visit
     * starts with every series collapsed.
     */
    protected static String seriesListKey = "SERIES_LIST";
    /**
     * Content id to the bookmark button on a detail page, filled in bindPlayerItem and on player
     * close and read in onBookmarkResult. Weak references let recycled page views be collected
     * while a lookup is still pending.
     */
    protected HashMap<String, WeakReference<MvpCustomImgButton>> bookmarkButtons;
    /**
     * Content id to the bookmark button of an episode row; onBookmarkResult only changes a row
     * when the bookmark, watch and divider entries all exist for that id.
     */
    protected HashMap<String, WeakReference<MvpCustomImgButton>> simpleBookmarkButtons;
    /**
     * Content id to the watch button of an episode row; it is shown in place of the bookmark
     * button when no bookmark exists.
     */
    protected HashMap<String, WeakReference<MvpCustomImgButton>> simpleWatchButtons;
    /**
     * Content id to the row divider, hidden when the row shows a bookmark.
     */
    protected HashMap<String, WeakReference<View>> dividerViews;
    /**
     * Player container of the page that currently hosts the player view, set whenever a player
     * view is attached.
     */
    protected ViewGroup playerHolder;
    /**
     * Holder of the page the player was last attached to, when that holder is an MvpViewHolder.
     */
    protected MvpViewHolder currentHolder;
    /**
     * Page position to whether that series page has its episodes list open; the same map object is
     * stored in the state bundle, so edits reach the bundle without another put.
     */
    protected HashMap<Integer, Boolean> expandedStates;

    /**
     * When set, the next onPageSelected keeps the player button as it is instead of resetting it,
     * and then clears the flag; set after an autoplay bind in onItemChanged.
     */
    protected Boolean suppressPageScroll = false;
    /**
     * Last details page that onItemChanged bound.
     */
    protected int lastBoundPosition = -1;
    /**
     * Whether related-item lists are shown on detail pages, read from the arguments and passed on
     * to child detail screens.
     */
    protected boolean relatedActive = false;
    /**
     * Page whose synopsis is open, or -1 when none; saved as DESC_POSITION.
     */
    protected int descPosition = -1;
    /**
     * Set once the user opens or closes a synopsis on the current page; saved as SYNOPSIS and used
     * to restore that page's synopsis on rebind.
     */
    protected boolean synopsisVisible = false;
    /**
     * Last episodes list shown open; each episode row bind makes it visible again.
     */
    private View episodesListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (debugLog)
        {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "  onCreateView");
        }
        // The pager's item class is assigned before the base view is created.
        pagerClass = Video.class;

        View root = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getState();
        // Autoplay-next mode: fullscreen playback may move on to later items, and selectPage
        // returns to the parent instead of paging locally.
        autoPlayNext = args.getBoolean("AUTOPLAY_BUNDLE", false);
        // Saved flags and maps are set up only when the content holder has no player_holder view
        // yet; otherwise the values already held are kept.
        if (getContentHolder().findView(R.id.player_holder) == null)
        {
            onUiPrepared();
            descPosition = args.getInt("DESC_POSITION", -1);
            relatedActive = args.getBoolean("RELATED_ACTIVE", false);
            synopsisVisible = args.getBoolean("SYNOPSIS", false);
            try
            {
                // Reuses the expansion map stored in the state bundle so open episode lists
                // survive recreation. With no entry, a new map is created and stored; with an
                // entry of another type, a new map is used without storing it.
                expandedStates = (HashMap<Integer, Boolean>)getState().get(seriesListKey);
                if (expandedStates == null)
                {
                    expandedStates = new HashMap<Integer, Boolean>();
                    getState().putSerializable(seriesListKey, expandedStates);
                }
            }
            catch (ClassCastException e)
            {
                expandedStates = new HashMap<>();
            }
            bookmarkButtons = new HashMap<>();
            simpleBookmarkButtons = new HashMap<>();
            simpleWatchButtons = new HashMap<>();
            dividerViews = new HashMap<>();

            // Registers for parental PIN callbacks as soon as the view is first set up.
            ParentalControl.getInstance().setPinCallback(this);
        }

        // Sign-in changes are observed for the whole life of the view; onDestroyView removes the
        // observer.
        AuthData.loadCurrent().addObserver(this);
        return root;
    }

    @Override
    public void onResume()
    {
        // Parental-control changes are observed only while resumed; onPause removes the observer.
        ParentalControl.getInstance().addObserver(this);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        ParentalControl.getInstance().deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the observer added in onCreateView.
        AuthData.loadCurrent().deleteObserver(this);
        // Ends the wait for pagination data that a sign-in started.
        mainHandler.removeCallbacksAndMessages("AuthFragment");
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On phones, any returning activity result puts the screen back to portrait.
        if (!MainApp.isTablet())
        {
            DebugLog.logDebug("PlayerViewPagerFragment", " Phone device ");
            getNavigator().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Video currentItem = PlayerController.getInstance().getCurrentItem();
        // Request 13 comes back from the app settings screen opened in onResult; if either
        // permission is now granted, DRM is initialised and nothing else runs.
        if (requestCode == 13)
        {
            int checkReadPermission = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int checkWritePermission = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkReadPermission == PackageManager.PERMISSION_GRANTED || checkWritePermission == PackageManager.PERMISSION_GRANTED)
            {
                MainApp.getInstance().initDrm();
                return;
            }
        }
        // Request 1 is the fullscreen PlayerActivity started from the fullscreen button or
        // onFullScreenRequested.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                resumeAutoPlay = data.getBooleanExtra("DATA_RESUME_AUTOPLAY", false);
                Boolean playerClosedFullscreen = data.getBooleanExtra("DATA_PLAYER_CLOSED_IN_FULLSCREEN", false);
                // Closing the player while in fullscreen tears down the inline player and records
                // that no page holds it (playerPosition -1, button inactive). A minimized details
                // screen for this fragment is cleared as well.
                if (playerClosedFullscreen)
                {
                    destroyPlayer();
                    getState().putBoolean("DATA_PLAY", false);
                    buttonActive = false;
                    getState().putBoolean(BUTTON_ACTIVE_KEY, buttonActive);
                    playerPosition = -1;
                    getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                    DetailsController detailsController = ((MainActivity)getActivity()).getLifecycleHelper();
                    if (detailsController.isFragmentMinimized(this))
                    {
                        detailsController.clearFragment(this);
                    }
                }
                Bundle args = getState();
                boolean autoplay = args.getBoolean("AUTOPLAY_BUNDLE", false);

                // In autoplay mode the fullscreen player may have moved on; the shared player
                // config holds the item it finished on.
                if (autoplay)
                {
                    PlayerInfo playerConfig = PlayerController.getSharedConfig();
                    if (resumeAutoPlay && playerConfig.getPosition() != playerPosition)
                    {
                        // Steps the player advanced. For example, from page 2 to page 3 gives 1,
                        // and the player is re-attached inline on page 3. From page 2 to page 6
                        // gives 4: the pager moves, but no player is attached.
                        int newPosition = playerConfig.getPosition() - playerPosition;
                        playerPosition = playerConfig.getPosition();
                        getState().putInt("DATA_POSITION", playerPosition);
                        getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                        updateButtonState(false);
                        setPlayerButton(null);
                        getState().putBoolean(BUTTON_ACTIVE_KEY, true);
                        if (debugLog)
                        {
                            DebugLog.logDebug("PlayerViewPagerFragment", "  onActivityResult position: " + playerPosition);
                        }
                        // The old inline player is destroyed before the pager moves, so it is not
                        // left running on the page being left.
                        if (playerView != null)
                        {
                            playerView.destroyPlayer();
                        }
                        // Smooth-scrolls to the player's page; any failure drops the resume
                        // request and stops here.
                        try
                        {
                            ((MvpViewPager)getContentHolder().findView(R.id.items_pagedlist)).setCurrentItem(playerPosition, true);
                        }
                        catch (Exception e)
                        {
                            if (debugLog)
                            {
                                DebugLog.logDebug("PlayerViewPagerFragment", "  onActivityResult error: " + e.getCause());
                                e.printStackTrace();
                            }
                            resumeAutoPlay = false;
                            return;
                        }
                        if (newPosition <= 1)
                        {
                            try
                            {
                                // Takes the player container of the target page's holder and
                                // attaches an owned player view to it, the same way
                                // attachPlayerView does, with audio not forced.
                                playerHolder = (ViewGroup)holdersByPosition.get(playerPosition).findView(R.id.player_holder);
                                playerView = getNavigator().getLifecycleHelper().getOwnedPlayerViewChecked(playerHolder, this, 3, false);
                                playerHolder.addView(playerView);
                                playerView.bringToFront();
                                playerView.setPlayerListener(this);
                                playerView.showControlBar(false);
                                playerView.attachPlayer();
                                // The container's tag is the page holder when it was bound by the
                                // adapter; the player view is then bound into it.
                                if (playerHolder.getTag() instanceof MvpViewHolder)
                                {
                                    if (adapter != null)
                                    {
                                        adapter.bindViewHolder((MvpViewHolder)playerHolder.getTag(), playerView);
                                    }
                                }
                                setPlayerButton((MvpCustomImgButton)holdersByPosition.get(playerPosition).findView(R.id.bookmark_button));
                                updateButtonState(true);
                            }
                            catch (Exception e)
                            {
                                DebugLog.logError("PlayerViewPagerFragment", e.toString());
                            }
                        }
                    }
                    else if (!resumeAutoPlay)
                    {
                        if (DebugLog.debugLogging)
                        {
                            DebugLog.logDebug("PlayerViewPagerFragment", "  onActivityResult no autoplay: ");
                        }

                        if (playerClosedFullscreen)
                        {
                            releasePlayer();
                        }

                        if (playerConfig.getPosition() != playerPosition)
                        {
                            if (currentItem != null && currentItem.getSeriesName().isEmpty())
                            {
                                getState().putInt("DATA_POSITION", playerPosition);
                            }
                            playerPosition = playerConfig.getPosition();
                            getState().putInt("DATA_POSITION", playerPosition);
                            try
                            {
                                ((MvpViewPager)getContentHolder().findView(R.id.items_pagedlist)).setCurrentItem(playerPosition, true);
                            }
                            catch (Exception e)
                            {
                                DebugLog.logDebug("PlayerViewPagerFragment", "  onActivityResult error: " + e.getCause());
                                e.printStackTrace();
                                resumeAutoPlay = false;
                                return;
                            }
                            playerPosition = -1;
                            getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                        }
                    }
                    // The resume flag is used once per result and cleared after any autoplay
                    // handling.
                    resumeAutoPlay = false;
                }
            }
        }
    }

    @Override
    public void onVideoCompleted()
    {
        // Re-requests the current item's bookmark so the detail button shows the updated resume
        // point after playback ends.
        attachPagerAdapter();
        super.onVideoCompleted();
    }

    @Override
    public void onVideoDestroyed()
    {
        releasePlayer();
        super.onVideoDestroyed();
    }

    @Override
    public void onVideoError(PlayerController.ErrorType errorType, Object detail)
    {
        super.onVideoError(errorType, detail);
    }

    @Override
    protected Video getCurrentMediaItem()
    {
        // Item at the page that holds the player.
        return (Video)adapter.getItem(playerPosition);
    }

    @Override
    protected ProgramInfo getCurrentVideo()
    {
        // Pages hold Video items only, so no program info is reported.
        return null;
    }


    @Override
    public void onItemChanged(CellAdapter adapter, final MvpViewHolder holder, int position)
    {
        DebugLog.logDebug("PlayerViewPagerFragment", "    onListItemUpdateView position: " + position);
        Video mvpMedia = (Video)adapter.getItem(position);

        // No item at this position: pages whose cell model is marked UnavailableContent show the
        // "not available" panel. Any other page shows the loading state with the image reset, so a
        // recycled view shows no stale picture.
        if (mvpMedia == null)
        {
            if (adapter.getCellModel().getValue() instanceof UnavailableContent)
            {
                holder.setVisibility(R.id.restricted_content, View.VISIBLE);
                holder.setText2(R.id.restricted_content_text, getContext().getString(R.string.media_not_avalable_text));
                holder.setVisibility(R.id.item_loading, View.INVISIBLE);
                holder.setVisibility(R.id.body_view, View.INVISIBLE);
                holder.setVisibility(R.id.parallaxScrollVew, View.INVISIBLE);
            }
            else
            {
                DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemUpdateView mvpMedia is null");
                holder.setVisibility(R.id.item_loading, View.VISIBLE);
                holder.setVisibility(R.id.body_view, View.INVISIBLE);
                holder.setVisibility(R.id.parallaxScrollVew, View.INVISIBLE);
                MvpImageView itemImage = (MvpImageView)holder.findView(R.id.item_image);
                if (itemImage != null)
                {
                    itemImage.resetImage();
                    itemImage.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // updateEpisodesButton reads the stored expansion state for this position, and
            // toggleEpisodes flips it from there.
            if (adapter instanceof MvpPagerAdapter)
            {
                // An empty episodes adapter binds nothing.
                if (adapter.getCount() <= 0)
                {
                    return;
                }
                episodesListView.setVisibility(View.VISIBLE);
                holder.setVisibility(R.id.item_loading, View.INVISIBLE);
                holder.setVisibility(R.id.body_view, View.VISIBLE);
                holder.setText2(R.id.item_title, mvpMedia.getTitle());

                // The row's bookmark button stays hidden until a lookup result arrives. The weak
                // references are stored before getBookmark is called so onBookmarkResult can find
                // this row's views by content id.
                MvpCustomImgButton bookmark = (MvpCustomImgButton)holder.findView(R.id.play_simple_bookmark_btn);
                bookmark.setVisibility(View.INVISIBLE);
                simpleBookmarkButtons.put(mvpMedia.getContentId(), new WeakReference<MvpCustomImgButton>(bookmark));
                simpleWatchButtons.put(mvpMedia.getContentId(), (new WeakReference<MvpCustomImgButton>((MvpCustomImgButton)holder.findView(R.id.simple_list_watch))));
                dividerViews.put(mvpMedia.getContentId(), new WeakReference<View>(holder.findView(R.id.divider)));
                BookmarkManager.INSTANCE.getBookmark(mvpMedia.getContentId(), this);

                // Watch progress is shown only for a signed-in user; the bar starts invisible.
                AuthData authData = AuthData.loadCurrent();
                MediaBookmarkProgressBar progressSimplelist = (MediaBookmarkProgressBar)holder.findView(R.id.media_progress_bar);
                progressSimplelist.setVisibility(View.INVISIBLE);
                if(authData.getAnonymous() == false)
                {
                    progressSimplelist.setMvpMedia(mvpMedia);
                }
            }
            else
            {
                // Details page of the main pager.
                bindPlayerItem(adapter, holder, mvpMedia, position);

                // shouldPlay is a one-shot request: the first bind after it picks the trailer or
                // bookmark button as the player button, then clears shouldPlay. It also sets
                // suppressPageScroll so the following onPageSelected leaves the button alone.
                if (shouldPlay && mvpMedia.ensureAlternatePreference())
                {
                    if (mvpMedia.isPreferAlternate())
                    {
                        setPlayerButton((MvpCustomImgButton)holder.findView(R.id.trailer_button));
                    }
                    else
                    {
                        setPlayerButton((MvpCustomImgButton)holder.findView(R.id.bookmark_button));
                    }
                    updateButtonState(true);
                    shouldPlay = false;
                    suppressPageScroll = true;
                    // The item's preference is then reset from the saved trailer flag, which
                    // decides which button is shown active.
                    mvpMedia.setPreferAlternate(getState().getBoolean("DATA_PLAY_TRAILER"));
                    if (mvpMedia.isPreferAlternate())
                    {
                        bindButton(false, (MvpCustomImgButton)holder.findView(R.id.trailer_button));
                    }
                    else
                    {
                        // Here the bookmark button is used only when the saved flag is explicitly
                        // true; bindPlayerItem defaults the same flag to true.
                        boolean showBookmark = getState().getBoolean("DATA_WITH_PLAYER_BOOKMARK", false);
                        if (showBookmark)
                        {
                            setPlayerButton((MvpCustomImgButton)holder.findView(R.id.bookmark_button));
                            updateButtonState(true);
                        }
                    }
                }
                // Restriction is checked after binding, so the overlay and PIN prompt apply to the
                // filled page.
                updateRestrictedContent(holder, position);
                lastBoundPosition = position;
            }

            // Both kinds of bind then set up the related list and the wishlist button.
            setupRelatedListView(holder, position);
            updateWishButton(holder, mvpMedia);

            MvpCustomImgButton buttonSynopsis = (MvpCustomImgButton)holder.findView(R.id.synopsis_button);
            // On tablets the synopsis is always open and its button shows the unrotated image.
            if (MainApp.isTablet() && buttonSynopsis != null)
            {
                buttonSynopsis.setRotateImg(false);
                holder.setVisibility(R.id.item_description, View.VISIBLE);
            }

            // On the current page, once a synopsis has been toggled, it stays open only if
            // descPosition names this page; otherwise it is closed with the button rotated.
            if (synopsisVisible && holder.getPosition() == currentPosition)
            {
                if (descPosition == holder.getPosition() && buttonSynopsis != null)
                {
                    descPosition = holder.getPosition();
                    buttonSynopsis.setRotateImg(false);
                    holder.setVisibility(R.id.item_description, View.VISIBLE);
                }
                else if (buttonSynopsis != null)
                {
                    buttonSynopsis.setRotateImg(true);
                    holder.setVisibility(R.id.item_description, View.GONE);
                }
            }

            // The base class binds last, after this page's own views are set.
            super.onItemChanged(adapter, holder, position);
        }
    }

    private void bindPlayerItem(CellAdapter adapter, final MvpViewHolder holder, Video mvpMedia, int position)
    {
        holder.setVisibility(R.id.parallaxScrollVew, View.VISIBLE);

        View playerHolder = holder.findView(R.id.player_holder);
        adapter.setSizes(new int[] {R.id.share_button});
        MvpCustomImgButton btnWatchOnDUStore = (MvpCustomImgButton)holder.findView(R.id.watch_on_du_store);

        // The page that holds the player: its container is brought forward and the trailer
        // preference is restored from the saved flag.
        if (position == playerPosition)
        {
            DebugLog.logDebug("PlayerViewPagerFragment", "    onListItemUpdateView seting the player position: " + position);
            if (playerHolder != null)
            {
                playerHolder.bringToFront();
            }
            if (getState().getBoolean("DATA_PLAY_TRAILER"))
            {
                mvpMedia.setPreferAlternate(true);
            }
            else
            {
                mvpMedia.setPreferAlternate(false);
            }
            // The player starts only when not auto-advancing and the navigation lock is free.
            // compareAndSet takes the lock atomically, so a second bind while it is held does not
            // start another player.
            if (!advancingPlayer && navigationLock.compareAndSet(false, true))
            {
                startPlayerInPage(holder, mvpMedia, null, false);
            }

            if (mvpMedia.isPreferAlternate())
            {
                bindButton(false, (MvpCustomImgButton)holder.findView(R.id.trailer_button));
            }
            else
            {
                // With no saved flag the bookmark button is used, and its active state defaults to
                // true.
                boolean showBookmark = getState().getBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
                if (showBookmark)
                {
                    setPlayerButton((MvpCustomImgButton)holder.findView(R.id.bookmark_button));
                    updateButtonState(getState().getBoolean(BUTTON_ACTIVE_KEY, true));
                }
            }
            // The still image and detail panels are hidden behind the player.
            holder.setVisibility(R.id.player_item_image_layout, View.INVISIBLE);
            holder.setVisibility(R.id.player_item_details, View.INVISIBLE);
            holder.setVisibility(R.id.player_item_details_placeholder, View.INVISIBLE);
        }
        // The trailer button is shown only when a trailer with a non-empty URL exists.
        if (mvpMedia.getTrailerMedia() != null && !mvpMedia.getTrailerMedia().getUrl().equals(""))
        {
            holder.setVisibility(R.id.trailer_button, View.VISIBLE);
        }
        else
        {
            holder.setVisibility(R.id.trailer_button, View.GONE);
        }

        /*
         * If mvpMedia is a 360 show, "watch on du store button" is set to visible at all times.
         * For a non 360 show, the "watch on du store button" is set to visible only when the videos are not available in VoD catalog.
         */
        if(!mvpMedia.is360())
        {
            if (mvpMedia.getStandardMedia() != null && !mvpMedia.getStandardMedia().getUrl().equals(""))
            {
                btnWatchOnDUStore.setVisibility(View.INVISIBLE);
            }
            else
            {
                btnWatchOnDUStore.setVisibility(View.VISIBLE);
            }

            // For a signed-in user the bookmark button is hidden and registered by content id, and
            // a lookup is requested; onBookmarkResult shows it only when a bookmark exists.
            if (!AuthData.loadCurrent().getAnonymous())
            {
                holder.setVisibility(R.id.bookmark_button, View.INVISIBLE);
                bookmarkButtons.put(mvpMedia.getContentId(), new WeakReference<MvpCustomImgButton>((MvpCustomImgButton)holder.findView(R.id.bookmark_button)));
                BookmarkManager.INSTANCE.getBookmark(mvpMedia.getContentId(), this);
            }
        }
        else
        {
            btnWatchOnDUStore.setVisibility(View.VISIBLE);
        }

        holder.setVisibility(R.id.item_loading, View.INVISIBLE);
        holder.setVisibility(R.id.body_view, View.VISIBLE);

        // A single-line marquee title that scrolls at most twice; TextView runs a marquee only
        // while the view is selected.
        TextView title = (TextView)holder.findView(R.id.item_title);
        if (title != null)
        {
            title.setText(mvpMedia.getTitle());
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSingleLine(true);
            title.setMarqueeRepeatLimit(2);
            title.setSelected(true);
        }

        holder.setText2(R.id.player_item_title, mvpMedia.getTitle());
        holder.setText2(R.id.item_description, mvpMedia.getDescription());
        // The synopsis starts closed; onItemChanged reopens it on tablets or when it was open
        // before.
        holder.setVisibility(R.id.item_description, View.GONE);
        // The player description line shows the duration text from getMediaUrl; setDurationViews
        // gets the same text.
        holder.setText2(R.id.player_item_description, getMediaUrl(mvpMedia));
        setDurationViews(holder, getMediaUrl(mvpMedia), mvpMedia);

        setYearViews(holder, mvpMedia.getReleaseYear());

        // The rating text is shown in upper case, and only when the rating has a value.
        if (mvpMedia.getRating().getRating() != null)
        {
            setParentalInfoViews(holder, mvpMedia.getRating().getRating().toUpperCase());
        }

        setGenreViews(holder, mvpMedia.getFilter());
        setDirectorViews(holder, mvpMedia.getDirectors());
        setStarsViews(holder, mvpMedia.getActors());

        MvpImageView itemLogo = (MvpImageView)holder.findView(R.id.item_logo);
        // The premium logo comes from the screen's state; "%20" sequences are turned back into
        // spaces before the image loads. With no logo the view is hidden.
        String movieLogo = getState().getString("DATA_PREMIUM_LOGO", "");
        if(!((movieLogo.equals(""))))
        {
            itemLogo.setData(movieLogo.replace("%20", " "));
            itemLogo.setVisibility(View.VISIBLE);
        }
        else
        {
            if(itemLogo != null)
            {
                itemLogo.setVisibility(itemLogo.GONE);
            }
        }
        updateEpisodesButton(holder, mvpMedia, position);

        MvpImageView itemImage = (MvpImageView)holder.findView(R.id.item_image);
        String url = null;

        // The page image uses the still thumbnail; with none, a null URL is passed.
        MediaFile mediaThumb = mvpMedia.getStillThumb();
        if (mediaThumb != null)
        {
            url = mediaThumb.getUrl();
        }

        if (itemImage != null)
        {
            itemImage.enableOverlay();
            itemImage.setData(url);
            itemImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the item's duration text formatted with minText. The trailer's duration is used when
     * standard media exists but has an empty URL; otherwise the standard media's is used. Any
     * exception, such as from a null standard media, gives null.
     */
    public String getMediaUrl(Video mvpMedia)
    {
        String temp = null;
        try
        {
            temp = mvpMedia.getStandardMedia() != null && mvpMedia.getStandardMedia().getUrl().equals("") ?  mvpMedia.getTrailerMedia().formatDuration(minText) : mvpMedia.getStandardMedia().formatDuration(minText);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = null;
        }
        return temp;
    }

    /**
     * Sets up the related-items list for a page, or hides it with its title when related lists are
     * off or the view is absent.
     */
    private void setupRelatedListView(MvpViewHolder holder, final int position)
    {
        DebugLog.logDebug("PlayerViewPagerFragment", "::setupRelatedListView ");

        TextView relatedTitle = (TextView)holder.findView(R.id.recommend_txt_title);
        RelatedHorizontalList rvPaginator = (RelatedHorizontalList)holder.findView(R.id.items_pagedlist);
        if (!relatedActive || rvPaginator == null)
        {
            if (rvPaginator != null)
            {
                DebugLog.logDebug("PlayerViewPagerFragment", "::setupRelatedListView the related feature is not active ");
                rvPaginator.setVisibility(View.GONE);
                relatedTitle.setVisibility(View.GONE);
            }
            return;
        }
        // The source is the parent screen's feed when a parent bundle exists, otherwise this
        // pager's adapter.
        PagedPagerAdapter paginatorAdapter = togglePlayerControls();
        // configure list
        if (paginatorAdapter.getCount() > 1)
        {
            rvPaginator.setPagePosition(position);
            rvPaginator.setPaginatorAdapter(paginatorAdapter);
            rvPaginator.setRelatedClickListener(this);
            Bundle state = getState();
            // Indexes already shown are kept per page under the tag plus position, so rebinding a
            // page shows the same picks. The first bind records the list's own choice;
            // onPageSelected removes stale entries.
            ArrayList<Integer> usedPositions = state.getIntegerArrayList("RELATED_POSITIONS_BUNDLE_TAG" + position);
            if (usedPositions != null)
            {
                rvPaginator.setUsedIndexed(usedPositions);
            }
            else
            {
                state.putIntegerArrayList("RELATED_POSITIONS_BUNDLE_TAG" + position, (ArrayList<Integer>)rvPaginator.getUsedIndexes());
            }
        }
        else
        {
            DebugLog.logDebug("PlayerViewPagerFragment", "::setupRelatedListView The paginator has less elements then hide the list ");
            if (rvPaginator != null)
            {
                rvPaginator.setVisibility(View.GONE);
                relatedTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the data source for related lists. With a PARENT_BUNDLE, it builds a new adapter over
     * the temporary storage named by the parent's DATA_CONTEXT; otherwise it returns this pager's
     * own adapter.
     */
    private PagedPagerAdapter togglePlayerControls()
    {
        PagedPagerAdapter paginatorAdapter;
        paginatorAdapter = adapter;
        Bundle bundle = getState().getBundle("PARENT_BUNDLE");
        if (bundle != null)
        {
            paginatorAdapter = new PagedPagerAdapter<>(Video.class);

            MvpObject2 feed = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(bundle.getString("DATA_CONTEXT"));
            paginatorAdapter.setStorage(feed);
        }

        return paginatorAdapter;
    }


    /**
     * Builds the feed key for a series as a fixed prefix, "..", then the series name, which
     * loadFeed splits on "..". For example, a series "Drama" gives a second part of "Drama".
     */
    private String buildTpMpxFeedUrl(Video mvpMedia)
    {
        return "TpMpxFeedUrl.." + getFeedId(mvpMedia);
    }

    private String getFeedId(Video mvpMedia)
    {
        return mvpMedia.getSeriesName();
    }

    private MvpObject2 getFeedForItem(Video mvpMedia)
    {
        MvpObject2 feed = loadFeed(buildTpMpxFeedUrl(mvpMedia));
        return feed;
    }

    /**
     * Looks the feed up in temporary storage under the configured value for the key. Only when
     * that entry or its value is missing is a paged feed obtained from PagedDataCache, filtered to
     * the series category, sorted by title, and cached for cacheExpiryMs.
     */
    private MvpObject2 loadFeed(String url)
    {
        MvpObject2 feed = MvpObjectStorage.MVP_OBJECT_STORAGE.getTemporary(AppUtils.getConfigValue(url));
        String parts[] = url.split("\\.\\.");

        RequestParams params = new RequestParams("1.2", "cjson");
        params.setSort("alu-du$sortTitle");
        params.put("byCategories", parts[1]);

        if (feed == null || feed.getValue() == null)
        {
            feed = PagedDataCache.obtainFromStorage(PagedFeed.class, PagedDataCache.trackRequests,
                    AppConfig.getInstance().getId(), params, url, cacheExpiryMs);
        }
        return feed;
    }

    /**
     * Uses the episodes adapter's count once it has one; before that, or when the count is -1 (not
     * yet known), falls back to the item's own episode number.
     */
    private int getEpisodeCount(MvpViewHolder holder, Video mvpMedia)
    {
        RecyclerView list = (RecyclerView)holder.findView(R.id.episodes_list);
        MvpPagerAdapter episodesAdapter = (MvpPagerAdapter)list.getAdapter();

        if (episodesAdapter != null && episodesAdapter.getCount() != -1)
        {
            return episodesAdapter.getCount();
        }
        else
        {
            return mvpMedia.getEpisodeNumber();
        }
    }

    // shows the episodes list of a series, reusing the adapter when it already holds this series feed
    public void goToEpisodes(MvpViewHolder holder, final Video mvpMedia)
    {
        final String feedUrl = buildTpMpxFeedUrl(mvpMedia);
        if (debugLog)
        {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "goToEpisodes");
        }
        // Two columns, fixed size and no nested scrolling, so the list scrolls with the page
        // rather than on its own.
        RecyclerView list = (RecyclerView)holder.findView(R.id.episodes_list);
        list.setHasFixedSize(true);
        list.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        if (lm instanceof GridLayoutManager)
        {
            ((GridLayoutManager)lm).setSpanCount(2);
        }
        MvpPagerAdapter episodesAdapter = (MvpPagerAdapter)list.getAdapter();

        // An adapter whose cell model is named after this series feed is reused. The list is
        // shown, with the bookmark and related views hidden, only once the cached feed knows its
        // total count (not -1).
        if (episodesAdapter != null && episodesAdapter.getCellModel().getName().equals(feedUrl))
        {
            DebugLog.logDebug("PlayerViewPagerFragment", "::goToEpisodes list already has this adapter");
            MvpObject2 vod = episodesAdapter.getCellModel();
            if (vod != null)
            {
                PagedDataCache cache = (PagedDataCache)vod.getValue();
                if (cache.getTotalResults() != -1)
                {
                    holder.setVisibility(R.id.bookmark_button, View.GONE);
                    holder.setVisibility(R.id.recommend_txt_title, View.GONE);
                    holder.setVisibility(R.id.items_pagedlist, View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // Otherwise related views are hidden and a new adapter is attached over this series'
            // feed, with the page holder and this fragment as user data.
            holder.setVisibility(R.id.recommend_txt_title, View.GONE);
            holder.setVisibility(R.id.items_pagedlist, View.GONE);
            holder.setVisibility(R.id.episodes_button, View.VISIBLE);
            list.setVisibility(View.VISIBLE);
            final MvpObject2 movies = getFeedForItem(mvpMedia);
            episodesAdapter = new MvpPagerAdapter<>(Video.class, this);
            episodesAdapter.attachContent(movies);
            episodesAdapter.attachRecyclerView(list);
            episodesAdapter.setUserData(holder);
            episodesAdapter.setUserData(this);
            episodesAdapter.setSizes(new int[] {R.id.item_row, R.id.simple_list_watch, R.id.play_simple_bookmark_btn});
            list.setAdapter(episodesAdapter);
        }
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event)
    {
        // Base handling runs, but false is returned so the touch is never consumed here.
        super.onItemTouch(adapter, view, holder, event);
        return false;
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, final MvpViewHolder holder)
    {
        if (debugLog)
        {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "onListItemViewClick");
        }
        int id = view.getId();
        switch (id)
        {
            // A row click in an episodes list is ignored while the row is unbound (position -1) or
            // still showing its loading view.
            case R.id.item_row:
                if (holder.getPosition() == -1)
                {
                    return;
                }
                else
                {
                    View listItem = holder.findView(R.id.item_loading);
                    if (listItem.getVisibility() == View.VISIBLE)
                    {
                        return;
                    }
                }
                // Opens a new details screen of type 3 for the series of the current page. It gets
                // the episode's position, the series feed key as context, autoplay, this screen's
                // state as its parent, and the related flag.
                Video mvpMedia = (Video)this.adapter.getItem(currentPosition);

                if (mvpMedia == null) return;
                Bundle bundle = new Bundle();
                bundle.putInt("DATA_POSITION", holder.getPosition());
                bundle.putString("DATA_CONTEXT", buildTpMpxFeedUrl(mvpMedia));
                bundle.putBoolean("AUTOPLAY_BUNDLE", true);
                bundle.putBundle("PARENT_BUNDLE", getState());
                bundle.putBoolean("RELATED_ACTIVE", relatedActive);
                DetailsController detailsController = ((MainActivity)getActivity()).getLifecycleHelper();
                // Bookmark playback and the player position go along only when no details screen
                // is minimized.
                if (!detailsController.hasMinimizedDetails())
                {
                    bundle.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
                    bundle.putInt("DATA_WITH_PLAYER_POSITION", holder.getPosition());
                }

                new PlayerViewPagerFragment();
                ((MainActivity)getActivity()).getLifecycleHelper().openDetailsOfType(bundle, 3);
                return;
            // The row's watch and bookmark buttons open the same screen but always pass the player
            // position; bookmark playback is requested only by the bookmark button.
            case R.id.simple_list_watch:
            case R.id.play_simple_bookmark_btn:
                if (holder.getPosition() == -1) return;
                bundle = new Bundle();
                mvpMedia = (Video)this.adapter.getItem(currentPosition);

                if (mvpMedia == null) return;
                bundle.putInt("DATA_POSITION", holder.getPosition());
                bundle.putString("DATA_CONTEXT", buildTpMpxFeedUrl(mvpMedia));
                bundle.putInt("DATA_WITH_PLAYER_POSITION", holder.getPosition());
                bundle.putBoolean("AUTOPLAY_BUNDLE", true);
                bundle.putBoolean("RELATED_ACTIVE", relatedActive);
                bundle.putBundle("PARENT_BUNDLE", getState());
                bundle.putBoolean("DATA_WITH_PLAYER_BOOKMARK", (id == R.id.play_simple_bookmark_btn));

                ((MainActivity)getActivity()).getLifecycleHelper().openDetailsOfType(bundle, 3);

                return;
            // Falls through on purpose: the bookmark button first records bookmark playback, then
            // shares the play handling below.
            case R.id.bookmark_button:
                getState().putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
            case R.id.trailer_button:
            case R.id.watch_now_button1:
            case R.id.episodes_button:

                // Taps are ignored while the pager is advancing to the next item on its own.
                if (autoAdvancing)
                {
                    DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemViewClick startPlayerOnPageScrolled");
                    return;
                }
                try
                {
                    mvpMedia = (Video)adapter.getItem(holder.getPosition());
                    // For a series, these buttons open or close the episodes list instead of
                    // playing.
                    if (!mvpMedia.getSeriesName().isEmpty())
                    {

                        toggleEpisodes(holder, mvpMedia, holder.getPosition());
                        return;
                    }
                    else
                    {
                        // Trailer: pauses the current playback, saves the trailer choice and
                        // starts the trailer on this page.
                        if (id == R.id.trailer_button)
                        {
                            if (playerView != null)
                            {
                                playerView.pausePlayback();
                            }

                            mvpMedia.setPreferAlternate(true);
                            getState().putBoolean("DATA_PLAY_TRAILER", true);
                            startPlayerInPage(holder, mvpMedia, null, true);
                            bindButton(false, (MvpCustomImgButton)holder.findView(R.id.trailer_button));
                        }
                        else
                        {
                            // Watch now clears bookmark playback; a preferValue of -1 forces the
                            // standard media over the trailer.
                            if (id != R.id.bookmark_button)
                            {
                                getState().putBoolean("DATA_WITH_PLAYER_BOOKMARK", false);
                            }
                            startPlayer(holder, mvpMedia, null, true, true, -1);

                            if (getState().getBoolean("DATA_WITH_PLAYER_BOOKMARK", true))
                            {
                                setPlayerButton((MvpCustomImgButton)holder.findView(R.id.bookmark_button));
                                updateButtonState(true);
                            }
                            updateButton(true);
                        }
                        // The tapped page now holds the player, saved so it survives recreation.
                        playerPosition = holder.getPosition();
                        getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                        return;
                    }
                }
                catch (NullPointerException e)
                {
                    if (debugLog)
                    {
                        DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemViewClick NullPointerException probably caused by data not loaded yet");
                    }
                }
                return;
            // The synopsis button is disabled during the toggle; toggleSynopsis enables it again
            // after 500 ms, which blocks double taps mid-animation.
            case R.id.synopsis_button:
                holder.findView(R.id.synopsis_button).setEnabled(false);
                holder.findView(R.id.synopsis_button).setClickable(false);
                toggleSynopsis(holder);
                return;
            case R.id.share_button:
                mvpMedia = (Video)adapter.getItem(holder.getPosition());
                String channelName = "Free View";

                ShareDialogFragment fragment = ShareDialogFragment.newInstance();
                fragment.init(getActivity(), mvpMedia, null, channelName);
                fragment.show(getActivity().getSupportFragmentManager(), "ShareDialogView");
                return;
            // Fullscreen fills the shared player config from the page's item. Only tablets start
            // PlayerActivity with request 1, handled in onActivityResult; phones only change
            // orientation to landscape.
            case R.id.player_fullscreen:
                playerPosition = holder.getPosition();
                mvpMedia = (Video)adapter.getItem(playerPosition);
                PlayerInfo playerConfig = PlayerController.getSharedConfig();

                Intent intent;
                if (mvpMedia != null)
                {
                    playerConfig.setShortDesc(getMediaUrl(mvpMedia));
                    playerConfig.setTitle(mvpMedia.getTitle());
                    playerConfig.setSubtitle(mvpMedia.getPosterThumb().getUrl());
                }
                AuthData auth = AuthData.loadCurrent();
                intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra("LAYOUT_ID", R.layout.player_media);
                intent.putExtra("DATA_CONTEXT", getState().getString("DATA_CONTEXT"));

                // In autoplay-next mode the player is told the starting position so it can move on
                // and report back where it stopped.
                if (autoPlayNext)
                {
                    playerConfig.setPosition(playerPosition);
                    intent.putExtra("DATA_AUTOPLAY", true);
                }

                if (MainApp.isTablet())
                {
                    startActivityForResult(intent, 1);
                    setPortraitOrientation();
                }
                else
                {
                    setLandscapeOrientation();
                }
                return;
            // Closing the player resets the bookmark button and re-registers it by content id. The
            // bookmark is then requested again, so the button shows the new resume point; failures
            // are only printed.
            case R.id.player_close:
                applyButtonState((MvpCustomImgButton)holder.findView(R.id.bookmark_button), false);
                updateButtonState(false);
                try
                {
                    Video video = (Video)adapter.getItem(playerPosition);
                    if (bookmarkButtons == null)
                    {
                        bookmarkButtons = new HashMap<String, WeakReference<MvpCustomImgButton>>();
                    }
                    if (holder != null && video != null)
                    {
                        bookmarkButtons.put(video.getContentId(), new WeakReference<MvpCustomImgButton>((MvpCustomImgButton)holder.findView(R.id.bookmark_button)));
                    }
                    BookmarkManager.INSTANCE.getBookmark(video.getContentId(), this);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                }

                // super for supporting player close
                super.onItemClick(adapter, view, holder);
                return;
            // Opens an external store web page for ordinary items. For 360 items it launches the
            // external app, or its store listing when that app has no launch intent.
            case R.id.watch_on_du_store:
                Video currentPremiumMedia = (Video)adapter.getItem(holder.getPosition());

                if(!currentPremiumMedia.is360())
                {
                    Uri uri = Uri.parse("http://www.vod-store.example/movies-on-demand");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else
                {
                    Intent watchOnDUPlayer = getActivity().getPackageManager().getLaunchIntentForPackage("com.du.dubai360");
                    if (watchOnDUPlayer == null)
                    {
                        //play store
                        watchOnDUPlayer = new Intent(Intent.ACTION_VIEW);
                        watchOnDUPlayer.setData(Uri.parse("market://details?id=com.du.dubai360"));
                    }
                    watchOnDUPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(watchOnDUPlayer);
                }
                return;
        }
        // Ids not handled above go to the base class.
        super.onItemClick(adapter, view, holder);
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position)
    {
        // Episode rows come from an MvpPagerAdapter and use the row layout; pager pages use the
        // details layout.
        if (adapter instanceof MvpPagerAdapter)
        {
            return R.layout.media_simple_list_view_row;
        }
        return R.layout.media_details;
    }

    @Override
    public void selectPage(int page)
    {
        // In autoplay-next mode with a parent screen, the page is written into the parent's state
        // and this screen closes, so the parent shows that item. Otherwise the pager moves itself.
        if (autoPlayNext)
        {
            Bundle bundle = getState().getBundle("PARENT_BUNDLE");
            if (bundle != null)
            {
                bundle.putInt("DATA_POSITION", page);
                getActivity().onBackPressed();
            }
        }
        else
        {
            currentPosition = page;
            pager.setCurrentItem(page);
        }
    }

    /**
     * The parental level of a page is the item's age rating. The base value is used while there is
     * no adapter or item, and ParentalControl.checkLevel returns 0 when it is restricted.
     */
    @Override
    protected int getExtraOffset(int position)
    {
        if(adapter == null)
        {
            return super.getExtraOffset(position);
        }

        Video mvpMedia = (Video)adapter.getItem(position);
        if (mvpMedia == null)
        {
            return super.getExtraOffset(position);
        }
        return mvpMedia.getAgeRating();
    }

    @Override
    public void onResult(String s, Bundle bundle)
    {
        if (debugLog)
        {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "onMvpDlgClose");
        }
        // Dialogs report the pressed button under the PIN dialog's response key; other dialogs use
        // RETURN_STATE.
        int buttonId = bundle.getInt(ParentalPinDialog.responseKey);
        if (buttonId == 0)
        {
            buttonId = bundle.getInt("RETURN_STATE");
        }
        switch (buttonId)
        {
            // A non-empty PIN closes the dialog and is checked by ParentalControl, which answers
            // later through this fragment; the pending request is kept. An empty PIN only shows a
            // toast.
            case R.id.button_pozitive:
                String pin = bundle.getString(ParentalPinDialog.pinKey);
                if (AppUtils.isEmpty(pin))
                {
                    showToast("Field is empty");
                    break;
                }
                getNavigator().dismiss();
                pendingResponse = ParentalControl.getInstance().checkPin(pin, this);
                break;
            // Cancelling a PIN prompt that appeared during auto-advance closes these details;
            // updateParental then reapplies the restricted views.
            case R.id.button_negative:
                if (bundle.getBoolean("START_PLAYER_ON_PAGE_SCROLLED", false))
                {
                    ((MainActivity)getActivity()).getLifecycleHelper().clearFragment(this);
                }
                updateParental();
                break;
            // The positive button of an item dialog opens this app's settings page (result 13
            // re-checks permissions), or the general app list if that page is not available.
            // Dialogs of any other type start sign-in.
            case R.id.item_button_pozitive:
                if (bundle.get("DIALOG_TYPE").equals("PlayerViewPagerFragment"))
                {
                    try
                    {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + MainApp.getInstance().getPackageName()));
                        startActivityForResult(intent, 13);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                    }
                }
                else
                {
                    getNavigator().startActivityWithCallback(AuthFragment.class, "AuthFragment", getState(), null);
                }
                break;
        }
        // After a sign-in, the check is retried every 100 ms until pagination data exists or the
        // view is destroyed. Then the player position is dropped if the current item is
        // restricted, and the data is reloaded.
        if (s.equals("AuthFragment") && bundle.getBoolean("PARAM_LOGGED_IN", false))
        {
            if (paginationContext.getValue() == null)
            {
                mainHandler.postAtTime(() -> onResult(s, bundle), "AuthFragment", SystemClock.uptimeMillis() + 100);
            }
            else if (adapter != null)
            {
                int offset = getExtraOffset(currentPosition);
                if (ParentalControl.getInstance().checkLevel(offset) == 0)
                {
                    playerPosition = -1;
                    getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                }
                adapter.invalidateData();
            }
        }
        // Every result also reaches the base class, including retried sign-in results.
        super.onResult(s, bundle);
    }

    /**
     * The duration row is shown only for non-series items with duration text other than "0 min";
     * for example, a null text or "0 min" hides both the label and the value.
     */
    private void setDurationViews(MvpViewHolder holder, String durationTxt, Video currentMedia)
    {
        if (durationTxt != null && !durationTxt.equals("0 min") && true == currentMedia.getSeriesName().isEmpty())
        {
            holder.setVisibility(R.id.item_duration_text, View.VISIBLE);
            holder.setText2(R.id.item_duration_value, durationTxt);
        }
        else
        {
            holder.setVisibility(R.id.item_duration_text, View.GONE);
            holder.setVisibility(R.id.item_duration_value, View.GONE);
        }
    }

    /**
     * This helper and the next four share one rule: an empty or missing value hides both label and
     * value; otherwise the label is shown and the value set.
     */
    private void setYearViews(MvpViewHolder holder, String year)
    {
        if (!AppUtils.isEmpty(year))
        {
            holder.setVisibility(R.id.item_year_text, View.VISIBLE);
            holder.setText2(R.id.item_year_value, year);
        }
        else
        {
            holder.setVisibility(R.id.item_year_text, View.GONE);
            holder.setVisibility(R.id.item_year_value, View.GONE);
        }
    }

    /**
     * The rating uses a single view, shown with the text or hidden.
     */
    private void setParentalInfoViews(MvpViewHolder holder, String parentalTxt)
    {
        if (!AppUtils.isEmpty(parentalTxt))
        {
            holder.setVisibility(R.id.item_parental_info, View.VISIBLE);
            holder.setText2(R.id.item_parental_info, parentalTxt);
        }
        else
        {
            holder.setVisibility(R.id.item_parental_info, View.GONE);
        }
    }

    private void setGenreViews(MvpViewHolder holder, String genre)
    {
        if (!AppUtils.isEmpty(genre))
        {
            holder.setVisibility(R.id.item_genre_text, View.VISIBLE);
            holder.setText2(R.id.item_genre_value, genre);
        }
        else
        {
            holder.setVisibility(R.id.item_genre_text, View.GONE);
            holder.setVisibility(R.id.item_genre_value, View.GONE);
        }
    }

    private void setStarsViews(MvpViewHolder holder, String stars)
    {
        if (!AppUtils.isEmpty(stars))
        {
            holder.setVisibility(R.id.item_stars_text, View.VISIBLE);
            holder.setText2(R.id.item_stars_value, stars);
        }
        else
        {
            holder.setVisibility(R.id.item_stars_text, View.GONE);
            holder.setVisibility(R.id.item_stars_value, View.GONE);
        }
    }

    private void setDirectorViews(MvpViewHolder holder, String director)
    {
        if (!AppUtils.isEmpty(director))
        {
            holder.setVisibility(R.id.item_director_text, View.VISIBLE);
            holder.setText2(R.id.item_director_value, director);
        }
        else
        {
            holder.setVisibility(R.id.item_director_text, View.GONE);
            holder.setVisibility(R.id.item_director_value, View.GONE);
        }
    }

    // Once scrolling stops, store the start offset of the loaded page as the current position
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == SCROLL_STATE_IDLE)
        {
            int position = 0;
            PagedDataCache data;
            // With no pagination data the saved position is 0.
            if (paginationContext != null && (data = (PagedDataCache)paginationContext.getValue()) != null)
            {
                position = data.getStartOffset();
            }
            DebugLog.logDebug("PlayerViewPagerFragment", "    onScrollStateChanged position : " + position);
            getState().putInt("DATA_POSITION", position);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    /**
     * Sets the episodes button text and which views a page shows for series and non-series items.
     */
    private void updateEpisodesButton(MvpViewHolder holder, Video mvpMedia, int position)
    {
        MvpCustomImgButton episodesButton = (MvpCustomImgButton)holder.findView(R.id.episodes_button);
        MvpImageView watchNowButton = (MvpImageView)holder.findView(R.id.watch_now_button1);
        String buttonText = "";
        if (!mvpMedia.getSeriesName().isEmpty())
        {
            // Series pages use the episodes button, so watch now and bookmark are hidden; a page
            // with no stored state counts as collapsed.
            watchNowButton.setVisibility(View.GONE);
            holder.setVisibility(R.id.bookmark_button, View.GONE);
            if (expandedStates.get(position) == null)
            {
                expandedStates.put(position, false);
            }
            final boolean isExpanded = expandedStates.get(position);
            // Open: the button reads "hide episodes", the list is remembered and filled through
            // goToEpisodes.
            if (isExpanded)
            {
                buttonText = holder.getResources().getString(R.string.hide_episodes);
                episodesListView = holder.findView(R.id.episodes_list);
                goToEpisodes(holder, mvpMedia);
            }
            else
            {
                // Closed: the text is the episodes format string filled with the count, for
                // example 12 gives the string with "12". The list is hidden, and the related list
                // comes back when it has more than one item and related lists are on.
                int episodeCount = getEpisodeCount(holder, mvpMedia);
                String episodesText = holder.getResources().getString(R.string.episodes);
                buttonText = String.format(episodesText, ("" + episodeCount));
                holder.setVisibility(R.id.episodes_list, View.GONE);

                if (adapter != null && adapter.getCount() > 1 && relatedActive)
                {
                    holder.setVisibility(R.id.recommend_txt_title, View.VISIBLE);
                    holder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
                }
            }
        }
        else
        {
            // Non-series pages show watch now unless standard media exists with an empty URL, and
            // hide the episode views and synopsis.
            watchNowButton.setVisibility(View.VISIBLE);
            if(mvpMedia.getStandardMedia() != null && mvpMedia.getStandardMedia().getUrl().equals(""))
            {
                watchNowButton.setVisibility(View.GONE);
            }
            holder.setVisibility(R.id.episodes_button, View.GONE);
            holder.setVisibility(R.id.episodes_list, View.GONE);
            holder.setVisibility(R.id.item_description, View.GONE);
            holder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
        }

        // Series pages end up with the built text, and other pages with an empty one.
        if (episodesButton != null)
        {
            episodesButton.setText(buttonText);
        }
    }


    /**
     * A preferValue of 0 leaves the item's own trailer preference unchanged.
     */
    protected boolean startPlayer(ViewHelper holder, Video mvpMedia, ProgramInfo info, boolean fire, boolean forceAudio)
    {
        return startPlayer(holder, mvpMedia, info, fire, forceAudio, 0);
    }

    /**
     * Plays on the page with audio forced; playTrailer decides whether any existing player is
     * destroyed outright.
     */
    @Override
    protected boolean startPlayerInPage(final ViewHelper holder, final Video mvpMedia, ProgramInfo program, final boolean playTrailer)
    {
        return startPlayer(holder, mvpMedia, program, playTrailer, true);
    }

    /**
     * Starts playback of an item on the given page and returns whether a player view was attached.
     */
    @Override
    protected boolean startPlayer(final ViewHelper holder, final Video mvpMedia, ProgramInfo program, final boolean playTrailer, boolean forceAudio, int preferValue)
    {
        // With no item the button is reset and false is returned; if a page was meant to hold the
        // player, the screen returns to portrait and an error toast is shown.
        if (mvpMedia == null)
        {
            updateButtonState(false);
            if (playerPosition != -1)
            {
                setPortraitOrientation();
                showToast(MainApp.getAppResources().getString(R.string.no_media_player_error));
            }
            return false;
        }

        // No playback is started when the item cannot settle on standard or trailer media.
        if (!mvpMedia.ensureAlternatePreference()) return false;
        if (getActivity() == null) return false;
        DetailsController detailsController = ((MainActivity)getActivity()).getLifecycleHelper();

        // A trailer replaces any player; otherwise only a player owned by another screen is
        // destroyed, so this screen's own player can be reused.
        if (playTrailer)
        {
            detailsController.destroyPlayer();
        }
        else
        {
            detailsController.destroyPlayerIfNotOwned(this);
        }

        // preferValue 1 forces the trailer, -1 forces standard media, and any other value keeps
        // the item's choice.
        if (preferValue == 1)
        {
            mvpMedia.setPreferAlternate(true);
        }
        else if (preferValue == -1)
        {
            mvpMedia.setPreferAlternate(false);
        }

        // Ownership is set before attaching so the lifecycle helper hands the player view to this
        // fragment.
        detailsController.setPlayerOwner(this);
        attachPlayerView(holder, mvpMedia, program, forceAudio);

        if (playerView == null) return false;
        // The shared player config is cleared, filled with this item and then announced to its
        // observers.
        PlayerController.getSharedConfig().cancelRefresh();
        PlayerController.getSharedConfig().resetFields();
        PlayerController.getSharedConfig().setMediaId(mvpMedia.getContentId());
        PlayerController.getSharedConfig().setTitle(mvpMedia.getTitle());
        PlayerController.getSharedConfig().setShortDesc(getMediaUrl(mvpMedia));
        if (mvpMedia.getStillThumb() != null)
        {
            PlayerController.getSharedConfig().setSubtitle(mvpMedia.getStillThumb().getUrl());
        }
        PlayerController.getSharedConfig().notifyObservers();
        // Bookmark playback comes from the saved flag, false when absent.
        playerView.setBookmark(getState().getBoolean("DATA_WITH_PLAYER_BOOKMARK", false));

        // Media is started only while not paused and when the view is not already playing, so
        // rebinding does not restart it.
        if (!isPaused && !playerView.isAttachedToPlayer())
        {
            playerView.playMedia(mvpMedia, true);
        }
        // A positive counted time is applied as the start offset.
        if (countedTime > 0)
        {
            playerView.getMvpPlayer().seekTo((int) countedTime);
        }
        return true;
    }

    @Override
    protected void startFullScreenPlayer(ViewHelper holder, Video mvpMedia, ProgramInfo program)
    {
        // Attaches with audio forced; playback is not started here.
        attachPlayerView(holder, mvpMedia, program, true);
    }

    protected void attachPlayerView(ViewHelper origHolder, Video mvpMedia, ProgramInfo program, boolean forceAudio)
    {
        if (origHolder instanceof MvpViewHolder)
        {
            currentHolder = (MvpViewHolder)origHolder;
        }
        playerHolder = (ViewGroup)origHolder.findView(R.id.player_holder);
        // A player view is attached only to an empty container; if one is already there, it is
        // kept as is.
        if (playerHolder.getChildCount() == 0)
        {
            if (DebugLog.debugLogging)
            {
                DebugLog.logDebug("PlayerViewPagerFragment", "::attachPlayerView  getting the player view from manager and attaching it to holder");
            }
            playerView = ((MainActivity)getActivity()).getLifecycleHelper().getOwnedPlayerViewChecked(playerHolder, this, 3, forceAudio);

            if (playerView != null)
            {
                playerView.setVisibility(View.VISIBLE);
                playerView.setPlayerListener(this);
                // When the screen will minimize, the player and body views are set as adapter
                // offsets.
                if (willMinimize)
                {
                    adapter.setOffsets(new int[] {R.id.player_view});
                    adapter.setOffsets(new int[] {R.id.player_body_view});
                }
                playerView.showControlBar(false);
                playerHolder.addView(playerView);

                if (origHolder instanceof MvpViewHolder)
                {
                    adapter.bindViewHolder((MvpViewHolder)origHolder, playerView);
                }

                // While paused, the view is added but not attached, and the phone orientation
                // presenter is not enabled.
                if (!isPaused)
                {
                    playerView.attachPlayer();
                    if (!MainApp.isTablet())
                    {
                        presenter.setListener(this);
                        presenter.enable();
                    }
                }
            }
        }
        else
        {
            if (DebugLog.debugLogging)
            {
                DebugLog.logDebug("PlayerViewPagerFragment", "::attachPlayerView  allready having the player view attached");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The current page goes into the saved state; synopsis state goes into this screen's own
        // bundle.
        outState.putInt("DATA_POSITION", currentPosition);
        getState().putInt("DESC_POSITION", descPosition);
        getState().putBoolean("SYNOPSIS", synopsisVisible);

        // The shared config gets the player item's text so the fullscreen player can show it after
        // recreation; any failure, such as no item, is only printed.
        try
        {
            Video currentMedia = (Video)adapter.getItem(playerPosition);
            PlayerInfo playerConfig = PlayerController.getSharedConfig();
            if (currentMedia != null)
            {
                playerConfig.setShortDesc(getMediaUrl(currentMedia));
                playerConfig.setTitle(currentMedia.getTitle());
                playerConfig.setSubtitle(currentMedia.getPosterThumb().getUrl());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    // toggles the expanded state of the episodes list and updates its button
    private void toggleEpisodes(MvpViewHolder holder, Video mvpMedia, int position)
    {
        Boolean isExpanded = true;

        if (expandedStates.get(position) != null)
        {
            isExpanded = !expandedStates.get(position);
        }
        expandedStates.put(position, isExpanded);

        updateEpisodesButton(holder, mvpMedia, position);
    }


    @Override
    public void onPageSelected(int position)
    {
        super.onPageSelected(position);

        DebugLog.logDebug("PlayerViewPagerFragment", "     onPageSelected position = " + position);

        // The previous player button is first made active again.
        if (playerButton != null)
        {
            applyButtonState(playerButton, true);
        }
        if (currentPosition != position)
        {
            // Removes the related-list tag for the position mirrored around the old page. For
            // example, going from page 3 to page 4 removes the tag for page 2 (3 + 3 - 4).
            int newPosition = currentPosition + currentPosition - position;
            DebugLog.logDebug("PlayerViewPagerFragment", "::onPageSelected removing related list for position:" + newPosition);
            String key = "RELATED_POSITIONS_BUNDLE_TAG" + newPosition;
            if (getState().containsKey(key))
            {
                DebugLog.logDebug("PlayerViewPagerFragment", "::onPageSelected have data to remove for position:" + newPosition);
                getState().remove(key);
            }
        }

        currentPosition = position;
        // When a player button exists and the new page has no episodes state, leaving the player
        // page resets all buttons, unless an autoplay bind asked to skip once; that skip is used
        // up here.
        if (playerButton != null)
        {
            DebugLog.logDebug("PlayerViewPagerFragment", "    onPageScrolled position: " + position);
            currentPosition = pager.getCurrentItem();
            if (expandedStates.get(currentPosition) == null && !suppressPageScroll)
            {
                applyButtonState(playerButton, false);
                updateButtonState(false);
                updateButton(false);
            }
            else if (suppressPageScroll)
            {
                suppressPageScroll = false;
            }
        }
        // No page keeps a player button after the change, and the new page's bookmark is
        // requested.
        setPlayerButton(null);
        attachPagerAdapter();
        // During auto-advance the next player starts 1 s later, once the page has settled. It is
        // skipped if the item or holder is missing, and it waits on the same navigation lock as
        // bindPlayerItem.
        if (autoAdvancing)
        {
            DebugLog.logDebug("PlayerViewPagerFragment", "     onPageSelected start player");
            mainHandler.postDelayed(() -> {
                autoAdvancing = false;
                DebugLog.logDebug("PlayerViewPagerFragment", "    starting next player");
                if (adapter != null)
                {
                    Video media = (Video)adapter.getItem(currentPosition);
                    if (media == null || holdersByPosition.get(currentPosition) == null)
                    {
                        return;
                    }

                    if (navigationLock.compareAndSet(false, true))
                    {
                        startPlayer((ViewHelper)holdersByPosition.get(currentPosition), media, null, true, false);
                    }
                    setPlayerButton((MvpCustomImgButton)holdersByPosition.get(currentPosition).findView(R.id.bookmark_button));
                    if (media.isPreferAlternate())
                    {
                        bindButton(false, (MvpCustomImgButton)holdersByPosition.get(currentPosition).findView(R.id.trailer_button));
                    }
                    else
                    {
                        updateButtonState(true);
                    }
                }

            }, 1000);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Only a scroll report for the current page is handled. For a signed-in user, that item is
        // removed through ContentListManager; errors, such as an empty page, are only printed.
        if (currentPosition == position)
        {
            try
            {

                Video mvpMedia = (Video)adapter.getItem(position);
                if (!AuthData.loadCurrent().getAnonymous())
                {
                    ContentListManager.getInstance(((MainActivity)getActivity())).removeVod(mvpMedia.getContentId());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateParental()
    {
        // Reapplies parental restriction to the pages the pager shows.
        super.updateParental();

        if (pager == null || adapter == null) return;

        // The player view is destroyed only when it is attached to a window, a check that needs
        // API 19.
        if (playerView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (playerView.isAttachedToWindow())
            {
                playerView.destroyPlayer();
            }
        }

        int position = pager.getCurrentItem();
        for (int cc = 0; cc < pager.getChildCount(); cc++)
        {
            View child = pager.getChildAt(cc);
            Object viewTag = child.getTag();
            if (viewTag instanceof MvpViewHolder)
            {
                MvpViewHolder holder = (MvpViewHolder)viewTag;
                int actualPos = holder.getPosition();
                // Only the current page, and only when it does not hold the player, is judged: a
                // restricted level hides the body and shows the restricted panel. All other pages
                // hide that panel.
                if (actualPos == position && actualPos != playerPosition)
                {
                    holder.setVisibility(R.id.body_view,
                            ParentalControl.getInstance().checkLevel(getExtraOffset(position)) == 0 ? View.INVISIBLE : View.VISIBLE);
                    if (holder.findView(R.id.body_view).getVisibility() != View.INVISIBLE && holder.findView(R.id.body_view).getVisibility() != View.GONE)
                    {
                        holder.setVisibility(R.id.restricted_content, View.GONE);
                    }
                    else
                    {
                        holder.setVisibility(R.id.restricted_content, View.VISIBLE);
                    }
                    // A restricted current page shows the PIN dialog, storing whether it happened
                    // during auto-advance so a cancel can close the screen. If a dialog with that
                    // tag is already showing, it is removed instead.
                    if (ParentalControl.getInstance().checkLevel(getExtraOffset(position)) == 0)
                    {
                        try
                        {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            if (fm.findFragmentByTag("ParentalPinDialogView") == null)
                            {
                                state.putBoolean("START_PLAYER_ON_PAGE_SCROLLED", autoAdvancing);
                                ParentalPinDialog parental = ParentalPinDialog.getInstance();
                                parental.setFragmentData(getTag(), state);
                                parental.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                            }
                            else
                            {
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.remove(fm.findFragmentByTag("ParentalPinDialogView"));
                                ft.commit();
                            }
                        }
                        catch (Exception ex)
                        {
                            DebugLog.logError("PlayerViewPagerFragment", ex.toString());
                        }
                    }
                }
                else
                {
                    holder.setVisibility(R.id.restricted_content, View.GONE);
                }

            }
        }
    }

    @Override
    public void onDataChanged(Observable observable, Object object)
    {
        if (debugLog)
        {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onDataUpdate start");
        }
        boolean playerActive = false;
        // Parental changes are applied only when the shared controller is not playing this
        // fragment's player view, so active playback is left alone.
        if (playerView != null && PlayerController.getInstance().getPlayerView() == playerView)
        {
            playerActive = true;
        }
        if (ParentalControl.getInstance() == observable && !playerActive)
        {
            updateParental();
        }

        super.onDataChanged(observable, object);
        if (debugLog)
        {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onDataUpdate end");
        }
    }

    @Override
    protected void initPagerList()
    {
        super.initPagerList();
    }

    public void updateRestrictedContent(MvpViewHolder holder, int position)
    {
        // Nothing is checked while the screen is busy; the page holding the player never shows the
        // restricted panel.
        if (isBusy())
        {
            return;
        }
        // Restriction is judged from the bound page's item. The PIN dialog is shown only when the
        // bound page is the current one, and
        // only if no dialog with the same tag is showing.
        int cPos = currentPosition;
        if (position != playerPosition)
        {
            holder.setVisibility(R.id.body_view,
                    ParentalControl.getInstance().checkLevel(getExtraOffset(position)) == 0 ? View.INVISIBLE : View.VISIBLE);
            if (holder.findView(R.id.body_view).getVisibility() != View.GONE && holder.findView(R.id.body_view).getVisibility() != View.INVISIBLE)
            {
                holder.setVisibility(R.id.restricted_content, View.GONE);
            }
            else
            {
                holder.setVisibility(R.id.restricted_content, View.VISIBLE);
            }

            if (ParentalControl.getInstance().checkLevel(getExtraOffset(cPos)) == 0 && position == cPos)
            {
                try
                {
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView") == null)
                    {
                        ParentalPinDialog parental = ParentalPinDialog.getInstance();
                        parental.setFragmentData(getTag(), state);
                        parental.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                    }
                }
                catch (Exception ex)
                {
                    DebugLog.logError("PlayerViewPagerFragment", ex.toString());
                }
            }

        }
        else
        {
            holder.setVisibility(R.id.restricted_content, View.GONE);
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        getState().remove(seriesListKey);
        return super.handleBackPressed();
    }

    /**
     * Named for the pager, but only requests the current page's bookmark; onBookmarkResult
     * answers.
     */
    private void attachPagerAdapter()
    {
        // request the bookmark state of the current item
        Video media = (Video)adapter.getItem(currentPosition);
        // Trailer-only and series items have no bookmark to show, so they are skipped.
        if (media != null && !media.isTrailerOnly() && !media.hasSeriesName())
        {
            if (bookmarkButtons == null)
            {
                bookmarkButtons = new HashMap<>();
            }
            BookmarkManager.INSTANCE.getBookmark(media.getContentId(), this);
        }
    }

    /**
     * Applies a bookmark lookup to every view registered for the content id. A non-zero value is
     * the bookmark, formatted with the minutes label; zero means none.
     */
    @Override
    public void onBookmarkResult(int data, String contentId)
    {
        try
        {
            if (data != 0)
            {
                if (bookmarkButtons == null)
                {
                    bookmarkButtons = new HashMap<>();
                }
                // The detail button is shown with the bookmark text when its view still exists.
                WeakReference<MvpCustomImgButton> buttonRef = bookmarkButtons.get(contentId);
                if (buttonRef != null)
                {
                    MvpCustomImgButton button = buttonRef.get();
                    if (button != null)
                    {

                        button.setVisibility(View.VISIBLE);
                        button.setText(AppUtils.formatBookmarkText(data, MainApp.getAppResources().getString(R.string.min_bookmark_txt)));
                    }
                }
                // An episode row swaps its watch button for the bookmark button and hides the
                // divider, but only when all three of its views are registered.
                if (simpleBookmarkButtons != null && simpleWatchButtons != null)
                {
                    WeakReference<MvpCustomImgButton> buttonBookmarkRef = simpleBookmarkButtons.get(contentId);
                    WeakReference<MvpCustomImgButton> buttonWatchRef = simpleWatchButtons.get(contentId);
                    WeakReference<View> dividerRef = dividerViews.get(contentId);

                    if (buttonBookmarkRef != null && buttonWatchRef != null && dividerRef != null)
                    {
                        MvpCustomImgButton buttonBookmark = buttonBookmarkRef.get();
                        MvpCustomImgButton buttonWatch = buttonWatchRef.get();
                        View divider = dividerRef.get();

                        if (buttonBookmark != null && buttonWatch != null)
                        {
                            divider.setVisibility(View.GONE);
                            buttonWatch.setVisibility(View.INVISIBLE);
                            buttonBookmark.setVisibility(View.VISIBLE);
                            buttonBookmark.setText(AppUtils.formatBookmarkText(data, MainApp.getAppResources().getString(R.string.min_bookmark_txt)));
                        }
                    }
                }
            }
            else
            {
                // Without a bookmark, the detail button is hidden and rows show the watch button
                // again.
                if (bookmarkButtons == null)
                {
                    bookmarkButtons = new HashMap<>();
                }
                WeakReference<MvpCustomImgButton> buttonRef = bookmarkButtons.get(contentId);
                if (buttonRef != null)
                {
                    MvpCustomImgButton button = buttonRef.get();
                    if (button != null)
                    {
                        button.setVisibility(View.GONE);
                    }
                }
                if (simpleBookmarkButtons != null && simpleWatchButtons != null)
                {
                    WeakReference<MvpCustomImgButton> buttonBookmarkRef = simpleBookmarkButtons.get(contentId);
                    WeakReference<MvpCustomImgButton> buttonWatchRef = simpleWatchButtons.get(contentId);

                    if (buttonBookmarkRef != null && buttonWatchRef != null)
                    {
                        MvpCustomImgButton buttonBookmark = buttonBookmarkRef.get();
                        MvpCustomImgButton buttonWatch = buttonWatchRef.get();

                        if (buttonBookmark != null && buttonWatch != null)
                        {
                            buttonBookmark.setVisibility(View.INVISIBLE);
                            buttonWatch.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (DebugLog.debugLogging)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DebugLog.logDebug("PlayerViewPagerFragment", "onConfigurationChanged ");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFullScreenRequested()
    {
        super.onFullScreenRequested();
        // Fullscreen starts from the pager's current page, which becomes the player page. Unlike
        // the button path, the item's description is used as the short text, and PlayerActivity
        // starts on every device type.
        playerPosition = pager.getCurrentItem();
        Video currentMedia = (Video)adapter.getItem(playerPosition);
        PlayerInfo playerConfig = PlayerController.getSharedConfig();
        playerConfig.setShortDesc(currentMedia.getDescription());
        playerConfig.setTitle(currentMedia.getTitle());
        playerConfig.setSubtitle(currentMedia.getPosterThumb().getUrl());

        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("LAYOUT_ID", R.layout.player_media);
        intent.putExtra("DATA_CONTEXT", getState().getString("DATA_CONTEXT"));
        // Autoplay-next gives the player its starting position so onActivityResult can follow it.
        if (autoPlayNext)
        {
            playerConfig.setPosition(playerPosition);
            intent.putExtra("DATA_AUTOPLAY", true);
        }
        startActivityForResult(intent, 1);
    }

    private void toggleSynopsis(MvpViewHolder holder)
    {

        RelativeLayout animLayout = (RelativeLayout)holder.findView(R.id.animated_layout);

        // A layout transition without the disappearing animation is used for this toggle only and
        // removed afterwards.
        LayoutTransition transition = new LayoutTransition();

        transition.disableTransitionType(LayoutTransition.DISAPPEARING);

        animLayout.setLayoutTransition(transition);
        // Toggling on the current page marks the synopsis state for saving; toggling never clears
        // this flag.
        if (holder.getPosition() == currentPosition)
        {
            synopsisVisible = true;
        }

        AlphaAnimation fadeInAnimation;
        // A closed synopsis fades in over 700 ms and records its page; an open one fades out,
        // closes and clears descPosition to -1.
        if (holder.findView(R.id.item_description).getVisibility() == View.GONE)
        {

            holder.setVisibility(R.id.item_description, View.VISIBLE);
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            holder.findView(R.id.item_description).startAnimation(fadeInAnimation);
            fadeInAnimation.setDuration(700);
            fadeInAnimation.setFillAfter(true);
            descPosition = holder.getPosition();
        }
        else
        {
            fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            holder.findView(R.id.item_description).startAnimation(fadeInAnimation);
            fadeInAnimation.setDuration(700);
            fadeInAnimation.setFillAfter(true);
            holder.setVisibility(R.id.item_description, View.GONE);
            descPosition = -1;
        }

        if (animLayout.getLayoutTransition() != null)
        {
            animLayout.setLayoutTransition(null);
        }

        // The synopsis button, disabled in onItemClick, becomes usable again after 500 ms.
        mainHandler.postDelayed(() -> {
            holder.findView(R.id.synopsis_button).setEnabled(true);
            holder.findView(R.id.synopsis_button).setClickable(true);
        }, 500);
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
    }

    @Override
    public void onResult(Task task, boolean success)
    {
        super.onResult(task, success);
    }

    @Override
    public void onPlayerStart()
    {

    }

    @Override
    public void onPlayerStop()
    {

    }

    @Override
    public void onDetailsClosed(MvpFragment fragment)
    {
        super.onDetailsClosed(fragment);
        // When this screen's details close, the current page is saved as NOTIFY_ITEM_POSITION;
        // then the pager drops its adapter and the adapter is released.
        if (fragment == this)
        {
            if (pager != null)
            {
                fragment.getState().putInt("NOTIFY_ITEM_POSITION", pager.getCurrentItem());
                pager.setAdapter(null);
            }
            if (adapter != null)
            {
                adapter.release();
            }
        }
    }

    private void updateWishButton(MvpViewHolder holder, Video mvpMedia)
    {
        // Each bound item gets a visible wishlist button linked to it, with this fragment notified
        // when the action completes.
        if (mvpMedia == null) return;

        WishIconView wishButton = (WishIconView)holder.findView(R.id.add_to_wishlist_button);
        if (wishButton != null)
        {
            wishButton.setVisibility(View.VISIBLE);
            wishButton.bind(mvpMedia, null, ProgramActionHandler.ActionType.Wish).setActionCompletedListener(this);
        }
    }

    @Override
    public void onFinished(Object result, String message)
    {
        // A failed wishlist action shows a no-connection toast when offline, then checks sign-in;
        // other results are ignored.
        if (message.equals("error"))
        {
            if (!AppUtils.isNetworkAvailable())
            {
                showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            }
            checkAuthentication();
        }
    }

    @Override
    public void onActionStarted()
    {
    }
}
