package de.mitano.defiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.controller.DefiParser;
import de.mitano.defiapp.dialogs.HaftungsausschlussDialog;
import de.mitano.defiapp.manager.GoogleApiManager;
import de.mitano.defiapp.manager.OwnLocationManager;
import de.mitano.defiapp.services.DefiLoaderService;
import stubserver.StubServer;

/** Base of the tests: the app as a phone runs it, with the stand-in server answering its hosts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final double BERLIN_LAT = 52.5186, BERLIN_LON = 13.4081;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Each test is a new process: the app's singletons hold the state of the one that made them. */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field manager = GoogleApiManager.class.getDeclaredField("INSTANCE");
        manager.setAccessible(true);
        manager.set(null, null);
        OwnLocationManager.Companion.setINSTANCE(null);
        java.lang.reflect.Field parser = DefiParser.class.getDeclaredField("uniqueInstance");
        parser.setAccessible(true);
        parser.set(null, null);
    }

    /** The user leaves the app: its screens are paused, stopped and destroyed, as Android does. */
    @After
    public void leave() {
        for (ActivityController<MainActivity> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // paused or destroyed by the test itself
            }
        }
        launched.clear();
        System.clearProperty("stubserver.defis");
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected void acceptDisclaimer() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(HaftungsausschlussDialog.Companion.getPREFERENCE_KEY_DISCLAIMER_ACCEPTED(), true).commit();
    }

    /** GPS on and a fix at the given position, as the phone's location service gives it. */
    protected void givePosition(double lat, double lon) {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    protected ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        settle();
        return controller;
    }

    /**
     * Runs the main looper, the services the app started (as Android would) and waits for the
     * background work (network, database) to post its results back.
     */
    protected void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, at most ten seconds. */
    protected boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DefiLoaderService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(DefiLoaderService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the visible views below root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The first view of the type below v that matches, depth first. */
    protected static <T extends View> T find(View v, Class<T> type, Predicate<T> which) {
        if (type.isInstance(v) && which.test(type.cast(v))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, any -> true);
    }

    /** The drawer's list of items. */
    protected static ListView drawer(Activity a) {
        return find(a.getWindow().getDecorView(), ListView.class,
                l -> l.getAdapter() != null && l.getAdapter().getCount() > 0 && l.getAdapter().getItem(0) instanceof IDrawerItem);
    }

    /** Taps the drawer's item at the position (dividers count), as the user does. */
    protected void drawerItem(Activity a, int position) {
        ListView drawer = drawer(a);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        settle();
    }

    /** Fills the address form; a null value leaves its field as it is. */
    protected static void fill(Dialog form, String description, String name, String street, String number,
            String additional, String zip, String city, String phone) {
        String[] values = {description, name, street, number, additional, zip, city, phone};
        int[] ids = {R.id.description_edittext, R.id.namefirm_edittext, R.id.street_edittext, R.id.hnr_edittext,
                R.id.additional_edittext, R.id.plz_edittext, R.id.ort_edittext, R.id.phone_edittext};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                ((TextView) form.findViewById(ids[i])).setText(values[i]);
            }
        }
    }

    protected static String screen(Activity a) {
        return String.join(" | ", texts(a.getWindow().getDecorView()));
    }
}
