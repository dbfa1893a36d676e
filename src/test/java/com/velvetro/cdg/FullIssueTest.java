/*
 * Tests the full issue screen, whose pager holds a description page and a comments page. Most
 * tests sign in, load the issue list so the issues are stored locally, then open one issue by its
 * id. They check the description fields and the star toggle, which changes at once on screen and
 * later on the server. They also check that each attachment kind opens its viewer, and that a
 * closed unrated issue asks for a rating. Other tests cover a launch from a notification, both
 * online and without the server, the voice player's life cycle, and posting comments.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvetro.cdg.models.IssueInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class FullIssueTest extends AppHarness {

    /**
     * The id must belong to an issue already stored by loadIssues(), except in the notification
     * tests, which pass their id in another extra.
     */
    private static FullIssueView open(String id) {
        return Robolectric.buildActivity(FullIssueView.class, new Intent().putExtra("id", id)).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        // Works only when the view's drawable was created from a resource id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static JSONObject serverIssue(int index) throws Exception {
        // Reads the stub's current data rather than the seed, so changes the app sent are visible.
        // Index 0 is issue i1 and index 2 is issue i3.
        return server.data().getJSONArray("issues").getJSONObject(index);
    }

    @Test
    public void theDescriptionShowsTheIssueAndFlipsItsStar() throws Exception {
        signIn();
        loadIssues();
        FullIssueView full = open("i1");
        View page = fragment(full, IssueDescriptionFragements.class).getView();
        // The title bar lives in the activity window, not in the page fragment.
        assertEquals("NORLA0001", text(full.getWindow().getDecorView(), R.id.title_bar));
        assertEquals("Comments (2)", full.btnComments.getText().toString());
        assertEquals("Issue_1_Lathe_A", text(page, R.id.title));
        assertEquals("Open", text(page, R.id.current_status));
        assertEquals("The spindle makes a grinding noise at high speed.", text(page, R.id.description));
        assertEquals("HIGH", text(page, R.id.priority));
        assertEquals(R.drawable.dot_orange, image(page, R.id.priority_type_image));
        // Only the suffix is fixed; the text before it varies, so the full value goes in the
        // failure message.
        assertTrue(text(page, R.id.date), text(page, R.id.date).endsWith(" ON 01 DEC"));
        assertEquals(R.drawable.ic_star_yellow, image(page, R.id.starred_issue));
        assertEquals(View.GONE, page.findViewById(R.id.feedback).getVisibility());

        // The star turns gray at once, while the server's copy changes only after the request
        // completes, hence the wait.
        page.findViewById(R.id.starred_issue).performClick();
        assertEquals(R.drawable.ic_star_gray, image(page, R.id.starred_issue));
        waitFor("the server's star", () -> serverIssue(0).getString("starred").equals("No"));
    }

    @Test
    public void eachKindOfAttachmentOpensItsViewer() throws Exception {
        signIn();
        loadIssues();
        View page = fragment(open("i1"), IssueDescriptionFragements.class).getView();
        page.findViewById(R.id.image_attached).performClick();
        // The photo opens in a dialog's WebView, which loads the server URL.
        WebView photo = ShadowDialog.getLatestDialog().findViewById(R.id.photo_view);
        assertEquals(server.url() + "media/leak-photo.png", shadowOf(photo).getLastLoadedUrl());

        String voice = server.url() + "media/voice-note.wav";
        // Robolectric's player needs media info registered for a data source before it can be
        // prepared: here 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IssueDescriptionFragements voicePage = fragment(open("i2"), IssueDescriptionFragements.class);
        voicePage.getView().findViewById(R.id.voice_attached).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        // While the voice plays, the dialog's button reads Pause.
        waitFor("the voice playing", () -> voicePage.mediaPlayer.isPlaying());
        assertEquals("Pause", ((TextView) player.findViewById(R.id.play_text)).getText().toString());

        // A video attachment starts DoubtVideoActivity with the file URL.
        fragment(open("i3"), IssueDescriptionFragements.class).getView().findViewById(R.id.video_attached).performClick();
        Intent video = nextStarted();
        assertEquals(DoubtVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.url() + "media/inspection.mp4", video.getStringExtra("url"));

        // Storage permission is granted before the PDF attachment is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment(open("i4"), IssueDescriptionFragements.class).getView().findViewById(R.id.pdf_attached).performClick();
        Intent pdf = nextStarted();
        assertEquals(ViewPdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(server.url() + "media/drawing.pdf", pdf.getStringExtra("url"));
    }

    /**
     * Depth-first search of the view tree; returns the first RatingBar, or null if there is none.
     */
    private static RatingBar ratingBar(View view) {
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RatingBar bar = ratingBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    @Test
    public void aClosedIssueNotYetRatedAsksForARating() throws Exception {
        signIn();
        loadIssues();
        View page = fragment(open("i3"), IssueDescriptionFragements.class).getView();
        // Opening a closed issue that has no rating shows the rating dialog straight away.
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // The rating is stored in the local model as soon as it is set; the server copy and the
        // thank-you toast come later.
        ratingBar(rating.getWindow().getDecorView()).setRating(4);
        assertEquals(4, new IssueInfo().getIssue("i3").getFeedback());
        waitFor("the thanks", () -> "Thank you for your feedback ".equals(toast()));
        assertEquals(4.0, serverIssue(2).getDouble("feedback"), 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.feedback).getVisibility());
        // Four stars are lit and the fifth stays gray.
        assertEquals(R.drawable.ic_star_yellow, image(page, R.id.star4));
        assertEquals(R.drawable.ic_star_gray, image(page, R.id.star5));

        // Clears the latest dialog, so a null afterwards means opening i4 showed none.
        ShadowDialog.reset();
        open("i4");
        assertEquals("a rated issue asks nothing", null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fromANotificationTheIssueIsFetchedAndLeavingGoesHome() throws Exception {
        signIn();
        // No loadIssues() here, so the issue has to come from the server; the pager gets its
        // adapter only after that fetch.
        FullIssueView full = Robolectric.buildActivity(FullIssueView.class,
                new Intent().putExtra("from_notification", "true").putExtra("DRFdoubt", "i2")).setup().get();
        waitFor("the issue", () -> full.pager.getAdapter() != null);
        // A notification launch opens on pager index 1.
        assertEquals(1, full.pager.getCurrentItem());
        assertEquals("NORPR0002", text(full.getWindow().getDecorView(), R.id.title_bar));
        assertEquals("Comments (1)", full.btnComments.getText().toString());
        IssueCommentsFragemment comments = fragment(full, IssueCommentsFragemment.class);
        assertEquals(1, comments.adapter.getItemCount());

        // Back from a notification launch starts HomeScreen and finishes this screen.
        full.onBackPressed();
        assertEquals(HomeScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(full.isFinishing());
    }

    @Test
    public void fromANotificationWithoutTheServerTheWaitEnds() throws Exception {
        signIn();
        loadIssues();
        Intent notification = new Intent().putExtra("from_notification", "true").putExtra("DRFdoubt", "i2");
        setOnline(false);
        FullIssueView offline = Robolectric.buildActivity(FullIssueView.class, notification).setup().get();
        // Offline, the wait dialog is not left showing, the no-internet toast appears, and the
        // pager is still built from the issues loaded earlier.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet), toast());
        assertNotNull(offline.pager.getAdapter());

        setOnline(true);
        // Nothing listens on port 1 of the loopback address, so requests fail quickly. The finally
        // block restores the shared server URL for later tests.
        System.setProperty("cdg.api.url", "http://127.0.0.1:1/");
        try {
            FullIssueView unreachable = Robolectric.buildActivity(FullIssueView.class, notification).setup().get();
            Dialog wait = ShadowDialog.getLatestDialog();
            // Once the request fails, the wait dialog must close and the pager must still be
            // built.
            waitFor("the wait to end", () -> !wait.isShowing());
            assertNotNull(unreachable.pager.getAdapter());
        } finally {
            System.setProperty("cdg.api.url", server.url());
        }
    }

    @Test
    public void theVoiceDialogPreparesOffTheMainThreadAndReleasesItsPlayer() throws Exception {
        signIn();
        loadIssues();
        String voice = server.url() + "media/voice-note.wav";
        // A 500 ms preparation delay keeps the player in PREPARING long enough to observe before
        // it starts playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 500));
        IssueDescriptionFragements page = fragment(open("i2"), IssueDescriptionFragements.class);
        View button = page.getView().findViewById(R.id.voice_attached);
        button.performClick();
        MediaPlayer first = page.mediaPlayer;
        waitFor("the preparation", () -> shadowOf(first).getState() == ShadowMediaPlayer.State.PREPARING);
        waitFor("the voice playing", first::isPlaying);
        // Closing the dialog releases the player, which leaves it in the END state.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A second tap creates a new player in the same field.
        button.performClick();
        MediaPlayer second = page.mediaPlayer;
        Dialog player = ShadowDialog.getLatestDialog();
        waitFor("the voice playing", second::isPlaying);
        // ASSERT makes any call made in an invalid state fail the test, so the error handling must
        // not touch the player wrongly.
        shadowOf(second).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // An error closes the dialog, and after settle() the fragment no longer holds a player.
        shadowOf(second).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(player.isShowing());
        settle();
        assertEquals(null, page.mediaPlayer);
    }

    @Test
    public void aCommentIsPostedAndAnAttachedVoiceOpens() throws Exception {
        signIn();
        loadIssues();
        FullIssueView full = open("i1");
        full.btnComments.performClick();
        IssueCommentsFragemment comments = fragment(full, IssueCommentsFragemment.class);
        settle();
        // The comment at position 1 carries a voice file, which opens AudioPlayDialog with its URL
        // and the author's name.
        comments.issueCommentList.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent voice = nextStarted();
        assertEquals(AudioPlayDialog.class.getName(), voice.getComponent().getClassName());
        assertEquals(server.url() + "media/voice-note.wav", voice.getStringExtra("url"));
        assertEquals("Service desk", voice.getStringExtra("name"));

        comments.yourComment.setText("Thanks, Monday works.");
        comments.getView().findViewById(R.id.send_comment).performClick();
        // Posting grows the list from two comments to three.
        waitFor("the comment in the list", () -> comments.adapter.getItemCount() == 3);
        JSONArray onServer = server.data().getJSONArray("comments");
        // The newest server comment must carry the issue id, the text and the signed-in user's
        // name.
        JSONObject posted = onServer.getJSONObject(onServer.length() - 1);
        assertEquals("i1", posted.getString("DRFdoubt"));
        assertEquals("Thanks, Monday works.", posted.getString("note"));
        assertEquals("Anna Berg", posted.getString("by"));
        assertEquals(3, new IssueInfo().getIssue("i1").getComments().size());

        // Sends again after the post; the server count must stay the same.
        comments.getView().findViewById(R.id.send_comment).performClick();
        settle();
        assertEquals("an empty comment sends nothing", onServer.length(), server.data().getJSONArray("comments").length());
    }
}
