/*
 * Retrofit interface for the feed: one call lists genre categories with counts by title prefix,
 * the other asks for zero entries under given filters so only the total count is read.
 */
package com.solvodor.duview.ui.vodcategories;

import io.reactivex.Maybe;

import com.solvodor.duview.ui.vodcategories.paging.CategoryMetadata;
import com.solvodor.duview.ui.vodcategories.paging.PagedEntries;
import com.solvodor.duview.ui.vodcategories.paging.PagedResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface VodCategoriesEndPoint {

    @GET("categories?byScheme=genre&sort=order&range=1-500&count=true")
    Maybe<PagedEntries<CategoryMetadata>> getCategories(@Query("byFullTitlePrefix") String categoryName);

    /**
     * %7C is the URL-encoded "|", giving sort=added|desc.
     */
    @GET("?schema=1.2&form=cjson&sort=added%7Cdesc&range=0-0&count=true")
    Maybe<PagedResponse> getCategoryPeek(@QueryMap Map<String, String> queryParams);
}
