/*
 * Decides whether feeding defaults to calcium: an explicit choice wins; otherwise only the lizard,
 * turtle, frog/toad and newt/salamander groups get it.
 */
package ru.fenrerix.app;

final class FeedingDefaults {

    private FeedingDefaults() {
    }

    static boolean calcium(String group, boolean explicit, boolean explicitCalc) {
        if (explicit) {
            return explicitCalc;
        }
        return "ящерицы".equals(group) || "черепахи".equals(group)
                || "лягушки и жабы".equals(group)
                || "тритоны и саламандры".equals(group);
    }
}
