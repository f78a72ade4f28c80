/*
 * Drives the marker info panel of the running app. setUp fixes the clock and time zones, points
 * the stub server at a temp file holding DEFIS, accepts the disclaimer and allows mobile
 * downloads. Each test then launches MainActivity, taps a marker through the map's click listener
 * and reads the panel's views. Record 4002 has no name or street, so tapping it makes the panel
 * fetch the record by id. Several tests swap the stub file after launch, so the fetched data
 * differs from the loaded data. tearDown restores the clock, the zones and the property.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.fragments.SettingsFragment;
import de.mitano.defiapp.model.MarkerInfoData;
import de.mitano.defiapp.presenter.MarkerInfoViewPresenter;
import stubserver.StubServer;

/** Job 6: the marker info panel. */
public class InfoPanelTest extends AppTest {

    /** A complete record open on Wednesdays 08:00-18:00, and one without name and street. */
    static final String DEFIS = "<locations>"
            + "<l i=\"4001\"><i>Testdefi Rathaus</i><ld>DE</ld><y>52.5190</y><x>13.4085</x><s>Teststraße</s><h>7</h>"
            + "<p>10178</p><o>Berlin</o><lg>http://defiapp.example/logos/aed-logo.png</lg><wb>2032-05-31</wb>"
            + "<wp>2032-09-30</wp><n>3023125100</n><pp>Polizei Berlin</pp><oe><z t=\"mi\" v=\"08:00\" b=\"18:00\"/></oe>"
            + "<zi><z t=\"Standort\">Foyer links</z></zi></l>"
            + "<l i=\"4002\"><i></i><ld>DE</ld><y>52.5300</y><x>13.4200</x></l>"
            + "</locations>";

    /**
     * The default zone before the test, restored in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws IOException {
        // Wednesday 2031-01-15 10:00 UTC: the app checks the opening times one hour on (no daylight time).
        zone = TimeZone.getDefault();
        // Both the Java and the Joda defaults are set, so time code using either library sees UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // Every Joda "now" returns this fixed moment until tearDown releases the clock.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2031, 1, 15, 10, 0, DateTimeZone.UTC).getMillis());
        System.setProperty(StubServer.PROP_DEFIS, dataFile(DEFIS));
        acceptDisclaimer();
        // Downloads over mobile data allowed: the test device has no Wi-Fi connection.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
    }

    @After
    public void tearDown() {
        // Reset in reverse: first the data path, then the clock, then both default zones back to
        // the saved one.
        System.clearProperty(StubServer.PROP_DEFIS);
        DateTimeUtils.setCurrentMillisSystem();
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    @Test
    public void tappedMarkerShowsItsDataTabsAndFullImage() {
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();
        tapMarker(activity, 4001);
        TextView title = activity.findViewById(R.id.defi_info);
        // The panel fills in later, so the test waits for the name instead of reading it at once.
        assertTrue(waitFor(() -> "Testdefi Rathaus".equals(title.getText().toString())));
        assertEquals("Teststraße 7\n10178 Berlin", text(activity, R.id.defi_address));
        // 10:00 UTC checked one hour on is 11:00, and the range closes at 18:00, giving 7 hours 0
        // minutes.
        assertEquals("Schließt in 7h 0m", text(activity, R.id.defi_additional_information));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navibutton).getVisibility());

        // Tapping the small part opens the big view with its tabs (no maintenance tab outside maintenance mode).
        activity.findViewById(R.id.small_info_wrapper).performClick();
        // Gives the opening animation time to finish before the big view's visibility is read.
        frames(1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.big_info_wrapper).getVisibility());
        List<String> tabs = texts(activity.findViewById(R.id.sliding_tabs));
        // Maintenance mode is off in this test, so the three tabs come without Wartungsdaten.
        assertEquals(List.of("Information", "Öffnungszeiten", "Zusatzdaten"), tabs);
        assertTrue(texts(activity.findViewById(R.id.viewpager)).contains("Testdefi Rathaus"));
        // Only the Zusatzdaten pager page holds the extra info, so the tab is switched before its
        // text is read.
        clickText(activity.findViewById(R.id.sliding_tabs), "Zusatzdaten");
        frames(100);
        assertTrue(texts(activity.findViewById(R.id.viewpager)).contains("Foyer links"));

        // The logo opens the full-size image; tapping the image closes it.
        ImageView full = activity.findViewById(R.id.fullImageView);
        activity.findViewById(R.id.defi_logo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullimgwrapper).getVisibility());
        // Picasso hands its result over in batches after a delay, so the clock runs on while waiting.
        assertTrue(waitFor(() -> {
            frames(50);
            return activity.findViewById(R.id.fullImageProgressBar).getVisibility() == View.GONE;
        }));
        // Once the progress bar is gone, the full view must hold a drawable, i.e. the image from
        // the record's logo URL arrived.
        assertNotNull(full.getDrawable());
        full.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fullimgwrapper).getVisibility());
    }

    @Test
    public void incompleteRecordIsFetchedById() throws IOException {
        // Maintenance mode is set before launch, so the panel built later includes the maintenance
        // tab.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(SettingsFragment.Companion.getSHARED_PREFS_ROTKREUZPREF_ACTIVE(), true).commit();
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();
        // The single-record service now knows the name, address, maintenance dates and fax number of 4002.
        System.setProperty(StubServer.PROP_DEFIS, dataFile(DEFIS.replace("<i></i>",
                "<i>Nachgeladener Defi</i><s>Nachladeweg</s><h>3</h><p>10179</p><o>Berlin</o><wb>2032-05-31</wb>"
                + "<wp>2032-09-30</wp><n>3419990300</n>")));
        tapMarker(activity, 4002);
        TextView title = activity.findViewById(R.id.defi_info);
        assertTrue(waitFor(() -> "Nachgeladener Defi".equals(title.getText().toString())));
        assertEquals("Nachladeweg 3\n10179 Berlin", text(activity, R.id.defi_address));
        // The record has no opening times, so the coordinates are shown: 52.5300 and 13.4200 print
        // as 52.53 and 13.42, joined by a comma.
        assertEquals("52.53,13.42", text(activity, R.id.defi_additional_information));

        // the maintenance tab (maintenance mode on) shows the fetched maintenance dates and the fax number
        // with one leading zero
        activity.findViewById(R.id.small_info_wrapper).performClick();
        frames(1500);
        clickText(activity.findViewById(R.id.sliding_tabs), "Wartungsdaten");
        frames(100);
        List<String> maintenance = texts(activity.findViewById(R.id.viewpager));
        // The list itself is the failure message, so a miss shows what the page did contain.
        assertTrue(maintenance.toString(), maintenance.contains("Wartung Batterie:") && maintenance.contains("Wartung Elektroden:"));
        assertTrue(maintenance.contains("03419990300"));
    }

    @Test
    public void fetchedRecordChecksTheClosingTimeAsALoadedOneInDaylightTime() throws IOException {
        // Wednesday 2031-07-16 10:00 in Berlin, daylight time: the opening times are checked two hours on.
        DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DateTimeZone.setDefault(berlin);
        // 10:00 local checked two hours on is 12:00, so an 18:00 close leaves 6 hours.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2031, 7, 16, 10, 0, berlin).getMillis());
        String times = "<oe><z t=\"mi\" v=\"08:00\" b=\"18:00\"/></oe>";
        // The loaded 4002 already has the Wednesday range but no name, so a tap still fetches it.
        // The fetched copy carries the same range.
        System.setProperty(StubServer.PROP_DEFIS, dataFile(DEFIS.replace("<i></i>", "<i></i>" + times)));
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();
        System.setProperty(StubServer.PROP_DEFIS, dataFile(DEFIS.replace("<i></i>", "<i>Nachgeladener Defi</i>" + times)));
        tapMarker(activity, 4002);
        TextView title = activity.findViewById(R.id.defi_info);
        assertTrue(waitFor(() -> "Nachgeladener Defi".equals(title.getText().toString())));
        // 6 hours shows that the fetched record uses the same two-hour shift as a loaded one.
        assertEquals("Schließt in 6h 0m", text(activity, R.id.defi_additional_information));
    }

    @Test
    public void failedFetchIsTriedAgainWhenTheMarkerIsTappedAgain() throws IOException {
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();
        // A path that does not exist, so the first fetch fails.
        System.setProperty(StubServer.PROP_DEFIS, "/nonexistent/defis.xml");
        tapMarker(activity, 4002);
        settle();
        System.setProperty(StubServer.PROP_DEFIS, dataFile(DEFIS.replace("<i></i>", "<i>Nachgeladener Defi</i>")));
        tapMarker(activity, 4002); // closes the panel
        tapMarker(activity, 4002); // opens it again
        TextView title = activity.findViewById(R.id.defi_info);
        // The second opening fetches again and shows the name from the now valid file.
        assertTrue(waitFor(() -> "Nachgeladener Defi".equals(title.getText().toString())));
    }

    @Test
    public void maintenanceModeTurnedOnWhileARecordIsShownAddsItsPage() {
        givePosition(BERLIN_LAT, BERLIN_LON);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        tapMarker(activity, 4001);
        TextView title = activity.findViewById(R.id.defi_info);
        assertTrue(waitFor(() -> "Testdefi Rathaus".equals(title.getText().toString())));
        activity.findViewById(R.id.small_info_wrapper).performClick();
        frames(1500);
        // Maintenance mode is turned on while the big view is already open.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(SettingsFragment.Companion.getSHARED_PREFS_ROTKREUZPREF_ACTIVE(), true).commit();
        // Pausing and resuming lets the activity pick up the changed preference. The test then
        // expects a fourth tab appended after the other three.
        controller.pause().resume();
        settle();
        assertEquals(List.of("Information", "Öffnungszeiten", "Zusatzdaten", "Wartungsdaten"),
                texts(activity.findViewById(R.id.sliding_tabs)));
    }

    @Test
    public void ownPositionSetBeforeThePanelIsBoundIsNotLoaded() {
        Location here = new Location("gps");
        here.setLatitude(BERLIN_LAT);
        here.setLongitude(BERLIN_LON);
        // A location marker is handed to a presenter that has no view bound. The test passes if
        // this throws nothing.
        new MarkerInfoViewPresenter().setData(new MarkerInfoData(MarkerInfoData.MARKERTYPE.LOCATION_MARKER, 3, -1, here));
    }

    @Test
    public void recordWithoutOpeningTimesShowsPositionAndNoLogoImage() throws IOException {
        // Removes the opening times and the logo URL from DEFIS, leaving both records otherwise
        // unchanged.
        System.setProperty(StubServer.PROP_DEFIS, dataFile(DEFIS.replaceAll("<oe>.*</oe>", "").replaceAll("<lg>.*</lg>", "")));
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();
        tapMarker(activity, 4001);
        TextView title = activity.findViewById(R.id.defi_info);
        assertTrue(waitFor(() -> "Testdefi Rathaus".equals(title.getText().toString())));
        // 52.5190 prints as 52.519, and 13.4085 keeps all its digits.
        assertEquals("52.519,13.4085", text(activity, R.id.defi_additional_information));
        activity.findViewById(R.id.small_info_wrapper).performClick();
        frames(1500);
        // Without opening times the Öffnungszeiten tab is left out, and maintenance mode is off
        // here.
        assertEquals(List.of("Information", "Zusatzdaten"), texts(activity.findViewById(R.id.sliding_tabs)));
        // performClick returns false when no click listener is set, so the logo has none and the
        // full image stays hidden.
        assertFalse(activity.findViewById(R.id.defi_logo).performClick());
        assertEquals(View.GONE, activity.findViewById(R.id.fullimgwrapper).getVisibility());
    }

    /**
     * Prefixes the XML declaration, writes UTF-8 bytes to a temp file deleted when the JVM exits,
     * and returns the path for the stub server property.
     */
    static String dataFile(String xml) throws IOException {
        Path file = Files.createTempFile("defis", ".xml");
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8"));
        file.toFile().deleteOnExit();
        return file.toString();
    }

    /** Waits for the map's markers and delivers a tap on the marker of that record to the map's listener. */
    private void tapMarker(MainActivity activity, int id) {
        GoogleMap map = activity.getMapFragment().getExtendedMap();
        // Markers exist only after the data has loaded, so the test waits for this record's marker
        // first.
        assertTrue(waitFor(() -> marker(map, id) != null));
        settle();
        // Calls the map's listener directly with the found marker instead of simulating a touch on
        // the map.
        map.getOnMarkerClickListener().onMarkerClick(marker(map, id));
        settle();
    }

    private static Marker marker(GoogleMap map, int id) {
        for (Marker m : map.getMarkers()) {
            // Matches on both id and marker type, so a marker of another type carrying the same id
            // is not taken.
            if (m.getData() instanceof MarkerInfoData && ((MarkerInfoData) m.getData()).getId() == id
                    && ((MarkerInfoData) m.getData()).getType() == MarkerInfoData.MARKERTYPE.DEFI_MARKER) {
                return m;
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on, so animations and layout passes happen. */
    private static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickText(View root, String text) {
        // Compares the full text exactly. It clicks every matching view in the tree, not just the
        // first one.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                clickText(g.getChildAt(i), text);
            }
        }
    }
}
