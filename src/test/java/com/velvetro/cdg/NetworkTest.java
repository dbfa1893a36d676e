/*
 * Sends real multipart requests through ServiceHelper to the test server and checks how they
 * arrive. ServiceHelper.multipartType must pick the uploaded file's extension, and the bytes must
 * come back unchanged when fetched. An array parameter must reach the server as indexed fields it
 * can list again. The upload loop's last url is then reused as the issue's PDF links.
 */
package com.velvetro.cdg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velvetro.cdg.NetworkServices.ServiceHelper;
import com.velvetro.cdg.general.CallWebApiDelegate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest extends AppHarness {

    /** Sends one multipart request and returns the server's "data". */
    private static JSONObject callMultipart(ServiceHelper helper) throws Exception {
        // A one-slot array lets the anonymous callback hand back the response; onFailure records
        // nothing, so a failed call leaves answer[0] null and the wait is never satisfied.
        String[] answer = new String[1];
        helper.callMultipart(new CallWebApiDelegate() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String response) {
            }
        });
        waitFor("the answer", () -> answer[0] != null);
        return new JSONObject(answer[0]).getJSONObject("data");
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read gives -1, the end of the stream.
        try (InputStream in = new URL(url).openStream()) {
            int read;
            while ((read = in.read()) >= 0) {
                bytes.write(read);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void multipartUploadsNameTheFileByTypeAndSendArraysAsIndexedFields() throws Exception {
        String[] extensions = {".jpg", ".wav", ".mp4", ".pdf"};
        String url = null;
        for (int type = 0; type < extensions.length; type++) {
            // Each file starts with 0xFF and a zero byte, carries its type index and ends with CR
            // LF and two dashes. These bytes also occur in multipart framing, so any splitting or
            // trimming of the parts would return them altered.
            byte[] file = {(byte) 0xFF, 0, (byte) type, '\r', '\n', '-', '-'};
            // The field is static, so it stays set for later ServiceHelper instances until
            // changed; types 0 to 3 are expected to give .jpg, .wav, .mp4 and .pdf.
            ServiceHelper.multipartType = type;
            ServiceHelper upload = new ServiceHelper("api/issue/postMedia", ServiceHelper.RequestMethod.POST);
            upload.addParam("type", "media");
            upload.addMultipartParam("file", file);
            url = callMultipart(upload).getString("url");
            // The last four characters of the returned url are compared with the extension, e.g.
            // ".pdf" for type 3.
            assertEquals(extensions[type], url.substring(url.length() - 4));
            assertArrayEquals(file, fetch(url));
        }

        ServiceHelper post = new ServiceHelper("api/issue/postIssue", ServiceHelper.RequestMethod.POST);
        // The note holds a non-ASCII letter and a comma, so the UTF-8 text of a multipart field is
        // checked to round-trip unchanged.
        for (String[] field : new String[][]{{"title", "Issue_5_Oven_O1"}, {"note", "Door seal torn, ölig"},
                {"priority", "Low"}, {"service_area", "Other"}, {"machine", "m4"}, {"client", "c2"},
                {"postedBy", "u2"}, {"issue_no", "HarOv0003"}}) {
            post.addParam(field[0], field[1]);
        }
        // The server lists the indexed fields pdf_urls[0].url, pdf_urls[1].url and so on. Both
        // entries therefore come back in order, and the first becomes the issue's url with
        // url_type "pdf".
        post.addParam("pdf_urls", new String[]{url, url + "?2"});
        JSONObject issue = callMultipart(post);
        assertEquals("Door seal torn, ölig", issue.getString("note"));
        JSONArray pdfs = issue.getJSONArray("pdf_urls");
        assertEquals(2, pdfs.length());
        assertEquals(url + "?2", pdfs.getJSONObject(1).getString("url"));
        assertEquals("pdf", issue.getString("url_type"));
    }
}
