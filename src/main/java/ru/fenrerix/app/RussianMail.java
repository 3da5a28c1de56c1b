/*
 * Checks whether an email may register. The part after the last @ must be a listed domain or a
 * subdomain of one, or end in either of two zone suffixes. Four blocked patterns are refused
 * first.
 */
package ru.fenrerix.app;

import java.util.Locale;

// Регистрация на сайте принимает российские почтовые домены; Gmail и Outlook — нельзя.
final class RussianMail {

    static final String HINT = "Новую регистрацию принимаем на российскую почту: Яндекс, Mail.ru, Рамблер, Почта России. Gmail и Outlook — как логин для новых кабинетов нельзя.";

    private static final String[] DOMAINS = {
            "yandex.ru", "yandex.com", "ya.ru", "yandex.by", "yandex.kz",
            "mail.ru", "bk.ru", "inbox.ru", "list.ru", "internet.ru",
            "rambler.ru", "lenta.ru", "autorambler.ru", "myrambler.ru", "ro.ru",
            "pochta.ru", "sber.ru", "sberbank.ru", "vk.com", "diary-app.example",
            "xn--80ajk4aabibp.xn--p1ai"
    };

    private RussianMail() {
    }

    static boolean accepts(String email) {
        String domain = domain(email);
        // This must come before the list: users.diary-app.example ends with ".diary-app.example"
        // and would otherwise pass as a subdomain of a listed domain.
        if (domain.isEmpty() || domain.equals("users.diary-app.example")
                || domain.endsWith(".users.diary-app.example")
                || domain.equals("diary-app-local.example") || domain.endsWith(".diary-app-local.example")) {
            return false;
        }
        // Любой домен в зоне .рф принимается.
        if (domain.endsWith(".рф") || domain.endsWith(".xn--p1ai")) {
            return true;
        }
        for (String known : DOMAINS) {
            if (domain.equals(known) || domain.endsWith("." + known)) {
                return true;
            }
        }
        return false;
    }

    private static String domain(String value) {
        String email = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        int at = email.lastIndexOf('@');
        // A missing @, a leading @ or a trailing @ gives an empty domain, which accepts rejects.
        if (at < 1 || at == email.length() - 1) {
            return "";
        }
        return email.substring(at + 1);
    }
}
