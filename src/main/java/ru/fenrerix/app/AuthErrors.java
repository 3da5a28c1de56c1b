/*
 * Turns a failed sign-in or sign-up response into one Russian message: the HTTP code is checked
 * first, then the error object's code field, then any Cyrillic server text, and finally a generic
 * fallback.
 */
package ru.fenrerix.app;

import org.json.JSONObject;

final class AuthErrors {

    private AuthErrors() {
    }

    static String text(JSONObject error, int code) {
        // Rate limiting wins over the body, so a 429 that carries INVALID_PASSWORD still yields
        // the wait message.
        if (code == 429) {
            return "Слишком много попыток. Подождите минуту и повторите.";
        }
        String kind = error == null ? "" : error.optString("code");
        if ("INVALID_EMAIL_OR_PASSWORD".equals(kind) || "INVALID_PASSWORD".equals(kind)) {
            return "Неверная почта или пароль.";
        }
        if ("USER_NOT_FOUND".equals(kind)) {
            return "Кабинета с такой почтой нет.";
        }
        if ("USER_ALREADY_EXISTS".equals(kind) || "USER_ALREADY_EXISTS_USE_ANOTHER_EMAIL".equals(kind)) {
            return "Кабинет с этой почтой уже есть. Войдите или восстановите пароль.";
        }
        if ("PASSWORD_TOO_SHORT".equals(kind)) {
            return "Пароль короче 8 символов.";
        }
        if ("PASSWORD_TOO_LONG".equals(kind)) {
            return "Пароль слишком длинный.";
        }
        if ("INVALID_EMAIL".equals(kind)) {
            return "Проверьте адрес почты.";
        }
        if ("EMAIL_NOT_VERIFIED".equals(kind)) {
            return "Подтвердите почту: письмо со ссылкой отправлено при регистрации.";
        }
        // Reads message, falling back to error, so that only text the server already wrote in
        // Russian is shown; English text drops to the generic line below.
        String serverText = error == null ? "" : error.optString("message", error.optString("error"));
        if (serverText.matches(".*[А-Яа-яЁё].*")) {
            return DiaryText.plain(serverText);
        }
        return "Не удалось войти. Проверьте почту и пароль.";
    }
}
