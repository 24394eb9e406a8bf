/*
 * Fetches the recently added highlights videos through a cached request and packs them into a Wear
 * data request under the recently added response path. onExecute binds entries to the cached list
 * and runs a CacheRequestTask as a sub task. onResult then reads that same list and either builds
 * the response and completes, or fails with the sub task's error.
 */
package com.solvodor.duview.wear;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.CacheRequestTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.utils.AppUtils;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.ArrayList;

public class RecentlyAddedWearTask extends Task {

    /**
     * Cache lifetime in milliseconds: 86400000 = 24 × 60 × 60 × 1000, which is one day.
     */
    private long cacheDuration = 86400000L;
    private ItemList<Video> entries;
    private MvpObject2 cache;
    private String cacheKey;
    private PutDataMapRequest response;

    public  RecentlyAddedWearTask(ResultListener parent){
        super(parent);
        cacheKey = AppUtils.getConfigValue("WEAR_RECENTLY_ADDED..On demand club/Highlights/Recently added");
    }

    @Override
    protected void onExecute(){

        cache = MvpObject2.getOrCreateCached(cacheKey);
        // onResult reads entries again after the child request finishes, so entries must be the
        // very list held by cache.
        entries = (ItemList<Video>)cache.getValue();
        if(entries == null) {
            // An empty typed list is stored in the cache on first use, so entries is never null
            // when onResult reads it.
            entries = new ItemList<Video>(Video.class);
            cache.setValue(entries);
        }
        RequestParams params = new RequestParams("1.2", "cjson");
        params.put("byCategories", "genre:free view/Highlights/Recently added");
        params.put("count", "true");
        params.setRange(1,100);//page 1 and page size of 100 elements
        params.setSort("added|desc");

        runSubTask(new CacheRequestTask(this, cache, cacheDuration, AppConfig.getInstance().getApiConfig(), params));
    }


    @Override
    public void onResult(Task task, boolean isCache){
        super.onResult(task, isCache);

        if(!task.hasError()) {
            //return back the results
            this.response = PutDataMapRequest.create("/WEAR_RECENTLY_ADDED_RESPONSE");
            DataMap map = response.getDataMap();
            map.putLong("TIME", System.currentTimeMillis());
            // count equals the length of the entries array built below, because every entry is
            // packed without filtering.
            map.putInt("count", entries.size());
            ArrayList<DataMap> oEntries = new ArrayList<>();
            for(int i=0; i<entries.size(); i++){
                DataMap oEntry = new DataMap();

                Video v = entries.get(i);
                oEntry.putString("id", v.getContentId());
                oEntry.putString("title", v.getTitle());
                oEntry.putString("description", v.getDescription());
                oEntry.putStringArrayList("thumbnails", v.getPosterThumb().getUrls());
                oEntries.add(oEntry);
            }
            map.putDataMapArrayList("entries", oEntries);


            taskCompleted();
        }else{
            // The child's error is forwarded and response keeps its previous value, so no new
            // request is built.
            fail(task.getError());
        }
    }

    @Override
    public Object getResult(){
        return response;
    }


}
