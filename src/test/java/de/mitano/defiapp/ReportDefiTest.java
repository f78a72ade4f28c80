/*
 * Drives the report form for one defibrillator record from end to end. setUp serves test data
 * through the stub server, sets a position and launches the main screen. openReportForm then taps
 * marker 4001, waits for its info panel and opens the form dialog. Each test fills or leaves out
 * fields, presses send, and checks one of three outcomes: the single changeRequest the stub server
 * records, the validation alerts shown before anything is sent, or the message shown when the
 * server is down. alertMessage dismisses each alert it reads, so a later check cannot pass on an
 * old dialog.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.model.MarkerInfoData;
import stubserver.StubServer;

/** Job 8: reporting a defibrillator from the info panel. */
public class ReportDefiTest extends AppTest {

    /**
     * Main screen launched anew in setUp for each test; openReportForm and every screen check read
     * from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // The property is set before launch, since the data the app loads on start comes from the
        // stub server; tearDown removes it again.
        System.setProperty(StubServer.PROP_DEFIS, InfoPanelTest.dataFile(NavigationTest.DEFIS));
        acceptDisclaimer();
        // Downloads over mobile data allowed: the test device has no Wi-Fi connection.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true).commit();
        // Both the position and the stub reset come before launch, so the launched app starts from
        // this position and this stub state.
        givePosition(BERLIN_LAT, BERLIN_LON);
        StubServer.clear();
        activity = launch().get();
    }

    @After
    public void tearDown() {
        // Removes the data file setting so test classes run later in the same JVM do not get this
        // class's records.
        System.clearProperty(StubServer.PROP_DEFIS);
    }

    @Test
    public void reportIsSentAndConfirmed() {
        // Choosing spinner position 1 makes grund the text of R.string.out_of_order rather than an
        // index, as the check further down shows.
        Dialog form = openReportForm();
        ((Spinner) form.findViewById(R.id.reason_pinner)).setSelection(1);
        type(form, R.id.description_edittext, "Gerät fehlt");
        type(form, R.id.name_edittext, "Erika Muster");
        type(form, R.id.phone_edittext, "030 23125999");
        form.findViewById(R.id.send_button).performClick();

        // Sending does not finish within the click, so the test polls; asking for exactly one
        // request also catches a double send.
        assertTrue(waitFor(() -> StubServer.received("changeRequest").size() == 1));
        Map<String, String> sent = StubServer.received("changeRequest").get(0);
        // No form field feeds abmeldung or defi_id: the first is always 1 here, the second is the
        // id of the tapped marker.
        assertEquals("1", sent.get("abmeldung"));
        assertEquals("https", StubServer.scheme("defibrillator-service.example/api/changeRequest.php"));
        assertEquals("4001", sent.get("defi_id"));
        assertEquals(context().getString(R.string.out_of_order), sent.get("grund"));
        assertEquals("Gerät fehlt", sent.get("beschreibung"));
        assertEquals("Erika Muster", sent.get("kontakt_name"));
        assertEquals("030 23125999", sent.get("kontakt_telefon"));
        // The untouched mail field is still sent, as an empty string rather than left out.
        assertEquals("", sent.get("kontakt_email"));
        // The form is already closed by the time the request is recorded; the thanks text is
        // polled for because it may appear later.
        assertFalse(form.isShowing());
        assertTrue(waitFor(() -> screen(activity).contains("Vielen Dank, die Daten wurden übermittelt.")));
    }

    /**
     * Validation names only the first missing item per click, in a fixed order: description, name,
     * phone or mail, then reason. Each alert is read and dismissed before the next click.
     */
    @Test
    public void missingFieldsAreNamedBeforeAnythingIsSent() {
        Dialog form = openReportForm();
        form.findViewById(R.id.send_button).performClick();
        assertEquals("Bitte geben Sie eine Beschreibung ein.", alertMessage());
        type(form, R.id.description_edittext, "Gerät fehlt");
        form.findViewById(R.id.send_button).performClick();
        assertEquals("Bitte geben Sie Ihren Namen ein.", alertMessage());
        type(form, R.id.name_edittext, "Erika Muster");
        form.findViewById(R.id.send_button).performClick();
        assertEquals("Bitte geben Sie eine Telefonnummer oder eine E-Mail-Adresse ein.", alertMessage());
        // settle lets queued work run, so the form still showing and the empty request log prove
        // that the failed checks really block sending.
        settle();
        assertTrue(form.isShowing());
        assertTrue(StubServer.received("changeRequest").isEmpty());

        // A mail address alone is enough as contact; the reason must be chosen, not left on its prompt.
        type(form, R.id.email_edittext, "erika@example.org");
        form.findViewById(R.id.send_button).performClick();
        // With every text field filled, the spinner still at position 0 is the only gap left, so
        // this alert shows that position 0 counts as no reason.
        assertEquals("Bitte Grund auswählen", alertMessage());
        settle();
        assertTrue(StubServer.received("changeRequest").isEmpty());
        ((Spinner) form.findViewById(R.id.reason_pinner)).setSelection(1);
        form.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> StubServer.received("changeRequest").size() == 1));
        // The request goes out with the phone field empty, so a mail address alone meets the
        // contact rule.
        assertEquals("erika@example.org", StubServer.received("changeRequest").get(0).get("kontakt_email"));
    }

    @Test
    public void failedSendingIsReported() {
        Dialog form = openReportForm();
        ((Spinner) form.findViewById(R.id.reason_pinner)).setSelection(1);
        type(form, R.id.description_edittext, "Gerät fehlt");
        type(form, R.id.name_edittext, "Erika Muster");
        type(form, R.id.phone_edittext, "030 23125999");
        // Stops the stub server only after the form is filled, so only the send itself can fail.
        StubServer.stop();
        // The finally block restarts the server even when the wait fails, so later tests are not
        // left without one.
        try {
            form.findViewById(R.id.send_button).performClick();
            assertTrue(waitFor(() -> screen(activity).contains("Die Daten konnten nicht übermittelt werden.")));
        } finally {
            StubServer.start();
        }
        // Checked after the restart: the failure path must not also show the success text.
        assertFalse(screen(activity).contains("Vielen Dank"));
    }

    /** Taps the record's marker and the panel's report button; returns the report form on screen. */
    private Dialog openReportForm() {
        // Calls the map's marker listener directly instead of touching the map; the marker exists
        // only once the data is loaded, hence the wait.
        GoogleMap map = activity.getMapFragment().getExtendedMap();
        assertTrue(waitFor(() -> marker(map) != null));
        map.getOnMarkerClickListener().onMarkerClick(marker(map));
        TextView title = activity.findViewById(R.id.defi_info);
        // Waits until the panel shows the tapped record before pressing report, so the form opened
        // belongs to that record.
        assertTrue(waitFor(() -> "Testdefi Rathaus".equals(title.getText().toString())));
        activity.findViewById(R.id.defi_abmelden_button).performClick();
        settle();
        // The form is a DialogFragment found by its tag; its dialog is what the tests fill in and
        // click.
        Dialog form = ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("fragment_defi_abmelden")).getDialog();
        assertTrue(form.isShowing());
        return form;
    }

    /**
     * Sets the text directly; no key events or focus changes take place.
     */
    private static void type(Dialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Reads the newest alert and dismisses it. getLatestAlertDialog keeps returning the last
     * alert, so if a click shows no new one, the isShowing check fails instead of returning old
     * text.
     */
    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    /**
     * Linear search of all markers for one whose data is a MarkerInfoData with id 4001; returns
     * null while it is absent, which the callers' wait polls on.
     */
    private static Marker marker(GoogleMap map) {
        for (Marker m : map.getMarkers()) {
            if (m.getData() instanceof MarkerInfoData && ((MarkerInfoData) m.getData()).getId() == 4001) {
                return m;
            }
        }
        return null;
    }
}
