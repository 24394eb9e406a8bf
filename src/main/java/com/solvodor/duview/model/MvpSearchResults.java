/*
 * Paging template for search results: the total and start index are read from numFound and start,
 * and the result list is under docs. MvpPage uses getEntriesKey to find that list and skips
 * reading the paging fields when the list is missing.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MvpSearchResults extends PagedResponse {

    @Override
    public void readJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        totalResults = AppUtils.getInt(json,"numFound");
        startIndex = AppUtils.getInt(json,"start");
    }

    @Override
    public void writeJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue(json,"numFound", totalResults);
        AppUtils.putValue(json,"start", startIndex);
    }

    @Override
    public String getEntriesKey() {
        return "docs";
    }
}
