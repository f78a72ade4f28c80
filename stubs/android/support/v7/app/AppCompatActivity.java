// Stand-in for Google's support library (not served): android.support.v7.app.AppCompatActivity,
// reduced to what the app calls. The toolbar becomes the framework action bar of the activity.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /**
     * Makes the toolbar the action bar of this activity (the theme must have no window action bar).
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * @return the action bar of this activity, or null if it has none
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
