/*
 * Sends a Volley request as multipart/form-data and hands the raw NetworkResponse to the listener.
 * getBody builds the whole body in memory: one text part for each getParams entry, then one file
 * part for each getByteData entry, then the closing delimiter. getByteData returns null here, so
 * file parts only appear in subclasses that override it. The boundary is fixed once per instance
 * and used in both getBodyContentType and getBody, so the header and the body agree.
 */
package com.velvetro.cdg.NetworkServices;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A multipart/form-data request: every getParams() entry is sent as a text field and every
 * getByteData() entry as a file part. The raw response goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Multipart framing uses CRLF line ends, and a blank CRLF line separates each part's headers
     * from its content.
     */
    private static final String LINE_END = "\r\n";
    /**
     * The boundary must not occur inside any part; it is "cdg-" followed by the creation time in
     * milliseconds.
     */
    private final String boundary = "cdg-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * The files to send, keyed by field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null means no file parts; subclasses override this to return their files.
        return null;
    }

    @Override
    public String getBodyContentType() {
        // The server splits the body on this same boundary value.
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Volley's default getParams returns null, so a request without parameters writes no
            // text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // For a param note=hi and boundary cdg-1, this writes "--cdg-1", the
                    // Content-Disposition line with name="note", the Content-Type line, a blank
                    // line, then "hi" and CRLF.
                    write(body, "--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=" + getParamsEncoding() + LINE_END + LINE_END
                            + entry.getValue() + LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    // A file part declares both the field name and the file name, and its
                    // Content-Type comes from the DataPart.
                    write(body, "--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + part.getFileName() + "\"" + LINE_END
                            + "Content-Type: " + part.getType() + LINE_END + LINE_END);
                    // File bytes are copied unchanged; only the surrounding header text goes
                    // through the params encoding.
                    body.write(part.getContent());
                    // The CRLF after the content ends the part before the next boundary line.
                    write(body, LINE_END);
                }
            }
            // The trailing "--" after the boundary marks the end of the multipart body.
            write(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so an encoding failure is wrapped in one.
            throw new AuthFailureError("Could not build the multipart body", e);
        }
        return body.toByteArray();
    }

    private void write(ByteArrayOutputStream out, String text) throws IOException {
        // Header and text-part strings are encoded with Volley's params encoding, which is UTF-8
        // unless overridden.
        out.write(text.getBytes(getParamsEncoding()));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on unparsed, and its cache entry is taken from the response
        // headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Runs on Volley's delivery thread with the raw response.
        mListener.onResponse(response);
    }

    /**
     * A file part: its file name, bytes and MIME type.
     */
    public static class DataPart {
        /**
         * Set once in the constructor and never changed, so each part's name, bytes and type stay
         * fixed.
         */
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
