/*
 * Talks to the app's mobile JSON API over HTTPS and keeps working offline through an optional
 * LocalDiary. Every call goes through request(), which sends the bearer from a per-thread override
 * set by withSession or else from the vault. Reads pass through readArray/readObject, which store
 * each good response under the account's id, or under a shared public namespace. When the network
 * fails they return that stored copy instead. Writes that fail with an IOException are queued in
 * the diary's outbox, and flush() replays them at the start of animals(). Animals kept only on the
 * phone are detected with diary.isPhone and served from the diary without any network call.
 */
package ru.fenrerix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackendClient {
    /**
     * Read once when the class loads, from the "fenrerix.backend" system property, with a default.
     * Paths are appended as they are, so every path must start with "/".
     */
    static final String BASE = System.getProperty("fenrerix.backend", "https://backend.example");
    /**
     * Cache namespace for public data, separate from any account id. Directory and species data
     * therefore stay readable after an account switch or while signed out.
     */
    private static final String PUBLIC_CACHE = "@public";

    private final SessionVault vault;
    private final LocalDiary diary;
    /**
     * Per-thread bearer override, wrapped in a one-element array. A null from get() means there is
     * no override and the vault is used. An override holding null makes requireToken throw even
     * when the vault has a token.
     */
    private final ThreadLocal<String[]> session = new ThreadLocal<>();
    /**
     * Set to true whenever a network attempt fails with an IOException and a stored or queued copy
     * is used instead; set back to false after a successful call. It is volatile because UI code
     * on other threads polls it through offlineCopy().
     */
    private volatile boolean offlineCopy;

    BackendClient(SessionVault vault) { this(vault, null); }

    /**
     * With no Context the diary is null and every offline path is off. Reads then throw the
     * no-copy error, writes rethrow the IOException, and the counters return 0.
     */
    BackendClient(SessionVault vault, Context context) {
        this.vault = vault;
        this.diary = context == null ? null : new LocalDiary(context.getApplicationContext());
    }

    boolean offlineCopy() { return offlineCopy; }
    /**
     * Counts are kept per active account id, so switching accounts changes these numbers.
     */
    int waitingUpload() { return diary == null ? 0 : diary.waiting(account()); }
    int phoneAnimalCount() { return diary == null ? 0 : diary.phoneAnimals(account()); }
    boolean newAnimalsStayOnPhone() {
        return diary != null && diary.newAnimalsStayOnPhone(account());
    }

    void setNewAnimalsStayOnPhone(boolean enabled) {
        if (diary != null) diary.setNewAnimalsStayOnPhone(account(), enabled);
    }

    <T> T withSession(String bearer, Callable<T> action) throws Exception {
        // Saving the previous override lets nested withSession calls restore the outer bearer. The
        // finally block removes the slot when there was none, so a pooled thread does not carry a
        // stale token into later work.
        String[] previous = session.get();
        session.set(new String[]{bearer});
        try { return action.call(); } finally {
            if (previous == null) session.remove(); else session.set(previous);
        }
    }

    /**
     * Pairs the parsed body with the "set-auth-token" response header; only signIn reads the
     * header.
     */
    private static final class Reply {
        final JSONObject body;
        final String bearer;
        Reply(JSONObject body, String bearer) { this.body = body; this.bearer = bearer; }
    }

    /**
     * A null stream, for example an error response with no body, becomes "", which request() turns
     * into an empty object.
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream stream = input) {
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // The cap is checked before each write. With 1,998,000 bytes held, a 4096-byte
                // chunk makes 2,002,096, which is over 2,000,000, so it throws and nothing more is
                // buffered.
                if (bytes.size() + count > 2_000_000) {
                    throw new IllegalStateException("Ответ сервера слишком большой");
                }
                bytes.write(buffer, 0, count);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Opens one connection per call, does not follow redirects, and uses a 10 s connect and 15 s
     * read timeout. Network failures reach the caller as IOException, while server refusals become
     * IllegalStateException; the offline fallbacks elsewhere rely on that split.
     */
    private Reply request(String path, String method, JSONObject body, String bearer) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Responses of 400 and above are read from the error stream, so the server's error
            // JSON can still be used as the message.
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject json;
            try {
                // An empty body, such as a 204, becomes an empty object, so callers that read
                // fields with opt* see defaults.
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception notJson) {
                // A non-JSON 404 from the care/import routes means the site
                // does not offer that feature.
                if (code == 404 && (path.startsWith("/api/mobile/v1/care")
                        || path.startsWith("/api/mobile/v1/import"))) {
                    throw missing(path);
                }
                throw new IllegalStateException("Сервер вернул неверный ответ (" + code + ")");
            }
            if (code < 200 || code >= 300) {
                // 401 counts as an expired session only when a bearer was sent. A failed sign-in,
                // which sends none, falls through to the server's own error text.
                if (code == 401 && bearer != null) {
                    throw new SessionExpiredException();
                }
                if (code == 404 && (path.startsWith("/api/mobile/v1/care")
                        || path.startsWith("/api/mobile/v1/import"))) {
                    // A 404 from these routes means the feature is not enabled
                    // on the site yet.
                    throw missing(path);
                }
                // The message is the server's "error" field, then its "message" field, then a
                // generic text with the status code.
                throw new IllegalStateException(json.optString("error",
                        json.optString("message", "Ошибка сервера: " + code)));
            }
            // The header is null when absent; only signIn checks it.
            return new Reply(json, connection.getHeaderField("set-auth-token"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sign-in must return a non-empty set-auth-token header. Without it the call fails even if the
     * server answered 2xx.
     */
    AccountBook.Account signIn(String login, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", login.trim()).put("password", password);
        Reply reply = request("/api/auth/sign-in/email", "POST", body, null);
        if (reply.bearer == null || reply.bearer.isEmpty()) {
            throw new IllegalStateException("Сервер не выдал мобильную сессию");
        }
        JSONObject user = reply.body.optJSONObject("user");
        // The account is identified by the server's user id, falling back
        // to the lowercased email.
        String id = user != null ? user.optString("id", login.trim().toLowerCase(Locale.ROOT))
                : login.trim().toLowerCase(Locale.ROOT);
        // With no user object, the trimmed login is used as the email and the name is empty.
        return new AccountBook.Account(
                id,
                user == null ? login.trim() : user.optString("email", login.trim()),
                user == null ? "" : user.optString("name"),
                reply.bearer);
    }

    void signOut() {
        // Uses the same override-then-vault order as requireToken but never throws. With no bearer
        // nothing is sent, and any error from the sign-out request is ignored.
        String bearer = session.get() == null ? vault.read() : session.get()[0];
        if (bearer != null) {
            try { request("/api/auth/sign-out", "POST", new JSONObject(), bearer); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Exchanges a social sign-in code and its verifier for a mobile session.
     * The session token is taken from the response body.
     */
    AccountBook.Account exchangeSocial(String code, String verifier) throws Exception {
        String path = "/api/mobile/v1/auth/exchange";
        // Uses the get* accessors, so a reply missing user, id, email or token fails with a JSON
        // exception rather than returning a partial account.
        JSONObject body = request(path, "POST",
                new JSONObject().put("code", code).put("verifier", verifier), null).body;
        JSONObject user = body.getJSONObject("user");
        return new AccountBook.Account(user.getString("id"), user.getString("email"),
                user.optString("name"), body.getString("token"));
    }

    JSONArray animals() throws Exception {
        // Queued offline writes are sent first, so the list below already includes animals created
        // while offline. flush can throw SessionExpiredException, which stops the listing too.
        flush();
        JSONArray shared = readArray("animals", () ->
                request("/api/mobile/v1/animals", "GET", null, requireToken()).body.getJSONArray("animals"));
        // The diary merges the phone's own animals into what the site returned.
        return diary == null ? shared : diary.mergeAnimals(account(), shared);
    }

    JSONObject animal(long id) throws Exception {
        // Phone-only animals are answered from the diary and never reach the network or the cache.
        if (diary != null && diary.isPhone(account(), id)) {
            return diary.phoneAnimal(account(), id);
        }
        JSONObject shared = readObject("animal:" + id, () ->
                request("/api/mobile/v1/animals/" + id, "GET", null, requireToken()).body.getJSONObject("animal"));
        // Passport fields saved while offline are laid over the site's copy
        // until they have been sent.
        String held = diary == null ? null : diary.recall(account(), "passport:" + id);
        // An empty string is how flush clears the overlay after sending, so it counts as no
        // overlay.
        if (held == null || held.isEmpty()) return shared;
        JSONObject byPhone = new JSONObject(held);
        // Parsing the text gives a separate object, so putting overlay fields in does not change
        // the object readObject returned or stored.
        JSONObject merged = new JSONObject(shared.toString());
        JSONArray fields = byPhone.names();
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                String field = fields.getString(i);
                // Phone values replace top-level fields. Shared {"name":"A","weight":1} with held
                // {"weight":2} gives {"name":"A","weight":2}.
                merged.put(field, byPhone.get(field));
            }
        }
        return merged;
    }

    /**
     * Photo of a shared animal, cached so it can be shown with no network.
     */
    Bitmap animalPhoto(long id) throws Exception {
        if (diary != null) {
            // A phone-only animal's own photo wins; the network is only tried when the diary has
            // none.
            Bitmap kept = diary.phonePhoto(account(), id);
            if (kept != null) return kept;
        }
        // Cache file path for this account and id. It is rewritten on every successful download
        // and read back when offline.
        File copy = diary == null ? null : diary.photoFile(account(), id);
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(BASE + "/api/photos/animal/" + id).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + requireToken());
            try {
                int code = connection.getResponseCode();
                // A 404 returns null without using the cached file and without changing
                // offlineCopy.
                if (code == 404) return null;
                if (code != 200) throw new IllegalStateException("Не удалось загрузить фото животного");
                byte[] bytes = readPhoto(connection.getInputStream());
                if (copy != null) {
                    // The cache directory may not exist yet the first time a photo is saved.
                    copy.getParentFile().mkdirs();
                    try (FileOutputStream file = new FileOutputStream(copy)) { file.write(bytes); }
                }
                offlineCopy = false;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException offline) {
            offlineCopy = true;
            if (copy != null && copy.isFile()) {
                return BitmapFactory.decodeFile(copy.getAbsolutePath());
            }
            return null;
        }
    }

    /**
     * Same pre-write cap as read(), at 3,000,000 bytes. It is used for both animal and directory
     * photos.
     */
    private static byte[] readPhoto(InputStream input) throws Exception {
        try (InputStream stream = input;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // Never hold more than 3 MB in memory from a misbehaving server.
                if (bytes.size() + count > 3_000_000) {
                    throw new IllegalStateException("Фото слишком большое");
                }
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    void savePassport(long animalId, JSONObject fields) throws Exception {
        // Passport edits for phone-only animals go straight to the diary and are never queued.
        if (diary != null && diary.isPhone(account(), animalId)) {
            diary.savePassport(account(), animalId, fields);
            return;
        }
        try {
            request("/api/mobile/v1/animals/" + animalId, "POST", fields, requireToken());
            offlineCopy = false;
        } catch (IOException e) {
            offlineCopy = true;
            if (diary == null) throw e;
            // The overlay stored under "passport:" + id makes animal() show the edit at once. The
            // outbox item of kind "passport" is what flush later sends, and flush then clears the
            // overlay.
            diary.remember(account(), "passport:" + animalId, fields.toString());
            diary.enqueue(account(), "passport", animalId, new JSONObject()
                    .put("animalId", animalId).put("passport", fields));
        }
    }

    JSONArray events(long animalId) throws Exception {
        // Phone-only animals return their diary events only.
        if (diary != null && diary.isPhone(account(), animalId)) {
            return diary.phoneEvents(account(), animalId);
        }
        JSONArray shared = readArray("events:" + animalId, () ->
                request("/api/mobile/v1/animals/" + animalId + "/events", "GET", null, requireToken()).body.getJSONArray("events"));
        if (diary == null) return shared;
        // Pending records are shown before they have been synced.
        return diary.mergeEvents(shared, diary.pendingEvents(account(), animalId));
    }

    void addEvent(long animalId, String kind, JSONObject payload) throws Exception {
        // One id is used for the phone record, the server body and the pending copy. flush removes
        // the pending copy by this clientEventId once the server has taken the event.
        String uuid = UUID.randomUUID().toString();
        if (diary != null && diary.isPhone(account(), animalId)) {
            diary.addEvent(account(), animalId, kind, payload, uuid);
            return;
        }
        JSONObject body = new JSONObject().put("kind", kind).put("payload", payload).put("clientEventId", uuid);
        try {
            request("/api/mobile/v1/animals/" + animalId + "/events", "POST", body, requireToken());
            offlineCopy = false;
        } catch (IOException e) {
            offlineCopy = true;
            if (diary == null) throw e;
            JSONObject pending = new JSONObject()
                    .put("id", -System.currentTimeMillis())
                    .put("kind", kind).put("at", utcNow())
                    .put("payload", payload).put("vetName", "")
                    .put("clientEventId", uuid);
            diary.addPendingEvent(account(), animalId, pending);
            // Adds animalId to the body because the outbox item needs it to rebuild the URL; flush
            // removes it again before posting.
            diary.enqueue(account(), "event", animalId, body.put("animalId", animalId));
        }
    }

    JSONObject patients() throws Exception {
        try {
            return readObject("patients", () ->
                    request("/api/mobile/v1/patients", "GET", null, requireToken()).body);
        } catch (IllegalStateException noData) {
            // No network and no saved copy yet: treat the caller as a
            // keeper with no patients.
            String message = noData.getMessage();
            // Matches the start of the no-copy message thrown by readObject. Any other
            // IllegalStateException, including a server error, a missing token or
            // SessionExpiredException, is rethrown.
            if (message != null && message.startsWith("Нет сети")) {
                return new JSONObject().put("isVet", false).put("patients", new JSONArray());
            }
            throw noData;
        }
    }

    /** Public directory; no session is sent. */
    JSONObject directory() throws Exception {
        // Sent with no bearer, so it works signed out; stored in the public namespace.
        return readPublicObject("directory", () ->
                request("/api/mobile/v1/directory", "GET", null, null).body);
    }

    /** Public species guides; no session is sent. */
    JSONArray speciesGuides() throws Exception {
        return readPublicArray("species", () ->
                request("/api/mobile/v1/species", "GET", null, null).body.getJSONArray("species"));
    }

    /** Full public guide for one species. */
    JSONObject speciesGuide(String scientificName) throws Exception {
        // Spaces become underscores before encoding, so "Python regius" requests "Python_regius".
        // Any "+" left by URLEncoder's form encoding is turned into "%20" for use in a path.
        String slug = URLEncoder.encode(scientificName.replace(' ', '_'), "UTF-8")
                .replace("+", "%20");
        // The cache key is the lowercased name while the request keeps the original case, so
        // "Python Regius" and "python regius" share one stored copy.
        return readPublicObject("guide:" + scientificName.toLowerCase(Locale.ROOT), () ->
                request("/api/mobile/v1/species/" + slug, "GET", null, null).body
                        .getJSONObject("species"));
    }

    /** Public species catalog; no session is sent. */
    JSONObject speciesCatalog() throws Exception {
        return readPublicObject("species-catalog", () ->
                request("/api/mobile/v1/species/catalog", "GET", null, null).body
                        .getJSONObject("catalog"));
    }

    JSONArray rescues() throws Exception {
        // Public and cached like the other unauthenticated reads.
        return readPublicArray("rescues", () ->
                request("/api/mobile/v1/rescues", "GET", null, null).body.getJSONArray("rescues"));
    }

    /** Web session cookie for the admin panel. */
    String adminWebSession() throws Exception {
        // Not cached and not queued; a network failure reaches the caller as an IOException.
        return request("/api/mobile/v1/web-session", "POST",
                new JSONObject().put("panel", "admin"), requireToken()).body.getString("cookie");
    }

    JSONArray donors() throws Exception {
        // Fetched live every time, with no offline fallback.
        return request("/api/mobile/v1/donors", "GET", null, requireToken()).body.getJSONArray("donors");
    }

    JSONObject setDonor(long animalId, boolean active, boolean paused) throws Exception {
        // Donor status is kept only on the server, so phone-only animals are refused before any
        // request.
        if (diary != null && diary.isPhone(account(), animalId)) {
            throw new IllegalStateException(
                    "Донорская база доступна только животным в общей базе. "
                            + "Это животное хранится на телефоне.");
        }
        return request("/api/mobile/v1/donors", "POST", new JSONObject()
                .put("id", animalId).put("donor", active).put("donorPaused", paused),
                requireToken()).body;
    }

    Bitmap directoryPhoto(String photoPath) throws Exception {
        // Paths under the vet photo route are relative and get BASE in front; anything else must
        // already be a full URL. Another relative path makes new URL throw.
        String url = photoPath.startsWith("/api/photos/vet/") ? BASE + photoPath : photoPath;
        URL checked = new URL(url);
        // Only https URLs are fetched; any other scheme returns null without connecting. No bearer
        // is attached to this request.
        if (!"https".equals(checked.getProtocol())) return null;
        HttpURLConnection connection = (HttpURLConnection) checked.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        try {
            if (connection.getResponseCode() != 200) return null;
            byte[] data = readPhoto(connection.getInputStream());
            // Decode a scaled-down copy of roughly 180 px instead of the full image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth/outHeight without allocating pixels. If the data
            // can't be decoded, the sizes stay non-positive and the max below falls back to 1.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Integer division by 180: a 1200×800 image gives 6, while anything under 360 px on
            // its longer side gives 1 and is decoded at full size.
            options.inSampleSize = Math.max(1,
                    Math.max(bounds.outWidth, bounds.outHeight) / 180);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            connection.disconnect();
        }
    }

    JSONObject profile() throws Exception {
        // Cached per account, so the last profile can still be shown offline.
        return readObject("profile", () ->
                request("/api/mobile/v1/profile", "GET", null, requireToken()).body.getJSONObject("profile"));
    }

    void saveProfile(JSONObject fields) throws Exception {
        try {
            request("/api/mobile/v1/profile", "POST", fields, requireToken());
            offlineCopy = false;
        } catch (IOException offline) {
            offlineCopy = true;
            if (diary == null) throw offline;
            // Storing the fields under the "profile" cache key means profile() returns them while
            // still offline. The outbox item uses 0 as its id because a profile has none.
            diary.remember(account(), "profile", fields.toString());
            diary.enqueue(account(), "profile", 0L, fields);
        }
    }

    JSONObject careDashboard() throws Exception {
        // A 404 without JSON from this route becomes the "care not enabled"
        // UnsupportedOperationException in request().
        return readObject("care", () ->
                request("/api/mobile/v1/care", "GET", null, requireToken()).body);
    }

    JSONObject careTeam() throws Exception {
        return readObject("care-team", () ->
                request("/api/mobile/v1/care/team", "GET", null, requireToken()).body);
    }

    void addCarePlan(long animalId, String kind, String target, int intervalDays) throws Exception {
        // Care plans exist only on the server, so phone-only animals are refused; failures are not
        // queued.
        if (diary != null && diary.isPhone(account(), animalId)) {
            throw new IllegalStateException(
                    "Обход и команда ухода работают только для животных в общей базе.");
        }
        JSONObject body = new JSONObject().put("action", "plan").put("animalId", animalId)
                .put("kind", kind).put("target", target).put("intervalDays", intervalDays);
        request("/api/mobile/v1/care", "POST", body, requireToken());
    }

    void stopCarePlan(long planId) throws Exception {
        request("/api/mobile/v1/care", "POST",
                new JSONObject().put("action", "stop").put("planId", planId), requireToken());
    }

    void completeCare(long planId, boolean problem, String note) throws Exception {
        // The random clientEventId travels with the queued body, so a replay from flush sends the
        // same id again.
        JSONObject body = new JSONObject().put("action", "complete").put("planId", planId)
                .put("status", problem ? "problem" : "done").put("note", note)
                .put("clientEventId", UUID.randomUUID().toString());
        try {
            request("/api/mobile/v1/care", "POST", body, requireToken());
            offlineCopy = false;
        } catch (IOException offline) {
            offlineCopy = true;
            if (diary == null) throw offline;
            // Queued under the plan id; flush posts the same body unchanged.
            diary.enqueue(account(), "care", planId, body);
        }
    }

    void resolveCareIssue(long entryId, String note) throws Exception {
        // Like the other care and team actions below, this one has no offline queue, so an
        // IOException reaches the caller.
        request("/api/mobile/v1/care", "POST", new JSONObject()
                .put("action", "resolve").put("entryId", entryId).put("note", note),
                requireToken());
    }

    void inviteCareMember(long collectionId, String email, String role) throws Exception {
        request("/api/mobile/v1/care/team", "POST", new JSONObject()
                .put("action", "invite").put("collectionId", collectionId)
                .put("email", email).put("role", role), requireToken());
    }

    void respondCareInvite(long collectionId, boolean accept) throws Exception {
        request("/api/mobile/v1/care/team", "POST", new JSONObject()
                .put("action", "respond").put("collectionId", collectionId)
                .put("accept", accept), requireToken());
    }

    void revokeCareMember(long collectionId, String memberUserId) throws Exception {
        request("/api/mobile/v1/care/team", "POST", new JSONObject()
                .put("action", "revoke").put("collectionId", collectionId)
                .put("memberUserId", memberUserId), requireToken());
    }

    void setPatientCare(long animalId, String care) throws Exception {
        // Sent directly with no cache update; patients() shows the change only after its next
        // successful fetch.
        request("/api/mobile/v1/patients", "POST",
                new JSONObject().put("animalId", animalId).put("care", care), requireToken());
    }

    long addAnimal(JSONObject payload) throws Exception {
        // 'forceServer' is app-level intent and is not sent to the server.
        boolean forceServer = payload.optBoolean("forceServer");
        payload.remove("forceServer");
        boolean keepOnPhone = payload.has("phoneOnly")
                ? payload.optBoolean("phoneOnly")
                : (diary != null && diary.newAnimalsStayOnPhone(account()));
        boolean saveOnPhone = !forceServer && keepOnPhone && diary != null;
        // Saved straight to the phone. The third argument is false here and true on the offline
        // fallback below.
        if (saveOnPhone) return diary.create(account(), payload, false);
        try {
            offlineCopy = false;
            // Reaches the server only if it reports creation version 2 or higher, see postAnimal.
            return postAnimal(payload);
        } catch (IOException offline) {
            offlineCopy = true;
            if (diary == null) throw offline;
            // If the network fails, the animal is created on the phone instead of failing the
            // user's action.
            return diary.create(account(), payload, true);
        }
    }

    JSONArray measurements(long animalId) throws Exception {
        // Phone-only animals use the diary's own measurements.
        if (diary != null && diary.isPhone(account(), animalId)) {
            return diary.phoneMeasurements(account(), animalId);
        }
        JSONArray onServer = readArray("measurements:" + animalId, () ->
                request("/api/mobile/v1/measurements?animalId=" + animalId, "GET", null, requireToken()).body.getJSONArray("measurements"));
        // Measurements recorded offline are listed before the server's.
        if (diary == null) return onServer;
        // Pending events are filtered by LocalDiary.measurementsOf, then placed before the server
        // entries in the merged array.
        JSONArray keptPhone = LocalDiary.measurementsOf(diary.pendingEvents(account(), animalId));
        JSONArray merged = new JSONArray();
        for (int i = 0; i < keptPhone.length(); i++) merged.put(keptPhone.get(i));
        for (int i = 0; i < onServer.length(); i++) merged.put(onServer.get(i));
        return merged;
    }

    void addMeasurement(long animalId, String kind, String method, double value) throws Exception {
        // Has no offline queue: an IOException reaches the caller and nothing is stored.
        JSONObject body = new JSONObject().put("animalId", animalId).put("kind", kind).put("method", method).put("value", value).put("clientEventId", UUID.randomUUID().toString());
        request("/api/mobile/v1/measurements", "POST", body, requireToken());
    }

    JSONObject importCollection(String action, JSONArray files) throws Exception {
        JSONObject body = new JSONObject().put("action", action).put("files", files);
        // A 404 from this route becomes the "import not enabled" UnsupportedOperationException in
        // request().
        return request("/api/mobile/v1/import", "POST", body, requireToken()).body;
    }

    private static UnsupportedOperationException missing(String path) {
        // Names the feature that the site has not enabled yet.
        if (path.startsWith("/api/mobile/v1/import")) {
            return new UnsupportedOperationException(
                    "Перенос коллекций ещё не включён на сайте");
        }
        if (path.startsWith("/api/mobile/v1/care")) {
            return new UnsupportedOperationException(
                    "Раздел ухода ещё не включён на сайте");
        }
        return new UnsupportedOperationException("Сервер вернул неверный ответ (404)");
    }

    /**
     * Copies a shared animal with its events and photo into the phone diary,
     * then deletes the shared copy. If the shared copy is still there after a
     * failed delete, the local copy is removed again.
     */
    long keepOnPhone(long animalId) throws Exception {
        // Needs the diary because the result lives only there.
        if (diary == null) throw new IllegalStateException("Хранение на телефоне недоступно");
        // Ids of zero or below are returned as they are, with no requests sent.
        if (animalId <= 0L) return animalId;
        JSONObject animal;
        JSONArray events = new JSONArray();
        try {
            animal = request("/api/mobile/v1/animals/" + animalId, "GET", null, requireToken())
                    .body.getJSONObject("animal");
            events = request("/api/mobile/v1/animals/" + animalId + "/events", "GET", null, requireToken())
                    .body.getJSONArray("events");
            offlineCopy = false;
        } catch (IOException offline) {
            offlineCopy = true;
            // Offline, this relies on what animal() and events() stored under "animal:" + id and
            // "events:" + id. With no animal copy the move is refused; with no events copy it goes
            // ahead with an empty list.
            String cached = diary.recall(account(), "animal:" + animalId);
            if (cached == null) throw new IllegalStateException(
                    "Нет сети. Откройте карточку хотя бы раз онлайн, чтобы забрать историю на телефон.");
            animal = new JSONObject(cached);
            String cachedEvents = diary.recall(account(), "events:" + animalId);
            if (cachedEvents != null) events = new JSONArray(cachedEvents);
        }
        // Called for its side effect of refreshing the photo cache file before copyPhoto reads it;
        // the bitmap is ignored.
        animalPhoto(animalId);
        long localId = diary.keep(account(), animal, events, null);
        diary.copyPhoto(account(), animalId, localId);
        try {
            // The confirmation field goes with the DELETE. The local copy already exists, so a
            // failure here leads to the probe below.
            request("/api/mobile/v1/animals/" + animalId, "DELETE", new JSONObject()
                    .put("confirmation", "STORE_ONLY_ON_THIS_PHONE"), requireToken());
        } catch (Exception serverState) {
            boolean sharedStillExists;
            try {
                request("/api/mobile/v1/animals/" + animalId, "GET", null, requireToken());
                sharedStillExists = true;
            } catch (Exception probe) {
                String reason = probe.getMessage();
                // Only the server's "Forbidden" or "Not found" error text counts as proof that the
                // shared copy is gone. Any other failure, including SessionExpiredException and a
                // network error, is treated as the copy still existing, and the local copy is removed.
                sharedStillExists = !"Forbidden".equals(reason) && !"Not found".equals(reason);
            }
            // When the probe proves the shared copy is gone, the local copy stays and its id is
            // returned even though the DELETE reported an error.
            if (sharedStillExists) {
                diary.delete(account(), localId);
                throw new IllegalStateException(
                        "Не удалось удалить общую копию. Животное осталось на сервере.");
            }
        }
        return localId;
    }

    /**
     * Creates a shared server record from a local one. The phone copy is
     * deleted only after the animal and all its events have been sent.
     */
    long moveToSharedBase(long localAnimalId) throws Exception {
        if (diary == null) throw new IllegalStateException("Хранение на телефоне недоступно");
        // Stored record with "animal" and "events"; the animal is parsed from text below so
        // removing fields does not change the stored record.
        JSONObject record = diary.keptRecord(account(), localAnimalId);
        if (record == null) throw new IllegalStateException("На телефоне нет этого животного");
        JSONObject payload = new JSONObject(record.getJSONObject("animal").toString());
        payload.put("forceServer", true);
        // Local flags and server-owned fields (id, role, donor state, status) are stripped so the
        // server assigns its own.
        payload.remove("phoneOnly");
        // Client-only bookkeeping is not sent to the server.
        payload.remove("pendingSync");
        payload.remove("id");
        payload.remove("role");
        payload.remove("donor");
        payload.remove("donorPaused");
        payload.remove("status");
        java.io.File photo = diary.photoFile(account(), localAnimalId);
        // A stored photo is sent inline as base64 JPEG in a single line (NO_WRAP).
        if (photo.isFile()) {
            byte[] bytes = readFile(photo);
            payload.put("photo", new JSONObject()
                    .put("mime", "image/jpeg")
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }
        // If this or any event post below throws, the exception propagates and the phone copy is
        // kept.
        long serverAnimalId = postAnimal(payload);
        JSONArray events = record.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (event == null) continue;
            JSONObject payloadBody = event.optJSONObject("payload");
            request("/api/mobile/v1/animals/" + serverAnimalId + "/events", "POST",
                    new JSONObject().put("kind", event.optString("kind"))
                            .put("payload", payloadBody == null ? new JSONObject() : payloadBody)
                            .put("clientEventId", event.optString("clientEventId", UUID.randomUUID().toString())),
                    requireToken());
        }
        diary.delete(account(), localAnimalId);
        return serverAnimalId;
    }

    private long postAnimal(JSONObject payload) throws Exception {
        // Check that the server supports the full creation form before submitting.
        JSONObject capability = request("/api/mobile/v1/animals", "GET", null, requireToken()).body;
        if (capability.optInt("creationVersion") < 2) {
            throw new IllegalStateException(
                    "Полная форма добавления ещё не доступна. Попробуйте позже или создайте животное на сайте.");
        }
        // The server must return a numeric "id"; without it getLong throws.
        return request("/api/mobile/v1/animals", "POST", payload, requireToken())
                .body.getLong("id");
    }

    private void flush() throws Exception {
        // Signed-out state has no outbox to replay.
        if (diary == null || account().isEmpty()) return;
        JSONArray queue = diary.outbox(account());
        // Items run in outbox order. Any stop below leaves the current item and every later one
        // queued for the next flush.
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            JSONObject body = item.getJSONObject("body");
            try {
                String kind = item.getString("kind");
                if ("event".equals(kind)) {
                    long animalId = body.getLong("animalId");
                    // The animalId is needed only for the URL, so the posted body is kind, payload
                    // and clientEventId.
                    body.remove("animalId");
                    request("/api/mobile/v1/animals/" + animalId + "/events",
                            "POST", body, requireToken());
                    diary.dropPendingEvent(account(), animalId,
                            body.optString("clientEventId"));
                } else if ("passport".equals(kind)) {
                    request("/api/mobile/v1/animals/" + body.getLong("animalId"),
                            "POST", body.getJSONObject("passport"), requireToken());
                    // The server has the passport now; clear the offline overlay.
                    diary.remember(account(), "passport:" + body.getLong("animalId"), "");
                } else if ("profile".equals(kind)) {
                    request("/api/mobile/v1/profile", "POST", body, requireToken());
                } else if ("care".equals(kind)) {
                    request("/api/mobile/v1/care", "POST", body, requireToken());
                } else if ("create".equals(kind)) {
                    // A create item holds the phone-side id and the animal data to post.
                    long localId = body.getLong("localId");
                    JSONObject payload = body.getJSONObject("data");
                    payload.put("forceServer", true);
                    java.io.File photo = diary.photoFile(account(), localId);
                    if (photo.isFile()) {
                        byte[] bytes = readFile(photo);
                        payload.put("photo", new JSONObject().put("mime", "image/jpeg")
                                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
                    }
                    long serverAnimalId = body.optLong("serverId");
                    // The server id is written back into the outbox right after creation. If the
                    // event loop is interrupted, the next flush skips postAnimal and only resends
                    // events, which keep their stored clientEventId.
                    if (serverAnimalId <= 0L) {
                        serverAnimalId = postAnimal(payload);
                        body.put("serverId", serverAnimalId);
                        diary.updateOutbox(item.getLong("id"), body);
                    }
                    JSONObject record = diary.keptRecord(account(), localId);
                    if (record != null) {
                        JSONArray events = record.getJSONArray("events");
                        for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
                            JSONObject event = events.optJSONObject(eventIndex);
                            if (event == null) continue;
                            JSONObject eventBody = new JSONObject()
                                    .put("kind", event.optString("kind"))
                                    .put("payload", event.optJSONObject("payload") == null
                                            ? new JSONObject()
                                            : event.optJSONObject("payload"))
                                    .put("clientEventId", event.optString(
                                            "clientEventId", UUID.randomUUID().toString()));
                            try {
                                request("/api/mobile/v1/animals/" + serverAnimalId + "/events",
                                        "POST", eventBody, requireToken());
                            } catch (IOException interrupted) {
                                // Keep the local copy until every event has a
                                // server counterpart.
                                offlineCopy = true;
                                // Returns without dropping the item, so the phone copy and the
                                // create item both wait for the next flush.
                                return;
                            }
                        }
                    }
                    diary.delete(account(), localId);
                    diary.dropOutbox(item.getLong("id"));
                    offlineCopy = false;
                    // Skips the generic drop below because this branch has already dropped its own
                    // item.
                    continue;
                }
                // Reached after an event, passport, profile or care item succeeds. An item of any
                // other kind makes no request and is dropped here too.
                diary.dropOutbox(item.getLong("id"));
                offlineCopy = false;
            } catch (IOException offline) {
                offlineCopy = true;
                return;
            } catch (SessionExpiredException expired) {
                // Rethrown so that a session error is not swallowed by the catch below.
                throw expired;
            } catch (Exception serverRefusedOneItem) {
                // Stop at a rejected item; it stays in the outbox.
                return;
            }
        }
    }

    /**
     * Keys private reads by the active account so accounts never see each other's stored copies.
     */
    private JSONArray readArray(String cacheKey, Callable<JSONArray> online) throws Exception {
        return readArray(account(), cacheKey, online);
    }

    private JSONArray readPublicArray(String cacheKey, Callable<JSONArray> online) throws Exception {
        return readArray(PUBLIC_CACHE, cacheKey, online);
    }

    /**
     * A success refreshes the stored copy and clears offlineCopy. Only an IOException falls back;
     * a missing or empty stored copy becomes the no-copy IllegalStateException.
     */
    private JSONArray readArray(String namespace, String cacheKey, Callable<JSONArray> online) throws Exception {
        try {
            JSONArray fresh = online.call();
            offlineCopy = false;
            if (diary != null) diary.remember(namespace, cacheKey, fresh.toString());
            return fresh;
        } catch (IOException offline) {
            offlineCopy = true;
            String cached = diary == null ? null : diary.recall(namespace, cacheKey);
            if (cached == null || cached.isEmpty()) throw new IllegalStateException("Нет сети, и на телефоне ещё нет сохранённой копии.");
            return new JSONArray(cached);
        }
    }

    /**
     * Object variant of readArray, with the same caching and fallback rules.
     */
    private JSONObject readObject(String cacheKey, Callable<JSONObject> online) throws Exception {
        return readObject(account(), cacheKey, online);
    }

    private JSONObject readPublicObject(String cacheKey, Callable<JSONObject> online) throws Exception {
        return readObject(PUBLIC_CACHE, cacheKey, online);
    }

    private JSONObject readObject(String namespace, String cacheKey, Callable<JSONObject> online) throws Exception {
        try {
            JSONObject fresh = online.call();
            offlineCopy = false;
            if (diary != null) diary.remember(namespace, cacheKey, fresh.toString());
            return fresh;
        } catch (IOException offline) {
            offlineCopy = true;
            String cached = diary == null ? null : diary.recall(namespace, cacheKey);
            if (cached == null || cached.isEmpty()) throw new IllegalStateException("Нет сети, и на телефоне ещё нет сохранённой копии.");
            return new JSONObject(cached);
        }
    }

    /**
     * Returns an empty string when no account is active. flush then returns early, while reads
     * still store under that empty namespace.
     */
    private String account() {
        AccountBook.Account active = vault.active();
        return active == null ? "" : active.id;
    }

    private static String utcNow() {
        // A new formatter per call because SimpleDateFormat is not thread-safe. The quoted Z is a
        // literal, correct only because the zone is set to UTC below.
        java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }
    /**
     * Reads the whole file into memory; used to attach locally stored photos.
     */
    private static byte[] readFile(java.io.File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
    private String requireToken() {
        // A per-thread override set by withSession wins over the vault, even when it holds null.
        String bearer = session.get() == null ? vault.read() : session.get()[0];
        if (bearer == null) throw new IllegalStateException("Войдите в аккаунт сайта");
        return bearer;
    }

    /**
     * Extends IllegalStateException, so a catch of that type also receives it. patients() rethrows
     * it because its message lacks the offline prefix, and flush rethrows it before its generic
     * catch.
     */
    static final class SessionExpiredException extends IllegalStateException {
        SessionExpiredException() {
            super("Сессия истекла. Войдите в этот аккаунт снова.");
        }
    }
}
