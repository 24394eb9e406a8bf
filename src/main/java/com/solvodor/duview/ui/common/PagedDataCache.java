/*
 * Serves items of a long result list by position, loading them in pages of pageSize items on
 * demand. getItem turns a position into a page number and a slot. For a missing page, requestPage
 * registers a PageHolder in the pages map and starts a CachedRequestTask for that item range,
 * which fills a cached MvpObject2 that this cache observes. When that object changes, update
 * stores the count the page reports and then, on the main thread, passes it to each bound adapter
 * through setPosition. Adapters are held weakly, and requestPage does nothing until at least one
 * adapter is bound.
 */
package com.solvodor.duview.ui.common;

import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.task.CachedRequestTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PagedDataCache<TemplateType> implements Observer {
    public static boolean debug = DebugLog.debugLogging;
    public static final String tag = PagedDataCache.class.getSimpleName();
    /**
     * Shared by all instances. Changing it while pages are cached changes which page a position
     * maps to.
     */
    public static int pageSize = 10;
    public static boolean trackRequests = false;



    /**
     * Weak references, so binding does not keep an adapter reachable. Cleared entries are pruned
     * in containsAdapter and in update.
     */
    protected ArrayList<WeakReference<CellAdapter>> adapters;
    protected RequestParams dataSource;
    public static boolean enabled=true;
    /**
     * update posts its adapter notifications here, so adapters are only touched on the main
     * thread.
     */
    public static Handler mainHandler=new Handler(Looper.getMainLooper());








    private Class pageClass;
    private Class adapterClass;


    /**
     * Keyed by page number. An entry means the page was requested, whether or not its data has
     * arrived, and that stops requestPage from issuing the same page twice.
     */
    private Map<Integer, PageHolder> pages = Collections.synchronizedMap(new HashMap<Integer, PageHolder>());

    /**
     * Holds one page's result object and the task filling it, and acts as that task's
     * ResultListener.
     */
    private class PageHolder implements ResultListener {
        public MvpObject2 pageObject;

        public Task task;


        PageHolder(MvpObject2 pageObject) {
            this.pageObject = pageObject;
        }

        @Override
        protected void finalize() throws Throwable {


            // Cancels a request that is still running if the holder is collected without release.
            if (task != null) {
                task.cancel(false);
                task = null;
            }

            super.finalize();
        }

        /**
         * Returns null when the object is empty. A value that is not an MvpPage makes the cast
         * throw, which is caught and logged, and null is returned.
         */
        MvpPage getPageData() {
            if (pageObject == null) return null;
            try {
                Object value = pageObject.getValue();
                return value == null ? null : (MvpPage) value;
            } catch (Exception e) {
                DebugLog.logDebug(tag, "::getPageData exception caught");
            }
            return null;
        }





        public void setTask(Task task) {
            // Only the first task is kept and started. Later calls are ignored until cancelTask or
            // onResult clears the field.
            if (this.task == null) {
                this.task = task;
                this.task.execute();
            }

        }

        void cancelTask() {
                if (task != null) {
                    task.cancel(false);
                    task=null;
                }

        }

        public Object getItem(int position) {
            MvpPage data = getPageData();
            return data == null ? null : data.getItem(position);
        }



        @Override
        public void onResult(Task task, boolean result) {


            if (debug) DebugLog.logDebugValue(tag, this, "onReturnFromTask");


            // An unfinished task is dropped so setTask can start another one for this holder. A
            // completed task stays referenced.
            if (!task.isCompleted()) {
                this.task = null;
            }

        }

        /**
         * Cancels loading and clears the page's data from its MvpObject2.
         */
        public void release() {
            cancelTask();
            if (pageObject != null) {
                pageObject.getValue();
                pageObject.setValue(null);
            }
        }
    }


    private int startOffset = 0;

    // Returns the cached object for requestKey, holding a configured PagedDataCache.
    public static MvpObject2 obtain(Class pageClass,boolean zeroBased, String filePrefix, RequestParams dataSource, String requestKey, long cacheTime) {

        MvpObject2 decoratedObjed = null;
        // Exceptions while fetching or configuring are only printed, and the object is returned
        // anyway, which may be null.
        try {
            decoratedObjed = MvpObject2.getOrCreateCached(requestKey);
            configureOrCreate(pageClass, zeroBased, filePrefix, dataSource, requestKey, cacheTime, decoratedObjed);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return decoratedObjed;
    }

    /**
     * Puts a new PagedDataCache into the object when it holds none, then configures it on every
     * call, so an existing cache keeps its pages and bound adapters. A value of another type fails
     * the cast, and that failure is only printed.
     */
    private static void configureOrCreate(Class pageClass, boolean zeroBased, String filePrefix, RequestParams dataSource, String requestKey, long cacheTime, MvpObject2 decoratedObjed) {
        try {
            Object value = decoratedObjed.getValue();
            PagedDataCache<?> decoratedValue = (PagedDataCache<?>) value;

            if (decoratedValue == null) {
                decoratedObjed.setValue(decoratedValue = new PagedDataCache<>());

            }

            decoratedValue.configure(pageClass,zeroBased,filePrefix, dataSource, requestKey, cacheTime);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Works like obtain, but takes the holder from MvpObjectStorage under requestKey instead of
     * from the MvpObject2 cache.
     */
    public static MvpObject2 obtainFromStorage(Class pageClass, boolean zeroBased, String filePrefix, RequestParams dataSource, String requestKey, long cacheTime) {
        MvpObject2 decoratedObjed = null;
        try {
            decoratedObjed = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireOrCreateTemporary(requestKey, requestKey);
            configureOrCreate(pageClass, zeroBased, filePrefix, dataSource, requestKey, cacheTime, decoratedObjed);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return decoratedObjed;
    }

    protected String requestKey="";

    private String filePrefix="";

    /**
     * Stays -1 until a page arrives. PagedPagerAdapter.setStorage requests page 0 while the value
     * is still -1.
     */
    protected int totalResults=-1;



    private boolean zeroBased = false;
    private long cacheTime=0;

    /**
     * Clears each page's data and task and forgets every page, so each position will be requested
     * again. Bound adapters stay bound.
     */
    public void releasePages() {

        for (PageHolder pageHolder: pages.values()) {
            pageHolder.release();
        }


        pages.clear();

    }

    /**
     * Only stores settings. Pages already held are kept, and the new settings apply to later
     * requests.
     */
    public void configure(Class pageClass,boolean zeroBased,String requestKey, RequestParams dataSource, String filePrefix, long cacheTime) {
        this.pageClass = pageClass;
        this.zeroBased = zeroBased;
        this.requestKey = requestKey;
        this.dataSource = dataSource;
        this.filePrefix = filePrefix;
        this.cacheTime = cacheTime;
    }

    public RequestParams getDataSource() {
        return dataSource;
    }


    @Override
    protected void finalize() throws Throwable {


        if (debug) DebugLog.logDebugValue(tag, this, "finalize");

        cancelAllRequests();

        if(null!=adapters){
            adapters.clear();

        }

        adapters = null;

        pages.clear();
        pages=null;

        super.finalize();
    }



    public Object getItem(int position) {


        if (debug) DebugLog.logDebugValue(tag, this, "getItem");



        Object data = null;


        // With pageSize 10, position 23 is slot 3 of page 2.
        int pageNumber = position /pageSize;
        int at = (position % pageSize);

        PageHolder pageContext = pages.get(pageNumber);
        // A page that is registered but still loading also reaches requestPage, which returns
        // early because the page is already in the map. The item stays null until update makes the
        // adapter redraw.
        if (pageContext != null && pageContext.getPageData() != null) {
                data = pageContext.getItem(at);
        } else {
            DebugLog.logDebug(tag, "::getItem null pageContext will request a page");
            requestPage(pageNumber);
        }

        return data;
    }


    /**
     * Same as bindAdapter, except it does not call setPosition(-1), so the adapter keeps its
     * current count.
     */
    protected void bindAdapterSilently(CellAdapter adapter) {
        DebugLog.logDebug(tag, "::bindAdapterWithNoCountChange ");

        if (adapters == null) adapters = new ArrayList<>();
        if (!containsAdapter(adapter) && adapter != null) {
            final WeakReference<CellAdapter> e = new WeakReference<>(adapter);
            adapters.add(e);
            // The item class of the most recently bound adapter is passed to every later page
            // task.
            adapterClass = adapter.getItemClass();
        }
    }

    // Also drops references whose adapters were collected.
    private boolean containsAdapter(CellAdapter adapter) {
        boolean found=false;
        for( int i = 0; i < adapters.size(); i++){
            CellAdapter value = adapters.get(i).get();
            if(null!=value){
                if(value==adapter){
                    found=true;
                    break;
                }
            }else{
                adapters.remove(i);
                i--;
            }

        }

        return found;
    }


    /**
     * Passes -1 to the new adapter's setPosition. In PagedPagerAdapter that makes getCount return
     * 0 until a count arrives.
     */
    public void bindAdapter(CellAdapter adapter) {
        DebugLog.logDebug(tag, "::bindAdapter ");
        if (adapters == null) adapters = new ArrayList<>();
        if (!containsAdapter(adapter) && adapter != null) {



            adapterClass=adapter.getItemClass();

            adapters.add(new WeakReference<>(adapter));

            adapter.setPosition(-1);

        }
    }


    /**
     * Returns the adapter when it was bound and has now been removed, otherwise null.
     */
    public CellAdapter unbindAdapter(CellAdapter adapter) {
        DebugLog.logDebug(tag, "::unbindAdapter ");

        if (adapters != null) {
            boolean removed = false;
            for (int i = 0; i < adapters.size(); i++) {
                if (adapters.get(i).get() == adapter) {
                    adapters.remove(i);
                    removed = true;
                    break;
                }
            }
            if (removed) {
                DebugLog.logDebug(tag, "::unbindAdapter adapter existed and unbinded");
            } else {
                adapter = null;
            }
        } else {
            adapter = null;
        }
        return adapter;
    }




    public int getTotalResults() {

        return totalResults;
    }


    public void requestPage(int pageNumber) {

        if (debug) DebugLog.logDebugValue(tag, this, "::newPage");
        if (debug)
            DebugLog.logDebug(tag, "::newPage page " + pageNumber);

        // With no bound adapter, nothing could show the page, so no request is made. A later
        // getItem will try again.
        if (adapters == null || adapters.size() == 0) {

            if (debug) DebugLog.logDebug(tag, "::newPage adapter is null ");
            return;

        }

        PageHolder pageContext;


        boolean pageRequested;
        synchronized (pages) {
            pageRequested = pages.get(pageNumber)!=null;
        }

        if ( pageRequested) {

            if (debug)
                DebugLog.logDebug(tag, "::newPage page requested already " + pageNumber);
            return;
        }

        // item range of the page, one-based unless zeroBased
        int offset = (pageNumber * pageSize);
        int start = offset + (zeroBased?0:1);

        // With pageSize 10, page 2 covers items 21 to 30 when one-based, or 20 to 29 when
        // zero-based.
        int end = ((pageNumber+1) * pageSize)-(zeroBased?1:0);



        // The page's result object comes from the MvpObject2 cache, under a config value looked up
        // by a key built from filePrefix and the item range.
        MvpObject2 mvpObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue(filePrefix + "." + start + "_" + end + ".txt"));
        // The range is set on the object returned by copy(), not on dataSource itself.
        RequestParams dataSourceForPage = dataSource.copy();


        dataSourceForPage.setRange(start, end);




        pageContext = new PageHolder(mvpObject);

        CachedRequestTask task = new CachedRequestTask(pageContext, adapterClass,pageClass, requestKey, dataSourceForPage, mvpObject, cacheTime);


        synchronized (pages) {
            pages.put(pageNumber, pageContext);
        }

        // Observing before the task starts means a result cannot arrive before this cache is
        // listening.
        mvpObject.addObserver(this);
        // Started once, when the page is registered: a second start reset the task while its first run still returned.
        pageContext.setTask(task);
    }

    /**
     * Stops every page task, stops observing every page object and forgets all pages. Unlike
     * releasePages, it leaves the data in the page objects.
     */
    public void cancelAllRequests() {

        if (debug) DebugLog.logDebugValue(tag, this, "cancelAllRequests");
        if(pages!=null) {
            synchronized (pages) {
                for (Map.Entry<Integer, PageHolder> pageContextEntry : pages.entrySet()) {
                    PageHolder value = pageContextEntry.getValue();
                    value.cancelTask();
                    if (value.pageObject != null)
                        value.pageObject.deleteObserver(this);

                }
                pages.clear();
            }
        }
    }

    public void setStartOffset(int offset) {
        this.startOffset = offset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Stops loading and observing one page. A page without data is removed so it can be requested
     * again. A page with data stays in the map, but its later changes no longer reach update.
     */
    public void deletePage(int pageNumber) {

        if (debug) DebugLog.logDebugValue(tag, this, "deletePage");
        if (debug)
            DebugLog.logDebug(tag, "page " + pageNumber);
        synchronized (pages) {
            boolean unusedEntry = false;
            PageHolder pageContext = pages.get(pageNumber);
            if (pageContext != null) {
                // pages that already hold data stay in the map
                unusedEntry = pageContext.getPageData() == null;

                pageContext.pageObject.deleteObserver(this);
                pageContext.cancelTask();


            } else {
                unusedEntry = true;
            }


            if (unusedEntry)
                pages.remove((Integer) pageNumber);

        }
    }


    @Override
    public void update(Observable o, Object extra) {
        if (debug) DebugLog.logDebugValue(tag, this, "update");

        if (!(o instanceof MvpObject2)) {
            return;
        }


        MvpObject2 referenceValue = (MvpObject2) o;

        final MvpPage page = (MvpPage) referenceValue.getValue();

        if (page == null) {
            return;
        }

        // The count given to adapters is whatever the page returns from getCurrentPage.
        totalResults = page.getCurrentPage();

        mainHandler.post(() -> {


            if (debug) DebugLog.logDebug(tag, "\t totalResults: " + totalResults);

            if (adapters == null || adapters.size() == 0) {
                return;
            }


            int listPosition = 0;

            for (int i = 0; i < adapters.size(); i++) {

                WeakReference<CellAdapter> wadapter = adapters.get(i);
                CellAdapter adapter = wadapter.get();

                if (adapter != null) {

                    if (adapter instanceof HorizontalTableAdapter) {
                        HorizontalTableAdapter poll = (HorizontalTableAdapter) adapter;
                        listPosition = poll.getLastPosition();


                        // A table adapter is updated when any of three things holds: it has read
                        // no item yet, page.hasPage accepts its last read position, or its count
                        // differs from totalResults.
                        if (listPosition <= -1 ||  page.hasPage(listPosition) || adapter.getCount()!=totalResults) {
                            adapter.setPosition(totalResults);
                        }
                    } else if (adapter instanceof PagedPagerAdapterBase) {
                        PagedPagerAdapterBase genericAdapter = (PagedPagerAdapterBase) adapter;
                        listPosition = genericAdapter.getLastPosition();

                        if (listPosition <= -1 || page.hasPage(listPosition) || adapter.getCount()!=totalResults) {
                            adapter.setPosition(totalResults);
                        }

                    } else {
                        // Adapters of any other type are always updated.
                        adapter.setPosition(totalResults);
                    }

                } else {
                    // Collected adapters are dropped, and i-- keeps the loop from skipping the
                    // next entry.
                    adapters.remove(i);
                    i--;
                }
            }

        });
    }

    /**
     * The copy shares dataSource and the settings, but starts with no pages and no adapters.
     */
    public PagedDataCache copy() {
        PagedDataCache newDataSource = new PagedDataCache();

        newDataSource.configure(pageClass,zeroBased,requestKey, dataSource, filePrefix, cacheTime);
        return newDataSource;
    }
}
