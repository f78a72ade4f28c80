/*
 * Shows one raw video resource full screen on a black background and finishes the activity once
 * playback completes. onCreate builds the view tree in code, reads the resource id from the
 * launching intent, points the video view at a resource URI built from the package name and that
 * id, and starts playback right away.
 */
package de.mitano.defiapp.views;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays the raw video resource given as the int extra EXTRA_FILE_RES full screen and closes when it
 * has ended.
 */
public class VideoPlayer extends Activity {

    public static final String EXTRA_FILE_RES = "fileRes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, which comes later in this
        // method, or the window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        // A missing extra yields 0, giving a URI that ends in /0.
        int fileRes = getIntent().getIntExtra(EXTRA_FILE_RES, 0);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + fileRes));
        videoView.start();
    }
}
