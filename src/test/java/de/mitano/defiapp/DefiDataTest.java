/*
 * Tests the defibrillator download service and the map markers built from its data. Records are
 * written as XML into a temp file whose path is given to the server through a system property. The
 * service is run either directly or through the activity. Results are read from the event bus or
 * from the titles of the defibrillator markers on the map. The covered rules are the connection
 * type, the mobile-data preference, the age of the last load, manual refreshes and failures, and
 * the options-menu filters for opening hours and maintenance dates.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.androidmapsextensions.Marker;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.controller.ContextHelper;
import de.mitano.defiapp.controller.FileManager;
import de.mitano.defiapp.controller.LocationHelper;
import de.mitano.defiapp.fragments.SettingsFragment;
import de.mitano.defiapp.model.MarkerInfoData;
import de.mitano.defiapp.otto.EventBus;
import de.mitano.defiapp.otto.events.ServiceEvent;
import de.mitano.defiapp.otto.events.SnackBarEvent;
import de.mitano.defiapp.otto.events.ServiceEvent.SERVICEEVENTTYPE;
import de.mitano.defiapp.services.DefiLoaderService;

/** Job 3: the defibrillator download, its rules, and the markers with their filters. */
public class DefiDataTest extends AppTest {

    /** No opening times: always open. */
    private static final String ALWAYS_OPEN = "";
    /** One opening time that starts and ends at the same minute: never open. */
    private static final String NEVER_OPEN = "<oe><z t=\"mo\" v=\"00:00\" b=\"00:00\"/></oe>";
    /** Opening times that cover every moment of the week (but 00:00:00.000). */
    static final String OPEN_ALL_WEEK;
    static {
        // Each day gets two overlapping ranges, 00:00–12:00 and 11:00–00:00; their union runs from
        // midnight to midnight, and the overlap keeps the hours around noon covered.
        StringBuilder oe = new StringBuilder("<oe>");
        for (String day : new String[] {"mo", "di", "mi", "do", "fr", "sa", "so"}) {
            oe.append("<z t=\"").append(day).append("\" v=\"00:00\" b=\"12:00\"/><z t=\"").append(day)
                    .append("\" v=\"11:00\" b=\"00:00\"/>");
        }
        OPEN_ALL_WEEK = oe.append("</oe>").toString();
    }
    /**
     * The battery and pad dates lie far ahead, so neither counts as due.
     */
    private static final String DUE_LATER = "<wb>2099-01-31</wb><wp>2099-01-31</wp>";

    @Test
    public void downloadedDefibrillatorsAreDrawnAndTheRefreshReloadsThem() throws Exception {
        useDefis(defi(1, "Rathaus", 0.001, ALWAYS_OPEN + DUE_LATER),
                defi(2, "Museum (zu)", 0.002, NEVER_OPEN + DUE_LATER));
        allowMobileDownload(true);
        MainActivity activity = start();

        // Only Rathaus is drawn, because Museum's times never open it and closed defibrillators
        // are hidden at launch.
        assertTrue(waitFor(() -> defiMarkers(activity).contains("Rathaus")));
        assertEquals("[Rathaus]", defiMarkers(activity).toString());

        // new data on the server; the data just loaded is fresh, the user's refresh loads anyway
        useDefis(defi(1, "Rathaus", 0.001, ALWAYS_OPEN + DUE_LATER),
                defi(3, "Bahnhof", 0.003, ALWAYS_OPEN + DUE_LATER));
        // The menu refresh is a manual load, so the age rule that would skip data loaded moments
        // ago does not stop it.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(waitFor(() -> defiMarkers(activity).contains("Bahnhof")));
        // defiMarkers returns a TreeSet, so its string is sorted by title and does not depend on
        // marker order.
        assertEquals("[Bahnhof, Rathaus]", defiMarkers(activity).toString());
    }

    @Test
    public void filterMenuShowsClosedAndHidesByMaintenanceDates() throws Exception {
        useDefis(defi(1, "Offen", 0.001, DUE_LATER),
                defi(2, "Geschlossen", 0.002, NEVER_OPEN + DUE_LATER),
                defi(3, "Batterie fällig", 0.003, "<wb>2001-01-31</wb><wp>2099-01-31</wp>"),
                defi(4, "Pads fällig", 0.004, "<wb>2099-01-31</wb><wp>2001-01-31</wp>"));
        allowMobileDownload(true);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(SettingsFragment.Companion.getSHARED_PREFS_ROTKREUZPREF_ACTIVE(), true).commit();
        MainActivity activity = start();
        assertTrue(waitFor(() -> defiMarkers(activity).size() == 3));
        // Starting state: the closed record is hidden and both maintenance-due records are shown,
        // so three of the four appear.
        assertEquals("[Batterie fällig, Offen, Pads fällig]", defiMarkers(activity).toString());

        // The items toggle. Show-closed adds Geschlossen; the first tap on show-opened then hides
        // the open ones and leaves only Geschlossen, and a second tap shows them again.
        assertEquals("[Batterie fällig, Geschlossen, Offen, Pads fällig]",
                afterMenu(activity, R.id.menu_defi_show_closed, 4));
        assertEquals("[Geschlossen]", afterMenu(activity, R.id.menu_defi_show_opened, 1));
        assertEquals("[Batterie fällig, Geschlossen, Offen, Pads fällig]",
                afterMenu(activity, R.id.menu_defi_show_opened, 4));
        // The unmaintained-battery toggle removes the battery-due record; the unmaintained-pads
        // toggle next removes the pads-due one.
        assertEquals("[Geschlossen, Offen, Pads fällig]", afterMenu(activity, R.id.menu_defi_show_ungewartet_bat, 3));
        assertEquals("[Geschlossen, Offen]", afterMenu(activity, R.id.menu_defi_show_ungewartet_pac, 2));
        // The result goes unchecked: this tap brings Batterie fällig back (three markers), and the
        // maintained-battery toggle then hides all the others.
        afterMenu(activity, R.id.menu_defi_show_ungewartet_bat, 3);
        assertEquals("[Batterie fällig]", afterMenu(activity, R.id.menu_defi_show_gewartet_bat, 1));
    }

    @Test
    public void downloadFollowsTheAgeAndConnectionRules() throws Exception {
        useDefis(defi(1, "Rathaus", 0.001, ""));
        // With no activity running, the service has to get the context and the position from these
        // helpers, set here directly.
        ContextHelper.getInstance().setContext(context());
        Location here = new Location("gps");
        here.setLatitude(BERLIN_LAT);
        here.setLongitude(BERLIN_LON);
        LocationHelper.getInstance().setLocation(here);
        // This is where the service stores the loaded data; whether the file exists shows if a
        // download got through.
        File data = new File(context().getFilesDir(), "app_docs/defis2.xml");

        // mobile network only and mobile downloads not allowed
        assertEquals(SERVICEEVENTTYPE.DEFI_LOADING_NOT_POSSIBLE, runDownload(false));
        assertTrue(!data.exists());
        // allowed on mobile
        allowMobileDownload(true);
        assertEquals(SERVICEEVENTTYPE.DEFI_LOADED_SUCCESS, runDownload(false));
        assertTrue(data.exists());
        // loaded just now: not again, unless asked by hand
        assertEquals(SERVICEEVENTTYPE.DEFI_LOADING_NOT_NEEDED, runDownload(false));
        // manual = true skips the age check that just returned NOT_NEEDED.
        assertEquals(SERVICEEVENTTYPE.DEFI_LOADED_SUCCESS, runDownload(true));
        // 25 hours and a minute old: loaded again, over Wi-Fi even when mobile downloads are off
        allowMobileDownload(false);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The last update is moved back (25 × 60 + 1) × 60 × 1000 = 90060000 ms, past the age
        // limit, while Wi-Fi now lets the load run with mobile downloads off.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong(
                DefiLoaderService.Companion.getSHAREDPREFS_LASTUPDATED(),
                System.currentTimeMillis() - (25 * 60 + 1) * 60 * 1000L).commit();
        assertEquals(SERVICEEVENTTYPE.DEFI_LOADED_SUCCESS, runDownload(false));
        // the server's data is gone: it answers 500, which the app reports (snackbar first) and the
        // data loaded before stays
        System.setProperty("stubserver.defis", new File(data.getParentFile(), "missing.xml").getPath());
        // null is what Events records for a SnackBarEvent, which comes before any ServiceEvent
        // here.
        assertEquals(null, runDownload(true));
        assertTrue(Files.readString(data.toPath()).contains("Rathaus"));
        // no position known: nothing is loaded, the user is told
        LocationHelper.getInstance().setLocation(null);
        // The file is deleted so that its absence afterwards proves nothing was written.
        data.delete();
        assertEquals(null, runDownload(true));
        assertTrue(!data.exists());
    }

    @Test
    public void aStoredTextIsReadBackWhole() throws Exception {
        Files.writeString(new File(context().getFilesDir(), "text.txt").toPath(), "Straße");
        // A non-ASCII text must come back unchanged, so the reader has to keep multibyte
        // characters whole.
        assertEquals("Straße", FileManager.readFromFile(context(), "text.txt"));
    }

    @After
    public void forgetData() {
        System.clearProperty("stubserver.defis");
    }

    private MainActivity start() {
        acceptDisclaimer();
        givePosition(BERLIN_LAT, BERLIN_LON);
        return launch().get();
    }

    /** What the download service reports on the app's bus. */
    public static class Events {
        /**
         * Each ServiceEvent adds its type and each SnackBarEvent adds null, in order of arrival;
         * runDownload returns the first entry.
         */
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(ServiceEvent event) {
            got.add(event.getType());
        }

        @Subscribe
        public void on(SnackBarEvent event) {
            got.add(null);
        }
    }

    /** Runs the download service as Android runs it, until it reports. */
    private SERVICEEVENTTYPE runDownload(boolean manual) {
        Events events = new Events();
        EventBus.ANYTOUI.register(events);
        Intent intent = DefiLoaderService.Companion.getUpdateIntent(context(), manual);
        ServiceController<DefiLoaderService> service =
                Robolectric.buildService(DefiLoaderService.class, intent).create().startCommand(0, 1);
        // The wait's result is ignored: if nothing arrives within ten seconds, get(0) below
        // throws.
        waitFor(() -> !events.got.isEmpty());
        // The service is destroyed and the listener unregistered before returning, so the next
        // call starts with a new service and a new listener.
        service.destroy();
        EventBus.ANYTOUI.unregister(events);
        return (SERVICEEVENTTYPE) events.got.get(0);
    }

    private void allowMobileDownload(boolean allowed) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), allowed).commit();
    }

    private String afterMenu(MainActivity activity, int item, int count) {
        shadowOf(activity).clickMenuItem(item);
        // Waits for the expected count, then returns whatever is shown, so a mismatch surfaces in
        // the caller's assertEquals.
        waitFor(() -> defiMarkers(activity).size() == count);
        return defiMarkers(activity).toString();
    }

    static TreeSet<String> defiMarkers(MainActivity activity) {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker m : activity.getMapFragment().getExtendedMap().getMarkers()) {
            // Only defibrillator markers count; markers of any other type or without
            // MarkerInfoData are skipped.
            if (m.getData() instanceof MarkerInfoData
                    && ((MarkerInfoData) m.getData()).getType() == MarkerInfoData.MARKERTYPE.DEFI_MARKER) {
                titles.add(m.getTitle());
            }
        }
        return titles;
    }

    /** A Berlin record some thousandths of a degree north of the own position. */
    static String defi(int id, String name, double north, String more) {
        // The Bundesland is BE.
        return defi(id, name, north, "BE", more);
    }

    static String defi(int id, String name, double north, String bundesland, String more) {
        // Example: defi(1, "Rathaus", 0.001, "") puts the record at latitude 52.5186 + 0.001 and
        // on the Berlin longitude, with Straße 1 as its street; `more` is appended inside the
        // record.
        return "<l i=\"" + id + "\"><i>" + name + "</i><bl>" + bundesland + "</bl><ld>DE</ld><y>" + (BERLIN_LAT + north) + "</y><x>"
                + BERLIN_LON + "</x><s>Straße " + id + "</s><h>1</h><p>10178</p><o>Berlin</o>" + more + "</l>";
    }

    static void useDefis(String... records) throws Exception {
        // Each call makes a new temp file, so calling this in the middle of a test replaces the
        // data the server answers with; deleteOnExit removes the file when the JVM ends.
        File file = File.createTempFile("defis", ".xml");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "<locations>" + String.join("", records) + "</locations>");
        System.setProperty("stubserver.defis", file.getPath());
    }
}
