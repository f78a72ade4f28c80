/*
 * Error handler for loading defibrillators near currentLoc. It logs the failure together with the
 * location and posts a multi-line snackbar whose repeat action calls activity.startFax with the
 * same followIntent. It then starts followIntent at once when that intent is not null.
 */
package de.mitano.defiapp.activities

import android.content.Intent
import android.location.Location
import android.util.Log
import com.nispok.snackbar.enums.SnackbarType
import de.mitano.defiapp.R
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.ActionSnackBarEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import rx.functions.Action1

internal class StartFaxErrorListener(private val activity: MainActivity,
                                     private val currentLoc: Location,
                                     private val followIntent: Intent?) : Action1<Throwable> {
    override fun call(e: Throwable) {
        Log.e(MainActivity.TAG, "Error while trying to load all Defis for " + currentLoc + " in 5000m distance", e);
        EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent(HelperLib.stringValue(R.string.error_while_loading_required_information), type = SnackbarType.MULTI_LINE),
                HelperLib.stringValue(R.string.repeat), actionEvent = { activity.startFax(followIntent) }));
        // The follow-up activity therefore opens even though this step failed, and the retry stays
        // in the snackbar action.
        followIntent?.let { activity.startActivity(it) }
    }


}
