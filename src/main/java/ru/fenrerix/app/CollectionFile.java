/*
 * Builds semicolon-separated export lines cell by cell, and treats null, empty or 1970-01-01 dates
 * as undated.
 */
package ru.fenrerix.app;

final class CollectionFile {
    private CollectionFile() {
    }

    static String cell(String value) {
        // Line breaks become spaces so a record stays on one line; a cell containing a semicolon
        // or quote is wrapped in quotes with inner quotes doubled.
        String text = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return text.indexOf(';') >= 0 || text.indexOf('"') >= 0
                ? "\"" + text.replace("\"", "\"\"") + "\""
                : text;
    }

    static String line(String... values) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                result.append(';');
            }
            result.append(cell(values[i]));
        }
        return result.toString();
    }

    static boolean undated(String date) {
        return date == null || date.isEmpty() || date.startsWith("1970-01-01");
    }
}
