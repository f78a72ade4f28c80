// Stand-in for Google's support library (not served): android.support.v7.app.ActionBarDrawerToggle,
// reduced to what the app and the MaterialDrawer stand-in call. It shows the home button on the
// activity's action bar and runs the given toggle action when that button is selected.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;

public class ActionBarDrawerToggle {

    private final Activity activity;

    private final Runnable onToggle;

    /**
     * @param activity the activity whose action bar carries the home button
     * @param onToggle opens or closes the drawer
     */
    public ActionBarDrawerToggle(Activity activity, Runnable onToggle) {
        this.activity = activity;
        this.onToggle = onToggle;
    }

    /**
     * Shows the home button on the activity's action bar (if the activity has one yet).
     */
    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * @return true if the item was the home button, which toggles the drawer
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            onToggle.run();
            return true;
        }
        return false;
    }
}
