/*
 * Rule-level tests of LocalDiary, the on-device store, run against the Robolectric application
 * context rather than through screens. They cover the negative ids given to local animals and
 * events, how local rows merge with server lists, pending events that wait for the server, how
 * measurement points are taken from records, and how the upload queue behaves when the server
 * refuses an item.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DiaryRulesTest extends AppTest {
    /**
     * Each call builds a new LocalDiary over the application context.
     */
    private LocalDiary diary() { return new LocalDiary(RuntimeEnvironment.getApplication()); }

    @Test public void phoneAnimalsReplaceTheirServerCopyAndTakeNewNegativeIds() throws Exception {
        LocalDiary diary = diary();
        // Keeping a local copy of server animal 7 hands out the first local id, -2. Local ids are
        // negative and server ids here are positive.
        long kept = diary.keep("a", new JSONObject().put("id", 7).put("nickname", "Копия"), null, null);
        assertEquals(-2, kept);
        // Keeping the same server id again returns the existing local id instead of allocating a
        // new one.
        assertEquals(kept, diary.keep("a", new JSONObject().put("id", 7), null, null));
        // create draws from the same counter as keep for user "a", so the next id is -3.
        long made = diary.create("a", new JSONObject().put("nickname", "Новый"), true);
        assertEquals(-3, made);
        diary.addEvent("a", made, "feeding", new JSONObject(), "c1");
        diary.addEvent("a", made, "shed", new JSONObject(), "c2");
        JSONArray events = diary.phoneEvents("a", made);
        // Two events on the same animal must get different ids.
        assertNotEquals(events.getJSONObject(0).getLong("id"), events.getJSONObject(1).getLong("id"));
        // User "b" has its own counter, which starts again at -2.
        assertEquals(-2, diary.create("b", new JSONObject().put("nickname", "Чужой"), false));
        // Server rows 7 and 8 merge with the two local animals. Row 7 is replaced by its local
        // copy, so the result has 3 rows: the remaining server row 8 comes first, and the two
        // local rows follow in either order, which is why they are told apart by id.
        JSONArray merged = diary.mergeAnimals("a", new JSONArray().put(new JSONObject().put("id", 7)).put(new JSONObject().put("id", 8)));
        assertEquals(3, merged.length());
        assertEquals(8, merged.getJSONObject(0).getLong("id"));
        JSONObject first = merged.getJSONObject(1), second = merged.getJSONObject(2);
        JSONObject keptRow = first.getLong("id") == kept ? first : second, madeRow = keptRow == first ? second : first;
        // The kept copy is marked phoneOnly. The animal created with true is marked pendingSync
        // and is the one item waiting for upload.
        assertTrue(keptRow.getBoolean("phoneOnly"));
        assertTrue(madeRow.getBoolean("pendingSync"));
        assertEquals(1, diary.waiting("a"));
    }

    @Test public void pendingEventsShowUntilTheServerHasThem() throws Exception {
        LocalDiary diary = diary();
        JSONObject sent = new JSONObject().put("kind", "weight").put("at", "2026-12-01T10:00:05Z").put("clientEventId", "one")
                .put("payload", new JSONObject().put("weight", "50"));
        JSONObject waiting = new JSONObject().put("kind", "note").put("at", "2026-12-01T10:00:00Z").put("clientEventId", "two")
                .put("payload", new JSONObject().put("text", "x"));
        // Both events wait for animal 5 of user "a". The server already has "one", but with a
        // later time.
        diary.addPendingEvent("a", 5, sent);
        diary.addPendingEvent("a", 5, waiting);
        JSONArray remote = new JSONArray().put(new JSONObject(sent.toString()).put("at", "2026-12-01T10:00:59Z"));
        // Events are matched by clientEventId, not by time, so "one" appears once and the result
        // has 2 rows. The note, whose time is the earliest, comes first.
        JSONArray merged = diary.mergeEvents(remote, diary.pendingEvents("a", 5));
        assertEquals(2, merged.length());
        assertEquals("note", merged.getJSONObject(0).getString("kind"));
        diary.dropPendingEvent("a", 5, "two");
        assertEquals(1, diary.pendingEvents("a", 5).length());
        // Pending events are kept per user and animal: dropping "two" leaves one, and user "b" has
        // none.
        assertEquals(0, diary.pendingEvents("b", 5).length());
    }

    @Test public void measurementsComeFromWeightAndLengthRecords() throws Exception {
        JSONArray events = new JSONArray()
                .put(new JSONObject().put("id", 1).put("kind", "weight").put("at", "t1").put("payload", new JSONObject().put("weight", "12,5").put("length", "30")))
                .put(new JSONObject().put("id", 2).put("kind", "length").put("at", "t2").put("payload", new JSONObject().put("length", "20").put("method", "body")))
                .put(new JSONObject().put("id", 3).put("kind", "weight").put("at", "t3").put("payload", new JSONObject().put("weight", "0")))
                .put(new JSONObject().put("id", 4).put("kind", "feeding").put("at", "t4").put("payload", new JSONObject().put("weight", "9")));
        // Four records give three points. Record 1 gives a weight, with the comma decimal "12,5"
        // read as 12.5, and also a length with the default method "total". Record 2 gives a length
        // with method "body". The zero weight in record 3 and the weight in the feeding record 4
        // are skipped.
        JSONArray points = LocalDiary.measurementsOf(events);
        assertEquals(3, points.length());
        assertEquals(12.5, points.getJSONObject(0).getDouble("value"), 0);
        assertEquals("total", points.getJSONObject(1).getString("method"));
        assertEquals("body", points.getJSONObject(2).getString("method"));
    }

    /**
     * The refused item for animal 999 is queued ahead of the one for animal 1. After the listing
     * call, both are still waiting and animal 1 has no new event, so nothing behind the refused
     * item was sent. The listing still comes from the server, since offlineCopy is false.
     */
    @Test public void flushStopsAtARefusedItem() throws Exception {
        BackendClient backend = keeperBackend();
        LocalDiary diary = diary();
        diary.enqueue("u-keeper", "event", 999, new JSONObject().put("animalId", 999).put("kind", "note")
                .put("payload", new JSONObject()).put("clientEventId", "refused"));
        diary.enqueue("u-keeper", "event", 1, new JSONObject().put("animalId", 1).put("kind", "note")
                .put("payload", new JSONObject()).put("clientEventId", "later"));
        assertEquals(3, backend.animals().length());
        assertEquals(2, diary.waiting("u-keeper"));
        assertEquals(3, site.eventsOf(1).size());
        assertFalse(backend.offlineCopy());
    }
}
