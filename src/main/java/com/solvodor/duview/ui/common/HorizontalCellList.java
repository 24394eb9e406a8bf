/*
 * Lays out equal-width cells from a ListAdapter in a row, creating views only for cells on screen
 * and reusing views that scroll off. scrollBy only records a pending shift and asks for layout.
 * arrangeViews then applies that shift to totalOffset and either rebuilds the row with fillViews
 * or slides it with removeOffscreen, fillEdges and moveChildren. Children stand for positions
 * leftViewIndex+1 through rightViewIndex-1, and a CellAdapter is then told which items are
 * visible.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalCellList extends AdapterView<ListAdapter> {

    public static boolean debugLogging = DebugLog.debugLogging;
    public static boolean verboseLogging = DebugLog.featureFlags;

    public static final String TAG = HorizontalCellList.class.getSimpleName();
    /**
     * Number of extra cells on each side of the visible range requested from a CellAdapter; it is
     * static, so one value serves every list.
     */
    public static int cacheSize = 10;
    protected ListAdapter adapter;
    /**
     * leftViewIndex is the position just before the first child and rightViewIndex the one just
     * after the last; -1 and 0 mean no children.
     */
    protected int leftViewIndex = -1;
    protected int rightViewIndex = 0;
    /**
     * currentX and nextX hold a pending scroll: scrollBy moves nextX, and arrangeViews applies
     * currentX minus nextX and then sets the two equal.
     */
    protected int currentX = 0;
    protected int nextX;
    protected int maxX = Integer.MAX_VALUE;
    /**
     * Left edge in pixels, relative to this view, of the first child.
     */
    protected int displayOffset = 0;
    protected Queue<View> viewCache = new LinkedList<View>();
    protected AdapterView.OnItemSelectedListener onItemSelectedListener;
    protected AdapterView.OnItemClickListener onItemClickListener;
    protected AdapterView.OnItemLongClickListener onItemLongClickListener;
    protected int[] visibleRange = {-1, -1};
    protected boolean dataChanged = false;
    protected float cellWidth = 0;
    private ScrollBar scrollCallback;
    protected  int scrollPosition = 0;
    /**
     * Pixels of content scrolled past the left edge, which notifyScroll reports.
     */
    protected int totalOffset = 0;
    protected float cellSpace = 0;
    protected int cellMultiplier = 1;
    protected String debugLabel = "";

    /**
     * A content change keeps the scroll position: it flags the data under the list's lock, resizes
     * the scroll bar and asks for layout, whereas an invalidation resets to offset zero.
     */
    protected DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalCellList.this) {
                if (debugLogging) DebugLog.logDebug(TAG, "DataSetObserver::onChanged ");
                dataChanged = true;
            }
            updateScrollRange();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            if (debugLogging) DebugLog.logDebug(TAG, "DataSetObserver::onInvalidated ");
            refresh();
        }
    };

    public HorizontalCellList(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (debugLogging) DebugLog.logDebugValue(TAG, this, "ctor()");
        reset();
        readAttributes(attrs);
    }

    @Override
    protected void finalize() throws Throwable {
        if (debugLogging) DebugLog.logDebugValue(TAG, this, "finalize ");
        super.finalize();
    }

    /**
     * Reads divider_width and item_width, with no namespace, as whole dp numbers defaulting to 0
     * and converts them to pixels; for example, 100 at a density of 2 gives a cellWidth of 200.
     */
    protected void readAttributes(AttributeSet attributes) {
        Resources r = getResources();
        cellSpace = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                attributes.getAttributeIntValue(null, "divider_width", 0),
                r.getDisplayMetrics()
        );
        cellWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                attributes.getAttributeIntValue(null, "item_width", 0),
                r.getDisplayMetrics()
        );
    }

    /**
     * Returns to the first cell with no pending scroll, moving each child into viewCache rather
     * than dropping it.
     */
    public synchronized void reset() {
        if (verboseLogging) DebugLog.logDebug(TAG, "initView ");

        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        totalOffset = 0;
        dataChanged = false;

        recycleChildren();
    }

    /**
     * Children are queued before removal so that later getView calls can reuse them as
     * convertView.
     */
    protected void recycleChildren() {
        int count = getChildCount();
        for( int i=0; i<count; i++ ) {
            View child = getChildAt(i);
            viewCache.offer(child);
        }
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // reset runs while the old adapter is still set, so its views are recycled. Only a
        // HorizontalTableAdapter changes cellMultiplier; any other adapter leaves the current
        // value.
        reset();
        if(this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        if( adapter instanceof HorizontalTableAdapter ) {
            cellMultiplier = ((HorizontalTableAdapter)adapter).getColumns();
        }
        this.adapter = adapter;

        if(this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    protected synchronized void refresh() {
        reset();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        if( position < 0 ) {
            position = 0;
        }

        // Pixel start of the cell, e.g. position 3 with width 100 and space 10 gives 330; position
        // 0 gives 0.
        int offset =  (int) ((cellWidthAt(position) + cellSpace) * position );
        // The pending shift currentX minus nextX counts as done, so totalOffset lands exactly on
        // offset; for example, totalOffset 500 with nothing pending and offset 330 give a step of
        // 170, which scrollBy subtracts.
        int step = totalOffset - (currentX - nextX) - offset;
        if( step != 0 ) {
            scrollBy(step);
        }
    }

    /**
     * An index of -1 appends and 0 prepends; the child is measured at most width wide and as tall
     * as this view, but it is not positioned here.
     */
    private void addAndMeasure(View child, int index, int width) {
        LayoutParams params = child.getLayoutParams();
        if( params == null ) {
            params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        }
        addViewInLayout(child, index, params, true);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        child.invalidate();
    }

    protected void arrangeViews() {
        // dx is positive when content moves right toward the first cell; for example, scrollBy(30)
        // from rest gives nextX -30 and dx 30, so totalOffset drops by 30.
        int dx = currentX - nextX;
        if (verboseLogging) {
            DebugLog.logDebugValue(TAG, this, "\n\n############ ARANGE VIEWS ##################\n" + debugLabel + "\n before mTotalOffset = " + totalOffset + "\n dx = " + dx);
        }
        totalOffset -= dx;

        if (verboseLogging) DebugLog.logDebug(TAG, "\n\tmNextX=" + nextX + "\n\tmCurrentX=" + currentX + "\n\tmTotalOffset = " + totalOffset + "\n\tmDisplayOffset" + displayOffset);

        if( needsReposition(dx) ) {
            if(verboseLogging) DebugLog.logDebugValue(TAG, this, "\n*************** resposition items !!!");
            fillViews();
        }
        else
        {
            if (verboseLogging) DebugLog.logDebugValue(TAG, this, "\n*************** move items !!!");
            // Views removed first enter viewCache before fillEdges asks for new ones. moveChildren
            // runs last because fillEdges only adds and measures, while moveChildren places every
            // child.
            removeOffscreen(dx);
            fillEdges(dx);

            moveChildren(dx);
        }

        if(verboseLogging) DebugLog.logDebugValue(TAG, this, "\t\t\t child count = " + getChildCount() + "\tqueued = " + viewCache.size());

        if( adapter instanceof CellAdapter )
        {
            // Cell positions become item indexes: with 3 columns and cells 2 to 5 on screen, items
            // 6 to 17 are asked for.
            CellAdapter.preloadVisibleItems((CellAdapter) adapter, cacheSize, (leftViewIndex + 1) * cellMultiplier , rightViewIndex * cellMultiplier -1, visibleRange, TAG, verboseLogging);
        }

        currentX = nextX;

        if (verboseLogging) DebugLog.logDebug(TAG, "##############################");
        notifyScroll(totalOffset);
    }

    /**
     * True when there are no children, or when the first child's left minus dx reaches the right
     * edge, or the last child's right minus dx reaches the left edge.
     */
    protected boolean needsReposition( int dx ) {
        boolean fillPropery = false;
        int cc = getChildCount();
        if( cc > 0 ) {
            View first = getChildAt(0);
            View last = getChildAt(cc - 1);


            if (first.getLeft() - dx >= getWidth() || last.getRight() - dx <= 0) {
                fillPropery = true;
            }
        }
        else {
            fillPropery = true;
        }

        return fillPropery;
    }

    /**
     * Every layout step takes its width from here, truncating cellWidth to whole pixels, and the
     * step between cells adds cellSpace.
     */
    protected int cellWidthAt(int position) {

        return (int) cellWidth;
    }


    protected void fillViews() {
        recycleChildren();
        if (adapter == null || adapter.getCount() == 0 )
        {
            return;
        }
        ListAdapter adapter = this.adapter;
        leftViewIndex = -1;
        rightViewIndex = 0;

        // find the first visible cell and its offset from the left edge
        int i = 0;
        // Walks the cumulative cell ends until one passes totalOffset. For example, with width
        // 100, space 10 and totalOffset 250, the ends are 110, 220 and 330, so cell 2 is first,
        // displayOffset is -30, leftViewIndex is 1 and rightViewIndex is 3.
        int end = 0;
        for( ; i < adapter.getCount(); i++ ) {
            int width = cellWidthAt(i) + (int) cellSpace;
            end +=width;
            int diff =  totalOffset - end;
            if( diff < 0 )
            {
                displayOffset = -(width + diff );
                leftViewIndex = i - 1;
                rightViewIndex = i + 1;
                break;
            }
        }
        // don't fill if the end of the last view is > end of total width
        if (end < (totalOffset + getWidth())) {
            for( i++; i < adapter.getCount(); i++ ) {
                rightViewIndex = i;
                int width = cellWidthAt(i) + (int) cellSpace;
                end += width;
                if (end > (totalOffset + getWidth())) {
                    break;
                }
            }
            rightViewIndex++;
        }
        if( rightViewIndex > adapter.getCount()) {
            rightViewIndex = adapter.getCount();
        }



        if( verboseLogging) DebugLog.logDebug(TAG, "mLeftViewIndex= " + leftViewIndex + " \n mRightViewIndex= " + rightViewIndex + " \n mDisplayOffset= " + displayOffset + " adapter.count()=" + adapter.getCount()) ;

        int left = displayOffset;
        for( int position = leftViewIndex + 1; position < rightViewIndex; position++ ) {
            View recycled = viewCache.poll();
            View child = this.adapter.getView(position, recycled, this);
            int width = cellWidthAt(position) + (int) cellSpace;

            addAndMeasure(child, -1, width);
            child.layout(left, 0, left + cellWidthAt(position), child.getMeasuredHeight());
            left += width;
        }
    }

    protected void fillEdges( int dx ) {
        View lv = getChildAt( getChildCount() -1 );
        int lc = lv != null ? lv.getRight() : 0;
        fillListRight(lc, dx);
        View fv = getChildAt( 0);
        int fc = fv != null ? fv.getLeft() : 0;
        fillListLeft(fc, dx);
    }

    protected void fillListRight(int rightEdge, final int dx) {
        int width = getWidth();
        if( verboseLogging ) DebugLog.logDebug(TAG, "\nfillListRight dx= " + dx + " \n rightEdge= " + rightEdge  + "\n width = " + width  );
        // Adds cells after the last one while the right edge, shifted by dx, is still inside the
        // view; they are positioned later by moveChildren.
        while( rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount() ) {
            int w = cellWidthAt(rightViewIndex);
            int spacedWidth = w + (int) cellSpace;
            View recycled = viewCache.poll();
            View child = adapter.getView(rightViewIndex, recycled, this );
            addAndMeasure(child, -1, spacedWidth );

            if( verboseLogging ) DebugLog.logDebug(TAG, "mRightViewIndex = " + rightViewIndex + "\n width = " + width + " \n rightEdge= " + rightEdge );

            rightEdge += spacedWidth;

            if( rightViewIndex == adapter.getCount() -1 ) {
                // Once the last cell is added, maxX is how far the row extends past the view's
                // width; for example, currentX 0, rightEdge 660 and width 400 give 260, and a
                // negative result is raised to 0.
                maxX = currentX + rightEdge - getWidth(); // not visible width
                if( verboseLogging ) DebugLog.logDebug(TAG, "fillListRight recalculate mMaxX:" + maxX + "\nmCurrentX:" + currentX );
            }

            if (maxX < 0) maxX = 0;

            rightViewIndex ++;
        }
        if( rightViewIndex == adapter.getCount() ) {
            maxX = currentX + rightEdge - getWidth();
            if (debugLogging)
                DebugLog.logDebug(TAG, "fillListRight calculate the mMaxX because list is full with no cell over width: " +
                    maxX + " = " + currentX + " + " + rightEdge + " - " + getWidth());
        }
    }

    protected void fillListLeft( int leftEdge, int dx ) {
        if( verboseLogging) DebugLog.logDebug(TAG, "\nfillListLeft dx= " + dx + " \n leftEdge= " + leftEdge);
        // Prepends cells while the first child's left edge, shifted by dx, is right of 0.
        // displayOffset moves left by each added width, so moveChildren starts from the new first
        // child.
        while( leftEdge + dx>0 && leftViewIndex >= 0 ) {
            int w = cellWidthAt(leftViewIndex);
            int width = w + (int) cellSpace;
            View recycled = viewCache.poll();
            View child = adapter.getView(leftViewIndex, recycled, this);
            addAndMeasure(child, 0, width);
            leftEdge -= width;
            leftViewIndex--;
            displayOffset -= width;
        }
    }

    protected  void removeOffscreen(int dx) {
        View child = getChildAt(0);
        // Each child dropped off the left advances leftViewIndex and moves displayOffset right by
        // one step, so it stays the left edge of the first remaining child.
        while( child != null && child.getRight() + dx <= 0 ) {
            leftViewIndex++;

            displayOffset += cellWidthAt(leftViewIndex) + (int) cellSpace;
            viewCache.offer(child);
            removeViewInLayout(child);
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() -1);
        while( child != null && child.getLeft() + dx >= getWidth() ) {
            viewCache.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() -1);
        }
    }

    protected void moveChildren(int dx) {
        if( getChildCount() > 0 ) {
            // Applies dx once to displayOffset and lays out every child from there, cellSpace
            // apart; the float sum is cast back to int on each step.
            displayOffset += dx;
            int left = displayOffset;
            int index = leftViewIndex + 1;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = cellWidthAt(index);
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width + cellSpace;
                index++;
            }
        }
    }
    
    public synchronized void scrollBy(int dx ) {
        if(verboseLogging) DebugLog.logDebugValue(TAG, this, "\n" + debugLabel + "\n scrollBy dx = " + dx + "\nmTotalOffset = "+totalOffset+ "mDisplayOffset = \n " +displayOffset );
        // Shifts add up until the next layout: calls with 30 and then 20 before it leave nextX at
        // -50, and with currentX zeroed, dx becomes 50.
        nextX = nextX - currentX - dx;
        currentX = 0;
        requestLayout();

    }


    public float getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = (float)cellWidth;
    }

    public void setCellSpace(int cellSpace) {
        this.cellSpace = (float)cellSpace;
    }


    private void notifyScroll(int pos) {
        if (scrollCallback != null) {
            scrollCallback.scrollTo(pos);
        }
    }

    private void updateScrollRange() {
        if (scrollCallback != null) {
            // Total content width in pixels is count cells plus one gap fewer; for example, 10
            // cells of 100 with space 10 give 1090.
            scrollCallback.setScrollPx((adapter).getCount() * (int)cellWidth + ((adapter).getCount()-1) * (int)cellSpace);
        }
    }
}
