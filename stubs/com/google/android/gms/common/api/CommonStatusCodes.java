// A plain stand-in for the Play-services class CommonStatusCodes, because the served one comes
// with client libraries that need the Play services app; it names the codes a Status carries.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    protected CommonStatusCodes() {
    }
}
