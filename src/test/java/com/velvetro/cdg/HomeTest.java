/*
 * Tests the home screen after sign-in: it shows the client's name and logo, opens the issue list
 * and the documents screen, and on sign-out clears the stored user, deletes the saved logo file
 * and returns to the login screen.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetro.cdg.models.UserInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppHarness {

    @Test
    public void homeShowsTheClientOpensItsPartsAndSignsOut() throws Exception {
        signIn();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals("Northwind Plastics", ((TextView) home.findViewById(R.id.company_name)).getText().toString());
        // The logo must have been decoded into a bitmap, not left as a placeholder resource.
        assertTrue("the client's logo", ((ImageView) home.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);

        home.findViewById(R.id.issues).performClick();
        assertEquals(IssueListActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.documents).performClick();
        assertEquals(SelectMachine.class.getName(), nextStarted().getComponent().getClassName());

        // The logo is saved in the app's private imageDir, and sign-out must delete that file.
        File logo = new File(home.getDir("imageDir", Context.MODE_PRIVATE), "cdg_user_logo.png");
        assertTrue(logo.exists());
        home.findViewById(R.id.sign_out).performClick();
        // Sign-out clears the stored user before the login screen starts.
        assertNull(new UserInfo().getCurrentUser());
        assertFalse(logo.exists());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
