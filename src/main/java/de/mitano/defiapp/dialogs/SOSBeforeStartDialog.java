/*
 * Title-less dialog with an emergency-call prompt and three buttons. onCreateView inflates the
 * layout, and initGUI sets the prompt text and image in code and wires the buttons. The
 * emergency-call button calls the listener's onNotruf and then dismisses. Both the close button
 * and the defibrillator button only dismiss the dialog. The listener is needed only for the call
 * button, and it has to be set through setSOSBeforeDialogListener before that button is tapped,
 * since notrufAction calls it without a null check.
 */
package de.mitano.defiapp.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;

import java.util.ArrayList;

public class SOSBeforeStartDialog extends DialogFragment {


	private ScrollView mWrapper;
	private Dialog dialog;
	private Button closeButton;
	private Button notrufButton;
	private Button defiAnzeigenButton;
	private RelativeLayout sosNotrufHelferView;
	private Button notrufHelperButton;
	private TextView notrufHelferText;
	private TextView notrufText;
	private ImageView emergencyActionImage;
	SOSBeforeDialogListener sosDialogListener;
	private ArrayList<EmergencyAddress> emergencyAdresses;

	/**
	 * Empty onNotruf implementation; setSOSBeforeDialogListener accepts only this type, so callers
	 * pass an instance or subclass of it.
	 */
	public static class SOSBeforeDialogAdapter implements SOSBeforeDialogListener {

		@Override
		public void onNotruf() {

		}
	}

	public interface SOSBeforeDialogListener {
		void onNotruf();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_sos_before_start, container);
		// Removes the title bar before the dialog's content is set.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		initGUI();

		return mWrapper;
	}

	public void initGUI() {
		closeButton = (Button) mWrapper.findViewById(R.id.close_button_before);
		notrufButton = (Button) mWrapper.findViewById(R.id.notruf_button_before);
		defiAnzeigenButton = (Button) mWrapper.findViewById(R.id.sos_defi_button_before);
		notrufText = (TextView) mWrapper.findViewById(R.id.notruf_text);
		emergencyActionImage = (ImageView) mWrapper.findViewById(R.id.emergencyActionImage);

		// The text and image come from code rather than from the layout.
		notrufText.setText(getString(R.string.sos_notruf));
		emergencyActionImage.setImageResource(R.drawable.z_emergency_call);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAction();
			}

		});

		notrufButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notrufAction();
			}
		});
		// Uses the same closeAction as the close button, so the listener is not notified.
		defiAnzeigenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAction();
			}
		});


	}

	/**
	 * Notifies the listener before dismissing.
	 */
	private void notrufAction() {
		sosDialogListener.onNotruf();
		dismiss();
	}

	private void closeAction() {
		dismiss();
	}

	/**
	 * The parameter is the adapter class rather than the interface, so a plain
	 * SOSBeforeDialogListener implementation or a lambda cannot be passed.
	 */
	public void setSOSBeforeDialogListener(SOSBeforeDialogAdapter sosDialogListener){
		this.sosDialogListener=sosDialogListener;
	}

}
