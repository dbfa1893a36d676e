/*
 * Streams a single audio file from a URL passed in the intent and plays it with a play/pause
 * button, a seek bar and an elapsed-time label. The MediaPlayer is created in onCreate, gets its
 * data source in loadAudioAsync, is prepared asynchronously and starts itself in onPrepared.
 * PlaybackUpdaterseek then reposts itself on mHandlerseek to move the seek bar and time label
 * until onStop removes it. The prepared flag couples onStop and onStart so that a stopped player
 * is prepared again, and onDestroy releases the player.
 */
package com.velvetro.cdg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AudioPlayDialog extends Activity implements View.OnClickListener {

    ImageView imgPlay;
    TextView textPlay, txtTime;
    SeekBar seekBar;
    MediaPlayer mediaPlayer = null;
    ProgressDialog m_pd = null;
    Handler mHandlerseek = new Handler();
    String name = "CDG";

    /**
     * A single reusable runnable; its view fields are filled before each posting, and
     * removeCallbacks in onStop relies on this one instance.
     */
    private PlaybackUpdaterseek mSeekbarUpdater = new PlaybackUpdaterseek();
    String url;
    /**
     * Tracks the play/pause button state; onPrepared sets it and clicks toggle it.
     */
    boolean isPlay = false;
    // True from onPrepared until onStart prepares the player again after onStop has stopped it.
    boolean prepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_play_dialog);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            // A URL that has no "http" anywhere gets "http:" prepended, so a value starting with
            // "//" becomes a full http URL.
            if (url != null && !url.contains("http")) {
                url = "http:" + url;
            }

            // The title defaults to "CDG"; with a "name" extra it becomes "Voice message from "
            // followed by that name.
            if (extras.containsKey("name")) {
                name = extras.getString("name");
                name = "Voice message from " + name;
            }
        }

        setTitle(name);

        imgPlay = findViewById(R.id.imgPlay);
        textPlay = findViewById(R.id.play_text);
        txtTime = findViewById(R.id.txtTime);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        m_pd = new ProgressDialog(this);
        m_pd.setMessage(Html.fromHtml("Please wait audio is loading"));
        // Not cancelable, so the user waits until hideProgress runs after loading or on a player
        // error.
        m_pd.setCancelable(false);
        showProgress();
        mediaPlayer = new MediaPlayer();
        // The data source is set on a background thread. prepareAsync() is called later in
        // onPostExecute on the main thread, and onPrepared starts playback.
        new loadAudioAsync().execute();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled here; only the
                // loading dialog is closed.
                hideProgress();
                return false;
            }
        });
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing: the player is paused only if it is actually playing, and the button
                // ends on the play icon.
                if (isPlay) {
                    isPlay = false;
                    imgPlay.setImageResource(R.drawable.ic_pause_1);
                    textPlay.setText("Pause");
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        imgPlay.setImageResource(R.drawable.ic_play_1);
                        textPlay.setText("Play");
                    }
                    imgPlay.setImageResource(R.drawable.ic_play_1);
                } else {
                    // Resuming: warns when the music stream volume is 0, starts the player and
                    // restarts the seek-bar updater after 100 ms.
                    isPlay = true;
                    imgPlay.setImageResource(R.drawable.ic_pause_1);
                    textPlay.setText("Pause");
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume == 0) {
                        Toast.makeText(getApplicationContext(), "Please up your device volume", Toast.LENGTH_LONG).show();
                    }
                    mediaPlayer.start();
                    imgPlay.setImageResource(R.drawable.ic_pause_1);
                    seekBar.setProgress(0);
                    mSeekbarUpdater.mBarToUpdate = seekBar;
                    mSeekbarUpdater.txttime = txtTime;
                    mHandlerseek.postDelayed(mSeekbarUpdater, 100);
                }
            }
        });
    }


    /**
     * Splits milliseconds into hours, minutes and seconds by integer division, each zero-padded to
     * two digits; for example, 3725000 ms is 1 h, 2 min, 5 s, giving "01:02:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        buf
                .append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A player stopped in onStop is prepared again when the activity comes back.
        if (prepared) {
            prepared = false;
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop() is called only on a prepared player; the flag stays true, so onStart knows to
        // prepare it again.
        if (prepared)
            mediaPlayer.stop();
        // Removing the runnable stops the 500 ms updates while the activity is not visible;
        // onPrepared or a play click posts it again.
        mHandlerseek.removeCallbacks(mSeekbarUpdater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's native resources; the player cannot be used after this.
        mediaPlayer.release();
    }

    public void showProgress() {
        if (m_pd != null)
            m_pd.show();
    }

    public void hideProgress() {
        if (m_pd != null)
            m_pd.dismiss();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Returns null on success, or an error message that onPostExecute shows before closing the
     * screen.
     */
    private class loadAudioAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            try {
                // Only a setDataSource failure produces a message; a failure in setAudioStreamType
                // is printed and loading continues.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "Audio could not be loaded";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideProgress();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideProgress();
            // Without a data source the player cannot play, so the screen closes.
            if (result != null) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            try {
                // prepareAsync() buffers off the main thread and then calls onPrepared.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Marks the player prepared so onStop may stop it. It then starts playback
                        // and the updater and sets the button to its pause state.
                        prepared = true;
                        mp.start();
                        seekBar.setProgress(0);
                        mSeekbarUpdater.mBarToUpdate = seekBar;
                        mSeekbarUpdater.txttime = txtTime;
                        mHandlerseek.postDelayed(mSeekbarUpdater, 100);
                        imgPlay.setImageResource(R.drawable.ic_pause_1);
                        isPlay = true;
                        textPlay.setText("Pause");
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class PlaybackUpdaterseek implements Runnable {
        public SeekBar mBarToUpdate = null;
        public TextView txttime = null;
        public ImageView img = null;

        @Override
        public void run() {
            // Progress is a percentage of the duration; for example, 30000 ms into a 120000 ms
            // clip gives 25. The label shows minutes and seconds, and the runnable reposts itself
            // every 500 ms.
            mBarToUpdate.setProgress((100 * mediaPlayer.getCurrentPosition()) / mediaPlayer.getDuration());
            txttime.setText(changeDateFormat("hh:mm:ss", "mm:ss", getTimeString(mediaPlayer.getCurrentPosition())));
            mHandlerseek.postDelayed(this, 500);
        }
    }

    /**
     * Parses date with inputpattern and reformats it with outputpattern; for example, "00:01:05"
     * read as "hh:mm:ss" and written as "mm:ss" gives "01:05", dropping the hour. A parse failure
     * returns the empty string.
     */
    public String changeDateFormat(String inputpattern, String outputpattern, String date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputpattern);
        Date parsed = null;
        String outputDate = "";
        try {
            parsed = inputFormat.parse(date);
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputpattern);
            outputDate = outputFormat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputDate;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback when the activity leaves the foreground, if it is playing.
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
