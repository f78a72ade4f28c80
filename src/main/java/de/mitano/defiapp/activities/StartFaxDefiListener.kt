/*
 * Takes the first defibrillator of the received list, looks up addresses for currentLoc, and opens
 * an SMSDialog filled with that defibrillator's fax and SMS data plus the address choices. A
 * LoadingEvent(true) is posted before the lookup, and a LoadingEvent(false) is posted when the
 * lookup ends or is unsubscribed. Once the dialog reports a send, flags on MainActivity decide
 * whether a helper SMS and the call follow. An empty list or a failed lookup produces a snackbar
 * on EventBus.ANYTOUI instead of a dialog.
 */
package de.mitano.defiapp.activities

import android.content.Intent
import android.location.Location
import android.util.Log
import com.nispok.snackbar.enums.SnackbarType
import de.mitano.defiapp.R
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.dialogs.SMSDialog
import de.mitano.defiapp.dialogs.SMSDialogOnSentAdapter
import de.mitano.defiapp.model.defibrillator.Defibrillator
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.ActionSnackBarEvent
import de.mitano.defiapp.otto.events.LoadingEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import de.mitano.defiapp.utilities.LocationUtils
import rx.functions.Action1

/**
 * BehaviorObject that manages the startFax-Dialog  - called, when we have received a list of closest Defis from nearby location
 */
internal class StartFaxDefiListener(private val activity: MainActivity,
                                    private val currentLoc: Location,
                                    private val firstAddress: String?,
                                    private val bingehoerlos: String,
                                    private val followIntent: Intent?) : Action1<List<Defibrillator>>{
    override fun call(sortedDefiList: List<Defibrillator>) {
        // With an empty list no lookup starts and no loading state is posted; only the snackbar in
        // the else branch appears.
        if (!sortedDefiList.isEmpty()) {
            // Only the first element is used; any further entries are ignored.
            val defi = sortedDefiList[0]

            EventBus.ANYTOUI.post(LoadingEvent(true, MainActivity.TAG + ".startFax() - step 2"))
            // toList gathers every address emitted by getAdressFor into one list, so the success
            // handler below runs once with all of them.
            activity.subscribe(activity.bind(LocationUtils.getAdressFor(activity, currentLoc)).toList().doOnUnsubscribe {
                EventBus.ANYTOUI.post(LoadingEvent(false, MainActivity.TAG + ".startFax() - step 2 was unsubscribed"))
            }.doOnTerminate {
                // This fires on completion or on error, while the unsubscribe hook above covers
                // cancellation, so the loading state is cleared however the lookup ends.
                EventBus.ANYTOUI.post(LoadingEvent(false, MainActivity.TAG + ".startFax() - step 2 terminated"))
            }.subscribe({ addressList ->
                Log.i(MainActivity.TAG, "own Address is " + addressList.toString())
                val addressListToUse: ArrayList<String>
                // A non-empty firstAddress goes ahead of the looked-up addresses, so "X" plus
                // ["A", "B"] gives ["X", "A", "B"].
                if (firstAddress!!.isNotEmpty()) {
                    addressListToUse = ArrayList()
                    addressListToUse.add(firstAddress)
                    addressListToUse.addAll(addressList.toList())
                } else {
                    addressListToUse = ArrayList<String>()
                    addressListToUse.addAll(addressList.toList())
                }
                val addressArray = addressListToUse.toTypedArray()
                // Both fax values default to an empty string, so getInstance gets a non-null value
                // even when the defibrillator has no such number.
                var polizeifax = ""
                if (defi.polfaxNummer.isNotEmpty()) {
                    polizeifax = defi.polfaxNummer
                }
                var notfax = ""
                if (defi.notrufNummer.isNotEmpty() && defi.notrufNummer != null) {
                    notfax = defi.notrufNummer
                }
                var smsdialog: SMSDialog
                Log.d(MainActivity.TAG, "defi SMS: " + defi.toString())
                smsdialog = SMSDialog.getInstance(
                        !activity.firstFaxThen112,
                        defi.getDefiId().toString(),
                        bingehoerlos,
                        notfax,
                        polizeifax,
                        defi.notrufSMS,
                        defi.polfaxSMS,
                        defi.notrufNummerAnruf,
                        addressArray,
                        followIntent)
                // The flags are read when onSent fires, not when the dialog is built, and the
                // helper SMS is started before startAnruf.
                smsdialog.setOnSentListener(object : SMSDialogOnSentAdapter() {
                    public override fun onSent() {
                        if (activity.notfaxHelperChosen) {
                            activity.startHelperSMS(activity.curEmergencyAdress)
                        }
                        if (activity.firstFaxThen112) {
                            activity.startAnruf()
                        }
                    }
                })
                // The dialog is shown only after the address lookup succeeds.
                smsdialog.show(activity.fragmentManager, "dialog")
            }, { e ->
                Log.e(MainActivity.TAG, "Error while trying to get Adress for current Position", e)
                // On lookup failure, the snackbar's repeat action reruns startFax with the same
                // followIntent, and followIntent, if set, is started immediately.
                EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent(HelperLib.stringValue(R.string.error_while_loading_required_information), type = SnackbarType.MULTI_LINE),
                        HelperLib.stringValue(R.string.repeat), actionEvent = { activity.startFax(followIntent) }))
                followIntent?.let { activity.startActivity(it) }
            }))
        } else {
            EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.no_fax_for_your_location_available), type = SnackbarType.MULTI_LINE))
        }

    }
}
