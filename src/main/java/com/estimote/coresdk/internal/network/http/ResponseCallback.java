package com.estimote.coresdk.internal.network.http;

import com.estimote.coresdk.internal.network.http.response.ResponseInfo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A request's result with what came back about the response, or its network error.
 */
public abstract class ResponseCallback<T> implements Callback<T> {

    public abstract void onSuccess(T result, ResponseInfo info);

    public abstract void onFailure(NetworkError error);

    @Override
    public void success(T result, Response response) {
        onSuccess(result, new ResponseInfo(response));
    }

    @Override
    public void failure(RetrofitError error) {
        onFailure(new NetworkError(error));
    }
}
