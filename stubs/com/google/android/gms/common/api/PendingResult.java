// Stand-in for Google Play Services' com.google.android.gms.common.api.PendingResult (not served by any
// registry): a result that reaches its callback on the main thread once the call is done.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
