/*
 * Plain JUnit tests, with no Android runner, of the pure rules behind reminders, weight trends,
 * date parsing, age in months and the collection filter. Time is counted in AnimalInsights.DAY
 * units from NOW, which sits 1000 days after zero, so each case is written as a whole number of
 * days before NOW.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InsightRulesTest {
    private static final long DAY = AnimalInsights.DAY, NOW = 1_000 * DAY;

    /**
     * The events are given in any order and NOW is fixed. acquired is the time the animal was
     * acquired.
     */
    private static List<AnimalInsights.Notice> reminders(long acquired, AnimalInsights.Event... events) {
        return AnimalInsights.reminders(Arrays.asList(events), acquired, NOW);
    }

    @Test public void remindersForLampVisitAndWeighing() {
        // At 365 days for the UV lamp, 366 for the visit and 43 for weighing, all three reminders
        // are due, in the order lamp, visit, weighing.
        List<AnimalInsights.Notice> due = reminders(0, new AnimalInsights.Event("uv", NOW - 365 * DAY),
                new AnimalInsights.Event("visit", NOW - 366 * DAY), new AnimalInsights.Event("weight", NOW - 43 * DAY));
        assertEquals("Пора менять УФ-лампу", due.get(0).title);
        assertTrue(due.get(0).due);
        assertEquals("Пора на плановый осмотр", due.get(1).title);
        assertEquals("Давно не взвешивали", due.get(2).title);
        // At 304 and 340 days the lamp and visit reminders become "soon" notices that are not due.
        // At 42 days weighing is not yet reminded, so only 2 notices remain.
        List<AnimalInsights.Notice> soon = reminders(0, new AnimalInsights.Event("uv", NOW - 304 * DAY),
                new AnimalInsights.Event("visit", NOW - 340 * DAY), new AnimalInsights.Event("weight", NOW - 42 * DAY));
        assertEquals("Скоро менять УФ-лампу", soon.get(0).title);
        assertFalse(soon.get(0).due);
        assertEquals("Скоро плановый осмотр", soon.get(1).title);
        assertEquals(2, soon.size());
        // With no events, an animal acquired 400 days ago gets "no visit recorded", while one
        // acquired 300 days ago gets no reminder.
        assertEquals("Осмотр у врача не записан", reminders(NOW - 400 * DAY).get(0).title);
        assertTrue(reminders(NOW - 300 * DAY).isEmpty());
    }

    @Test public void weightChangeUsesTheNewestPointAMonthBefore() {
        // The newest point is 88 at day 45. The newest point at least a month older is 100 at day
        // 0, since 95 at day 20 is too close. That gives (88−100)/100 = −12% over 45 days, a
        // significant loss.
        AnimalInsights.WeightChange change = AnimalInsights.weightChange(Arrays.asList(
                new AnimalInsights.WeightPoint(88, 45 * DAY), new AnimalInsights.WeightPoint(100, 0), new AnimalInsights.WeightPoint(95, 20 * DAY)));
        assertEquals(-12, change.percent, 1e-9);
        assertEquals(45, change.days);
        assertTrue(change.significantLoss());
        // The newest point is 95 at day 40. 80 at day 10 is 30 days older and newer than 100 at
        // day 0, so the change is (95−80)/80 = 18.75%.
        AnimalInsights.WeightChange recent = AnimalInsights.weightChange(Arrays.asList(
                new AnimalInsights.WeightPoint(100, 0), new AnimalInsights.WeightPoint(80, 10 * DAY), new AnimalInsights.WeightPoint(95, 40 * DAY)));
        assertEquals(18.75, recent.percent, 1e-9);
        // A single point gives no change, and so does a zero base weight, which would otherwise be
        // divided by.
        assertNull(AnimalInsights.weightChange(Arrays.asList(new AnimalInsights.WeightPoint(100, 0))));
        assertNull(AnimalInsights.weightChange(Arrays.asList(new AnimalInsights.WeightPoint(0, 0), new AnimalInsights.WeightPoint(5, DAY))));
    }

    @Test public void parseTimeReadsTheDateOrGivesZero() {
        // A date alone and the same date with a time give the same value, and unreadable text
        // gives 0. From Jan 1 to Mar 3 counts as 2 whole months.
        assertEquals(AnimalInsights.parseTime("2026-01-02"), AnimalInsights.parseTime("2026-01-02T23:59:59Z"));
        assertEquals(0, AnimalInsights.parseTime("soon"));
        assertEquals(2, (int) PlanAge.ageMonths("2026-01-01", AnimalInsights.parseTime("2026-03-03")));
    }

    @Test public void animalFilterMatchesNameAndExactFields() {
        AnimalFilter filter = new AnimalFilter();
        // The query is trimmed and compared without case against part of the name. Taxon and
        // enclosure must match exactly, and only those two count toward activeCount, which is 2
        // here.
        filter.query = " ГОША ";
        assertTrue(filter.matches("Гоша эублефар", "ящерицы", "самец", "alive", "А"));
        filter.taxon = "змеи";
        filter.enclosure = "А";
        assertEquals(2, filter.activeCount());
        assertFalse(filter.matches("Гоша", "ящерицы", "самец", "alive", "А"));
        filter.taxon = "ящерицы";
        assertFalse(filter.matches("Гоша", "ящерицы", "самец", "alive", "Б"));
        // After clear, even empty fields match.
        filter.clear();
        assertTrue(filter.matches("", "", "", "", ""));
    }
}
