/*
 * Drives the drag gesture that shrinks a ViewPager's player page from its full layout into a small
 * docked window near the bottom right of the screen, or swipes the docked window away. initDimens
 * computes screen-wide sizes into static rects; initRects, called on attach or lazily on the first
 * touch, derives the docked rect and travel distances per instance. onPlayerTouch sends vertical
 * moves to resizePlayer and horizontal ones on a docked window to movePlayerToClosing, and on
 * release snaps to the full or docked state. Every position is held as two rects, pagerRect for
 * the page's root view and frameRect for its paralaxed frame, which applyLayout turns into layout
 * params. State changes are reported to the host fragment, the activity's secondary tabs and an
 * optional WindowListener.
 */
package com.solvodor.duview.ui.common;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;

public class PlayerViewPagerMinHelper {
    /**
     * Static and shared by every instance; initDimens fills them, and initRects reads fullRect and
     * screenRect, so initDimens must run first.
     */
    private static float marginRight;
    private static float marginBottom;
    private static float minimizedHeight;
    private static float closeThreshold;
    private static Rect screenRect;
    private static Rect fullRect;
    /**
     * Replaced in initRects by the width-to-height ratio of fullRect; the 16:9 value only holds
     * until then.
     */
    private float aspectRatio = 16f / 9f;
    /**
     * Opacity of the detail, second and button views: 1 in the full layout, 0 once docked, lowered
     * by each resize step's fraction in between.
     */
    private float alpha = 1f;
    /**
     * Pixels the root view's top travels from the full layout to the docked one; the divisor that
     * turns drag pixels into a fraction.
     */
    private float maxDy = 0;
    private float leftOffset = 0;
    private View rootView;
    private MvpViewPager pager;

    private PlayerPagerFragment host;
    private MainActivity activity;

    private Rect minimizedRect;
    private int rightOffset;
    private View detailsView;
    private View secondView;
    private View buttonsView;
    private View programDetailsView;
    private View extraView;
    private Boolean minimized = false;
    /**
     * Docked state at the end of the previous gesture, so the release handler can tell whether a
     * drag changed it.
     */
    private Boolean wasMinimized = false;
    private Boolean closing = false;
    private int minHeight;
    private int bigHeight;
    private int minWidth;
    private int bigWidth;
    private int maxDHeight;
    private int maxDWidth;
    private Point downPoint = new Point();
    private Point lastPoint = new Point();
    private boolean dragging = false;
    /**
     * Accumulated fraction of the full-to-docked travel, 0 full and 1 docked; saved and restored
     * with the instance state.
     */
    private float totalDy = 0;
    private WindowListener listener = null;
    /**
     * Frame width halfway between full and docked; on release a narrower frame docks and a wider
     * one returns to full.
     */
    private int snapWidth;
    private boolean pendingMinimize = false;
    private boolean pendingRestore = false;
    private MvpViewHolder viewHolder;
    /**
     * Action of the latest touch event; snapToMin reads it to tell a release (UP or CANCEL) from a
     * snap that happens mid-drag.
     */
    private int pagerState = MotionEvent.ACTION_MOVE;
    private android.support.v4.view.ViewPager.OnPageChangeListener pageListener = new android.support.v4.view.ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (minimized) {
                fixPagerViews();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * pagerRect holds the root view's size and margins in its parent; frameRect holds the
     * paralaxed frame's size and left margin inside the root view.
     */
    private Rect pagerRect;
    private Rect frameRect;

    public PlayerViewPagerMinHelper(MvpViewPager pager, View rootView, MainActivity activity, PlayerPagerFragment host) {
        this.rootView = rootView;
        this.pager = pager;
        this.host = host;
        this.activity = activity;
        this.pager.addOnPageChangeListener(pageListener);
    }

    public static void initDimens(Resources resources) {
        marginBottom = resources.getDimension(R.dimen.player_minimized_margin_bottom);
        marginRight = resources.getDimension(R.dimen.player_minimized_margin_right);
        minimizedHeight = resources.getDimension(R.dimen.player_minimized_height);
        closeThreshold = resources.getDimension(R.dimen.close_player_when_swipe_position);
        fullRect = new Rect();
        fullRect.top = 0;
        fullRect.left = 0;
        fullRect.bottom = (int) resources.getDimension(R.dimen.media_details_image_height);
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        // On a landscape tablet the full frame spans only the detail image width; otherwise it
        // spans the whole screen width, which the pager area always does.
        if (MainApp.isTablet() && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullRect.right = (int) resources.getDimension(R.dimen.media_details_image_width);
        } else {
            fullRect.right = screenWidth;
        }
        screenRect = new Rect();
        screenRect.top = 0;
        screenRect.left = 0;
        // The usable area stops above the main tab bar, so the docked window's bottom ends
        // marginBottom above it.
        screenRect.bottom = (int) (resources.getDisplayMetrics().heightPixels - resources.getDimension(R.dimen.main_tab_height));
        screenRect.right = screenWidth;
    }

    /**
     * Returns false and changes nothing while the root view has no paralaxed frame; otherwise sets
     * the docked rect, travel distances and starting rects.
     */
    public boolean initRects() {
        boolean result = false;
        if (rootView.findViewById(R.id.paralaxed_view_layout) != null) {
            aspectRatio = (float) fullRect.width() / (float) fullRect.height();
            // A non-positive dimension is read as a negative fraction of the full width, e.g. -0.4
            // with a 1080 px frame gives 432 px. The field is static, so the conversion happens
            // once and later instances see the positive value.
            if (minimizedHeight <= 0) {
                minimizedHeight = ((float) fullRect.width()) * -minimizedHeight;
            }
            // The value named minimizedHeight sets the docked frame's horizontal extent and
            // minimizedWidth its vertical one; a 1080x608 full frame gives a ratio near 1.776, so
            // 432 px across docks 243 px tall.
            int minimizedWidth = (int) (minimizedHeight * (1.f / aspectRatio));
            minimizedRect = new Rect(fullRect);
            minimizedRect.bottom = minimizedWidth + minimizedRect.top;
            // Anchored marginRight from the screen's right edge, e.g. 1080 - 16 = 1064 right and
            // 1064 - 432 = 632 left.
            minimizedRect.right = (int) (screenRect.right - marginRight);
            minimizedRect.left = (int) (minimizedRect.right - minimizedHeight);
            // Top of the docked window, e.g. usable bottom 1770 - docked height 243 - marginBottom
            // 16 = 1511.
            maxDy = screenRect.bottom - minimizedRect.height() - marginBottom;
            leftOffset = (float) minimizedRect.left - (float) fullRect.left;
            bigWidth = fullRect.width();
            minWidth = minimizedRect.width();
            bigHeight = fullRect.height();
            minHeight = minimizedRect.height();
            maxDWidth = bigWidth - minWidth;
            maxDHeight = bigHeight - minHeight;
            rightOffset = minimizedRect.right - fullRect.right;
            // Example: (1080 + 432) / 2 = 756.
            snapWidth = (bigWidth + minWidth) / 2;
            // A restore wins over a pending dock; the rects start empty and are rebuilt here only
            // when the saved state was docked, and the flag is cleared either way.
            if (pendingRestore) {
                pagerRect = new Rect();
                frameRect = new Rect();
                if (minimized) {
                    prepareMinimized();
                }
                pendingRestore = false;
            } else if (pendingMinimize) {
                pagerRect = new Rect();
                frameRect = new Rect();
                // Cleared before docking so getPendingAction returns null and a later initRects
                // call does not dock again.
                pendingMinimize = false;
                prepareMinimized();
            } else {
                pagerRect = new Rect(screenRect);//Always start on full
                frameRect = new Rect(fullRect);//Always start on full
            }
            result = true;
        }
        return result;
    }


    /**
     * Stores the docked flag and drag fraction under the keys restoreState reads.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean("PLAYER_MIN_MINIMIZED", minimized);
        bundle.putFloat("PLAYER_MIN_CURRENT_DY", totalDy);
    }

    /**
     * After this the pager and root view are null, so no touch or layout call may follow.
     */
    public void release() {
        pager.removeOnPageChangeListener(pageListener);
        rootView = null;
        pager = null;
        host = null;
        activity = null;
        detailsView = null;
        secondView = null;
        buttonsView = null;
        programDetailsView = null;
        extraView = null;
    }


    /**
     * A null bundle is ignored; otherwise the values take effect on the next initRects through
     * pendingRestore, and a missing fraction defaults to 1, the docked value.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            minimized = bundle.getBoolean("PLAYER_MIN_MINIMIZED", false);
            totalDy = bundle.getFloat("PLAYER_MIN_CURRENT_DY", 1);
            pendingRestore = true;
        }
    }

    public boolean isMinimized() {
        return minimized;
    }

    public WindowListener getListener() {
        return listener;
    }

    public void notifyPanelRemoved(PlayerPagerFragment panel) {
        if (listener != null) {
            listener.onPanelRemoved(panel);
        }
    }

    /** The page opens to play while other details are maximized: it docks minimized on its first layout. */
    public void prepareAutoPlay() {
        pendingMinimize = true;
    }

    /**
     * Cancels a dock asked for by prepareAutoPlay that initRects has not applied yet.
     */
    public void clearPendingMinimize() {
        pendingMinimize = false;
    }

    /** A step the page left for its first measured layout; attachFragment runs it. */
    public interface PendingAction {
        void execute(PlayerPagerFragment fragment);
    }

    /** The dock asked for by prepareAutoPlay while the frame is not laid out yet, else null. */
    public PendingAction getPendingAction() {
        return pendingMinimize ? this::attachFragment : null;
    }

    /** Binds the page as host and lays out its frame; a pending dock is applied once the frame exists. */
    public void attachFragment(PlayerPagerFragment fragment) {
        // initRects does nothing while the paralaxed frame is absent, so a pending dock stays
        // pending until a later call finds it.
        host = fragment;
        initRects();
    }

    /**
     * If we are swiping the minimized player horizontally to get rid of it
     *
     * @param deltaX distance on x
     */
    private void movePlayerToClosing(float deltaX) {
        DebugLog.logDebug("PlayerViewPagerMinHelper", "::movePlayerToClosing mFrameMinimizeRect:" + minimizedRect.left + "  mDetailsCurrentPagerRect" + pagerRect.left);
        // The root view moves only while its left edge stays at or left of the docked left edge:
        // from 632, deltaX -50 gives 582, while deltaX +10 would give 642 and is ignored.
        if (pagerRect.left + deltaX <= minimizedRect.left) {
            // Both edges shift together, so the width stays the same.
            pagerRect.left = (int) (pagerRect.left + deltaX);
            pagerRect.right = (int) (pagerRect.right + deltaX);
            DebugLog.logDebug("PlayerViewPagerMinHelper", "::movePlayerToClosing moving with deltaX = " + deltaX + " final value: " + pagerRect.left);
            applyLayout();
        }
    }

    /**
     * Resizes the player frame and moves the pager following a vertical drag
     *
     * @param dy vertical distance since the last move event
     */
    private void resizePlayer(int dy) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("PlayerViewPagerMinHelper", " resize player to  " + dy + " maxDWidth = " + maxDWidth + " maxDy = " + maxDy + " top : " + frameRect.top + "  left : " + frameRect.left);
        }
        // Drag pixels become a fraction of the travel, e.g. dy 151 over maxDy 1511 is 0.1; totalDy
        // sums these fractions across move events.
        float dyProc = (float) dy / maxDy;
        totalDy += dyProc;
        float currentDW = ((float) maxDWidth) * dyProc;
        float currentDY = maxDy * dyProc;
        // A step that would carry the root view's top to the docked position or past it ends in
        // the docked layout; reaching the top or above ends it in the full layout.
        if ((pagerRect.top + currentDY) >= maxDy) {
            //snap to min
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("PlayerViewPagerMinHelper", " exit player too small go to small");
            }
            snapToMin();
        } else if ((pagerRect.top + currentDY) <= 0) {
            //snap to max
            snapToMax();
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("PlayerViewPagerMinHelper", " exit player too big go to big");
            }
        } else {
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("PlayerViewPagerMinHelper", " calculate new position");
            }
            // Sizes follow the accumulated fraction, not the step: totalDy 0.1 gives 1080 - 648 *
            // 0.1 = 1015 wide and 608 - 365 * 0.1 = 571 tall with the sample sizes.
            float currentWidth = ((float) bigWidth) - (((float) maxDWidth) * totalDy);
            float currentHeight = ((float) bigHeight) - (((float) maxDHeight) * totalDy);
            frameRect.bottom = (int) (frameRect.top + currentHeight);
            // The frame slides right by the same fraction of leftOffset, e.g. 632 * 0.1 = 63 px,
            // reaching the docked left edge as totalDy reaches 1; the int casts truncate each step
            // and the snap methods restore exact values.
            frameRect.left = (int) (frameRect.left + leftOffset * dyProc);

            frameRect.right = (int) (frameRect.left + currentWidth);

            if (DebugLog.debugLogging) {
                DebugLog.logDebug("PlayerViewPagerMinHelper", " ------------------------------");
                DebugLog.logDebug("PlayerViewPagerMinHelper", " currentWidth = " + currentWidth);
                DebugLog.logDebug("PlayerViewPagerMinHelper", " currentHeight = " + currentHeight);
                DebugLog.logDebug("PlayerViewPagerMinHelper", " currentDy = " + totalDy);
                DebugLog.logDebug("PlayerViewPagerMinHelper", " left = " + frameRect.left);
            }
            // During a drag the root view keeps the full screen width and bottom and only its top
            // follows the finger.
            pagerRect.top = (int) (pagerRect.top + currentDY);
            pagerRect.left = 0;
            pagerRect.right = screenRect.right;
            pagerRect.bottom = screenRect.bottom;
            // Fading by the same fraction takes the details from opaque at full size to
            // transparent at the docked size.
            alpha -= dyProc;
            // programDetailsView must already have been found on ACTION_DOWN or in
            // prepareMinimized before any resize step.
            programDetailsView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.transparent));
            if (detailsView != null) {
                detailsView.setAlpha(alpha);
            }
            if (secondView != null) {
                secondView.setAlpha(alpha);
            }
            if (buttonsView != null) {
                buttonsView.setAlpha(alpha);
            }

            rootView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        }
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("PlayerViewPagerMinHelper", " after calculation : alpha:" + alpha + " dy_proc : " + dyProc + " currentDW = " + currentDW + " currentDY = " + currentDY + " new top : " + frameRect.top + " new left : " + frameRect.left);
        }
        applyLayout();
    }

    private void applyLayout() {
        View paralaxed_view_layout;
        // After a touch the frame is looked up in that page's view holder; before any touch it
        // comes from the root view.
        if (viewHolder != null) {
            paralaxed_view_layout = viewHolder.findView(R.id.paralaxed_view_layout);
        } else {
            paralaxed_view_layout = rootView.findViewById(R.id.paralaxed_view_layout);
        }

        // Fresh RelativeLayout params replace the previous ones, so layout rules the views had no
        // longer apply; the frame gets only a left margin because its vertical position follows
        // the root view's top margin.
        RelativeLayout.LayoutParams paralaxLayoutParams = new RelativeLayout.LayoutParams(frameRect.width(), frameRect.height());
        paralaxLayoutParams.setMargins(frameRect.left, 0, 0, 0);
        paralaxed_view_layout.setLayoutParams(paralaxLayoutParams);

        RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(pagerRect.width(), pagerRect.height());
        pagerLayoutParams.setMargins(pagerRect.left, pagerRect.top, 0, 0);
        rootView.setLayoutParams(pagerLayoutParams);
        // Every layout pass is reported to the listener as a panel selection.
        notifyLayout();
    }

    private void snapPlayer() {
        if (closing) {
            DebugLog.logDebug("PlayerViewPagerMinHelper", "::snapPlayer closing so snaping to min");
            snapToMin();
        } else {
            // With snapWidth 756 a 700 px frame docks, and an 800 px frame returns to full and
            // refreshes the host's counter.
            if (frameRect.width() < snapWidth) {
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug("PlayerViewPagerMinHelper", " esnaping to small");
                }
                snapToMin();
            } else {
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug("PlayerViewPagerMinHelper", " snaping to big");
                }
                snapToMax();
                host.updateCounter();
            }
        }
        applyLayout();
        notifyStateChanged();
    }

    private void snapToMin() {
        pagerRect.top = (int) maxDy;
        // On release, or from prepareMinimized, the root view starts at minimizedRect.left with
        // the frame at its left edge and the view as tall as the docked frame; mid-drag the root
        // view stays full width and the frame carries the docked offset, matching what
        // resizePlayer keeps.
        if (pagerState == MotionEvent.ACTION_UP || pagerState == MotionEvent.ACTION_CANCEL) {
            pagerRect.left = minimizedRect.left;
            pagerRect.right = screenRect.right;
            frameRect.left = 0;
            pagerRect.bottom = pagerRect.top + minimizedRect.bottom;
        } else {
            frameRect.left = minimizedRect.left;
            pagerRect.left = 0;
        }
        frameRect.bottom = minimizedRect.bottom;
        frameRect.right = minimizedRect.right;
        // Zero alpha and a totalDy of 1 mark the end of the travel, so the next upward drag grows
        // the frame from the docked size.
        alpha = 0;
        minimized = true;
        totalDy = 1;
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("PlayerViewPagerMinHelper", "snapToMin : ");
            DebugLog.logDebug("PlayerViewPagerMinHelper", "    currentFramePos : TOP : " + frameRect.top + " BOTTOM: " + frameRect.bottom + " LEFT:" + frameRect.left + " RIGHT:" + frameRect.right);
            DebugLog.logDebug("PlayerViewPagerMinHelper", "    currentPagerPos : TOP : " + pagerRect.top + " BOTTOM: " + pagerRect.bottom + " LEFT:" + pagerRect.left + " RIGHT:" + pagerRect.right);
        }
        host.setPlayerVisible(true);
    }

    /**
     * Returns both rects to the full layout and undoes the fade at once; frameRect.top is never
     * changed elsewhere, so it is not reset.
     */
    private void snapToMax() {
        pagerRect.top = screenRect.top;
        pagerRect.left = 0;
        pagerRect.right = screenRect.right;
        pagerRect.bottom = screenRect.bottom;
        frameRect.bottom = fullRect.bottom;
        frameRect.left = fullRect.left;
        frameRect.right = fullRect.right;
        alpha = 1;
        minimized = false;
        totalDy = 0;
        if (detailsView != null) {
            detailsView.setAlpha(1);
        }
        if (secondView != null) {
            secondView.setAlpha(1);
        }
        if (buttonsView != null) {
            buttonsView.setAlpha(1);
        }
    }

    /**
     * Returns false without acting only when initDimens has not run; every other event is
     * consumed.
     */
    public boolean onPlayerTouch(MotionEvent event, MvpViewHolder viewHolder) {
        boolean result = true;
        if (screenRect == null || fullRect == null) {
            DebugLog.logDebug("PlayerViewPagerMinHelper", "::onPlayerTouch player touched before the rects have been initialized. Will skip this touch event");
            result = false;
        } else {
            // Instance rects are built on the first touch when no earlier attach built them.
            if (pagerRect == null || frameRect == null || minimizedRect == null) {
                initRects();
            }
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("PlayerViewPagerMinHelper", "playerTouch action type: " + event.getAction() + " start");
            }
            this.viewHolder = viewHolder;
            // Recorded before dispatch so snapToMin, reached from this event, sees whether the
            // finger is still down.
            pagerState = event.getAction();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Views come from the touched page's holder, since the pager's pages use the
                    // same view ids.
                    detailsView = viewHolder.findView(R.id.details_content);
                    secondView = viewHolder.findView(R.id.view2);
                    buttonsView = viewHolder.findView(R.id.buttons_layout);
                    programDetailsView = viewHolder.findView(R.id.program_details_container);
                    if (programDetailsView == null) {
                        programDetailsView = viewHolder.findView(R.id.body_view);
                    }
                    // Raw screen coordinates are used because the root view moves under the
                    // finger, which would shift view-relative coordinates.
                    downPoint.x = (int) event.getRawX();
                    downPoint.y = (int) event.getRawY();
                    lastPoint.x = downPoint.x;
                    lastPoint.y = downPoint.y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Parent, pager and scrolling content are asked not to intercept, and paging
                    // is turned off, so the gesture stays with the player while it moves.
                    rootView.getParent().requestDisallowInterceptTouchEvent(true);
                    pager.requestDisallowInterceptTouchEvent(true);
                    pager.setPagingEnabled(false);
                    if (programDetailsView != null) {
                        ((ViewGroup) programDetailsView).requestDisallowInterceptTouchEvent(true);
                    }
                    // A vertical move over 30 px from the down point resizes unless the gesture
                    // became a close swipe; lastPoint advances only when a branch acts, so with
                    // the finger down at y 1600 the first move past the threshold at 1640 resizes
                    // by 40.
                    if (!closing && Math.abs(event.getRawY() - downPoint.y) > 30) {
                        if (!dragging) {
                            if (minimized) {
                                // At rest the docked root view starts at minimizedRect.left with
                                // the frame at 0; resizing moves the root back to 0, so the frame
                                // must take the offset first.
                                frameRect.left = minimizedRect.left;
                            }
                            host.setPlayerVisible(true);
                            dragging = true;
                        }
                        int proposedPlayerHeight = (int) (event.getRawY() - lastPoint.y);
                        resizePlayer(proposedPlayerHeight);
                        lastPoint.x = (int) event.getRawX();
                        lastPoint.y = (int) event.getRawY();
                    } else {
                        // A docked window dragged over 20 px sideways becomes a close swipe, and
                        // closing then blocks the vertical branch for the rest of the gesture.
                        if (minimized && Math.abs(event.getRawX() - downPoint.x) > 20) {
                            closing = true;
                            dragging = true;
                            movePlayerToClosing(event.getRawX() - lastPoint.x);
                            lastPoint.x = (int) event.getRawX();
                            lastPoint.y = (int) event.getRawY();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Boolean donePlayerMinAnimation = false;
                    // The swipe closes the player once the root view's right edge is left of
                    // closeThreshold; otherwise a drag snaps to the nearer state.
                    if (closing && pagerRect.right < closeThreshold) {
                        DebugLog.logDebug("PlayerViewPagerMinHelper", "::movePlayerToClosing got to the end point");
                        notifyClosed();
                        donePlayerMinAnimation = true;
                    }
                    if (!donePlayerMinAnimation && dragging) {
                        snapPlayer();
                    }
                    // Ending in the full layout turns paging back on before the host is told.
                    if (!minimized) {
                        rootView.getParent().requestDisallowInterceptTouchEvent(true);
                        pager.requestDisallowInterceptTouchEvent(true);
                        if (programDetailsView != null) {
                            ((ViewGroup) programDetailsView).requestDisallowInterceptTouchEvent(true);
                        }
                        pager.setPagingEnabled(true);
                        host.setPlayerVisible(false);
                        host.onUiPrepared();
                    }
                    // A tap reports false; a drag reports true only when it changed the docked
                    // state since the previous gesture ended.
                    if (!dragging) {
                        host.updatePlayerState(false);
                    } else {
                        if (minimized != wasMinimized) {
                            host.updatePlayerState(true);
                        }
                    }
                    // Per-gesture flags reset here, so each gesture starts neither dragging nor
                    // closing.
                    wasMinimized = minimized;
                    dragging = false;
                    closing = false;
                    break;
                default:
                    break;
            }
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("PlayerViewPagerMinHelper", "playerTouch action type: " + event.getAction() + " end");
            }
        }
        return result;
    }

    private void notifyStateChanged() {
        // Secondary tabs show only while docked, and are updated only when a listener is set.
        if (listener != null) {
            activity.setSecondaryTabsVisible(minimized);
            if (minimized) {
                listener.onPanelStateChanged(host, WindowListener.WindowState.MINIMIZED);
            } else {
                listener.onPanelStateChanged(host, WindowListener.WindowState.MAXIMIZED);
            }
        }
    }

    private void notifyLayout() {
        if (listener != null) {
            listener.onPanelSelected(host);
        }
    }

    /**
     * A finished close swipe is reported through onRefresh.
     */
    private void notifyClosed() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void setListener(WindowListener listener) {
        this.listener = listener;
    }

    /**
     * Docks without a touch: views come from the root view, and pagerState is forced to CANCEL so
     * snapToMin builds the at-rest docked layout rather than the mid-drag one.
     */
    private void prepareMinimized() {
        detailsView = rootView.findViewById(R.id.details_content);
        secondView = rootView.findViewById(R.id.view2);
        buttonsView = rootView.findViewById(R.id.buttons_layout);
        programDetailsView = rootView.findViewById(R.id.program_details_container);
        if (programDetailsView == null) {
            programDetailsView = rootView.findViewById(R.id.body_view);
        }
        pagerState = MotionEvent.ACTION_CANCEL;
        snapToMin();
        applyLayout();
        notifyStateChanged();

    }

    /**
     * Resize the player view that was displaced by a scroll of the pager
     */
    private void fixPagerViews() {
        // The first child's frame takes the layout params of the last child's frame, and the first
        // child's detail views become opaque again; nothing happens while the pager has no
        // children.
        View rightPage = pager.getChildAt(0);
        View leftPage = pager.getChildAt(pager.getChildCount() - 1);
        if (rightPage != null && leftPage != null) {
            View rightSlide = rightPage.findViewById(R.id.paralaxed_view_layout);
            View leftSlide = leftPage.findViewById(R.id.paralaxed_view_layout);
            if (rightSlide != null && leftSlide != null) {
                rightSlide.setLayoutParams(leftSlide.getLayoutParams());
            }
            View details = rightPage.findViewById(R.id.details_content);
            View second = rightPage.findViewById(R.id.view2);
            View buttons = rightPage.findViewById(R.id.buttons_layout);
            if (details != null) {
                details.setAlpha(1);
            }
            if (second != null) {
                second.setAlpha(1);
            }
            if (buttons != null) {
                buttons.setAlpha(1);
            }
        }
    }
}
