package de.mitano.defiapp.utilities

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Questions to the device: location, network, telephony and Android version
 */
class AndroidUtils
private constructor() {
    companion object {

        /**
         * True when the system's GPS location provider is switched on.
         */
        @JvmStatic
        fun isGPSEnabled(ctx: Context): Boolean {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            return lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        }

        @JvmStatic
        fun isWifiConnected(ctx: Context): Boolean {
            return isConnected(ctx, ConnectivityManager.TYPE_WIFI)
        }

        @JvmStatic
        fun isMobileConnected(ctx: Context): Boolean {
            return isConnected(ctx, ConnectivityManager.TYPE_MOBILE)
        }

        @Suppress("DEPRECATION")
        private fun isConnected(ctx: Context, networkType: Int): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val info = cm?.getNetworkInfo(networkType)
            return info != null && info.isConnected
        }

        /**
         * True when the device is a phone, i.e. it has a radio for voice calls (a tablet without
         * one gives false).
         */
        @JvmStatic
        fun canCall(ctx: Context): Boolean {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return tm != null && tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
        }

        /**
         * True when a call can be placed now: the device can call and its SIM is ready.
         */
        @JvmStatic
        fun isTelephonyEnabled(ctx: Context): Boolean {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return canCall(ctx) && tm?.simState == TelephonyManager.SIM_STATE_READY
        }

        @JvmStatic
        fun isKitKatOrHigher(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        }

        @JvmStatic
        fun isLollipopOrHigher(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        }
    }
}
