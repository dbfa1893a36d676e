/*
 * Drives IssueListActivity against the test server under Robolectric. Each test signs in first.
 * The first test seeds the Realm cache, lets the screen refresh, then reads the ids the list holds
 * after each tab button to check the filters. The others check a row's star and card clicks, and
 * the empty state when offline with nothing cached.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.velvetro.cdg.models.IssueInfo;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class IssueListTest extends AppHarness {

    /**
     * Collects issue ids in the order the activity's backing list holds them, so a tab's contents
     * compare as one string such as "[i1, i2]".
     */
    private static List<String> shown(IssueListActivity list) {
        List<String> ids = new ArrayList<>();
        for (IssueInfo issue : list.issueArrayList) {
            ids.add(issue.getId());
        }
        return ids;
    }

    @Test
    public void theServersIssuesReplaceTheCacheAndFillTheTabs() throws Exception {
        signIn();
        // A cached issue the server's list does not contain; the wait below ends only once it is
        // gone from Realm, which shows the fetched list replaced the cache instead of being added
        // to it.
        JSONArray stale = new JSONArray("[{\"id\": \"gone\", \"issue_no\": \"NorLa0009\", \"title\": \"Old\", \"priority\": \"Low\", \"status\": \"Open\", \"createdAt\": \"2026-01-01T00:00:00.000Z\"}]");
        Realm.getDefaultInstance().executeTransaction(realm -> realm.createOrUpdateAllFromJson(IssueInfo.class, stale));
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        // Both conditions are checked because a row count of 2 alone does not prove the stale row
        // was removed.
        waitFor("the refresh", () -> new IssueInfo().getIssue("gone") == null && list.issueArrayList.size() == 2);

        assertEquals("active", "[i1, i2]", shown(list).toString());
        list.btnClosedIssues.performClick();
        assertEquals("closed", "[i3, i4]", shown(list).toString());
        list.btnstarredIssues.performClick();
        assertEquals("starred", "[i1, i4]", shown(list).toString());
        list.btnAllIssues.performClick();
        assertEquals("all of the client's own", "[i1, i2, i3, i4]", shown(list).toString());
    }

    @Test
    public void aRowFlipsItsStarAndOpensTheIssue() throws Exception {
        signIn();
        IssueListActivity list = loadIssues();
        settle();
        // Position 1 is the second row of the active tab, which the first test shows to be i2, the
        // id the assertions below expect.
        View row = list.issueList.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.starred_issue).performClick();
        // The star is written to Realm at once, but the server's copy changes only after the
        // request returns, hence the wait on the server's second issue.
        assertEquals("Yes", new IssueInfo().getIssue("i2").getStarred());
        waitFor("the server's star", () -> server.data().getJSONArray("issues").getJSONObject(1).getString("starred").equals("Yes"));

        row.findViewById(R.id.issuecard).performClick();
        Intent opened = nextStarted();
        assertEquals(FullIssueView.class.getName(), opened.getComponent().getClassName());
        assertEquals("i2", opened.getStringExtra("id"));
    }

    @Test
    public void offlineWithNothingCachedShowsNoData() throws Exception {
        signIn();
        setOnline(false);
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        // Offline with an empty cache, the no-data view replaces the list, and the cache query
        // gives null rather than an empty list.
        assertEquals(View.VISIBLE, list.noData.getVisibility());
        assertEquals(View.GONE, list.issueList.getVisibility());
        assertNull(new IssueInfo().getIssuesList());
    }
}
