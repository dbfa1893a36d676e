package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.velvetro.cdg.general.UploadDoubtsService;
import com.velvetro.cdg.models.OfflineDoubtInfo;

import io.realm.Realm;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AddIssueTest extends AppHarness {

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Goes through the pages up to the note, with the machine, type and priority at these rows. */
    private static AddIssue fillPages(int machine, int service, int priority) throws Exception {
        AddIssue add = Robolectric.buildActivity(AddIssue.class).setup().get();
        pick((ListView) fragment(add, SelectMachineFragment.class).getView(), machine);
        pick((ListView) fragment(add, SelectIssueTypeFragment.class).getView(), service);
        pick((ListView) fragment(add, SelectPriorityFragment.class).getView(), priority);
        assertEquals(3, add.getViewpager().getCurrentItem());
        return add;
    }

    private static void send(AddIssue add, String note) {
        FurtherDetailsFragemnt details = fragment(add, FurtherDetailsFragemnt.class);
        details.note.setText(note);
        details.getView().findViewById(R.id.send).performClick();
    }

    private static JSONArray issues() throws Exception {
        return server.data().getJSONArray("issues");
    }

    @Test
    public void anIssueWithAPhotoIsUploadedAndTheListOpens() throws Exception {
        signIn();
        loadIssues();
        AddIssue add = fillPages(1, 1, 3);
        fragment(add, ChooseAttachmentFragment.class).getView().findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(4, add.getViewpager().getCurrentItem());
        assertTrue(add.getMyDoubt().getPath().endsWith(".jpg"));

        send(add, "  Oil on the floor  ");
        waitFor("the new issue", () -> issues().length() == 7);
        JSONObject issue = issues().getJSONObject(6);
        assertEquals("Issue_5_Press_200", issue.getString("title"));
        assertEquals("NorPr0005", issue.getString("issue_no"));
        assertEquals("m2", issue.getString("machine"));
        assertEquals("c1", issue.getString("client"));
        assertEquals("u1", issue.getString("postedBy"));
        assertEquals("Electrical", issue.getString("service_area"));
        assertEquals("Critical", issue.getString("priority"));
        assertEquals("Oil on the floor", issue.getString("note"));
        String photo = issue.getJSONArray("img_urls").getJSONObject(0).getString("url");
        assertTrue(photo, photo.startsWith(server.url() + "media/") && photo.endsWith(".jpg"));
        try (InputStream in = new URL(photo).openStream()) {
            assertEquals("the uploaded JPEG", 0xFF, in.read());
        }
        waitFor("the list", () -> add.isFinishing());
        assertEquals(IssueListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.issue_raised), toast());
    }

    @Test
    public void offlineIssuesAreSavedAndUploadedWhenTheNetworkComesBack() throws Exception {
        signIn();
        loadIssues();
        setOnline(false);
        for (String note : new String[]{"Belt slips", "Door sticks"}) {
            AddIssue add = fillPages(0, 0, 0);
            fragment(add, ChooseAttachmentFragment.class).getView().findViewById(R.id.skip).performClick();
            send(add, note);
            assertTrue(add.isFinishing());
        }
        List<OfflineDoubtInfo> saved = Realm.getDefaultInstance().where(OfflineDoubtInfo.class).findAll();
        assertEquals(2, saved.size());
        assertEquals("NorLa0005", saved.get(0).getIssue_no());
        assertEquals("queued ones count too", "NorLa0006", saved.get(1).getIssue_no());
        assertEquals("Issue_5_Lathe_A", saved.get(0).getTitle());
        assertEquals("Mechanical", saved.get(0).getService());
        assertEquals("Low", saved.get(0).getPriority());
        assertEquals("m1", saved.get(0).getMachineId());
        assertEquals(6, issues().length());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNull("still offline", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadDoubtsService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadDoubtsService.class, service).create().startCommand(0, 1);
        waitFor("both uploads", () -> saved.isEmpty() && issues().length() == 8);
        assertEquals("Belt slips", issues().getJSONObject(6).getString("note"));
        assertEquals("NorLa0006", issues().getJSONObject(7).getString("issue_no"));
    }

    @Test
    public void anEmptyNoteIsInvalid() throws Exception {
        signIn();
        AddIssue add = fillPages(0, 0, 0);
        send(add, "   ");
        assertEquals("Invalid", fragment(add, FurtherDetailsFragemnt.class).note.getError().toString());
        settle();
        assertFalse(add.isFinishing());
        assertEquals(6, issues().length());
        assertTrue(Realm.getDefaultInstance().where(OfflineDoubtInfo.class).findAll().isEmpty());
    }
}
