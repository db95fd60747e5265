// A plain stand-in for the Play-services class PendingResult, because the served client library
// needs the Play services app; it hands a result to a callback once the result is ready.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
