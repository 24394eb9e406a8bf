/*
 * The SDK's checked exception base, holding a message and, optionally, the cause it wraps.
 */
package com.estimote.coresdk.common.exception;

public class EstimoteException extends Exception {

    public EstimoteException(String message) {
        super(message);
    }

    public EstimoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
