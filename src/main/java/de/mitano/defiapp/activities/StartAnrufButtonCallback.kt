/*
 * Handles the three buttons of a call dialog. The positive and negative buttons both register
 * callListener for call-state changes and then dial nummer; they differ only in the speaker flag
 * they set (off versus on). The neutral button places no call and starts afterCallIntent only when
 * isNavigationIntent is true.
 */
package de.mitano.defiapp.activities

import android.content.Intent
import android.telephony.PhoneStateListener
import com.afollestad.materialdialogs.MaterialDialog
import de.mitano.defiapp.listener.PhoneCallListener

class StartAnrufButtonCallback(private val activity: MainActivity, private val callListener: PhoneCallListener, private val nummer: String, private val isNavigationIntent: Boolean, private val afterCallIntent: Intent) : MaterialDialog.ButtonCallback() {

    override fun onPositive(dialog: MaterialDialog) {
        // The listener is registered before the call intent starts, so it is attached before the
        // call begins.
        activity.telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)
        callListener.setWithSpeakerOn(false)
        activity.startActivity(PhoneActivity.getCallIntent(nummer))

    }

    override fun onNegative(dialog: MaterialDialog) {
        activity.telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)
        callListener.setWithSpeakerOn(true)
        activity.startActivity(PhoneActivity.getCallIntent(nummer))

    }

    override fun onNeutral(dialog: MaterialDialog) {
        if (isNavigationIntent) {
            activity.startActivity(afterCallIntent)
        }
    }
}
