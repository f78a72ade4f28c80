/*
 * Title-less dialog that lists stored emergency addresses as choices, headed by a synthetic entry
 * for determining the current location. onCreateView loads every stored address through
 * EmergencyAddressDbHelper.readAll in initData, then initGUI adds one SOSAddressItem row per
 * entry, and each row reports taps back through onItemChoose. Picking a stored address passes it
 * straight to the SOSAdressDialogListener. Picking the location entry opens SOSGeoDialog with the
 * coordinates from setLocation; its onEditFinish wraps the entered text in a new EmergencyAddress
 * and passes that on. Back dismisses and calls onBackData, while cancel only dismisses, so the
 * listener must be set before any row or Back is used.
 */
package de.mitano.defiapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;
import de.mitano.defiapp.model.sqlite.EmergencyAddressDbHelper;
import de.mitano.defiapp.views.SOSAddressItem;

import java.util.ArrayList;

public class SOSAdressDialog extends DialogFragment implements TextView.OnEditorActionListener, SOSAddressItem.SOSItemListener, SOSGeoDialog.SOSGeoDialogListener {

	private EditText mEditText;
	private ScrollView mWrapper;
	private LinearLayout sosAdressesView;
	private EmergencyAddressDbHelper dbHelper;
	private Dialog dialog;
	private Button cancelButton;
	private Button backButton;
	private boolean insertMode;
	private ArrayList<EmergencyAddress> emergencyAdresses;
	/**
	 * Called without null checks from onItemChoose, onEditFinish and backAction.
	 */
	SOSAdressDialogListener sosAdressDialogListener;
	private boolean isHome = false;
	private SOSGeoDialog sosGeoDialog;
	/**
	 * Optional; when it is null the geo dialog receives no coordinates and keeps its latitude and
	 * longitude at 0.0.
	 */
	private Location location;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		Log.d("Emergency", "onKey view:" + v.toString() + " actionId" + actionId + " event:" + event.toString());

		if (actionId == KeyEvent.KEYCODE_ENTER) {
			// actions performed on this edittext
			v.requestFocus();
		}

		return false;
	}

	/**
	 * wenn ein Element gewählt wurde
	 * @param eA
	 */
	@Override
	public void onItemChoose(EmergencyAddress eA) {

		// The location entry is recognised only by its description matching the same string
		// initGUI gives the synthetic first row.
		if(eA.getDescription().equals(getString(R.string.standort_ermitteln))) {

			FragmentManager fm = getFragmentManager();
			sosGeoDialog = new SOSGeoDialog();
			// Registering this dialog means the typed address comes back through onEditFinish
			// below.
			sosGeoDialog.setSosGeoDialogListener(this);
			if(location != null) {
			sosGeoDialog.setLatLon(location.getLatitude(), location.getLongitude());
			}
			sosGeoDialog.show(fm, "fragment_profile_add");

		} else {
			Log.d("NATest", "onItemChoose:" + eA.toString());
			// This dialog does not dismiss itself here; closing is left to the listener or to the
			// buttons.
			sosAdressDialogListener.onChosenData(eA);
		}
	}

	/**
	 * Wenn der Standort-Dialog seine Adresse meldet
	 * @param address
	 */
	@Override
	public void onEditFinish(String address) {
		// Only the address string is set; every other field stays as the no-argument constructor
		// leaves it.
		EmergencyAddress eA = new EmergencyAddress();
		eA.setAdressString(address);
		sosAdressDialogListener.onChosenData(eA);
	}

	public void setLocation(Location location) {
		this.location = location;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_sos, container);
		// Removes the title bar; the request has to come before the dialog's content is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initData must run before initGUI, because the row loop reads emergencyAdresses.
		initData();
		initGUI();

		return mWrapper;
	}


	public void initGUI() {
		sosAdressesView = (LinearLayout) mWrapper.findViewById(R.id.sos_adresses_view);
		cancelButton = (Button) mWrapper.findViewById(R.id.cancel_button);
		backButton = (Button) mWrapper.findViewById(R.id.back_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAction();
			}

		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		// Synthetic first row whose description is the marker that onItemChoose tests for.
		EmergencyAddress eStandortErmitteln = new EmergencyAddress();
		eStandortErmitteln.setDescription(getString(R.string.standort_ermitteln));
		SOSAddressItem sai = new SOSAddressItem(getActivity(), eStandortErmitteln);
		sai.setSosItemListener(this);
		sai.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		sosAdressesView.addView(sai);

		// Adds one row per stored address in the order readAll returns them; an empty list leaves
		// only the location row.
		for (int i = 0; i < emergencyAdresses.size(); i++) {


			EmergencyAddress eA = emergencyAdresses.get(i);
			eA.printLog();
			sai = new SOSAddressItem(getActivity(), eA);
			sai.setSosItemListener(this);
			sai.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			sosAdressesView.addView(sai);
		}


	}

	/**
	 * Dismisses first, then tells the listener that Back was pressed.
	 */
	private void backAction() {
		dismiss();
		sosAdressDialogListener.onBackData();
	}

	/**
	 * Only dismisses; this class never calls onCancelData.
	 */
	public void cancelAction() {
		dismiss();
	}

	private void resetForumular() {

	}

	private void initData() {
		emergencyAdresses = new ArrayList<EmergencyAddress>();
		dbHelper = new EmergencyAddressDbHelper(getActivity());
		// readAll's result replaces the list created above, and initGUI iterates it.
		emergencyAdresses = dbHelper.readAll();
	}

	public void setSosAdressDialogListener(SOSAdressDialogListener sosAdressDialogListener) {
		this.sosAdressDialogListener = sosAdressDialogListener;
	}

	public void showAlertDialog(String message) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// continue pressed
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setPositiveButton(getString(R.string.ok), dialogClickListener)
				.show();
	}


	/**
	 * No-op implementation of every callback, so a caller can override only the ones it needs.
	 */
	public static class SOSAdressDialogAdapter implements SOSAdressDialogListener {

		@Override
		public void onChosenData(EmergencyAddress emergencyAdress) {

		}

		@Override
		public void onBackData() {

		}

		@Override
		public void onCancelData() {

		}


	}

	/**
	 * onChosenData receives either a stored address or one built from typed location text;
	 * onBackData follows the Back button.
	 */
	public interface SOSAdressDialogListener {
		void onChosenData(EmergencyAddress emergencyAdress);
		void onBackData();
		void onCancelData();
	}
}
