// A plain stand-in for the Play-services class ConnectionResult, because the served one needs the
// Play services app; it tells a connection listener why the stand-in client could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
