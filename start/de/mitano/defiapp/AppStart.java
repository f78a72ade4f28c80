package de.mitano.defiapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;

import com.androidmapsextensions.Marker;

import de.mitano.defiapp.activities.MainActivity;

/**
 * The start, not a test: launches the app under Robolectric as a phone would (DefiApplication, then
 * MainActivity through create/start/resume) with the stand-in server running, feeds the position given
 * by -Dstart.lat/-Dstart.lon through the location service, runs the main looper and the services the app
 * starts, then prints every window on screen with its visible views and saves a screenshot.
 * -Dstart.accepted=true starts as a phone on which the disclaimer was accepted in an earlier run. The
 * phone is on Wi-Fi, so the app downloads its data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.accepted")) {
            acceptDisclaimer();
        }
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        givePosition(Double.parseDouble(System.getProperty("start.lat", String.valueOf(BERLIN_LAT))),
                Double.parseDouble(System.getProperty("start.lon", String.valueOf(BERLIN_LON))));
        MainActivity activity = launch().get();
        for (int i = 0; i < 4; i++) {
            settle();
        }
        System.out.println("=== Window: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        if (activity.getMapFragment() != null) {
            System.out.println("=== Map markers (the map stand-in draws none):");
            for (Marker marker : activity.getMapFragment().getExtendedMap().getMarkers()) {
                System.out.println("  " + marker.getPosition() + " " + marker.getData());
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("=== Window: dialog " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        screenshot(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(View root, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Screenshot: " + file.getAbsolutePath());
        } catch (Exception | LinkageError e) {
            System.out.println("=== No screenshot: " + e);
        }
    }
}
