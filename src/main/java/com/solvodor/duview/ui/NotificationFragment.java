/*
 * Shows stored notification statuses as a swipe-to-dismiss list, newest first, and keeps that list
 * and the stored statuses in step. onCreateView registers the fragment as an observer of the guide
 * settings status list. loadNotifications turns each stored JSON status into a NotificationItem
 * and reverses the result, and refreshList builds a fresh adapter over that in-memory list. Swipe,
 * tap, clear-all and dialog actions change both the in-memory list and the stored statuses, save
 * the store and call refreshList again. storedIndex maps a displayed position back to a stored
 * index for the positional writes, and store changes reaching onDataChanged trigger a full reload.
 */
package com.solvodor.duview.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.FontCache;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeCallbacks;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeToDeleteRecycleView;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeViewHolder;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;

/**
 * Serves as its own cell listener for the row adapter and as the click listener for the header
 * action and the recycler view.
 */
public class NotificationFragment extends WatchNowFragment implements View.OnClickListener, CellListener {

    public static boolean debugLogging = DebugLog.debugLogging;

    ViewHelper viewHelper;

    private SwipeToDeleteRecycleView recyclerView;
    private MvpRecyclerAdapter adapter;
    /**
     * Displayed items in display order, the reverse of the stored order; positions from the
     * adapter and the swipe callbacks index into this list.
     */
    private ItemList<NotificationItem> notifications = new ItemList<>(NotificationItem.class);
    /**
     * Store whose guide settings StatusList holds the persisted notifications as JSON strings; it
     * is replaced by each reloadNotifications.
     */
    private AuthData notificationStore;
    /**
     * Blocks a second dismissal while one swipe is in progress: it is set at swipe start and
     * cleared at swipe end and when refreshList finds items.
     */
    private boolean dismissing = false;

    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (debugLogging)
            DebugLog.logDebugValue("NotificationFragment", this, "onCreateView");
        View view = inflateContent(R.layout.fragment_circular_swipe_list_view, container, inflater);
        viewHelper = getContentHolder();
        setHasOptionsMenu(true);
        // At this point adapter still holds whatever the previous refreshList left, null on a
        // first creation, so onUiPrepared switches the activity loading flag off in that case.
        onUiPrepared();
        getNavigator().restart();
        notificationStore = AuthData.loadCurrent();
        // Registration is undone in onDestroy; while registered, store changes arrive in
        // onDataChanged.
        notificationStore.getGuideSettings().addObserver(this);

        // loadNotifications appends to the current list, so it must be emptied first or items
        // would be doubled.
        notifications.clearItems();
        loadNotifications(notificationStore.getGuideSettings());

        viewHelper.setText2(R.id.view_title, "Recent");
        viewHelper.setOnClickListeners(this, new int[]{R.id.view_action});

        recyclerView = (SwipeToDeleteRecycleView) viewHelper.findView(R.id.items_pagedlist);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setClickListener(this);
        // canDismiss reads the dismissing flag, so a swipe that starts while another is still
        // running is refused until onSwipeEnd or a refreshList resets it.
        recyclerView.setDismissCallback(new SwipeCallbacks.DismissCallback() {
            @Override
            public boolean canDismiss(int i) {
                return !dismissing;
            }

            @Override
            public void onSwipeStart(SwipeViewHolder swipeViewHolder, int i) {
                dismissing = true;
            }

            @Override
            public void onDismiss(SwipeViewHolder swipeViewHolder, int i) {
                deleteNotification(i);
            }

            @Override
            public void onSwipeEnd(SwipeViewHolder swipeViewHolder, int i) {
                dismissing = false;
            }
        });

        if (getActivity() != null)
            refreshList();

        return view;
    }

    @Override
    public void onDestroy() {
        notificationStore.getGuideSettings().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the adapter from scratch on every call rather than updating the existing one, then
     * toggles between the empty message and the list.
     */
    public void refreshList() {
        adapter = new MvpRecyclerAdapter(String.class, this);
        adapter.setUserData(getContentHolder());
        adapter.setSizes(R.id.body_view, R.id.item_title);
        adapter.setPosition(notifications.size());
        recyclerView.setAdapter(adapter);
        // With no items, the empty message is shown and both the list and the loading spinner are
        // hidden.
        if (adapter.isEmpty()) {
            getNavigator().setLoading(false);
            String emptyMessage = MainApp.getAppResources().getString(R.string.notification_empty_list);
            getContentHolder().setText2(R.id.no_elements, emptyMessage);
            getContentHolder().setVisibility(R.id.no_elements, View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        } else {
            // Clearing the flag here lets a new swipe start after a delete, even if onSwipeEnd was
            // not delivered for the removed row.
            dismissing = false;
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null && !mainActivity.getLifecycleHelper().isBusy()) {
                mainActivity.setLoading(true);
            }
            recyclerView.setVisibility(View.VISIBLE);
            getContentHolder().setVisibility(R.id.no_elements, View.GONE);
        }
    }

    /**
     * Deletes one displayed notification from memory and from storage, saves and redraws the list.
     */
    private void deleteNotification(int position) {
        try {
            // The in-memory item goes first; storedIndex still finds the stored status because
            // storage is not touched until the next step.
            notifications.remove(position);
            // Stored statuses are in reverse order of the displayed list
            StatusList notifications = notificationStore.getGuideSettings();
            // storedIndex maps the display index onto stored order, skipping statuses that are
            // not displayed. Stored [A,B,C] displays as [C,B,A]; deleting display 0 gives
            // stored [A,B].
            notifications.removeStatusAt(storedIndex(notifications, position));
            notificationStore.saveGuideSettings();
            if (getActivity() != null)
                refreshList();
        } catch (Exception e) {
            // Any exception is only logged, and the save and refresh after it are skipped.
            DebugLog.logDebug("NotificationFragment", e.getMessage());
        }
    }

    /**
     * Taps on a row's body or title mark the item viewed, persist that flag and route to the page
     * the item points at.
     */
    @Override
    public void onItemClick(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder) {
        switch (view.getId()) {
            case R.id.body_view:
            case R.id.item_title:
                NotificationItem item;
                // Display index again; storedIndex maps it so the viewed flag is written into
                // stored order.
                int position = mvpViewHolder.getPosition();
                item = notifications.getItem(position);
                // The viewed flag picks the title font in onItemChanged on the next bind.
                item.setViewed(true);
                try {
                    StatusList notifications = notificationStore.getGuideSettings();
                    notifications.setStatus(storedIndex(notifications, position), item.toJson());
                    notificationStore.saveGuideSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no channel and no media id the item goes to a menu page, and only if it
                // names one. With a media id but no channel it opens a VOD page. Any channel id
                // opens a program page.
                if (item.getChannelId().isEmpty() && item.getMediaId().isEmpty()) {
                    if (!item.getMenuName().isEmpty()) {
                        DeepLinkRouter.INSTANCE.gotoMenuPage(item);
                    }
                } else if (item.getChannelId().isEmpty()) {
                    DeepLinkRouter.INSTANCE.gotoVodPage(item);
                } else {
                    DeepLinkRouter.INSTANCE.prepareProgramPage(item);
                }
                break;
        }
    }

    /**
     * Walks stored statuses from last to first, counting only the ones loadNotifications would
     * show, and returns the stored index of the entry at the given display position, or -1 if
     * there is none. Example: stored [A, X, B] where X has no menu name; position 1 gives i=2 for
     * B (shown 0), skips X, then i=0 for A (shown 1), so 0 is returned.
     */
    private int storedIndex(StatusList statuses, int position) {
        int shown = -1;
        for (int i = statuses.getCount() - 1; i >= 0; i--) {
            String jsonStatus = statuses.getStatus(i);
            if (jsonStatus != null && new NotificationItem(jsonStatus).getMenuName() != null
                    && ++shown == position)
                return i;
        }
        return -1;
    }

    @Override
    public boolean onItemTouch(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Binds one row: hides the loading indicator, chooses the title font by the viewed flag and
     * sets the alert text.
     */
    @Override
    public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder mvpViewHolder, int position) {
        NotificationItem item = notifications.getItem(position);
        getContentHolder().setVisibility(R.id.item_loading, View.GONE);

        Typeface typeface;
        // One font file is used for viewed items and another for unviewed ones, so the two read
        // differently in the list.
        if (item.isViewed()) {
            typeface = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", getContext());
        } else {
            typeface = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Rg.ttf", getContext());
        }

        ((TextView) mvpViewHolder.findView(R.id.item_title)).setTypeface(typeface);

        TextView title = (TextView) mvpViewHolder.findView(R.id.item_title);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setSingleLine(true);
        title.setMarqueeRepeatLimit(5);
        // Android runs a marquee only on a selected or focused view, so selecting the title starts
        // the scroll of a long alert, repeated up to 5 times.
        title.setSelected(true);
        title.setText(item.getAlert());

    }

    @Override
    public void onItemSelected(CellAdapter cellAdapter, int i) {

    }

    @Override
    public int itemViewType(CellAdapter cellAdapter, int i) {
        // Every row uses the same layout, whatever its position.
        return R.layout.notification_row;
    }

    @Override
    public void onClick(View v) {
        // The header action clears everything without confirmation; other clicks go to the
        // superclass.
        switch (v.getId()) {
            case R.id.view_action:
                notifications.clearItems();
                // This path saves through the status list itself, while the other delete paths
                // call saveGuideSettings on the store.
                notificationStore.getGuideSettings().clearStatuses().saveToPreferences();
                if (getActivity() != null) {
                    refreshList();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Reads stored statuses oldest first, skips null JSON and items without a menu name, and drops
     * expired reminders. It then reverses the collected items so the newest stored status is shown
     * first.
     */
    public void loadNotifications(StatusList newListStatus) {
        DebugLog.logDebug("NotificationFragment", "processString");

        // The loading spinner is hidden as soon as any status exists, before the items are parsed.
        if (newListStatus.hasStatuses()) {
            getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        }

        for (int i = 0; i < newListStatus.getCount(); i++) {
            String jsonStatus = newListStatus.getStatus(i);
            if (jsonStatus != null)
            {
                NotificationItem notification = new NotificationItem(jsonStatus);
                // This filter must stay the same as the one in storedIndex, or display positions
                // would map to the wrong stored entries.
                if (notification.getMenuName() != null) {
                    if (notification.getMenuName().equals("Reminders")) {
                        // Reminders older than 20 minutes are dropped from storage
                        if (notification.getPushTime() > System.currentTimeMillis() - 1200000)
                            notifications.add(notification);
                        else {
                            newListStatus.removeStatusAt(i);
                            // Removing shifts the next status into index i, so the index is
                            // stepped back to read that slot again. For example, if the reminder
                            // at 2 of [A, B, R, C] is removed, C moves to 2 and is read next.
                            i--;
                        }
                    } else {
                        notifications.add(notification);
                    }
                }
            }
        }

        // Reversal example: collected [A, B, C] becomes [C, B, A]; the old list is then cleared
        // and replaced.
        ItemList<NotificationItem> newList = new ItemList<NotificationItem>(NotificationItem.class);
        for (int i = notifications.size() - 1; i >= 0; i--) {
            newList.add(notifications.getItem(i));
        }

        notifications.clearItems();
        notifications = newList;
    }

    /**
     * The rebuild is posted through mainHandler, so it runs later as a queued task rather than
     * inside the caller.
     */
    public void reloadNotifications() {
        this.mainHandler.post(() -> {
            this.notifications.clearItems();
            // Loads the store again so the list is built from the current saved statuses, not from
            // the earlier instance.
            this.notificationStore = AuthData.loadCurrent();
            this.loadNotifications(this.notificationStore.getGuideSettings());
            if (this.getActivity() != null) {
                this.refreshList();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.grid_delete:
                String title = MainApp.getAppResources().getString(R.string.delete_notification_title);
                String message = MainApp.getAppResources().getString(R.string.delete_notification_message);
                // The last argument is a different dialog tag for anonymous and signed-in users.
                showDialog(title, message, "DIALOG_TYPE_DELETE", AuthData.loadCurrent().getAnonymous() ? "AnonymousTabFragment" : "LoggedSettingsTabFragment");
                break;
        }
        // The superclass handler runs for every menu item, including after the delete dialog is
        // shown.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the delete confirmation: a missing or zero button id or a missing dialog type is
     * passed to the superclass, and the positive button clears memory and storage.
     */
    @Override
    public void onResult(String dialogFrag, Bundle result) {
        // Bundle.getInt returns 0 when the key is absent, so a result without a button id takes
        // the first branch.
        int buttonId = result.getInt("RETURN_STATE");
        if (buttonId == 0) {
            super.onResult(dialogFrag, result);
            return;
        }
        String tag = result.getString("DIALOG_TYPE");
        if (tag == null) {
            super.onResult(dialogFrag, result);
            return;
        }
        switch (buttonId) {
            case R.id.item_button_pozitive:
                notifications.clearItems();
                notificationStore.getGuideSettings().clearStatuses();
                notificationStore.saveGuideSettings();
                if (getActivity() != null) {
                    refreshList();
                }
                break;
        }
    }

    /**
     * Sets up the activity chrome for the notification screen; this is skipped when there is no
     * activity or its lifecycle helper reports busy.
     */
    @Override
    public void onUiPrepared() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null || mainActivity.getLifecycleHelper().isBusy())
            return;
        mainActivity.setTimerEnabled(true);
        mainActivity.setNightModeValue(0);
        mainActivity.setHidden(true);
        mainActivity.clearBackStack();
        mainActivity.showMessage(MyStuffFragment2.NOTIFICATION_TITLE);
        mainActivity.setOffline(false);
        // The loading flag is on only when an adapter exists and holds items.
        if (adapter == null || adapter.isEmpty())
            mainActivity.setLoading(false);
        else
            mainActivity.setLoading(true);
    }

    @Override
    protected void onDataChanged(Observable observable, Object data) {
        super.onDataChanged(observable, data);
        reloadNotifications();
    }

    @Override
    public void onItemClickId(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder, int i) {
        // Id-based click and touch events are forwarded to CellEventDispatcher with this fragment
        // as the listener.
        CellEventDispatcher.dispatchClickId(this, cellAdapter, view, mvpViewHolder, i);
    }

    @Override
    public boolean onItemTouchId(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder, MotionEvent motionEvent, int i) {
        return CellEventDispatcher.dispatchTouchId(this, cellAdapter, view, mvpViewHolder, motionEvent, i);
    }
}
