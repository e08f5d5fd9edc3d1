/*
 * Talks to a Supabase backend over HttpURLConnection: sign-in and token refresh under auth/v1,
 * table reads and inserts under rest/v1, and file uploads under storage/v1. Each data call first
 * gets its bearer token from bearer(), which may refresh and persist a new session through
 * SecureTokenStore. The call then goes through open() and readResponse(), which turn any HTTP
 * status of 400 or more into an IllegalStateException. The token store is the only state kept
 * between calls. A session must already be stored, by signIn or otherwise, before any data call,
 * or bearer() throws.
 */
package com.selreno.mavs.mathews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supabase auth, REST and storage calls over HttpURLConnection. Every call sends the publishable
 * key and the signed-in user's bearer token. The system property mavs.supabase.url points the
 * client at another server, such as the stand-in in stubs/.
 */
final class SupabaseClient {
    /**
     * Rows asked for per parcel page; a page shorter than this ends the paging loop in
     * loadParcels.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * Holds only the HTTP status of an upload, which is always below 400 because readResponse
     * throws on error statuses before it is built.
     */
    static final class UploadResult {
        final int status;

        UploadResult(int status) {
            this.status = status;
        }
    }

    private final SecureTokenStore tokens;
    /**
     * Connectivity check consulted before every request; while it is null, requests always go to
     * the network.
     */
    private BooleanSupplier onlineProvider;

    SupabaseClient(SecureTokenStore tokens) {
        this.tokens = tokens;
    }

    void setOnlineProvider(BooleanSupplier onlineProvider) {
        this.onlineProvider = onlineProvider;
    }

    /**
     * A refresh token alone counts, since bearer() can renew the access token from it.
     */
    boolean hasSession() {
        return !tokens.accessToken().isEmpty() || !tokens.refreshToken().isEmpty();
    }

    /**
     * Passes no user token, so open() sends the publishable key as the bearer; saveSession stores
     * the returned session and records the user id only when the response has a user object.
     */
    void signIn(String email, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        saveSession(request("POST", "auth/v1/token?grant_type=password", null, "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8), null));
    }

    List<Models.Project> loadMathewsProjects() throws Exception {
        JSONArray rows = new JSONArray(request("GET", "rest/v1/projects?select=id,name,county&county=eq."
                + encode(AppConfig.MATHEWS_COUNTY_NAME) + "&order=name", bearer(), null, null, null));
        List<Models.Project> projects = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) projects.add(Models.Project.fromJson(rows.getJSONObject(i)));
        return projects;
    }

    /**
     * Orders by id so offsets stay stable across requests. For 10001 rows this makes eleven
     * requests at offsets 0 through 10000, the last returning one row; an exact multiple such as
     * 2000 needs one more request that comes back empty.
     */
    List<Models.ParcelRecord> loadParcels(Models.Project project) throws Exception {
        List<Models.ParcelRecord> parcels = new ArrayList<>();
        for (int offset = 0; ; offset += PAGE_SIZE) {
            JSONArray rows = new JSONArray(request("GET", "rest/v1/parcels?select=*&project_id=eq." + encode(project.id)
                    + "&order=id&limit=" + PAGE_SIZE + "&offset=" + offset, bearer(), null, null, null));
            for (int i = 0; i < rows.length(); i++) parcels.add(Models.ParcelRecord.fromJson(rows.getJSONObject(i)));
            if (rows.length() < PAGE_SIZE) return parcels;
        }
    }

    /**
     * Resolves the user id first, which can cost one extra auth/v1/user request, then reads that
     * user's region codes for the project, sorted.
     */
    List<String> loadUserRegions(Models.Project project) throws Exception {
        String userId = ensureUserLoaded();
        JSONArray rows = new JSONArray(request("GET", "rest/v1/user_regions?select=region_code&project_id=eq."
                + encode(project.id) + "&user_id=eq." + encode(userId) + "&order=region_code", bearer(), null, null, null));
        List<String> regions = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) regions.add(rows.getJSONObject(i).optString("region_code"));
        return regions;
    }

    /**
     * Calls bearer() first so an expiring token is renewed before the lookup. The user endpoint is
     * queried only when no id is stored yet, and the store's value is returned afterwards.
     */
    String ensureUserLoaded() throws Exception {
        String token = bearer();
        if (tokens.userId().isEmpty()) {
            JSONObject user = new JSONObject(request("GET", "auth/v1/user", token, null, null, null));
            tokens.saveUserId(user.optString("id"));
        }
        return tokens.userId();
    }

    String currentUserId() {
        return tokens.userId();
    }

    /**
     * The Prefer header makes the server answer with an array of the inserted rows; the first,
     * with any server-filled columns, is returned.
     */
    JSONObject insertSubmission(JSONObject row) throws Exception {
        JSONArray inserted = new JSONArray(request("POST", "rest/v1/submissions", bearer(), "application/json",
                row.toString().getBytes(StandardCharsets.UTF_8), "return=representation"));
        return inserted.getJSONObject(0);
    }

    /**
     * Overwrites an object already at the path, so a retried sync succeeds.
     */
    UploadResult uploadObject(String bucket, String path, File file, String contentType) throws Exception {
        // Encodes each path segment separately so slashes stay separators, e.g. "visit
        // 1/photo.jpg" becomes "visit%201/photo.jpg".
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/")) {
            if (encoded.length() > 0) encoded.append('/');
            encoded.append(encode(segment));
        }
        String url = "storage/v1/object/" + encode(bucket) + "/" + encoded;
        // Reads the whole file into memory as the body; open() adds x-upsert because the URL
        // starts with storage/.
        HttpURLConnection connection = open("POST", url, bearer(), contentType, Files.readAllBytes(file.toPath()), null);
        try {
            readResponse(connection);
            return new UploadResult(connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The access token, renewed with the refresh token first when it has expired.
     */
    private String bearer() throws Exception {
        // With neither token there is nothing to send or renew with, so this fails before any
        // network access.
        if (!hasSession()) throw new IllegalStateException("Not signed in. Sign in while online first.");
        long now = System.currentTimeMillis() / 1000L;
        // Renews when the stored expiry is within 30 seconds of now, e.g. an expiry of now + 20.
        // The refresh passes a null token so the publishable key is the bearer, and saveSession
        // replaces the tokens and expiry before the access token is read back.
        if (tokens.expiresAt() <= now + 30 && !tokens.refreshToken().isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("refresh_token", tokens.refreshToken());
            saveSession(request("POST", "auth/v1/token?grant_type=refresh_token", null, "application/json",
                    body.toString().getBytes(StandardCharsets.UTF_8), null));
        }
        return tokens.accessToken();
    }

    private void saveSession(String response) throws Exception {
        JSONObject session = new JSONObject(response);
        // Prefers the absolute expires_at. When it is missing or not positive, the expiry is now
        // plus expires_in, defaulting to 3600 seconds, e.g. now 1000 gives 4600.
        long expiresAt = session.optLong("expires_at", 0L);
        if (expiresAt <= 0) expiresAt = System.currentTimeMillis() / 1000L + session.optLong("expires_in", 3600L);
        JSONObject user = session.optJSONObject("user");
        tokens.save(session.getString("access_token"), session.optString("refresh_token"), expiresAt,
                user == null ? null : user.optString("id"));
    }

    private String request(String method, String url, String token, String contentType, byte[] body, String prefer) throws Exception {
        HttpURLConnection connection = open(method, url, token, contentType, body, prefer);
        try {
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, String url, String token, String contentType, byte[] body, String prefer) throws Exception {
        // Fails fast with "Offline" when the provider reports no connectivity, before any
        // connection or timeout.
        if (onlineProvider != null && !onlineProvider.getAsBoolean()) throw new IllegalStateException("Offline");
        // A set system property overrides the configured base URL; trailing slashes are stripped
        // so the join adds exactly one slash.
        String base = System.getProperty("mavs.supabase.url", AppConfig.SUPABASE_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/" + url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("apikey", AppConfig.SUPABASE_PUBLISHABLE_KEY);
        connection.setRequestProperty("Authorization", "Bearer " + (token == null ? AppConfig.SUPABASE_PUBLISHABLE_KEY : token));
        connection.setRequestProperty("Accept", "application/json");
        if (prefer != null) connection.setRequestProperty("Prefer", prefer);
        // The body is written here; the request completes when readResponse asks for the response
        // code.
        if (body != null) {
            connection.setRequestProperty("Content-Type", contentType);
            if (url.startsWith("storage/")) connection.setRequestProperty("x-upsert", "true");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    /**
     * An error status throws with the server's own message.
     */
    private String readResponse(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // getErrorStream can return null, in which case the text stays empty.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (stream != null) {
            try (InputStream in = stream) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) >= 0) buffer.write(chunk, 0, read);
            }
        }
        String text = buffer.toString(StandardCharsets.UTF_8.name());
        if (status >= 400) throw new IllegalStateException(errorMessage(status, text));
        return text;
    }

    /**
     * Takes the first non-empty of error_description, msg, message and error, e.g. {"msg":"Invalid
     * login"} gives "Invalid login"; a non-JSON body or one with none of these keys gives a
     * generic message with the status and raw text.
     */
    private static String errorMessage(int status, String text) {
        try {
            JSONObject error = new JSONObject(text);
            for (String key : new String[]{"error_description", "msg", "message", "error"}) {
                String value = error.optString(key, "");
                if (!value.isEmpty()) return value;
            }
        } catch (Exception ignored) {
        }
        return "Supabase request failed (HTTP " + status + ")" + (text.isEmpty() ? "" : ": " + text);
    }

    private static String encode(String value) throws Exception {
        // URLEncoder writes spaces as '+' and a literal plus as %2B, so replacing '+' turns only
        // spaces into %20 for paths and query values.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
