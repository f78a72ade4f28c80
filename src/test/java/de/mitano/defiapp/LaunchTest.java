package de.mitano.defiapp;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import de.mitano.defiapp.activities.MainActivity;

public class LaunchTest extends AppTest {

    @Test
    public void firstStartShowsTheDisclaimerOverTheMap() {
        MainActivity activity = launch().get();
        Dialog dialog = latestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        System.out.println("DIALOG: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
        System.out.println("SCREEN: " + screen(activity));
    }
}
