/*
 * On device boot, if the background-download preference is on (it defaults to true when unset),
 * this schedules periodic DefiLoaderService updates with an inexact repeating wake-up alarm.
 */
package de.mitano.defiapp.services

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager

import de.mitano.defiapp.R

class BootLoaderReceiver : BroadcastReceiver() {

    /**
     * Loaded lazily on the first broadcast and reused by later calls on the same receiver
     * instance.
     */
    private var prefs: SharedPreferences? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
        }
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && prefs!!.getBoolean(context.getString(R.string.mp_download_background), true)) {
            val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val iUpdate = DefiLoaderService.getUpdateIntent(context, false)
            val pendIntent = DefiLoaderService.getRepeatingIntent(context, iUpdate)
            // Cancelling the matching PendingIntent first clears any earlier alarm before the new
            // one is set.
            mAlarmManager.cancel(pendIntent)
            // The first trigger is at 900000 ms (15 minutes) of elapsed realtime after boot, then
            // every DEFILOADER_REPEAT_INTERVAL.
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15 * 60 * 1000.toLong(), DefiLoaderService.DEFILOADER_REPEAT_INTERVAL, pendIntent)
        }
    }

}
