/*
 * Shows the signed-in user's company name and the stored logo, and routes to the issue list and
 * the documents screen. The name comes from UserInfo's current user. The logo is loaded by GetLogo
 * from the private "imageDir" directory and is shown only when one was found. Sign out empties the
 * Realm store of UserInfo objects, deletes the logo and replaces this activity with LoginActivity.
 * Fonts come from the Calligraphy context wrapper.
 */
package com.velvetro.cdg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetro.cdg.general.GetLogo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the signed-in client's name and logo, and opens the issues and the documents. Sign out
 * deletes the stored user and the logo and returns to sign-in.
 */
public class HomeScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ((TextView) findViewById(R.id.company_name)).setText(new UserInfo().getCurrentUser().getClient().getCompany_name());
        // saveToInternalStorage keeps the logo in the private directory "imageDir".
        Bitmap logo = new GetLogo().loadImageFromStorage(getDir("imageDir", Context.MODE_PRIVATE).getAbsolutePath());
        // With no saved logo the ImageView keeps whatever the layout gives it.
        if (logo != null) {
            ((ImageView) findViewById(R.id.logo)).setImageBitmap(logo);
        }
        findViewById(R.id.issues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, IssueListActivity.class));
            }
        });
        findViewById(R.id.documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this, SelectMachine.class));
            }
        });
        findViewById(R.id.sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
    }

    private void signOut() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                // Removes every stored UserInfo, so the current-user check in LoginActivity finds
                // none afterwards.
                realm.where(UserInfo.class).findAll().deleteAllFromRealm();
            }
        });
        // The instance from getDefaultInstance is closed here once the transaction has run.
        realm.close();
        new GetLogo().deleteLogo(this);
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps Back on the sign-in screen from returning to this signed-out home.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
