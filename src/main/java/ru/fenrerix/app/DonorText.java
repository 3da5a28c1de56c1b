/*
 * Formats blood-donor status in Russian, declining the day noun to match its number.
 */
package ru.fenrerix.app;

final class DonorText {
    static final int REST_DAYS = 60;
    static final int STALE_WEIGHT_DAYS = 90;

    private DonorText() {
    }

    static int restLeft(Integer daysFromDonation) {
        // Null means no donation, so there is no rest; 45 days since donation leaves 15, and 70
        // leaves 0 instead of going negative.
        return daysFromDonation == null ? 0 : Math.max(0, REST_DAYS - daysFromDonation);
    }

    static String daysRu(int days) {
        int last = days % 10;
        int lastTwo = days % 100;
        // Teens take the plural form: 21 gives "день", 11 and 12 give "дней", and 23 gives "дня".
        if (last == 1 && lastTwo != 11) {
            return days + " день";
        }
        if (last >= 2 && last <= 4 && (lastTwo < 12 || lastTwo > 14)) {
            return days + " дня";
        }
        return days + " дней";
    }

    static String bloodAge(Integer daysFromDonation) {
        if (daysFromDonation == null) {
            return "ещё не сдавал кровь";
        }
        if (daysFromDonation == 0) {
            return "сдал сегодня";
        }
        return daysRu(daysFromDonation) + " с последней сдачи";
    }

    static String restLine(Integer daysFromDonation) {
        int left = restLeft(daysFromDonation);
        return left > 0 ? "отдых ещё " + daysRu(left) : "";
    }
}
