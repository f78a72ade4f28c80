/*
 * Robolectric tests of registering a new defibrillator from the drawer's last item. A Geocoder
 * shadow returns whatever addresses a test sets, so with a fix the form can fill street, number,
 * zip code, city and coordinates from the own position. The first test fills in the rest, sends
 * the form, and checks the parameters the stub server received for changeRequest. The second test
 * has no fix and leaves the name empty; it checks that the form stays open and nothing is sent.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;

import de.mitano.defiapp.activities.MainActivity;
import stubserver.StubServer;

/** Job 9: registering a defibrillator from the drawer. */
@Config(shadows = RegisterDefiTest.GeocoderAnswer.class)
public class RegisterDefiTest extends AppTest {

    /** The phone's geocoding service: answers every position with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Static so a test can set it before the app asks; it starts empty, which gives no
         * address.
         */
        static List<Address> addresses = List.of();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoding service as present on the device.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and returns at most maxResults of the set addresses; taking
            // the smaller of maxResults and the list size keeps subList within range.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }

        @Resetter
        public static void reset() {
            addresses = List.of();
        }
    }

    @Before
    public void setUp() {
        acceptDisclaimer();
        // Empties what the stub server recorded, since both tests count changeRequest calls.
        StubServer.clear();
    }

    @Test
    public void registrationTakesTheOwnAddressAndIsSent() {
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Rathausstraße");
        address.setFeatureName("15");
        address.setPostalCode("10178");
        address.setLocality("Berlin");
        address.setLatitude(52.5186);
        address.setLongitude(13.4081);
        // Set before launch so any lookup made after the fix finds this address.
        GeocoderAnswer.addresses = List.of(address);
        givePosition(BERLIN_LAT, BERLIN_LON);
        MainActivity activity = launch().get();

        Dialog form = openRegistrationForm(activity);
        // With a fix the own-position section is shown, and its button copies the geocoded address
        // into the form.
        assertEquals(View.VISIBLE, form.findViewById(R.id.standort_view).getVisibility());
        form.findViewById(R.id.standort_button).performClick();
        // The thoroughfare goes to the street, the feature name to the house number, and the
        // postal code and locality to zip and city.
        assertEquals("Rathausstraße", text(form, R.id.street_edittext));
        assertEquals("15", text(form, R.id.hnr_edittext));
        assertEquals("10178", text(form, R.id.plz_edittext));
        assertEquals("Berlin", text(form, R.id.ort_edittext));
        // 52.5186 and 13.4081 are here both the own fix and the address's coordinates.
        assertEquals("52.5186", text(form, R.id.breite_edittext));
        assertEquals("13.4081", text(form, R.id.laenge_edittext));
        type(form, R.id.description_edittext, "AED im Foyer");
        type(form, R.id.name_edittext, "Erika Muster");
        type(form, R.id.phone_edittext, "030 23125999");
        form.findViewById(R.id.send_button).performClick();

        // Waits until exactly one changeRequest has reached the stub server.
        assertTrue(waitFor(() -> StubServer.received("changeRequest").size() == 1));
        Map<String, String> sent = StubServer.received("changeRequest").get(0);
        // The request carries anmeldung 1, the description as info, the address, the coordinates,
        // and the contact name and phone.
        assertEquals("1", sent.get("anmeldung"));
        assertEquals("AED im Foyer", sent.get("info"));
        assertEquals("Rathausstraße", sent.get("strasse"));
        assertEquals("15", sent.get("hsnr"));
        assertEquals("10178", sent.get("plz"));
        assertEquals("Berlin", sent.get("ort"));
        assertEquals("52.5186", sent.get("lat"));
        assertEquals("13.4081", sent.get("lon"));
        assertEquals("Erika Muster", sent.get("kontakt_name"));
        assertEquals("030 23125999", sent.get("kontakt_telefon"));
        // After the send the form is closed and a thank-you snackbar follows.
        assertFalse(form.isShowing());
        assertTrue(waitFor(() -> screen(activity).contains("Vielen Dank, die Daten wurden übermittelt.")));
    }

    @Test
    public void withoutPositionThereIsNoOwnAddressAndTheFormIsChecked() {
        Dialog form = openRegistrationForm(launch().get());
        // With no fix given, the own-position section is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.standort_view).getVisibility());
        type(form, R.id.description_edittext, "AED im Foyer");
        type(form, R.id.phone_edittext, "030 23125999");
        form.findViewById(R.id.send_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // Description and phone are filled but the name is not, and the alert reports the missing
        // name.
        assertEquals("Bitte geben Sie Ihren Namen ein.", shadowOf(alert).getMessage().toString());
        settle();
        // After the alert the form is still open and nothing has reached the server.
        assertTrue(form.isShowing());
        assertTrue(StubServer.received("changeRequest").isEmpty());
    }

    /** Taps the drawer's last item (position 8, dividers count) and returns the form on screen. */
    private Dialog openRegistrationForm(MainActivity activity) {
        ListView drawer = drawer(activity);
        // Builds the item's view from the adapter so its label can be checked before the click.
        assertEquals("Defibrillator anmelden", texts(drawer.getAdapter().getView(8, null, drawer)).get(0));
        // performItemClick is given that view, with position and id both set to 8.
        drawer.performItemClick(drawer.getAdapter().getView(8, null, drawer), 8, 8);
        settle();
        // The form is a DialogFragment found by its tag, and the helpers read its Dialog.
        Dialog form = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_defi_anmelden")).getDialog();
        assertTrue(form.isShowing());
        return form;
    }

    private static String text(Dialog form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    private static void type(Dialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
