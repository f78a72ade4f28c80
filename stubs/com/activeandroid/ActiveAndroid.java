// Stand-in for ActiveAndroid (ORM, not served): com.activeandroid.ActiveAndroid, reduced to
// initialize(Context), which DefiApplication calls. The app declares no ActiveAndroid models, so
// there is no table to set up; the call keeps the application context once.
package com.activeandroid;

import android.content.Context;
import android.util.Log;

public final class ActiveAndroid {

    private static Context context;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context ctx) {
        if (context != null) {
            Log.v("ActiveAndroid", "ActiveAndroid already initialized.");
            return;
        }
        context = ctx.getApplicationContext();
    }
}
