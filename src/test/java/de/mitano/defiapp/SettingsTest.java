/*
 * Opens the settings screen inside the launched main activity and checks what its entries do. They
 * open a mail chooser, show the imprint, licence and disclaimer dialogs, unlock the fax options
 * with a code, and change the emergency button title and the location updates of the map screen.
 * openSettings reaches the PreferenceFragment through the drawer. clickPreference clicks an entry
 * through its list row, so the fragment's own click handling runs. Flags are read from the default
 * SharedPreferences, the same store one test fills before launch.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;

import org.junit.Test;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.dialogs.HaftungsausschlussDialog;
import de.mitano.defiapp.fragments.SettingsFragment;

public class SettingsTest extends AppTest {

    /**
     * Every entry is clicked on the same fragment; each dialog is closed before the next click so
     * that latestDialog returns the new one.
     */
    @Test
    public void moreEntriesOfferMailImprintLicencesAndDisclaimer() {
        acceptDisclaimer();
        MainActivity a = launch().get();
        PreferenceFragment settings = openSettings(a);
        // Drains the activities started during launch and navigation, so the next read returns
        // only what the feedback entry starts.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // earlier starts are not what this test looks at
        }

        clickPreference(settings, R.string.feedback);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("E-Mail-Programm wählen", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail intent itself travels inside the chooser's EXTRA_INTENT; the chooser adds the
        // title.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:feedback@defiapp.example", mail.getDataString());
        assertEquals("DefiApp Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        clickPreference(settings, R.string.impressum_key);
        MaterialDialog imprint = (MaterialDialog) latestDialog();
        assertTrue(texts(imprint.getWindow().getDecorView()).containsAll(
                Arrays.asList("Impressum", "DefiApp\n\nKontakt: feedback@defiapp.example")));
        imprint.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(imprint.isShowing());

        clickPreference(settings, R.string.third_libraries_key);
        Dialog licences = latestDialog();
        assertTrue(licences.isShowing());
        assertEquals("Open-Source-Lizenzen", shadowOf(licences).getTitle().toString());
        // The licence text is loaded into a WebView as an HTML string, so the check reads that
        // string rather than rendered text.
        String html = shadowOf(find(licences.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Otto") && html.contains("Picasso") && html.contains("LicensesDialog"));
        licences.dismiss();

        // declining the disclaimer withdraws the consent and sends the user home; accepting restores it
        clickPreference(settings, R.string.disclaimer_key);
        MaterialDialog disclaimer = (MaterialDialog) latestDialog();
        assertTrue(texts(disclaimer.getWindow().getDecorView()).contains("Haftungsausschluss"));
        disclaimer.getActionButton(DialogAction.NEGATIVE).performClick();
        // The default is the opposite of the expected value, so a missing key fails just like a
        // wrong one; the check after accepting does the same the other way round.
        assertFalse(prefs().getBoolean(HaftungsausschlussDialog.Companion.getPREFERENCE_KEY_DISCLAIMER_ACCEPTED(), true));
        // Declining also starts an intent with the home category.
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        clickPreference(settings, R.string.disclaimer_key);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs().getBoolean(HaftungsausschlussDialog.Companion.getPREFERENCE_KEY_DISCLAIMER_ACCEPTED(), false));
    }

    /**
     * The fax entry starts disabled. A wrong code leaves the entry and the stored flag unchanged,
     * the snackbar's retry opens a fresh code dialog, and the right code enables both.
     */
    @Test
    public void onlyTheDeafModeCodeUnlocksTheFaxSettings() {
        acceptDisclaimer();
        MainActivity a = launch().get();
        PreferenceFragment settings = openSettings(a);
        Preference fax = settings.findPreference(a.getString(R.string.activate_fax_key));
        assertFalse(fax.isEnabled());

        enterCode(settings, "111");
        assertTrue(screen(a).contains("Der Freischaltcode ist falsch."));
        assertFalse(fax.isEnabled());
        // With default false, this check passes both when the flag was never written and when it
        // was stored as false.
        assertFalse(prefs().getBoolean(SettingsFragment.Companion.getSHARED_PREFS_GEHOERLOS_ACTIVE(), false));

        // the snackbar's retry action asks again
        Dialog first = latestDialog();
        // The retry button is found by its exact label, searching the activity's whole view tree.
        find(a.getWindow().getDecorView(), "Wiederholen").performClick();
        settle();
        MaterialDialog again = (MaterialDialog) latestDialog();
        // Identity comparison: the retry must build a new dialog, not bring back the first one.
        assertTrue(again != first && again.isShowing());
        ((EditText) again.getCustomView()).setText("112");
        again.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(screen(a).contains("Die Notfax-Einstellungen für Gehörlose sind freigeschaltet."));
        assertTrue(fax.isEnabled());
        assertTrue(prefs().getBoolean(SettingsFragment.Companion.getSHARED_PREFS_GEHOERLOS_ACTIVE(), false));
        // Unlocking sets only SHARED_PREFS_GEHOERLOS_ACTIVE; SHARED_PREFS_ROTKREUZPREF_ACTIVE
        // stays false.
        assertFalse(prefs().getBoolean(SettingsFragment.Companion.getSHARED_PREFS_ROTKREUZPREF_ACTIVE(), false));
    }

    /**
     * The flag and the text are stored before launch so the activity starts with the fax settings
     * unlocked; each click on the fax entry then toggles the floating button's title.
     */
    @Test
    public void changedPreferencesReachTheMapScreen() {
        acceptDisclaimer();
        prefs().edit().putBoolean(SettingsFragment.Companion.getSHARED_PREFS_GEHOERLOS_ACTIVE(), true)
                .putString(context().getString(R.string.mp_gehoerlos_key), "Ich bin gehörlos").commit();
        MainActivity a = launch().get();
        FloatingActionButton notruf = a.findViewById(R.id.notrufFab);
        assertEquals("Notruf starten", notruf.getTitle());
        PreferenceFragment settings = openSettings(a);

        clickPreference(settings, R.string.activate_fax_key);
        assertEquals("Notfax senden", notruf.getTitle());
        clickPreference(settings, R.string.activate_fax_key);
        assertEquals("Notruf starten", notruf.getTitle());

        // switching the own position off stops the location updates, switching it on starts them again
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's LocationManager shadow lists the registered listeners. An empty list shows
        // the updates were removed, and a non-empty one shows they were requested again.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        clickPreference(settings, R.string.mp_show_mylocation);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        clickPreference(settings, R.string.mp_show_mylocation);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Opens the code dialog from the key_more_settings entry, types into its custom EditText and
     * confirms; settle lets the result appear before the caller checks it.
     */
    private void enterCode(PreferenceFragment settings, String code) {
        clickPreference(settings, R.string.key_more_settings);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Freischaltcode eingeben"));
        ((EditText) dialog.getCustomView()).setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /**
     * The title check confirms the drawer opened the settings before the fragment in
     * fragment_container is cast.
     */
    private PreferenceFragment openSettings(MainActivity a) {
        drawerItem(a, 4);
        assertEquals("Einstellungen", a.getTitle().toString());
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * Depth-first search, parent before children, for the first TextView whose whole text equals
     * the given one; buttons match too, being TextViews. Returns null when nothing matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the row by comparing adapter items with the preference by identity, then clicks it
     * through the ListView, which takes the same path as a user tap. A preference missing from the
     * adapter, including null from an unknown key, ends in an AssertionError.
     */
    private void clickPreference(PreferenceFragment fragment, int keyRes) {
        Preference pref = fragment.findPreference(fragment.getString(keyRes));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("not on screen: " + pref);
    }

}
