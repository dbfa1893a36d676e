/*
 * Base class for the Robolectric tests, which drive the app against one stub API server shared by
 * every test class. The first class to start creates the server and points the app at it through
 * the cdg.api.url property. After each test the app's request queue is stopped and the server data
 * is reset. Because responses come back on other threads, the helpers poll: they advance the main
 * looper in small steps until a condition holds or time runs out. Other helpers sign in through
 * the real login screen, switch the network on or off, find fragments and read toasts.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.velvetro.cdg.models.IssueInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * Runs the app under Robolectric against the stub API server, which goes back to its seed data
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Static and created once, so every subclass in the same JVM shares this server and its url().
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // @BeforeClass runs once per test class, so this null check keeps a second server from
        // starting.
        if (server == null) {
            server = new ApiServer(0, new File("stubs/data"));
            // The tests point the app at the stub through this property; a test that overrides it
            // must set server.url() back afterwards.
            System.setProperty("cdg.api.url", server.url());
        }
    }

    @After
    public void stopRequests() throws IOException {
        // The queue is stopped before the data is reset, so requests this test left queued are not
        // sent against the next test's fresh data.
        CDGApplication.getInstance().getRequestQueue().stop();
        server.reset();
    }

    /**
     * May throw, so conditions can call checked JSON getters on the server data directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, as the app waits for the server. */
    static void waitFor(String what, Condition condition) throws Exception {
        // The 15-second limit is wall-clock time, while each pass advances only the looper's
        // virtual clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked before the deadline, so it still passes if it first holds
            // on the last pass.
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The real sleep gives the server and network threads time to answer between looper
            // passes.
            Thread.sleep(10);
        }
    }

    /** Lets requests that should not happen have their chance. */
    static void settle() throws Exception {
        // 30 passes advance the looper 600 ms of virtual time and sleep at least 300 ms, so late
        // responses have landed before the test asserts that nothing changed.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static Intent nextStarted() {
        // Each call takes the next queued started intent, so calls match activity starts in the
        // order they happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs in through the sign-in screen, as a user does. */
    static void signIn(String email, String password) throws Exception {
        // as on a device, which has an id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e2b7d4c60");
        // setup() takes the activity through create, start and resume, so its views are ready to
        // fill in.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // The login screen finishing is the sign-in signal, and the first screen it starts must be
        // HomeScreen.
        waitFor("sign-in", () -> login.isFinishing());
        assertEquals(HomeScreen.class.getName(), nextStarted().getComponent().getClassName());
    }

    static void signIn() throws Exception {
        // The account the other tests sign in with.
        signIn("anna@northwind.example", "lathe-2026");
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network; offline means no active network at all (null).
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Opens the issue list and waits until it has the client's issues from the server. */
    static IssueListActivity loadIssues() throws Exception {
        IssueListActivity list = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        // Both must hold: the issues are stored in the local model and the list view has been made
        // visible.
        waitFor("the issues", () -> new IssueInfo().getIssuesList() != null && list.issueList.getVisibility() == View.VISIBLE);
        return list;
    }

    static <T> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first added fragment of the type, or fails the test if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
