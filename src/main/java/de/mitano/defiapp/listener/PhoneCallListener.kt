package de.mitano.defiapp.listener

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import de.mitano.defiapp.activities.MainActivity
import de.mitano.defiapp.utilities.LogUtils

import java.util.ArrayList

/**
 * A simple PhoneCallListener which reacts on the call states of known numbers and starts the main activity with an
 * intent containing an extra to tell that the call is done
 */
class PhoneCallListener(phoneManager: TelephonyManager?,
                        audioManager: AudioManager?,
                        intent: Intent?,
                        context: Context,
                        private var withSpeakerOn: Boolean = false,
                        var listOfNumbers: ArrayList<String>) : PhoneStateListener() {

    companion object {
        private val TAG: String = PhoneCallListener.javaClass.name
    }

    /**
     * the used telephony manager for the listener
     */
    private val telephonyManager: TelephonyManager? = phoneManager

    /**
     * the used audio manager for the listener
     */
    private val audioManager: AudioManager? = audioManager

    /**
     * the intent for main activity to start
     */
    private val targIntent: Intent? = intent

    /**
     * the app context
     */
    private val ctx: Context = context

    /**
     * a boolean block for handling phone reset after every call
     */
    private var wasPhoneCalling: Boolean = false

    fun setWithSpeakerOn(on: Boolean) {
        withSpeakerOn = on
    }

    /**
     * on call state changed listener interface method
     */
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {

        // Android passes a number only with RINGING; the states of the own outgoing call come
        // without one. A given number that is not in the list returns before any state or audio
        // change.
        if (!incomingNumber.isNullOrEmpty() && !listOfNumbers.contains(incomingNumber)) {
            LogUtils.w(TAG, "unknown number - ignoring it")
            return
        }

        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                LogUtils.i(TAG, "Call idling, number: " + incomingNumber)

                // An IDLE state only means "call finished" after OFFHOOK was seen. An IDLE
                // reported before any call is only logged.
                if (wasPhoneCalling) {

                    LogUtils.i(TAG, "Call finished, number: " + incomingNumber)

                    wasPhoneCalling = false

                    // Stops listening after the first finished call, so later calls are not
                    // tracked until listen() is called again.
                    telephonyManager?.listen(this, PhoneStateListener.LISTEN_NONE)

                    // Undoes the MODE_IN_CALL set on OFFHOOK.
                    audioManager?.mode = AudioManager.MODE_NORMAL

                    // The speaker is only switched off when this listener was set to switch it on.
                    // withSpeakerOn is read again here, so changing it mid-call changes this step.
                    if (withSpeakerOn) {
                        audioManager?.isSpeakerphoneOn = false
                    }

                    // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an Activity.
                    targIntent?.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.putExtra(MainActivity.KEY_NOTRUF_DONE, true)

                    ctx.startActivity(targIntent)
                }
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                LogUtils.i(TAG, "Call ringing, number: " + incomingNumber)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                LogUtils.i(TAG, "Call offhook, number: " + incomingNumber)

                audioManager?.mode = AudioManager.MODE_IN_CALL

                if (withSpeakerOn) {
                    audioManager?.isSpeakerphoneOn = withSpeakerOn
                }

                // Arms the IDLE branch so the next IDLE for a listed number counts as the call
                // ending.
                wasPhoneCalling = true
            }
            else -> {
                LogUtils.w(TAG, "Unknown State " + state)
            }
        }
    }
}
