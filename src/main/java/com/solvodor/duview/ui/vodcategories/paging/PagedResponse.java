/*
 * Gson base model for paged responses, holding the "totalResults" count.
 */
package com.solvodor.duview.ui.vodcategories.paging;

import com.google.gson.annotations.SerializedName;

/**
 * Base response with "totalResults"
 */

public class PagedResponse {
    @SerializedName("totalResults")
    private int totalResults;

    public int getTotalResults() {
        return totalResults;
    }
}
