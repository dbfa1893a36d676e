/*
 * Sets up process-wide services when the app starts: a default Realm database, a connectivity
 * broadcast receiver, Calligraphy's default font and a lazily created Volley request queue. On
 * start it also posts to a version-check endpoint and, for a logged-in user with a connection,
 * registers the device's push token. The instance stored by the constructor backs getInstance()
 * and getContext(), giving other classes an application Context.
 */
package com.velvetro.cdg;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;
import com.velvetro.cdg.general.NetworkChangeReceiver;
import com.velvetro.cdg.models.UserInfo;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class CDGApplication extends Application {

    private static CDGApplication _intance;

    /**
     * Stored at construction, before onCreate, so the static accessors return null only before the
     * Application object exists.
     */
    public CDGApplication() {
        _intance = this;
    }

    public static synchronized CDGApplication getInstance() {
        return _intance;
    }

    private RequestQueue mRequestQueue;
    private final String TAG = CDGApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        Realm.init(this);
        // deleteRealmIfMigrationNeeded wipes cdg.realm when the schema changes, so locally cached
        // data is dropped rather than migrated.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .name("cdg.realm")
                .deleteRealmIfMigrationNeeded()
                .build());

        // Registered on the application, so it receives connectivity broadcasts for the life of
        // the process.
        registerReceiver(new NetworkChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkVersion();
        sendToken();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/karla_regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    private void sendToken() {
        // Runs only with a connection and a current user; the token and device id come from the
        // "CDG_Connect" preferences and are sent as empty strings when not yet stored.
        if(ServiceHelper.isConnected() && new UserInfo().getCurrentUser()!=null) {
            final SharedPreferences cdg = getApplicationContext().getSharedPreferences("CDG_Connect", Context.MODE_PRIVATE);
            ServiceHelper serviceHelper = new ServiceHelper("api/query/deviceToken", ServiceHelper.RequestMethod.POST);
            serviceHelper.addParam("user", new UserInfo().getCurrentUser().getId());
            serviceHelper.addParam("device_token", cdg.getString("fcm_token", ""));
            serviceHelper.addParam("device_id", cdg.getString("android_id", ""));

            // The response is only logged and failures are ignored, so a rejected token is not
            // retried here.
            serviceHelper.call(new CallWebApiDelegate() {
                @Override
                public void onSuccess(String jsonString) {
                    Log.d("push_notification_token", jsonString);
                }

                @Override
                public void onFailure(String errorMsg) {

                }
            }, false);
        }
    }

    public static Context getContext() {
        return _intance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so one queue serves the whole
        // process.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty treats null and "" alike, and both fall back to the class's simple
        // name.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void checkVersion() {
        ServiceHelper serviceHelper = new ServiceHelper(getString(R.string.check_version), ServiceHelper.RequestMethod.POST);

        serviceHelper.call(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String jsonString) {
                try {
                    JSONObject rootObj = new JSONObject(jsonString);

                    // An error with null data shows the server message. Otherwise data.version is
                    // read, and a missing field throws a JSONException that is caught and printed.
                    if (rootObj.getBoolean("is_error") && rootObj.isNull("data")) {
                        Toast.makeText(getApplicationContext(), rootObj.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject jsonData = rootObj.getJSONObject("data");
                        double v = jsonData.getDouble("version");
                        // Compared as a double against 1.5; for example, 1.6 opens the update
                        // screen and 1.5 does nothing.
                        if (v > Double.parseDouble("1.5")) {
                            showUpdateDilog(jsonData.getBoolean("forcefull_update"));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        }, true);
    }

    private void showUpdateDilog(boolean isForceful) {
        Context context = getApplicationContext();
        // An implicit intent chosen by action name; FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from the application context, which has no task of its own.
        Intent notificationIntent = new Intent("com.cdg.updateactivity");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("forceful",isForceful);
        // Wrapped in a PendingIntent with request code 22 and sent at once; a cancelled intent is
        // only printed.
        PendingIntent intent = PendingIntent.getActivity(context, 22, notificationIntent, 0);
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
