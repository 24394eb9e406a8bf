/*
 * Copies the status and message out of a Retrofit error; statusCode is 0 when no response arrived.
 */
package com.estimote.coresdk.internal.network.http;

import retrofit.RetrofitError;

public class NetworkError {
    public final int statusCode;
    public final String message;

    public NetworkError(RetrofitError error) {
        this.statusCode = error.getResponse() != null ? error.getResponse().getStatus() : 0;
        this.message = error.getMessage();
    }
}
