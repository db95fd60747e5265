// A plain stand-in for the Play-services class Status, because the served one comes with client
// libraries that need the Play services app; it carries one of the CommonStatusCodes.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
