/*
 * Drives the emergency flow of the main screen through its dialogs and checks what leaves the app:
 * helper SMS posts and fax posts as StubServer records them, plus the native SMS as Robolectric's
 * SmsManager shadow records it. Each test starts the app through SosTest.startWith with one
 * record, then uses sosWithHomeAddress or faxDialog to reach the sending step. Hearing mode has a
 * dialog before the options; deaf mode goes straight to them and then to the fax dialog.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.mitano.defiapp.activities.MainActivity;
import stubserver.StubServer;

/** SOS messages: the SMS to the helpers of the defibrillator, and deaf mode's fax and SMS through the fax dialog. */
public class SosSmsTest extends SosTest {

    /**
     * Two helper numbers, so the helper tests wait for exactly two SMS posts, in this order.
     */
    private static final String HELPERS = "<h>03023125201</h><h>03023125202</h>";

    /** A defibrillator with these helpers next to the own position, always open, in a state without holidays. */
    private static String defi(String helpers) {
        // The helpers are spliced into <hl> unchanged, so an empty string leaves an empty helper
        // list. The deaf-mode test expects <n>, <nn> and <ns> back as fax number, call number and
        // SMS target, each with a leading 0.
        return "<l i=\"7001\"><i>Defi Spandauer Straße</i><bl>TE</bl><ld>DE</ld><lv>030</lv>"
                + "<y>52.5188</y><x>13.4083</x><s>Spandauer Straße</s><h>2</h><p>10178</p><o>Berlin</o>"
                + "<wb>2099-12-31</wb><wp>2099-12-31</wp><n>3023125100</n><nn>1234</nn><ns>3023125113</ns>"
                + "<hl>" + helpers + "</hl></l>";
    }

    /** Emergency button, the SOS option (deaf mode has no dialog before), then the home address. */
    private void sosWithHomeAddress(MainActivity activity, boolean deaf, int option) {
        activity.findViewById(R.id.notrufFab).performClick();
        // Only hearing mode shows the dialog with notruf_button_before first; clicking in deaf
        // mode would wait for a view that never appears.
        if (!deaf) {
            assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button_before) != null));
            latestDialog().findViewById(R.id.notruf_button_before).performClick();
        }
        // Each click opens a new dialog, so the wait polls latestDialog until the wanted view
        // exists rather than reading the old one.
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(option) != null));
        latestDialog().findViewById(option).performClick();
        // Child 1 of the address list is the entry the tests treat as the home address from the
        // profile.
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.sos_adresses_view) != null));
        ((ViewGroup) latestDialog().findViewById(R.id.sos_adresses_view)).getChildAt(1).findViewById(R.id.sos_item_button).performClick();
    }

    private boolean dialogShown(String title) {
        // The instanceof check also guards the cast; only a showing MaterialDialog whose window
        // has the title text counts.
        return latestDialog() instanceof MaterialDialog && latestDialog().isShowing()
                && texts(latestDialog().getWindow().getDecorView()).contains(title);
    }

    /** The emergency fax dialog of deaf mode, reached through the SOS option. */
    private MaterialDialog faxDialog(MainActivity activity, int option) {
        // Deaf mode is passed, so no pre-dialog is clicked on the way.
        sosWithHomeAddress(activity, true, option);
        assertTrue(waitFor(() -> dialogShown("Notfallfax")));
        return (MaterialDialog) latestDialog();
    }

    private static List<String> numbers(List<Map<String, String>> sms) {
        // Keeps the order in which StubServer received the posts.
        return sms.stream().map(m -> m.get("number")).collect(Collectors.toList());
    }

    @Test
    public void helperSmsAlertsTheHelpersThenOffersTheCall() throws IOException {
        // Hearing mode with two helpers.
        MainActivity activity = startWith(false, defi(HELPERS));
        sosWithHomeAddress(activity, false, R.id.notruf_helfer_button);

        assertTrue(waitFor(() -> StubServer.received("sms").size() == 2));
        List<Map<String, String>> sms = StubServer.received("sms");
        assertEquals(List.of("03023125201", "03023125202"), numbers(sms));
        // Built from the profile filled in SosTest: street and number, postcode and city, and
        // 3023125999 with +49 in front.
        assertEquals("Hilfe, ich brauche einen Defibrillator! Name: Erika Muster, Adresse: Rathausstraße 15, 10178 Berlin, Telefon: +49 3023125999",
                sms.get(0).get("message"));
        // The id comes from the i attribute of the record, 7001.
        assertEquals("7001", sms.get(0).get("defiid"));
        assertEquals("https", StubServer.scheme("messaging.example/index.php"));
        // Once the helpers are alerted, the dialog to call the emergency number follows.
        assertTrue(waitFor(() -> dialogShown("Notruf wählen")));
    }

    @Test
    public void deafModeSendsTheFaxAndTheNativeSmsFromTheFaxDialog() throws IOException {
        MainActivity activity = startWith(true, defi(""));
        MaterialDialog dialog = faxDialog(activity, R.id.notruf_button);
        // The address field is prefilled from the home profile.
        assertEquals("Rathausstraße 15, 10178 Berlin", ((EditText) dialog.findViewById(R.id.adress_edittext)).getText().toString());
        // Ticking the ambulance box adds "Brauche: Rettungsdienst" to the preview text.
        dialog.findViewById(R.id.cbRettungsdienst).performClick();
        String text = ((TextView) dialog.findViewById(R.id.toSendTextLbl)).getText().toString();
        assertTrue(text, text.startsWith("Ich bin gehörlos. Name: Erika Muster, Adresse: Rathausstraße 15, 10178 Berlin, Brauche: Rettungsdienst"));
        assertTrue(text, text.endsWith("Meine Telefonnummer: +49 3023125999"));
        // no situation checked: no Situation part and no stray separators
        assertFalse(text, text.contains("Situation") || text.contains(",,"));
        // The positive button sends the exact preview text both as fax and as native SMS.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(waitFor(() -> StubServer.received("fax").size() == 1));
        Map<String, String> fax = StubServer.received("fax").get(0);
        // <n>3023125100</n> is expected back as 03023125100, and <nn>1234</nn> as 01234.
        assertEquals("03023125100", fax.get("faxno"));
        assertEquals("01234", fax.get("callno"));
        assertEquals("1", fax.get("gehoerlos"));
        assertEquals(text, fax.get("message"));
        // The native SMS does not go through StubServer; only the shadow of SmsManager records it.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("03023125113", sms.getDestinationAddress());
        assertEquals(text, sms.getText());
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(dialogShown("Notruf wählen"));
        // The record has no helpers, so no helper SMS is posted in deaf mode.
        assertTrue(StubServer.received("sms").isEmpty());
    }

    @Test
    public void deafModeHelperAlertFollowsTheFax() throws IOException {
        MainActivity activity = startWith(true, defi(HELPERS));
        faxDialog(activity, R.id.notruf_helfer_button).getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(waitFor(() -> StubServer.received("sms").size() == 2));
        assertEquals(1, StubServer.received("fax").size());
        // In deaf mode the helper text carries the deaf phrase from the preference set in SosTest,
        // placed before the name.
        assertEquals("Hilfe, ich brauche einen Defibrillator! Ich bin gehörlos. Name: Erika Muster, Adresse: Rathausstraße 15, 10178 Berlin, Telefon: +49 3023125999",
                StubServer.received("sms").get(0).get("message"));
        settle();
        // Unlike hearing mode, no call dialog follows the helper alert.
        assertFalse(dialogShown("Notruf wählen"));
    }

    @Test
    public void faxDialogSendsNoMoreThan160Characters() throws IOException {
        MainActivity activity = startWith(true, defi(""));
        MaterialDialog dialog = faxDialog(activity, R.id.notruf_button);
        EditText name = dialog.findViewById(R.id.name_edittext);
        TextView text = dialog.findViewById(R.id.toSendTextLbl);

        name.setText("Erika Muster-Mustermann von und zu Rathausstraße, geborene Beispielhafte-Musterfrau aus Berlin");
        // The preview is read right after setText with no settle, so it updates as the name
        // changes, and a text over 160 characters disables sending.
        assertTrue(text.getText().length() > 160);
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        // A short name brings the text back to 160 characters or fewer and enables the button
        // again.
        name.setText("Erika Muster");
        assertTrue(text.getText().length() <= 160);
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
    }
}
