/*
 * End-to-end UI tests of sign-in and account handling, driven through MainActivity on the backend
 * AppTest starts. Views are found by their text, and waitFor polls until a text appears. For
 * social sign-in, a test clicks the provider button and takes the intent Robolectric recorded. It
 * calls the backend's start route through browse to get the redirect, then hands that redirect to
 * the activity with controller.newIntent. Outcomes are checked in SessionVault and in the
 * backend's own state.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {
    @Test public void emailSignInSavesAccountAndShowsAnimals() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        waitFor("Гоша");
        assertTrue(Screen.shows(root(), "Луна"));
        // The active account's email in a fresh vault shows that the session was stored.
        assertEquals("keeper@fenrerix.test", new SessionVault(activity).active().email);
    }

    @Test public void emptyFieldsAreRefusedWithoutRequest() {
        launch();
        // Only the email is filled; the password stays empty.
        Screen.field(root(), "Почта").setText("keeper@fenrerix.test");
        Screen.click(root(), "Войти");
        assertEquals("Укажите почту и пароль", ShadowToast.getTextOfLatestToast());
        // With no loading text and no stored token, no request was started.
        assertFalse(Screen.shows(root(), "Загружаю…"));
        assertNull(new SessionVault(activity).read());
    }

    @Test public void wrongPasswordShowsServerError() {
        launch();
        Screen.field(root(), "Почта").setText("keeper@fenrerix.test");
        Screen.field(root(), "Пароль").setText("wrong");
        // The password field masks what is typed.
        assertTrue(Screen.field(root(), "Пароль").getTransformationMethod() instanceof PasswordTransformationMethod);
        Screen.click(root(), "Войти");
        waitFor("Неверная почта или пароль");
        assertNull(new SessionVault(activity).read());
    }

    /** Plays the browser: asks the stand-in's start route with the app's query, returns its redirect. */
    private String browse(Uri start) throws Exception {
        // Reuses the encoded query of the URI the app opened, so every parameter, including state,
        // reaches the backend unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(site.address() + "/api/mobile/v1/auth/start?" + start.getEncodedQuery()).openConnection();
        // If redirects were followed, the 302 and its Location header, which hold the callback URI
        // for the app, could not be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test public void socialSignInExchangesCodeWithVerifier() throws Exception {
        launch();
        Screen.click(root(), "Войти через Яндекс ID");
        // The intent the click started is recorded, not run; its data is the start URI carrying
        // provider and state.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("yandex", browser.getData().getQueryParameter("provider"));
        // Delivers the redirect as a VIEW intent, as the system does when the browser returns to
        // the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser.getData()))));
        waitFor("Гоша");
        assertEquals("keeper@fenrerix.test", new SessionVault(activity).active().email);
    }

    @Test public void socialCallbackWithOtherStateIsRefused() throws Exception {
        launch();
        Screen.click(root(), "Войти через VK ID");
        Uri start = shadowOf(activity).getNextStartedActivity().getData();
        // The redirect holds the state URI-encoded, so the encoded form is searched for and
        // swapped for "forged". The app must refuse it as stale and store no token.
        String redirect = browse(start).replace(Uri.encode(start.getQueryParameter("state")), "forged");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        waitFor("Вход устарел. Начните его снова.");
        assertNull(new SessionVault(activity).read());
    }

    /**
     * Adds the vet as a second account, then switches back to the keeper by display name, and the
     * vet's patients tab disappears. Sign-out ends the keeper's session on the backend, which is
     * polled because it happens asynchronously. Only the vet remains in the vault, yet the screen
     * returns to the sign-in form instead of switching to the vet.
     */
    @Test public void secondAccountSwitchAndSignOut() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        chooseAccount("+ Добавить аккаунт");
        assertTrue(Screen.shows(root(), "Добавить аккаунт"));
        signIn("vet@fenrerix.test", "vet-pass");
        waitFor("Пациенты");
        chooseAccount("Анна Смирнова");
        waitFor("Гоша");
        assertFalse(Screen.texts(root()).contains("Пациенты"));
        // The token is read before sign-out so the backend can be asked afterwards whether it
        // still accepts it.
        String keeperToken = new SessionVault(activity).read();
        Screen.tab(root(), "Аккаунт");
        Screen.click(root(), "Выйти из этого аккаунта");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Screen.until(() -> !site.signedIn(keeperToken), "the session to end on the site");
        assertEquals(1, new SessionVault(activity).accounts().size());
        assertEquals("vet@fenrerix.test", new SessionVault(activity).accounts().get(0).email);
        assertTrue(Screen.shows(root(), "Войти в Террариус"));
    }

    @Test public void unknownTokenMarksAccountAndReturnsToSignIn() throws Exception {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        // A second StandInBackend.start() replaces site, and the test expects the refresh to be
        // refused as an unknown token. The account stays with its token blanked, and "session
        // expired" is shown on the sign-in screen.
        site = ru.fenrerix.stubs.StandInBackend.start();
        Screen.tab(root(), "Аккаунт");
        Screen.click(root(), "Обновить данные");
        waitFor("Войти в Террариус");
        assertTrue(Screen.shows(root(), "Сессия истекла"));
        assertEquals("", new SessionVault(activity).active().token);
    }

    @Test public void profileEditSavesOnSite() throws Exception {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        Screen.tab(root(), "Аккаунт");
        // Waits for a loaded profile value so the edit dialog opens with data.
        waitFor("Басманный");
        Screen.click(root(), "Изменить профиль");
        Screen.field(Screen.dialogRoot(), "Город").setText("Самара");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("Самара");
        // profileOf reads the backend's copy, confirming that the change reached it.
        assertEquals("Самара", site.profileOf("u-keeper").optString("city"));
    }

    @Test public void backFromAddedAccountFormReturnsToPreviousAccount() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        chooseAccount("+ Добавить аккаунт");
        // Back on the add-account form returns to the keeper's collection and leaves the active
        // account unchanged.
        activity.onBackPressed();
        Screen.idle();
        waitFor("Гоша");
        assertEquals("keeper@fenrerix.test", new SessionVault(activity).active().email);
    }
}
