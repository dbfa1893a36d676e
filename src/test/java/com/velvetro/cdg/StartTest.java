/*
 * Tests what the application does when it starts. It posts the device token only when a user is
 * stored and the device is online. It opens UpdateActivity through an action intent when the
 * server reports a newer version. Both tests call onCreate again by hand after changing the
 * sign-in, network state or server data, because Robolectric has already run it once before each
 * test.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHarness {

    /**
     * The server's live device_tokens list, which gains an entry each time a new device id is
     * posted.
     */
    private static JSONArray tokens() throws Exception {
        return server.data().getJSONArray("device_tokens");
    }

    @Test
    public void startPostsTheDeviceTokenWhenSignedInAndOnline() throws Exception {
        CDGApplication app = (CDGApplication) RuntimeEnvironment.getApplication();
        settle();
        // No user is stored yet, so the start Robolectric already ran posted nothing.
        assertEquals(0, tokens().length());
        signIn();
        setOnline(false);
        app.onCreate();
        settle();
        // Signed in but offline, the repeated start still posts nothing.
        assertEquals(0, tokens().length());

        setOnline(true);
        app.onCreate();
        waitFor("the device token", () -> tokens().length() == 1);
        JSONObject token = tokens().getJSONObject(0);
        assertEquals("u1", token.getString("user"));
        assertEquals("5f3c9a1e2b7d4c60", token.getString("device_id"));
        // The token itself is empty in this environment, yet the post is still made.
        assertEquals("", token.getString("device_token"));
    }

    @Test
    public void aNewerServerVersionOpensTheUpdateScreen() throws Exception {
        settle();
        // The seed reports version 1.5, which asks for no update, so no activity is started.
        assertNull("version 1.5 asks for no update", nextStarted());

        // server.data() is the live object, so the next version request answers 1.6 with
        // forcefull_update true.
        server.data().getJSONObject("version").put("version", 1.6).put("forcefull_update", true);
        RuntimeEnvironment.getApplication().onCreate();
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that satisfied the wait for the
        // checks below.
        waitFor("the update screen", () -> (started[0] = nextStarted()) != null);
        assertEquals("com.cdg.updateactivity", started[0].getAction());
        Context app = RuntimeEnvironment.getApplication();
        // The intent carries only an action, so the manifest must resolve it to UpdateActivity.
        assertEquals(UpdateActivity.class.getName(), app.getPackageManager().resolveActivity(started[0], 0).activityInfo.name);

        UpdateActivity forceful = Robolectric.buildActivity(UpdateActivity.class, started[0]).setup().get();
        // A forced update hides the later button, leaving only the store link.
        assertEquals(View.GONE, forceful.findViewById(R.id.later).getVisibility());
        forceful.findViewById(R.id.update).performClick();
        assertEquals("market://details?id=com.velvetro.cdg", nextStarted().getDataString());

        // A copy of the intent with "forceful" set to false shows the later button, and clicking
        // it must close the screen.
        UpdateActivity optional = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(started[0]).putExtra("forceful", false)).setup().get();
        optional.findViewById(R.id.later).performClick();
        assertTrue(optional.isFinishing());
    }
}
