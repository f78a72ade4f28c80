// Stand-in for Google's support library (not served): the one member that the Snackbar library
// (com.nispok:snackbar) calls when a snackbar has shown, over the framework's accessibility event.
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityEvent;

public class AccessibilityEventCompat {

    public static AccessibilityRecordCompat asRecord(AccessibilityEvent event) {
        return new AccessibilityRecordCompat(event);
    }
}
