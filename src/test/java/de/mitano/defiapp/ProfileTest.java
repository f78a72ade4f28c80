/*
 * Robolectric tests of the user profile. They cover the home master data, the list of emergency
 * addresses with add, edit and delete, and the checks the forms run before saving. They also cover
 * storage in EmergencyAddressDbHelper and the EmergencyAdresses accessors read from it. The screen
 * tests reach the profile through the drawer, fill ProfileDialog forms with fill(), and read the
 * list in profileaddress_view, whose first child is the home entry. Validation messages appear as
 * alert dialogs that latestAlertMessage reads and dismisses, so a form can be refilled and saved
 * again. The database tests call the helper directly, including on a table created with the
 * version 2 layout.
 */
package de.mitano.defiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.dialogs.ProfileDialog;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;
import de.mitano.defiapp.model.sqlite.EmergencyAddressDbHelper;
import de.mitano.defiapp.utilities.model.EmergencyAdresses;

public class ProfileTest extends AppTest {

    @Test
    public void profileStoresHomeDataAndEmergencyAddresses() {
        acceptDisclaimer();
        MainActivity a = launch().get();
        // The drawer entry at index 2 opens the profile screen, as the title check shows.
        drawerItem(a, 2);
        assertEquals("Benutzerprofil", a.getTitle().toString());

        // the first visit prepares an empty entry, which the user fills in as the home profile
        a.findViewById(R.id.stammdaten_editbutton).performClick();
        settle();
        Dialog form = latestDialog();
        assertEquals("Stammdaten bearbeiten", shadowOf(form).getTitle().toString());
        // The home form has no description field.
        assertEquals(View.GONE, form.findViewById(R.id.description_edittext).getVisibility());
        // fill takes the description, name, street, number, extra address line, zip code, city and
        // phone, in that order. The description stays empty here because its field is hidden.
        fill(form, "", "Erika Muster", "Hauptstr.", "5", "2. OG", "10115", "Berlin", "3012345");
        form.findViewById(R.id.save_button).performClick();
        settle();
        // The home text puts the name, then street with number, then the extra line, then zip with
        // city, each on its own line.
        assertEquals("Erika Muster\nHauptstr. 5\n2. OG\n10115 Berlin", text(a, R.id.stammdaten_textview));
        View home = item(a, 0);
        assertEquals("Zuhause", text(home, R.id.profile_item_title));
        // The home entry has no edit button of its own; it is edited through the master-data
        // button.
        assertEquals(View.GONE, home.findViewById(R.id.profile_item_editbutton).getVisibility());

        // add an emergency address
        a.findViewById(R.id.addbutton).performClick();
        settle();
        form = latestDialog();
        assertEquals("Notfalladresse anlegen", shadowOf(form).getTitle().toString());
        fill(form, "Büro", "Firma X", "Ringstr.", "7", "", "10117", "Berlin", null);
        form.findViewById(R.id.save_button).performClick();
        settle();
        View office = item(a, 1);
        assertEquals("Büro", text(office, R.id.profile_item_title));
        // With an empty extra line the text has three lines, not four with a blank one.
        assertEquals("Firma X\nRingstr. 7\n10117 Berlin", text(office, R.id.profile_item_address));

        // edit it: the form comes filled in
        office.findViewById(R.id.profile_item_editbutton).performClick();
        settle();
        form = latestDialog();
        assertEquals("Notfalladresse bearbeiten", shadowOf(form).getTitle().toString());
        // The edit form opens filled with the saved street.
        assertEquals("Ringstr.", text(form.findViewById(R.id.street_edittext)));
        ((TextView) form.findViewById(R.id.street_edittext)).setText("Torstr.");
        form.findViewById(R.id.save_button).performClick();
        settle();
        // Saving the edit changes item 1 in place; the database check below still finds two rows.
        assertEquals("Firma X\nTorstr. 7\n10117 Berlin", text(item(a, 1), R.id.profile_item_address));

        // A new helper reads the stored rows: first the home row with its phone, then the edited
        // office.
        List<EmergencyAddress> rows = new EmergencyAddressDbHelper(context()).readAll();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).isHome());
        assertEquals("3012345", rows.get(0).getPhone());
        assertEquals("Torstr.", rows.get(1).getStreet());

        // delete it after confirming
        item(a, 1).findViewById(R.id.profile_item_deletebutton).performClick();
        // The delete button asks first through a plain AlertDialog, read here with
        // ShadowAlertDialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Möchten Sie diese Adresse wirklich löschen?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After confirming, one list child and one row remain: the home entry.
        assertEquals(1, list(a).getChildCount());
        assertEquals(1, new EmergencyAddressDbHelper(context()).getRowsCount());
    }

    @Test
    public void formsRejectMissingFieldsAndNothingChangesWithoutConfirmation() {
        acceptDisclaimer();
        MainActivity a = launch().get();
        drawerItem(a, 2);

        // home data: the phone number is required
        a.findViewById(R.id.stammdaten_editbutton).performClick();
        settle();
        Dialog form = latestDialog();
        // With the phone empty, the save is refused with an alert and the form stays open.
        fill(form, "", "Erika Muster", "Hauptstr.", "5", "", "10115", "Berlin", "");
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Bitte geben Sie Ihre Telefonnummer mit Ländervorwahl ein.", latestAlertMessage());
        assertTrue(form.isShowing());
        // ... and so is the country code
        fill(form, "", "Erika Muster", "Hauptstr.", "5", "", "10115", "Berlin", "3012345");
        ((TextView) form.findViewById(R.id.countrycode_edittext)).setText("");
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Bitte geben Sie Ihre Telefonnummer mit Ländervorwahl ein.", latestAlertMessage());
        // Cancel closes the form without saving, so the prepared home row keeps its empty name.
        form.findViewById(R.id.cancel_button).performClick();
        settle();
        assertFalse(form.isShowing());
        assertEquals("", new EmergencyAddressDbHelper(context()).readAll().get(0).getName());

        // an emergency address needs a description, then the address fields in form order
        a.findViewById(R.id.addbutton).performClick();
        settle();
        form = latestDialog();
        fill(form, "", "Firma X", "Ringstr.", "7", "", "10117", "Berlin", null);
        // The description is checked first and is missing here.
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Bitte geben Sie eine Beschreibung ein.", latestAlertMessage());
        fill(form, "Büro", "Firma X", "", "7", "", "", "Berlin", null);
        form.findViewById(R.id.save_button).performClick();
        // Street and zip are both empty, yet only the street is reported. Once the street is
        // filled, the zip message follows, so checks stop at the first missing field in form
        // order.
        assertEquals("Bitte geben Sie eine Straße ein.", latestAlertMessage());
        fill(form, "Büro", "Firma X", "Ringstr.", "7", "", "", "Berlin", null);
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Bitte geben Sie eine Postleitzahl ein.", latestAlertMessage());
        form.findViewById(R.id.cancel_button).performClick();
        settle();
        // Nothing was saved, so only the home row is in the database.
        assertEquals(1, new EmergencyAddressDbHelper(context()).getRowsCount());

        // declining the delete question keeps the entry
        item(a, 0).findViewById(R.id.profile_item_deletebutton).performClick();
        // The negative button declines the delete question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, list(a).getChildCount());
        assertEquals(1, new EmergencyAddressDbHelper(context()).getRowsCount());
    }

    @Test
    public void profileDialogShowsTheAddressItEdits() {
        acceptDisclaimer();
        MainActivity a = launch().get();
        // Shown directly with a non-home address; its street and zip come from the address()
        // defaults.
        ProfileDialog.Companion.getInstance(address(false, "Büro", "Firma X", "", ""), false)
                .show(a.getFragmentManager(), "profile");
        settle();
        Dialog form = latestDialog();
        assertEquals("Büro", text(form.findViewById(R.id.description_edittext)));
        assertEquals("Firma X", text(form.findViewById(R.id.namefirm_edittext)));
        assertEquals("Hauptstr.", text(form.findViewById(R.id.street_edittext)));
        assertEquals("10115", text(form.findViewById(R.id.plz_edittext)));
    }

    @Test
    public void homeProfileDialogKeepsItsFormWhenTheScreenIsRecreated() {
        acceptDisclaimer();
        ActivityController<MainActivity> controller = launch();
        // true makes this the home form, which is found again by the tag "home" after recreation.
        ProfileDialog.Companion.getInstance(address(true, "Zuhause", "Erika Muster", "3012345", "49"), true)
                .show(controller.get().getFragmentManager(), "home");
        settle();
        // After recreation the dialog comes from the new activity's fragment manager. It still
        // shows the home layout, with no description and a visible phone, and the entered name.
        controller.recreate();
        settle();
        Dialog form = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("home")).getDialog();
        assertEquals(View.GONE, form.findViewById(R.id.description_edittext).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.phone_edittext).getVisibility());
        assertEquals("Erika Muster", text(form.findViewById(R.id.namefirm_edittext)));
    }

    @Test
    public void databaseKeepsAddressesByIdAndTheFirstRowIsTheHomeProfile() {
        EmergencyAddressDbHelper db = new EmergencyAddressDbHelper(context());
        // On an empty database there is no profile, the name is empty and getMaxId gives 0.
        assertFalse(EmergencyAdresses.hasEmergencyProfile(context()));
        assertEquals("", EmergencyAdresses.getEmergencyName(context()));
        assertEquals(0, db.getMaxId());

        // insert returns the new id: 1 for the first row, 2 for the next.
        assertEquals(1, db.insert(address(true, "Zuhause", "Erika Muster", "3012345", "49")));
        assertEquals(2, db.insert(address(false, "Büro", "Firma X", "", "")));
        List<EmergencyAddress> rows = db.readAll();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).isHome());
        assertFalse(rows.get(1).isHome());
        assertEquals("Büro", rows.get(1).getDescription());
        // address() puts "2. OG" in the extra line of every row it builds.
        assertEquals("2. OG", rows.get(1).getAdditional());
        // The name, number and country code come from the home row.
        assertEquals("Erika Muster", EmergencyAdresses.getEmergencyName(context()));
        assertEquals("3012345", EmergencyAdresses.getEmergencyNumber(context()));
        assertEquals("49", EmergencyAdresses.getEmergencyCountrycode(context()));

        // update and delete go by id; an unknown id changes nothing
        EmergencyAddress office = rows.get(1);
        office.setCity("Potsdam");
        // update returns the number of rows changed: 1 for the office's id.
        assertEquals(1, db.update(office));
        assertEquals("Potsdam", db.readAll().get(1).getCity());
        EmergencyAddress unknown = address(false, "X", "Y", "", "");
        unknown.setDbId(99);
        // Id 99 matches no row, so update and delete both return 0 and both rows stay.
        assertEquals(0, db.update(unknown));
        assertEquals(0, db.delete(unknown));
        assertEquals(2, db.getRowsCount());

        // only a first row that is home and described "Zuhause" gives the profile data
        EmergencyAddress home = rows.get(0);
        home.setDescription("Daheim");
        db.update(home);
        assertEquals("", EmergencyAdresses.getEmergencyName(context()));
        // delete returns 1 for the removed home row. The first row is now the office, which is not
        // home, so the number and code are empty.
        assertEquals(1, db.delete(home));
        assertEquals("", EmergencyAdresses.getEmergencyNumber(context()));
        assertEquals("", EmergencyAdresses.getEmergencyCountrycode(context()));
        // hasEmergencyProfile is still true with only the office row left, while the empty
        // database gave false.
        assertTrue(EmergencyAdresses.hasEmergencyProfile(context()));
        // getMaxId stays 2 after id 1 is deleted, so it does not report the row count.
        assertEquals(2, db.getMaxId());
    }

    @Test
    public void aDatabaseFromVersion2OpensAfterTheUpdate() {
        // Starts without a database so the helper meets only the old table.
        context().deleteDatabase(EmergencyAddressDbHelper.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath(EmergencyAddressDbHelper.DATABASE_NAME), null);
        // The table in its version 2 layout; only ishome, name and countrycode get values in the
        // row below.
        old.execSQL("CREATE TABLE emergency_addresses (entryid INTEGER PRIMARY KEY,ishome INTEGER,description TEXT,name TEXT,"
                + "street TEXT,number TEXT,aditional TEXT,zipcode TEXT,city TEXT,phone TEXT,countrycode TEXT )");
        ContentValues row = new ContentValues();
        row.put("ishome", 1);
        row.put("name", "Erika Muster");
        row.put("countrycode", "49");
        old.insert("emergency_addresses", null, row);
        // Stamps the file as version 2 before the helper opens it.
        old.setVersion(2);
        old.close();

        List<EmergencyAddress> rows = new EmergencyAddressDbHelper(context()).readAll();
        assertEquals(1, rows.size());
        // The old row is still read, with its country code.
        assertEquals("49", rows.get(0).getCountryCode());
    }

    /**
     * Builds an unsaved address with a fixed street, number, extra line, zip and city; only the
     * home flag, description, name, phone and country code vary.
     */
    private static EmergencyAddress address(boolean home, String description, String name, String phone, String code) {
        EmergencyAddress e = new EmergencyAddress();
        e.setIsHome(home);
        e.setDescription(description);
        e.setName(name);
        e.setStreet("Hauptstr.");
        e.setNumber("5");
        e.setAdditional("2. OG");
        e.setZipcode("10115");
        e.setCity("Berlin");
        e.setPhone(phone);
        e.setCountryCode(code);
        return e;
    }

    private static String latestAlertMessage() {
        // Reads the newest alert's message and then taps its positive button, so the alert is gone
        // before the next save.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    private static ViewGroup list(Activity a) {
        return a.findViewById(R.id.profileaddress_view);
    }

    /**
     * The child index in the list: 0 is the home entry, and each later child is an emergency
     * address.
     */
    private static View item(Activity a, int index) {
        return list(a).getChildAt(index);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

}
