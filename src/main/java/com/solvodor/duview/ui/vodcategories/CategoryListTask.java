/*
 * Fetches up to 500 genre categories whose full title starts with a fixed prefix, sorted by order,
 * through a cached request run as a sub-task, and groups them by parent path. onExecute creates or
 * reuses a map stored in the "categorymap" cache entry and starts the sub-task; onResult either
 * fails with the sub-task's error or clears and refills that map, then finishes. getResult hands
 * back the cache entry that holds the map, not the map itself.
 */
package com.solvodor.duview.ui.vodcategories;

import android.text.format.DateUtils;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.CachedRequestTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.utils.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the genre categories and groups them by their parent path.
 */
public class CategoryListTask extends Task {

    public static boolean DEBUG = DebugLog.debugLogging;
    public static boolean verbose = DebugLog.strictMode;
    public static final String TAG = CategoryListTask.class.getSimpleName();

    /**
     * Set on the first run; getResult returns null before onExecute has run.
     */
    private MvpObject2 categoryCache = null;

    @Override
    public Object getResult() {
        if (DEBUG)
            DebugLog.logDebugValue(TAG, this, "getReturnData");
        return categoryCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onExecute() {
        if (DEBUG)
            DebugLog.logDebugValue(TAG, this, "onExecute");
        // Result map keyed by parent path. It is created once and stored in categoryCache, and
        // each run refills the same map.
        if (categoryCache == null)
            categoryCache = MvpObject2.getOrCreateCached("categorymap");
        Map<String, ItemList<ProgramCategory>> cachedMap = (Map<String, ItemList<ProgramCategory>>) categoryCache.getValue();
        if (cachedMap == null) {
            // The same map object is later read and written by CategoryLoader through the cache
            // entry, hence the synchronized wrapper.
            cachedMap = Collections.synchronizedMap(new HashMap<String, ItemList<ProgramCategory>>());
            categoryCache.setValue(cachedMap);
        }
        // The flat category page is kept under its own cache entry, apart from the grouped map.
        MvpObject2 allcache = MvpObject2.getOrCreateCached("allcategories");
        RequestParams taskParams = new RequestParams();
        // scheme is where the categories live
        taskParams.put("byScheme", "genre");
        taskParams.put("byfullTitlePrefix", "free view");
        taskParams.setSort("order");
        taskParams.setRange(1, 500);
        CachedRequestTask<ProgramCategory> programCategoryTask = new CachedRequestTask<>(this, ProgramCategory.class, PagedFeed.class, AppConfig.getInstance().getCategoryFeedUrl(),
                taskParams, allcache, DateUtils.MINUTE_IN_MILLIS);
        runSubTask(programCategoryTask);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onResult(Task task, boolean lastTask) {
        super.onResult(task, lastTask);
        CachedRequestTask taskResult = (CachedRequestTask) task;
        if (taskResult.hasError()) {
            fail(taskResult.getError());
        } else {
            Map<String, ItemList<ProgramCategory>> cachedMap = (Map<String, ItemList<ProgramCategory>>) categoryCache.getValue();
            MvpPage categories = (MvpPage) ((MvpObject2) taskResult.getResult()).getValue();
            // Cleared before refilling so groups from an earlier run do not remain.
            cachedMap.clear();
            // Items are read by position, over the items this page holds.
            for (int byLevel = 0; byLevel < categories.getSize(); byLevel++) {
                ProgramCategory category = (ProgramCategory) categories.getItem(byLevel);
                String categoryName = category.getFullTitle();
                // The key is the full title up to its last slash: "free view/Movies/Drama" goes
                // under "free view/Movies", and a title with no slash keys under itself.
                int index = categoryName.lastIndexOf("/");
                if (index != -1) {
                    categoryName = categoryName.substring(0, index);
                }
                ItemList<ProgramCategory> list = cachedMap.get(categoryName);
                if (list == null) {
                    list = new ItemList<>(ProgramCategory.class);
                    cachedMap.put(categoryName, list);
                }
                list.add(category);
            }
            finish();
        }
    }
}
