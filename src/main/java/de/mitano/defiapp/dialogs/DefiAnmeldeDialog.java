/*
 * Dialog fragment that collects a defibrillator entry (description, street address, coordinates,
 * leitstelle and contact data) and hands it to a listener as an AnmeldeDefi. onCreateView inflates
 * the layout and initGUI binds the widgets, wires the cancel, send and standort buttons and clears
 * the form. When a location has been set through setOwnLocation, the standort button fills the
 * address and coordinate fields by reverse geocoding that location through LocationUtils. The send
 * button runs validate, then passes the filled AnmeldeDefi to the listener, which must be set
 * beforehand.
 */
package de.mitano.defiapp.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.AnmeldeDefi;
import de.mitano.defiapp.utilities.LocationUtils;

@SuppressLint("InflateParams")
public class DefiAnmeldeDialog extends DialogFragment implements OnEditorActionListener {

	/**
	 * Container of the standort button; it is hidden whenever no location is known.
	 */
	private RelativeLayout standortButtonView;

	// Dialog Elements
	private EditText descriptionEditText,
			streetEditText,
			numberEditText,
			plzEditText,
			cityEditText,
			breiteEditText,
			laengeEditText,
			leitstelleEditText,
			nameEditText,
			phoneEditText,
			emailEditText;

	private Button standortButton;
	private Button sendButton;
	private Button cancelButton;
	// *******************//

	// Fields
	// *******************//
	private DefiAnmeldeDialogListener anmeldeDialogListener;
	/**
	 * Location used for reverse geocoding; null hides the standort view.
	 */
	private Location ownLocation;
	private AnmeldeDefi anmeldeDefi;

	// *******************//

	private ScrollView mWrapper;

	/**
	 * Compares the editor action id with the Enter key code and returns false, so the platform's
	 * default handling always runs.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		Log.d("Emergency", "onKey view:" + view.toString() + " actionId" + actionId + " event:" + event.toString());
		if (actionId == KeyEvent.KEYCODE_ENTER) {
			view.requestFocus();
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout into mWrapper, which initGUI then searches for every widget.
		mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_defi_anmelden, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		initGUI();
		return mWrapper;
	}

	public void initGUI() {

		// Fill in GUI objects
		this.standortButton = (Button) mWrapper.findViewById(R.id.standort_button);
		this.descriptionEditText = (EditText) mWrapper.findViewById(R.id.description_edittext);
		this.streetEditText = (EditText) mWrapper.findViewById(R.id.street_edittext);
		this.numberEditText = (EditText) mWrapper.findViewById(R.id.hnr_edittext);
		this.plzEditText = (EditText) mWrapper.findViewById(R.id.plz_edittext);
		this.cityEditText = (EditText) mWrapper.findViewById(R.id.ort_edittext);
		this.breiteEditText = (EditText) mWrapper.findViewById(R.id.breite_edittext);
		this.laengeEditText = (EditText) mWrapper.findViewById(R.id.laenge_edittext);
		this.leitstelleEditText = (EditText) mWrapper.findViewById(R.id.leitstelle_edittext);
		this.nameEditText = (EditText) mWrapper.findViewById(R.id.name_edittext);
		this.phoneEditText = (EditText) mWrapper.findViewById(R.id.phone_edittext);
		this.emailEditText = (EditText) mWrapper.findViewById(R.id.email_edittext);
		this.cancelButton = (Button) mWrapper.findViewById(R.id.cancel_button);
		this.sendButton = (Button) mWrapper.findViewById(R.id.send_button);
		this.standortButton = (Button) mWrapper.findViewById(R.id.standort_button);

		this.standortButtonView = (RelativeLayout) mWrapper.findViewById(R.id.standort_view);

		// set listener on button
		this.cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelAction();
			}
		});

		this.sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (validate().isEmpty()) {
					sendAction();
				} else {
					showAlertDialog(validate());
				}
			}
		});

		this.standortButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				geoLocationAction();
			}
		});

		// setOwnLocation may run before or after the view exists: if it runs before, the location
		// is only stored and this check decides visibility; if the location is non-null here, the
		// view keeps its layout default.
		if (this.ownLocation == null && this.standortButtonView != null) {
			Log.d("DefiAnmelde", "initGUI > ownLocation==null && this.standortButton!=null");
			this.standortButtonView.setVisibility(View.GONE);
		} else {
			Log.d("DefiAnmelde", "initGUI > else");
		}

		// Empties all text fields, including any filled in before the view was rebuilt.
		resetForumular();
	}

	private void geoLocationAction() {

		LocationUtils lu = new LocationUtils();
		// Does nothing without a location, though the button is hidden in that case anyway.
		if (this.ownLocation != null) {
			String[] stringArray = lu.getAdressSeperateForSync(lu.getGeocoder(getActivity()), ownLocation.getLatitude(),
					ownLocation.getLongitude());
			if (stringArray.length > 0) {
				// The first returned entry must hold at least six newline-separated lines in the
				// order street, number, postcode, city, breite, laenge; fewer lines would throw
				// here.
				String[] addressFields = stringArray[0].split("\n");
				String street = addressFields[0];
				String number = addressFields[1];
				String plz = addressFields[2];
				String city = addressFields[3];
				String breite = addressFields[4];
				String laenge = addressFields[5];

				streetEditText.setText(street);
				numberEditText.setText(number);
				plzEditText.setText(plz);
				cityEditText.setText(city);
				breiteEditText.setText(breite);
				// Overwrites whatever the user had typed in these six fields.
				laengeEditText.setText(laenge);
			}
		}
	}

	/**
	 * Reads every field before resetForumular clears them, so swapping these steps would send
	 * empty values.
	 */
	private void sendAction() {

		this.anmeldeDefi = new AnmeldeDefi();
		this.anmeldeDefi.setBeschreibung(this.descriptionEditText.getText().toString());
		this.anmeldeDefi.setStrasse(this.streetEditText.getText().toString());
		this.anmeldeDefi.setHnr(this.numberEditText.getText().toString());
		this.anmeldeDefi.setPlz(this.plzEditText.getText().toString());
		this.anmeldeDefi.setOrt(this.cityEditText.getText().toString());
		// Coordinates are passed on as typed text and are never parsed or range-checked.
		this.anmeldeDefi.setLaenge(this.laengeEditText.getText().toString());
		this.anmeldeDefi.setBreite(this.breiteEditText.getText().toString());
		this.anmeldeDefi.setLeitstelle(this.leitstelleEditText.getText().toString());
		this.anmeldeDefi.setName(this.nameEditText.getText().toString());
		this.anmeldeDefi.setTelefon(this.phoneEditText.getText().toString());
		this.anmeldeDefi.setEmail(this.emailEditText.getText().toString());

		resetForumular();
		// The listener must have been set, or this call throws a NullPointerException after the
		// form is already cleared.
		anmeldeDialogListener.onFinishDialog(this.anmeldeDefi);
		dismiss();
	}

	public void cancelAction() {
		resetForumular();
		dismiss();
	}

	/**
	 * Clears only the text fields; ownLocation and the standort view's visibility are kept.
	 */
	private void resetForumular() {
		this.descriptionEditText.setText("");
		this.streetEditText.setText("");
		this.numberEditText.setText("");
		this.plzEditText.setText("");
		this.cityEditText.setText("");
		this.breiteEditText.setText("");
		this.laengeEditText.setText("");
		this.leitstelleEditText.setText("");
		this.nameEditText.setText("");
		this.phoneEditText.setText("");
		this.emailEditText.setText("");
	}

	/**
	 * Only description, name and one of phone or email are required; the address, coordinates and
	 * leitstelle may stay empty.
	 */
	public String validate() {

		if (this.descriptionEditText.getText().toString().isEmpty()) {
			return getString(R.string.beschreibung_eingeben);
		}
		if (this.nameEditText.getText().toString().isEmpty()) {
			return getString(R.string.name_eingeben);
		}
		if (this.phoneEditText.getText().toString().isEmpty() && this.emailEditText.getText().toString().isEmpty()) {
			return getString(R.string.telefonnummer_email_eingeben);
		}

		return "";
	}

	public void showAlertDialog(String message) {
		// The listener does nothing; the OK button only closes the alert and keeps the form as it
		// was.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setPositiveButton(getString(R.string.ok), dialogClickListener).show();
	}

	// ***********
	// Listener //
	// ***********//

	public void setAnmeldeDialogListener(DefiAnmeldeDialogListener listener) {
		anmeldeDialogListener = listener;
	}

	/**
	 * Receives the finished entry once validation has passed.
	 */
	public static interface DefiAnmeldeDialogListener {

		void onFinishDialog(AnmeldeDefi anmeldeDefi);

	}

	/**
	 * No-op listener meant to be subclassed.
	 */
	public static class DefiAnmeldeDialogAdapter implements DefiAnmeldeDialogListener {

		public void onFinishDialog(AnmeldeDefi anmeldeDefi) {
		}
	}

	/**
	 * Stores the location and, once the view exists, shows or hides the standort view to match;
	 * passing null hides it again.
	 */
	public void setOwnLocation(Location loc) {
		this.ownLocation = loc;
		if (this.ownLocation == null) {
			Log.d("DefiAnmelde", "setOwnLocation > ownLocation==null && this.standortButton!=null");
			if (standortButtonView != null)
				standortButtonView.setVisibility(View.GONE);
		} else {
			Log.d("DefiAnmelde", "setOwnLocation > else");
			if (standortButtonView != null)
				standortButtonView.setVisibility(View.VISIBLE);
		}
	}

}
