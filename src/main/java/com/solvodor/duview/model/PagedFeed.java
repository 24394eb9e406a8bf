/*
 * Reads and writes a feed response's three paging counters, totalResults, startIndex and
 * itemsPerPage, as top-level JSON keys, and names "entries" as the key that holds its items.
 */
package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class PagedFeed extends PagedResponse {

    public PagedFeed() {
        super();
    }

    /**
     * The suffix is ignored, and each value read replaces the constructor's default.
     */
    @Override
    public void readJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
        // itemsPerPage is read here and written by writeJson.
        totalResults = AppUtils.getInt(jsonObj, "totalResults");
        startIndex = AppUtils.getInt(jsonObj, "startIndex");
        itemsPerPage = AppUtils.getInt(jsonObj, "itemsPerPage");
    }

    @Override
    public void writeJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue(jsonObj, "totalResults", totalResults);
        AppUtils.putValue(jsonObj, "startIndex", startIndex);
        AppUtils.putValue(jsonObj, "itemsPerPage", itemsPerPage);
    }

    /**
     * Callers use this key to locate the entry array in the same response.
     */
    @Override
    public String getEntriesKey() {
        return "entries";
    }


}
