/*
 * Plays a video from the url intent extra in a VideoView with standard media controls, with
 * FLAG_SECURE set so the window content is kept out of screenshots and non-secure displays.
 * onCreate builds the player and starts a helper thread. When the video is prepared, onPrepared
 * signals mHandler2, which interrupts and drops that thread before playback starts. Fonts are
 * applied through the Calligraphy context wrapper.
 */
package com.velvetro.cdg;

import android.app.ActionBar;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DoubtVideoActivity extends AppCompatActivity {
    VideoView mVideoView;
    MediaController mController;

    String link = "";
    Thread thread;
    Runnable runnable;
    boolean running;
    int progresscount = 0;
    ActionBar action = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DoubtVideoActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.play_video);
        action = this.getActionBar();
       if (action != null)
            action.hide();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("url")) {
                link = extra.getString("url");
                // Only spaces are percent-encoded, e.g. "my clip.mp4" becomes "my%20clip.mp4";
                // other characters reach Uri.parse unchanged.
                if (link != null && link.contains(" ")) {
                    link = link.replaceAll(" ", "%20");
                }
            }
        }

        mVideoView = findViewById(R.id.video);

        mVideoView.setVisibility(View.VISIBLE);

            mController = new MediaController(this);
            // running keeps its default false in this class, so a thread is started on each
            // onCreate.
            if (!running) {
                progresscount = 0;
                thread = new Thread(runnable);
                thread.start();
            }

            // The controller is anchored to the video view and drives it as its media player, so
            // its play, pause and seek act on this VideoView.
            mController.setAnchorView(mVideoView);
            mController.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(mController);

        mVideoView.setVideoURI(Uri.parse(link));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // FLAG_SECURE is set again, with the same flags as in onCreate, once the media is
                // ready.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
                mHandler2.sendEmptyMessage(0);
                mVideoView.start();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thread = null;
        runnable = null;

    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread building the
     * activity, the main thread; message 0 from onPrepared is its only sender here.
     */
    public Handler mHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (DoubtVideoActivity.this.thread != null) {
                DoubtVideoActivity.this.thread.interrupt();
                progresscount = 0;
                thread = null;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Focus is cleared from the video view before the default back handling closes the
        // activity.
        if (mVideoView != null) {
            mVideoView.clearFocus();
        }
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
