/*
 * Coordinates two details slots and a single shared player view for the main activity. Each slot
 * has a holder view, a page fragment, a state (closed, maximized, minimized or moving) and a back
 * stack of earlier pages. openDetails picks a free or maximized slot and pushes a replaced page
 * onto that slot's stack; back presses and closes pop the stack or close the slot, and each
 * removal first asks the page through its own handleBackPressed. Panel callbacks from the pager
 * fragments move a slot between maximized, minimized and moving, close the other slot when the two
 * would collide, and broadcast the change to registered listeners. The activity's content view and
 * secondary tabs are hidden while a slot is maximized, and saveState and restoreState carry
 * states, stacks, player owner and fragments through the bundle under matching keys.
 */
package com.solvodor.duview.ui.common;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerView;
import com.solvodor.duview.player.panframe.PanoramaPlayerViewManager;
import com.solvodor.duview.player.panframe.MediaPagerFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.parallax.ChannelPagerFragment;
import com.solvodor.duview.ui.watchnow.ProgramsViewPagerFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * Implements WindowListener so the pager fragments in the slots can report panel add, remove,
 * selection, state change and refresh back to this controller.
 */
public class DetailsController implements WindowListener {
    private static final String TAG = DetailsController.class.getSimpleName();

    /**
     * DETAILS_MOVING lasts from onPanelSelected until onPanelStateChanged settles the slot to MIN
     * or MAX; saveState stores it as MAX.
     */
    private enum DetailsState {DETAILS_CLOSE, DETAILS_MAX, DETAILS_MIN, DETAILS_MOVING}

    private MainActivity activity;
    /**
     * The first and second fields below run in parallel, one per slot: fragment, holder view id,
     * back stack and state.
     */
    private MvpFragment firstFragment, secondFragment;
    private int firstHolderId, secondHolderId;
    private BackStack firstStack, secondStack;
    private DetailsState firstState, secondState;
    /**
     * Empty means no slot owns the player; otherwise it is "DETAILS_FRAGMENT_1" or
     * "DETAILS_FRAGMENT_2", the same strings used as fragment tags and bundle keys for the slots.
     */
    private String playerOwnerId;
    /**
     * Created on first use in attachPlayerView and then reused by both slots.
     */
    private PlayerView playerView;
    /**
     * Last layout id applied; attachPlayerView compares against it to decide whether the controls
     * must be inflated again.
     */
    private int playerLayoutId;
    /**
     * Container from the latest attachPlayerView call; emptied by destroyPlayer,
     * destroyPlayerIfNotOwned and setPlayerLayout.
     */
    private ViewGroup playerContainer;
    private Handler handler;
    /**
     * Pending removal transaction: removeFragmentAndUpdate adds to it, creating it if null, and
     * commitPendingTransaction commits and clears it; clearDetailsFragments points it at the
     * caller's transaction for the length of that call.
     */
    private FragmentTransaction transaction;
    /**
     * True from the first onPanelSelected of a drag until onPanelStateChanged, so the control bar
     * visibility is saved only once per drag.
     */
    private Boolean pendingChange;
    /**
     * Control bar visibility captured when a drag starts; onPanelStateChanged shows the controls
     * again only if this was VISIBLE, then resets it.
     */
    private int savedPlayerVisibility;
    /**
     * Keyed by the ids addListener hands out.
     */
    private WeakHashMap<Integer, DetailsListener> listeners;
    /**
     * Source of listener ids; it is pre-incremented, so the first id is 1 and -1 is left for a
     * rejected null listener.
     */
    private int stackCounter;
    /** Holds the listener keys strongly so the weak map keeps its entries until removeListener. */
    private final HashSet<Integer> listenerIds = new HashSet<>();

    /**
     * Callbacks sent from announceMinimized, announceMaximized, notifyFragmentClosed, onPanelAdded
     * and onPlayerStopped to every registered listener.
     */
    public interface DetailsListener {
        void onMinimizedChanged(boolean minimized);

        void onMaximizedChanged(boolean maximized);

        void onDetailsClosed(MvpFragment fragment);

        void onPlayerStart();

        void onPlayerStop();
    }

    /**
     * Starts with both slots closed, no player owner and empty stacks; the handler runs on the
     * main looper for the delayed call in onPanelRemoved.
     */
    public DetailsController(MainActivity anActivity) {
        activity = anActivity;
        handler = new Handler(Looper.getMainLooper());
        firstHolderId = R.id.program_details_pager_holder_1;
        secondHolderId = R.id.program_details_pager_holder_2;
        firstState = DetailsState.DETAILS_CLOSE;
        secondState = DetailsState.DETAILS_CLOSE;
        playerOwnerId = "";
        playerLayoutId = 0;
        pendingChange = false;
        savedPlayerVisibility = View.INVISIBLE;
        firstStack = new BackStack();
        secondStack = new BackStack();
        listeners = new WeakHashMap<>();
        stackCounter = 0;
    }

    /**
     * A null bundle leaves the constructor's fields untouched. Otherwise the slot states are
     * restored first, and a MAX or MOVING state hides the content view and tabs again so the
     * screen matches a full page. The fragments are then fetched from the fragment manager and
     * reconnected with onModelUpdated(this), and finally the minimized holder is raised. Cast and
     * state failures are only logged.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (DebugLog.debugLogging) {
                DebugLog.logDebug(TAG, "onActivityCreated restoring instances");
            }

            // A key missing from the bundle gives null here, which is treated as a closed slot.
            firstState = (DetailsState) savedInstanceState.getSerializable("FIRST_DETAILS_FRAGMENT_STATE");
            if (firstState == null) {
                firstState = DetailsState.DETAILS_CLOSE;
            } else if (firstState == DetailsState.DETAILS_MAX || firstState == DetailsState.DETAILS_MOVING) {
                activity.hideContentView();
                activity.setSecondaryTabsVisible(false);
            }

            secondState = (DetailsState) savedInstanceState.getSerializable("SECOND_DETAILS_FRAGMENT_STATE");
            if (secondState == null) {
                secondState = DetailsState.DETAILS_CLOSE;
            } else if (secondState == DetailsState.DETAILS_MAX || secondState == DetailsState.DETAILS_MOVING) {
                activity.hideContentView();
                activity.setSecondaryTabsVisible(false);
            }
            // These keys must match those written in saveState exactly, spelling included.
            firstStack = savedInstanceState.getParcelable("FIRST_DETIALS_FRAGMENT_STACK");
            secondStack = savedInstanceState.getParcelable("SECOND_DETIALS_FRAGMENT_STACK");

            // The default of "" restores the state in which no slot owns the player.
            playerOwnerId = savedInstanceState.getString("PLAYER_OWNER_ID", "");

            try {
                // saveState writes a fragment only for an open slot, so a closed slot yields null
                // here and keeps its fragment field null.
                firstFragment = (MvpFragment) activity.getSupportFragmentManager().getFragment(savedInstanceState, "DETAILS_FRAGMENT_1");
                if (firstFragment != null) {
                    firstFragment.onModelUpdated(this);
                }
            } catch (ClassCastException cce) {
                if (DebugLog.debugLogging) {
                    ThrowableExtension.printStackTrace(cce);
                }
            } catch (IllegalStateException e) {
                DebugLog.logDebug(TAG, "::onActivityCreated IllegalStateException caught while trying to get first fragment from the fragment manager");
                if (DebugLog.debugLogging) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            try {
                secondFragment = (MvpFragment) activity.getSupportFragmentManager().getFragment(savedInstanceState, "DETAILS_FRAGMENT_2");
                if (secondFragment != null) {
                    secondFragment.onModelUpdated(this);
                }
            } catch (ClassCastException cce) {
                if (DebugLog.debugLogging) {
                    ThrowableExtension.printStackTrace(cce);
                }
            } catch (IllegalStateException e) {
                DebugLog.logDebug(TAG, "::onActivityCreated IllegalStateException caught while trying to get second fragment from the fragment manager");
                if (DebugLog.debugLogging) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            // Raises the holder of a minimized slot above the other holder so the small panel is
            // drawn on top.
            try {
                bringMinimizedFrameToFront();
            } catch (Exception e) {
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug(TAG, "onActivityCreated could not bring minimized fragment to front.");
                }
            }
        }
    }

    public void onResume() {
    }

    /** The activity is paused (between its onPause and onResume). */
    public boolean isPaused() {
        // isActivityOn is false while the activity is paused, which makes this true.
        return !activity.isActivityOn();
    }

    public boolean isDestroyed() {
        return activity.isDestroyed();
    }

    /** The activity's state is saved: it is going away or being recreated. */
    public boolean isRestoring() {
        // After onSaveInstanceState the fragment manager reports its state as saved, and a plain
        // commit would throw until the activity resumes.
        return activity.getSupportFragmentManager().isStateSaved();
    }

    /** No screen may change now: the activity is paused, saved or destroyed. */
    public boolean isBusy() {
        return isPaused() || isRestoring() || isDestroyed();
    }

    /** After a change of what may be shown (parental settings, tabs): closes the minimized details. */
    public void refresh() {
        onRefresh();
    }

    public boolean isPlayerLandscapeAllowed() {
        // A tablet gets false whatever its orientation; a phone gets true only in landscape.
        return !MainApp.isTablet() && (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public boolean isPlayerPlaying() {
        return ((playerView != null) && playerView.isPlaying());
    }

    /**
     * A drag cannot resume after recreation, so a moving slot is saved as maximized and
     * restoreState then hides the content view for it.
     */
    public void saveState(Bundle outState) {
        if (firstState == DetailsState.DETAILS_MOVING) {
            firstState = DetailsState.DETAILS_MAX;
        }

        if (secondState == DetailsState.DETAILS_MOVING) {
            secondState = DetailsState.DETAILS_MAX;
        }

        outState.putSerializable("FIRST_DETAILS_FRAGMENT_STATE", firstState);
        outState.putSerializable("SECOND_DETAILS_FRAGMENT_STATE", secondState);
        // Written as a Serializable String, it is read back with getString in restoreState.
        outState.putSerializable("PLAYER_OWNER_ID", playerOwnerId);
        outState.putParcelable("FIRST_DETIALS_FRAGMENT_STACK", firstStack);
        outState.putParcelable("SECOND_DETIALS_FRAGMENT_STACK", secondStack);

        // Fragments of closed slots are not written, so restoreState finds no entry for them.
        if ((firstFragment != null) && (firstState != DetailsState.DETAILS_CLOSE)) {
            activity.getSupportFragmentManager().putFragment(outState, "DETAILS_FRAGMENT_1", firstFragment);
        }

        if ((secondFragment != null) && (secondState != DetailsState.DETAILS_CLOSE)) {
            activity.getSupportFragmentManager().putFragment(outState, "DETAILS_FRAGMENT_2", secondFragment);
        }
    }

    public void onPause() {
    }

    /**
     * Runs only when both slots hold a fragment. commitAllowingStateLoss lets it run after the
     * state is saved. Slot states and stacks are left unchanged.
     */
    public void detachDetailsFragments() {
        if ((firstFragment != null) && (secondFragment != null)) {
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(firstFragment)
                    .remove(secondFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A null listener registers nothing and returns -1. Otherwise ids count up from 1: the first
     * call returns 1 and the next returns 2. The caller keeps the id to pass to removeListener.
     */
    public int addListener(DetailsListener listener) {
        int listenerId = -1;
        if (listener != null) {
            Integer key = ++stackCounter;
            listenerIds.add(key);
            listeners.put(key, listener);
            listenerId = stackCounter;
        }
        return listenerId;
    }

    /**
     * An id that was never issued or was already removed changes nothing.
     */
    public void removeListener(Integer listenerId) {
        listeners.remove(listenerId);
        listenerIds.remove(listenerId);
    }

    /**
     * Detaches and destroys the player and empties its container, but playerView keeps pointing at
     * the same object, so a later attachPlayerView reuses it instead of building a new one. The
     * player owner is not changed here.
     */
    public void destroyPlayer() {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "destroyPlayer");
        }

        if (playerView != null) {
            playerView.detachPlayer();
            playerView.destroyPlayer();
            if (playerContainer != null) {
                playerContainer.removeAllViews();
            }
        }
    }

    /**
     * Only pauses playback; the view, its container and the owner stay as they are.
     */
    public void releasePlayer() {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "destroyPlayer");
        }

        if (playerView != null) {
            playerView.pausePlayback();
        }
    }

    /**
     * The caller counts as owner only if it is the fragment of the slot named by playerOwnerId (&&
     * binds before ||). An owner keeps the player, and any other caller destroys it as
     * destroyPlayer does.
     */
    public void destroyPlayerIfNotOwned(MvpFragment callingFragment) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "destroyPlayerIfNotOwned");
        }

        if ((callingFragment == firstFragment) && playerOwnerId.equals("DETAILS_FRAGMENT_1") || (callingFragment == secondFragment) && playerOwnerId.equals("DETAILS_FRAGMENT_2")) {
            DebugLog.logDebug(TAG, "::destroyPlayerIfNotOwned the player is owned by the passed fragment");
        } else if (playerView != null) {
            playerView.detachPlayer();
            playerView.destroyPlayer();
            if (playerContainer != null) {
                playerContainer.removeAllViews();
            }
        }
    }

    /**
     * If the other open slot owns the player, that slot is cleared first; clearFragment pops or
     * closes it and resets playerOwnerId to "". The owner is then set to the caller's slot.
     * Example: owner "DETAILS_FRAGMENT_1" with slot one open and aFragment equal to secondFragment
     * clears slot one, then sets "DETAILS_FRAGMENT_2". A caller in neither slot leaves the owner
     * unchanged unless a clear ran.
     */
    public void setPlayerOwner(MvpFragment aFragment) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "setPlayerViewOwnerFragment");
        }

        if (playerOwnerId.equals("DETAILS_FRAGMENT_1") && (firstFragment != null) && (firstState != DetailsState.DETAILS_CLOSE) && (aFragment != firstFragment)) {
            clearFragment(firstFragment);
        } else if (playerOwnerId.equals("DETAILS_FRAGMENT_2") && (secondFragment != null) && (secondState != DetailsState.DETAILS_CLOSE) && (aFragment != secondFragment)) {
            clearFragment(secondFragment);
        }

        if (aFragment == firstFragment) {
            playerOwnerId = "DETAILS_FRAGMENT_1";
        } else if (aFragment == secondFragment) {
            playerOwnerId = "DETAILS_FRAGMENT_2";
        }
    }

    /**
     * Any owner id other than the first slot's tag, including "" for none, returns the second
     * slot's fragment.
     */
    public MvpFragment getPlayerOwner() {
        return playerOwnerId.equals("DETAILS_FRAGMENT_1") ? firstFragment : secondFragment;
    }

    public PlayerView getOwnedPlayerView(ViewGroup container, MvpFragment callingFragment, int layoutResId) {
        return getOwnedPlayerViewChecked(container, callingFragment, layoutResId, true);
    }

    /**
     * Returns null unless the caller is the owning slot's fragment. Otherwise the shared view is
     * attached with the requested controls layout and returned. The visible flag reaches
     * setPlayerLayout as its closeMinimized argument, so true also closes a minimized slot when a
     * container was set.
     */
    public PlayerView getOwnedPlayerViewChecked(ViewGroup container, MvpFragment callingFragment, int layoutResId, boolean visible) {
        PlayerView retVal = null;

        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "getPlayerView with owner");
        }

        if ((callingFragment == firstFragment) && playerOwnerId.equals("DETAILS_FRAGMENT_1") || (callingFragment == secondFragment) && playerOwnerId.equals("DETAILS_FRAGMENT_2")) {
            attachPlayerView(container, layoutResId, visible);
            retVal = playerView;
        }

        return retVal;
    }

    /**
     * Layout id 0 falls through getControlsLayout to the program controls layout.
     */
    public PlayerView getPlayerViewForFragment(ViewGroup container, MvpFragment callingFragment) {
        return getOwnedPlayerView(container, callingFragment, 0);
    }

    /**
     * Unlike the owned variants, this has no owner check: any caller gets the shared view
     * attached, and a minimized slot is closed if a container was set.
     */
    public PlayerView getPlayerViewAt(ViewGroup container, int layoutResId) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "getPlayerView");
        }

        createPlayerView(container, layoutResId);

        return playerView;
    }

    public PlayerView getPlayerView(ViewGroup container) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "getPlayerView");
        }

        return getPlayerViewAt(container, 0);
    }

    /**
     * Records layout id 2, empties the old container and closes a minimized slot, then destroys
     * the shared player, so that the panorama manager built here is the only player left.
     */
    public PanoramaPlayerViewManager createPlayerFragment(ViewGroup container, String filename) {
        PanoramaPlayerViewManager playerViewManager = new PanoramaPlayerViewManager(container, activity, filename);

        setPlayerLayoutAndRestore(2);

        destroyPlayer();

        return playerViewManager;
    }

    public PlayerView getOwnedPlayerViewFlag(ViewGroup container, MvpFragment callingFragment, Boolean visibility) {
        return getOwnedPlayerViewChecked(container, callingFragment, 0, visibility);
    }

    public void openDetails(Bundle bundle) {
        openDetailsOfType(bundle, 0);
    }

    /**
     * Types 2 and 3, which createDetailsFragment maps to MediaPagerFragment and
     * PlayerViewPagerFragment, pass false; every other type passes true. Example: type 1 gives
     * true.
     */
    public void openDetailsOfType(Bundle bundle, int detailsType) {
        boolean visibility = false;

        if ((detailsType != 3) && (detailsType != 2)) {
            visibility = true;
        }

        openDetailsInMode(bundle, detailsType, visibility);
    }

    /**
     * Slots are tried in this order: both closed, then slot one; slot one minimized and slot two
     * closed, then slot two; slot two minimized and slot one closed, then slot one; slot one
     * maximized, then its page is pushed and replaced; slot two maximized, the same there. With
     * both slots open and neither maximized (for example MIN and MOVING) nothing is opened.
     * Example: slot one MIN and slot two MAX reaches the fifth branch.
     */
    public void openDetailsInMode(Bundle bundle, int detailsType, final boolean createMax) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "openDetails start");
        }
        // This writes into the caller's bundle, which becomes the new page's state through
        // setState in showFragment.
        bundle.putBoolean("DATA_WILL_MINIMIZE", true);

        activity.resetMainTabs();

        // on a phone in landscape all details are closed first
        if (isPlayerLandscapeAllowed()) {
            clearDetailsPages();
        }

        if ((firstState == DetailsState.DETAILS_CLOSE) && (secondState == DetailsState.DETAILS_CLOSE)) {
            firstFragment = createDetailsFragment(detailsType);
            showFragment(firstFragment, firstHolderId, "DETAILS_FRAGMENT_1", bundle);
            firstState = DetailsState.DETAILS_MAX;
            activity.setSecondaryTabsVisible(false);
            activity.hideContentView();
        } else if ((firstState == DetailsState.DETAILS_MIN) && (secondState == DetailsState.DETAILS_CLOSE)) {
            secondFragment = createDetailsFragment(detailsType);
            showFragment(secondFragment, secondHolderId, "DETAILS_FRAGMENT_2", bundle);
            secondState = DetailsState.DETAILS_MAX;
            activity.setSecondaryTabsVisible(false);
            activity.hideContentView();
        } else if ((secondState == DetailsState.DETAILS_MIN) && (firstState == DetailsState.DETAILS_CLOSE)) {
            firstFragment = createDetailsFragment(detailsType);
            showFragment(firstFragment, firstHolderId, "DETAILS_FRAGMENT_1", bundle);
            firstState = DetailsState.DETAILS_MAX;
            activity.setSecondaryTabsVisible(false);
            activity.hideContentView();
        } else if (firstState == DetailsState.DETAILS_MAX) {
            // The stack keeps the class and current state of the replaced page so
            // deleteFirstFragment can rebuild it with a no-argument constructor and show it with
            // those arguments.
            firstStack.push(firstFragment.getClass(), "", firstFragment.getState());
            firstFragment = createDetailsFragment(detailsType);
            showFragment(firstFragment, firstHolderId, "DETAILS_FRAGMENT_1", bundle);
            activity.hideContentView();
        } else if (secondState == DetailsState.DETAILS_MAX) {
            secondStack.push(secondFragment.getClass(), "", secondFragment.getState());
            secondFragment = createDetailsFragment(detailsType);
            showFragment(secondFragment, secondHolderId, "DETAILS_FRAGMENT_2", bundle);
            activity.hideContentView();
        } else if ((firstState != DetailsState.DETAILS_CLOSE) && (secondState != DetailsState.DETAILS_CLOSE)) {
            DebugLog.logDebug(TAG, "::openDetails both displays are opened. Cannot open a new one.");
        }

        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "openDetails end");
        }
    }

    /**
     * The return value is inverted: false means a slot took the press and the caller must stop,
     * true means the caller handles it. Slot one is checked first. A minimized slot counts only if
     * its page is a PlayerPagerFragment that currently shows its player.
     */
    public Boolean handleBackPressed() {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "onBackPressed");
        }

        boolean handlePressed = true;

        if ((firstState == DetailsState.DETAILS_MAX) || ((firstState == DetailsState.DETAILS_MIN) && (firstFragment instanceof PlayerPagerFragment) && ((PlayerPagerFragment) firstFragment).isPlayerShown())) {
            deleteFirstFragment();
            handlePressed = false;
        } else if ((secondState == DetailsState.DETAILS_MAX) || ((secondState == DetailsState.DETAILS_MIN) && (secondFragment instanceof PlayerPagerFragment) && ((PlayerPagerFragment) secondFragment).isPlayerShown())) {
            deleteSecondFragment();
            handlePressed = false;
        }

        return handlePressed;
    }

    /**
     * Each open slot's removal is added to one pending transaction (update false), and that
     * transaction is committed once at the end. A slot is marked closed before closeFragment runs,
     * so closeFragment shows the content view only once neither slot remains maximized. The
     * fragment fields are not set to null.
     */
    public void clearDetailsPages() {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "clearDetailsPages");
        }

        if (firstState != DetailsState.DETAILS_CLOSE) {
            removeFragmentAndUpdate(firstFragment, false);
            firstState = DetailsState.DETAILS_CLOSE;
            firstStack.clear();
            closeFragment(firstFragment);
        }
        if (secondState != DetailsState.DETAILS_CLOSE) {
            removeFragmentAndUpdate(secondFragment, false);
            secondState = DetailsState.DETAILS_CLOSE;
            secondStack.clear();
            closeFragment(secondFragment);
        }

        commitPendingTransaction();

        playerOwnerId = "";
    }

    /**
     * The caller's transaction collects the removals and the caller commits it; the field is reset
     * to null at the end so later removals do not reach that transaction. With minimizedTwo true,
     * minimized slots close too. When both slots close, closedFragment ends as the second one, so
     * a single onDetailsClosed is sent, and the owner is cleared only if no minimized slot
     * remains.
     */
    public void clearDetailsFragments(FragmentTransaction aTransaction, Boolean minimizedTwo) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "clearDetailsPages");
        }

        transaction = aTransaction;

        MvpFragment closedFragment = null;
        boolean shouldClose = false;

        if ((firstState == DetailsState.DETAILS_MAX) || (minimizedTwo && (firstState == DetailsState.DETAILS_MIN))) {
            removeFragmentAndUpdate(firstFragment, false);
            firstState = DetailsState.DETAILS_CLOSE;
            firstStack.clear();
            closedFragment = firstFragment;
            shouldClose = true;
        }
        if ((secondState == DetailsState.DETAILS_MAX) || (minimizedTwo && (secondState == DetailsState.DETAILS_MIN))) {
            removeFragmentAndUpdate(secondFragment, false);
            secondState = DetailsState.DETAILS_CLOSE;
            secondStack.clear();
            closedFragment = secondFragment;
            shouldClose = true;
        }
        if (shouldClose) {
            notifyFragmentClosed(closedFragment);
            if (!hasMinimizedDetails()) {
                playerOwnerId = "";
            }
        }

        transaction = null;
    }

    /**
     * A fragment that belongs to neither open slot deletes nothing. Deleting may pop the slot's
     * back stack instead of closing it. Both states are reset only when both fragment fields are
     * null, and the owner is cleared in every case.
     */
    public void clearFragment(MvpFragment fragment) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "clearMe");
        }

        if ((fragment == firstFragment) && (firstState != DetailsState.DETAILS_CLOSE)) {
            deleteFirstFragment();
        } else if ((fragment == secondFragment) && (secondState != DetailsState.DETAILS_CLOSE)) {
            deleteSecondFragment();
        }

        if ((firstFragment == null) && (secondFragment == null)) {
            firstState = DetailsState.DETAILS_CLOSE;
            secondState = DetailsState.DETAILS_CLOSE;
        }
        playerOwnerId = "";
    }

    public boolean hasMaximizedDetails() {
        return (firstState == DetailsState.DETAILS_MAX) || (secondState == DetailsState.DETAILS_MAX);
    }

    /** A details page other than this one is maximized (a page just opened is maximized itself). */
    public boolean hasOtherMaximizedDetails(MvpFragment aFragment) {
        // Comparison is by identity, so a page that is in neither slot gets true whenever some
        // slot is maximized.
        return (firstState == DetailsState.DETAILS_MAX && firstFragment != aFragment)
                || (secondState == DetailsState.DETAILS_MAX && secondFragment != aFragment);
    }

    public boolean hasMinimizedDetails() {
        return (firstState == DetailsState.DETAILS_MIN) || (secondState == DetailsState.DETAILS_MIN);
    }

    public boolean hasMovingDetails() {
        return (firstState == DetailsState.DETAILS_MOVING) || (secondState == DetailsState.DETAILS_MOVING);
    }

    /**
     * A fragment found in neither slot gives false.
     */
    public boolean isFragmentMinimized(MvpFragment aFragment) {
        boolean retVal = false;

        if (aFragment == firstFragment) {
            retVal = (firstState == DetailsState.DETAILS_MIN);
        } else if (aFragment == secondFragment) {
            retVal = (secondState == DetailsState.DETAILS_MIN);
        }

        return retVal;
    }

    public boolean areBothDetailsOpen() {
        return (firstState != DetailsState.DETAILS_CLOSE) && (secondState != DetailsState.DETAILS_CLOSE);
    }

    /**
     * DRM is set up only when at least two results came back and the first two are both granted.
     * The player gets the result for this request code whether or not permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length >= 2) {
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    DebugLog.logDebug(TAG, "::onRequestPermissionsResult permissions granted can start playback");
                    MainApp.getInstance().initDrm();
                }
            }

            if (playerView != null) {
                playerView.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The stack is popped first. A minimized or moving slot, or an empty stack, closes the slot
     * and discards the popped entry. Otherwise the current page is removed and the popped class is
     * rebuilt with its saved arguments, leaving the state MAX. If the page refuses removal, the
     * entry is pushed back so the stack is as before. If building the page fails, the slot is
     * marked closed.
     */
    private void deleteFirstFragment() {
        BackStack.Entry entry = firstStack.pop();

        if ((firstState == DetailsState.DETAILS_MIN) || (firstState == DetailsState.DETAILS_MOVING) || (entry == null)) {
            if (removeFragment(firstFragment)) {
                MvpFragment oldFragment = firstFragment;
                firstState = DetailsState.DETAILS_CLOSE;
                firstFragment = null;
                firstStack.clear();
                closeFragment(oldFragment);
            }
        } else {
            if (removeFragment(firstFragment)) {
                try {
                    DebugLog.logDebug(TAG, "::deleteFirstFragment open the fragment from the details back stack");
                    // newInstance needs a public no-argument constructor on the stored class;
                    // without one it throws, and the catch below handles that.
                    firstFragment = (MvpFragment) entry.pageClass.newInstance();
                    showFragment(firstFragment, firstHolderId, "DETAILS_FRAGMENT_1", entry.args);
                } catch (Exception e) {
                    DebugLog.logInfo(TAG, "::deleteFirstFragment error instantiating the fragment from the stack");
                    removeFragment(firstFragment);
                    firstState = DetailsState.DETAILS_CLOSE;
                    firstFragment = null;
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                firstStack.push(entry.pageClass, "", entry.args);
            }
        }
    }

    /**
     * Mirrors deleteFirstFragment for the second slot, its stack and its holder.
     */
    private void deleteSecondFragment() {
        BackStack.Entry entry = secondStack.pop();

        if ((secondState == DetailsState.DETAILS_MIN) || (secondState == DetailsState.DETAILS_MOVING) || (entry == null)) {
            if (removeFragment(secondFragment)) {
                MvpFragment oldFragment = secondFragment;
                secondState = DetailsState.DETAILS_CLOSE;
                secondFragment = null;
                secondStack.clear();
                closeFragment(oldFragment);
            }
        } else {
            if (removeFragment(secondFragment)) {
                try {
                    secondFragment = (MvpFragment) entry.pageClass.newInstance();
                    showFragment(secondFragment, secondHolderId, "DETAILS_FRAGMENT_2", entry.args);
                } catch (Exception e) {
                    DebugLog.logInfo(TAG, "::deleteSecondFragment error instantiating the fragment from the stack");
                    removeFragment(secondFragment);
                    secondState = DetailsState.DETAILS_CLOSE;
                    secondFragment = null;
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                secondStack.push(entry.pageClass, "", entry.args);
            }
        }
    }

    /**
     * Commits at once, unlike clearDetailsPages, which collects several removals before
     * committing.
     */
    private boolean removeFragment(MvpFragment fragment) {
        return removeFragmentAndUpdate(fragment, true);
    }

    /**
     * The page is marked busy and then asked through handleBackPressed; true means it agrees to
     * close. An agreeing page is hidden at once and added to the pending transaction, committed
     * now only when update is true. A page that refuses stays in place and false is returned.
     */
    private boolean removeFragmentAndUpdate(MvpFragment fragment, boolean update) {
        boolean retVal = true;

        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "deleteFragment");
        }

        fragment.setBusy(true);

        if (fragment.handleBackPressed()) {
            fragment.onReady();
            View view = fragment.getView();
            if (view != null) {
                // Commits run asynchronously, so hiding the view now keeps the page from lingering
                // on screen until the removal is carried out.
                view.setVisibility(View.INVISIBLE);
            }
            if (transaction == null) {
                transaction = activity.getFragmentManagerCompat().beginTransaction();
            }
            transaction.remove(fragment);

            if (update) {
                commitPendingTransaction();
            }
        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * commitAllowingStateLoss also works after state is saved; any IllegalStateException is
     * swallowed, and the field is cleared in both cases so the next removal starts a new
     * transaction.
     */
    private void commitPendingTransaction() {
        if (transaction != null) {
            try {
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
            transaction = null;
        }
    }

    /**
     * Each holder is taken as the parent of a page's view and must be a RelativeLayout. Slot one
     * is preferred if it is minimized. A missing view or another parent type only logs. The main
     * tabs are reset in every case.
     */
    public void bringMinimizedFrameToFront() {
        DebugLog.logDebug(TAG, "bringMinimizedFrameToFront");
        try {
            if ((firstState == DetailsState.DETAILS_MIN) && (firstFragment != null)) {
                RelativeLayout parent = (RelativeLayout) firstFragment.getView().getParent();
                parent.bringToFront();
            } else if ((secondState == DetailsState.DETAILS_MIN) && (secondFragment != null)) {
                RelativeLayout parent = (RelativeLayout) secondFragment.getView().getParent();
                parent.bringToFront();
            }
        } catch (NullPointerException e) {
            DebugLog.logDebug(TAG, "bringMinimizedFrameToFront NullPointerException caught: " + e.getMessage());
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "bringMinimizedFrameToFront exception caught: " + e.getMessage());
        }

        activity.resetMainTabs();
    }

    /**
     * The page gets its ready call, state bundle and controller before it is added. replace drops
     * whatever the holder shows, and the tag is the one saveState and restoreState use. A plain
     * commit throws once state is saved; it is caught here, and the slot fields the caller already
     * set are kept.
     */
    private void showFragment(final MvpFragment fragment, final int holderId, final String tag, final Bundle bundle) {
        DebugLog.logDebug(TAG, "openDetails");

        fragment.onReady();
        fragment.setState(bundle);
        fragment.onModelUpdated(this);

        DebugLog.logDebug(TAG, "::run openDetails");

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        try {
            transaction.replace(holderId, fragment, tag);
            transaction.commit();
        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                DebugLog.logError(TAG, "Exception cought opening details: " + e.getMessage());
            }
        }
    }

    private void createPlayerView(ViewGroup container, int layoutResId) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "createThePlayerView");
        }
        attachPlayerView(container, layoutResId, true);
    }

    /**
     * The first call builds the view, gives it and the PlayerController the activity, and inflates
     * controls into it. A later call with a different layout id swaps out the R.id.player_controls
     * child for the new layout. The container is stored after setPlayerLayout, so setPlayerLayout
     * empties the previous container, not the one passed in.
     */
    private void attachPlayerView(ViewGroup container, int layoutResId, boolean visible) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "createThePlayerView");
        }

        if (playerView == null) {
            playerView = new PlayerView(activity);
            playerView.setActivity(activity);
            // The controller shows its errors through the host's resources, here as in full screen.
            PlayerController.getInstance().setActivity(activity);
            activity.getLayoutInflater().inflate(getControlsLayout(layoutResId), playerView, true);
        } else if (layoutResId != playerLayoutId) {
            playerView.removeView(playerView.findViewById(R.id.player_controls));
            activity.getLayoutInflater().inflate(getControlsLayout(layoutResId), playerView, true);
        }

        setPlayerLayout(layoutResId, visible);

        playerContainer = container;
    }

    private void setPlayerLayoutAndRestore(int layoutResId) {
        setPlayerLayout(layoutResId, true);
    }

    /**
     * Always records the layout id. Only when a container exists is it emptied, and with
     * closeMinimized a minimized slot is removed, slot one before slot two.
     */
    private void setPlayerLayout(int layoutResId, boolean closeMinimized) {
        playerLayoutId = layoutResId;
        if (playerContainer != null) {
            playerContainer.removeAllViews();

            if (closeMinimized) {
                if (firstState == DetailsState.DETAILS_MIN) {
                    removeFragment(firstFragment);
                    firstState = DetailsState.DETAILS_CLOSE;
                } else if (secondState == DetailsState.DETAILS_MIN) {
                    removeFragment(secondFragment);
                    secondState = DetailsState.DETAILS_CLOSE;
                }
            }
        }
    }

    /**
     * Content and tabs return only when neither slot is maximized any more; listeners are told of
     * the close in either case.
     */
    private void closeFragment(MvpFragment fragment) {
        if (!hasMaximizedDetails()) {
            activity.showContentView();
            activity.setSecondaryTabsVisible(true);
            activity.setPageNumberText("");
        }

        notifyFragmentClosed(fragment);
    }

    @Override
    public void onPanelStateChanged(PlayerPagerFragment currentFragment, WindowState windowState) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "playerStateChanged");
        }
        DetailsState newState = DetailsState.DETAILS_MIN;
        if (windowState == WindowState.MINIMIZED) {
            newState = DetailsState.DETAILS_MIN;
            if (playerView != null) {
                playerView.showBorder(true);
            }
            // The current slot is usually MOVING at this point, so a true result points at the
            // other slot.
            if (hasMinimizedDetails()) {
                if ((currentFragment == firstFragment) && (secondState == DetailsState.DETAILS_MIN)) {
                    removeFragment(secondFragment);
                    secondState = DetailsState.DETAILS_CLOSE;
                } else if ((currentFragment == secondFragment) && (firstState == DetailsState.DETAILS_MIN)) {
                    removeFragment(firstFragment);
                    firstState = DetailsState.DETAILS_CLOSE;
                }
            }
            if (!hasMaximizedDetails()) {
                activity.showContentView();
            }
        } else if (windowState == WindowState.MAXIMIZED) {
            newState = DetailsState.DETAILS_MAX;
            if (playerView != null) {
                playerView.showBorder(false);
            }
            if ((currentFragment == firstFragment) && (secondState == DetailsState.DETAILS_MAX)) {
                removeFragment(secondFragment);
                secondState = DetailsState.DETAILS_CLOSE;
            } else if ((currentFragment == secondFragment) && (firstState == DetailsState.DETAILS_MAX)) {
                removeFragment(firstFragment);
                firstState = DetailsState.DETAILS_CLOSE;
            }

            activity.resetMainTabs();
        }

        // A fragment in neither slot changes no state, but the announcements below still go out.
        if (currentFragment == firstFragment) {
            firstState = newState;
        } else if (currentFragment == secondFragment) {
            secondState = newState;
        }

        announceMinimized(newState == DetailsState.DETAILS_MIN);
        announceMaximized(newState == DetailsState.DETAILS_MAX);
        pendingChange = false;

        // Shows the controls again if onPanelSelected hid a visible control bar at the start of
        // the drag.
        if (savedPlayerVisibility == View.VISIBLE) {
            if (playerView != null) {
                if (windowState == WindowState.MINIMIZED) {
                    playerView.showControlBar(true);
                } else {
                    playerView.showControlsAndDetails(true, false);
                }
            }
        }
        savedPlayerVisibility = View.INVISIBLE;

        // Runs last, so a slot that is still maximized hides the content that earlier steps may
        // have shown.
        if (hasMaximizedDetails()) {
            activity.hideContentView();
            activity.setSecondaryTabsVisible(false);
        }
    }

    @Override
    public void onPanelAdded(PlayerPagerFragment startingFragment) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "startPlayer");
        }

        // Iterates the map's values, so a listener removed with removeListener no longer hears the
        // start.
        for (DetailsListener d : listeners.values()) {
            if (d != null) {
                d.onPlayerStart();
            }
        }
    }

    public void onPlayerStopped(PlayerPagerFragment stoppingFragment) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "stopPlayer");
        }

        for (DetailsListener d : listeners.values()) {
            if (d != null) {
                d.onPlayerStop();
            }
        }
    }

    private void announceMinimized(boolean minimized) {
        DebugLog.logDebug(TAG, "announceMinimized");
        for (DetailsListener d : listeners.values()) {
            if (d != null) {
                d.onMinimizedChanged(minimized);
            }
        }
    }

    private void announceMaximized(boolean maximized) {
        DebugLog.logDebug(TAG, "announceMaximized");
        for (DetailsListener d : listeners.values()) {
            if (d != null) {
                d.onMaximizedChanged(maximized);
            }
        }
    }

    private void notifyFragmentClosed(MvpFragment fragment) {
        if (listeners != null) {
            for (DetailsListener d : listeners.values()) {
                if (d != null) {
                    d.onDetailsClosed(fragment);
                }
            }
        }
    }

    /**
     * Returns 0 for slot one, 1 for slot two and -1 for none; if both were minimized, slot one
     * would win.
     */
    public int getMinimizedIndex() {
        return (firstState == DetailsState.DETAILS_MIN) ? 0 : (secondState == DetailsState.DETAILS_MIN) ? 1 : -1;
    }

    public int getOtherMinimizedIndex() {
        // XOR swaps 0 and 1: slot one minimized gives 1 and slot two gives 0. With no minimized
        // slot the check returns 0 without the XOR, which would otherwise turn -1 into -2.
        return hasMinimizedDetails() ? (getMinimizedIndex() ^ 1) : 0;
    }

    @Override
    public void onPanelRemoved(PlayerPagerFragment stoppingFragment) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "onGlobalLayout");
        }

        // Posted to the main looper 200 ms later, so the holder is raised only after the removal
        // that triggered this callback has returned.
        handler.postDelayed(() ->
                        bringMinimizedFrameToFront()
                , 200);
    }

    @Override
    public void onPanelSelected(PlayerPagerFragment childFragment) {
        if (!pendingChange) {
            pendingChange = true;
            if (playerView != null) {
                savedPlayerVisibility = playerView.isControlBarVisible() ? View.VISIBLE : View.INVISIBLE;
                playerView.showControlBar(false);
            }
        }

        if (childFragment == firstFragment) {
            firstState = DetailsState.DETAILS_MOVING;
        } else if (childFragment == secondFragment) {
            secondState = DetailsState.DETAILS_MOVING;
        }
        if (!areBothDetailsOpen()) {
            activity.showContentView();
        }
    }

    @Override
    public void onRefresh() {
        if ((firstState == DetailsState.DETAILS_MIN) || (firstState == DetailsState.DETAILS_MOVING)) {
            deleteFirstFragment();
        } else if ((secondState == DetailsState.DETAILS_MIN) || (secondState == DetailsState.DETAILS_MOVING)) {
            deleteSecondFragment();
        }
    }

    /**
     * Type 0 gives ChannelPagerFragment, 1 ProgramsViewPagerFragment, 2 MediaPagerFragment, 3
     * PlayerViewPagerFragment and 4 MediaAnd360ViewPagerFragment; any other value returns null.
     */
    private MvpFragment createDetailsFragment(int type) {
        MvpFragment aFragment = null;
        switch (type) {
            case 0:
                aFragment = new ChannelPagerFragment();
                break;
            case 1:
                aFragment = new ProgramsViewPagerFragment();
                break;
            case 2:
                aFragment = new MediaPagerFragment();
                break;
            case 3:
                aFragment = new PlayerViewPagerFragment();
                break;
            case 4:
                aFragment = new MediaAnd360ViewPagerFragment();
                break;
            default:
                break;
        }

        return aFragment;
    }

    /**
     * Id 2 gives 0, 3 the media controls and 5 the EPG controls; every other id, including the 0
     * that most callers pass, gives the program controls.
     */
    private int getControlsLayout(int layoutResId) {
        int layout = R.layout.player_program_controls;
        switch (layoutResId) {
            case 2:
                layout = 0;
                break;
            case 3:
                layout = R.layout.player_media_controls;
                break;
            case 5:
                layout = R.layout.player_program_epg_controls;
                break;
        }
        return layout;
    }

    /** A details slot holds the shared player. */
    public boolean isPlayerShown() {
        // playerView is kept after destroyPlayer, so this depends mostly on whether a slot is
        // recorded as owner.
        return !playerOwnerId.equals("") && (playerView != null);
    }

    /** The shared player fills the screen: a shown player on a phone in landscape. */
    public boolean isFullscreen() {
        return isPlayerShown() && isPlayerLandscapeAllowed();
    }

    /** The slot of the given pager owns the player; any other value (null) leaves it to none. */
    public void setPlayerFragment(PlayerPagerFragment fragment) {
        playerOwnerId = (fragment != null && fragment == firstFragment) ? "DETAILS_FRAGMENT_1"
                : (fragment != null && fragment == secondFragment) ? "DETAILS_FRAGMENT_2" : "";
    }

    /** Shows the pages hideDetails(true) hid. */
    public void showDetails() {
        // Null slot fragments and pages whose view is not yet created are skipped.
        for (MvpFragment fragment : new MvpFragment[]{firstFragment, secondFragment}) {
            if ((fragment != null) && (fragment.getView() != null)) {
                fragment.getView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Without force, only pages that are not minimized or moving are hidden, so the small panel or
     * the page being dragged stays visible; with force both slots' pages are hidden.
     */
    public void hideDetails(Boolean force) {
        if ((firstFragment != null) && (force || ((firstState != DetailsState.DETAILS_MIN) && (firstState != DetailsState.DETAILS_MOVING)))) {
            View view = firstFragment.getView();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        if ((secondFragment != null) && (force || ((secondState != DetailsState.DETAILS_MIN) && (secondState != DetailsState.DETAILS_MOVING)))) {
            View view = secondFragment.getView();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
}
