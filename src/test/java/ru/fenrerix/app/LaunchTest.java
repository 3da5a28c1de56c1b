package ru.fenrerix.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fenrerix.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void keystore() { AndroidKeyStoreStub.install(); }

    @Test public void signedOutStartShowsSignInFormAndTwoTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        assertTrue(Screen.shows(root, "Войти в Террариус"));
        Screen.find(root, "Войти через Яндекс ID");
        Screen.field(root, "Почта");
        Screen.find(root, "Вход");
        Screen.find(root, "Каталог");
        assertFalse(Screen.texts(root).contains("Аккаунт"));
    }
}
