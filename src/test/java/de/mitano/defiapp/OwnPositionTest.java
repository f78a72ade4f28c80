/*
 * Robolectric tests of the own position on the map. They cover the location marker and its info
 * panel, how the marker follows new fixes and vanishes when the fix is lost. They also cover what
 * the app does when the position setting or the device's location service is off. Each test
 * accepts the disclaimer, sets up a fix or its absence, launches MainActivity, and reads the map's
 * markers, the panel's text views, snackbars through screen() and the shown dialogs. ownMarker
 * finds the marker by its data type and visibility, and tap clicks a snackbar action by its exact
 * text.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidmapsextensions.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.fragments.DefibrillatorMapFragment;
import de.mitano.defiapp.model.MarkerInfoData;
import de.mitano.defiapp.otto.EventBus;
import de.mitano.defiapp.otto.events.LocationEvent;
import de.mitano.defiapp.utilities.extensions.MarkerExtensionKt;

public class OwnPositionTest extends AppTest {

    @Test
    public void aFixShowsTheOwnMarkerWithItsAddressAndUpdatesMoveIt() {
        acceptDisclaimer();
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();

        Marker own = ownMarker(activity);
        assertNotNull(own);
        // The marker sits exactly on the given fix.
        assertEquals(BERLIN_LAT, own.getPosition().latitude, 1e-9);
        assertEquals(BERLIN_LON, own.getPosition().longitude, 1e-9);
        // the device's geocoder knows no street here (Robolectric's answers nothing), so the coordinates stand in
        assertTrue(waitFor(() -> "Lat:52.5186,Long:13.4081".equals(text(activity, R.id.defi_address))));
        // The panel opens for the own position with a fixed title and the coordinates as its extra
        // line. The navigation button is hidden but keeps its space: INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoView).getVisibility());
        assertEquals("Eigene Position", text(activity, R.id.defi_info));
        assertEquals("52.5186,13.4081", text(activity, R.id.defi_additional_information));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.navibutton).getVisibility());

        // A later fix moves the visible own marker to the new coordinates.
        givePosition(52.5200, 13.4100);
        settle();
        assertEquals(52.5200, ownMarker(activity).getPosition().latitude, 1e-9);
        assertEquals(13.4100, ownMarker(activity).getPosition().longitude, 1e-9);
    }

    @Test
    public void aFixAfterALostPositionShowsTheOwnMarkerAgain() {
        acceptDisclaimer();
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();
        assertNotNull(ownMarker(activity));

        // the location service reports no position, then a new fix
        EventBus.ANY.post(new LocationEvent(null));
        settle();
        // With no position there is no visible location marker, so ownMarker, which skips hidden
        // markers, finds none.
        assertNull(ownMarker(activity));
        givePosition(52.5200, 13.4100);
        settle();
        assertNotNull(ownMarker(activity));
        assertEquals(52.5200, ownMarker(activity).getPosition().latitude, 1e-9);
    }

    @Test
    public void withTheSettingOffNoPositionIsShownAndTheFabOffersToTurnItOn() {
        acceptDisclaimer();
        // The key is written as a literal string; false turns off the display of the own position.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("mp_show_mylocation", false).commit();
        givePosition(BERLIN_LAT, BERLIN_LON);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Although a fix is given, no own marker is drawn.
        assertNull(ownMarker(activity));

        activity.findViewById(R.id.findClosestDefiFab).performClick();
        settle();
        // screen() also serves as the failure message, so a failing check shows what was on
        // screen. The snackbar text ends with its action label after the separator.
        assertTrue(screen(activity), screen(activity).endsWith(
                "Die Anzeige des eigenen Standorts ist in den Einstellungen ausgeschaltet. | Aktivieren"));
        tap(activity, "Aktivieren");
        // The snackbar action writes the setting back as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("mp_show_mylocation", false));

        // when the app comes to the front again, the position is followed
        controller.pause().stop().restart().resume();
        settle();
        assertNotNull(ownMarker(activity));
    }

    @Test
    public void withTheDeviceLocationOffThePromptLeadsToItsSettingsAndSnackbarsTellIt() {
        acceptDisclaimer();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off, and the app then reports no position yet.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch().get();
        assertTrue(screen(activity), screen(activity).endsWith("Die eigene Position ist noch nicht verfügbar."));

        MaterialDialog prompt = dialogShowing("Standortbestimmung ist deaktiviert");
        // The prompt's texts in view order: title, message, then the negative and the positive
        // button.
        assertEquals(List.of("Standortbestimmung ist deaktiviert", "Möchten Sie die Standortdienste jetzt aktivieren?",
                "Nein", "Ja"), texts(prompt.getWindow().getDecorView()));
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // Yes opens the system location settings; the intent is read from the activity's own
        // started queue.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.findClosestDefiFab).performClick();
        settle();
        // With the device location off, the FAB shows a different snackbar than with the app
        // setting off, but its action also opens the location settings.
        assertTrue(screen(activity), screen(activity).endsWith("Die Standortdienste des Geräts sind ausgeschaltet. | Aktivieren"));
        tap(activity, "Aktivieren");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static Marker ownMarker(MainActivity activity) {
        DefibrillatorMapFragment map = activity.getMapFragment();
        for (Marker m : map.getExtendedMap().getMarkers()) {
            MarkerInfoData data = MarkerExtensionKt.getMarkerInfoData(m);
            // getMarkerInfoData may give null for markers without app data. Only a visible
            // location marker counts, and the first one found is returned.
            if (data != null && data.getType() == MarkerInfoData.MARKERTYPE.LOCATION_MARKER && m.isVisible()) {
                return m;
            }
        }
        return null;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialogShowing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Looks through the shown dialogs once, without waiting. The first showing dialog
            // whose texts contain the title is returned, and the cast fails if it is not a
            // MaterialDialog.
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(title)) {
                return (MaterialDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Taps the visible view showing exactly this text. */
    private static void tap(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches parts of a text and ignores case, so the loop keeps only a
        // shown view whose whole text equals the label.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }
}
