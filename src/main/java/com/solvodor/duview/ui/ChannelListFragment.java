/*
 * Shows the list of TV channels and lets the user lock or unlock them, either one row at a time or
 * all at once. loadChannels sets up the recycler, then either reuses the channel page cached under
 * channelsFeedKey or starts a TaskGetTvChannels request whose result comes back through onResult.
 * Both paths end in bindChannelList, which marks each channel from the current AuthData locked set
 * on a computation thread and attaches the adapter on the main thread. Rows are drawn in
 * onItemChanged and toggled in onItemClick, while selectedCount decides whether the activity's
 * page-number view offers select-all or deselect-all. The fragment sets itself as that view's
 * click listener in onCreateView and clears it in onDestroyView.
 */
package com.solvodor.duview.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Set;
import java.util.concurrent.Callable;

public class ChannelListFragment extends WatchNowFragment implements View.OnClickListener,
                                                                     ResultListener,
                                                                     CellListener {

    /**
     * Cache holder for the channel page; onResult replaces it with the holder looked up again
     * under the same key.
     */
    private MvpObject2 channelCache;
    public static boolean debugLogging = DebugLog.debugLogging;
    /**
     * Key of the cached channel page. loadChannels reads it first, and onResult reads it again
     * after the request completes.
     */
    private static final String channelsFeedKey =
            AppUtils.getConfigValue("TpMpxFeedUrl.channels.ALL.User");
    /**
     * Kept so onResult can tell this fragment's own request apart from any other task it is told
     * about.
     */
    private TaskGetTvChannels channelRequest;
    private RecyclerView channelRecycler;
    private MainActivity mainActivity;
    private MvpRecyclerAdapter channelAdapter;
    ViewHelper contentViews;
    private LinearLayoutManager layoutManager;
    /**
     * Page currently shown; null until a load finishes, and while it is null the bulk toggles and
     * updateSelectionLabel do nothing.
     */
    private MvpPage<Video> channelList;
    /**
     * Disposed before each rebind and in onDestroyView, so at most one binding pass is live.
     */
    private io.reactivex.disposables.Disposable loadSubscription;
    /**
     * Number of channels marked locked; updateSelectionLabel compares it with
     * channelList.getSize(). loadChannels resets it, bindChannelList counts it up, and taps and
     * bulk toggles adjust it.
     */
    private int selectedCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;

        if (debugLogging) {
            DebugLog.logDebugValue("ChannelListFragment", this, "onCreateView");
        }

        // Inflation must come first, because getContentHolder and loadChannels look up views
        // inside this layout.
        view = inflateContent(R.layout.fragment_circular_parallax_vertical_list_view,
                              container, inflater);
        contentViews = this.getContentHolder();
        // On the first creation mainActivity is still null at this point, so the
        // updateSelectionLabel call inside onUiPrepared leaves the label unchanged.
        onUiPrepared();
        mainActivity = getNavigator();
        loadChannels();
        // Restores the first visible row that onPause saved, or 0 when nothing was saved.
        final int position = getState().getInt("DATA_POSITION", 0);

        // The scroll is posted 500 ms later instead of run now, because the adapter is only
        // attached when bindChannelList completes.
        channelRecycler.postDelayed(() -> layoutManager.scrollToPositionWithOffset(position, 0), 500);
        try {
            // Routes page-number clicks to onClick; any exception is printed and view creation
            // continues.
            mainActivity.setPageNumberClickListener((View.OnClickListener) this);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the listener so the activity no longer calls into this fragment after its view is
        // gone.
        mainActivity.setPageNumberClickListener((View.OnClickListener) null);
        TaskGetTvChannels.removeCallback(this);
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        updateSelectionLabel();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saved here so that onCreateView can scroll back to the same row.
        getState().putInt("DATA_POSITION", layoutManager.findFirstVisibleItemPosition());
        // The page-number text is cleared only while the lifecycle helper is idle.
        if (!mainActivity.getLifecycleHelper().isBusy()) {
            mainActivity.setPageNumberText("");
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (debugLogging) {
            DebugLog.logDebugValue("ChannelListFragment", this, "onCreateOptionsMenu");
        }
        inflater.inflate(R.menu.example_list, menu);
        // The menu item starts with the select text; updateSelectionLabel then sets the
        // page-number text from the current count.
        MenuItem objCurrent = menu.findItem(R.id.channel_selector);
        String titleToSelect = MainApp.getAppResources().getString(
                R.string.channel_list_to_select);
        objCurrent.setTitle(titleToSelect);
        updateSelectionLabel();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (debugLogging) {
            DebugLog.logDebugValue("ChannelListFragment", this, "onOptionsItemSelected");
        }
        // Stays true for the page-number item; any other item returns whatever the parent class
        // returns.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.grid_default_page_number:
                AuthData authData = AuthData.loadCurrent();
                Set<String> lockedChannels = authData.getLockedChannels();
                String toDeselect = MainApp.getAppResources().getString(
                        R.string.channel_list_to_deselect);
                String toSelect = MainApp.getAppResources().getString(
                        R.string.channel_list_to_select);
                boolean select = false;
                // The label text itself holds the toggle state: if it reads the deselect text plus
                // a trailing space, this tap unlocks everything; otherwise it locks everything.
                // The trailing space must match what updateSelectionLabel writes, or every tap
                // would select.
                if (((mainActivity.getPageNumberView().getText()).equals(toDeselect + " "))) {
                    mainActivity.getPageNumberView().setText(toSelect + " ");
                } else {
                    select = true;
                    mainActivity.getPageNumberView().setText(toDeselect + " ");
                }
                mainActivity.setChannelSelectMode(true);
                if (channelList != null) {
                    // Each non-null channel is marked or unmarked, and its content id is added to
                    // or removed from the locked set.
                    for (int i = 0; i <= channelList.getItems().size(); i++) {
                        Video channel = channelList.getItem(i);
                        if (channel != null) {
                            if (select) {
                                channel.setWatched(true);
                                lockedChannels.add(channel.getContentId());
                            } else {
                                channel.setWatched(false);
                                lockedChannels.remove(channel.getContentId());
                            }
                        }
                    }
                    // The count is set outright instead of recounted: the page size when all are
                    // locked, 0 when none are.
                    selectedCount = select ? channelList.getSize() : 0;
                    // The changed set is stored back into the current AuthData.
                    authData.setLockedChannels(lockedChannels);
                    // Refreshes the adapter so the rows show the new lock state.
                    channelAdapter.invalidateData();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    protected void loadChannels() {
        DebugLog.logDebugValue("ChannelListFragment", this, "performChannelListReq");
        // Reset because bindChannelList counts up from zero for each locked channel.
        selectedCount = 0;
        // The spinner stays up and the list stays hidden until onItemChanged binds a real channel.
        contentViews.setVisibility(R.id.item_loading, View.VISIBLE);
        contentViews.setVisibility(R.id.items_pagedlist, View.INVISIBLE);
        // The holder's value is null until a channel page has been cached under this key; that
        // null decides whether a request is needed.
        channelCache = MvpObject2.getOrCreateCached(channelsFeedKey);
        channelRecycler = (RecyclerView) contentViews.findView(R.id.items_pagedlist);
        // A new layout manager and adapter are built on every call, so a reload replaces the old
        // ones.
        layoutManager = new LinearLayoutManager(getContext());
        channelRecycler.setLayoutManager(layoutManager);
        channelAdapter = new MvpRecyclerAdapter(Video.class, this);
        channelAdapter.setUserData(this);
        channelAdapter.setSizes(new int[] {R.id.body_view, R.id.lock_check});
        channelAdapter.setUserData(getContentHolder());
        if (channelCache.getValue() == null) {
            DebugLog.logDebug("ChannelListFragment", "::performChannelListReq will send for the ");
            // The result arrives in onResult, which then binds the list.
            channelRequest = TaskGetTvChannels.getInstance(this);
            channelRequest.execute();
        } else {
            // A cached page is shown straight away without a network request.
            channelList = (MvpPage<Video>) channelCache.getValue();
            channelCache.setValue(channelList);
            bindChannelList();
        }
    }

    private void bindChannelList() {
        // Disposes any earlier pass first, so two passes cannot both add to selectedCount.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        // The locked set is read once here and captured by the lambda below.
        Set<String> lockedChannels = AuthData.loadCurrent().getLockedChannels();
        // Reads the page items off the main thread and marks each channel by whether its content
        // id is in the locked set, adding one to selectedCount for each match. Example: 5 channels
        // with 2 locked ids leave the count at 2, so the label offers select-all; with all 5
        // locked it offers deselect-all.
        loadSubscription = Observable.fromCallable(
                        (Callable<ItemList<Video>>) () -> channelList.getItems())
                          .flatMap(Observable::fromIterable)
                          .doOnNext(c -> {c.setWatched(lockedChannels.contains(c.getContentId()));
                              if (c.isWatched()) {
                                  selectedCount++;
                              } } )
                          .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                          .subscribeWith(new io.reactivex.observers.DisposableObserver<Video>() {
                              // Left empty because all per-channel work happens in doOnNext.
                              @Override
                              public void onNext(Video channel) {

                              }

                              @Override
                              public void onError(Throwable e) {
                                  // On error only the spinner is hidden; the adapter is never
                                  // attached.
                                  contentViews.setVisibility(R.id.item_loading, View.INVISIBLE);
                              }

                              @Override
                              public void onComplete() {
                                  // The adapter is given the page size and attached only after
                                  // every channel has been marked, so rows never bind before the
                                  // lock flags are set.
                                  channelAdapter.setPosition(channelList.getSize());
                                  channelRecycler.setAdapter(channelAdapter);
                                  updateSelectionLabel();
                              }
                          });
    }

    @Override
    public void onItemClick(CellAdapter d_, View view, MvpViewHolder u1) {
        // Tapping the row body or its lock icon does the same thing.
        switch (view.getId()) {
            case R.id.body_view:
            case R.id.lock_check:
                AuthData authData = AuthData.loadCurrent();
                Set<String> lockedChannels = authData.getLockedChannels();
                // The holder's position indexes channelList directly.
                Video channel = channelList.getItem(u1.getPosition());
                ImageView lockedView = (ImageView) u1.findView(R.id.lock_check);
                // Flips the lock state and updates this row's icon directly, without refreshing
                // the adapter.
                if (channel.isWatched()) {
                    channel.setWatched(false);
                    lockedChannels.remove(channel.getContentId());
                    selectedCount--;

                    lockedView.setImageDrawable(null);
                } else {
                    channel.setWatched(true);
                    lockedChannels.add(channel.getContentId());
                    selectedCount++;
                    lockedView.setImageDrawable(ContextCompat
                                                        .getDrawable(getContext(), R.drawable.m_locked_channels));
                }
                // Example with 10 channels: locking the last one makes the count 10, so the label
                // changes to deselect-all; unlocking one then gives 9, which is one below 10, so
                // it changes back to select-all.
                authData.setLockedChannels(lockedChannels);
                // The label is refreshed when no channel is locked, when every channel is counted,
                // or when the count has just dropped below every channel.
                if ((lockedChannels.isEmpty())
                    || (channelList.getSize() == selectedCount)
                    || (channelList.getSize() == selectedCount + 1)) {
                    updateSelectionLabel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View target, MvpViewHolder holder,
            MotionEvent event) {
        // Returns false so touches are never consumed here.
        return false;
    }

    @Override
    public void onItemChanged(CellAdapter d_, MvpViewHolder u1, int position) {
        // The shared loading view is hidden as soon as any row binds.
        getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        Video channel = channelList.getItem(position);
        // Once a channel exists at this position, the list is shown and the row gets its lock icon
        // from isWatched, its title, and the poster thumbnail URL (null when there is no poster).
        if (channel != null) {
            contentViews.setVisibility(R.id.item_loading, View.INVISIBLE);
            contentViews.setVisibility(R.id.items_pagedlist, View.VISIBLE);
            u1.setVisibility(R.id.item_loading, View.INVISIBLE);
            u1.setVisibility(R.id.body_view, View.VISIBLE);
            ImageView lockedView = (ImageView) u1.findView(R.id.lock_check);
            lockedView.setImageDrawable(channel.isWatched() ? ContextCompat
                    .getDrawable(getContext(), R.drawable.m_locked_channels) : null);
            u1.setText(R.id.item_title, channel.getTitle());
            MvpImageView img = (MvpImageView) u1.findView(R.id.item_image);
            MediaFile thumb = channel.getPosterThumb();
            img.setData(thumb != null ? thumb.getUrl() : null);
            return;
        }
        // With no channel at this position yet, the row shows its own spinner in place of its
        // body.
        u1.setVisibility(R.id.item_loading, View.VISIBLE);
        u1.setVisibility(R.id.body_view, View.INVISIBLE);
    }

    @Override
    public void onItemSelected(CellAdapter d_, int position) {

    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // Every row uses the same layout.
        return R.layout.channels_list_view_row;
    }

    @Override
    public void onResult(Task task, boolean isCancelled) {
        // Ignored once the fragment is no longer attached to an activity.
        if (super.getActivity() != null) {
            // An error with no network restarts the navigator and shows a no-connection toast,
            // whatever the task was.
            if (task.hasError() && !MainApp.isNetworkConnected()) {
                getNavigator().restart();
                showToast(
                        MainApp.getAppResources()
                               .getString(R.string.internet_no_connection));
            } else {
                // Results from other tasks are ignored unless the failure above applied.
                if (task == channelRequest) {
                    if (task.hasError()) {
                        showToast(task.getErrorMessage());
                    }
                    // The page is read from the cache under the same key rather than from the
                    // task, and an error message is still shown first.
                    channelCache = MvpObject2.getCached(channelsFeedKey);
                    this.channelList = (MvpPage<Video>) channelCache.getValue();
                    channelCache.setValue(this.channelList);
                    bindChannelList();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only TextView clicks while the lifecycle helper is idle toggle all channels. The steps
        // match the options-menu path, but the strings come from getString.
        if ((view instanceof TextView) &&
                !mainActivity.getLifecycleHelper().isBusy()
               ) {
            AuthData authData = AuthData.loadCurrent();
            Set<String> lockedChannels = authData.getLockedChannels();
            boolean selectAll = false;
            if (mainActivity.getPageNumberView().getText()
                            .equals(getString(R.string.channel_list_to_deselect) + " ")) {
                mainActivity.getPageNumberView()
                            .setText(getString(R.string.channel_list_to_select) + " ");
            } else {
                selectAll = true;
                mainActivity
                        .getPageNumberView()
                        .setText((getString(R.string.channel_list_to_deselect) + " "));
            }
            if (channelList != null) {
                for (int i = 0; i <= channelList.getItems().size(); i++) {
                    Video channel = channelList.getItem(i);
                    if (channel != null) {
                        if (selectAll) {
                            channel.setWatched(true);
                            lockedChannels.add(channel.getContentId());
                        } else {
                            channel.setWatched(false);
                            lockedChannels.remove(channel.getContentId());
                        }
                    }
                }
                selectedCount = selectAll ? channelList.getSize() : 0;
                authData.setLockedChannels(lockedChannels);
                channelAdapter.invalidateData();
            }
        }
        // Passed on to the parent class for every view, including the toggle.
        super.onClick(view);
    }

    public void updateSelectionLabel() {
        // Does nothing until the activity is known, its helper is idle and a page is loaded.
        if ((mainActivity != null) &&
            !mainActivity.getLifecycleHelper().isBusy() && channelList != null) {
            String toDeselect = MainApp.getAppResources().getString(
                    R.string.channel_list_to_deselect);
            String toSelect = MainApp.getAppResources().getString(
                    R.string.channel_list_to_select);

            // The deselect text is shown only when every channel is counted as locked; any smaller
            // count shows the select text.
            if (channelList.getSize() == selectedCount) {
                mainActivity.setPageNumberText(toDeselect + " ");
            } else {
                mainActivity.setPageNumberText(toSelect + " ");
            }
        }
    }

    @Override
    public void onUiPrepared() {
        MainActivity o = (MainActivity) this.getActivity();
        // The navigator is reset and the locked-channels message shown only while the lifecycle
        // helper is idle.
        if ((o != null) && !o.getLifecycleHelper().isBusy()) {
            this.getNavigator().setTimerEnabled(true);
            this.getNavigator().clearBackStack();
            this.getNavigator().restart();
            this.getNavigator().setVisible(true);

            updateSelectionLabel();
            this.getNavigator().showMessage(getString(R.string.locked_channels));
            o.setTvFilterVisible(true);
        }
    }

    @Override
    public void onItemClickId(com.solvodor.duview.ui.common.CellAdapter adapter, View view, com.solvodor.duview.ui.common.MvpViewHolder holder, int id)
    {
        // Hands id-based click events to CellEventDispatcher, with this fragment as the listener.
        com.solvodor.duview.ui.common.CellEventDispatcher.dispatchClickId(this, adapter, view, holder, id);
    }

    @Override
    public boolean onItemTouchId(com.solvodor.duview.ui.common.CellAdapter adapter, View view, com.solvodor.duview.ui.common.MvpViewHolder holder, MotionEvent motionevent, int id)
    {
        // Touch events with an id go the same way, and the dispatcher's return value is passed
        // back.
        return com.solvodor.duview.ui.common.CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, motionevent, id);
    }
}
