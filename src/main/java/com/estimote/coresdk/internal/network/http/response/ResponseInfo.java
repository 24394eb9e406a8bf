/*
 * Keeps a Retrofit response's HTTP status and URL for success callbacks; the response must not be
 * null.
 */
package com.estimote.coresdk.internal.network.http.response;

import retrofit.client.Response;

public class ResponseInfo {
    public final int statusCode;
    public final String url;

    public ResponseInfo(Response response) {
        this.statusCode = response.getStatus();
        this.url = response.getUrl();
    }
}
