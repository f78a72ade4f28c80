package de.mitano.defiapp.services

import android.app.AlarmManager
import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.location.Location
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.nispok.snackbar.enums.SnackbarType

import de.mitano.defiapp.R
import de.mitano.defiapp.controller.DefiLoader
import de.mitano.defiapp.controller.DefiParser
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.controller.LocationHelper
import de.mitano.defiapp.controller.StopTimer
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.LoadingEvent
import de.mitano.defiapp.otto.events.ServiceEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import de.mitano.defiapp.utilities.AndroidUtils
import de.mitano.defiapp.utilities.LogUtils

import org.joda.time.DateTime

/**
 * Der DefiLoaderService lädt die Defibrillatoren nur, wenn ein Update nötig ist.
 */
class DefiLoaderService() : IntentService("CSVLoaderService") {

    companion object {
        private val TAG = DefiLoaderService::class.java.getName()
        /**
         * ID des Services, wird in den ServiceEvents und als RequestCode benutzt
         */
        val DEFILOADER_SERVICE_ID = 112358

        val DEFILOADER_ACTION_UPDATE = "DefiLoaderService.update"

        val DEFILOADER_EXTRA_MANUAL = "DefiLoaderService.manual"

        val SHAREDPREFS_LASTUPDATED = "sharedPrefs.defi.lastupdated"

        /**
         * Im Abstand immer 12 Stunden
         */
        val DEFILOADER_REPEAT_INTERVAL = 1000L * 60 * 60 * 12
        /**
         * ID der Loading-Notification
         */
        val DEFILOADER_NOTIFICATION_LOADING_ID = DEFILOADER_SERVICE_ID + 1

        public fun getUpdateIntent(ctx: Context, manual: Boolean = false): Intent {
            val csvLoadingIntent = Intent(ctx, DefiLoaderService::class.java)
            csvLoadingIntent.putExtra(DEFILOADER_EXTRA_MANUAL, manual)
            csvLoadingIntent.setAction(DEFILOADER_ACTION_UPDATE)
            return csvLoadingIntent
        }

        public fun  getRepeatingIntent(ctx : Context, updateIntent: Intent) : PendingIntent{
            // A fixed request code with the same component and action matches the PendingIntent
            // used when scheduling. Extras are not part of that match, so cancel works whatever
            // the manual flag is. FLAG_UPDATE_CURRENT replaces the stored extras with the new
            // ones.
            return PendingIntent.getService(ctx, DEFILOADER_SERVICE_ID, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fun cancelRepeatingService(ctx : Context) {
            val alarmService = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val updateIntent = getUpdateIntent(ctx, false)
            alarmService.cancel(getRepeatingIntent(ctx, updateIntent))
        }
    }

    /**
     * Resolved on first use, once the service has a context.
     */
    private val notificationManager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val sPrefs : SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Manuell angestoßene Updates ignorieren das Alter der Daten
     */
    private var manual : Boolean = false

    /**
     * Zeitstempel wann die defi Daten das letzte mal geloadet wurden.
     * Es ist 0, wenn die Daten noch nie geladen wurden.
     */
    private var lastUpdated : Long = 0

    override fun onHandleIntent(intent: Intent) {
        // IntentService runs intents one at a time on a worker thread and keeps this instance
        // between them. An intent without the extra therefore keeps the manual value from the
        // previous intent.
        manual = intent.getBooleanExtra(DEFILOADER_EXTRA_MANUAL, manual)
        // Intents with any other action are ignored.
        if (intent.action == DEFILOADER_ACTION_UPDATE) {
            tryUpdateDatabase()
        }
    }

    /**
     * Ob ein Loaden von Defibrillatoren nötig und möglich ist, wird
     * hier getestet anhand von:
     * 1. Alter letztes Loading > gestern minus eine Stunde ? (außer bei manuellem Update)
     * 2. ist genug Connection vorhanden ?
     */
    private fun tryUpdateDatabase() {
        /**
         * 1. Zeitstempel wann die defi Daten das letzte mal geloadet wurden.
         * Es ist 0, wenn die Daten noch nie geloadet wurden.
         */
        lastUpdated = sPrefs.getLong(SHAREDPREFS_LASTUPDATED,lastUpdated)
        /**
         * Nur über einen Tag und eine Stunde alte oder noch nie geloadete Daten sollen herunter geladen werden
         */
        val now = DateTime()
        // The cutoff is 25 hours back. For example, at 12:00 it is 11:00 the day before, so data
        // loaded at 11:30 yesterday still counts as fresh. A lastUpdated of 0 is always below the
        // cutoff and forces a load.
        val yesterdayBeforeOneHour = now.minusDays(1).minusHours(1).getMillis()
        LogUtils.d(TAG, "yesterdayBeforeOneHour:" + yesterdayBeforeOneHour.toString() + " lastUpdated:" + lastUpdated.toString())

        // Manual runs skip only the age check. The connectivity check below still applies to them.
        if ( ! manual && (lastUpdated > yesterdayBeforeOneHour)) {
            EventBus.ANYTOUI.post(
                    ServiceEvent(ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADING_NOT_NEEDED, DEFILOADER_SERVICE_ID,
                            "Defibrillatorlist does not need to be updated from Network"))
        } else if (!sPrefs.getBoolean(getString(R.string.mp_download_mobile), false) && !AndroidUtils.isWifiConnected(this)) {
            /**
             * 2. Download nur, wenn mobile Daten erlaubt sind oder WLAN verbunden ist
             */
            EventBus.ANYTOUI.post(
                    ServiceEvent(ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADING_NOT_POSSIBLE, DEFILOADER_SERVICE_ID,
                            "Defibrillatorlist cannot be updated from Network"))
        } else {
            loadAllDefibrillatoren()
        }
    }


    /***
     * Lädt die Defibrillatoren um die aktuelle Position.
     * Notwendigkeit und Verbindung werden hier nicht geprüft.
     */
    private fun loadAllDefibrillatoren() {
        /**
         * Ladeanzeige starten
         */
        showLoading(true)
        StopTimer.getInstance().stop("loadAllDefibrillatoren in DefiLoaderService")
        val defiLoader = DefiLoader(this);
        /**
         * Callbacks für das Ergebnis des Ladens
         */
        defiLoader.setSyncActiveView(object : DefiLoader.SyncAdapter() {

            // The timestamp is written only here. A failed or stopped load leaves the old value,
            // so the next run tries again.
            public override fun syncFollowUpEnd(data: Any?) {
                Log.i("DefiLoader", "sentFollowUpEnd")
                StopTimer.getInstance().stop("after DefiLoader")
                DefiParser.getInstance().parseDefis(this@DefiLoaderService);
                sendSuccessfullLoadEvent(true)
                updateLastUpdated(DateTime().getMillis())
                showLoading(false);
            }

            override public fun startIndicator() {
                Log.i("DefiLoader", "startIndicator")
            }

            override public fun stopIndicator() {
                Log.i("DefiLoader", "stopIndicator")
                // stopIndicator is reported as an unsuccessful load and leaves the timestamp
                // unchanged.
                sendSuccessfullLoadEvent(false)
                showLoading(false);
            }

            override public fun fail(data: Any?) {
                Log.i("DefiLoader", "fail")
                EventBus.ANYTOUI.post(
                        SnackBarEvent(HelperLib.stringValue(R.string.error_while_loading_defis_from_network), type = SnackbarType.MULTI_LINE))
                LogUtils.e(TAG, "Fehler beim Laden der Defibrillatoren aus dem Netzwerk data:" + data);
                sendSuccessfullLoadEvent(false)
                showLoading(false);
            }
        });
        StopTimer.getInstance().stop("before DefiLoader")
        // Without a known position nothing is loaded: a snackbar is posted and the loading ends.
        val myLoc : Location? = LocationHelper.getInstance().getLocation();
        myLoc?.let {
            val myLat : String? = myLoc.getLatitude().toString()
            val myLon : String? = myLoc.getLongitude().toString()
            Log.d("DefiLoaderService", "FTEST mylat:" + myLat + " myLon:" + myLon)

            // The coordinates are passed as Double.toString text, e.g. "52.52".
            defiLoader.loadDefisSync(myLat,myLon, false)
        } ?: run {
            EventBus.ANYTOUI.post(
                SnackBarEvent("Ihre Position konnte nicht ermittelt werden."))
            showLoading(false)
        }
    }


    private fun sendSuccessfullLoadEvent(successfull : Boolean = true) {
        EventBus.ANYTOUI.post(
                ServiceEvent(if (successfull) ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADED_SUCCESS else ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADED_ERROR, DEFILOADER_SERVICE_ID,
                        if (successfull) "Defibrillator loaded from Network" else "Error while loading from Network"))
    }

    /**
     * Ausgabe im EventBus welche Teile welche Ladestati haben.
     * Auf ViewSeite wird dann der Loadingindikator dargestellt
     */
    private fun showLoading(show: Boolean) {
        /**
         * Abhängig vom Loading wird die Notification gesetzt
         */
        showUpdateNotification(show)
        EventBus.ANYTOUI.post(LoadingEvent(show, TAG + ".loadAllDefibrillatoren()"));
    }

    /**
     * Aktualisiere den Letzt-Updated Zeitstempel
     */
    private fun updateLastUpdated(newLastUpdated : Long) {
        // apply() writes to disk asynchronously. The in-memory value is visible at once to later
        // reads.
        sPrefs.edit().putLong(SHAREDPREFS_LASTUPDATED, newLastUpdated).apply()
    }


    /**
     * Zeige die LoadingNotification an oder entferne sie
     */
    private fun showUpdateNotification(show: Boolean) {
        if (show) {
            // The tag and id pair identifies this notification. cancel must use the same pair to
            // remove it.
            notificationManager.notify(TAG, DEFILOADER_NOTIFICATION_LOADING_ID, getUpdateNotification());
        } else {
            notificationManager.cancel(TAG, DEFILOADER_NOTIFICATION_LOADING_ID);
        }
    }

    /***
     * Create an indeterminated progress notification for a progress
     * @return the notification for ongoing fetching download
     */
    private fun getUpdateNotification(): Notification {
        return NotificationCompat.Builder(this)
                .setContentTitle(HelperLib.stringValue(R.string.defi_data_will_load))
                .setContentText(HelperLib.stringValue(R.string.download_of_data))
                .setProgress(0, 0, true)
                .setSmallIcon(R.drawable.sync)
                .setLocalOnly(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .build()
    }

}
