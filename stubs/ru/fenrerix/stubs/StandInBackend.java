/*
 * Serves an HTTP API on the loopback interface from in-memory maps and lists filled from the
 * backend-seed.json resource and changed by the requests it handles. handle runs route while
 * holding the object's lock, which the public read methods also take. A JSON result is sent as
 * JSON, a byte array as image/jpeg, an Integer as a bare status, and a Refusal as its code with an
 * error body. Bearer tokens map to user ids, and access to an animal is settled by role. Because
 * the port stays in a system property, resume after stop binds that port again with the state
 * intact.
 */
package ru.fenrerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the site's API (see shared/backend-api.md): a small HTTP server on 127.0.0.1 that
 * serves the routes the app calls from its own state, the seed in backend-seed.json plus what the
 * app sends. Every answer is computed from that state. It points the app at itself through the
 * system property "fenrerix.backend", and keeps one port for the whole JVM.
 */
public final class StandInBackend {
    public static final String PROPERTY = "fenrerix.backend";
    private static final String RUNNING = "fenrerix.backend.server";
    private static final long DAY = 86_400_000L;

    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** The stand-in's clock: now plus the shift a test gives. */
    public long clockShift;
    /** The update channel: whether it is published, the APK it offers and that APK's package. */
    public boolean updatesPublished = true;
    public String updateFile = "target/android/resources.ap_", updatePackage = "ru.fenrerix.app";
    public long updateVersion = 2;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> socialCodes = new HashMap<>();
    private final Map<Long, JSONObject> animals = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<Long, byte[]> photos = new HashMap<>();
    private final List<JSONObject> collections = new ArrayList<>();
    private final List<JSONObject> members = new ArrayList<>();
    private final List<JSONObject> plans = new ArrayList<>();
    private final List<JSONObject> issues = new ArrayList<>();
    private final List<JSONObject> patients = new ArrayList<>();
    private final List<String> careEvents = new ArrayList<>();
    private final JSONObject seed;
    private long nextId = 1000;

    private StandInBackend(JSONObject seed) throws Exception {
        this.seed = seed;
        for (JSONObject user : list(seed.getJSONArray("users"))) users.put(user.getString("id"), user);
        for (JSONObject animal : list(seed.getJSONArray("animals"))) animals.put(animal.getLong("id"), animal);
        events.addAll(list(seed.getJSONArray("events")));
        collections.addAll(list(seed.getJSONArray("collections")));
        members.addAll(list(seed.getJSONArray("members")));
        patients.addAll(list(seed.getJSONArray("patients")));
        issues.addAll(list(seed.getJSONArray("issues")));
        for (JSONObject plan : list(seed.getJSONArray("plans")))
            plans.add(plan.put("nextDue", day(plan.getInt("dueInDays"))));
    }

    /** Starts a stand-in with fresh seed state, replacing any one still running in this JVM. */
    public static StandInBackend start() throws Exception {
        String text;
        try (InputStream input = StandInBackend.class.getResourceAsStream("backend-seed.json")) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        StandInBackend backend = new StandInBackend(new JSONObject(text));
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        backend.resume();
        return backend;
    }

    /** Serves again, with the state it had, on the JVM's stand-in port. */
    public void resume() throws Exception {
        String address = System.getProperty(PROPERTY);
        int port = address == null ? 0 : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("fenrerix.updates", address() + "/mobile/android.json");
        System.getProperties().put(RUNNING, server);
    }

    /** Stops serving; the state stays for resume(). */
    public void stop() {
        server.stop(0);
        System.getProperties().remove(RUNNING);
    }

    public String address() { return System.getProperty(PROPERTY); }

    // ---- state a test may read ----

    public synchronized JSONObject animal(long id) { return animals.get(id); }

    public synchronized List<JSONObject> eventsOf(long animalId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject event : events) if (event.optLong("animalId") == animalId) out.add(event);
        return out;
    }

    public synchronized List<JSONObject> animalsOf(String userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject animal : animals.values()) if (userId.equals(animal.optString("ownerId"))) out.add(animal);
        return out;
    }

    public synchronized JSONObject profileOf(String userId) throws Exception { return users.get(userId).getJSONObject("profile"); }

    public synchronized boolean signedIn(String token) { return tokens.containsKey(token); }

    public synchronized byte[] photo(long animalId) { return photos.get(animalId); }

    // ---- HTTP ----

    private static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String text) { super(text); this.code = code; }
    }

    private void handle(HttpExchange exchange) {
        try {
            int code = 200;
            byte[] bytes;
            String type = "application/json; charset=utf-8";
            try {
                Object answer;
                synchronized (this) { answer = route(exchange); }
                if (answer instanceof byte[]) { bytes = (byte[]) answer; type = "image/jpeg"; }
                else if (answer instanceof Integer) {
                    exchange.sendResponseHeaders((Integer) answer, -1);
                    return;
                } else bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Refusal refusal) {
                code = refusal.code;
                bytes = new JSONObject().put("error", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } catch (Exception failure) {
            failure.printStackTrace();
            try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            exchange.close();
        }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject body = body(exchange);
        String caller = caller(exchange);
        String[] part = path.split("/");
        switch (method + " " + path) {
            case "POST /api/auth/sign-in/email": return signIn(exchange, body);
            case "POST /api/auth/sign-out":
                tokens.remove(bearer(exchange));
                return new JSONObject();
            case "GET /api/mobile/v1/auth/start": return socialStart(exchange, query);
            case "POST /api/mobile/v1/auth/exchange": return socialExchange(body);
            case "GET /api/mobile/v1/profile": return new JSONObject().put("profile", profile(need(caller)));
            case "POST /api/mobile/v1/profile": return saveProfile(need(caller), body);
            case "POST /api/mobile/v1/web-session": return webSession(need(caller));
            case "GET /api/mobile/v1/animals": return animalList(need(caller));
            case "POST /api/mobile/v1/animals": return createAnimal(need(caller), body);
            case "GET /api/mobile/v1/measurements": return measurements(need(caller), Long.parseLong(query.get("animalId")));
            case "GET /api/mobile/v1/patients": return patientList(need(caller));
            case "POST /api/mobile/v1/patients": return setPatientCare(need(caller), body);
            case "GET /api/mobile/v1/donors": return donorList(need(caller));
            case "POST /api/mobile/v1/donors": return setDonor(need(caller), body);
            case "GET /api/mobile/v1/care": return care(need(caller));
            case "POST /api/mobile/v1/care": return careAction(need(caller), body);
            case "GET /api/mobile/v1/care/team": return team(need(caller));
            case "POST /api/mobile/v1/care/team": return teamAction(need(caller), body);
            case "GET /api/mobile/v1/directory": return seed.getJSONObject("directory");
            case "GET /api/mobile/v1/species": return speciesList();
            case "GET /api/mobile/v1/species/catalog": return new JSONObject().put("catalog", catalog());
            case "GET /api/mobile/v1/rescues": return new JSONObject().put("rescues", seed.getJSONArray("rescues"));
            case "POST /api/mobile/v1/import": return importFiles(need(caller), body);
            case "GET /mobile/android.json": return updateManifest();
            default: break;
        }
        if (path.startsWith("/api/mobile/v1/species/") && "GET".equals(method)) return guide(URLDecoder.decode(part[5], "UTF-8"));
        if (path.startsWith("/api/mobile/v1/animals/") && part.length == 6) {
            long id = Long.parseLong(part[5]);
            if ("GET".equals(method)) return new JSONObject().put("animal", card(need(caller), id));
            if ("POST".equals(method)) return savePassport(need(caller), id, body);
            if ("DELETE".equals(method)) return deleteAnimal(need(caller), id, body);
        }
        if (path.startsWith("/api/mobile/v1/animals/") && part.length == 7 && "events".equals(part[6])) {
            long id = Long.parseLong(part[5]);
            if ("GET".equals(method)) return eventList(need(caller), id);
            if ("POST".equals(method)) return addEvent(need(caller), id, body);
        }
        if (path.startsWith("/api/photos/animal/") && "GET".equals(method)) {
            long id = Long.parseLong(part[4]);
            role(need(caller), id);
            byte[] photo = photos.get(id);
            if (photo == null) throw new Refusal(404, "Not found");
            return photo;
        }
        throw new Refusal(404, "Not found");
    }

    // ---- accounts ----

    private Object signIn(HttpExchange exchange, JSONObject body) throws Exception {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(body.optString("email"))
                    && user.getString("password").equals(body.optString("password"))) {
                exchange.getResponseHeaders().set("set-auth-token", newToken(user.getString("id")));
                return new JSONObject().put("user", userJson(user));
            }
        }
        throw new Refusal(401, "Неверная почта или пароль");
    }

    private Object socialStart(HttpExchange exchange, Map<String, String> query) throws Exception {
        String provider = query.getOrDefault("provider", "");
        String userId = null;
        for (JSONObject user : users.values()) if (provider.equals(user.optString("social"))) userId = user.getString("id");
        if (userId == null) throw new Refusal(400, "Неизвестный способ входа");
        String code = randomText();
        socialCodes.put(code, new String[]{query.getOrDefault("challenge", ""), userId});
        exchange.getResponseHeaders().set("Location", "fenrerix://auth/callback?code=" + code + "&state="
                + java.net.URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8"));
        return 302;
    }

    private Object socialExchange(JSONObject body) throws Exception {
        String[] kept = socialCodes.remove(body.optString("code"));
        if (kept == null) throw new Refusal(400, "Код входа недействителен");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(kept[0]))
            throw new Refusal(400, "Проверка входа не пройдена");
        JSONObject user = users.get(kept[1]);
        return new JSONObject().put("user", userJson(user)).put("token", newToken(kept[1]));
    }

    private static JSONObject userJson(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("name", user.getJSONObject("profile").optString("fullName"));
    }

    private String newToken(String userId) {
        String token = randomText();
        tokens.put(token, userId);
        return token;
    }

    private String randomText() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private JSONObject profile(String userId) throws Exception {
        JSONObject stored = users.get(userId).getJSONObject("profile");
        JSONObject out = new JSONObject(stored.toString()).put("userId", userId);
        out.put("isAdmin", stored.optBoolean("isAdmin"));
        return out;
    }

    private Object saveProfile(String userId, JSONObject body) throws Exception {
        JSONObject stored = users.get(userId).getJSONObject("profile");
        for (String field : new String[]{"fullName", "city", "district", "phone", "telegram", "bio", "anonymous"})
            if (body.has(field)) stored.put(field, body.get(field));
        return new JSONObject();
    }

    private Object webSession(String userId) throws Exception {
        if (!users.get(userId).getJSONObject("profile").optBoolean("isAdmin"))
            throw new Refusal(403, "Панель доступна только администраторам");
        return new JSONObject().put("cookie", "fenrerix_admin=" + randomText() + "; Path=/; Secure; HttpOnly");
    }

    // ---- animals and diary ----

    /** The caller's role for an animal: owner, vet (a patient), a collection member's role, or a refusal. */
    private String role(String userId, long animalId) throws Exception {
        JSONObject animal = animals.get(animalId);
        if (animal == null) throw new Refusal(404, "Not found");
        if (userId.equals(animal.getString("ownerId"))) return "owner";
        if (patientLink(userId, animalId) != null) return "vet";
        JSONObject member = member(collectionOf(animal.getString("ownerId")).getLong("id"), userId);
        if (member != null && "active".equals(member.getString("status"))) return member.getString("role");
        throw new Refusal(403, "Forbidden");
    }

    private JSONObject patientLink(String vetId, long animalId) {
        for (JSONObject link : patients) if (vetId.equals(link.optString("vetId")) && link.optLong("animalId") == animalId) return link;
        return null;
    }

    private Object animalList(String userId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject animal : animals.values()) {
            String role;
            try { role = role(userId, animal.getLong("id")); } catch (Refusal notVisible) { continue; }
            if (!"owner".equals(role) && !"vet".equals(role)) continue;
            out.put(new JSONObject().put("id", animal.getLong("id")).put("nickname", animal.optString("nickname"))
                    .put("species", animal.optString("species")).put("taxon", animal.optString("taxon"))
                    .put("sex", animal.optString("sex")).put("status", animal.optString("status", "alive"))
                    .put("enclosure", animal.optJSONObject("setup") == null ? "" : animal.getJSONObject("setup").optString("enclosure"))
                    .put("lastWeight", lastWeight(animal.getLong("id"))).put("role", role));
        }
        return new JSONObject().put("creationVersion", 2).put("animals", out);
    }

    private String lastWeight(long animalId) {
        JSONObject newest = null;
        for (JSONObject event : eventsOf(animalId))
            if ("weight".equals(event.optString("kind")) && !event.optJSONObject("payload").optString("weight").isEmpty()
                    && (newest == null || event.optString("at").compareTo(newest.optString("at")) >= 0)) newest = event;
        return newest == null ? "" : newest.optJSONObject("payload").optString("weight");
    }

    private static final String[] CARD = {"nickname", "species", "taxon", "subspecies", "locality", "morph", "sex", "origin",
            "marks", "birthDate", "acquiredDate", "chip", "chipDate", "chipPlace", "city", "district"};

    private Object createAnimal(String userId, JSONObject body) throws Exception {
        if (body.optString("nickname").trim().isEmpty() || body.optString("species").trim().isEmpty())
            throw new Refusal(400, "Укажите кличку и вид");
        long id = nextId++;
        JSONObject animal = new JSONObject().put("id", id).put("ownerId", userId).put("status", "alive")
                .put("donor", false).put("donorPaused", false);
        for (String field : CARD) animal.put(field, body.optString(field));
        JSONObject setup = body.optJSONObject("setup");
        animal.put("setup", setup == null ? new JSONObject().put("enclosure", body.optString("enclosure")) : setup);
        if (setup != null && !setup.has("enclosure")) setup.put("enclosure", body.optString("enclosure"));
        animals.put(id, animal);
        JSONObject photo = body.optJSONObject("photo");
        if (photo != null) photos.put(id, Base64.getDecoder().decode(photo.getString("data")));
        return new JSONObject().put("id", id);
    }

    private JSONObject card(String userId, long id) throws Exception {
        String role = role(userId, id);
        JSONObject animal = animals.get(id);
        JSONObject out = new JSONObject().put("id", id).put("role", role).put("status", animal.optString("status", "alive"))
                .put("donor", animal.optBoolean("donor")).put("donorPaused", animal.optBoolean("donorPaused"));
        for (String field : CARD) out.put(field, animal.optString(field));
        JSONObject setup = new JSONObject();
        JSONObject stored = animal.optJSONObject("setup");
        for (String field : new String[]{"enclosure", "uvType", "baskingLamp", "water", "baskingTemp", "coolTemp", "photoperiod", "substrate", "notes"})
            setup.put(field, stored == null ? "" : stored.optString(field));
        out.put("setup", setup);
        if ("vet".equals(role)) {
            JSONObject owner = users.get(animal.getString("ownerId")).getJSONObject("profile");
            boolean anonymous = owner.optBoolean("anonymous");
            out.put("owner", new JSONObject().put("name", anonymous ? "" : owner.optString("fullName"))
                    .put("phone", owner.optString("phone")).put("telegram", owner.optString("telegram")).put("anonymous", anonymous));
        }
        return out;
    }

    private Object savePassport(String userId, long id, JSONObject body) throws Exception {
        if (!"owner".equals(role(userId, id))) throw new Refusal(403, "Forbidden");
        JSONObject animal = animals.get(id);
        for (java.util.Iterator<String> fields = body.keys(); fields.hasNext(); ) {
            String field = fields.next();
            if (!"id".equals(field) && !"ownerId".equals(field)) animal.put(field, body.get(field));
        }
        return new JSONObject();
    }

    private Object deleteAnimal(String userId, long id, JSONObject body) throws Exception {
        if (!"owner".equals(role(userId, id))) throw new Refusal(403, "Forbidden");
        if (!"STORE_ONLY_ON_THIS_PHONE".equals(body.optString("confirmation"))) throw new Refusal(400, "Нужно подтверждение");
        animals.remove(id);
        photos.remove(id);
        events.removeIf(event -> event.optLong("animalId") == id);
        plans.removeIf(plan -> plan.optLong("animalId") == id);
        patients.removeIf(link -> link.optLong("animalId") == id);
        return new JSONObject();
    }

    private Object eventList(String userId, long id) throws Exception {
        role(userId, id);
        List<JSONObject> list = eventsOf(id);
        list.sort((a, b) -> b.optString("at").compareTo(a.optString("at")) != 0
                ? b.optString("at").compareTo(a.optString("at")) : Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray out = new JSONArray();
        for (JSONObject event : list)
            out.put(new JSONObject().put("id", event.getLong("id")).put("kind", event.getString("kind")).put("at", event.getString("at"))
                    .put("payload", event.getJSONObject("payload")).put("vetName", event.optString("vetName"))
                    .put("clientEventId", event.optString("clientEventId")));
        return new JSONObject().put("events", out);
    }

    private Object addEvent(String userId, long id, JSONObject body) throws Exception {
        String role = role(userId, id);
        String clientEventId = body.optString("clientEventId");
        for (JSONObject event : eventsOf(id))
            if (!clientEventId.isEmpty() && clientEventId.equals(event.optString("clientEventId")))
                return new JSONObject().put("id", event.getLong("id"));
        return new JSONObject().put("id", record(id, body.optString("kind"), body.optJSONObject("payload"), clientEventId,
                "vet".equals(role) ? users.get(userId).getJSONObject("profile").optString("fullName") : ""));
    }

    private long record(long animalId, String kind, JSONObject payload, String clientEventId, String vetName) throws Exception {
        long eventId = nextId++;
        events.add(new JSONObject().put("id", eventId).put("animalId", animalId).put("kind", kind).put("at", now())
                .put("payload", payload == null ? new JSONObject() : payload).put("vetName", vetName).put("clientEventId", clientEventId));
        return eventId;
    }

    private Object measurements(String userId, long id) throws Exception {
        role(userId, id);
        JSONArray out = new JSONArray();
        for (JSONObject event : eventsOf(id)) {
            String kind = event.optString("kind");
            JSONObject payload = event.getJSONObject("payload");
            if ("weight".equals(kind)) point(out, event, "weight", payload.optString("weight"), "");
            if ("weight".equals(kind) || "length".equals(kind))
                point(out, event, "length", payload.optString("length"), "body".equals(payload.optString("method")) ? "body" : "total");
        }
        return new JSONObject().put("measurements", out);
    }

    private static void point(JSONArray out, JSONObject event, String kind, String text, String method) throws Exception {
        double value;
        try { value = Double.parseDouble(text.trim().replace(',', '.')); } catch (NumberFormatException notNumber) { return; }
        if (value <= 0) return;
        out.put(new JSONObject().put("id", event.getLong("id")).put("kind", kind).put("value", value)
                .put("method", method).put("at", event.getString("at")));
    }

    // ---- vet ----

    private boolean isVet(String userId) { return users.get(userId).optBoolean("vet"); }

    private Object patientList(String userId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject link : patients) {
            if (!userId.equals(link.optString("vetId"))) continue;
            JSONObject animal = animals.get(link.getLong("animalId"));
            JSONObject owner = users.get(animal.getString("ownerId")).getJSONObject("profile");
            out.put(new JSONObject().put("id", animal.getLong("id")).put("nickname", animal.optString("nickname"))
                    .put("species", animal.optString("species")).put("taxon", animal.optString("taxon"))
                    .put("ownerName", owner.optBoolean("anonymous") ? "" : owner.optString("fullName"))
                    .put("city", owner.optString("city")).put("care", link.optString("care")));
        }
        return new JSONObject().put("isVet", isVet(userId)).put("patients", out);
    }

    private Object setPatientCare(String userId, JSONObject body) throws Exception {
        JSONObject link = patientLink(userId, body.optLong("animalId"));
        if (!isVet(userId) || link == null) throw new Refusal(403, "Forbidden");
        String care = body.optString("care");
        if (!"treatment".equals(care) && !"watch".equals(care)) throw new Refusal(400, "Неизвестная группа");
        link.put("care", care);
        return new JSONObject();
    }

    private List<String> donorGaps(JSONObject animal) throws Exception {
        JSONObject owner = users.get(animal.getString("ownerId")).getJSONObject("profile");
        List<String> gaps = new ArrayList<>();
        if (animal.optString("city").isEmpty()) gaps.add("город");
        if (animal.optString("district").isEmpty()) gaps.add("район");
        if (owner.optString("phone").isEmpty() && owner.optString("telegram").isEmpty()) gaps.add("телефон или Telegram владельца");
        if (lastWeight(animal.getLong("id")).isEmpty()) gaps.add("запись веса");
        return gaps;
    }

    private Object donorList(String userId) throws Exception {
        if (!isVet(userId)) throw new Refusal(403, "Доноры доступны только врачам");
        JSONArray out = new JSONArray();
        for (JSONObject animal : animals.values()) {
            if (!animal.optBoolean("donor") || !donorGaps(animal).isEmpty()) continue;
            long id = animal.getLong("id");
            String weighedAt = "", bloodAt = "";
            for (JSONObject event : eventsOf(id)) {
                String at = event.optString("at");
                if ("weight".equals(event.optString("kind")) && !event.getJSONObject("payload").optString("weight").isEmpty() && at.compareTo(weighedAt) > 0) weighedAt = at;
                if ("blood".equals(event.optString("kind")) && at.compareTo(bloodAt) > 0) bloodAt = at;
            }
            Object days = bloodAt.isEmpty() ? JSONObject.NULL
                    : (Object) ((clock() - new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(bloodAt.substring(0, 10)).getTime()) / DAY);
            out.put(new JSONObject().put("species", animal.optString("species")).put("taxon", animal.optString("taxon"))
                    .put("sex", animal.optString("sex")).put("city", animal.optString("city")).put("district", animal.optString("district"))
                    .put("weight", lastWeight(id)).put("weighedAt", weighedAt).put("lastBloodAt", bloodAt)
                    .put("lastBloodDays", days).put("paused", animal.optBoolean("donorPaused")));
        }
        return new JSONObject().put("donors", out);
    }

    private Object setDonor(String userId, JSONObject body) throws Exception {
        long id = body.optLong("id");
        if (!"owner".equals(role(userId, id))) throw new Refusal(403, "Forbidden");
        JSONObject animal = animals.get(id);
        animal.put("donor", body.optBoolean("donor")).put("donorPaused", body.optBoolean("donorPaused"));
        return new JSONObject().put("donor", animal.optBoolean("donor")).put("donorPaused", animal.optBoolean("donorPaused"))
                .put("gaps", new JSONArray(animal.optBoolean("donor") ? donorGaps(animal) : new ArrayList<String>()));
    }

    // ---- care ----

    private JSONObject collectionOf(String ownerId) throws Exception {
        for (JSONObject collection : collections) if (ownerId.equals(collection.optString("owner_user_id"))) return collection;
        JSONObject made = new JSONObject().put("id", nextId++).put("owner_user_id", ownerId)
                .put("name", "Коллекция " + users.get(ownerId).getJSONObject("profile").optString("fullName"));
        collections.add(made);
        return made;
    }

    private JSONObject collection(long id) {
        for (JSONObject collection : collections) if (collection.optLong("id") == id) return collection;
        return null;
    }

    private JSONObject member(long collectionId, String userId) {
        for (JSONObject member : members)
            if (member.optLong("collection_id") == collectionId && userId.equals(member.optString("user_id"))) return member;
        return null;
    }

    /** The caller's role in a collection, or null when it is not theirs nor are they an active member. */
    private String collectionRole(String userId, JSONObject collection) {
        if (userId.equals(collection.optString("owner_user_id"))) return "owner";
        JSONObject member = member(collection.optLong("id"), userId);
        return member != null && "active".equals(member.optString("status")) ? member.optString("role") : null;
    }

    private Object care(String userId) throws Exception {
        collectionOf(userId);
        String today = day(0);
        JSONArray openIssues = new JSONArray(), visible = new JSONArray(), active = new JSONArray();
        List<JSONObject> due = new ArrayList<>();
        for (JSONObject animal : animals.values()) {
            JSONObject collection = collectionOf(animal.getString("ownerId"));
            String role = collectionRole(userId, collection);
            if (role == null) continue;
            long id = animal.getLong("id");
            String enclosure = animal.optJSONObject("setup") == null ? "" : animal.getJSONObject("setup").optString("enclosure");
            visible.put(new JSONObject().put("id", id).put("nickname", animal.optString("nickname"))
                    .put("collection", collection.optString("name")).put("role", role));
            for (JSONObject plan : plans) {
                if (plan.optLong("animalId") != id) continue;
                JSONObject row = new JSONObject().put("id", plan.getLong("id")).put("animalName", animal.optString("nickname"))
                        .put("kind", plan.optString("kind")).put("target", plan.optString("target"))
                        .put("intervalDays", plan.optInt("intervalDays")).put("nextDue", plan.getString("nextDue"))
                        .put("today", today).put("role", role);
                active.put(row);
                if (plan.getString("nextDue").compareTo(today) <= 0)
                    due.add(new JSONObject(row.toString()).put("animalId", id).put("collection", collection.optString("name"))
                            .put("enclosure", enclosure));
            }
            for (JSONObject issue : issues)
                if (issue.optLong("animalId") == id && !issue.optBoolean("resolved"))
                    openIssues.put(new JSONObject().put("id", issue.getLong("id")).put("animalName", animal.optString("nickname"))
                            .put("kind", issue.optString("kind")).put("note", issue.optString("note")).put("role", role));
        }
        // Rows of one collection and enclosure come together, as the app groups them.
        due.sort(java.util.Comparator.comparing((JSONObject row) -> row.optString("collection") + "\n" + row.optString("enclosure")));
        return new JSONObject().put("due", new JSONArray(due)).put("issues", openIssues).put("animals", visible).put("plans", active);
    }

    private JSONObject planFor(String userId, long planId) throws Exception {
        for (JSONObject plan : plans) {
            if (plan.optLong("id") != planId) continue;
            JSONObject animal = animals.get(plan.getLong("animalId"));
            if (collectionRole(userId, collectionOf(animal.getString("ownerId"))) == null) throw new Refusal(403, "Forbidden");
            return plan;
        }
        throw new Refusal(404, "Not found");
    }

    /** Whether the caller owns or administers the collection the animal belongs to. */
    private boolean manages(String userId, JSONObject animal) throws Exception {
        String role = collectionRole(userId, collectionOf(animal.getString("ownerId")));
        return "owner".equals(role) || "admin".equals(role);
    }

    private Object careAction(String userId, JSONObject body) throws Exception {
        switch (body.optString("action")) {
            case "plan": {
                JSONObject animal = animals.get(body.optLong("animalId"));
                if (animal == null) throw new Refusal(404, "Not found");
                if (!manages(userId, animal)) throw new Refusal(403, "Forbidden");
                int interval = body.optInt("intervalDays");
                if (interval < 1 || interval > 365) throw new Refusal(400, "От 1 до 365 дней");
                plans.add(new JSONObject().put("id", nextId++).put("animalId", animal.getLong("id")).put("kind", body.optString("kind"))
                        .put("target", body.optString("target")).put("intervalDays", interval).put("nextDue", day(0)));
                return new JSONObject();
            }
            case "stop": {
                JSONObject plan = planFor(userId, body.optLong("planId"));
                JSONObject animal = animals.get(plan.getLong("animalId"));
                if (!manages(userId, animal)) throw new Refusal(403, "Forbidden");
                plans.remove(plan);
                return new JSONObject();
            }
            case "complete": {
                JSONObject plan = planFor(userId, body.optLong("planId"));
                String clientEventId = body.optString("clientEventId");
                if (!clientEventId.isEmpty() && careEvents.contains(clientEventId)) return new JSONObject();
                boolean problem = "problem".equals(body.optString("status"));
                if (problem && body.optString("note").trim().isEmpty()) throw new Refusal(400, "Опишите проблему");
                careEvents.add(clientEventId);
                plan.put("nextDue", day(plan.getInt("intervalDays")));
                if (problem) issues.add(new JSONObject().put("id", nextId++).put("animalId", plan.getLong("animalId"))
                        .put("kind", plan.optString("kind")).put("note", body.optString("note")));
                return new JSONObject();
            }
            case "resolve": {
                for (JSONObject issue : issues) {
                    if (issue.optLong("id") != body.optLong("entryId")) continue;
                    JSONObject animal = animals.get(issue.getLong("animalId"));
                    if (!manages(userId, animal)) throw new Refusal(403, "Forbidden");
                    issue.put("resolved", true).put("resolution", body.optString("note"));
                    return new JSONObject();
                }
                throw new Refusal(404, "Not found");
            }
            default: throw new Refusal(400, "Неизвестное действие");
        }
    }

    private Object team(String userId) throws Exception {
        collectionOf(userId);
        JSONArray visible = new JSONArray(), memberRows = new JSONArray(), invitations = new JSONArray();
        for (JSONObject collection : collections) {
            if (collectionRole(userId, collection) == null) continue;
            visible.put(collection);
            for (JSONObject member : members) {
                if (member.optLong("collection_id") != collection.optLong("id")) continue;
                JSONObject user = users.get(member.getString("user_id"));
                memberRows.put(new JSONObject(member.toString()).put("name", user.getJSONObject("profile").optString("fullName"))
                        .put("email", user.getString("email")));
            }
        }
        for (JSONObject member : members)
            if (userId.equals(member.optString("user_id")) && "invited".equals(member.optString("status")))
                invitations.put(new JSONObject().put("collection_id", member.getLong("collection_id"))
                        .put("name", collection(member.getLong("collection_id")).optString("name")).put("role", member.optString("role")));
        return new JSONObject().put("collections", visible).put("members", memberRows).put("invitations", invitations);
    }

    private Object teamAction(String userId, JSONObject body) throws Exception {
        long collectionId = body.optLong("collectionId");
        JSONObject collection = collection(collectionId);
        if (collection == null) throw new Refusal(404, "Not found");
        switch (body.optString("action")) {
            case "invite": {
                if (!"owner".equals(collectionRole(userId, collection))) throw new Refusal(403, "Приглашать может только владелец");
                JSONObject invited = null;
                for (JSONObject user : users.values()) if (user.getString("email").equalsIgnoreCase(body.optString("email").trim())) invited = user;
                if (invited == null) throw new Refusal(400, "Пользователь с такой почтой не зарегистрирован");
                if (invited.getString("id").equals(userId)) throw new Refusal(400, "Это ваша почта");
                JSONObject member = member(collectionId, invited.getString("id"));
                if (member == null) members.add(member = new JSONObject().put("collection_id", collectionId).put("user_id", invited.getString("id")).put("status", "invited"));
                member.put("role", body.optString("role"));
                return new JSONObject();
            }
            case "respond": {
                JSONObject member = member(collectionId, userId);
                if (member == null || !"invited".equals(member.optString("status"))) throw new Refusal(404, "Приглашение не найдено");
                if (body.optBoolean("accept")) member.put("status", "active"); else members.remove(member);
                return new JSONObject();
            }
            case "revoke": {
                if (!"owner".equals(collectionRole(userId, collection))) throw new Refusal(403, "Forbidden");
                JSONObject member = member(collectionId, body.optString("memberUserId"));
                if (member == null) throw new Refusal(404, "Not found");
                members.remove(member);
                return new JSONObject();
            }
            default: throw new Refusal(400, "Неизвестное действие");
        }
    }

    // ---- public reference ----

    private Object speciesList() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject guide : list(seed.getJSONArray("species")))
            out.put(new JSONObject().put("name", guide.optString("name")).put("latin", guide.optString("latin"))
                    .put("taxon", guide.optString("taxon")).put("summary", guide.optString("summary")).put("difficulty", guide.optString("difficulty")));
        return new JSONObject().put("species", out);
    }

    private Object guide(String slug) throws Exception {
        String latin = slug.replace('_', ' ');
        for (JSONObject guide : list(seed.getJSONArray("species")))
            if (guide.optString("latin").equalsIgnoreCase(latin)) return new JSONObject().put("species", guide);
        throw new Refusal(404, "Not found");
    }

    private static JSONObject catalog() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/species-catalog.json")), StandardCharsets.UTF_8));
    }

    // ---- update channel ----

    private Object updateManifest() throws Exception {
        if (!updatesPublished) throw new Refusal(404, "Not found");
        byte[] apk = Files.readAllBytes(Paths.get(updateFile));
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format(Locale.ROOT, "%02x", value & 255));
        return new JSONObject().put("packageName", updatePackage).put("versionCode", updateVersion).put("versionName", "1." + (updateVersion - 1))
                .put("minSdk", 24).put("bytes", apk.length).put("sha256", sha256.toString())
                .put("url", "https://downloads.example/files/mobile/fenrerix-" + updateVersion + ".apk").put("notes", "Исправления и улучшения");
    }

    // ---- import ----

    private Object importFiles(String userId, JSONObject body) throws Exception {
        boolean commit = "commit".equals(body.optString("action"));
        JSONArray names = new JSONArray(), warnings = new JSONArray();
        int created = 0, already = 0, leftOut = 0, eventCount = 0, animalCount = 0;
        JSONArray files = body.optJSONArray("files");
        for (int f = 0; files != null && f < files.length(); f++) {
            JSONObject file = files.getJSONObject(f);
            String text;
            try { text = new String(Base64.getDecoder().decode(file.optString("data")), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException notBase64) { warnings.put(file.optString("name") + ": файл не прочитан"); continue; }
            String[] lines = text.replace("\r", "").split("\n");
            List<String> header = new ArrayList<>();
            for (String column : cells(lines[0])) header.add(column.trim().toLowerCase(Locale.ROOT));
            if (!header.contains("nickname") || !header.contains("species")) {
                warnings.put(file.optString("name") + ": формат не распознан");
                continue;
            }
            for (int l = 1; l < lines.length; l++) {
                if (lines[l].trim().isEmpty()) continue;
                List<String> cells = cells(lines[l]);
                Map<String, String> row = new HashMap<>();
                for (int c = 0; c < header.size(); c++) row.put(header.get(c), c < cells.size() ? cells.get(c).trim() : "");
                String nickname = row.get("nickname"), species = row.get("species");
                if (nickname.isEmpty() || species.isEmpty()) { warnings.put(file.optString("name") + ": строка " + (l + 1) + " без клички или вида"); continue; }
                boolean exists = false;
                for (JSONObject animal : animalsOf(userId))
                    if (nickname.equalsIgnoreCase(animal.optString("nickname")) && species.equalsIgnoreCase(animal.optString("species"))) exists = true;
                if (exists) { already++; continue; }
                if (animalsOf(userId).size() + (commit ? 0 : animalCount) >= 500) { leftOut++; continue; }
                String weight = row.getOrDefault("weight", "");
                animalCount++;
                names.put(nickname);
                if (!weight.isEmpty()) eventCount++;
                if (!commit) continue;
                long id = ((JSONObject) createAnimal(userId, new JSONObject().put("nickname", nickname).put("species", species)
                        .put("taxon", row.getOrDefault("taxon", "")).put("sex", row.getOrDefault("sex", "")))).getLong("id");
                if (!weight.isEmpty()) record(id, "weight", new JSONObject().put("weight", weight), "", "");
                created++;
            }
        }
        if (commit) return new JSONObject().put("created", created).put("already", already).put("events", eventCount).put("leftOut", leftOut);
        return new JSONObject().put("label", "Таблица коллекции").put("animals", animalCount).put("events", eventCount)
                .put("names", names).put("warnings", warnings);
    }

    /** Splits a line as CollectionFile writes it: ';' between cells, quoted cells with "" for a quote. */
    private static List<String> cells(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
            else if (c == '"') quoted = !quoted;
            else if (c == ';' && !quoted) { out.add(cell.toString()); cell.setLength(0); }
            else cell.append(c);
        }
        out.add(cell.toString());
        return out;
    }

    // ---- helpers ----

    private long clock() { return System.currentTimeMillis() + clockShift; }

    private String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(clock()));
    }

    private String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(clock() + offset * DAY));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private String caller(HttpExchange exchange) {
        String token = bearer(exchange);
        return token == null ? null : tokens.get(token);
    }

    private static String need(String caller) throws Refusal {
        if (caller == null) throw new Refusal(401, "Войдите в аккаунт");
        return caller;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) out.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return out;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }
}
