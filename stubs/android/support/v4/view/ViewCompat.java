// Stand-in for Google's support library (not served): android.support.v4.view.ViewCompat,
// reduced to setElevation, which the presenters call.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
