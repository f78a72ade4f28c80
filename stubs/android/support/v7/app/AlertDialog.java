// Stand-in for Google's support library (not served): android.support.v7.app.AlertDialog. The app
// never builds one, but the licences dialog library (de.psdev.licensesdialog), whose show() the app
// calls, names this class in its AppCompat path, so the class has to exist for that library to load.
// It is the framework AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
