package de.mitano.defiapp.utilities

import android.util.Log

/**
 * Logging over android.util.Log
 */
class LogUtils
private constructor() {
    companion object {

        @JvmStatic
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        @JvmStatic
        fun w(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        /**
         * Logs msg as an error, followed by the stack trace of tr when one is given.
         */
        @JvmStatic
        @JvmOverloads
        fun e(tag: String, msg: String, tr: Throwable? = null) {
            if (tr == null) {
                Log.e(tag, msg)
            } else {
                Log.e(tag, msg, tr)
            }
        }
    }
}
