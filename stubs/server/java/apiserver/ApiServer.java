/*
 * Stand-in for the app's web API server (app/api.php and app/get_update.php), which cannot be
 * reached from here: a small working replacement on the JDK's own HTTP server. It keeps users and
 * their session cookies, news articles, built-in and users' own symptoms and activities, tracker
 * records with their sync, and free and paid content updates, whose archives it zips from the data
 * files in its seed folder (stubs/server/data). State lives in memory and starts from that folder.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=apiserver.ApiServer -Dexec.arguments=8080
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private final HttpServer mHttp;
    private final File mDataDir;

    private HashMap<String, JSONObject> mUsers;
    private HashMap<String, Long> mSessions;
    private ArrayList<JSONObject> mArticles;
    private LinkedHashMap<Long, JSONObject> mSymptoms;
    private LinkedHashMap<Long, JSONObject> mRecords;
    private ArrayList<JSONObject> mUpdates;
    private HashMap<String, String> mPurchases;
    private ArrayList<String> mLog;
    private long mRevision;
    private long mNextSymptomId;
    private long mNextRecordId;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = new ApiServer(new File(args.length > 1 ? args[1] : "stubs/server/data"), port);
        System.out.println("API server on http://127.0.0.1:" + server.getPort());
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     */
    public ApiServer(File dataDir, int port) throws IOException {
        mDataDir = dataDir;
        reset();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/app/api.php", this::handleApi);
        mHttp.createContext("/app/get_update.php", this::handleDownload);
        mHttp.start();
    }

    /**
     * What the server sent out or kept that no reply shows: mails and device tokens.
     */
    public synchronized ArrayList<String> getLog() {
        return new ArrayList<>(mLog);
    }

    private void log(String line) {
        mLog.add(line);
        System.out.println(line);
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /**
     * Back to the seed data: every session, record, own symptom and purchase is dropped.
     */
    public synchronized void reset() throws IOException {
        try {
            load();
        } catch (JSONException e) {
            throw new IOException("bad seed data: " + e.getMessage());
        }
    }

    private void load() throws IOException, JSONException {
        mUsers = new HashMap<>();
        for (JSONObject user : seed("users.json")) {
            mUsers.put(user.getString("login"), user);
        }
        mSessions = new HashMap<>();
        mArticles = seed("articles.json");
        mSymptoms = new LinkedHashMap<>();
        mNextSymptomId = 100;
        for (JSONObject symptom : seed("symptoms.json")) {
            mSymptoms.put(symptom.getLong("symp_id"), symptom);
        }
        mRecords = new LinkedHashMap<>();
        mNextRecordId = 1;
        mUpdates = seed("updates.json");
        mPurchases = new HashMap<>();
        mLog = new ArrayList<>();
        mRevision = 1;
    }

    private ArrayList<JSONObject> seed(String name) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8);
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        JSONObject reply;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        synchronized (this) {
            try {
                JSONObject request = new JSONObject(body);
                String command = request.optString("command");
                Long userId = mSessions.get(sessionId(exchange));
                if (command.equals("auth")) {
                    reply = auth(exchange, request);
                } else if (command.equals("forgot_login") || command.equals("reset_password")) {
                    reply = restore(request, command.equals("forgot_login"));
                } else if (userId == null) {
                    reply = error("no auth");
                } else {
                    reply = command(command, request, userId);
                }
            } catch (JSONException e) {
                reply = error("bad request: " + e.getMessage());
            }
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject command(String command, JSONObject request, long userId) throws JSONException {
        switch (command) {
        case "list_articles":
            return ok().put("articles", articles());
        case "count_articles":
            return ok().put("count", mArticles.size());
        case "get_article":
            for (JSONObject article : mArticles) {
                if (article.getLong("id") == request.optLong("article_id", -1)) {
                    return ok().put("article", article);
                }
            }
            return error("no such article");
        case "update_check":
            return ok().put("update", updates());
        case "update_purchase":
            return purchase(request);
        case "list_symptoms_full":
            return ok().put("symptoms", symptoms(userId, 0));
        case "list_records":
            return ok().put("records", records(userId, request.optString("date_start"), request.optString("date_end")));
        case "sync2":
            return sync(request, userId);
        case "save_custom_symptom":
            return ok().put("id", saveSymptom(request, userId));
        case "delete_custom_symptom":
            deleteSymptom(request.optLong("id", -1), userId, now());
            return ok();
        case "save_record":
            return ok().put("id", saveRecord(request, userId));
        case "delete_record":
            deleteRecord(request.optLong("id", -1), userId, now());
            return ok();
        case "add_device_token":
            log("device token of user " + userId + ": " + request.optString("token"));
            return ok();
        case "stats_report":
            return ok().put("stats", stats(userId, request.optString("date_start"), request.optString("date_end")));
        default:
            return error("unknown command " + command);
        }
    }

    // ---- users ----

    private JSONObject auth(HttpExchange exchange, JSONObject request) throws JSONException {
        String login = text(request, "login");
        String password = text(request, "password");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return error("login/password missing");
        }
        JSONObject user = mUsers.get(login);
        if (user == null || !user.getString("password").equals(password)) {
            return error("auth error");
        }
        String sid = UUID.randomUUID().toString();
        mSessions.put(sid, user.getLong("id"));
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return ok().put("user_id", user.getLong("id"));
    }

    /**
     * Sends the login name, or a new password, to the account's e-mail address (here: the log).
     */
    private JSONObject restore(JSONObject request, boolean login) throws JSONException {
        String email = text(request, "email");
        for (JSONObject user : mUsers.values()) {
            if (user.getString("email").equalsIgnoreCase(String.valueOf(email))) {
                if (login) {
                    log("mail to " + email + ": your login name is " + user.getString("login"));
                } else {
                    String password = UUID.randomUUID().toString().substring(0, 8);
                    user.put("password", password);
                    log("mail to " + email + ": your new password is " + password);
                }
                return ok();
            }
        }
        return error("No account with this e-mail address");
    }

    private static String sessionId(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("sid=")) {
                    return cookie.trim().substring(4);
                }
            }
        }
        return null;
    }

    // ---- news ----

    private JSONArray articles() {
        ArrayList<JSONObject> sorted = new ArrayList<>(mArticles);
        sorted.sort(Comparator.comparing((JSONObject a) -> a.optString("published")).reversed());
        return new JSONArray(sorted);
    }

    // ---- content updates ----

    private JSONObject updates() throws JSONException {
        JSONObject result = new JSONObject().put("free", new JSONArray()).put("purchase", new JSONArray());
        for (JSONObject update : mUpdates) {
            JSONObject version = new JSONObject().put("version", update.getString("sku") + ":" + update.getLong("timestamp"));
            result.getJSONArray(update.getString("type")).put(version);
        }
        return result;
    }

    private JSONObject update(String sku) {
        for (JSONObject update : mUpdates) {
            if (update.optString("sku").equals(sku)) {
                return update;
            }
        }
        return null;
    }

    /**
     * The receipt is the store's purchase JSON in Base64; its productId names the bought update.
     */
    private JSONObject purchase(JSONObject request) throws JSONException {
        String sku;
        try {
            byte[] receipt = Base64.getMimeDecoder().decode(request.optString("receipt"));
            sku = new JSONObject(new String(receipt, StandardCharsets.UTF_8)).getString("productId");
        } catch (IllegalArgumentException e) {
            return error("bad receipt");
        }
        JSONObject update = update(sku);
        if (update == null || !update.getString("type").equals("purchase")) {
            return error("unknown product " + sku);
        }
        String hash = UUID.randomUUID().toString().replace("-", "");
        mPurchases.put(hash, sku);
        return ok().put("hash", hash);
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        HashMap<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String sku = String.valueOf(query.get("filename"));
        String hash = String.valueOf(query.get("hash"));
        boolean allowed;
        synchronized (this) {
            JSONObject update = update(sku);
            allowed = update != null && (hash.equals("free") ? update.optString("type").equals("free")
                    : sku.equals(mPurchases.get(hash)));
        }
        File dir = new File(new File(mDataDir, "updates"), sku);
        if (!allowed || !dir.isDirectory()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
        send(exchange, 200, bytes.toByteArray());
    }

    // ---- symptoms and activities ----

    /**
     * Built-in ones and the user's own, changed at or after since (seconds).
     */
    private JSONArray symptoms(long userId, long since) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject symptom : mSymptoms.values()) {
            long owner = symptom.getLong("symp_definerid");
            if ((owner == 0 || owner == userId) && !symptom.has("_deleted") && symptom.optLong("symp_modified") >= since) {
                // A label the server does not hold is sent as JSON null: the app then shows its own caption.
                for (int i = 0; i < 5; i++) {
                    if (symptom.optString("symp_label_p" + i).isEmpty()) {
                        symptom.put("symp_label_p" + i, JSONObject.NULL);
                    }
                }
                result.put(symptom);
            }
        }
        return result;
    }

    private JSONObject ownSymptom(long id, long userId) throws JSONException {
        JSONObject symptom = mSymptoms.get(id);
        boolean own = symptom != null && symptom.getLong("symp_definerid") == userId && !symptom.has("_deleted");
        return own ? symptom : null;
    }

    private long saveSymptom(JSONObject request, long userId) throws JSONException {
        JSONObject symptom = ownSymptom(request.optLong("id", -1), userId);
        if (symptom == null) {
            symptom = newSymptom(userId);
        }
        symptom.put("symp_name", request.optString("name"));
        symptom.put("symp_datatypeid", request.optInt("datatypeid"));
        symptom.put("symp_disorder", request.optInt("disorder"));
        return changed(symptom, "symp_modified", now()).getLong("symp_id");
    }

    private JSONObject newSymptom(long userId) throws JSONException {
        long id = mNextSymptomId++;
        JSONObject symptom = new JSONObject().put("symp_id", id).put("symp_definerid", userId)
                .put("symp_description", "").put("symp_parameters", new JSONObject());
        for (int i = 0; i < 5; i++) {
            symptom.put("symp_label_p" + i, "").put("symp_unit_p" + i, "");
        }
        mSymptoms.put(id, symptom);
        return symptom;
    }

    /**
     * Fields as sync2 sends them: name, description, disorder ("0" activity), data type, labels
     * and units of p1 to p4.
     */
    private void fillSymptom(JSONObject symptom, JSONObject sent) throws JSONException {
        symptom.put("symp_name", sent.optString("symp_name"));
        symptom.put("symp_description", sent.optString("symp_description"));
        symptom.put("symp_disorder", sent.optInt("symp_disorder"));
        symptom.put("symp_datatypeid", sent.optInt("symp_datatypeid"));
        for (int i = 1; i < 5; i++) {
            symptom.put("symp_label_p" + i, sent.optString("symp_label_p" + i));
            symptom.put("symp_unit_p" + i, sent.optString("symp_unit_p" + i));
        }
    }

    /**
     * Deleting one's own symptom deletes its records too; any other id is left alone.
     */
    private void deleteSymptom(long id, long userId, long time) throws JSONException {
        JSONObject symptom = ownSymptom(id, userId);
        if (symptom != null) {
            changed(symptom, "_deleted", time);
            for (JSONObject record : mRecords.values()) {
                if (record.getLong("tr_symp_id") == id && !record.has("_deleted")) {
                    changed(record, "_deleted", time);
                }
            }
        }
    }

    // ---- records ----

    private JSONObject ownRecord(long id, long userId) throws JSONException {
        JSONObject record = mRecords.get(id);
        boolean own = record != null && record.getLong("tr_account_id") == userId && !record.has("_deleted");
        return own ? record : null;
    }

    /**
     * An id the user does not own gives a new record.
     */
    private JSONObject ownOrNewRecord(long id, long userId) throws JSONException {
        JSONObject record = ownRecord(id, userId);
        if (record == null) {
            record = new JSONObject().put("tr_id", mNextRecordId++).put("tr_account_id", userId);
            mRecords.put(record.getLong("tr_id"), record);
        }
        return record;
    }

    /**
     * date is "yyyy-MM-dd" with an optional " HH:mm:ss"; values left out are cleared.
     */
    private void fillRecord(JSONObject record, long sympId, String date, JSONObject sent) throws JSONException {
        record.put("tr_symp_id", sympId);
        record.put("tr_symp_date", date.length() >= 10 ? date.substring(0, 10) : date);
        record.put("tr_symp_time", date.length() > 11 ? date.substring(11) : "00:00:00");
        for (int i = 1; i < 6; i++) {
            record.put("tr_symp_p" + i, sent.isNull("symp_p" + i) ? "" : sent.optString("symp_p" + i));
        }
        record.put("tr_notes", sent.isNull("notes") ? "" : sent.optString("notes"));
    }

    private long saveRecord(JSONObject request, long userId) throws JSONException {
        JSONObject record = ownOrNewRecord(request.optLong("id", -1), userId);
        fillRecord(record, request.optLong("symp_id"), request.optString("date"), request);
        return changed(record, "tr_modified", now()).getLong("tr_id");
    }

    private void deleteRecord(long id, long userId, long time) throws JSONException {
        JSONObject record = ownRecord(id, userId);
        if (record != null) {
            changed(record, "_deleted", time);
        }
    }

    /**
     * The user's records from start to end, both "yyyy-MM-dd" and inclusive.
     */
    private JSONArray records(long userId, String start, String end) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject record : mRecords.values()) {
            String date = record.getString("tr_symp_date");
            if (ownRecord(record.getLong("tr_id"), userId) != null && date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                JSONObject item = new JSONObject().put("id", record.getLong("tr_id"))
                        .put("symp_id", record.getLong("tr_symp_id")).put("symp_date", date)
                        .put("notes", record.getString("tr_notes")).put("revision", record.getLong("revision"));
                for (int i = 1; i < 6; i++) {
                    item.put("symp_p" + i, record.getString("tr_symp_p" + i));
                }
                result.put(item);
            }
        }
        return result;
    }

    /**
     * Per symptom with records in the range: its name and how many records it has.
     */
    private JSONArray stats(long userId, String start, String end) throws JSONException {
        LinkedHashMap<Long, JSONObject> perSymptom = new LinkedHashMap<>();
        JSONArray records = records(userId, start, end);
        for (int i = 0; i < records.length(); i++) {
            long sympId = records.getJSONObject(i).getLong("symp_id");
            JSONObject stat = perSymptom.get(sympId);
            if (stat == null) {
                JSONObject symptom = mSymptoms.get(sympId);
                stat = new JSONObject().put("symp_id", sympId).put("count", 0)
                        .put("name", symptom == null ? "" : symptom.optString("symp_name"));
                perSymptom.put(sympId, stat);
            }
            stat.put("count", stat.getInt("count") + 1);
        }
        return new JSONArray(perSymptom.values());
    }

    // ---- sync ----

    /**
     * Applies the sent changes, then answers with everything of the user's changed since the
     * client's last sync, which includes the server copy of each item this request created or
     * changed.
     */
    private JSONObject sync(JSONObject request, long userId) throws JSONException {
        long since = request.optLong("last_sync_timestamp");
        long now = now();
        JSONArray data = request.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String action = item.optString("action");
            JSONObject symptom = item.optJSONObject("symptom");
            JSONObject record = item.optJSONObject("record");
            if (symptom != null && action.equals("delete")) {
                deleteSymptom(symptom.optLong("symp_id", -1), userId, now);
            } else if (symptom != null) {
                JSONObject stored = action.equals("update") ? ownSymptom(symptom.optLong("symp_id", -1), userId) : null;
                if (stored == null) {
                    stored = newSymptom(userId);
                }
                fillSymptom(stored, symptom);
                changed(stored, "symp_modified", now);
                JSONArray nested = item.optJSONArray("records");
                for (int j = 0; nested != null && j < nested.length(); j++) {
                    JSONObject sent = nested.getJSONObject(j);
                    JSONObject created = ownOrNewRecord(-1, userId);
                    fillRecord(created, stored.getLong("symp_id"), sent.optString("symp_date"), sent);
                    changed(created, "tr_modified", now);
                }
            } else if (record != null && action.equals("delete")) {
                deleteRecord(record.optLong("id", -1), userId, now);
            } else if (record != null) {
                JSONObject stored = ownOrNewRecord(action.equals("update") ? record.optLong("id", -1) : -1, userId);
                fillRecord(stored, record.optLong("symp_id"), record.optString("symp_date"), record);
                changed(stored, "tr_modified", now);
            }
        }
        JSONArray records = new JSONArray();
        JSONArray deletedRecords = new JSONArray();
        for (JSONObject record : mRecords.values()) {
            if (record.getLong("tr_account_id") != userId) {
                continue;
            }
            if (record.has("_deleted")) {
                if (record.getLong("_deleted") >= since) {
                    deletedRecords.put(record.getLong("tr_id"));
                }
            } else if (record.getLong("tr_modified") >= since) {
                records.put(record);
            }
        }
        JSONArray deletedSymptoms = new JSONArray();
        for (JSONObject symptom : mSymptoms.values()) {
            if (symptom.getLong("symp_definerid") == userId && symptom.optLong("_deleted", -1) >= since) {
                deletedSymptoms.put(symptom.getLong("symp_id"));
            }
        }
        return ok().put("timestamp", now).put("revision", mRevision).put("symptoms", symptoms(userId, since))
                .put("deleted_symptoms", deletedSymptoms).put("records", records).put("deleted_records", deletedRecords);
    }

    // ---- helpers ----

    /**
     * Stamps a change: the time under timeKey and a new revision.
     */
    private JSONObject changed(JSONObject item, String timeKey, long time) throws JSONException {
        return item.put(timeKey, time).put("revision", ++mRevision);
    }

    /**
     * The value as text, or null when it is missing or JSON null.
     */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
