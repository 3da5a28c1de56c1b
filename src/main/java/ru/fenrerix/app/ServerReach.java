/*
 * Treats timeout, rate-limit and any 5xx status as the server being unreachable.
 */
package ru.fenrerix.app;

final class ServerReach {
    private ServerReach() {
    }

    static boolean down(int httpCode) {
        return httpCode == 408 || httpCode == 429 || httpCode >= 500;
    }
}
