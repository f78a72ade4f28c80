// Stand-in for Google Play Services (device service, not served): com.google.android.gms.common.ConnectionResult,
// the outcome of a connection or availability check.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
