package com.estimote.coresdk.cloud.callback;

import com.estimote.coresdk.common.exception.EstimoteCloudException;

/**
 * Result of a cloud request.
 */
public interface Callback<T> {
    void success(T result);

    void failure(EstimoteCloudException exception);
}
