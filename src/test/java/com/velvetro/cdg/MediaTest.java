/*
 * Checks the media screens under Robolectric. AudioPlayDialog fetches a voice message from the
 * test server's media path, plays it and toggles play and pause. It must survive being left both
 * during and after preparation, and it closes with a toast when the file cannot be loaded.
 * DoubtVideoActivity hands its url to a VideoView. ShadowMediaPlayer has no real audio, so each
 * playing test first registers the url's duration and preparation delay with it.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class MediaTest extends AppHarness {

    @Test
    public void theVoiceMessagePlaysAndPauses() throws Exception {
        String url = server.url() + "media/voice-note.wav";
        // MediaInfo(60000, 0) describes a 60-second clip that finishes preparing with no delay, so
        // playback can begin as soon as preparation is requested.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioPlayDialog dialog = Robolectric.buildActivity(AudioPlayDialog.class,
                new Intent().putExtra("url", url).putExtra("name", "Service desk")).setup().get();
        // The title is built from the "name" extra.
        assertEquals("Voice message from Service desk", dialog.getTitle().toString());
        waitFor("the voice playing", () -> dialog.mediaPlayer.isPlaying());
        assertEquals("Pause", dialog.textPlay.getText().toString());

        // One image toggles both ways, and the label names the action the next click takes:
        // "Pause" while playing, "Play" while paused.
        dialog.imgPlay.performClick();
        assertFalse(dialog.mediaPlayer.isPlaying());
        assertEquals("Play", dialog.textPlay.getText().toString());
        dialog.imgPlay.performClick();
        assertTrue(dialog.mediaPlayer.isPlaying());
        assertEquals("Pause", dialog.textPlay.getText().toString());
    }

    @Test
    public void theVoiceIsPreparedOffTheMainThreadAndAgainAfterLeaving() throws Exception {
        String url = server.url() + "media/voice-note.wav";
        // A 500 ms preparation delay keeps the player in PREPARING long enough for the screen to
        // be left before the clip is ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 500));
        ActivityController<AudioPlayDialog> screen = Robolectric.buildActivity(AudioPlayDialog.class, new Intent().putExtra("url", url)).setup();
        AudioPlayDialog dialog = screen.get();
        // ASSERT makes the shadow throw on any call that MediaPlayer does not allow in its current
        // state. The lifecycle steps below therefore fail the test if the screen pauses, starts or
        // releases the player at the wrong moment.
        shadowOf(dialog.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        waitFor("the preparation", () -> shadowOf(dialog.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
        // left before the voice is ready, then while it plays
        screen.pause().stop().restart().start().resume();
        waitFor("the voice playing", () -> dialog.mediaPlayer.isPlaying());
        screen.pause().stop().restart().start().resume();
        waitFor("the voice playing again", () -> dialog.mediaPlayer.isPlaying());
        screen.pause().stop().destroy();
        // END is the state after release, so destroying the screen must release the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.mediaPlayer).getState());
    }

    @Test
    public void aVoiceThatCannotBeLoadedClosesTheScreen() throws Exception {
        // The url names a file the test expects the server not to have; its media path answers 404
        // for unknown names, so the load fails and the screen must finish itself with a toast.
        AudioPlayDialog dialog = Robolectric.buildActivity(AudioPlayDialog.class,
                new Intent().putExtra("url", server.url() + "media/none.wav")).setup().get();
        waitFor("the screen to close", () -> dialog.isFinishing());
        assertEquals("Audio could not be loaded", toast());
    }

    @Test
    public void theVideoPlaysItsUrl() {
        DoubtVideoActivity video = Robolectric.buildActivity(DoubtVideoActivity.class,
                new Intent().putExtra("url", server.url() + "media/inspection video.mp4")).setup().get();
        VideoView view = video.findViewById(R.id.video);
        // The expected string has the space as %20, so the url must reach the VideoView escaped,
        // not exactly as given in the extra.
        assertEquals(server.url() + "media/inspection%20video.mp4", shadowOf(view).getVideoURIString());
        // Robolectric does not prepare the video itself, so the test fires the prepared listener
        // by hand; the activity's listener must then start playback.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }
}
