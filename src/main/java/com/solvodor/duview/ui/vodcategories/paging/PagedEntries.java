/*
 * Gson model for a paged response: the "entries" array becomes a list of T, next to the inherited
 * total count.
 */
package com.solvodor.duview.ui.vodcategories.paging;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response with totalResults and entries
 */

public class PagedEntries<T> extends PagedResponse {
    @SerializedName("entries")
    private List<T> entries;

    public List<T> getEntries() {
        return entries;
    }
}
