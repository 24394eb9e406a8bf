/*
 * Retrofit interface that requests what's-new entries for a category and range as a Single, always
 * adding fixed schema, form and count options.
 */
package com.solvodor.duview.app.widget.model;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WhatsNewEndpointInterface {
    @GET("?schema=1.2&form=cjson&count=true")
    Single<WhatsNewResponse> getWhatNew(@Query("byCategories") String category, @Query("range") String range, @Query("fields") String fields);
}
