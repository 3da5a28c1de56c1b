/*
 * Compares three terrarium readings, typed as text, with min/max ranges from a climate object and
 * builds a short warning string. problems runs line for basking, cool and humidity and keeps only
 * the out-of-range results, joined by a middle dot. Readings that are in range, unparsable or
 * without a range add nothing, so an empty result means there is nothing to report.
 */
package ru.fenrerix.app;

import org.json.JSONObject;

final class ClimateCheck {

    private ClimateCheck() {
    }

    static String problems(String basking, String cool, String humidity, JSONObject terra) {
        JSONObject climate = terra == null ? new JSONObject() : terra;
        String[] lines = {
                line(basking, climate.optJSONObject("basking"), "Прогрев", " °C"),
                line(cool, climate.optJSONObject("cool"), "Прохлада", " °C"),
                line(humidity, climate.optJSONObject("humidity"), "Влажность", "%")
        };
        StringBuilder result = new StringBuilder();
        for (String item : lines) {
            // The filter depends on line's wording: only out-of-range results contain "нормы", so
            // bare readings without a range and "в норме" results are dropped.
            if (!item.isEmpty() && !item.contains("в норме") && item.contains("нормы")) {
                if (result.length() > 0) {
                    result.append(" · ");
                }
                result.append(item);
            }
        }
        return result.toString();
    }

    static String line(String value, JSONObject range, String label, String unit) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        double number;
        try {
            // A comma decimal separator is accepted, so "28,5" parses as 28.5.
            number = Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return "";
        }
        String result = label + " " + trim(number) + unit;
        if (range == null || !range.has("min") || !range.has("max")) {
            return result;
        }
        double minimum = range.optDouble("min");
        double maximum = range.optDouble("max");
        String suffix = trim(minimum) + "–" + trim(maximum) + unit;
        if (number < minimum) {
            return result + " — ниже нормы " + suffix;
        }
        if (number > maximum) {
            return result + " — выше нормы " + suffix;
        }
        return result + " — в норме";
    }

    private static String trim(double number) {
        // Whole numbers print without a fraction: 30.0 becomes "30", while 30.5 stays "30.5".
        return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
    }
}
