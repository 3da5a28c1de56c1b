/*
 * Checks that a signed-out launch shows the sign-in screen, with its external-ID button, email
 * field and the "Вход" and "Каталог" items, and no "Аккаунт" item.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test public void signedOutStartShowsSignInFormAndTwoTabs() {
        launch();
        assertTrue(Screen.shows(root(), "Войти в Террариус"));
        Screen.find(root(), "Войти через Яндекс ID");
        Screen.field(root(), "Почта");
        Screen.find(root(), "Вход");
        Screen.find(root(), "Каталог");
        assertFalse(Screen.texts(root()).contains("Аккаунт"));
    }
}
