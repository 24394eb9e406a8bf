package com.estimote.coresdk.cloud.callback;

import com.estimote.coresdk.common.error.ServerError;
import com.estimote.coresdk.common.exception.EstimoteCloudException;

/**
 * A cloud callback that sees a failure as the server's status code and message.
 */
public abstract class CloudCallback<T> implements Callback<T> {

    public abstract void failure(ServerError error);

    @Override
    public void failure(EstimoteCloudException exception) {
        failure(new ServerError(exception.statusCode, exception.getMessage()));
    }
}
