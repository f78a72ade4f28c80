package de.mitano.defiapp.utilities

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

/**
 * Telephony actions
 */
class PhoneUtils
private constructor() {
    companion object {
        private val TAG: String = PhoneUtils::class.java.name

        /**
         * Sends text as SMS to number through the device's SmsManager. A text longer than one SMS
         * goes out as a multipart message. ctx is the caller's context; the default SmsManager
         * needs none.
         */
        @JvmStatic
        @Suppress("DEPRECATION", "UNUSED_PARAMETER")
        fun sendSMS(ctx: Context, number: String, text: String) {
            val smsManager = SmsManager.getDefault()
            val parts = divideMessage(text)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(number, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(number, null, text, null, null)
            }
            LogUtils.i(TAG, "SMS to " + number + " in " + parts.size + " part(s) handed to SmsManager")
        }

        /**
         * Splits text into SMS parts. From Android 5.1 on, the default manager would first ask the
         * SMS service for the preferred subscription, so the split is done by the manager of the
         * default SMS subscription (the coding only depends on GSM or CDMA); sending still goes
         * through the default manager, which picks the subscription itself.
         */
        @Suppress("DEPRECATION")
        private fun divideMessage(text: String): ArrayList<String> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()).divideMessage(text)
            else
                SmsManager.getDefault().divideMessage(text)
        }
    }
}
