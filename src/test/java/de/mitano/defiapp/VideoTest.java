/*
 * Checks the instruction video path: drawer entry 6 starts VideoPlayer with the raw video id in
 * the fileRes extra, and the player plays that resource and finishes when it completes. After the
 * first position fix without a profile, a VideoDialog appears under the tag fragment_sos_address.
 * Its buttons either start the player or open the profile page, and both close the dialog.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.dialogs.VideoDialog;
import de.mitano.defiapp.views.VideoPlayer;

public class VideoTest extends AppTest {

    /**
     * Set by each test when launching, so the helper and the test read the same activity.
     */
    private ActivityController<MainActivity> app;

    @Test
    public void drawerEntryPlaysTheVideoUntilItEnds() {
        acceptDisclaimer();
        MainActivity a = (app = launch()).get();
        drawerItem(a, 6);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(R.raw.defi_video, play.getIntExtra("fileRes", 0));

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
        // The player builds an android.resource URI from the package name and the fileRes id.
        assertEquals("android.resource://de.mitano.defiapp/" + R.raw.defi_video, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Completion is fired by hand through the shadow's listener, which makes the player
        // finish.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutProfileTheVideoDialogOffersTheVideo() {
        DialogFragment dialog = videoDialogAfterFirstFix();
        dialog.getDialog().findViewById(R.id.play_button).performClick();
        settle();
        // The dialog fragment is removed before the player starts.
        assertFalse(dialog.isAdded());
        Intent play = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(R.raw.defi_video, play.getIntExtra("fileRes", 0));
    }

    @Test
    public void videoDialogLeadsToTheProfile() {
        DialogFragment dialog = videoDialogAfterFirstFix();
        dialog.getDialog().findViewById(R.id.profile_button).performClick();
        settle();
        assertFalse(dialog.isAdded());
        // The profile button switches the main activity to the profile page, titled
        // Benutzerprofil.
        assertEquals("Benutzerprofil", app.get().getTitle().toString());
        assertTrue(app.get().findViewById(R.id.stammdaten_view).isShown());
    }

    private DialogFragment videoDialogAfterFirstFix() {
        acceptDisclaimer();
        MainActivity a = (app = launch()).get();
        // Only the first fix, given after launch with no profile saved, brings up the dialog.
        givePosition(BERLIN_LAT, BERLIN_LON);
        assertTrue(waitFor(() -> a.getFragmentManager().findFragmentByTag("fragment_sos_address") instanceof VideoDialog));
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("fragment_sos_address");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

}
