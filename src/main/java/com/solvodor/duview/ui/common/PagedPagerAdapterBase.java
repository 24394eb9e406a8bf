/*
 * Feeds page views to a ViewPager, with MvpAdapterCore creating and binding each view by position.
 * Each page's key object is its own view, so isViewFromObject compares identity. Views removed in
 * destroyItem go into a queue and are handed back to the helper as the view to reuse on the next
 * instantiateItem. The last instantiated position is recorded for PagedDataCache.update to check.
 */
package com.solvodor.duview.ui.common;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.utils.DebugLog;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;

public class PagedPagerAdapterBase<TemplateType> extends PagerAdapter implements CellAdapter {

	public static boolean debug = DebugLog.debugLogging;

    public static boolean enabled=true;



    public static final String tag= PagedPagerAdapter.class.getSimpleName();

    /**
     * Stays -2 until the first instantiateItem. PagedDataCache.update treats -1 or less as nothing
     * shown yet.
     */
    private int lastPosition = -2;

    protected PagedDataCache<TemplateType> dataSource;



    protected MvpAdapterCore helper;

    protected MvpObject2 storage;

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    private Queue<View> recycled = new LinkedList<>();


    /**
     * Holds every view instantiateItem has added, and invalidateData rebinds each of them.
     */
    private LinkedHashSet<View> attached = new LinkedHashSet<>();


    public PagedPagerAdapterBase(Class c){
        helper =new MvpAdapterCore(this,c);


    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if(debug)DebugLog.logDebugValue(tag,this," instantiateItem + position: "+position+" start ");

        // reuse a destroyed page view when one is available
        View view = helper.getView(position, recycled.poll(), container);


        // A reused view may still have a parent, so it is detached first, because
        // ViewGroup.addView throws for a view that already has one.
        ViewParent parent = view.getParent();
        if(null!=parent){
            ((ViewGroup)parent).removeView(view);
        }

        container.addView(view);
        helper.dispatchItemClick(view);

        attached.add(view);

        if(debug)DebugLog.logDebugValue(tag,this,"  instantiateItem + position: "+position+" end ");

        lastPosition=position;

        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(debug)DebugLog.logDebugValue(tag,this," destroyItem position : "+position);
        // The object is the view that instantiateItem returned.
        View view = (View) object;
        container.removeView(view);
        // Queued so the next instantiateItem can reuse it.
        recycled.add(view);
    }

    public int getLastPosition(){

        return lastPosition;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public PagedDataCache<?> getDataSource() {
        return dataSource;
    }

    @Override
    public  void setPosition(Integer positionInCellAdapter) {
        helper.setPosition(positionInCellAdapter);
    }

    @Override
    public Class getItemClass() {
        return helper.getItemClass();
    }

    @Override
    public Object getItem(int i) {
        return dataSource.getItem(i);
    }

    /**
     * Re-runs dispatchItemClick on each view in attached, then notifies the pager through the
     * super method.
     */
    @Override
    public void invalidateData() {
        Iterator<View> iterator = attached.iterator();
        while (iterator.hasNext()){
            View view = iterator.next();
            helper.dispatchItemClick(view);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Routes the pager's notification through invalidateData. That method calls
     * super.notifyDataSetChanged directly, so the two do not call each other in a loop.
     */
    @Override
    public void notifyDataSetChanged() {
        invalidateData();
    }


    /**
     * The count comes from the helper, which setPosition updates.
     */
    @Override
    public int getCount() {
        return helper.getCount();
    }

    @Override
    public void setListener(CellListener listener) {
        helper.setListener(listener);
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
        // Returns null here. PagedPagerAdapter overrides this to return its storage.
        return null;
    }

    @Override
    public Object getRawData() {
        return helper.getRawData();
    }




    public void setTag(Object tag) {
        helper.setTag(tag);
    }

    public void bindViewHolder(MvpViewHolder holder,View view){
        helper.bindViewHolder(holder,view);
    }
}
