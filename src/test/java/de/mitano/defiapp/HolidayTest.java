/*
 * Tests the holiday rules in two ways. The first is end to end: a holiday file is served by the
 * stub server, defibrillators are supplied through DefiDataTest, and the map is launched to see
 * which markers stay. The second calls FeiertagParser and FeiertagController directly on a shared
 * XML text. Holiday entries are fe elements built by the holiday helper from a Bundesland, a from
 * date, an until date, a type and a name. The stub server's system properties are cleared after
 * each test.
 */
package de.mitano.defiapp;

import static de.mitano.defiapp.DefiDataTest.OPEN_ALL_WEEK;
import static de.mitano.defiapp.DefiDataTest.defi;
import static de.mitano.defiapp.DefiDataTest.defiMarkers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.controller.FeiertagController;
import de.mitano.defiapp.controller.FeiertagParser;
import de.mitano.defiapp.model.defibrillator.Defibrillator;
import de.mitano.defiapp.model.defibrillator.OeffnungszeitenList;
import de.mitano.defiapp.model.feiertage.Feiertag;

/** Job 4: the holiday data and the holiday filter of the map. */
public class HolidayTest extends AppTest {

    /**
     * Read once when the class loads, so every holiday date in a run is measured from the same
     * day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void aHolidayTodayHidesTheDefibrillatorsWithOpeningTimesOfItsBundesland() throws Exception {
        // A temp file whose path reaches the stub server through a system property.
        File holidays = File.createTempFile("feiertage", ".xml");
        holidays.deleteOnExit();
        // Berlin has a holiday from today until tomorrow, and Bavaria's holiday ended two days
        // ago.
        Files.writeString(holidays.toPath(), "<feiertage>" + holiday("BE", TODAY, TODAY.plusDays(1), 1, "Testfeiertag")
                + holiday("BY", TODAY.minusDays(3), TODAY.minusDays(2), 1, "Vorbei") + "</feiertage>");
        System.setProperty("stubserver.feiertage", holidays.getPath());
        // Records 1 and 3 have opening times and record 2 has none; all three sit close to the
        // given position.
        DefiDataTest.useDefis(defi(1, "Rathaus", 0.001, "BE", OPEN_ALL_WEEK),
                defi(2, "Bahnhof", 0.002, "BE", ""),
                defi(3, "Marienplatz", 0.003, "BY", OPEN_ALL_WEEK));
        acceptDisclaimer();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();

        // Only Rathaus is hidden: it is in Berlin and has opening times. Bahnhof has no opening
        // times, and Bavaria's holiday is over.
        assertTrue(waitFor(() -> defiMarkers(activity).size() == 2));
        assertEquals("[Bahnhof, Marienplatz]", defiMarkers(activity).toString());
    }

    @Test
    public void onlyHolidaysOfTodayCountAndABadDateSpoilsNoOther() throws Exception {
        // A broken fe entry, with a non-date start and month 13, sits between valid entries. This
        // shows it is skipped without losing the entries after it.
        String xml = "<feiertage>"
                + holiday("BE", TODAY, TODAY.plusDays(1), 1, "Feiertag")
                + "<fe bl=\"BY\" v=\"kaputt\" b=\"2099-13-01\" t=\"1\">Fehler</fe>"
                + holiday("BY", TODAY.minusDays(3), TODAY.minusDays(2), 1, "Vorbei")
                + holiday("BY", TODAY.plusDays(2), TODAY.plusDays(3), 1, "Bald")
                + holiday("HH", TODAY.minusDays(5), TODAY.plusDays(5), 2, "Ferien")
                + "</feiertage>";
        List<String> names = new ArrayList<>();
        for (Feiertag f : new FeiertagParser().parseAllFeiertage(context(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            names.add(f.getName());
        }
        // Only entries covering today survive: Feiertag (today to tomorrow) and Ferien (five days
        // back to five days ahead). Vorbei, Bald and the broken entry are dropped.
        assertEquals("[Feiertag, Ferien]", names.toString());

        // the controller reads the holiday file the loader stores
        File file = new File(context().getFilesDir(), "app_docs/feiertag.xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml);
        // The controller is fetched by context and filled from the file written above by
        // parseFeiertage.
        FeiertagController holidays = FeiertagController.getInstance(context());
        holidays.parseFeiertage();
        // public holiday: every defibrillator with opening times in that Bundesland
        assertTrue(holidays.isTodayFeiertagForDefi(defibrillator("Rathaus", "BE", true)));
        // Same Bundesland, but without opening times the holiday does not apply.
        assertFalse(holidays.isTodayFeiertagForDefi(defibrillator("Bahnhof", "BE", false)));
        assertFalse(holidays.isTodayFeiertagForDefi(defibrillator("Marienplatz", "BY", true)));
        // school holidays: only schools
        assertTrue(holidays.isTodayFeiertagForDefi(defibrillator("Grundschule Nord", "HH", true)));
        assertFalse(holidays.isTodayFeiertagForDefi(defibrillator("Rathaus", "HH", true)));
    }

    @After
    public void forgetData() {
        // Clears both stub server paths, so the next test does not read this test's files.
        System.clearProperty("stubserver.defis");
        System.clearProperty("stubserver.feiertage");
    }

    /**
     * Builds a defibrillator in memory. With opening times it gets one Monday 08:00-18:00 range,
     * enough to count as having opening times.
     */
    private static Defibrillator defibrillator(String name, String bundesland, boolean withOpeningTimes) throws Exception {
        Defibrillator defi = new Defibrillator();
        defi.setName(name);
        defi.setBundesland(bundesland);
        if (withOpeningTimes) {
            defi.setOeffnungszeitenList(new OeffnungszeitenList(new JSONArray().put(
                    new JSONObject().put("wochentag", "mo").put("von", "08:00").put("bis", "18:00"))));
        }
        return defi;
    }

    private static String holiday(String bundesland, LocalDate from, LocalDate until, int type, String name) {
        // LocalDate's toString gives year-month-day, the form the parser accepts.
        return "<fe bl=\"" + bundesland + "\" v=\"" + from + "\" b=\"" + until + "\" t=\"" + type + "\">" + name + "</fe>";
    }
}
