/*
 * Tests the issue details screen for a closed issue: its fields and priority colour, posting a
 * comment that reaches the server and the local model, flipping the star on screen and on the
 * server, and opening the full issue view with the same id.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetro.cdg.models.IssueInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IssueDetailsTest extends AppHarness {

    @Test
    public void detailsShowTheIssuePostACommentFlipTheStarAndOpenTheFullView() throws Exception {
        signIn();
        loadIssues();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, new Intent().putExtra("id", "i4")).setup().get();
        assertEquals("Issue_4_Press_200", ((TextView) details.findViewById(R.id.title)).getText().toString());
        // This field shows the issue's code, not a date.
        assertEquals("NorPr0004", details.issueDate.getText().toString());
        assertEquals("Closed", details.status.getText().toString());
        assertEquals("Critical", details.priority.getText().toString());
        // A critical priority gets the red filled background.
        assertEquals(R.drawable.btn_red_fill, shadowOf(details.priority.getBackground()).getCreatedFromResId());
        assertEquals(1, details.adapter.getItemCount());

        details.yourComment.setText("Is the sensor replaced?");
        details.findViewById(R.id.send_comment).performClick();
        // The comment list grows from one to two once the server accepts the post.
        waitFor("the comment", () -> details.adapter.getItemCount() == 2);
        JSONArray comments = server.data().getJSONArray("comments");
        assertEquals("Is the sensor replaced?", comments.getJSONObject(comments.length() - 1).getString("note"));
        assertEquals(2, new IssueInfo().getIssue("i4").getComments().size());

        details.starredIssue.performClick();
        assertEquals(R.drawable.ic_star_gray, shadowOf(((ImageView) details.starredIssue).getDrawable()).getCreatedFromResId());
        // Index 3 in the server's issues array is i4.
        waitFor("the server's star", () -> server.data().getJSONArray("issues").getJSONObject(3).getString("starred").equals("No"));

        // The view button passes the same id on to FullIssueView.
        details.findViewById(R.id.view).performClick();
        Intent full = nextStarted();
        assertEquals(FullIssueView.class.getName(), full.getComponent().getClassName());
        assertEquals("i4", full.getStringExtra("id"));
    }
}
