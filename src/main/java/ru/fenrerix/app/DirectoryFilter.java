/*
 * Holds the directory screen's filters and tests one record's fields against them. Taxon matching
 * widens across class and order groups. Empty filters match everything, matches() requires every
 * filter to pass, and DonorFilter reuses the static helpers.
 */
package ru.fenrerix.app;

import java.util.Arrays;
import java.util.Locale;

/** Directory filter state and its local matching. */
final class DirectoryFilter {
    /**
     * The first entry is empty, which taxonMatches treats as matching every record.
     */
    static final String[] TAXA = {"", "рептилии", "змеи", "ящерицы", "черепахи", "крокодилы", "амфибии",
            "лягушки и жабы", "тритоны и саламандры", "червяги", "беспозвоночные", "пауки", "скорпионы",
            "насекомые", "многоножки", "улитки", "ракообразные", "птицы", "рыбы", "мелкие млекопитающие"};

    // Picking a class also finds its orders; picking an order also finds records listed under its class.
    static final String[][] GROUPS = {
            {"рептилии", "змеи", "ящерицы", "черепахи", "крокодилы"},
            {"амфибии", "лягушки и жабы", "тритоны и саламандры", "червяги"},
            {"беспозвоночные", "пауки", "скорпионы", "насекомые", "многоножки", "улитки", "ракообразные"}
    };

    String query = "", city = "", taxon = "", format = "", trust = "";

    /**
     * Null becomes empty, so a null filter acts as blank and null record text only matches blank
     * filters.
     */
    static String normalized(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }

    /**
     * Tries a plain substring match first, then widens across a group. Picking "рептилии" matches
     * a record containing "змеи", and picking "змеи" matches one containing "рептилии". Matching
     * is by substring, so a term also matches longer words that contain it.
     */
    static boolean taxonMatches(String haystack, String wanted) {
        String source = normalized(haystack), needle = normalized(wanted);
        if (needle.isEmpty() || source.contains(needle)) return true;
        for (String[] group : GROUPS) {
            if (group[0].equals(needle)) {
                for (int i = 1; i < group.length; i++) if (source.contains(group[i])) return true;
            }
            if (Arrays.asList(group).contains(needle) && source.contains(group[0])) return true;
        }
        return false;
    }

    /**
     * Query and city match as substrings. Formats are split on commas or semicolons, trimmed and
     * compared whole. Trust must equal the record's sign exactly, and is not normalised.
     */
    boolean matches(String search, String place, String taxonomy, String formats, String ratingSign) {
        return normalized(search).contains(normalized(query))
                && normalized(place).contains(normalized(city))
                && taxonMatches(taxonomy, taxon)
                && (format.isEmpty() || Arrays.stream(normalized(formats).split("[,;]"))
                        .anyMatch(item -> item.trim().equals(normalized(format))))
                && (trust.isEmpty() || trust.equals(ratingSign));
    }

    /**
     * Counts only city, taxon, format and trust; the search query is left out.
     */
    int activeCount() {
        return (city.isEmpty() ? 0 : 1) + (taxon.isEmpty() ? 0 : 1) + (format.isEmpty() ? 0 : 1) + (trust.isEmpty() ? 0 : 1);
    }

    void clear() { city = taxon = format = trust = query = ""; }

    /**
     * Unrecognised values, null included, fall back to the not-loaded label.
     */
    static String trustLabel(String value) {
        return "known".equals(value) ? "Рекомендуем" : "avoid".equals(value) ? "Не рекомендуем"
                : "listed".equals(value) ? "Без оценки" : "Оценка не загружена";
    }
}
