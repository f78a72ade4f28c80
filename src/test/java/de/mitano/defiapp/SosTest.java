package de.mitano.defiapp;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.mitano.defiapp.activities.MainActivity;
import stubserver.StubServer;

/** Base of the SOS tests: the app at Berlin with a home profile, on the defibrillator data a test serves. */
@Config(qualifiers = "de-rDE")
public abstract class SosTest extends AppTest {

    protected ActivityController<MainActivity> controller;

    /**
     * Serves the records as the defibrillator data and starts the app at Berlin with a home profile made
     * through its form; closes the SOS dialog the app opens by itself once the data is drawn (in deaf mode
     * the fax options).
     */
    protected MainActivity startWith(boolean deaf, String... records) throws IOException {
        acceptDisclaimer();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.mp_download_mobile), true)
                .putBoolean(context().getString(R.string.activate_fax_key), deaf)
                .putString(context().getString(R.string.mp_gehoerlos_key), deaf ? "Ich bin gehörlos" : "0").commit();
        // the home profile, made through its form as the user does, then the app started anew
        MainActivity first = launch().get();
        drawerItem(first, 2);
        first.findViewById(R.id.stammdaten_editbutton).performClick();
        settle();
        fill(latestDialog(), null, "Erika Muster", "Rathausstraße", "15", "", "10178", "Berlin", "3023125999");
        latestDialog().findViewById(R.id.save_button).performClick();
        settle();
        leave();
        File data = File.createTempFile("defis", ".xml");
        data.deleteOnExit();
        Files.write(data.toPath(), ("<locations>" + String.join("", records) + "</locations>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.defis", data.getPath());
        givePosition(BERLIN_LAT, BERLIN_LON);
        StubServer.clear();
        controller = launch();
        MainActivity activity = controller.get();
        int close = deaf ? R.id.close_button : R.id.close_button_before;
        assertTrue(waitFor(() -> latestDialog() != null && latestDialog().findViewById(close) != null));
        latestDialog().findViewById(close).performClick();
        settle();
        return activity;
    }
}
