/*
 * Checks what a start shows before and after the disclaimer. On first start the disclaimer dialog
 * sits over the map. Declining sends the user to the home screen and keeps the disclaimer for the
 * next start. Accepting stores that choice and opens the drawer and FAB menu once. A device
 * without telephony has no emergency-call entry. Screens are compared as text joined with " | ". A
 * second launch() after leave() stands for the next start, read against the stored preferences.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionsMenu;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.dialogs.HaftungsausschlussDialog;
import de.mitano.defiapp.fragments.DefibrillatorMapFragment;

/**
 * Unlike the panel and holiday tests, nothing here calls acceptDisclaimer, so a launch shows the
 * disclaimer until a test accepts it.
 */
public class LaunchTest extends AppTest {

    /**
     * The drawer's entries in order; tests check them as the end of the screen text once the
     * drawer is open.
     */
    private static final String DRAWER = "Karte | Benutzerprofil | Einstellungen | Video | Defibrillator anmelden";

    @Test
    public void firstStartShowsTheDisclaimerOverTheMap() {
        MainActivity activity = launch().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof DefiApplication);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Exactly one dialog has been shown, so nothing else appears alongside the disclaimer.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        String text = String.join(" | ", texts(dialog.getWindow().getDecorView()));
        assertTrue(text, text.startsWith("Haftungsausschluss | Die DefiApp zeigt Standorte"));
        assertTrue(text, text.endsWith(" | Nicht akzeptieren | Akzeptieren"));

        // under it the map with the see-through toolbar as the bar, the FAB menu (closed) and the closed drawer
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof DefibrillatorMapFragment);
        // The title display flag is off, so the toolbar shows no title text.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertFalse(((FloatingActionsMenu) activity.findViewById(R.id.menuFab)).isExpanded());
        // With the drawer closed, only the two FAB entries show as text.
        assertEquals("Notruf starten | Nächster Defibrillator", screen(activity));

        // the toolbar's navigation button opens the drawer with its entries
        navigationButton(activity).performClick();
        settle();
        assertTrue(screen(activity), screen(activity).endsWith(DRAWER));
    }

    @Test
    public void declineSendsTheUserHomeAndTheDisclaimerReturnsNextTime() {
        MainActivity activity = launch().get();
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        settle();

        // Declining starts the home screen, i.e. an ACTION_MAIN intent with the home category.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(disclaimerAccepted());
        // nothing of the accepted part ran: no first-run drawer or FAB menu
        assertFalse(screen(activity).contains("Benutzerprofil"));
        assertFalse(((FloatingActionsMenu) activity.findViewById(R.id.menuFab)).isExpanded());

        leave();
        launch().get();
        // Nothing was stored when declining, so the fresh launch shows the disclaimer again.
        assertTrue(disclaimerShowing());
    }

    @Test
    public void acceptStoresItAndTheFirstRunShowsDrawerAndFabMenuOnce() {
        MainActivity activity = launch().get();
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        assertTrue(disclaimerAccepted());
        // Accepting starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(screen(activity), screen(activity).endsWith(DRAWER));
        assertTrue(((FloatingActionsMenu) activity.findViewById(R.id.menuFab)).isExpanded());

        // back closes the open drawer first and keeps the app
        activity.onBackPressed();
        assertFalse(screen(activity).contains("Benutzerprofil"));
        assertFalse(activity.isFinishing());

        // next start: no disclaimer, no drawer, FAB menu closed
        leave();
        MainActivity next = launch().get();
        assertFalse(disclaimerShowing());
        assertFalse(screen(next).contains("Benutzerprofil"));
        assertFalse(((FloatingActionsMenu) next.findViewById(R.id.menuFab)).isExpanded());
    }

    @Test
    public void aPhoneWithoutTelephonyStartsWithoutTheEmergencyCallEntry() {
        // Phone type NONE means the device cannot place calls.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony, only the FAB's nearest-defibrillator entry remains.
        assertEquals("Nächster Defibrillator", screen(launch().get()));
    }

    private static boolean disclaimerShowing() {
        // Looks through every dialog shown so far for one still showing that has the disclaimer
        // heading.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains("Haftungsausschluss")) {
                return true;
            }
        }
        return false;
    }

    private boolean disclaimerAccepted() {
        // Reads the stored acceptance flag under the dialog's own key, with false when it was
        // never written.
        return PreferenceManager.getDefaultSharedPreferences(context())
                .getBoolean(HaftungsausschlussDialog.Companion.getPREFERENCE_KEY_DISCLAIMER_ACCEPTED(), false);
    }

    private static View navigationButton(MainActivity activity) {
        // The toolbar's navigation button is found as its first ImageButton child. If there is
        // none, the test fails with an AssertionError naming the cause.
        ViewGroup toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button in the toolbar");
    }
}
