/*
 * Reads the message text from the "_meta" object of a raw API response. isSuccess only returns the
 * stored flag and parses nothing.
 */
package com.velvetro.cdg.NetworkServices;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResponse {
    String RawResponse;
    boolean isSuccess = false;
    int statuscode = 0;
    String TAG = "";

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Returns "" when RawResponse is not JSON or has no "_meta" object, and optString also returns
     * "" when message is absent.
     */
    public String getErrorMessage() {
        try {
            JSONObject jobj = new JSONObject(RawResponse);
            return jobj.getJSONObject("_meta").optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetSuccessMessage() {
        try {
            JSONObject jobj = new JSONObject(RawResponse);
            return jobj.getJSONObject("_meta").optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
