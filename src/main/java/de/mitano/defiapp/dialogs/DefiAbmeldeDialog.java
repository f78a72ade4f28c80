/*
 * Dialog fragment that collects a report about a defibrillator (description, reporter name, phone,
 * email and a reason from a spinner) and hands it to a listener as an AbmeldeDefi. onCreateView
 * inflates the layout into mWrapper and initGUI binds the widgets, fills the reason spinner and
 * clears the form. The send button runs validate; an empty result builds the AbmeldeDefi with
 * idDefi and passes it to the listener, and any other result is shown in an alert. setIdDefi and
 * setAbmeldeDialogListener must be called before the user sends.
 */
package de.mitano.defiapp.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.AbmeldeDefi;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class DefiAbmeldeDialog extends DialogFragment implements OnEditorActionListener {

	// Dialog Elements
	private EditText descriptionEditText,
			nameEditText,
			phoneEditText,
			emailEditText;

	private Spinner reasonSpinner;
	private Button sendButton;
	private Button cancelButton;
	// *******************//

	// Fields
	// *******************//

	private DefiAbmeldeDialogListener abmeldeDialogListener;
	private AbmeldeDefi abmeldeDefi;
	/**
	 * Copied unchanged into the AbmeldeDefi on send; stays 0 if setIdDefi was never called.
	 */
	private int idDefi;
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

	public int getIdDefi() {
		return idDefi;
	}

	public void setIdDefi(int idDefi) {
		this.idDefi = idDefi;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_defi_abmelden, container);
		// Asks for a window without a title bar; this runs before the view is returned and the
		// dialog is shown.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initGUI looks up every widget inside mWrapper, so it must come after the inflate.
		initGUI();
		return mWrapper;
	}

	public void initGUI() {

		// Fill in GUI objects
		this.reasonSpinner = (Spinner) mWrapper.findViewById(R.id.reason_pinner);
		this.descriptionEditText = (EditText) mWrapper.findViewById(R.id.description_edittext);
		this.nameEditText = (EditText) mWrapper.findViewById(R.id.name_edittext);
		this.phoneEditText = (EditText) mWrapper.findViewById(R.id.phone_edittext);
		this.emailEditText = (EditText) mWrapper.findViewById(R.id.email_edittext);
		this.cancelButton = (Button) mWrapper.findViewById(R.id.cancel_button);
		this.sendButton = (Button) mWrapper.findViewById(R.id.send_button);

		// set listener on button
		this.cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelAction();
			}
		});

		this.sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// validate is called again in the else branch to get the same message for the
				// alert.
				if (validate().isEmpty()) {
					sendAction();
				} else {
					showAlertDialog(validate());
				}
			}
		});

		ArrayList<CharSequence> reasons = new ArrayList<CharSequence>();
		// Position 0 is a prompt rather than a real reason; validate rejects it and resetForumular
		// selects it.
		reasons.add(getString(R.string.defi_error_reasons));
		reasons.add(getString(R.string.out_of_order));
		reasons.add(getString(R.string.wrong_input));
		reasons.add(getString(R.string.sonstiges));

		// Data adapter
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_spinner_item, reasons);

		// Drop down layout style - list view with radio button
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		this.reasonSpinner.setAdapter(adapter);

		resetForumular();
	}

	/**
	 * Reads every field before resetForumular clears them; swapping these steps would send an
	 * empty report.
	 */
	private void sendAction() {

		this.abmeldeDefi = new AbmeldeDefi();

		this.abmeldeDefi.setBeschreibung(descriptionEditText.getText().toString());
		this.abmeldeDefi.setName(nameEditText.getText().toString());
		this.abmeldeDefi.setTelefon(phoneEditText.getText().toString());
		this.abmeldeDefi.setEmail(emailEditText.getText().toString());
		// Stores the spinner's display text, not its position, as the reason.
		this.abmeldeDefi.setReason(reasonSpinner.getSelectedItem().toString());
		this.abmeldeDefi.setIdDefi(idDefi);

		resetForumular();
		// The listener must have been set, or this call throws a NullPointerException after the
		// form is already cleared.
		abmeldeDialogListener.onFinishDialog(this.abmeldeDefi);
		dismiss();
	}

	public void cancelAction() {
		resetForumular();
		dismiss();
	}

	private void resetForumular() {
		this.descriptionEditText.setText("");
		this.nameEditText.setText("");
		this.phoneEditText.setText("");
		this.emailEditText.setText("");
		this.reasonSpinner.setSelection(0);
	}

	/**
	 * Returns the message for the first failed check in this order, or "" when all pass; either
	 * phone or email is enough for contact.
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
		// Rejects the prompt entry added first in initGUI.
		if (this.reasonSpinner.getSelectedItemPosition() == 0) {
			return getString(R.string.defi_error_reasons);
		}

		return "";
	}

	public void showAlertDialog(String message) {
		// The listener does nothing; the OK button only closes the alert and leaves the form as it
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

	public void setAbmeldeDialogListener(DefiAbmeldeDialogListener listener) {
		abmeldeDialogListener = listener;
	}

	/**
	 * Receives the finished report once validation has passed.
	 */
	public static interface DefiAbmeldeDialogListener {

		void onFinishDialog(AbmeldeDefi abmeldeDefi);

	}

	/**
	 * No-op listener meant to be subclassed.
	 */
	public static class DefiAbmeldeDialogAdapter implements DefiAbmeldeDialogListener {

		public void onFinishDialog(AbmeldeDefi abmeldeDefi) {
		}
	}

}
