package com.solvodor.duview.ui.foryou;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.ItemSpacingDecoration;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * A row of the For You page (ForYouFragment's list): a view that the page binds with its saved
 * state and releases when it goes. The first bind builds the row (setupViews); each bind then
 * restores the row's state from the page's bundle (restoreState). The row's list reports to it as
 * a CellListener: each item is bound through bindItemView in the layout of getItemLayoutId, and
 * clicks reach handleItemAction. The row's tasks report to onLoadResult until it is released.
 */
public abstract class BaseRowView extends LinearLayout implements CellListener, ResultListener, Observer, View.OnClickListener,
        DialogInterface.OnDismissListener {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The page's state, shared by its rows (positions, flags); set by bind. */
    protected Bundle arguments;
    protected boolean released;
    protected int layoutId;
    protected ViewHelper viewHelper;
    protected int itemSpace;
    protected ItemSpacingDecoration itemDecoration;

    public BaseRowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public BaseRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public BaseRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public BaseRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
    }

    /** Binds the row to the page's state; the row is built on its first bind. */
    public void bind(Bundle state) {
        arguments = state != null ? state : new Bundle();
        released = false;
        if (viewHelper == null) {
            setupViews();
        }
        restoreState(arguments);
    }

    /** The page goes: the row drops its content and hears of no more results. */
    public void release() {
        released = true;
    }

    /** Builds the row's views (subclasses inflate their layout into this view after calling it). */
    protected void setupViews() {
        removeAllViews();
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    /** The row waits for its content. */
    protected void prepareRow() {
        viewHelper.setVisibility(R.id.item_loading, View.VISIBLE);
    }

    /** The row's content is attached. */
    protected void onContentAttached() {
        viewHelper.setVisibility(R.id.item_loading, View.GONE);
    }

    protected MainActivity getActivity() {
        return getContext() instanceof MainActivity ? (MainActivity) getContext() : null;
    }

    public void bindItemView(CellAdapter adapter, MvpViewHolder viewHolder, int position) {
    }

    public int getItemLayoutId(CellAdapter adapter, int position) {
        return 0;
    }

    /** Called before an item is bound, for rows whose layout depends on the position. */
    public void updateSpanCount(CellAdapter adapter, int position) {
    }

    public void handleItemAction(CellAdapter adapter, View view, MvpViewHolder viewHolder) {
    }

    /** The row's list has a new count (-1 while nothing is loaded). */
    public void onItemsCountChanged(CellAdapter adapter, int count) {
    }

    /** The answer of the PIN dialog that this row opened. */
    public void onDialogResult(String tag, Bundle args) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ParentalPinDialog pinDialog = ParentalPinDialog.getInstance();
        if (pinDialog != null && pinDialog.getFragmentData() != null) {
            onDialogResult("ParentalPinDialogView", pinDialog.getFragmentData());
        }
    }

    public void onLoadResult(Task task, boolean result) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResult(Task task, boolean cancelled) {
        if (released) {
            return;
        }
        onLoadResult(task, cancelled);
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder viewHolder, int position) {
        updateSpanCount(adapter, position);
        bindItemView(adapter, viewHolder, position);
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        return getItemLayoutId(adapter, position);
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder viewHolder) {
        handleItemAction(adapter, view, viewHolder);
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder viewHolder, int id) {
        handleItemAction(adapter, view, viewHolder);
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int count) {
        // The row's adapter reports a changed item count here.
        onItemsCountChanged(adapter, count);
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder viewHolder, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder viewHolder, MotionEvent event, int id) {
        return false;
    }
}
