package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdminTest extends AppTest {
    /**
     * Takes the first WebView in the activity's view tree.
     */
    private static WebView web(AdminActivity admin) { return Screen.all(Screen.root(admin), WebView.class).get(0); }

    @Test public void adminOpensThePanelWithTheSessionCookie() {
        launchSignedIn("admin@fenrerix.test", "admin-pass");
        Screen.tab(root(), "Админ");
        Screen.click(root(), "Открыть панель");
        // Checks by class name that the click started AdminActivity for a result.
        assertEquals(AdminActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        WebView web = web(admin);
        Screen.until(() -> "https://fenrerix.ru/admin".equals(shadowOf(web).getLastLoadedUrl()), "the panel to load");
        // Only the cookie name is checked, not its value.
        assertTrue(CookieManager.getInstance().getCookie("https://fenrerix.ru").contains("fenrerix_admin="));
    }

    @Test public void keeperHasNoTabAndIsRefusedTheSession() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        assertFalse(Screen.texts(root()).contains("Админ"));
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        Screen.until(() -> Screen.shows(Screen.root(admin), "Панель доступна только администраторам"), "the refusal");
        // A null last URL means the WebView never loaded anything.
        assertEquals(null, shadowOf(web(admin)).getLastLoadedUrl());
    }

    @Test public void trustedAcceptsOnlyThePanelHost() {
        // An explicit :443 equals the default port and passes. Plain http, port 8443, user info
        // before the host, and a longer host that merely begins with fenrerix.ru are all refused.
        assertTrue(AdminActivity.trusted(Uri.parse("https://fenrerix.ru/admin")));
        assertTrue(AdminActivity.trusted(Uri.parse("https://fenrerix.ru:443/admin")));
        assertFalse(AdminActivity.trusted(Uri.parse("http://fenrerix.ru/admin")));
        assertFalse(AdminActivity.trusted(Uri.parse("https://fenrerix.ru:8443/admin")));
        assertFalse(AdminActivity.trusted(Uri.parse("https://evil@fenrerix.ru/admin")));
        assertFalse(AdminActivity.trusted(Uri.parse("https://fenrerix.ru.evil.test/admin")));
    }
}
