/*
 * Robolectric tests of the navigation button in a defibrillator's info panel. Before the route
 * goes to a maps app, the app offers the emergency call, or the emergency fax when deaf mode is
 * set. Each test launches MainActivity against stub data that holds one record beside the own fix.
 * It taps that record's marker and then the panel's navigation button, and checks the dialog shown
 * and the intents the application started. The helper empties the started-activity queue before
 * the tap, so every intent a test reads comes from the button or the dialog. The test that builds
 * its own activity keeps it in a field so tearDown can end its lifecycle.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.model.MarkerInfoData;
import stubserver.StubServer;

/** Job 7: navigation from the info panel, with the emergency call (or fax in deaf mode) offered first. */
public class NavigationTest extends AppTest {

    /** One record, always open, next to the own position. */
    static final String DEFIS = "<locations><l i=\"4001\"><i>Testdefi Rathaus</i><ld>DE</ld><y>52.5190</y>"
            + "<x>13.4085</x><s>Teststraße</s><h>7</h><p>10178</p><o>Berlin</o><n>3023125100</n></l></locations>";
    /**
     * Expected maps URL: it starts at the own fix given in setUp and ends at the record's y and x.
     * The record's 52.5190 comes out as 52.519, so the app writes the parsed number, not the
     * record's text.
     */
    static final String NAVIGATION = "http://maps.google.com/maps?saddr=52.5186,13.4081&daddr=52.519,13.4085";

    /**
     * Set only by the test that builds MainActivity with its own intent; it stays null otherwise,
     * which tearDown checks.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws IOException {
        // Points the stub server at a data file with the single record, before any activity starts
        // and loads data.
        System.setProperty(StubServer.PROP_DEFIS, InfoPanelTest.dataFile(DEFIS));
        acceptDisclaimer();
        // Downloads over mobile data allowed: the test device has no Wi-Fi connection.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
        givePosition(BERLIN_LAT, BERLIN_LON);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle for the activity this class built itself.
            controller.pause().stop().destroy();
        }
        // Cleared so later test classes do not get this record from the stub server.
        System.clearProperty(StubServer.PROP_DEFIS);
    }

    @Test
    public void callIsOfferedFirstAndNavigationFollowsTheCall() {
        MainActivity activity = openPanelAndTapNavigation(launch().get());
        // The dialog is matched by its text, since the call offer and the fax offer are different
        // dialogs.
        MaterialDialog dialog = waitForDialog("Vor der Navigation den Notruf wählen?");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Choosing the call starts only a call intent for 112; the navigation must wait until the
        // call is over.
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // The phone reports the call to 112 and its end; then the navigation starts.
        shadowOf(activity.getTelephonyManager()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "112");
        // The change from off-hook back to idle releases the waiting navigation; settle lets the
        // app react to the state change.
        shadowOf(activity.getTelephonyManager()).setCallState(TelephonyManager.CALL_STATE_IDLE, "112");
        settle();
        Intent navigation = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals(NAVIGATION, navigation.getDataString());
        // The navigation intent carries the flag that says the emergency call was made.
        assertTrue(navigation.getBooleanExtra(MainActivity.Companion.getKEY_NOTRUF_DONE(), false));
    }

    @Test
    public void callDialogCanGoStraightToNavigation() {
        MainActivity activity = openPanelAndTapNavigation(launch().get());
        // The neutral button skips the call and opens the route at once.
        waitForDialog("Vor der Navigation den Notruf wählen?").getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(NAVIGATION, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void deafModeOffersTheFaxInstead() {
        // With the fax switched on and a deaf-mode text set, the app offers the fax instead of the
        // call.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.activate_fax_key), true)
                .putString(context().getString(R.string.mp_gehoerlos_key), "Ich bin gehörlos").commit();
        MainActivity activity = openPanelAndTapNavigation(launch().get());
        MaterialDialog dialog = waitForDialog("Notfax senden");
        // The fax dialog has no skip button, but declining the fax still leads to the navigation.
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEUTRAL).getVisibility());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(NAVIGATION, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void afterAnEmergencyCallNavigationStartsAtOnce() {
        // MainActivity as it is started again once an emergency call is over.
        controller = Robolectric.buildActivity(MainActivity.class, MainActivity.Companion.getIntent(context(), true));
        controller.create().start().resume().visible();
        settle();
        // The newest dialog is kept so the test can show that no new dialog appears: with the call
        // already made, the tap goes straight to the maps app.
        Dialog before = latestDialog();
        MainActivity activity = openPanelAndTapNavigation(controller.get());
        assertEquals(NAVIGATION, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(before, latestDialog());
    }

    /** Taps the record's marker, waits for its panel and taps the panel's navigation button. */
    private MainActivity openPanelAndTapNavigation(MainActivity activity) {
        GoogleMap map = activity.getMapFragment().getExtendedMap();
        // The marker appears only once the stub data is loaded; marker() returns null until then.
        assertTrue(waitFor(() -> marker(map) != null));
        // Fires the map's marker-click listener by hand with the record's marker.
        map.getOnMarkerClickListener().onMarkerClick(marker(map));
        TextView title = activity.findViewById(R.id.defi_info);
        // The panel is ready once its title shows the record's name.
        assertTrue(waitFor(() -> "Testdefi Rathaus".equals(title.getText().toString())));
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue.
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            // only what the navigation button starts counts
        }
        activity.findViewById(R.id.navibutton).performClick();
        settle();
        return activity;
    }

    private MaterialDialog waitForDialog(String title) {
        // Polls until the newest dialog is a MaterialDialog that is showing and whose view texts
        // include the title; the instanceof check comes first so the later calls act on the right
        // type.
        assertTrue(waitFor(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains(title)));
        return (MaterialDialog) latestDialog();
    }

    private static Marker marker(GoogleMap map) {
        for (Marker m : map.getMarkers()) {
            // Picks the record's marker by the id from DEFIS; markers with other data, or none,
            // are skipped.
            if (m.getData() instanceof MarkerInfoData && ((MarkerInfoData) m.getData()).getId() == 4001) {
                return m;
            }
        }
        return null;
    }
}
