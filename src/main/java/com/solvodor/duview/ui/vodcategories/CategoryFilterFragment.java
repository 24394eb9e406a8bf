/*
 * Shows the category list as a dialog placed below the action bar and lets the user pick one
 * category as a filter. The rows come from a cache object keyed by the configured category feed
 * URL; when it holds no page, a cached request fills it and onResult then sizes the adapter and
 * reveals the list. onItemChanged draws each row and highlights selectedPosition. onItemClick
 * passes the chosen category, or null when the selected row is tapped again, to the activity's
 * current fragment if it implements CategorySelectionListener, and records the choice in AuthData
 * and the static shared bundle.
 */
package com.solvodor.duview.ui.vodcategories;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.CachedRequestTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class CategoryFilterFragment extends DialogFragment implements View.OnClickListener, ResultListener, CellListener {

    public static boolean DEBUG = DebugLog.debugLogging;
    /**
     * Static, so the last measured height carries over to later instances; a reported height of 0
     * keeps the previous value.
     */
    private static int actionBarHeight;

    /**
     * Wraps the inflated root view; row visibility and the loading indicator are toggled through
     * it.
     */
    ViewHelper viewHolder;
    /**
     * onItemChanged, onItemClick and onResult read the category rows from the MvpPage held in this
     * entry.
     */
    public MvpObject2 categoryCache;
    private MvpRecyclerAdapter adapter;
    private MvpViewHolder selectedHolder;
    private RecyclerView recyclerView;
    private ImageView filterImage;
    private TextView filterText;
    private MvpFragment filterCallback;

    private AuthData settings;
    private Dialog loadingDialog;
    /**
     * Static, so the DATA_POSITION written on each click is shared by every instance and outlives
     * the dialog.
     */
    private static Bundle sharedArgs = new Bundle();

    public static CategoryFilterFragment newInstance() {
        return new CategoryFilterFragment();
    }

    private AppNavigator activity = null;
    /**
     * -1 means no category is selected; otherwise it is the adapter position of the highlighted
     * row.
     */
    private int selectedPosition = -1;

    /**
     * Kept so onDestroy can cancel a category request still in flight.
     */
    CachedRequestTask<ProgramCategory> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (DEBUG)
            DebugLog.logDebugValue("FilterView", this, "onCreateView");
        View view = inflater.inflate(R.layout.filter_list_view, container, false);
        activity = (AppNavigator) getActivity();
        // Without an action bar a fixed 150 px offset is used for the dialog placement.
        if (getActivity().getActionBar() == null) {
            actionBarHeight = 150;
        } else if (getActivity().getActionBar().getHeight() != 0)
            actionBarHeight = getActivity().getActionBar().getHeight();
        viewHolder = new ViewHelper(view);

        recyclerView = (RecyclerView) viewHolder.findView(R.id.items_pagedlist);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new MvpRecyclerAdapter(ProgramCategory.class, this);
        adapter.setSizes(new int[]{R.id.filter_layout});
        recyclerView.setAdapter(adapter);

        categoryCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue(AppConfig.getInstance().getCategoryFeedUrl()));

        // we already have the data, make sure the adapter knows about it.
        MvpPage page = (MvpPage) categoryCache.getValue();
        if (page != null) {
            adapter.setPosition(Integer.valueOf(page.getSize()));
        } else {
            // No page cached yet: start the request; onResult sizes the adapter once it completes.
            performCategoryListReq();
        }
        // getDialog is null when the fragment is not shown as a dialog, and then no styling or
        // positioning is done.
        initLoadingFragment();

        settings = AuthData.loadCurrent();
        // A row position is stored in the parental level field of AuthData; the dirty flag tells
        // whether it is a real selection.
        int savedPosition = settings.getParentalLevel();
        // Without the dirty flag the stored level is ignored and no row is highlighted.
        if (!settings.getDirty()) {
            selectedPosition = -1;
            selectedHolder = null;
        } else {
            selectedPosition = savedPosition;
        }
        return view;
    }

    public Bundle getSharedArgs() {
        return sharedArgs;
    }

    private void initLoadingFragment() {
        if (DEBUG)
            DebugLog.logDebugValue("FilterView", this, "initLoadingFragment");
        loadingDialog = this.getDialog();
        if (loadingDialog != null) {
            loadingDialog.setCanceledOnTouchOutside(true);
            // Window features can only be requested before content is added to the dialog window.
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = loadingDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = (int) MainApp.getAppResources().getDimension(R.dimen.filter_list_width);
            // Phones: centered horizontally, just below the action bar plus a padding dimension.
            // Tablets: top and end, e.g. a 150 px bar gives x = 50 and y = 100.
            if (!MainApp.isTablet()) {
                wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                loadingDialog.getWindow().getAttributes().y = actionBarHeight + (int) MainApp.getAppResources().getDimension(R.dimen.landscape_toppadding_facebookbtn);
            } else {
                wlp.gravity = Gravity.TOP | Gravity.END;
                loadingDialog.getWindow().getAttributes().x = actionBarHeight / 3;
                loadingDialog.getWindow().getAttributes().y = actionBarHeight - 50;
            }
            window.setAttributes(wlp);
            // A transparent background leaves only the row layout visible, without the default
            // dialog frame.
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            DebugLog.logDebugValue("FilterView", this, "onDestroy");
        // Stops the category request if the dialog is destroyed before it returns.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (cancelCallback != null) {
            cancelCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResult(Task task, boolean success) {
        if (DEBUG)
            DebugLog.logDebugValue("FilterView", this, "onReturnFromTask");
        // On error the loading indicator stays visible and the list stays hidden.
        if (!task.hasError() && viewHolder != null) {
            // The request was given categoryCache to fill, so the page is read from there rather
            // than from the task.
            MvpPage page = (MvpPage) categoryCache.getValue();
            adapter.setPosition(Integer.valueOf(page.getSize()));
            viewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            viewHolder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
        }
    }

    /**
     * This will fetch the category filter list from the provider so users can
     * sort by category.
     */
    protected void performCategoryListReq() {
        if (DEBUG)
            DebugLog.logDebugValue("FilterView", this, "performCategoryListReq");
        viewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
        viewHolder.setVisibility(R.id.items_pagedlist, View.INVISIBLE);

        RequestParams taskParams = new RequestParams();
        taskParams.put("byScheme", AppConfig.getInstance().getCategoryScheme());
        // Asks for up to 500 categories of the configured scheme in one page; the last argument
        // below is one minute in milliseconds.
        taskParams.setRange(1, 500);
        loadTask = new CachedRequestTask<ProgramCategory>(this, ProgramCategory.class, PagedFeed.class,
                AppConfig.getInstance().getCategoryFeedUrl(), taskParams, categoryCache, DateUtils.MINUTE_IN_MILLIS);
        loadTask.execute();
    }

    @Override
    public void onItemClick(CellAdapter cellAdapter, View itemView, MvpViewHolder viewHolder) {
        // Only taps on the row layout act; other views fall through.
        switch (itemView.getId()) {
            case R.id.filter_layout:
                // The callback is whatever fragment the activity reports now; one that does not
                // implement CategorySelectionListener just closes the dialog, and a null one
                // leaves it open.
                filterCallback = ((AppNavigator) getActivity()).getFragment();
                if (filterCallback != null) {
                    if (filterCallback instanceof CategorySelectionListener) {
                        dismiss();
                        MvpPage page = (MvpPage) categoryCache.getValue();
                        // Tapping the row that is already selected turns the filter off: its check
                        // mark is hidden, -1 is stored, AuthData is reset and the listener
                        // receives null.
                        if (selectedPosition != -1 && viewHolder.getPosition() == selectedPosition) {
                            if (selectedHolder != null) {
                                filterImage = (ImageView) selectedHolder.findView(R.id.filter_image);
                                filterImage.setVisibility(View.GONE);
                            }
                            selectedPosition = -1;
                            selectedHolder = null;
                            getSharedArgs().putInt("DATA_POSITION", selectedPosition);
                            dismiss();

                            settings.setDirty(false);
                            settings.setParentalLevel(0);
                            settings.setLastQuery("");
                            ((CategorySelectionListener) filterCallback).onCategorySelected(null);
                        } else {
                            // A null item means the row has no loaded category yet, and the tap
                            // only dismisses the dialog.
                            ProgramCategory category = (ProgramCategory) page.getItem(viewHolder.getPosition());
                            if (category == null) {
                                break;
                            }
                            ((CategorySelectionListener) filterCallback).onCategorySelected(category);
                            // The holder is kept so a later tap on the same row can hide its check
                            // mark.
                            selectedHolder = viewHolder;
                            selectedPosition = viewHolder.getPosition();
                            filterImage = (ImageView) selectedHolder.findView(R.id.filter_image);
                            filterImage.setVisibility(View.VISIBLE);
                            getSharedArgs().putInt("DATA_POSITION", selectedPosition);

                            // The position goes into the parental level field with the dirty flag
                            // set, which onCreateView reads to restore the highlight, e.g. picking
                            // row 3 stores 3.
                            settings.setParentalLevel(selectedPosition);
                            settings.setDirty(true);
                            settings.setLastQuery(category.getFullTitle());
                        }
                    } else {
                        dismiss();
                    }
                }
                break;
            default:
                break;
        }
    }

    public interface CancelCallback {
        void cancel();
    }

    private CancelCallback cancelCallback = null;

    @Override
    public boolean onItemTouch(CellAdapter cellAdapter, View itemView, MvpViewHolder viewHolder, MotionEvent motionEvent) {
        // Touches are not consumed.
        return false;
    }

    @Override
    public int itemViewType(CellAdapter cellAdapter, int position) {
        // Every row uses the same layout, whatever its position.
        return R.layout.filter_row;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemSelected(CellAdapter cellAdapter, int i) {

    }

    @Override
    public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder viewHolder, int position) {
        // Rows are left untouched until the category page exists.
        MvpPage page = (MvpPage) categoryCache.getValue();
        if (page != null) {
            filterText = (TextView) viewHolder.findView(R.id.filter_text);
            filterImage = (ImageView) viewHolder.findView(R.id.filter_image);
            // Tints the check icon with a primary/magenta color state list through DrawableCompat,
            // which also works on older API levels.
            ColorStateList colorState = AppCompatResources.getColorStateList(getContext(), R.color.primary_vs_magenta);
            Drawable myIcon = DrawableCompat.wrap(filterImage.getDrawable());
            DrawableCompat.setTintList(myIcon, colorState);
            filterImage.setImageDrawable(myIcon);
            // if the selected filter is in view highlight it
            if (position == selectedPosition) {
                filterText.setTextColor(ContextCompat.getColor(getContext(), R.color.magenta));
                filterImage.setVisibility(View.VISIBLE);
            } else {
                filterText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                filterImage.setVisibility(View.GONE);
            }
            // A position with no loaded category shows the row's loading indicator instead of
            // text.
            ProgramCategory category = (ProgramCategory) page.getItem(position);
            if (category != null) {
                viewHolder.setVisibility(R.id.filter_text, View.VISIBLE);
                viewHolder.setVisibility(R.id.item_loading, View.GONE);
                viewHolder.setText(R.id.filter_text, category.getTitle());
                // The divider is hidden only under the last row, e.g. with 5 categories row 4 has
                // none.
                viewHolder.setVisibility(R.id.divider, position == page.getSize() - 1 ? View.GONE : View.VISIBLE);
            } else {
                viewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
                viewHolder.setVisibility(R.id.filter_text, View.GONE);
            }
        }
    }

    @Override
    public void onItemClickId(CellAdapter cellAdapter, View itemView, MvpViewHolder viewHolder, int id) {
        // Forwards id-based clicks to CellEventDispatcher with this fragment as the listener.
        CellEventDispatcher.dispatchClickId(this, cellAdapter, itemView, viewHolder, id);
    }

    @Override
    public boolean onItemTouchId(CellAdapter cellAdapter, View itemView, MvpViewHolder viewHolder, MotionEvent event, int id) {
        return CellEventDispatcher.dispatchTouchId(this, cellAdapter, itemView, viewHolder, event, id);
    }

}
