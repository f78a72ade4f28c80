/*
 * Tests the closest-defibrillator button on the map. Records are placed north or south of a fixed
 * Berlin position, and after a simulated walk the button must draw a route polyline from the new
 * fix to the nearest record and show that record's name. The map fragment's closest choice must
 * follow the new position, and records beyond the distance limit must produce neither a route nor
 * a listing. The record data is passed to the server through a system property, which is cleared
 * after each test.
 */
package de.mitano.defiapp;

import static de.mitano.defiapp.DefiDataTest.defi;
import static de.mitano.defiapp.DefiDataTest.defiMarkers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.model.defibrillator.Defibrillator;

/** Job 5: the "closest defibrillator" button. */
public class ClosestDefiTest extends AppTest {

    @Test
    public void theButtonRoutesFromTheOwnPositionToTheNearestAndShowsIt() throws Exception {
        // Offsets are in degrees of latitude, about 111 m per thousandth. After the walk to
        // -0.027, Süd at -0.029 is about 222 m away, Nord at 0.003 about 3.3 km, and Weiter Nord
        // farther still.
        DefiDataTest.useDefis(defi(1, "Nord", 0.003, ""), defi(2, "Weiter Nord", 0.010, ""),
                defi(3, "Süd", -0.029, ""));
        MainActivity activity = start();
        // The markers must be drawn first, so the button has data to choose from.
        assertTrue(waitFor(() -> defiMarkers(activity).size() == 3));

        // the user walks south and asks for the closest defibrillator
        givePosition(BERLIN_LAT - 0.027, BERLIN_LON);
        settle();
        activity.findViewById(R.id.findClosestDefiFab).performClick();

        assertTrue(waitFor(() -> routeEndsAt(map(activity), BERLIN_LAT - 0.029)));
        List<LatLng> route = lastRoute(map(activity)).getPoints();
        // The route starts at the new fix, not at the launch position, within 1e-4 degrees, which
        // is about 11 m.
        assertEquals(BERLIN_LAT - 0.027, route.get(0).latitude, 1e-4);
        assertEquals(BERLIN_LON, route.get(0).longitude, 1e-4);
        assertTrue(waitFor(() -> screen(activity).contains("Süd")));
    }

    @Test
    public void afterAWalkTheNearestWithHelpersBecomesTheClosest() throws Exception {
        String helpers = "<hl><h>03023125201</h></hl>";
        DefiDataTest.useDefis(defi(1, "Nord", 0.003, helpers), defi(3, "Süd", -0.029, helpers));
        MainActivity activity = start();
        assertTrue(waitFor(() -> defiMarkers(activity).size() == 2));
        // At launch the fix is the Berlin point, so Nord, about 333 m away, is closest and Süd,
        // about 3.2 km away, is not.
        assertTrue(waitFor(() -> "Nord".equals(closest(activity))));

        givePosition(BERLIN_LAT - 0.027, BERLIN_LON);
        settle();
        activity.findViewById(R.id.findClosestDefiFab).performClick();
        assertTrue(waitFor(() -> "Süd".equals(closest(activity))));
    }

    @Test
    public void defibrillatorsFartherThanFiveKilometresAreNotOffered() throws Exception {
        // 0.05 degrees of latitude is about 5.6 km, beyond the five kilometres this test is about.
        DefiDataTest.useDefis(defi(1, "Weit weg", 0.05, ""));
        MainActivity activity = start();
        assertTrue(waitFor(() -> defiMarkers(activity).size() == 1));

        activity.findViewById(R.id.findClosestDefiFab).performClick();
        // No route is awaited here, so a plain settle gives any drawing time to appear before the
        // checks.
        settle();

        assertTrue(map(activity).getPolylines().isEmpty());
        assertFalse(screen(activity).contains("Weit weg"));
    }

    @After
    public void forgetData() {
        System.clearProperty("stubserver.defis");
    }

    private MainActivity start() {
        acceptDisclaimer();
        // Mobile downloads are allowed because the service otherwise refuses to load over a
        // mobile-only connection.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
        // The fix is given before launch, so the first download and the distances start from
        // Berlin.
        givePosition(BERLIN_LAT, BERLIN_LON);
        return launch().get();
    }

    private static GoogleMap map(MainActivity activity) {
        return activity.getMapFragment().getExtendedMap();
    }

    private static String closest(MainActivity activity) {
        Defibrillator defi = activity.getMapFragment().getClosestDefi();
        return defi == null ? null : defi.getName();
    }

    private static Polyline lastRoute(GoogleMap map) {
        List<Polyline> lines = map.getPolylines();
        // Returns null when no route has been drawn yet, so the callers can keep polling.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    private static boolean routeEndsAt(GoogleMap map, double lat) {
        Polyline route = lastRoute(map);
        // Only the last point's latitude is compared; every record uses the own longitude, so
        // latitude alone tells them apart.
        return route != null && Math.abs(route.getPoints().get(route.getPoints().size() - 1).latitude - lat) < 1e-4;
    }
}
