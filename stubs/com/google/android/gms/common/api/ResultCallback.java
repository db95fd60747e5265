// A plain stand-in for the Play-services interface ResultCallback, because the served client
// library needs the Play services app; it receives the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
