/*
 * Picks a maximum interval in days from an age-based plan, using the animal's age in months with a
 * 30.44-day average month; results outside 1–365 become 0.
 */
package ru.fenrerix.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlanAge {

    private PlanAge() {
    }

    static int days(String birthDate, JSONArray plan, long nowMs) {
        if (plan == null || plan.length() == 0) {
            return 0;
        }
        Integer age = ageMonths(birthDate, nowMs);
        // Without a usable birth date, the last step is used. Otherwise the last matching step in
        // array order wins, so with steps at 0 and 6 months and an age of 4, the first step is
        // chosen.
        JSONObject current = plan.optJSONObject(plan.length() - 1);
        if (age != null) {
            for (int i = 0; i < plan.length(); i++) {
                JSONObject item = plan.optJSONObject(i);
                if (item != null && item.optInt("fromMonths") <= age) {
                    current = item;
                }
            }
        }
        int days = current == null ? 0 : current.optInt("max");
        return days >= 1 && days <= 365 ? days : 0;
    }

    static Integer ageMonths(String birthDate, long nowMs) {
        if (birthDate == null || birthDate.length() < 10) {
            return null;
        }
        long time = AnimalInsights.parseTime(birthDate);
        if (time <= 0 || time > nowMs) {
            return null;
        }
        // Средний месяц — 30,44 суток в миллисекундах.
        return (int) Math.floor((nowMs - time) / (30.44 * 86400000.0));
    }
}
