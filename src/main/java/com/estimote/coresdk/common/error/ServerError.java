/*
 * Pairs an HTTP status code with the server's message, as CloudCallback passes failures.
 */
package com.estimote.coresdk.common.error;

public class ServerError {

    public final int statusCode;
    public final String message;

    public ServerError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
