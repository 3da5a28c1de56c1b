/*
 * Base for the UI tests. Before each test it installs the keystore stub and starts a new
 * StandInBackend as site. After each test it tears down the activity, if one was launched, and
 * stops site. root, waitFor, signIn, call and openAnimal all use the activity field, so launch or
 * launchSignedIn must run first. keeperBackend reaches the backend through BackendClient with no
 * screen at all.
 */
package ru.fenrerix.app;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.fenrerix.stubs.AndroidKeyStoreStub;
import ru.fenrerix.stubs.StandInBackend;

/** Test base: the keystore stand-in, a fresh stand-in backend, and MainActivity driven by its own UI. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started afresh for each test; a test may reassign it.
     */
    StandInBackend site;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startSite() throws Exception {
        AndroidKeyStoreStub.install();
        site = StandInBackend.start();
    }

    @After public void stopSite() {
        // controller stays null when a test never launched the activity. Otherwise it is paused,
        // stopped and destroyed in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        site.stop();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs pending main-looper work so the first screen is drawn before tests query it.
        Screen.idle();
        return activity;
    }

    View root() { return Screen.root(activity); }

    void waitFor(String text) { Screen.untilShown(activity, text); }

    /** Signs in through the form and waits for the collection to load. */
    void signIn(String email, String password) {
        Screen.field(root(), "Почта").setText(email);
        Screen.field(root(), "Пароль").setText(password);
        Screen.click(root(), "Войти");
        // The tab label can appear before the data, so the test also waits for the loading text to
        // disappear.
        waitFor("Животные");
        Screen.until(() -> !Screen.shows(root(), "Загружаю…"), "home to load");
    }

    /** Sends a request to the stand-in as another device of the signed-in account would. */
    org.json.JSONObject call(String method, String path, org.json.JSONObject body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(site.address() + path).openConnection();
        connection.setRequestMethod(method);
        // The token comes from the vault of the launched activity, so a signed-in account must
        // already be stored.
        connection.setRequestProperty("Authorization", "Bearer " + new SessionVault(activity).read());
        if (body != null) {
            connection.setDoOutput(true);
            // The body is written as UTF-8 JSON; no content type is set.
            connection.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a refused call fails the test instead of
        // returning a body.
        return new org.json.JSONObject(new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    void chooseAccount(String label) {
        Screen.tab(root(), "Аккаунт");
        Screen.click(root(), "Сменить или добавить аккаунт");
        Screen.dialogItem(label);
    }

    /** The app's BackendClient, signed in as the keeper, for rules that no screen reaches. */
    static BackendClient keeperBackend() throws Exception {
        // Uses the application context, so no activity is needed. The signed-in account is saved
        // in the same vault the client was built with.
        SessionVault vault = new SessionVault(org.robolectric.RuntimeEnvironment.getApplication());
        BackendClient backend = new BackendClient(vault, org.robolectric.RuntimeEnvironment.getApplication());
        vault.save(backend.signIn("keeper@fenrerix.test", "keeper-pass"));
        return backend;
    }

    void openAnimal(String nickname) {
        Screen.click(root(), nickname);
        // The history header shows that the card has opened.
        waitFor("История");
    }

    MainActivity launchSignedIn(String email, String password) {
        launch();
        signIn(email, password);
        return activity;
    }
}
