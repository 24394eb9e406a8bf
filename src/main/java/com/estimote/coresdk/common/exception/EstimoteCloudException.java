package com.estimote.coresdk.common.exception;

import retrofit.RetrofitError;

/**
 * A failed cloud request; statusCode is the HTTP status, 0 when no response came.
 */
public class EstimoteCloudException extends EstimoteException {

    public final int statusCode;

    public EstimoteCloudException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public EstimoteCloudException(RetrofitError error) {
        super(error.getMessage(), error);
        this.statusCode = error.getResponse() != null ? error.getResponse().getStatus() : 0;
    }
}
