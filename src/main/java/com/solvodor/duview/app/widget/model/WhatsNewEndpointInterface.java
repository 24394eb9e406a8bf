package com.solvodor.duview.app.widget.model;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WhatsNewEndpointInterface {
    /**
     * These query settings are fixed and sent with every call.
     */
    @GET(value = "?schema=1.2&form=cjson&count=true")
    Single<WhatsNewResponse> getWhatNew(@Query(value = "byCategories") String category, @Query(value = "range") String range, @Query(value = "fields") String fields);
}
