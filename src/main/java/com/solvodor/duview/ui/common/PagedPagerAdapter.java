/*
 * Feeds a result list to a ViewPager, taking its data source from the MvpObject2 given to
 * setStorage. The object's value picks the source: a PagedDataCache is used directly, while a
 * ChannelSchedule or an MvpPage is wrapped in an EpgListAdapter or a WatchNowListAdapter. The
 * adapter binds itself to that source, which later reports new counts through setPosition, and
 * getCount returns that count.
 */
package com.solvodor.duview.ui.common;

import android.view.View;

import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.ui.watchnow.EpgListAdapter;
import com.solvodor.duview.ui.watchnow.WatchNowListAdapter;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.LinkedList;
import java.util.Queue;

public class PagedPagerAdapter<TemplateType> extends PagedPagerAdapterBase {
    public static boolean debug2=DebugLog.debugLogging;

    public static boolean enabled2=true;

    public static final String tag2= PagedPagerAdapter.class.getSimpleName();

    private boolean loading=false;

    /**
     * -1 means no count is known yet, and getCount shows it as 0.
     */
    private int count=-1;




    Queue<View> pendingViews = new LinkedList<>();




    public PagedPagerAdapter(Class itemClass) {
        super(itemClass);
    }





    @Override
    protected void finalize() throws Throwable {


        // Cancels the source's outstanding page requests when this adapter is collected.
        if(dataSource!=null){
            dataSource.cancelAllRequests();
        }
        super.finalize();
    }


    @Override
    public Object getItem(int position) {



        // Returns null while no source is set. A source may also return null while it starts
        // loading the page.
        if(dataSource!=null){
            return dataSource.getItem((position));
        }

        return null;

    }


    @Override
    public int getCount() {
        try {
            return count<0?0:count;
        } catch (Exception e) {
            DebugLog.logDebug(tag2,"::getCount error caught " + e.getMessage() );
            ThrowableExtension.printStackTrace(e);
        }
        return count;
    }

    public void release() {

        if(dataSource!=null){

            dataSource.unbindAdapter( this);
            dataSource=null;
        }
    }

    @Override
    public MvpObject2 getCellModel() {
        return storage;
    }

    /**
     * storage must not be null. Unbinding from the previous source comes first, so that source
     * stops sending counts here.
     */
    public void setStorage( MvpObject2 storage){
        release();
        this.storage=storage;

        Object value = storage.getValue();
        if(value instanceof PagedDataCache){
            dataSource = (PagedDataCache<TemplateType>) storage.getValue();
        }else if( value instanceof ChannelSchedule){
            dataSource= new EpgListAdapter((ChannelSchedule) value);
        }else if(value instanceof MvpPage){
            dataSource= new WatchNowListAdapter((MvpPage) value);
        }else{
            dataSource=null;
            count=-1;
        }

        if(dataSource!=null){
            dataSource.bindAdapter(this);
            // A source that already holds a count shows it at once. One still at -1 gets page 0
            // requested.
            count= dataSource.getTotalResults();
            setPosition(count );
            // nothing loaded yet, fetch the first page
            if(count ==-1)dataSource.requestPage(0);
        }

    }



    @Override
    public  void setPosition(Integer positionInCellAdapter){
        // The count is stored here as well as passed to the helper, and getCount reads this field.
        count= positionInCellAdapter;

        super.setPosition(positionInCellAdapter);

    }


}
