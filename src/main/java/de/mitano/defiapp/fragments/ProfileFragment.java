/*
 * Shows the stored emergency addresses, treating the first row read from the database as the home
 * profile. onActivityCreated runs initGUI to find views and wire buttons, then initData to load
 * every row through EmergencyAddressDbHelper, then setGUI to switch between the home section and
 * the create-profile button and rebuild one ProfileAddressItem per address. Add and edit buttons
 * open a ProfileAdressDialog configured with a home flag and insert mode. Its callbacks write to
 * the database and then reload with initData and redraw with setGUI. Deleting goes through
 * onDeleteItem, which stores the address in toDelete and asks for confirmation before deleteAction
 * removes it.
 */
package de.mitano.defiapp.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.activities.MainActivity;
import de.mitano.defiapp.dialogs.ProfileAdressDialog;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;
import de.mitano.defiapp.model.sqlite.EmergencyAddressDbHelper;
import de.mitano.defiapp.views.ProfileAddressItem;

import java.util.ArrayList;

/**
 * This class contains the layout and logic for the Profile Tab.
 */
public class ProfileFragment extends Fragment implements ProfileAdressDialog.ProfileAddressDialogListener, ProfileAddressItem.ProfileItemListener {

    private MainActivity mainActivity;

    /**
     * Log tag for every debug message in this fragment.
     */
    private static final String DEBUG = "EmergencyAddress";
    private View rootLayout;

    private RelativeLayout stammdatenView;
    private Button stammdatenEditButton;
    private Button stammdatenEditButtonOver;
    private TextView stammdatenTextView;
    private TextView profileHeadlineTextView;
    private RelativeLayout profilebuttonView;
    private Button profileButton;
    private RelativeLayout addButtonView;
    private Button addButton;
    private Button addButtonOver;
    private LinearLayout profileAddressView;
    private ArrayList<EmergencyAddress> emergencyAddresses;
    private EmergencyAddressDbHelper dbHelper;
    /**
     * Holds the address picked in onDeleteItem until the confirmation dialog answers; deleteAction
     * reads it.
     */
    private EmergencyAddress toDelete;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ProfileFragment(){
        // default constructor
    }

    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself; container only
        // supplies layout parameters.
        View rootView =
                inflater.inflate(R.layout.profile_layout, container, false);
        // Kept for initGUI, which runs later in onActivityCreated.
        this.rootLayout = rootView;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initGUI must run before setGUI, which uses the views it finds. initData must also run
        // before setGUI, which reads emergencyAddresses.
        initGUI();
        initData();
        setGUI();
    }

    private void fixDBIssue(){
        // Builds an address with isHome false and every text field set to an empty string, then
        // inserts it through its own helper instance.
        EmergencyAddressDbHelper dbHelpert = new EmergencyAddressDbHelper(getActivity());
        EmergencyAddress e1 = new EmergencyAddress();
        e1.setIsHome(false);
        e1.setDescription("");
        e1.setName("");
        e1.setStreet("");
        e1.setNumber("");
        e1.setAdditional("");
        e1.setZipcode("");
        e1.setCity("");
        e1.setPhone("");
        dbHelpert.insert(e1);
    }

    /**
     * Load home profile information for display.
     */
    private void initData(){
        // Both the list and the helper are replaced on every call, including the refreshes after
        // each dialog callback.
        emergencyAddresses= new ArrayList<EmergencyAddress>();
        dbHelper = new EmergencyAddressDbHelper(getActivity());
        // insert an empty address when the table is empty
        if(dbHelper.getRowsCount() == 0){
            fixDBIssue();
        }

        // Replaces the empty list created above; from here on, index 0 is what setGUI and
        // editProfilePerform treat as the home profile.
        emergencyAddresses = dbHelper.readAll();
    }

    /**
     * Initialize the elements.
     */
    private void initGUI(){
        stammdatenView= (RelativeLayout) rootLayout.findViewById(R.id.stammdaten_view);
        stammdatenEditButton= (Button) rootLayout.findViewById(R.id.stammdaten_editbutton);
        stammdatenEditButtonOver= (Button) rootLayout.findViewById(R.id.stammdaten_editbutton_over);
        stammdatenTextView= (TextView) rootLayout.findViewById(R.id.stammdaten_textview);
        profilebuttonView= (RelativeLayout) rootLayout.findViewById(R.id.profilebutton_view);
        profileButton= (Button) rootLayout.findViewById(R.id.profilebutton);
        profileAddressView= (LinearLayout) rootLayout.findViewById(R.id.profileaddress_view);
        addButtonView= (RelativeLayout) rootLayout.findViewById(R.id.addbutton_view);
        addButton= (Button) rootLayout.findViewById(R.id.addbutton);
        addButtonOver= (Button) rootLayout.findViewById(R.id.addbutton_over);
        profileHeadlineTextView= (TextView) rootLayout.findViewById(R.id.profileaddress_headline);

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addProfilePerform();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAddressPerform();
            }
        });
        addButtonOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAddressPerform();
            }
        });

        stammdatenEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfilePerform();
            }
        });
        stammdatenEditButtonOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfilePerform();
            }
        });

    }

    /**
     * Setup layout elements according to models.
     * Dynamically generates layout matching the number of user entered addresses.
     */
    private void setGUI(){
        EmergencyAddress h;
        Log.d(DEBUG, "setGUI size:" + emergencyAddresses.size());
        // With no addresses, only the create-profile button is shown. Otherwise the home section,
        // the add button and the headline appear.
        if(!isHomeProfileSet()){
            stammdatenView.setVisibility(View.GONE);
            addButtonView.setVisibility(View.GONE);
            profileHeadlineTextView.setVisibility(View.GONE);
            profilebuttonView.setVisibility(View.VISIBLE);
        }else{
            stammdatenView.setVisibility(View.VISIBLE);
            addButtonView.setVisibility(View.VISIBLE);
            profileHeadlineTextView.setVisibility(View.VISIBLE);
            // Formats the first address. For example, name "A", street "B", number "1", empty
            // additional, zip "Z" and city "C" give "A\nB 1\nZ C", while additional "X" adds "X\n"
            // before the zip line. getAdditional must not return null, because isEmpty is called
            // on it.
            h = emergencyAddresses.get(0);
            String home = h.getName() + "\n" + h.getStreet() + " " + h.getNumber() + "\n" + ( h.getAdditional().isEmpty() ? "" : h.getAdditional() + "\n") + h.getZipcode() + " " + h.getCity();
            stammdatenTextView.setText(home);
            profilebuttonView.setVisibility(View.GONE);
        }
        // Clears earlier rows so repeated setGUI calls after each database change do not duplicate
        // items.
        profileAddressView.removeAllViews();

        // draw every user entered address.
        for(int i = 0; i < emergencyAddresses.size(); i++){
            EmergencyAddress eA = emergencyAddresses.get(i);
            eA.printLog();
            ProfileAddressItem pai = new ProfileAddressItem(getActivity(), eA);
            pai.setOnProfileItemListener(this);
                          pai.setLayoutParams(new LinearLayout.LayoutParams(
                          LinearLayout.LayoutParams.WRAP_CONTENT,
                          LinearLayout.LayoutParams.WRAP_CONTENT));
            profileAddressView.addView(pai);
        }
        for(int i = 0; i < profileAddressView.getChildCount();i++){
            Log.d(DEBUG,"child i:" + i +" " + profileAddressView.getChildAt(i).toString());
        }
    }

    /**
     * Check if profile is created.
     * @return true if profile is created.
     */
    private boolean isHomeProfileSet(){
        // The loop exits on its first element, so the result is true exactly when
        // emergencyAddresses is non-empty; no address field is checked.
        boolean isContained = false;
        for(int i = 0; i < emergencyAddresses.size(); i++ ){
            EmergencyAddress address = emergencyAddresses.get(i);
            isContained=true;
            break;
        }
        return isContained;
    }

    /**
     * Used when clicking on the button to create the profile address.
     * Dialog is created.
     */
    private void addProfilePerform(){
        // Opens the dialog in home, insert mode; saving arrives in onFinishAddDialog.
        FragmentManager fm= getFragmentManager();
        ProfileAdressDialog profileAdressDialog= new ProfileAdressDialog();
        profileAdressDialog.setProfileListener(this);
        profileAdressDialog.setIsHome(true);
        profileAdressDialog.setInsertMode(true);
        profileAdressDialog.show(fm, "fragment_profile_add");
    }

    /**
     * Used when clicking on the button to create a new address.
     * Dialog is created.
     */
    private void addAddressPerform(){
        // Same as addProfilePerform but with the home flag false, for an additional address.
        FragmentManager fm= getFragmentManager();
        ProfileAdressDialog profileAdressDialog= new ProfileAdressDialog();
        profileAdressDialog.setProfileListener(this);
        profileAdressDialog.setIsHome(false);
        profileAdressDialog.setInsertMode(true);
        profileAdressDialog.show(fm, "fragment_address_add");
    }

    /**
     * Used when clicking on the button to edit an address.
     * Dialog is created.
     */
    private void editAddressPerform(EmergencyAddress eA){
        // Passes the existing model with insert mode off, so saving arrives in onFinishEditDialog.
        FragmentManager fm= getFragmentManager();
        ProfileAdressDialog profileAdressDialog= new ProfileAdressDialog();
        profileAdressDialog.setEmergencyAddress(eA);
        profileAdressDialog.setProfileListener(this);
        profileAdressDialog.setIsHome(false);
        profileAdressDialog.setInsertMode(false);
        profileAdressDialog.show(fm, "fragment_address_edit");
    }


    /**
     * Used when clicking on the button to edit the profile address.
     * Dialog is created.
     */
    private void editProfilePerform(){
        FragmentManager fm= getFragmentManager();
        ProfileAdressDialog profileAdressDialog= new ProfileAdressDialog();
        // Reads index 0, which needs a non-empty list. The edit buttons live in stammdatenView,
        // which setGUI shows only when the list has entries.
        profileAdressDialog.setEmergencyAddress(emergencyAddresses.get(0));
        profileAdressDialog.setProfileListener(this);
        profileAdressDialog.setIsHome(true);
        profileAdressDialog.setInsertMode(false);
        profileAdressDialog.show(fm, "fragment_profile_edit");
    }

    /**
     * Callback for profileDialog.
     * Triggered, when saving with edit dialog.
     * @param eA the new model.
     */
    @Override
    public void onFinishEditDialog(EmergencyAddress eA){
        Log.d(DEBUG,"onFinishEditDialog");
        eA.printLog();
        // Updates the row, then reloads every row and rebuilds the layout so the view matches the
        // database.
        dbHelper.update(eA);
        // refresh data from DB
        initData();
        // refresh layout
        setGUI();
    }

    /**
     * Callback for profileDialog.
     * Triggered, when saving with add dialog.
     * @param eA the new model.
     */
    @Override
    public void onFinishAddDialog(EmergencyAddress eA){
        Log.d(DEBUG,"onFinishAddDialog");
        eA.printLog();
        // The returned row id is only logged; the list is re-read from the database instead.
        long insertID= dbHelper.insert(eA);
        Log.d(DEBUG,"insertID: " + insertID);
        // refresh data from DB
        initData();
        // refresh layout
        setGUI();
    }


    public void deleteAction(){
        // Deletes whatever onDeleteItem stored last, then reloads and redraws.
        dbHelper.delete(toDelete);;
        // refresh data from DB
        initData();
        // refresh layout
        setGUI();
    }

    public void showDeletAlertDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button deletes; the negative button and dismissing the dialog
                // leave the data unchanged.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteAction();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.are_you_sure_delete))
                .setPositiveButton(getString(R.string.Yes), dialogClickListener)
                .setNegativeButton(getString(R.string.No), dialogClickListener).show();
    }



    @Override
    public void onDeleteItem(EmergencyAddress eA) {
        // Stored before showing the dialog, because the dialog's click callback receives no
        // address.
        toDelete = eA;
        showDeletAlertDialog();

    }

    @Override
    public void onEditItem(EmergencyAddress eA) {
        // Always opens the non-home edit dialog, even for the item that is shown as the home
        // profile.
        editAddressPerform(eA);
    }
}
