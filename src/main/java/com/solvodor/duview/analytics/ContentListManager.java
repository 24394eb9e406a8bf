/*
 * Keeps per-process lists of VoD and live content ids added between a stored last-update timestamp
 * and now, and reports their counts to one weakly held listener. getInstance lazily creates the
 * single shared instance and swaps in the listener on each call. When fetchAll runs execute,
 * onExecute computes the date window and, if the last update is over 12 hours old, starts two HTTP
 * subtasks. onResult refills the matching list from each reply, saves it into the current AuthData
 * and notifies the listener. The clear and remove methods later edit the same lists and report the
 * remaining size.
 */
package com.solvodor.duview.analytics;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.SearchResults;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks the VoD and live content ids added since the last update and notifies a listener of the counts.
 */
public class ContentListManager extends Task implements ResultListener {

    public static final String TAG = ContentListManager.class.getSimpleName();
    /**
     * Kept so onResult can tell by identity which of the two subtasks has returned.
     */
    private HttpTask vodTask = null;
    private HttpTask liveTask = null;
    /**
     * Upper bound of the byAdded window, set by onExecute in the same pattern used to parse the
     * stored counters timestamp.
     */
    private String currentTime;
    /**
     * Keeps its previous value when a later parse fails, so the 12-hour check then uses the last
     * timestamp that parsed.
     */
    private Date lastUpdated;
    private String lastUpdateString;
    /**
     * Filled in place by parseIds; removeVod and removeLive may replace these fields with lists
     * loaded from AuthData.
     */
    private ArrayList vodIds = new ArrayList();
    private ArrayList liveIds = new ArrayList();
    /**
     * Static and weak, so the one shared instance notifies the listener from the latest
     * getInstance call and that listener can still be collected; every notification checks get()
     * for null.
     */
    private static WeakReference<ChangeListener> listenerRef;
    private static ContentListManager instance;

    public interface ChangeListener {
        void onListChanged(int count, boolean isVodList);
    }

    //---------------
    // Static Methods
    //---------------

    public static ContentListManager getInstance(ChangeListener changeListener) {
        // Lazy creation with no locking; once created, the instance is kept in the static field
        // and reused.
        if (instance == null) {
            instance = new ContentListManager();
        }

        // Replaces the previous listener even when the instance already exists, so only the most
        // recent caller is notified.
        listenerRef = new WeakReference<>(changeListener);

        return instance;
    }


    // ---------------
    // Public Methods
    // ---------------
    @Override
    protected void onExecute() {

        Date now = new Date();
        now.setTime(System.currentTimeMillis());

        // Second precision with no zone, formatted in the default time zone; the same pattern
        // parses lastUpdateString below.
        currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(now);

        lastUpdateString = AuthData.loadCurrent().getCounters();
        try {
            // A missing or malformed stored value is logged, and lastUpdated keeps whatever it
            // held before.
            lastUpdated = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(lastUpdateString);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // With no parsed timestamp the gap is Long.MAX_VALUE, which forces a refresh.
        long diff = lastUpdated != null ? now.getTime() - lastUpdated.getTime() : Long.MAX_VALUE;

        // refresh only when the last update is more than 12 hours old
        if (diff > 12 * 60 * 60 * 1000L) {

            // 12 hours is 43,200,000 ms, so a last update 13 hours ago (46,800,000 ms) refreshes;
            // the two fetches must follow the assignments above because both build their window
            // from currentTime and lastUpdateString.
            fetchVod();
            fetchLive();
            super.onExecute();
            finish();

        }


    }

    /** Refreshes both lists when the last update is more than 12 hours old (see onExecute). */
    public void fetchAll() {
        execute();
    }

    public void fetchVod() {
        // Asks only for the id field plus a total count of VoD items added in the window, results
        // 1 to 10000.
        RequestParams requestParams = new RequestParams("1.2", "cjson");

        requestParams.put("byCategories", "content:VoD");

        // Both bounds come from the latest onExecute run, joined with '~'.
        requestParams.put("byAdded", lastUpdateString + "~" + currentTime);
        requestParams.put("fields", "id");
        requestParams.put("count","true");
        requestParams.setRange(1, 10000);
        // Stored in vodTask so onResult can match the result by reference.
        vodTask = new HttpTask(this, SearchResults.class, AppConfig.getInstance().getContentFeedUrl(), requestParams);
        runSubTask(vodTask);
    }

    public void fetchLive() {
        RequestParams requestParams = new RequestParams("1.2", "cjson");

        // Live requests cover two categories joined by '|'; everything else mirrors fetchVod.
        requestParams.put("byCategories", "content:LiveTV|content:FreeTV");
        requestParams.put("byAdded", lastUpdateString + "~" + currentTime);
        requestParams.put("fields", "id");
        requestParams.put("count","true");
        requestParams.setRange(1, 10000);
        liveTask = new HttpTask(this, SearchResults.class, AppConfig.getInstance().getContentFeedUrl(), requestParams);
        runSubTask(liveTask);
    }



    @Override
    public void onResult(Task task, boolean canceled) {
        // Base handling runs first; a subtask with an error is then ignored silently, leaving the
        // list and listener untouched.
        super.onResult(task, canceled);
        if (task == liveTask) {
            if (task.hasError()) {
                return;
            }
            SearchResults elseResponse = (SearchResults) task.getResult();
            applyResponse(elseResponse, false);
            // The live list is saved through setWatchHistory and the VoD list through
            // setFavoriteItems, which are the stores removeLive and removeVod reload from.
            AuthData.loadCurrent().setWatchHistory(liveIds);
            //callback to parent if interested
            ChangeListener listener = listenerRef.get();
            if (listener != null) {
                // Reports getTotalResults from the response rather than liveCount().
                listener.onListChanged(elseResponse.getTotalResults(), false);
            }
        }

        if (task == vodTask) {
            if (task.hasError()) {
                return;
            }



            SearchResults elseResponse = (SearchResults) task.getResult();
            applyResponse(elseResponse, true);
            AuthData.loadCurrent().setFavoriteItems(vodIds);

            //callback to parent if interested
            ChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onListChanged(elseResponse.getTotalResults(), true);
            }
        }

    }

    /**
     * A null response keeps the previous list; otherwise the entries string is parsed into the
     * matching list.
     */
    public void applyResponse(SearchResults response, boolean isVodList) {
        if (response != null) {
            if (isVodList)
                vodIds = parseIds(response.getEntries(), vodIds);
            else
                liveIds = parseIds(response.getEntries(), liveIds);
        }
    }


    /**
     * Clears and refills the given list in place. Each element is a JSON object string, and its
     * "id" is added, or "" when absent. If anything fails, the list is left empty and
     * returned. vodCount and liveCount treat a null list as 0.
     */
    private ArrayList parseIds(String results, ArrayList<String> ids) {
        // Locks on the list object itself while it is cleared and refilled, and the same object is
        // returned.
        synchronized (ids) {
            ids.clear();
            try {
                JSONArray array = new JSONArray(results);
                for (int i = 0; i < array.length(); i++) {

                    // Each array element is read as a string and parsed as its own JSON object,
                    // e.g. the element {"id":"42"} adds "42".
                    String id = array.getString(i);
                    String jsondData = new JSONObject(id).optString("id");
                    if (id != null) {
                        ids.add(jsondData);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                ids.clear();

            }
        }
        return ids;
    }


    public void clearVod() {
        // Notifies only when something was actually cleared, and the reported count is then 0.
        if (vodCount() > 0) {
            vodIds.clear();
            //callback to parent if interested
            ChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onListChanged(vodCount(), true);
            }
        }
    }

    public int vodCount() {
        return vodIds != null ? vodIds.size() : 0;
    }

    public void removeVod(String sectionVal) {

        // An empty in-memory list is first replaced by the saved favorite items, so removal works
        // before any fetch has filled it.
        if (vodIds.isEmpty()) {
            vodIds = AuthData.loadCurrent().getFavoriteItems();
        }

        if (containsVod(sectionVal)) {
            // Removes only the first equal entry, then saves the shorter list and reports its new
            // size.
            vodIds.remove(sectionVal);
            AuthData.loadCurrent().setFavoriteItems(vodIds);
            //callback to parent if interested
            ChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onListChanged(vodCount(), true);
            }
        }
    }

    public boolean containsVod(String sectionVal) {
        // indexOf compares with equals, so ids must match exactly.
        return indexOfVod(sectionVal) >= 0;
    }

    private int indexOfVod(String channelVal) {
        return vodIds.indexOf(channelVal);
    }


    public void clearLive() {
        // Same pattern as clearVod: no callback when the live list is already empty.
        if (liveCount() > 0) {
            liveIds.clear();
            //callback to parent if interested
            ChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onListChanged(liveCount(), false);
            }
        }
    }

    public int liveCount() {
        return liveIds != null ? liveIds.size() : 0;
    }

    public void removeLive(String channelVal) {


        if (liveIds.isEmpty()) {
            // Falls back to the saved watch history, the same store onResult writes the live list
            // to.
            liveIds = AuthData.loadCurrent().getWatchHistory();
        }

        if (containsLive(channelVal)) {
            // Only the first equal entry is removed before the list is saved and the new size
            // reported.
            liveIds.remove(channelVal);
            AuthData.loadCurrent().setWatchHistory(liveIds);
            //callback to parent if interested
            ChangeListener listener = listenerRef.get();
            if (listener != null) {
                listener.onListChanged(liveCount(), false);
            }
        }
    }

    public boolean containsLive(String channelId) {
        return indexOfLive(channelId) >= 0;
    }

    private int indexOfLive(String channelId) {
        return liveIds.indexOf(channelId);
    }


}
