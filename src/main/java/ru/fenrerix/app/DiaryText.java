/*
 * Maps internal codes and server error text to short Russian labels for the diary screens: team
 * roles and statuses, event kinds and failure messages. plain classifies English error text by
 * keywords. rejected narrows plain's generic results to a rejection message. outboxLine pulls the
 * event kind out of a queued record's raw JSON text to title a failed send.
 */
package ru.fenrerix.app;

import java.util.Locale;

final class DiaryText {

    private DiaryText() {
    }

    static String role(String role) {
        if (role == null || role.isEmpty()) {
            return "";
        }
        // Unknown roles are shown as received rather than hidden.
        switch (role) {
            case "owner": return "Владелец";
            case "admin": return "Администратор";
            case "keeper": return "Кипер";
            case "vet": return "Ветеринар";
            case "active":
            case "accepted": return "в команде";
            case "pending":
            case "invited": return "ждёт ответа";
            default: return role;
        }
    }

    static String plain(String message) {
        if (message == null || message.isEmpty()) {
            return "Не удалось получить данные";
        }
        // Any character in the Cyrillic block U+0400–U+04FF means the text is already Russian, so
        // it passes through untouched.
        if (hasCyrillic(message)) {
            return message;
        }
        // The checks run in order and the first match wins: "forbidden event" must be tested
        // before the broader startsWith("forbidden"), or it would get the plain no-access text.
        String text = message.toLowerCase(Locale.ROOT);
        if (text.contains("forbidden event")) {
            return "Эту запись этот аккаунт сохранить не может";
        }
        if (text.contains("only the owner") || text.startsWith("forbidden")) {
            return "Нет доступа";
        }
        if (text.contains("not found")) {
            return "Не найдено";
        }
        if (text.contains("unauthorized") || text.contains("session")) {
            return "Нужно войти снова";
        }
        if (text.startsWith("invalid")) {
            return "Данные заполнены неверно";
        }
        if (text.contains("timed out") || text.contains("timeout")
                || text.contains("failed to connect") || text.contains("unable to resolve")) {
            return "Сайт сейчас не отвечает";
        }
        return "Не удалось выполнить действие";
    }

    static String rejected(String serverError) {
        if (serverError == null || serverError.isEmpty()) {
            return "Сайт не принял запись";
        }
        String text = plain(serverError);
        // The two generic outcomes of plain are replaced by the rejection text; specific ones such
        // as "Нет доступа" are kept.
        if ("Не удалось выполнить действие".equals(text)
                || "Не удалось получить данные".equals(text)) {
            return "Сайт не принял запись";
        }
        return text;
    }

    private static boolean hasCyrillic(String text) {
        for (int index = 0; index < text.length(); index++) {
            char symbol = text.charAt(index);
            if (symbol >= '\u0400' && symbol <= '\u04ff') {
                return true;
            }
        }
        return false;
    }

    static String outboxLine(String kind, String payload, String serverError) {
        String label = kind;
        if ("event".equals(kind) && payload != null && payload.contains("\"kind\"")) {
            // Finds the first quote after the colon that follows "kind". For {"kind":"feeding"},
            // open and close bracket feeding, giving the title "кормление". If no quote pair is
            // found, the label stays "event" and the title becomes "запись".
            int open = payload.indexOf('"', payload.indexOf(':', payload.indexOf("\"kind\"")) + 1);
            int close = open < 0 ? -1 : payload.indexOf('"', open + 1);
            if (open >= 0 && close > open) {
                label = payload.substring(open + 1, close);
            }
        }
        String reason = serverError == null || serverError.isEmpty()
                ? "Сайт не принял запись" : serverError;
        return "Не ушло: " + eventTitle(label) + ". " + reason;
    }

    static String eventTitle(String type) {
        String kind = type == null ? "" : type;
        switch (kind) {
            case "feeding": return "кормление";
            case "shed": return "линька";
            case "uv": return "замена УФ";
            case "care": return "отметка ухода";
            case "note": return "заметка";
            case "passport": return "паспорт";
            case "length": return "длина";
            case "weight": return "вес";
            case "visit": return "приём";
            case "blood": return "сдача крови";
            case "create": return "новое животное";
            case "profile": return "профиль";
            default: return "запись";
        }
    }
}
