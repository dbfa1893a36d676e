/*
 * Builds one HTTP request to the API server through Volley and hands the raw response text back to
 * a CallWebApiDelegate. A caller constructs it with an API path and an HTTP method, adds
 * parameters, and then sends it. call() sends either a form-encoded request or a JSON-body
 * request, and callMultipart() sends a file upload. Each send first checks connectivity and then
 * builds and enqueues the request on a new thread. Every result becomes a string, or a fixed error
 * JSON when it is empty, and is posted to a Handler that calls the delegate's onSuccess. Form
 * fields live in volley_params, the JSON body in parentJsonBody and the upload bytes in
 * multipart_params, and all of them must be filled before the send.
 */
package com.velvetro.cdg.NetworkServices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.velvetro.cdg.CDGApplication;
import com.velvetro.cdg.general.CallWebApiDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHelper {

    public static final String LOGIN = "auth/local";
    private static final String APIURL = "https://www.api-server.example:3000/";
    private static final String COMMON_ERROR = "Could not connect to server, please try again later";
    private static final String COMMON_Success = "Success";
    /**
     * This field is static, so every instance shares it. getByteData uses it to pick the upload's
     * file extension and MIME type: 0 gives .jpg image/jpeg, 1 gives .wav audio/wav, 3 gives .pdf
     * application/pdf, and any other value gives .mp4 video/mp4. Set it before callMultipart.
     */
    public static int multipartType = 0;
    private static boolean isFirst = false;
    private RequestMethod RequestMethodType = RequestMethod.GET;
    private JSONObject jsonParam = new JSONObject();
    /**
     * Holds the raw upload bytes keyed by form field. Only the entry whose key equals "file", in
     * any letter case, becomes a part of the multipart request.
     */
    private Map<String, byte[]> multipart_params = new HashMap<>();
    /**
     * Holds the form fields. The form-encoded request sends them and the multipart request sends a
     * copy of them. Values are strings, so ints and JSON objects are stored as their text.
     */
    private Map<String, String> volley_params = new HashMap<>();
    private boolean isSocial = false;
    private String m_methodName = null;
    /**
     * Each call or callMultipart overwrites this field, and it is read only when a response is
     * delivered. If one instance is reused before the first answer arrives, both answers go to the
     * newer delegate.
     */
    private CallWebApiDelegate m_delegate = null;


    /**
     * Class CONSTRUCTOR
     *
     * @param methodName is string
     */
    public ServiceHelper(String methodName) {
        multipart_params = new HashMap<>();
        volley_params = new HashMap<>();
        m_methodName = methodName;
        jsonParam = new JSONObject();
    }

    /**
     * Class CONSTRUCTOR
     *
     * @param methodName is string
     * @param methodType Volley's Request.Method value, GET 0, POST 1, PUT 2 or DELETE 3
     */
    public ServiceHelper(String methodName, int methodType) {
        multipart_params = new HashMap<>();
        volley_params = new HashMap<>();
        m_methodName = methodName;
        jsonParam = new JSONObject();

        // Indexes the enum by ordinal. This lines up with Volley's constants because RequestMethod
        // is declared in the order GET, POST, PUT, DELETE. For example, 2 gives PUT, and any value
        // outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        RequestMethodType = RequestMethod.values()[methodType];
    }

    /**
     * @param methodName path of the api method
     * @param method     http method of the request
     */
    public ServiceHelper(String methodName, RequestMethod method) {
        multipart_params = new HashMap<>();
        volley_params = new HashMap<>();
        m_methodName = methodName;
        RequestMethodType = method;
        jsonParam = new JSONObject();
    }

    public void addParam(String key, String value) {
        if (volley_params != null) {
            volley_params.put(key, value);
        }
        try {
            jsonParam.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element becomes its own field named by its index. Key "photos" with two values yields
     * photos[0].url and photos[1].url, and an empty array adds nothing.
     */
    public void addParam(String input, String[] value) {
        if (volley_params != null) {
            for (int i = 0; i < value.length; i++) {
                try {
                    volley_params.put(input + "[" + i + "].url", value[i]);
                    jsonParam.put(input + "[" + i + "].url", value[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The form map receives the object's JSON text, while jsonParam holds the object itself. The
     * isJson flag is never read and only selects this overload.
     */
    public void addParam(String key, JSONObject value, boolean isJson) {
        if (volley_params != null) {
            volley_params.put(key, value.toString());
        }
        try {
            jsonParam.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* set json array request */
    private JSONObject parentJsonBody = new JSONObject();
    /**
     * Together with parentJsonBody, this builds the body sent when call gets isSocialIn true.
     * addParam(key, JSONArray) fills this child, addParam(key) wraps it as {key: child}, and
     * addParam(JSONObject) replaces the whole body instead.
     */
    private JSONObject childJsonBody = new JSONObject();

    public void addParam(JSONObject finalObject) {
        try {
            // Stores the caller's object by reference. Changes the caller makes to it before the
            // request is built therefore appear in the sent body.
            parentJsonBody = finalObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addParam(String key, JSONArray value) {
        try {
            childJsonBody.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addParam(String key, boolean value) {
        try {
            jsonParam.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addParam(String key) {
        try {
            // The child is stored by reference, so arrays added after this call still appear under
            // the key. A later addParam(JSONObject) discards this wrapper completely.
            parentJsonBody = new JSONObject();
            parentJsonBody.put(key, childJsonBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addMultipartParam(String key, byte[] data) {
        if (multipart_params != null) {
            multipart_params.put(key, data);
        }
    }

    public void addParam(String key, int value) {
        if (volley_params != null) {
            volley_params.put(key, String.valueOf(value));
        }
        try {
            jsonParam.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only spaces are escaped, so "find/new york" becomes ".../find/new%20york"; other reserved
     * characters pass through unchanged. The base address is the system property cdg.api.url
     * when it is set, else APIURL.
     */
    private String getFinalUrl() {
        String url = System.getProperty("cdg.api.url", APIURL) + m_methodName;
        if (url.contains(" ")) {
            url = url.replaceAll(" ", "%20");
        }
        Log.d("URL ==>", url);

        return url;
    }

    /**
     * Calling the web api
     *
     * @param delegate   receives the response
     * @param isSocialIn true to send the json body request
     */
    public void call(CallWebApiDelegate delegate, boolean isSocialIn) {
        m_delegate = delegate;
        // When there is no active network, nothing is sent and the delegate is never called.
        // Offline attempts get no callback at all.
        if (isConnected()) {
            CallService(isSocialIn);
        }
    }

    public void callMultipart(CallWebApiDelegate delegate) {
        m_delegate = delegate;
        if (isConnected()) {
            CallMultipartService();
        }
    }

    /**
     * calling json request
     *
     * @param vdelegate
     */
    private void callJsonRequest(final ServiceHelper.VolleyDelegate vdelegate) {
        final StringBuilder builder = new StringBuilder();
        try {
            int method = Request.Method.GET;
            // PUT and DELETE map directly to Volley's constants. POST reaches the final else
            // branch and becomes Volley POST.
            if (RequestMethodType == RequestMethod.GET) {
                method = Request.Method.GET;
            } else if (RequestMethodType == RequestMethod.PUT) {
                method = Request.Method.PUT;
            } else if (RequestMethodType == RequestMethod.DELETE) {
                method = Request.Method.DELETE;
            } else {
                method = Request.Method.POST;
            }
            String url = getFinalUrl();
            Log.d("method -> ", "" + method);
            Log.d("URL -> ", "" + url);

            StringRequest postRequest = new StringRequest(method, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.d("response", response);
                            builder.append(response);
                            // A blank body is replaced by the fixed error JSON
                            // {"is_error":true,"message":"Could not connect to server, please try
                            // again later"}. The delegate therefore always receives a non-empty
                            // string.
                            if (builder.toString().trim().length() <= 0) {
                                builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
                                Log.d("error", "Failed to download file");
                                if (vdelegate != null) {
                                    vdelegate.VolleyMessage(builder.toString());
                                }
                            } else {
                                if (vdelegate != null) {
                                    vdelegate.VolleyMessage(builder.toString());
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // For an HTTP error, the server's error body is passed on exactly like
                            // a normal response, so the delegate must check the content. When
                            // there is no response body, as on a timeout, the common error JSON is
                            // used instead.
                            if (error != null && error.networkResponse != null) {
                                builder.append(new String(error.networkResponse.data));
                            }

                            Log.d("ERROR --> --> ", "" + error.getClass().getName());

                            if (builder.toString().trim() == null
                                    || builder.toString().trim().length() <= 0) {
                                builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
                                Log.d("error", "Failed to download file");
                            }

                            if (vdelegate != null) {
                                vdelegate.VolleyMessage(builder.toString());
                            }
                        }
                    }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // Declares the body as form data, which matches how Volley encodes getParams
                    // as key=value pairs. Volley writes a body only for methods that carry one,
                    // such as POST and PUT, so on GET these fields do not reach the server.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Accept", "*/*");
                    return params;
                }

                /**
                 * passing the request params
                 * */
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // With an empty map, the request falls back to Volley's default, and no form
                    // body is built.
                    if (volley_params.size() > 0) {
                        return volley_params;
                    }

                    return super.getParams();
                }
            };

            //adding to request queue
            postRequest.setRetryPolicy(new DefaultRetryPolicy(100 * 1000, 1, 1.0f));
            // The retry policy allows a 100 second timeout and one retry. With a backoff
            // multiplier of 1.0, DefaultRetryPolicy doubles the timeout for that retry to 200
            // seconds.
            CDGApplication.getInstance().addToRequestQueue(postRequest, m_methodName);
        } catch (Exception e) {
            e.printStackTrace();
            // If building or queueing the request throws, the common error is delivered at once
            // from this worker thread. It still reaches onSuccess through the Handler.
            builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
            if (vdelegate != null) {
                vdelegate.VolleyMessage(builder.toString());
            }
        }

    }

    private void callMultipartRequest(final ServiceHelper.VolleyDelegate vdelegate) {
        final StringBuilder builder = new StringBuilder();
        try {
            int method = Request.Method.POST;

            if (RequestMethodType == RequestMethod.GET) {
                method = Request.Method.GET;
            } else if (RequestMethodType == RequestMethod.PUT) {
                method = Request.Method.PUT;
            } else if (RequestMethodType == RequestMethod.DELETE) {
                method = Request.Method.DELETE;
            } else {
                method = Request.Method.POST;
            }

            // for debug purpose
            Log.d("URL -> ", "" + getFinalUrl());
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(method, getFinalUrl(),
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            String resultResponse = new String(response.data);
                            builder.append(resultResponse);
                            // In the upload path, an empty response counts as success: the
                            // delegate gets {"is_error":false,"message":"Success"}. The other
                            // paths report an empty body as an error.
                            if (builder.toString().trim() == null
                                    || builder.toString().trim().length() <= 0) {
                                builder.append("{\"is_error\":false,\"message\":" + "\"" + COMMON_Success + "\"" + "}");
                                Log.d("error", "Failed to download file");
                                if (vdelegate != null) {
                                    vdelegate.VolleyMessage(builder.toString());
                                }
                            } else {
                                if (vdelegate != null) {
                                    vdelegate.VolleyMessage(builder.toString());
                                }
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null && error.networkResponse != null) {
                                builder.append(new String(error.networkResponse.data));
                            }

                            Log.d("ERROR --> --> ", "" + error.getClass().getName());

                            if (builder.toString().trim() == null
                                    || builder.toString().trim().length() <= 0) {
                                builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
                                Log.d("error", "Failed to download file");
                            }

                            if (vdelegate != null) {
                                vdelegate.VolleyMessage(builder.toString());
                            }
                        }
                    }) {
                /*
                 * If you want to pass the Parameters
                 * */
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params1 = new HashMap<>();
                    // Returns a fresh copy on each call, so changes made through the returned map
                    // never reach volley_params.
                    params1.putAll(volley_params);
                    return params1;
                }

                /*
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "*/*");
                    headers.put("Cache-Control", "no-cache");
                    return headers;
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<>();
                    for (Map.Entry<String, byte[]> entry : multipart_params.entrySet()) {
                        String key = entry.getKey();
                        byte[] bytes = entry.getValue();
                        // Only the "file" entry becomes a part, and other keys added through
                        // addMultipartParam are skipped. The part's file name is the current time
                        // in milliseconds followed by the extension that multipartType selects.
                        if (key.equalsIgnoreCase("file")) {
                            if (multipartType == 1) {
                                params.put(key, new DataPart(System.currentTimeMillis() + ".wav", bytes, "audio/wav"));
                            } else if (multipartType == 0) {

                                params.put(key, new DataPart(System.currentTimeMillis() + ".jpg", bytes, "image/jpeg"));
                            } else if (multipartType == 3) {
                                params.put(key, new DataPart(System.currentTimeMillis() + ".pdf", bytes, "application/pdf"));
                            } else {
                                params.put(key, new DataPart(System.currentTimeMillis() + ".mp4", bytes, "video/mp4"));
                            }
                        }
                    }
                    return params;
                }
            };

            /*
             * Adding request to request queue
             * */
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 1, 1.0f));
            // Uses a 500 second timeout with one retry, five times the form request's timeout.
            CDGApplication.getInstance().addToRequestQueue(multipartRequest, m_methodName);
        } catch (Exception e) {
            e.printStackTrace();
            builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
        }


    }

    private void CallService(final boolean isSocial) {

        // The worker thread only builds and enqueues the request. Each result goes through a
        // VolleyDelegate that posts it to hand rather than calling m_delegate directly, so
        // onSuccess runs on the Handler's thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // When true, parentJsonBody is sent as JSON through callJsonVolleyRequest. When
                // false, volley_params is sent as form data through callJsonRequest.
                if (isSocial) {
                    callJsonVolleyRequest(new VolleyDelegate() {
                        @Override
                        public void VolleyMessage(String msg) {
                            Log.d("response --> ", msg);
                            Message message = new Message();
                            message.obj = msg;
                            hand.sendMessage(message);
                        }
                    });
                } else {
                    callJsonRequest(new VolleyDelegate() {
                        @Override
                        public void VolleyMessage(String msg) {
                            Log.d("response --> ", msg);
                            Message message = new Message();
                            message.obj = msg;
                            hand.sendMessage(message);
                        }
                    });
                }
            }
        });
        thread.start();

    }

    private boolean GetSuccess(String response) {
        try {
            JSONObject jobj = new JSONObject(response);
            return jobj.getJSONObject("_meta").optBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void CallMultipartService() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                callMultipartRequest(new VolleyDelegate() {
                    @Override
                    public void VolleyMessage(String msg) {
                        Log.d("response --> ", msg);
                        Message message = new Message();
                        message.obj = msg;
                        hand.sendMessage(message);
                    }
                });

            }
        });
        thread.start();

    }

    /**
     * Created in a field initializer with no Looper argument, so it binds to the Looper of the
     * thread that constructs the ServiceHelper. That thread must have a Looper, usually the main
     * thread, and onSuccess runs there for successes and errors alike.
     */
    private Handler hand = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                String rawResponse = (String) msg.obj;
                if (m_delegate != null)
                    m_delegate.onSuccess(rawResponse);
            }

            return false;
        }
    });

    /**
     * checking the network connectivity
     *
     * @return
     */
    public static boolean isConnected() {
        try {
            // Any exception, such as a missing context, counts as offline. The check tells only
            // whether the default network is connected, not whether the server can be reached.
            ConnectivityManager cm = (ConnectivityManager) CDGApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null
                    && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * calling json request
     *
     * @param vdelegate
     */
    private void callJsonVolleyRequest(final ServiceHelper.VolleyDelegate vdelegate) {
        // Uses the same method mapping as callJsonRequest. Unlike the other two paths, it has no
        // try/catch and sets no retry policy, so Volley's default policy applies.
        int method = Request.Method.GET;

        if (RequestMethodType == RequestMethod.GET) {
            method = Request.Method.GET;
        } else if (RequestMethodType == RequestMethod.PUT) {
            method = Request.Method.PUT;
        } else if (RequestMethodType == RequestMethod.DELETE) {
            method = Request.Method.DELETE;
        } else {
            method = Request.Method.POST;
        }

        Log.d("method -> ", "" + method);
        final StringBuilder builder = new StringBuilder();
        // The body is parentJsonBody as it stands when this runs. JsonObjectRequest parses the
        // reply as JSON, and a reply that fails to parse goes to the error listener with no
        // network response, which produces the common error JSON.
        JsonObjectRequest stringRequest = new JsonObjectRequest(method, getFinalUrl(), parentJsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The parsed object is turned back into text with JSONObject.toString. Key order
                // and spacing may therefore differ from the bytes the server sent.
                builder.append(response);
                if (builder.toString().trim().length() <= 0) {
                    builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
                    Log.d("error", "Failed to download file");
                    if (vdelegate != null) {
                        vdelegate.VolleyMessage(builder.toString());
                    }
                } else {
                    if (vdelegate != null) {
                        vdelegate.VolleyMessage(builder.toString());
                    }
                }

                Log.d("TAG", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                // As in callJsonRequest, the error body, or else the common error, reaches the delegate.
                if (error.networkResponse != null) {
                    builder.append(new String(error.networkResponse.data));
                }
                if (builder.toString().trim().length() <= 0) {
                    builder.append("{\"is_error\":true,\"message\":" + "\"" + COMMON_ERROR + "\"" + "}");
                }
                if (vdelegate != null) {
                    vdelegate.VolleyMessage(builder.toString());
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Sets only Content-Type. Unlike the form request, no Accept header is sent.
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        CDGApplication.getInstance().addToRequestQueue(stringRequest, m_methodName);

    }


    /**
     * The declaration order must match Volley's Request.Method numbering, because the int
     * constructor indexes values(). Reordering the constants would change which HTTP method a
     * given int selects.
     */
    public enum RequestMethod {GET, POST, PUT, DELETE,}

    /**
     * Carries results from the Volley listeners to the Handler. Each string it carries is either
     * the server's body or the fixed error JSON.
     */
    interface VolleyDelegate {
        void VolleyMessage(String value);
    }
}
