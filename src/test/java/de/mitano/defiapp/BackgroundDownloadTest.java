/*
 * Tests the background download of defibrillator data. Whether the boot receiver is enabled
 * follows the background-download preference; a boot then schedules one repeating wakeup alarm,
 * and that alarm starts the download service in non-manual mode. The service's loading
 * notification must be gone once the service stops itself, both after a normal run and when the
 * server cannot be reached. Broadcasts, alarms and notifications are observed through
 * Robolectric's shadows, and started services are run by hand.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.controller.ContextHelper;
import de.mitano.defiapp.controller.LocationHelper;
import de.mitano.defiapp.services.BootLoaderReceiver;
import de.mitano.defiapp.services.DefiLoaderService;
import stubserver.StubServer;

public class BackgroundDownloadTest extends AppTest {

    @Test
    public void withTheSettingOnTheBootSchedulesTheRepeatingDownload() {
        acceptDisclaimer();
        launch();
        // The preference is never set here, so with its default value the launch already leaves
        // the receiver enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // Booting twice still has to leave exactly one alarm, so scheduling a second time must not
        // add another entry.
        boot();
        boot();
        List<ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The first run is due 15 minutes after boot (900000 ms), then every 12 hours (43200000
        // ms).
        assertEquals(15 * 60 * 1000L, alarm.getTriggerAtMs());
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());

        // the alarm starts the (not manual) download service
        shadowOf(alarmManager()).fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DefiLoaderService.class.getName(), started.getComponent().getClassName());
        assertEquals("DefiLoaderService.update", started.getAction());
        // The default of true makes this check fail if the extra is missing.
        assertEquals(false, started.getBooleanExtra("DefiLoaderService.manual", true));

        // after a reboot the service runs in a new process in which no screen ran: the app starts, no
        // position is known; downloads over mobile data allowed (the test device has no Wi-Fi)
        for (Class<?> singleton : new Class<?>[] {ContextHelper.class, LocationHelper.class}) {
            // Clearing these singletons mimics the new process, so the service cannot lean on the
            // context or position that the earlier launch stored.
            ReflectionHelpers.setStaticField(singleton, "uniqueInstance", null);
        }
        // Running the application's onCreate again repeats the app's start-up, as the new process
        // would.
        RuntimeEnvironment.getApplication().onCreate();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
        // The download runs as the alarm started it, reusing the intent fetched above.
        assertNoNotificationAfter(started);
    }

    @Test
    public void aDownloadThatFailsEndsItsNotification() {
        ContextHelper.getInstance().setContext(context());
        Location here = new Location("gps");
        here.setLatitude(BERLIN_LAT);
        here.setLongitude(BERLIN_LON);
        LocationHelper.getInstance().setLocation(here);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
        // the data server cannot be reached
        StubServer.stop();
        try {
            assertNoNotificationAfter(DefiLoaderService.Companion.getUpdateIntent(context(), true));
        } finally {
            StubServer.start();
        }
    }

    /** Runs the download service until it stops itself: the loading notification it showed is gone. */
    private void assertNoNotificationAfter(Intent intent) {
        ServiceController<DefiLoaderService> service =
                Robolectric.buildService(DefiLoaderService.class, intent).create().startCommand(0, 1);
        // The stop happens after background work, so it is polled; only once the service has
        // stopped is a notification count of zero meaningful.
        assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withTheSettingOffTheReceiverIsDisabledAndTheBootSchedulesNothing() {
        acceptDisclaimer();
        setBackgroundDownload(false);
        ActivityController<MainActivity> controller = launch();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        boot();
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());

        // turned on again, the next return to the app enables the receiver
        setBackgroundDownload(true);
        // Pausing and resuming is the return to the app at which the preference is read again.
        controller.pause().resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    private void setBackgroundDownload(boolean on) {
        // This key is a literal string, unlike the mobile-download key, which is read from
        // resources.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("mp_download_background", on).commit();
    }

    private void boot() {
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Settling runs the receiver's work and any service it started before the alarms are
        // inspected.
        settle();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    private int receiverState() {
        return context().getPackageManager().getComponentEnabledSetting(new ComponentName(context(), BootLoaderReceiver.class));
    }
}
