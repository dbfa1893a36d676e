/*
 * Robolectric tests that drive AddIssue page by page against the harness server, whose issue array
 * starts with six entries. pick taps a list row, fillPages walks the machine, type and priority
 * pages, and send types a note and presses send. The tests cover an online upload with a photo,
 * and issues queued as OfflineDoubtInfo rows while offline, then uploaded by UploadDoubtsService
 * once a connectivity broadcast finds the device online. They also cover an empty note, issue
 * numbering with nothing cached, and failed uploads that must leave the queue intact.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.velvetro.cdg.general.UploadDoubtsService;
import com.velvetro.cdg.models.OfflineDoubtInfo;

import io.realm.Realm;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AddIssueTest extends AppHarness {

    /**
     * Builds the row view for the position and passes it to performItemClick, which calls the
     * list's item listener as a tap would; the id passed is the position.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Goes through the pages up to the note, with the machine, type and priority at these rows. */
    private static AddIssue fillPages(int machine, int service, int priority) throws Exception {
        AddIssue add = Robolectric.buildActivity(AddIssue.class).setup().get();
        pick((ListView) fragment(add, SelectMachineFragment.class).getView(), machine);
        pick((ListView) fragment(add, SelectIssueTypeFragment.class).getView(), service);
        pick((ListView) fragment(add, SelectPriorityFragment.class).getView(), priority);
        // Each pick moves the pager on one page, so three picks land on index 3, the attachment
        // page.
        assertEquals(3, add.getViewpager().getCurrentItem());
        return add;
    }

    private static void send(AddIssue add, String note) {
        FurtherDetailsFragemnt details = fragment(add, FurtherDetailsFragemnt.class);
        details.note.setText(note);
        details.getView().findViewById(R.id.send).performClick();
    }

    /**
     * The array holds six issues before any upload, so a length of 7 or 8 means one or two new
     * ones arrived.
     */
    private static JSONArray issues() throws Exception {
        return server.data().getJSONArray("issues");
    }

    /**
     * Opens and closes its own Realm, so it can be polled from waitFor.
     */
    private static int queued() {
        Realm realm = Realm.getDefaultInstance();
        int count = realm.where(OfflineDoubtInfo.class).findAll().size();
        realm.close();
        return count;
    }

    /**
     * Uses row 0 on every page and skips the attachment; the activity must finish even when the
     * issue is only queued.
     */
    private static void saveOffline(String note) throws Exception {
        AddIssue add = fillPages(0, 0, 0);
        fragment(add, ChooseAttachmentFragment.class).getView().findViewById(R.id.skip).performClick();
        send(add, note);
        assertTrue(add.isFinishing());
    }

    @Test
    public void anIssueWithAPhotoIsUploadedAndTheListOpens() throws Exception {
        signIn();
        loadIssues();
        // Rows 1, 1 and 3 select m2, Electrical and Critical, as checked below.
        AddIssue add = fillPages(1, 1, 3);
        fragment(add, ChooseAttachmentFragment.class).getView().findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Returns a 40 by 30 bitmap as the camera's data extra; AddIssue then moves to page 4 and
        // records a .jpg path.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(4, add.getViewpager().getCurrentItem());
        assertTrue(add.getMyDoubt().getPath().endsWith(".jpg"));

        // The padded note must arrive trimmed to Oil on the floor.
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
            // 0xFF is the first byte of every JPEG, so this checks that the stored file is the
            // image.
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
        saveOffline("Belt slips");
        saveOffline("Door sticks");
        Realm realm = Realm.getDefaultInstance();
        List<OfflineDoubtInfo> saved = realm.copyFromRealm(realm.where(OfflineDoubtInfo.class).findAll());
        realm.close();
        assertEquals(2, saved.size());
        // Numbering continues from the cached issues, and the second save counts the first queued
        // one.
        assertEquals("NorLa0005", saved.get(0).getIssue_no());
        assertEquals("queued ones count too", "NorLa0006", saved.get(1).getIssue_no());
        assertEquals("Issue_5_Lathe_A", saved.get(0).getTitle());
        assertEquals("Mechanical", saved.get(0).getService());
        assertEquals("Low", saved.get(0).getPriority());
        assertEquals("m1", saved.get(0).getMachineId());
        // Nothing reached the server while offline.
        assertEquals(6, issues().length());

        // A broadcast while still offline must start no service.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNull("still offline", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadDoubtsService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the test runs this one
        // with the captured intent.
        Robolectric.buildService(UploadDoubtsService.class, service).create().startCommand(0, 1);
        waitFor("both uploads", () -> queued() == 0 && issues().length() == 8);
        // Queued issues are posted in the order they were saved.
        assertEquals("Belt slips", issues().getJSONObject(6).getString("note"));
        assertEquals("NorLa0006", issues().getJSONObject(7).getString("issue_no"));
    }

    @Test
    public void anEmptyNoteIsInvalid() throws Exception {
        signIn();
        AddIssue add = fillPages(0, 0, 0);
        send(add, "   ");
        // A whitespace-only note sets this error and neither posts nor queues anything.
        assertEquals("Invalid", fragment(add, FurtherDetailsFragemnt.class).note.getError().toString());
        settle();
        assertFalse(add.isFinishing());
        assertEquals(6, issues().length());
        assertEquals(0, queued());
    }

    @Test
    public void offlineWithNoIssuesCachedTheQueuedOnesAreCounted() throws Exception {
        signIn();
        setOnline(false);
        saveOffline("Belt slips");
        saveOffline("Door sticks");
        Realm realm = Realm.getDefaultInstance();
        // These results are live, so they are read before the Realm is closed.
        List<OfflineDoubtInfo> saved = realm.where(OfflineDoubtInfo.class).findAll();
        assertEquals("NorLa0001", saved.get(0).getIssue_no());
        assertEquals("NorLa0002", saved.get(1).getIssue_no());
        realm.close();
    }

    @Test
    public void queuedIssuesStayWhenTheirUploadFails() throws Exception {
        signIn();
        // A real file, so each queued row's path points at something to upload.
        File photo = File.createTempFile("leak", ".jpg");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (String number : new String[]{"NorLa0005", "NorLa0006"}) {
                OfflineDoubtInfo doubt = new OfflineDoubtInfo();
                doubt.setIssue_no(number);
                doubt.setPath(photo.getPath());
                r.copyToRealm(doubt);
            }
        });
        realm.close();
        Map<String, String> answers = new HashMap<>();
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 takes a free port; each request's path is recorded and answered with the body set
        // for it in answers.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            asked.add(path);
            byte[] body = answers.get(path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Points the app's API at this server; the finally block restores the harness URL.
        System.setProperty("cdg.api.url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case gives its name, the postMedia reply and the postIssue reply; the postIssue
        // reply is empty when that call should not be made.
        String[][] cases = {
                {"the media post times out", "Your socket connection to the server was not read from or written to within the timeout period. Idle connections will be closed", ""},
                {"the media reply has no url", "{\"is_error\":false,\"data\":{}}", ""},
                {"the issue post is rejected", "{\"is_error\":false,\"data\":{\"url\":\"media/1.jpg\"}}", "{\"is_error\":true,\"message\":\"Unknown machine\",\"data\":null}"}};
        try {
            for (String[] failure : cases) {
                answers.put("api/issue/postMedia", failure[1]);
                answers.put("api/issue/postIssue", failure[2]);
                asked.clear();
                // A fresh service for each case, starting with both rows queued.
                Robolectric.buildService(UploadDoubtsService.class).create().startCommand(0, 1);
                // No notification showing is taken to mean the upload run has ended.
                waitFor(failure[0], () -> shadowOf(notifications).size() == 0);
                settle();
                assertEquals(failure[0], 2, queued());
                // When the media step fails, each of the two rows makes only the postMedia
                // request, 2 in all. When media succeeds, each row also posts the issue, 4 in all,
                // so one failed row does not stop the next.
                assertEquals(failure[0], failure[2].isEmpty() ? 2 : 4, asked.size());
            }
        } finally {
            failing.stop(0);
            System.setProperty("cdg.api.url", server.url());
        }
    }
}
