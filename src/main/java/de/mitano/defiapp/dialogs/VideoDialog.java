/*
 * Shows a small dialog with play, profile and close buttons. onCreateView inflates the layout,
 * drops the title bar and wires the buttons in initGUI. Play and profile notify the registered
 * VideoDialogListener and then dismiss, while close only dismisses. VideoDialogAdapter offers
 * empty callbacks for partial overriding.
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
import android.widget.ScrollView;

import de.mitano.defiapp.R;
import de.mitano.defiapp.model.defibrillator.EmergencyAddress;

import java.util.ArrayList;

public class VideoDialog extends DialogFragment {


    private ScrollView mWrapper;
    private Dialog dialog;
    private ArrayList<EmergencyAddress> emergencyAdresses;
    private Button closeButton, profileButton, playButton;

    VideoDialogListener videoDialogListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ScrollView cast depends on dialog_video having a ScrollView root; inflate returns
        // that view only when container is null.
        mWrapper = (ScrollView) inflater.inflate(R.layout.dialog_video, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initGUI();
        return mWrapper;
    }

    /**
     * Requires mWrapper to be set, so it is only valid after inflation in onCreateView.
     */
    public void initGUI(){
        playButton = (Button) mWrapper.findViewById(R.id.play_button);
        closeButton = (Button) mWrapper.findViewById(R.id.close_button);
        profileButton = (Button) mWrapper.findViewById(R.id.profile_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAction();
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileAction();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });
    }

    /**
     * Notifies before dismissing. videoDialogListener must be set beforehand, since it is called
     * without a check.
     */
    private void playAction() {
        videoDialogListener.onPlay();
        dismiss();
    }


    private void profileAction() {
        videoDialogListener.onProfile();
        dismiss();
    }

    /**
     * Ends the dialog without any listener callback.
     */
    private void closeAction() {
        dismiss();
    }

    public interface VideoDialogListener{
        void onPlay();
        void onProfile();
    }

    public void setVideoDialogListener(VideoDialogListener videoDialogListener){
        this.videoDialogListener = videoDialogListener;
    }


    /**
     * Empty implementations of both callbacks, so subclasses override only what they need.
     */
    public static class VideoDialogAdapter implements VideoDialogListener{

        @Override
        public void onProfile() {

        }


        @Override
        public void onPlay() {

        }
    }
}
