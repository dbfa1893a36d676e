/*
 * Checks sign-in. After signIn(), the stored current user carries its client and that client's
 * machines, and the device id is kept in shared preferences. A later LoginActivity launch goes
 * straight to HomeScreen. A wrong password shows the server's message and stores no user. An empty
 * field is rejected before any request is sent.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.velvetro.cdg.models.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppHarness {

    @Test
    public void signInStoresTheUserWithClientAndMachines() throws Exception {
        signIn();
        UserInfo user = new UserInfo().getCurrentUser();
        assertEquals("u1", user.getId());
        assertEquals("Northwind Plastics", user.getClient().getCompany_name());
        assertEquals("Lathe A", user.getClient().getMachine().get(0).getName());
        assertEquals(2, user.getClient().getMachine().size());
        Context app = RuntimeEnvironment.getApplication();
        // The device id lives under "android_id" in the "CDG_Connect" preferences; StartTest
        // expects the same value in the server's device tokens.
        assertEquals("5f3c9a1e2b7d4c60",
                app.getSharedPreferences("CDG_Connect", Context.MODE_PRIVATE).getString("android_id", null));

        // With a user already stored, LoginActivity must start HomeScreen and finish itself
        // without waiting for input.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("a stored user goes straight home", HomeScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(true, again.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("anna@northwind.example");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The toast appears only after the server answers, so it is awaited; then no user is
        // stored and the screen stays open for another try.
        waitFor("the message", () -> toast() != null);
        assertEquals("Invalid email or password", toast());
        assertNull(new UserInfo().getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        email.setText("anna@northwind.example");
        login.findViewById(R.id.login).performClick();
        // An empty password gets the error "Invalid" on its own field. The second click shows that
        // an email of a single space is rejected as well.
        assertEquals("Invalid", password.getError().toString());
        email.setText(" ");
        password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        assertEquals("Invalid", email.getError().toString());
        // Once pending work has run, the absence of a toast shows neither click reached the
        // server.
        settle();
        assertNull("the server never answered", toast());
    }
}
