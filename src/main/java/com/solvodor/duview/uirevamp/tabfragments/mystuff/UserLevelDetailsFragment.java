/*
 * Shows the achievements screen: the user's level name, number and points, then a list with a
 * header row and one row per award detail. onCreateView starts an action-summary fetch and shows a
 * loading indicator. onResult replaces it with the list on success, or with a server-error message
 * on failure. The list comes from MvpRecyclerAdapter calling back into this fragment: itemViewType
 * picks the layout for each row and onItemChanged fills it from the cached GamificationProfile
 * held in userData.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.gamification.GamificationProfile;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ShareDialogFragment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Presents the user's details
 */
public class UserLevelDetailsFragment extends WatchNowFragment implements ResultListener, CellListener {

    private RecyclerView levelRecycler;
    private MvpRecyclerAdapter levelAdapter;
    /**
     * Number of award rows; the adapter is given one more than this for the header row.
     */
    private int itemCount = 0;
    /**
     * Set in showLevelSummary or setupList; onItemChanged reads it without a null check, so it
     * must be set before the list is shown.
     */
    private GamificationProfile userData;

    public static UserLevelDetailsFragment newInstance() {
        return new UserLevelDetailsFragment();
    }

    //******************************************************************************************************************************************************
    //On Create View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (loggingEnabled) DebugLog.logDebugValue("UserLevelDetailsFragment", this, "onCreateView");
        View rootView = inflateContent(R.layout.fragment_user_level_details, container, inflater);
        levelRecycler = (RecyclerView) getContentHolder().findView(R.id.mainRecyclerView);

        final GamificationProfile gamificationProfile = (GamificationProfile) MvpObject2.getOrCreateCached("GamificationProfile").getValue();
        // The loading indicator stays up and the list stays invisible until onResult reports the
        // action summary.
        new GamificationTasks(this).fetchActionSummary();
        getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
        getContentHolder().setVisibility(R.id.no_elements, View.GONE);
        levelRecycler.setVisibility(View.INVISIBLE);
        // Runs after the views are set up; it changes only the navigator, and only when the
        // activity is present and not paused.
        onUiPrepared();

        return rootView;
    }

    @Override
    public void onResult(final Task task, final boolean success) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // A successful GamificationTasks result builds the summary, and a failed one shows
                // the server error. Results from any other task type are ignored.
                if (task instanceof GamificationTasks && !task.hasError()) {
                    showLevelSummary();
                } else if (task instanceof GamificationTasks) {
                    getContentHolder().setVisibility(R.id.item_loading, View.GONE);
                    getContentHolder().setVisibility(R.id.no_elements, View.VISIBLE);
                    getContentHolder().setText2(R.id.no_elements, MainApp.getAppResources().getString(R.string.server_error));
                }
            });
        }
    }

    private void showLevelSummary() {

        // Any exception while reading the profile, for example a null profile or a missing level,
        // shows the same error view as a failed fetch.
        try {
            userData = (GamificationProfile) MvpObject2.getOrCreateCached("GamificationProfile").getValue();
            getContentHolder().setText2(R.id.gameLevelName, userData.getLevel().getLevelName());
            getContentHolder().setText2(R.id.gameLevelNo, MainApp.getAppResources().getString(R.string.gamif_level) + " " + userData.getLevel().getNumber());
            getContentHolder().setText2(R.id.gameLevelPoints, userData.getScore() + " " + MainApp.getAppResources().getString(R.string.points));
            setupList();
        } catch (Exception e) {
            getContentHolder().setVisibility(R.id.item_loading, View.GONE);
            getContentHolder().setVisibility(R.id.no_elements, View.VISIBLE);
            getContentHolder().setText2(R.id.no_elements, MainApp.getAppResources().getString(R.string.server_error));
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void setupList() {

        if (userData == null) {
            userData = (GamificationProfile) MvpObject2.getOrCreateCached("GamificationProfile").getValue();
        }
        // Example: 4 award details give itemCount 4 and a position count of 5, with row 0 as the
        // header and rows 1 to 4 as awards 0 to 3.
        itemCount = userData.getAwardDetails().size();
        // Items are typed as String, and this fragment serves as the cell listener that supplies
        // layouts and fills the rows.
        levelAdapter = new MvpRecyclerAdapter(String.class, this);
        levelRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        levelRecycler.setAdapter(levelAdapter);
        levelAdapter.setPosition(itemCount + 1);
        getContentHolder().setVisibility(R.id.no_elements, View.GONE);
        getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        // The list is made visible only after the adapter is attached, replacing the loading and
        // no-elements views.
        levelRecycler.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder) {
    }

    @Override
    public boolean onItemTouch(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder mvpviewholder, int i) {
        // Row 0 is the header. It shows the level status, where showLevelSummary's header shows
        // the level name.
        if (i == 0) {
            mvpviewholder.setText(R.id.gameLevelName, userData.getLevel().getStatus());
            mvpviewholder.setText(R.id.gameLevelNo, MainApp.getAppResources().getString(R.string.gamif_level) + " " + userData.getLevel().getNumber());
            mvpviewholder.setText(R.id.gameLevelPoints, userData.getScore() + " " + MainApp.getAppResources().getString(R.string.points));
        } else {
            //complete details of list items
            GamificationProfile.AwardDetail rowProfile = userData.getAwardDetails().get(i - 1);
            final TextView title = (TextView) mvpviewholder.getView(R.id.title_text);
            final TextView levelPoints = (TextView) mvpviewholder.getView(R.id.level_points);
            final TextView userPoints = (TextView) mvpviewholder.getView(R.id.user_points);

            mvpviewholder.setText(R.id.title_text, rowProfile.getName());
            mvpviewholder.setText(R.id.level_points, MainApp.getAppResources().getString(R.string.points) + " : " + rowProfile.getCurrentAwardable());
            mvpviewholder.setText(R.id.user_points, MainApp.getAppResources().getString(R.string.your_points) + " " + rowProfile.getPoints());
            // Inactive awards get an "( inactive )" suffix and grey text on all three fields.
            // Active awards get back the layout's own text colours.
            keepDefaultColor(title);
            keepDefaultColor(levelPoints);
            keepDefaultColor(userPoints);
            if (rowProfile.isDeleted()){
                title.setText(rowProfile.getName() + " ( inactive )");
                final int inactiveColor = ContextCompat.getColor(getContext(), R.color.medium_grey_text);
                title.setTextColor(inactiveColor);
                levelPoints.setTextColor(inactiveColor);
                userPoints.setTextColor(inactiveColor);
            } else {
                // Puts back the colours saved by keepDefaultColor. This is needed because a
                // recycled row may have been greyed out for an inactive award.
                title.setTextColor((ColorStateList) title.getTag(R.id.title_text));
                levelPoints.setTextColor((ColorStateList) levelPoints.getTag(R.id.title_text));
                userPoints.setTextColor((ColorStateList) userPoints.getTag(R.id.title_text));
            }
        }
    }

    /**
     * Saves a view's text colours in a tag, but only the first time, so a later grey colour never
     * replaces the layout's own. The three fields share the tag key, but each view holds its own
     * value.
     */
    private static void keepDefaultColor(TextView view) {
        if (view.getTag(R.id.title_text) == null) {
            view.setTag(R.id.title_text, view.getTextColors());
        }
    }

    @Override
    public int itemViewType(CellAdapter cellAdapter, int i) {
        // Must match onItemChanged, which treats only position 0 as the header.
        if (i == 0) {
            return R.layout.user_level_details_first_item;
        } else {
            return R.layout.user_level_details_item;
        }
    }

    @Override
    public void onItemSelected(CellAdapter cellAdapter, int i) {
    }

    //******************************************************************************************************************************************************
    //UI CONFIGURE
    @Override
    public void onUiPrepared() {

        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.getLifecycleHelper().isPaused()) {
            getNavigator().clearBackStack();
            // Sets the achievements title and switches the navigator to offline and fullscreen
            // mode.
            getNavigator().showMessage(MainApp.getAppResources().getString(R.string.achievements));
            getNavigator().setOffline(true);
            getNavigator().setFullscreen(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.grid_default_share:
                final ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance();
                // Opens the share dialog with no content arguments; every item, shared or not,
                // still goes on to super.
                shareDialogFragment.init(getActivity(), null, null, "");
                shareDialogFragment.show(getActivity().getSupportFragmentManager(), "ShareDialogView");
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onItemClickId(CellAdapter adapter, View rowView, MvpViewHolder holder, int idResId) {
        // Id-based clicks and touches are passed to CellEventDispatcher, which calls back into
        // this listener.
        CellEventDispatcher.dispatchClickId(this, adapter, rowView, holder, idResId);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View rowView, MvpViewHolder holder, MotionEvent e, int idResId) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, rowView, holder, e, idResId);
    }

}
