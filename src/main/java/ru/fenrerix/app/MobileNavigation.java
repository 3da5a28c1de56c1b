/*
 * Picks the ordered list of section codes for navigation. Without an account the list is only
 * DIARY and 2. Otherwise 4 comes first and 3 last, with PASSPORT added for a veterinarian and 5
 * for an administrator.
 */
package ru.fenrerix.app;

final class MobileNavigation {
    static final int DIARY = 0;
    static final int PASSPORT = 1;

    static int[] sections(boolean hasAccount, boolean veterinarian) {
        return sections(hasAccount, veterinarian, false);
    }

    static int[] sections(boolean hasAccount, boolean veterinarian, boolean administrator) {
        if (!hasAccount) return new int[]{DIARY, 2};
        if (administrator) {
            return veterinarian
                    ? new int[]{4, DIARY, PASSPORT, 2, 5, 3}
                    : new int[]{4, DIARY, 2, 5, 3};
        }
        return veterinarian
                ? new int[]{4, DIARY, PASSPORT, 2, 3}
                : new int[]{4, DIARY, 2, 3};
    }
}
