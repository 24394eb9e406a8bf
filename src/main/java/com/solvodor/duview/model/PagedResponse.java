package com.solvodor.duview.model;

import org.json.JSONObject;

/**
 * Base for paged results. The constructor leaves totalResults and startIndex at -1 until a
 * subclass reads them.
 */
public abstract class PagedResponse implements JsonPersistable {
	
    public int totalResults, startIndex, itemsPerPage;
   
    public PagedResponse() {
        totalResults = -1;
        startIndex = -1;
        itemsPerPage = 0;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    public String toJsonString() {
    	JSONObject jsonObj = new JSONObject();
        String jsonStr = "{error}";
        try {
            // write the object contents to the Json object
            writeJson(jsonObj, null);

        } catch (Exception e) {
            // Any failure while writing gives the literal "{error}" instead of an exception.
            return jsonStr;
        }

        jsonStr = jsonObj.toString();
        return jsonStr;
    }
    
    /**
     * Whether the index x lies within the current page.
     */
    public boolean isInPage(int x) {
    	// The lower end is inclusive and the upper end exclusive. With startIndex 10 and itemsPerPage 5,
    	// indexes 10 through 14 all count as in the page.
    	return startIndex <= x && x < startIndex + itemsPerPage;
    }

    public abstract String getEntriesKey();
}
