/*
 * Covers the two SOS options that send a fax before or instead of a call. sosOption ends at the
 * address dialog and choose taps one of its rows. Each test then reads the fax request from the
 * stub server, the latest toast, and whether the call dialog follows. Location transmission offers
 * the call after a delivered fax, while "cannot speak" never does, and a missing fax number stops
 * the request before it reaches the server. StreetGeocoder replaces the platform geocoder only in
 * the test that names it in @Config.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.afollestad.materialdialogs.MaterialDialog;

import de.mitano.defiapp.activities.MainActivity;
import stubserver.StubServer;

/** The SOS faxes sent for the user: location transmission and "cannot speak", with the address chosen in the app. */
public class SosFaxTest extends SosTest {

    /** The phone's geocoder knows the street at the own position. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Ignores its arguments and returns one German address, whatever the position or
         * maxResults.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Spandauer Straße 2, 10178 Berlin");
            return Collections.singletonList(address);
        }
    }

    /** A defibrillator with this fax number next to the own position, always open, in a state without holidays. */
    private static String defi(String fax) {
        // The fax argument lands in the n element; the refused test passes an empty string.
        return "<l i=\"7001\"><i>Defi Spandauer Straße</i><bl>TE</bl><ld>DE</ld><lv>030</lv>"
                + "<y>52.5188</y><x>13.4083</x><s>Spandauer Straße</s><h>2</h><p>10178</p><o>Berlin</o>"
                + "<wb>2099-12-31</wb><wp>2099-12-31</wp><n>" + fax + "</n><nn>1234</nn><ns>3023125113</ns>"
                + "</l>";
    }

    /** Emergency button, "Notruf wählen" in the first dialog, the SOS option, then the address dialog. */
    private Dialog sosOption(MainActivity activity, int option) {
        activity.findViewById(R.id.notrufFab).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button_before) != null));
        latestDialog().findViewById(R.id.notruf_button_before).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(option) != null));
        latestDialog().findViewById(option).performClick();
        // Stops at the address dialog, recognised by its sos_adresses_view list, and returns it
        // without choosing a row.
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.sos_adresses_view) != null));
        return latestDialog();
    }

    /** Taps "Wählen" of a row: 0 is "Standort ermitteln", 1 the home address of the profile. */
    private void choose(Dialog addresses, int row) {
        ((ViewGroup) addresses.findViewById(R.id.sos_adresses_view)).getChildAt(row).findViewById(R.id.sos_item_button).performClick();
        // Lets the follow-up of the chosen row, a dialog or a request, start before the caller
        // looks.
        settle();
    }

    /**
     * The call dialog is told apart from the address and fax dialogs by the "Notruf wählen" text.
     */
    private boolean callDialogShown() {
        return latestDialog() instanceof MaterialDialog && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains("Notruf wählen");
    }

    @Test
    public void locationTransmissionFaxesTheHomeAddressThenOffersTheCall() throws IOException {
        MainActivity activity = startWith(false, defi("3023125100"));
        Dialog addresses = sosOption(activity, R.id.notruf_location_button);
        // The exact list of texts, in order, shows two rows: the own location first, home second.
        assertEquals(List.of("Wo befindet sich der Notfall?", "Wählen", "Standort ermitteln", "Wählen", "Zuhause", "Zurück", "Abbrechen"),
                texts(addresses.getWindow().getDecorView()));
        // Row 1 sends the home address at once, with no extra dialog.
        choose(addresses, 1);

        assertTrue(waitFor(() -> StubServer.received("fax").size() == 1));
        Map<String, String> fax = StubServer.received("fax").get(0);
        // faxno is the record's n value with a leading 0, and gehoerlos is 0 for this option. The
        // message joins name, home address and phone with +49, while phoneno and countrycode carry
        // the same phone split into two parts.
        assertEquals("03023125100", fax.get("faxno"));
        assertEquals("0", fax.get("gehoerlos"));
        assertEquals("Name: Erika Muster, Standort: Rathausstraße 15, 10178 Berlin, Meine Telefonnummer: +49 3023125999", fax.get("message"));
        assertEquals("3023125999", fax.get("phoneno"));
        assertEquals("49", fax.get("countrycode"));
        assertEquals("https", StubServer.scheme("sms.rescue-app.example/fax.php"));
        // After a delivered fax the call dialog opens, the success toast shows and the address
        // dialog is closed.
        assertTrue(waitFor(this::callDialogShown));
        assertEquals("Die Nachricht wurde zugestellt.", ShadowToast.getTextOfLatestToast());
        assertFalse(addresses.isShowing());
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void cannotSpeakFaxesTheGeolocatedAddressWithTheCallNumberAndNoCall() throws IOException {
        MainActivity activity = startWith(false, defi("3023125100"));
        // Row 0 asks the geocoder and opens a dialog with the address in an editable field.
        choose(sosOption(activity, R.id.notruf_nospeak_button), 0);
        Dialog geo = latestDialog();
        EditText address = geo.findViewById(R.id.address_edittext);
        // The prefilled text is the geocoder's single line followed by a line break.
        assertEquals("Spandauer Straße 2, 10178 Berlin\n", address.getText().toString());

        // An empty address is not sent.
        address.setText("");
        geo.findViewById(R.id.send_button).performClick();
        settle();
        // The empty address is rejected in a separate dialog. It is dismissed so that the later
        // latestDialog checks see what follows instead of this one.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Bitte geben Sie eine Adresse ein."));
        latestDialog().dismiss();
        assertTrue(StubServer.received("fax").isEmpty());

        address.setText("Spandauer Straße 2, 10178 Berlin");
        geo.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> StubServer.received("fax").size() == 1));
        Map<String, String> fax = StubServer.received("fax").get(0);
        // This option sends gehoerlos 1 and adds callno, the record's nn value with a leading 0;
        // the typed address replaces the geocoded one in the message.
        assertEquals("1", fax.get("gehoerlos"));
        assertEquals("01234", fax.get("callno"));
        assertEquals("Name: Erika Muster, Standort: Spandauer Straße 2, 10178 Berlin, Meine Telefonnummer: +49 3023125999", fax.get("message"));
        settle();
        // settle runs first, so a call dialog opened after the fax would be seen; none may appear.
        assertFalse(callDialogShown());
    }

    @Test
    public void withoutPositionTheTypedAddressGoesOnWithoutDefibrillator() {
        acceptDisclaimer();
        MainActivity activity = launch().get();
        // Row 0 leads to the address dialog even without a position, and the address is typed by
        // hand.
        choose(sosOption(activity, R.id.notruf_location_button), 0);
        Dialog geo = latestDialog();
        ((EditText) geo.findViewById(R.id.address_edittext)).setText("Spandauer Straße 2, 10178 Berlin");
        geo.findViewById(R.id.send_button).performClick();
        // no defibrillator, so no fax number: the fax is refused as for a defibrillator without one
        assertTrue(waitFor(() -> activity.getString(R.string.error_while_sending_sms_retry).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(callDialogShown());
    }

    @Test
    public void faxRefusedByTheServerIsReportedAndNoCallFollows() throws IOException {
        // An empty n element leaves the record without a fax number.
        MainActivity activity = startWith(false, defi(""));
        choose(sosOption(activity, R.id.notruf_location_button), 1);
        assertTrue(waitFor(() -> activity.getString(R.string.error_while_sending_sms_retry).equals(ShadowToast.getTextOfLatestToast())));
        // The refusal happens before any request reaches the stub server, and no call dialog
        // follows.
        assertTrue(StubServer.received("fax").isEmpty());
        assertFalse(callDialogShown());
    }
}
