/*
 * Finds which children of one root category have at least one entry. When the CategoryListTask
 * result arrives, it looks up the root's children in the grouped map and starts one zero-range
 * HttpTask per child, tagged with the child's index. Each returning HttpTask counts as completed,
 * and its pair is kept if the feed reports results. When the count equals the number of children,
 * the kept pairs are sorted by index, cached for 15 minutes, written back into the shared map
 * under the root key, and observers are notified through java.util.Observable.
 */
package com.solvodor.duview.ui.vodcategories;

import android.os.Bundle;
import android.util.Pair;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.task.TimedCache;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.SearchConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Queries each child of a root category for entries and publishes, in their
 * original order, the children that have any.
 */
public class CategoryLoader extends Observable implements ResultListener {

    private String categoryKey;
    private Bundle args;
    /**
     * Counts HttpTask callbacks with or without entries; publication waits until it equals the
     * child count.
     */
    private int completedCount;
    private List<Task> pendingTasks;
    /**
     * Pairs of original child index and category; the index lets the final sort undo the order in
     * which parallel requests finish.
     */
    private ArrayList<Pair<Integer, ProgramCategory>> results = new ArrayList<Pair<Integer, ProgramCategory>>();
    private ItemList<ProgramCategory> categories = null;
    private MvpObject2 cacheEntry = null;

    private CategoryLoader() {
    }

    /**
     * Example: scheme genre, title "free view/Movies" and filter 42 give genre:free
     * view/Movies,<category scheme>:42.
     */
    private String buildTaskKey(ProgramCategory category, Bundle args) {
        String key = category.getScheme() + ":" + category.getFullTitle();
        String categoryId = args.getString(VodCategoriesFragment.FILTER_CATEGORY_ID_KEY, "");
        boolean hasCategory = !AppUtils.isEmpty(categoryId);
        if (hasCategory) {
            key += "," + AppConfig.getInstance().getCategoryScheme() + ":" + categoryId;
        }
        return key;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onResult(Task returningTask, boolean lastTask) {
        // A cancelled task is dropped at once, so it neither counts toward completion nor
        // publishes.
        if (returningTask.isCancelled())
            return;
        if (returningTask instanceof CategoryListTask) {
            final CategoryListTask categoryListTask = (CategoryListTask) returningTask;
            MvpObject2 categoryTree = (MvpObject2) categoryListTask.getResult();
            cacheEntry = categoryTree;
            Map<String, ItemList<ProgramCategory>> treeMap = (Map<String, ItemList<ProgramCategory>>) categoryTree.getValue();
            // Until publication this holds all children of the root, and its size is the
            // completion target.
            categories = treeMap.get(categoryKey);
            // this callback is for our root category. Fetch its children.
            int itemCount = categories.size();
            for (int i = 0; i < itemCount; i++) {
                AuthData settings = AuthData.loadCurrent();
                String lastQuery = args.getString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");
                String categoryId = args.getString(VodCategoriesFragment.FILTER_CATEGORY_ID_KEY, "");
                RequestParams params = new RequestParams("1.2", "cjson");
                boolean hasSearch = !AppUtils.isEmpty(lastQuery);
                boolean hasCategory = !AppUtils.isEmpty(categoryId);

                // Without search text the newest entries come first; with it the query is set
                // instead of a sort.
                if (!hasSearch) {
                    params.setSort("added|desc");
                }
                if (hasSearch) {
                    params.setQuery(lastQuery);
                }

                String searchParam = buildTaskKey(categories.get(i), args);
                params.put("byCategories", searchParam);

                if (settings.getKidsMode()) {
                    params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
                }

                // this is a query for the most recent data, we do not need
                // full results.
                params.setRange(0, 0);
                HttpTask categoryTask = new HttpTask(this, PagedFeed.class,
                        AppConfig.getInstance().getFeedUrl(), params);
                // The tag carries the child's index so the result can be put back in order, e.g.
                // child 2 of 5 finishing first still sorts third.
                categoryTask.setTag(new Pair<Integer, ProgramCategory>(i, categories.get(i)));
                // Stops issuing requests if the list task was cancelled meanwhile.
                if (returningTask.isCancelled()) {
                    break;
                }
                if (pendingTasks != null) {
                    pendingTasks.add(categoryTask);
                }
                categoryTask.execute();
            }
        }
        if (returningTask instanceof HttpTask && !returningTask.isCancelled()) {
            if (pendingTasks != null)
                pendingTasks.remove(returningTask);
            // just keep track of how many tasks complete.
            completedCount++;
            Pair<Integer, ProgramCategory> category = (Pair<Integer, ProgramCategory>) ((HttpTask) returningTask).getTag();
            // only categories with entries are kept
            if (((HttpTask) returningTask).getResult() != null
                    && ((PagedFeed) ((HttpTask) returningTask).getResult()).getTotalResults() != 0) {
                if (returningTask.isCancelled())
                    return;
                if (results != null) {
                    results.add(category);
                }
            }
        }
        // Checked on every callback, the list task's own included: with zero children the target
        // is already met and an empty list is published at once.
        if (!returningTask.isCancelled() && completedCount == categories.size()) {
            if (results != null) {
                Collections.sort(results, new Comparator<Pair<Integer, ProgramCategory>>() {
                    public int compare(Pair<Integer, ProgramCategory> lhs, Pair<Integer, ProgramCategory> rhs) {
                        return (lhs.first - rhs.first);
                    }
                });
            }
            categories = new ItemList<ProgramCategory>(ProgramCategory.class);
            if (results != null) {
                for (Pair<Integer, ProgramCategory> pair : results) {
                    if (returningTask.isCancelled())
                        return;
                    if (categories != null)
                        categories.add(pair.second);
                }
            }
            // The cache key joins the root key, the filter id and the kids mode flag without
            // separators.
            TimedCache.put(buildCacheKey(), categories, TimeUnit.MINUTES.toMillis(15));
            ((Map<String, ItemList<ProgramCategory>>) cacheEntry.getValue()).put(categoryKey, categories);
            // java.util.Observable notifies no one unless setChanged is called first.
            setChanged();
            notifyObservers();
        }
    }

    private String buildCacheKey() {
        return "CATEGORY_" + categoryKey + args.getString(VodCategoriesFragment.FILTER_CATEGORY_ID_KEY, "") + AuthData.loadCurrent().getKidsMode();
    }
}
