/*
 * Launcher activity that signs a user in or passes an already signed-in user straight to
 * HomeScreen. The credentials are posted to the LOGIN endpoint. On success the "data" object is
 * saved in Realm as UserInfo, the device's ANDROID_ID is put in the "CDG_Connect" preferences, and
 * the client's logo is fetched. HomeScreen then opens whether the logo was saved, failed to load
 * or had no url. openHome finishes this activity, so Back does not return to sign-in.
 */
package com.velvetro.cdg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.general.GetLogo;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher: signs the user in, stores the user with the client and its machines, keeps the
 * device id and the client's logo, and opens HomeScreen. A signed-in user goes to HomeScreen at
 * once.
 */
public class LoginActivity extends AppCompatActivity {

    EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored user skips the layout entirely, so the fields below stay null in that case.
        if (new UserInfo().getCurrentUser() != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is checked and sent trimmed, while the password is used exactly as
                // typed.
                if (email.getText().toString().trim().isEmpty()) {
                    email.setError("Invalid");
                    return;
                }
                if (password.getText().toString().isEmpty()) {
                    password.setError("Invalid");
                    return;
                }
                login();
            }
        });
    }

    private void login() {
        ServiceHelper serviceHelper = new ServiceHelper(ServiceHelper.LOGIN, ServiceHelper.RequestMethod.POST);
        // Sent as two separate parameters, with the email trimmed.
        serviceHelper.addParam("email", email.getText().toString().trim());
        serviceHelper.addParam("password", password.getText().toString());
        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject rootObj = new JSONObject(response);
                    // Only the case where is_error is true and data is null counts as a failure
                    // here; is_error true with data present still goes on to store the user.
                    if (rootObj.getBoolean("is_error") && rootObj.isNull("data")) {
                        Toast.makeText(LoginActivity.this, rootObj.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // data must hold the user together with its nested client and machines,
                    // because HomeScreen and SelectMachineFragment read them from the stored
                    // UserInfo.
                    final JSONObject user = rootObj.getJSONObject("data");
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            // createOrUpdateObjectFromJson overwrites an existing UserInfo with
                            // the same primary key instead of adding a second one.
                            realm.createOrUpdateObjectFromJson(UserInfo.class, user);
                        }
                    });
                    // The instance is closed before getCurrentUser below opens its own lookup.
                    realm.close();
                    // CDGApplication sends this id with the device token.
                    getSharedPreferences("CDG_Connect", Context.MODE_PRIVATE).edit()
                            .putString("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                            .apply();
                    // saveLogo is the step that leaves this screen, so a failure before it keeps
                    // the user here.
                    saveLogo(new UserInfo().getCurrentUser().getClient().getLogo());
                } catch (Exception e) {
                    // Any JSON or storage failure is only logged, so the screen stays as it is
                    // with no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }, false);
    }

    /**
     * Fetches the client's logo and keeps it for HomeScreen, then opens HomeScreen, with or without
     * the logo.
     */
    private void saveLogo(String url) {
        // A null or empty url skips the download and opens home straight away.
        if (url == null || url.isEmpty()) {
            openHome();
            return;
        }
        // A maximum width and height of 0 makes Volley decode the image at full size.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                new GetLogo().saveToInternalStorage(LoginActivity.this, bitmap);
                openHome();
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openHome();
            }
        });
        // The request goes on the application's shared queue under the tag "logo".
        CDGApplication.getInstance().addToRequestQueue(request, "logo");
    }

    private void openHome() {
        startActivity(new Intent(this, HomeScreen.class));
        // Finishing removes sign-in from the back stack.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
