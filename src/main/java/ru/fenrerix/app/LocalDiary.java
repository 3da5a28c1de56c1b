/*
 * Keeps per-account data on the phone in one SQLite database and a folder of JPEG files. It holds
 * animals stored only locally or copied from the server, with their event lists, plus a key-value
 * cache of bodies, an outbox of jobs to send later, and one setting per account. Each animal row
 * holds its passport and its events as JSON text, and insert rewrites the whole row. So every edit
 * loads the row, changes the JSON and writes it back, carrying over server_id and the pending
 * flag. Local ids come from nextId and are negative, so mergeAnimals can list local rows beside
 * server items and hide the server items a local copy replaces.
 */
package ru.fenrerix.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalDiary {
    /**
     * Folder for photos under the app's internal files directory. Nothing creates it here;
     * savePhoto and copyPhoto make it on their first write.
     */
    private final File photos;
    /**
     * One writable connection, opened in the constructor and shared by every method. Every query
     * filters by account, so several accounts share the same tables.
     */
    private final SQLiteDatabase db;

    /**
     * Uses the application context for both the helper and the files directory, so this object
     * keeps no reference to the caller's context. getWritableDatabase runs onCreate on first use,
     * on the calling thread.
     */
    LocalDiary(Context context) {
        db = new Helper(context.getApplicationContext()).getWritableDatabase();
        photos = new File(context.getApplicationContext().getFilesDir(), "phone-photos");
    }

    /**
     * True only when the stored flag is 1; an account without a settings row reads as 0, so the
     * default is false.
     */
    boolean newAnimalsStayOnPhone(String account) {
        return setting(account) == 1;
    }

    void setNewAnimalsStayOnPhone(String account, boolean phoneOnly) {
        // An empty account is never stored, so for it the setting always reads back as false.
        if (account.isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("local_new", phoneOnly ? 1 : 0);
        // CONFLICT_REPLACE on the account primary key overwrites the earlier choice, so each
        // account keeps one row.
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Counts the account's outbox rows, that is, the jobs still queued; dropOutbox lowers it.
     */
    int waiting(String account) {
        try (Cursor cursor = db.rawQuery("select count(*) from outbox where account = ?", new String[]{account})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Counts only rows with pending = 0. Animals created with pending true are left out, while
     * copies made by keep are counted.
     */
    int phoneAnimals(String account) {
        try (Cursor cursor = db.rawQuery("select count(*) from phone_animal where account = ? and pending = 0",
                new String[]{account})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Stores or overwrites one body under (account, key). With an empty account nothing is written
     * and recall returns null, so the cache only works for a non-empty account.
     */
    void remember(String account, String key, String body) {
        if (account.isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("key", key);
        values.put("body", body);
        db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    String recall(String account, String key) {
        if (account.isEmpty()) return null;
        try (Cursor cursor = db.rawQuery("select body from cache where account = ? and key = ?",
                new String[]{account, key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Builds the animal list from the server's array plus every local row of the account. A local
     * row with server_id above 0 stands in for that server animal, so the server item with the
     * same id is dropped; remote entries that aren't objects are dropped too. Server items come
     * first in their own order, then the local summaries. Example: remote ids 10 and 11 plus a
     * kept copy of 10 stored as -2 give 11, then -2.
     */
    JSONArray mergeAnimals(String account, JSONArray remote) throws Exception {
        Set<Long> supersededServerRecords = new HashSet<>();
        JSONArray phoneRecords = new JSONArray();
        try (Cursor cursor = db.rawQuery("select id, server_id, pending, animal, events from phone_animal where account = ?",
                new String[]{account})) {
            while (cursor.moveToNext()) {
                long serverId = cursor.getLong(1);
                if (serverId > 0) supersededServerRecords.add(serverId);
                // Each summary carries the local negative id, not the server id, so opening it
                // goes through the local methods. Status defaults to alive, and the weight is the
                // newest one that lastWeight finds.
                JSONObject animal = new JSONObject(cursor.getString(3));
                JSONObject summary = new JSONObject();
                JSONObject setup = animal.optJSONObject("setup");
                summary.put("id", cursor.getLong(0));
                summary.put("nickname", animal.optString("nickname"));
                summary.put("species", animal.optString("species"));
                summary.put("taxon", animal.optString("taxon"));
                summary.put("sex", animal.optString("sex"));
                summary.put("status", animal.optString("status", "alive"));
                summary.put("lastWeight", lastWeight(new JSONArray(cursor.getString(4))));
                summary.put("enclosure", setup == null ? "" : setup.optString("enclosure"));
                summary.put("role", "owner");
                // pending 0 marks an animal kept only on the phone, and pending 1 one whose create
                // job is still queued; the two flags are never both true.
                summary.put("phoneOnly", cursor.getInt(2) == 0);
                summary.put("pendingSync", cursor.getInt(2) == 1);
                phoneRecords.put(summary);
            }
        }
        JSONArray merged = new JSONArray();
        for (int index = 0; index < remote.length(); index++) {
            JSONObject item = remote.optJSONObject(index);
            if (item != null && !supersededServerRecords.contains(item.optLong("id"))) merged.put(item);
        }
        for (int index = 0; index < phoneRecords.length(); index++) merged.put(phoneRecords.get(index));
        return merged;
    }

    /**
     * Ids at or above zero are rejected without a query; a negative id must also exist for this
     * account.
     */
    boolean isPhone(String account, long id) {
        return id < 0 && load(account, id) != null;
    }

    /**
     * Returns the stored passport with id, role and the two sync flags added by withFlags, or null
     * if there is no row.
     */
    JSONObject phoneAnimal(String account, long id) throws Exception {
        String[] record = load(account, id);
        return record == null ? null : withFlags(account, id, new JSONObject(record[0]));
    }

    /**
     * Overwrites any id already in the JSON, such as the server id kept by keep, with the local
     * id. It also reads the pending flag again from the row.
     */
    private JSONObject withFlags(String account, long id, JSONObject animal) throws Exception {
        int pending = pendingFlag(account, id);
        animal.put("id", id);
        animal.put("role", "owner");
        animal.put("phoneOnly", pending == 0);
        animal.put("pendingSync", pending == 1);
        return animal;
    }

    JSONArray phoneEvents(String account, long id) throws Exception {
        String[] record = load(account, id);
        return record == null ? null : new JSONArray(record[1]);
    }

    /**
     * Null when the animal doesn't exist; otherwise the points that measurementsOf pulls from its
     * events, newest first.
     */
    JSONArray phoneMeasurements(String account, long id) throws Exception {
        JSONArray events = phoneEvents(account, id);
        return events == null ? null : measurementsOf(events);
    }

    /**
     * Decodes the whole file at full size. Returns null when no photo was saved, and BitmapFactory
     * also gives null for a file it can't decode.
     */
    Bitmap phonePhoto(String account, long id) {
        File file = photoFile(account, id);
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Writes a new local animal and returns its negative id. The setup object is taken as given
     * or, if it is absent, built from the top-level enclosure. The passport always starts alive
     * and not a donor, with no events and server_id 0. When pending is true, the request also goes
     * to the outbox as a create job keyed by the local id.
     */
    long create(String account, JSONObject request, boolean pending) throws Exception {
        long id = nextId(account);
        JSONObject input = request.optJSONObject("setup");
        JSONObject setup = input == null ? new JSONObject().put("enclosure", request.optString("enclosure")) : input;
        JSONObject animal = new JSONObject()
                .put("nickname", request.optString("nickname")).put("species", request.optString("species"))
                .put("taxon", request.optString("taxon")).put("subspecies", request.optString("subspecies"))
                .put("locality", request.optString("locality")).put("morph", request.optString("morph"))
                .put("sex", request.optString("sex")).put("origin", request.optString("origin"))
                .put("marks", request.optString("marks")).put("birthDate", request.optString("birthDate"))
                .put("acquiredDate", request.optString("acquiredDate")).put("chip", request.optString("chip"))
                .put("chipDate", request.optString("chipDate")).put("chipPlace", request.optString("chipPlace"))
                .put("city", request.optString("city")).put("district", request.optString("district"))
                .put("status", "alive").put("donor", false).put("donorPaused", false).put("setup", setup);
        // The photo is written to its file first and then removed from the request, along with
        // phoneOnly. So the outbox body carries no image data, and the caller's request object is
        // changed.
        savePhoto(account, id, request.optJSONObject("photo"));
        request.remove("photo");
        request.remove("phoneOnly");
        insert(account, id, 0, pending, animal, new JSONArray());
        if (pending) enqueue(account, "create", id, new JSONObject().put("localId", id).put("data", request));
        return id;
    }

    void addEvent(String account, long id, String kind, JSONObject payload, String clientEventId) throws Exception {
        String[] record = load(account, id);
        if (record == null) return;
        JSONArray oldEvents = new JSONArray(record[1]);
        JSONArray events = new JSONArray();
        // The new event goes first and older ones follow, so the list stays newest first.
        // lastWeight relies on that order. Its id is below every id already in the list.
        long eventId = nextId(account);
        // Example: nextId gives -5 and the list holds ids -3 and 7, so eventId stays -5; if the
        // list held -9, the result would be -10. Events with positive ids never lower it.
        for (int index = 0; index < oldEvents.length(); index++)
            eventId = Math.min(eventId, oldEvents.getJSONObject(index).optLong("id") - 1);
        // Stamps the event with the current UTC time from utcNow and an empty vetName; the payload
        // and clientEventId are stored as given.
        events.put(new JSONObject().put("id", eventId).put("kind", kind)
                .put("at", utcNow()).put("payload", payload).put("vetName", "").put("clientEventId", clientEventId));
        for (int index = 0; index < oldEvents.length(); index++) events.put(oldEvents.get(index));
        JSONObject animal = new JSONObject(record[0]);
        // Rewrites the whole row, passing the current server_id and pending flag so that adding an
        // event leaves the sync state unchanged. An unknown id returns earlier without writing
        // anything.
        insert(account, id, serverId(account, id), pendingFlag(account, id) == 1, animal, events);
    }

    /**
     * Copies only the listed keys that the request actually has, each as a string, so absent keys
     * keep their stored value. setup is replaced as a whole when it is an object, and events,
     * server_id and pending are kept.
     */
    void savePassport(String account, long id, JSONObject request) throws Exception {
        String[] record = load(account, id);
        if (record == null) return;
        JSONObject animal = new JSONObject(record[0]);
        for (String key : new String[]{"nickname", "sex", "origin", "marks", "species", "taxon", "subspecies",
                "locality", "morph", "birthDate", "acquiredDate", "chip", "chipDate", "chipPlace", "city",
                "district"}) {
            if (request.has(key)) animal.put(key, request.optString(key));
        }
        if (request.optJSONObject("setup") != null) animal.put("setup", request.optJSONObject("setup"));
        // A request without photo data leaves the existing photo file in place.
        savePhoto(account, id, request.optJSONObject("photo"));
        insert(account, id, serverId(account, id), pendingFlag(account, id) == 1, animal, new JSONArray(record[1]));
    }

    /**
     * Copies a server animal to the phone once per server id: if a row already has that server_id,
     * its local id is returned and nothing is rewritten. A new copy gets a fresh negative id,
     * pending 0, and the given events or an empty list. Its donor flag is cleared on the caller's
     * object before it is stored.
     */
    long keep(String account, JSONObject animal, JSONArray events, JSONObject photo) throws Exception {
        long server = animal.optLong("id");
        long existing = localIdOf(account, server);
        if (existing != 0) return existing;
        long id = nextId(account);
        animal.put("donor", false);
        savePhoto(account, id, photo);
        insert(account, id, server, false, animal, events == null ? new JSONArray() : events);
        return id;
    }

    /**
     * Returns the raw stored animal and events without the withFlags fields, plus pending as a
     * boolean and server_id, which is 0 for a row made by create. Returns null when the row is
     * missing.
     */
    JSONObject keptRecord(String account, long id) throws Exception {
        String[] record = load(account, id);
        if (record == null) return null;
        return new JSONObject().put("animal", new JSONObject(record[0])).put("events", new JSONArray(record[1]))
                .put("pending", pendingFlag(account, id) == 1).put("serverId", serverId(account, id));
    }

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, and the id
     * keeps its minus sign, so account a.b with id -2 gives a_b--2.jpg.
     */
    File photoFile(String account, long id) {
        String safe = account.replaceAll("[^A-Za-z0-9_-]", "_");
        return new File(photos, safe + "-" + id + ".jpg");
    }
    /**
     * Removes the row and its photo file; outbox jobs and cached pending events for this id are
     * not touched.
     */
    void delete(String account, long id) {
        db.delete("phone_animal", "account = ? and id = ?", new String[]{account, String.valueOf(id)});
        File photo = photoFile(account, id);
        if (photo.isFile()) photo.delete();
    }


    /**
     * Appends a job; the autoincrement id fixes the order in which outbox returns jobs.
     */
    void enqueue(String account, String kind, long animal, JSONObject body) {
        ContentValues values = new ContentValues();
        values.put("account", account); values.put("kind", kind);
        values.put("animal_id", animal); values.put("body", body.toString());
        db.insert("outbox", null, values);
    }

    /**
     * Replaces only the body of one job, found by its outbox id, so the job keeps its place in the
     * queue.
     */
    void updateOutbox(long id, JSONObject body) {
        ContentValues values = new ContentValues();
        values.put("body", body.toString());
        db.update("outbox", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Copies one local id's photo file to another through an 8 KB buffer, overwriting any file at
     * the target. If there is no source file, nothing happens. Unlike savePhoto, a folder that
     * can't be created raises an exception.
     */
    void copyPhoto(String account, long fromId, long toId) throws Exception {
        File source = photoFile(account, fromId);
        if (!source.isFile()) return;
        if (!photos.isDirectory() && !photos.mkdirs()) throw new IllegalStateException("Не удалось сохранить фото на телефоне");
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(photoFile(account, toId))) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }

    /**
     * Lists the account's jobs oldest first. Each body is parsed back into JSON, so a stored body
     * that isn't valid JSON makes this throw.
     */
    JSONArray outbox(String account) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor cursor = db.rawQuery("select id, kind, animal_id, body from outbox where account = ? order by id", new String[]{account})) {
            while (cursor.moveToNext()) result.put(new JSONObject().put("id", cursor.getLong(0)).put("kind", cursor.getString(1))
                    .put("animalId", cursor.getLong(2)).put("body", new JSONObject(cursor.getString(3))));
        }
        return result;
    }

    void dropOutbox(long id) { db.delete("outbox", "id = ?", new String[]{String.valueOf(id)}); }

    /**
     * Pending events live in the cache table under pending-events: plus the animal id, as one JSON
     * array that is read, extended and written back whole. With an empty account, remember writes
     * nothing.
     */
    void addPendingEvent(String account, long animal, JSONObject event) throws Exception {
        JSONArray events = pendingEvents(account, animal);
        events.put(event);
        remember(account, "pending-events:" + animal, events.toString());
    }

    JSONArray pendingEvents(String account, long animal) throws Exception {
        String saved = recall(account, "pending-events:" + animal);
        return saved == null ? new JSONArray() : new JSONArray(saved);
    }

    /**
     * Keeps every event whose clientEventId differs, so all copies with that id are removed, and
     * entries that aren't objects are dropped too. The filtered array is written back even when
     * nothing matched.
     */
    void dropPendingEvent(String account, long animal, String clientEventId) throws Exception {
        JSONArray remaining = new JSONArray();
        JSONArray events = pendingEvents(account, animal);
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event != null && !clientEventId.equals(event.optString("clientEventId"))) remaining.put(event);
        }
        remember(account, "pending-events:" + animal, remaining.toString());
    }

    /**
     * Puts pending events first, skipping any that sameEvent finds in the remote list, then every
     * remote event in its order. Example: a pending weight event the server already has appears
     * once, from the remote copy.
     */
    JSONArray mergeEvents(JSONArray remote, JSONArray pending) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < pending.length(); index++) {
            JSONObject event = pending.optJSONObject(index);
            if (event != null && !sameEvent(remote, event)) result.put(event);
        }
        for (int index = 0; index < remote.length(); index++) result.put(remote.get(index));
        return result;
    }

    /**
     * Turns events into chart points in the same order. A weight event can give two points, weight
     * and length, because its payload may hold both; a length event gives only a length point.
     * Length points use method body only when the payload says so and total otherwise; weight
     * points get an empty method.
     */
    static JSONArray measurementsOf(JSONArray events) throws Exception {
        JSONArray points = new JSONArray();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null) continue;
            JSONObject payload = event.optJSONObject("payload");
            if (payload == null) continue;
            String kind = event.optString("kind");
            if ("weight".equals(kind)) {
                addPoint(points, event, "weight", payload.optString("weight"), "");
            }
            if ("weight".equals(kind) || "length".equals(kind)) {
                String method = "body".equals(payload.optString("method")) ? "body" : "total";
                addPoint(points, event, "length", payload.optString("length"), method);
            }
        }
        return points;
    }

    /**
     * Accepts a comma as the decimal mark and drops blank, unparsable, zero or negative values:
     * 12,5 becomes 12.5, while 0 or abc adds nothing. Each point keeps the event's id and its at
     * time.
     */
    private static void addPoint(JSONArray points, JSONObject event, String kind, String value, String method)
            throws Exception {
        if (value == null || value.trim().isEmpty()) return;
        double number;
        try {
            number = Double.parseDouble(value.replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return;
        }
        if (number <= 0) return;
        points.put(new JSONObject().put("id", event.optLong("id")).put("kind", kind)
                .put("value", number).put("method", method).put("at", event.optString("at")));
    }

    /**
     * Two events count as the same when the kind matches, the payloads print to the same JSON
     * text, and the first 16 characters of at agree. In utcNow's format that is everything up to
     * the minute, so seconds and the trailing Z are ignored. Shorter at values are compared whole.
     * A missing payload prints as null on both sides, so two missing payloads match.
     */
    private static boolean sameEvent(JSONArray remote, JSONObject local) {
        String kind = local.optString("kind");
        String payload = String.valueOf(local.optJSONObject("payload"));
        String at = local.optString("at");
        String minute = at.length() >= 16 ? at.substring(0, 16) : at;
        for (int index = 0; index < remote.length(); index++) {
            JSONObject event = remote.optJSONObject(index);
            if (event == null || !kind.equals(event.optString("kind"))) continue;
            String eventAt = event.optString("at");
            eventAt = eventAt.length() >= 16 ? eventAt.substring(0, 16) : eventAt;
            if (minute.equals(eventAt) && payload.equals(String.valueOf(event.optJSONObject("payload")))) return true;
        }
        return false;
    }

    /**
     * Makes a new formatter on each call, with Locale.US so the digits stay ASCII and UTC so the
     * trailing Z is correct.
     */
    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Returns the weight text exactly as typed, not parsed, from the first weight event that has a
     * non-empty value, or an empty string if there is none.
     */
    private static String lastWeight(JSONArray events) {
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null || !"weight".equals(event.optString("kind"))) continue;
            JSONObject payload = event.optJSONObject("payload");
            if (payload == null) continue;
            String weight = payload.optString("weight");
            if (!weight.isEmpty()) return weight;
        }
        return "";
    }

    /**
     * Expects photo.data as Base64 without line breaks and overwrites the file for this id.
     * Invalid Base64 throws before any file is touched. A missing or empty data field leaves any
     * old photo, and a folder that can't be created makes this return without writing.
     */
    private void savePhoto(String account, long id, JSONObject photo) throws Exception {
        if (photo == null || photo.optString("data").isEmpty()) return;
        byte[] bytes = Base64.decode(photo.optString("data"), Base64.NO_WRAP);
        if (!photos.isDirectory() && !photos.mkdirs()) return;
        try (FileOutputStream output = new FileOutputStream(photoFile(account, id))) { output.write(bytes); }
    }

    /**
     * Returns one below the smallest stored id and never more than -2. An empty table gives -2; a
     * lowest id of -3 gives -4.
     */
    private long nextId(String account) {
        try (Cursor cursor = db.rawQuery("select min(id) from phone_animal where account = ?", new String[]{account})) {
            // min(id) is null on an empty set, and the isNull check turns that into 0.
            long lowest = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
            // Positive ids (if any) are ignored, so the result is always negative. -1 is skipped:
            // MainActivity reads it as "no animal selected".
            return Math.min(lowest, -1) - 1;
        }
    }

    /**
     * Writes the full row with CONFLICT_REPLACE on (account, id), so any column given here
     * replaces the old one. Callers must pass the current server_id and pending flag to keep them.
     */
    private void insert(String account, long id, long serverId, boolean pending, JSONObject animal, JSONArray events) {
        ContentValues values = new ContentValues();
        values.put("account", account); values.put("id", id); values.put("server_id", serverId);
        values.put("pending", pending ? 1 : 0); values.put("animal", animal.toString()); values.put("events", events.toString());
        db.insertWithOnConflict("phone_animal", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the animal JSON, the events JSON and the pending flag as text, or null if the
     * account has no such id.
     */
    private String[] load(String account, long id) {
        try (Cursor cursor = db.rawQuery("select animal, events, pending from phone_animal where account = ? and id = ?",
                new String[]{account, String.valueOf(id)})) {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getInt(2))} : null;
        }
    }

    /**
     * A missing row reads as 0, the same value a phone-only animal has.
     */
    private int pendingFlag(String account, long id) {
        try (Cursor cursor = db.rawQuery("select pending from phone_animal where account = ? and id = ?",
                new String[]{account, String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Returns 0 both for a missing row and for an animal never tied to a server record.
     */
    private long serverId(String account, long id) {
        try (Cursor cursor = db.rawQuery("select server_id from phone_animal where account = ? and id = ?",
                new String[]{account, String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Finds the local copy of a server animal. 0 means none, which never clashes with a local id
     * because nextId always returns -2 or lower.
     */
    private long localIdOf(String account, long serverId) {
        try (Cursor cursor = db.rawQuery("select id from phone_animal where account = ? and server_id = ?",
                new String[]{account, String.valueOf(serverId)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private int setting(String account) {
        try (Cursor cursor = db.rawQuery("select local_new from settings where account = ?", new String[]{account})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Creates all four tables at version 1: cache keyed by account and key, outbox with an
     * autoincrement id, phone_animal keyed by account and local id with server_id and pending
     * defaulting to 0, and settings with one row per account.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) { super(context, "fenrerix-phone.db", null, 1); }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table cache (account text not null, key text not null, body text not null, primary key (account, key))");
            db.execSQL("create table outbox (id integer primary key autoincrement, account text not null, kind text not null, animal_id integer not null, body text not null)");
            db.execSQL("create table phone_animal (account text not null, id integer not null, server_id integer not null default 0, pending integer not null default 0, animal text not null, events text not null, primary key (account, id))");
            db.execSQL("create table settings (account text primary key, local_new integer not null default 0)");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }
}
