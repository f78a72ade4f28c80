/*
 * Dialog with one editable address field, prefilled by looking up the coordinates given to
 * setLatLon. initGUI asks LocationUtils.getAdressForSync, using a geocoder for the activity, for
 * an array of address strings and puts the first one into the field if the array has any. Send
 * checks that the field is not empty, passes the text to SOSGeoDialogListener.onEditFinish and
 * then dismisses; an empty field shows an alert instead. Back only dismisses. setLatLon must be
 * called before the dialog is shown, or the lookup uses 0.0 for both latitude and longitude.
 */
package de.mitano.defiapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;
import de.mitano.defiapp.utilities.LocationUtils;

import java.util.ArrayList;

public class SOSGeoDialog extends DialogFragment {

	private ScrollView mWrapper;
	private EditText addressEditText;
	private Button backButton;
	private Dialog dialog;
	private Button sendButton;
	SOSGeoDialogListener sosGeoDialogListener;
	private boolean isHome = false;
	private ArrayList<EmergencyAddress> emergencyAdresses;
	/**
	 * Both stay at 0.0 until setLatLon is called.
	 */
	private double latitude;
	private double longitude;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_sosgeo, container);

		initGUI();

		return mWrapper;
	}

	public void initGUI() {
		addressEditText = (EditText) mWrapper.findViewById(R.id.address_edittext);

		sendButton = (Button) mWrapper.findViewById(R.id.send_button);
		backButton = (Button) mWrapper.findViewById(R.id.back_button);



		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAction();

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		getDialog().setTitle(R.string.standort_ermitteln);

		LocationUtils lu = new LocationUtils();
		// The lookup runs inside onCreateView, so the dialog's view is not returned until it
		// completes.
		String[] stringArray = lu.getAdressForSync(lu.getGeocoder(getActivity()), latitude, longitude);
		Log.d("SOSDefi", "lu.getAdress.toString:" + lu.getAdressForSync(lu.getGeocoder(getActivity()), latitude, longitude).toString());
		Log.d("SOSDefi", "lu.getAdress:" + lu.getAdressForSync(lu.getGeocoder(getActivity()), latitude, longitude));
		Log.d("SOSDefi", "stringArray.toString:" + stringArray.toString());
		Log.d("SOSDefi", "stringArray:" + stringArray);
		for (String string : stringArray) {
			Log.d("SOSDefi", "string: " + string);
		}
		// An empty array leaves the field blank, and validate then blocks Send until the user
		// types an address.
		if(stringArray.length > 0) {
			addressEditText.setText(stringArray[0]);

		}


	}

	/**
	 * Closes the dialog without notifying the listener.
	 */
	private void backAction() {
		dismiss();
	}

	/**
	 * The listener is called before dismissing, so setSosGeoDialogListener must have been
	 * called first.
	 */
	public void sendAction() {
		if (validate().isEmpty()) {
			sosGeoDialogListener.onEditFinish(addressEditText.getText().toString());
			dismiss();
		} else {
			showAlertDialog(validate());
		}

	}

	/**
	 * Returns the prompt message for an empty field, or "" otherwise; whitespace counts as input,
	 * so a single space passes.
	 */
	private String validate() {

		return addressEditText.getText().toString().isEmpty() ? getString(R.string.addresse_eingeben) :
				 "";
	}


	public void setSosGeoDialogListener(SOSGeoDialogListener sosGeoDialogListener) {
		this.sosGeoDialogListener = sosGeoDialogListener;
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
		// The OK handler does nothing, so OK just closes the alert and keeps the typed text.
		builder.setMessage(message).setPositiveButton(getString(R.string.ok), dialogClickListener)
				.show();

	}

	/**
	 * Read only in initGUI, so values set after the view is created have no effect on the
	 * prefilled address.
	 */
	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Receives the final address text exactly as it is in the field.
	 */
	public interface SOSGeoDialogListener {
		void onEditFinish(String address);
	}

}
