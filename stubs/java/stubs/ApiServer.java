/*
 * Stand-in for the app's server, which cannot be had here: a small working replacement of its API
 * on the JDK's HTTP server, for 127.0.0.1 only. It answers every path the app calls, computing each
 * answer from the seed data in stubs/data/seed.json and the requests it has had, and serves the
 * files of stubs/data/media and the uploaded ones under media/. Every answer is
 * {"is_error": bool, "message": text, "data": ...}; an error has "data": null.
 *
 * Run alone: java -cp <test class path> stubs.ApiServer [port] (see the README).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private final HttpServer http;
    private final File dataDir;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private JSONObject data;
    private int nextId = 1;

    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/data"));
        System.out.println("API server at " + server.url());
    }

    /** The base address to give the app as cdg.api.url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The server's live data: the seed as changed by the requests since. */
    public synchronized JSONObject data() {
        return data;
    }

    /** Goes back to the seed data and forgets the uploads. */
    public synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        uploads.clear();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = read(exchange.getRequestBody());
        if (path.startsWith("media/")) {
            serveMedia(exchange, path.substring("media/".length()));
            return;
        }
        JSONObject answer;
        try {
            Request request = new Request(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            answer = new JSONObject().put("is_error", false).put("message", "Success").put("data", absolute(answer(path, request)));
        } catch (ApiError e) {
            answer = error(e.getMessage());
        } catch (Exception e) {
            answer = error("Bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Request request) throws JSONException, ApiError {
        switch (path) {
            case "auth/local":
                return signIn(request.text("email"), request.text("password"));
            case "api/app/version":
                return data.getJSONObject("version");
            case "api/query/deviceToken":
                return deviceToken(request);
            case "api/issue/getDoubts":
                return issuesOf(client(request.text("where")).getString("id"));
            case "api/issue/getDoubt":
                return issuesWithIds(request.json().getJSONObject("where").getJSONArray("_id"));
            case "api/issue/postMedia":
                return postMedia(request);
            case "api/issue/postIssue":
                return postIssue(request);
            case "api/query/DRFdoubt":
                return changeIssue(request.json());
            case "api/issue/addComment":
                return addComment(request.json());
            case "api/portfolio/presentations":
                return data.getJSONArray("presentations");
            case "api/portfolio/catalogs":
                return data.getJSONArray("catalogs");
            case "api/query/offer":
                return documents("offers", request.json());
            case "api/query/drawing":
                return documents("drawings", request.json());
            case "api/query/contract":
                return documents("contracts", request.json());
            default:
                throw new ApiError("Unknown path " + path);
        }
    }

    private JSONObject signIn(String email, String password) throws JSONException, ApiError {
        JSONObject user = find("users", "email", email);
        if (user == null || !user.getString("password").equals(password)) {
            throw new ApiError("Invalid email or password");
        }
        JSONObject client = client(user.getString("client"));
        JSONArray machines = new JSONArray();
        JSONArray ids = client.getJSONArray("machine");
        for (int i = 0; i < ids.length(); i++) {
            machines.put(find("machines", "id", ids.getString(i)));
        }
        return new JSONObject().put("id", user.getString("id")).put("email", email)
                .put("client", new JSONObject(client.toString()).put("machine", machines));
    }

    private JSONObject deviceToken(Request request) throws JSONException, ApiError {
        String user = request.text("user");
        if (find("users", "id", user) == null) {
            throw new ApiError("Unknown user " + user);
        }
        JSONObject token = new JSONObject().put("user", user)
                .put("device_token", request.text("device_token")).put("device_id", request.text("device_id"));
        JSONArray tokens = data.getJSONArray("device_tokens");
        for (int i = 0; i < tokens.length(); i++) {
            if (tokens.getJSONObject(i).getString("device_id").equals(token.getString("device_id"))) {
                tokens.remove(i);
                break;
            }
        }
        tokens.put(token);
        return token;
    }

    private JSONArray issuesOf(String clientId) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray issues = data.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            if (issues.getJSONObject(i).getString("client").equals(clientId)) {
                answer.put(withComments(issues.getJSONObject(i)));
            }
        }
        return answer;
    }

    private JSONArray issuesWithIds(JSONArray ids) throws JSONException, ApiError {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            answer.put(withComments(issue(ids.getString(i))));
        }
        return answer;
    }

    private JSONObject withComments(JSONObject issue) throws JSONException {
        JSONArray comments = new JSONArray();
        JSONArray all = data.getJSONArray("comments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("DRFdoubt").equals(issue.getString("id"))) {
                comments.put(all.getJSONObject(i));
            }
        }
        return new JSONObject(issue.toString()).put("comments", comments);
    }

    private JSONObject postMedia(Request request) throws JSONException, ApiError {
        request.text("type");
        byte[] file = request.files.get("file");
        if (file == null) {
            throw new ApiError("file is missing");
        }
        String name = "upload-" + (nextId++) + "-" + request.fileNames.get("file");
        uploads.put(name, file);
        return new JSONObject().put("url", "media/" + name);
    }

    private JSONObject postIssue(Request request) throws JSONException, ApiError {
        JSONObject client = client(request.text("client"));
        String machine = request.text("machine");
        if (!client.getJSONArray("machine").toString().contains("\"" + machine + "\"")) {
            throw new ApiError("Unknown machine " + machine);
        }
        if (find("users", "id", request.text("postedBy")) == null) {
            throw new ApiError("Unknown user " + request.text("postedBy"));
        }
        String now = now();
        JSONObject issue = new JSONObject().put("id", "i" + (100 + nextId++)).put("client", client.getString("id"))
                .put("machine", machine).put("postedBy", request.text("postedBy"))
                .put("issue_no", request.text("issue_no")).put("title", request.text("title"))
                .put("note", request.text("note")).put("priority", request.text("priority"))
                .put("service_area", request.text("service_area")).put("assigned_to", request.fields.get("assigned_to"))
                .put("status", "Open").put("starred", "No").put("feedback", 0)
                .put("createdAt", now).put("open_date", now).put("url", JSONObject.NULL).put("url_type", JSONObject.NULL);
        String[][] kinds = {{"img_urls", "image"}, {"vid_urls", "video"}, {"voi_urls", "audio"}, {"pdf_urls", "pdf"}};
        for (String[] kind : kinds) {
            JSONArray urls = new JSONArray();
            for (int i = 0; request.fields.containsKey(kind[0] + "[" + i + "].url"); i++) {
                urls.put(new JSONObject().put("url", request.fields.get(kind[0] + "[" + i + "].url")));
            }
            if (urls.length() > 0 && issue.isNull("url")) {
                issue.put("url", urls.getJSONObject(0).getString("url")).put("url_type", kind[1]);
            }
            issue.put(kind[0], urls);
        }
        data.getJSONArray("issues").put(issue);
        return withComments(issue);
    }

    private JSONObject changeIssue(JSONObject request) throws JSONException, ApiError {
        JSONObject issue = issue(request.optString("_id"));
        if (request.has("starred")) {
            issue.put("starred", request.getString("starred"));
        } else if (request.has("feedback")) {
            issue.put("feedback", request.getDouble("feedback"));
        } else {
            throw new ApiError("starred or feedback is missing");
        }
        return withComments(issue);
    }

    private JSONObject addComment(JSONObject request) throws JSONException, ApiError {
        JSONObject issue = issue(request.optString("DRFdoubt"));
        JSONObject user = find("users", "id", request.optString("postedBy"));
        if (user == null) {
            throw new ApiError("Unknown user " + request.optString("postedBy"));
        }
        if (request.optString("note").trim().isEmpty()) {
            throw new ApiError("note is missing");
        }
        JSONObject comment = new JSONObject().put("id", "k" + (100 + nextId++)).put("DRFdoubt", issue.getString("id"))
                .put("note", request.getString("note")).put("by", user.getString("name")).put("createdAt", now())
                .put("url", JSONObject.NULL).put("url_type", JSONObject.NULL);
        data.getJSONArray("comments").put(comment);
        return comment;
    }

    /** The documents of the clients named in {"where": {"client_id": [...]}}, with their machines. */
    private JSONObject documents(String kind, JSONObject request) throws JSONException, ApiError {
        JSONArray clients = request.getJSONObject("where").getJSONArray("client_id");
        JSONArray docs = new JSONArray();
        for (int c = 0; c < clients.length(); c++) {
            String clientId = client(clients.getString(c)).getString("id");
            JSONArray all = data.getJSONArray(kind);
            for (int i = 0; i < all.length(); i++) {
                JSONObject doc = all.getJSONObject(i);
                if (doc.getString("client_id_single").equals(clientId)) {
                    docs.put(new JSONObject(doc.toString()).put("machine_single", doc.getString("machine"))
                            .put("machine", find("machines", "id", doc.getString("machine"))));
                }
            }
        }
        return new JSONObject().put("docs", docs);
    }

    private JSONObject client(String id) throws JSONException, ApiError {
        JSONObject client = find("clients", "id", id);
        if (client == null) {
            throw new ApiError("Unknown client " + id);
        }
        return client;
    }

    private JSONObject issue(String id) throws JSONException, ApiError {
        JSONObject issue = find("issues", "id", id);
        if (issue == null) {
            throw new ApiError("Unknown issue " + id);
        }
        return issue;
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the answer in which every url and logo under media/ names this server. */
    private Object absolute(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(absolute(((JSONArray) value).get(i)));
            }
            return copy;
        }
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object item = ((JSONObject) value).get(key);
                if (item instanceof String && ((String) item).startsWith("media/")) {
                    item = url() + item;
                }
                copy.put(key, absolute(item));
            }
            return copy;
        }
        return value;
    }

    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = uploads.get(name);
        File file = new File(dataDir, "media/" + name);
        if (bytes == null && file.isFile() && !name.contains("..")) {
            bytes = Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("is_error", true).put("message", message).put("data", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    /** A request body: form fields, a JSON object, or multipart fields and files. */
    private static class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final String body;

        Request(String contentType, byte[] bytes) throws IOException {
            body = new String(bytes, StandardCharsets.UTF_8);
            String type = contentType == null ? "" : contentType.toLowerCase();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length == 2) {
                        fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                    }
                }
            } else if (type.startsWith("multipart/form-data")) {
                multipart(contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()), bytes);
            }
        }

        /** Splits the body at the boundary; ISO-8859-1 keeps each byte as one char. */
        private void multipart(String boundary, byte[] bytes) {
            String raw = new String(bytes, StandardCharsets.ISO_8859_1);
            for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                    fileNames.put(name, fileName);
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        /** A required form or multipart field. */
        String text(String key) throws ApiError {
            String value = fields.get(key);
            if (value == null) {
                throw new ApiError(key + " is missing");
            }
            return value;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }
}
