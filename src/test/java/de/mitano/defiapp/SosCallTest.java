/*
 * Walks the emergency flow of the main screen. The floating button opens a first dialog, its
 * "Notruf wählen" button opens the SOS dialog, and one option there opens a MaterialDialog that
 * starts the call. Records built by defi are handed to startWith from SosTest. Each test checks
 * the started intents: the dialled number, the navigation link and the return to MainActivity
 * after the call. Call states are set on the shadow of the activity's TelephonyManager to drive
 * what happens during and after the call.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.junit.Test;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.mitano.defiapp.activities.MainActivity;

/** SOS from the emergency button: the dialogs before the call, the number to dial, the call itself. */
public class SosCallTest extends SosTest {

    /** A defibrillator next to the own position, always open, in a state without holidays. */
    static String defi(String land, String vorwahl, String helpers) {
        // Only the ld, lv and hl elements vary. The foreign test passes AT and 43, and helpers is
        // inserted as raw XML, for example one h element or nothing.
        return "<l i=\"7001\"><i>Defi Spandauer Straße</i><bl>TE</bl><ld>" + land + "</ld><lv>" + vorwahl + "</lv>"
                + "<y>52.5188</y><x>13.4083</x><s>Spandauer Straße</s><h>2</h><p>10178</p><o>Berlin</o>"
                + "<wb>2099-12-31</wb><wp>2099-12-31</wp><n>3023125100</n><nn>1234</nn><ns>3023125113</ns>"
                + "<hl>" + helpers + "</hl></l>";
    }

    /** Emergency button, "Notruf wählen" in the first dialog, then the given option of the SOS dialog. */
    private MaterialDialog sosOption(MainActivity activity, int option) {
        // Each of the three steps waits until the next dialog is showing and holds the expected
        // view before clicking, since it need not exist right after the previous click.
        activity.findViewById(R.id.notrufFab).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button_before) != null));
        latestDialog().findViewById(R.id.notruf_button_before).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(option) != null));
        latestDialog().findViewById(option).performClick();
        assertTrue(waitFor(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()));
        return (MaterialDialog) latestDialog();
    }

    /**
     * Joins all texts of the dialog in view order with " | ", so one assertion can pin the whole
     * content and its order.
     */
    private static String text(Dialog dialog) {
        return String.join(" | ", texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void plainCallDialsTheEmergencyNumberAndBringsTheAppBackAfterTheCall() throws IOException {
        MainActivity activity = startWith(false, defi("DE", "030", "<h>03023125201</h>"));
        activity.findViewById(R.id.notrufFab).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button_before) != null));
        assertEquals("Liegt ein Notfall vor? | Notruf 112 wählen | Notruf wählen | Defibrillator auf der Karte zeigen | Schließen", text(latestDialog()));
        latestDialog().findViewById(R.id.notruf_button_before).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button) != null));
        // With a helper in the record, the SOS dialog lists the helper alarm option; the test
        // without a defibrillator shows it absent.
        assertEquals("Notfall | Starten | Notruf wählen und Helfer alarmieren | Starten | Notruf 112 wählen | Starten | Notruf mit Standortübermittlung"
                + " | Starten | Ich kann nicht sprechen | Zurück | Abbrechen", text(latestDialog()));
        latestDialog().findViewById(R.id.notruf_button).performClick();
        assertTrue(waitFor(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()));
        MaterialDialog callDialog = (MaterialDialog) latestDialog();
        // The dialog's text is passed as the failure message, so a mismatch shows what was on
        // screen.
        assertTrue(text(callDialog), text(callDialog).startsWith("Notruf wählen | Achtung: Der Anruf wird sofort gestartet."));

        callDialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // For this DE record the plain call goes to 112; the foreign test shows a non-DE record
        // dialling its own number instead.
        assertEquals("tel:112", call.getDataString());

        TelephonyManager phone = activity.getTelephonyManager();
        // Going off hook starts nothing. Only the change back to idle starts MainActivity again,
        // with KEY_NOTRUF_DONE set to true.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent back = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(MainActivity.Companion.getKEY_NOTRUF_DONE(), false));
    }

    @Test
    public void callDialogCallsWithSpeakerOrCancelsOrGoesToTheNavigation() throws IOException {
        // The three parts share one activity: speaker call, cancel, then navigation. Every intent
        // a part starts is read off, so the next read sees only new ones.
        MainActivity activity = startWith(false, defi("DE", "030", ""));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager phone = activity.getTelephonyManager();

        // "Ja, mit Lautsprecher": the call with the speaker on while it lasts.
        sosOption(activity, R.id.notruf_button).getActionButton(DialogAction.NEGATIVE).performClick();
        settle();
        // The speaker variant still dials 112. Speakerphone and MODE_IN_CALL are switched on once
        // the call goes off hook, and on idle the speakerphone is off again and the mode is
        // MODE_NORMAL.
        assertEquals("tel:112", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Discards the MainActivity restart that the idle state triggers, so the cancel check
        // below finds nothing queued.
        shadowOf(activity.getApplication()).getNextStartedActivity();

        // "Abbrechen": no call.
        sosOption(activity, R.id.notruf_button).getActionButton(DialogAction.NEUTRAL).performClick();
        settle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // Navigation from the info panel offers the call first; "Direkt zur Navigation" skips it.
        activity.findViewById(R.id.navibutton).performClick();
        assertTrue(waitFor(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()));
        MaterialDialog beforeNavigation = (MaterialDialog) latestDialog();
        assertTrue(text(beforeNavigation), text(beforeNavigation).contains("Vor der Navigation den Notruf wählen?"));
        // NEUTRAL here skips the call and starts the map link straight away.
        beforeNavigation.getActionButton(DialogAction.NEUTRAL).performClick();
        settle();
        Intent navigation = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // daddr holds the y and x of the record built by defi.
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("http://maps.google.com/maps?saddr=52.5186,13.4081&daddr=52.5188,13.4083"));
    }

    @Test
    public void foreignDefibrillatorDialsItsOwnNumberWithCountryCode() throws IOException {
        // For land AT and vorwahl 43 the expected number is +431234: a plus sign, the 43, then the
        // record's nn value 1234.
        MainActivity activity = startWith(false, defi("AT", "43", ""));
        sosOption(activity, R.id.notruf_button).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("tel:+431234", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutPositionOrDefibrillator112IsOffered() {
        acceptDisclaimer();
        // Launched without startWith and so without any record; the call option still dials 112.
        MainActivity activity = launch().get();
        sosOption(activity, R.id.notruf_button).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("tel:112", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutDefibrillatorTheSearchIsRetriedThen112IsOffered() throws IOException {
        // startWith gets no record, so the search for a nearby defibrillator finds nothing.
        MainActivity activity = startWith(false);
        activity.findViewById(R.id.notrufFab).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button_before) != null));
        latestDialog().findViewById(R.id.notruf_button_before).performClick();
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button) != null));
        // No defibrillator, so no helpers to alert.
        assertFalse(text(latestDialog()), text(latestDialog()).contains("Helfer alarmieren"));
        latestDialog().findViewById(R.id.notruf_button).performClick();
        assertTrue(waitFor(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()));
        // By the time the call dialog shows, the retry counter has reached its maximum, so the
        // search ran until it gave up before 112 is offered.
        assertEquals(activity.getMaxTrysNextDefi(), activity.getTrysNextDefi());
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("tel:112", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
