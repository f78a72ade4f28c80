/*
 * Checks MainActivity state that must outlive a recreation or that arrives from outside the
 * screen. It covers the fragment picked in the drawer after a recreate, the emergency button's
 * nearest-defibrillator lookup after a recreate, and the handling of the Play Services recovery
 * result. Each test settles the main looper and any started services after its action and only
 * then asserts.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.nispok.snackbar.SnackbarManager;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.fragments.ProfileFragment;
import de.mitano.defiapp.manager.GoogleApiManager;

/**
 * MainActivity's own state: the screen shown survives a recreation, the SOS flows look at the map shown after
 * it, and Play Services' recovery result.
 */
public class ActivityStateTest extends SosTest {

    @Test
    public void theShownScreenSurvivesRecreation() {
        acceptDisclaimer();
        ActivityController<MainActivity> controller = launch();
        // Position 2 counts dividers; the assertion below expects it to open the profile screen.
        drawerItem(controller.get(), 2);
        controller.recreate();
        settle();
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
    }

    @Test
    public void afterRecreationOnTheMapTheSosFlowFindsTheNearestDefibrillator() throws IOException {
        startWith(false, SosCallTest.defi("DE", "030", "<h>03023125201</h>"));
        controller.recreate();
        settle();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.notrufFab).performClick();
        // Polled because the lookup posts its result back from background work; waiting for the
        // button view shows the dialog's content is built, not only that the dialog is showing.
        assertTrue(waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.notruf_button_before) != null));
        assertEquals(7001, activity.getDefiNext().getDefiId());
    }

    @Test
    public void playServicesRecoveryResultStartsTheLocationDetection() {
        acceptDisclaimer();
        MainActivity activity = launch().get();
        // onActivityResult is protected, so it is invoked by reflection with the recovery request
        // code the manager exposes, RESULT_OK and a null data intent.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, GoogleApiManager.Companion.getREQUEST_CODE_RECOVER_PLAY_SERVICES()),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(android.content.Intent.class, null));
        settle();
        assertEquals(activity.getString(R.string.position_detection_started),
                SnackbarManager.getCurrentSnackbar().getText().toString());
    }

}
