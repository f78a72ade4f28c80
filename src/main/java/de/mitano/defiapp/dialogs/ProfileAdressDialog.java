/*
 * Form dialog for creating or editing either an emergency address or the user's own home record.
 * The caller sets isHome, insertMode, the address and the listener before showing it, because
 * onCreateView calls initGUI, which reads these flags to pick labels, visible rows, title and
 * keyboard action, and then clears or fills the fields. Save runs validate, which returns the
 * message for the first missing required field or an empty string. On an empty string saveAction
 * copies the fields into an EmergencyAddress and reports it through the add or edit callback, then
 * dismisses. Cancel clears the form and dismisses without calling the listener.
 */
package de.mitano.defiapp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.controller.HelperLib;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;

public class ProfileAdressDialog extends DialogFragment implements TextView.OnEditorActionListener {

	private EditText mEditText;
	private ScrollView mWrapper;
	private EditText descriptionEditText;
	private EditText namefirmEditText;
	private EditText streetEditText;
	private EditText numberEditText;
	private EditText additionalEditText;
	private EditText plzEditText;
	private EditText cityEditText;
	private EditText phoneEditText;
	private EditText countryCodeEditText;
	private Dialog dialog;
	private Button cancelButton;
	private Button saveButton;
	private TextView descriptionHeadline;
	private TextView namefirmHeadline;
	private TextView addressHeadline;
	private TextView phoneHeadline;
	private TextView profileDialogHeadline;
	/**
	 * Chooses whether the form starts blank or filled, which title is shown, whether saveAction
	 * builds a new object, and which listener callback receives it; it has no effect unless it is
	 * set before the view is created.
	 */
	private boolean insertMode;
	private EmergencyAddress emergencyAddress;
	/**
	 * Defaults to false, so a dialog shown without setIsHome behaves as the emergency address
	 * form, with the description row shown and the phone row hidden.
	 */
	private boolean isHome = false;
	private LinearLayout phoneNumberLayout;
	/**
	 * saveAction calls this without a null check, so it must be set before Save can be pressed.
	 */
	ProfileAddressDialogListener profileListener;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		Log.d("Emergency", "onKey view:" + v.toString() + " actionId" + actionId + " event:" + event.toString());

		if (actionId == KeyEvent.KEYCODE_ENTER) {
			// actions performed on this edittext
			v.requestFocus();
		}

		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is cast to ScrollView, and initGUI finds every child view through this
		// field, so it has to be assigned first.
		mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_profile, container);

		initGUI();

		return mWrapper;
	}

	public void initGUI() {
		profileDialogHeadline = (TextView) mWrapper.findViewById(R.id.profiledialog_headline);
		descriptionHeadline = (TextView) mWrapper.findViewById(R.id.description_headline);
		descriptionEditText = (EditText) mWrapper.findViewById(R.id.description_edittext);
		namefirmHeadline = (TextView) mWrapper.findViewById(R.id.namefirm_headline);
		namefirmEditText = (EditText) mWrapper.findViewById(R.id.namefirm_edittext);
		addressHeadline = (TextView) mWrapper.findViewById(R.id.address_headline);
		streetEditText = (EditText) mWrapper.findViewById(R.id.street_edittext);
		numberEditText = (EditText) mWrapper.findViewById(R.id.hnr_edittext);
		additionalEditText = (EditText) mWrapper.findViewById(R.id.additional_edittext);
		plzEditText = (EditText) mWrapper.findViewById(R.id.plz_edittext);
		cityEditText = (EditText) mWrapper.findViewById(R.id.ort_edittext);
		phoneHeadline = (TextView) mWrapper.findViewById(R.id.phone_headline);
		phoneEditText = (EditText) mWrapper.findViewById(R.id.phone_edittext);
		countryCodeEditText = (EditText) mWrapper.findViewById(R.id.countrycode_edittext);
		cancelButton = (Button) mWrapper.findViewById(R.id.cancel_button);
		saveButton = (Button) mWrapper.findViewById(R.id.save_button);
		phoneNumberLayout = (LinearLayout) mWrapper.findViewById(R.id.phoneNumberLayout);

		// The in-layout headline stays hidden; the heading is shown as the dialog title set
		// further down instead.
		profileDialogHeadline.setVisibility(View.GONE);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAction();
			}

		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty string means every required field is filled; otherwise the second call
				// returns the same message, since nothing changes between the two calls.
				if (validate().isEmpty()) {
					saveAction();
				} else {
					showAlertDialog(validate());
				}

			}
		});

		// The home form hides the description, because saveAction stores a fixed description for
		// it, and shows the phone and country code row; the emergency form does the reverse and
		// relabels the name field to also accept a company.
		if (isHome) {
			descriptionEditText.setVisibility(View.GONE);
			descriptionHeadline.setVisibility(View.GONE);
			phoneHeadline.setVisibility(View.VISIBLE);
			phoneNumberLayout.setVisibility(View.VISIBLE);
			namefirmHeadline.setText(getString(R.string.name));
			namefirmEditText.setHint(R.string.your_name);
			if (insertMode) {
				getDialog().setTitle(R.string.stammdaten_anlegen);
			} else {
				getDialog().setTitle(R.string.stammdaten_bearbeiten);
			}
			// With the phone row visible the city field's keyboard action moves on to the next
			// field; in the emergency form it offers Done instead.
			cityEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			descriptionEditText.setVisibility(View.VISIBLE);
			descriptionHeadline.setVisibility(View.VISIBLE);
			phoneHeadline.setVisibility(View.GONE);
			phoneNumberLayout.setVisibility(View.GONE);
			namefirmHeadline.setText(getString(R.string.name_firma));
			namefirmEditText.setHint(R.string.your_name_firm);
			if (insertMode) {
				getDialog().setTitle(R.string.notfalladresse_anlegen);
			} else {
				getDialog().setTitle(R.string.notfalladresse_bearbeiten);
			}
			cityEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Insert mode starts with a cleared form; edit mode loads the values of the address passed
		// to setEmergencyAddress.
		if (insertMode) {
			resetForumular();
		} else {
			setFormular();
		}
	}

	/**
	 * In edit mode the object passed to setEmergencyAddress is changed in place and handed back.
	 * In insert mode a new object is created. Hidden fields are copied too, except that the home
	 * entry is saved under the description EmergencyAdresses reads (R.string.zuhause).
	 */
	private void saveAction() {
		if (insertMode) {
			emergencyAddress = new EmergencyAddress();
		}
		emergencyAddress.setDescription(isHome ? getString(R.string.zuhause) : descriptionEditText.getText().toString());
		emergencyAddress.setName(namefirmEditText.getText().toString());
		emergencyAddress.setStreet(streetEditText.getText().toString());
		emergencyAddress.setNumber(numberEditText.getText().toString());
		emergencyAddress.setAdditional(additionalEditText.getText().toString());
		emergencyAddress.setZipcode(plzEditText.getText().toString());
		emergencyAddress.setCity(cityEditText.getText().toString());
		emergencyAddress.setPhone(phoneEditText.getText().toString());
		emergencyAddress.setCountryCode(countryCodeEditText.getText().toString());
		// Stores which form produced the record alongside the data.
		emergencyAddress.setIsHome(isHome);

		// The object keeps its values because each field was copied out as a String before the
		// views are cleared.
		resetForumular();

		if (insertMode) {
			profileListener.onFinishAddDialog(emergencyAddress);
		} else {
			profileListener.onFinishEditDialog(emergencyAddress);
		}
		dismiss();
	}

	/**
	 * No listener callback is made, so in edit mode the address object is left exactly as it was
	 * passed in.
	 */
	public void cancelAction() {
		resetForumular();
		dismiss();
	}

	/**
	 * Every text field is emptied except the country code, which is prefilled with
	 * HelperLib.getCountryZipCode().
	 */
	private void resetForumular() {
		descriptionEditText.setText("");
		namefirmEditText.setText("");
		streetEditText.setText("");
		numberEditText.setText("");
		additionalEditText.setText("");
		plzEditText.setText("");
		cityEditText.setText("");
		phoneEditText.setText("");
		countryCodeEditText.setText(HelperLib.getCountryZipCode());
	}

	/**
	 * Resets first so that a null getter leaves its field blank, or at the default country code,
	 * instead of showing stale text. For example, an address with a null phone and a null country
	 * code shows an empty phone field and the default code. A null address leaves the whole form
	 * reset.
	 */
	private void setFormular() {
		resetForumular();
		if (emergencyAddress != null) {
			if (emergencyAddress.getDescription() != null) {
				descriptionEditText.setText(emergencyAddress.getDescription());
			}
			if (emergencyAddress.getName() != null) {
				namefirmEditText.setText(emergencyAddress.getName());
			}
			if (emergencyAddress.getStreet() != null) {
				streetEditText.setText(emergencyAddress.getStreet());
			}
			if (emergencyAddress.getNumber() != null) {
				numberEditText.setText(emergencyAddress.getNumber());
			}
			if (emergencyAddress.getAdditional() != null) {
				additionalEditText.setText(emergencyAddress.getAdditional());
			}
			if (emergencyAddress.getZipcode() != null) {
				plzEditText.setText(emergencyAddress.getZipcode());
			}
			if (emergencyAddress.getCity() != null) {
				cityEditText.setText(emergencyAddress.getCity());
			}
			if (emergencyAddress.getPhone() != null) {
				phoneEditText.setText(emergencyAddress.getPhone());
			}
			if (emergencyAddress.getCountryCode() != null) {
				countryCodeEditText.setText(emergencyAddress.getCountryCode());
			}
		}
	}

	/**
	 * These setters must run before the dialog is shown, since initGUI reads the values during
	 * onCreateView.
	 */
	public void setIsHome(boolean isHome) {
		this.isHome = isHome;
	}

	public void setInsertMode(boolean insertMode) {
		this.insertMode = insertMode;
	}

	public void setEmergencyAddress(EmergencyAddress emergencyAddress) {
		this.emergencyAddress = emergencyAddress;
	}

	public void setProfileListener(ProfileAddressDialogListener profileListener) {
		this.profileListener = profileListener;
	}

	/**
	 * Checks the fields in a fixed order and returns the message for the first empty one, or ""
	 * when all pass. The description is required only in the emergency form; phone and country
	 * code are required only in the home form; the additional field is never checked. Example: a
	 * home form with empty name and street returns only the name message. An empty country code
	 * yields the same message as an empty phone.
	 */
	public String validate() {
		String errorMessage = !isHome && descriptionEditText.getText().toString().isEmpty() ? getString(R.string.beschreibung_eingeben) :
				(namefirmEditText.getText().toString().isEmpty() ? getString(R.string.name_firma_eingeben) :
						(streetEditText.getText().toString().isEmpty() ? getString(R.string.strasse_eingeben) :
								(numberEditText.getText().toString().isEmpty() ? getString(R.string.hnr_eingeben) :
										(plzEditText.getText().toString().isEmpty() ? getString(R.string.plz_eingeben) :
												(cityEditText.getText().toString().isEmpty() ? getString(R.string.ort_eingeben) :
														(isHome && phoneEditText.getText().toString().isEmpty() ? getString(R.string.telefonnummer_eingeben) :
																(isHome && countryCodeEditText.getText().toString().isEmpty()? getString(R.string.telefonnummer_eingeben): "")))))));
		return errorMessage;
	}

	/**
	 * The OK handler does nothing, so pressing OK only closes the alert and the form stays open
	 * with its entries.
	 */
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
	 * onFinishAddDialog receives a newly created address in insert mode; onFinishEditDialog
	 * receives the updated address in edit mode.
	 */
	public interface ProfileAddressDialogListener {
		void onFinishAddDialog(EmergencyAddress emergencyAddress);

		void onFinishEditDialog(EmergencyAddress emergencyAddress);
	}

}
