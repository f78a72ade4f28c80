// Stand-in for Google Play Services (device service, not served): com.google.android.gms.common.GooglePlayServicesUtil.
// The stand-in services are part of the app, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * @return {@link ConnectionResult#SUCCESS}: the stand-in services are always present
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling that the services are not usable, or null for {@link ConnectionResult#SUCCESS}.
     * There is nothing to install here, so the dialog only informs and closes.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
