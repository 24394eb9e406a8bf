/*
 * Lets a list show several cells side by side in each row. A MvpAdapterCore builds and binds each
 * cell view by cell index, while this class maps rows to cells: with more than one column, row r
 * holds cells r*columns through r*columns+columns-1, and getCount reports rows rather than cells.
 * Items are read from a PagedDataCache, and each read records its position in lastPosition.
 * PagedDataCache.update checks that position when deciding whether to push a new count through
 * setPosition. No row is enabled, so rows cannot be selected.
 */
package com.solvodor.duview.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class HorizontalTableAdapter<TemplateType> extends BaseAdapter implements CellAdapter {
	public static boolean debug = DebugLog.debugLogging;


    public static final String tag= HorizontalTableAdapter.class.getSimpleName();


    /**
     * Cells per row. A value of 1 or less makes getView pass the list position straight to the
     * helper as a cell index.
     */
    int columns=1;
    protected MvpAdapterCore helper;
    MvpObject2 storage;
    /**
     * getItem reads through this cache, so it must be set before the list asks for items. release
     * clears it.
     */
    PagedDataCache<TemplateType> dataSource;


    public int getColumns() {
        return columns;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * c is the item class handed to MvpAdapterCore, which creates and binds the cell views.
     * columns sets the number of cells per row.
     */
    public HorizontalTableAdapter(Class c,int columns){
        helper =new MvpAdapterCore(this,c);
        this.columns=columns;
    }
    /**
     * Unbinds this adapter so the cache stops sending it counts. Any exception, including one from
     * a cache that is already null, is only printed.
     */
    public void release() {

        try {
            dataSource.unbindAdapter( this);

            dataSource=null;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Unbinds at collection time only when release has not already run, since release sets
     * dataSource to null.
     */
    @Override
    protected void finalize() throws Throwable {

        if(debug) DebugLog.logDebugValue(tag,this,"finalize");
        if(dataSource!=null){
            release();
        }
        super.finalize();
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }




    /**
     * Each read records its position in lastPosition. The cache may return null while it starts
     * loading that page, so callers must accept null.
     */
    @Override
    public Object getItem(int i) {
        Object x=   dataSource.getItem(i );
        lastPosition=i;
        return x;





    }


    public int getLastPosition(){

        return lastPosition;
    }

    /**
     * Stays -1 until the first getItem. PagedDataCache.update treats -1 or less as no position
     * read yet.
     */
    private int lastPosition = -1;


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View root =null;

        if(columns>1){

            // The inflater is created lazily from the first parent's context. Only the
            // multi-column row layout needs it.
            if(null==helper.getInflater()){
                helper.initInflater(parent.getContext());
                       helper.getInflater();
            }

            LinearLayout r=null;
            // A recycled row is cast to the same LinearLayout row layout this branch inflates.
            if (convertView != null) {
                root = (LinearLayout) convertView;

                r=(LinearLayout)root;

            } else {
                r=(LinearLayout)   helper.getInflater().inflate(R.layout.horizontal_list_view_table_item, null);
                root=r;
            }




            // one row holds `columns` cells, each in its own RelativeLayout
            for(int i=0;i<columns;i++) {

                // Cell index for column i of this row. For example, row 2 with 3 columns covers
                // cells 6, 7 and 8.
                int col1 = position * columns + i;
                RelativeLayout child = (RelativeLayout) r.getChildAt(i);


                View view =null;
                // When a slot already holds a view, the helper rebinds that view instead of adding
                // a new one.
                if(child.getChildCount()>0){
                    view = child.getChildAt(0);
                    view = helper.getView(col1, view, parent);

                }else{
                    view = helper.getView(col1, null, parent);

                    child.addView(view);

                }


                // Slots past the last cell of a short final row stay in the layout but are hidden,
                // and INVISIBLE keeps their space so columns stay aligned. For example, with 7
                // cells in 3 columns, row 2 hides cells 7 and 8.
                if (col1 < helper.getCount()) {

                    view.setVisibility(View.VISIBLE);
                    helper.dispatchItemClick(view);
                    view.invalidate();
                }else{
                    view.setVisibility(View.INVISIBLE);
                }
            }

        }else{
            // In single-column mode the position is the cell index, and the helper handles reuse
            // of convertView.
            root=helper.getView(position, convertView, parent);
            helper.dispatchItemClick(root);

        }




        return root;
    }


    /**
     * The helper counts cells; with several columns this becomes a row count. For example, 7 cells
     * in 3 columns give (7+3-1)/3 = 3 rows.
     */
    @Override
    public int getCount() {
        int value=helper.getCount();
        if(value>0 && columns>1 )value=(value+columns-1)/columns;

        return value;
    }




    @Override
    public void setPosition(Integer positionInCellAdapter) {
        helper.setPosition(positionInCellAdapter);
    }

    @Override
    public Class getItemClass() {
        return helper.getItemClass();
    }

    @Override
    public void setSizes(int... sizes) {
        helper.setSizes(sizes);
    }

    @Override
    public void setOffsets(int... offsets) {
        helper.setOffsets(offsets);
    }

    @Override
    public MvpObject2 getCellModel() {
        return storage;
    }

    @Override
    public void setListener(CellListener listener) {
        helper.setListener(listener);
    }

    /**
     * Only notifies the list. The counts themselves come from the helper, which setPosition
     * updates.
     */
    @Override
    public  void invalidateData() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getRawData() {
        return helper.getRawData();
    }


}
