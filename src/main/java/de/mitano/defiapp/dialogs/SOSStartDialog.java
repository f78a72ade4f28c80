/*
 * Shows an emergency-start dialog whose content depends on two flags set before it is displayed.
 * onCreateView inflates the layout, removes the title bar and calls initGUI. initGUI reads
 * hasHelper and isGehoerlos to choose texts, image and visible sections, then wires every button.
 * Each action button forwards to the registered SOSStartDialogListener and then dismisses, while
 * close and cancel only dismiss. SOSStartDialogAdapter gives empty callbacks, so a caller can
 * override just the ones it needs.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;

import java.util.ArrayList;

public class SOSStartDialog extends DialogFragment {


    private ScrollView mWrapper;
    private Dialog dialog;
    private ArrayList<EmergencyAddress> emergencyAdresses;
    private Button notrufNospeakButton, notrufLocationButton, notrufHelperButton, closeButton,notrufButton,cancelButton,backButton;
    private RelativeLayout sosNotrufHelferView, sosNotrufLocationView,sosNotrufNospeakView;
    private LinearLayout buttonsView,closeView;

    private TextView notrufText,notrufHelferText;
    private ImageView emergencyActionImage;

    private boolean hasHelper ;
    private boolean isGehoerlos;

    SOSStartDialogListener sosDialogListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the inflated root is a ScrollView. The two-argument inflate returns the
        // inflated view itself only when container is null; otherwise it returns container.
        mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_sos_start, container);
        // Requested here, before the fragment's view becomes the dialog content, because window
        // features must be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initGUI();
        return mWrapper;
    }

    /**
     * Requires mWrapper from onCreateView. The flags are read only once here, so changing them
     * after the view exists has no effect on what is shown.
     */
    public void initGUI(){
        closeButton = (Button) mWrapper.findViewById(R.id.close_button);
        notrufButton = (Button) mWrapper.findViewById(R.id.notruf_button);
        cancelButton = (Button) mWrapper.findViewById(R.id.cancel_button);
        backButton = (Button) mWrapper.findViewById(R.id.back_button);
        notrufHelperButton= (Button) mWrapper.findViewById(R.id.notruf_helfer_button);
        notrufText= (TextView) mWrapper.findViewById(R.id.notruf_text);
        notrufHelferText= (TextView) mWrapper.findViewById(R.id.notruf_helfer_text);
        sosNotrufHelferView= (RelativeLayout) mWrapper.findViewById(R.id.sos_notruf_helfer_view);
        sosNotrufLocationView= (RelativeLayout) mWrapper.findViewById(R.id.sos_notruf_location_view);
        sosNotrufNospeakView= (RelativeLayout) mWrapper.findViewById(R.id.sos_notruf_nospeak_view);
        buttonsView= (LinearLayout) mWrapper.findViewById(R.id.buttons_view);
        closeView= (LinearLayout) mWrapper.findViewById(R.id.close_view);
        emergencyActionImage= (ImageView) mWrapper.findViewById(R.id.emergencyActionImage);
        notrufNospeakButton= (Button) mWrapper.findViewById(R.id.notruf_nospeak_button);
        notrufLocationButton= (Button) mWrapper.findViewById(R.id.notruf_location_button);

        // hasHelper only toggles the helper section; its text is still set below in both branches.
        if(hasHelper){
            sosNotrufHelferView.setVisibility(View.VISIBLE);
        }else{
            sosNotrufHelferView.setVisibility(View.GONE);
        }
        // When isGehoerlos is true, both texts and the image switch to their fax variants, and
        // only closeView remains in place of the button row and the location and nospeak sections.
        if(isGehoerlos){
            notrufHelferText.setText(getString(R.string.sos_notfax_helfer));
            notrufText.setText(getString(R.string.sos_notfax));
            emergencyActionImage.setImageResource(R.drawable.z_emergency_fax);
            // hide the notruf options, only the close button is shown.
            sosNotrufLocationView.setVisibility(View.GONE);
            sosNotrufNospeakView.setVisibility(View.GONE);
            buttonsView.setVisibility(View.GONE);
            closeView.setVisibility(View.VISIBLE);
        }else{
            notrufHelferText.setText(getString(R.string.sos_notruf_helfer));
            notrufText.setText(getString(R.string.sos_notruf));
            emergencyActionImage.setImageResource(R.drawable.z_emergency_call);
            // show notruf settings.
            sosNotrufLocationView.setVisibility(View.VISIBLE);
            sosNotrufNospeakView.setVisibility(View.VISIBLE);
            buttonsView.setVisibility(View.VISIBLE);
            closeView.setVisibility(View.GONE);
        }

        // Close and cancel both end the dialog without notifying the listener, unlike back and the
        // action buttons.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });

        notrufButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notrufAction();
            }
        });
        notrufHelperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notrufHelperAction();
            }
        });
        notrufLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notrufLocationAction();
            }
        });
        notrufNospeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notrufNospeakAction();
            }
        });
    }
    /**
     * The listener is notified before dismiss(), so its callback runs while the dialog is still
     * showing. sosDialogListener must be set by then, because it is called directly.
     */
    private void notrufAction() {
        sosDialogListener.onNotruf();
        dismiss();
    }
    private void notrufHelperAction() {
        sosDialogListener.onHelperNotruf();
        dismiss();
    }
    private void notrufLocationAction() {
        sosDialogListener.onNotrufLocation();
        dismiss();
    }
    private void notrufNospeakAction() {
        sosDialogListener.onNotrufNospeak();
        dismiss();
    }
    private void closeAction() {
        dismiss();
    }
    /**
     * Unlike closeAction, back also reports to the listener before dismissing.
     */
    private void backAction() {
        sosDialogListener.onBackButton();
        dismiss();
    }
    /**
     * Callbacks invoked by the action buttons, each exactly once per click, just before the dialog
     * dismisses itself.
     */
    public interface SOSStartDialogListener{
        void onNotruf();
        void onHelperNotruf();
        void onNotrufLocation();
        void onNotrufNospeak();
        void onBackButton();
    }

    /**
     * Must be called before the dialog is shown if any action button can be clicked.
     */
    public void setSOSDialogListener(SOSStartDialogListener sosDialogListener){
        this.sosDialogListener = sosDialogListener;
    }


    /**
     * No-op implementation of every callback, meant to be subclassed with only the needed methods
     * overridden.
     */
    public static class SOSStartDialogAdapter implements SOSStartDialogListener{

        @Override
        public void onNotruf() {

        }

        @Override
        public void onHelperNotruf() {

        }
        @Override
        public void onNotrufLocation(){
        }
        @Override
        public void onNotrufNospeak(){
        }

        @Override
        public void onBackButton() {

        }
    }

    /**
     * Call before the dialog is shown; initGUI reads the value when the view is created.
     */
    public void setHasHelper(boolean value){
        hasHelper= value;
    }

    public void setIsGehoerlos(boolean value){
        isGehoerlos= value;
    }

}
