/*
 * Robolectric tests of three account pieces, with no screen involved. SocialLogin's callback
 * checks cover state, expiry, provider error and code. AccountBook's in-memory list covers
 * replacement, selection and expiry. SessionVault keeps accounts across separate instances. Before
 * each test, setUp installs the keystore stub and takes the Robolectric application context that
 * all of them share.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.fenrerix.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private Context context;

    @Before public void setUp() {
        // The stub is installed before any SocialLogin or SessionVault below is built.
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the message of the IllegalStateException that verifier throws. If verifier accepts
     * the URI, the AssertionError names it, so an accepted callback fails the test instead of
     * being compared as null.
     */
    private static String refusal(SocialLogin login, Uri uri) {
        try { login.verifier(uri); } catch (IllegalStateException e) { return e.getMessage(); }
        throw new AssertionError("accepted " + uri);
    }

    @Test public void socialVerifierChecksStateExpiryErrorAndCode() throws Exception {
        SocialLogin login = new SocialLogin(context);
        String state = login.start("yandex").getQueryParameter("state");
        String code = "A".repeat(43);
        String callback = "fenrerix://auth/callback?state=" + Uri.encode(state);
        // A state that matches no pending attempt is reported as a stale sign-in, not as a
        // malformed answer.
        assertEquals("Вход устарел. Начните его снова.", refusal(login, Uri.parse("fenrerix://auth/callback?state=other&code=" + code)));
        // The state matches here, so only the code is at fault, and the malformed-answer message
        // is expected.
        assertEquals("Неверный ответ входа", refusal(login, Uri.parse(callback + "&code=short")));
        assertEquals(43, login.verifier(Uri.parse(callback + "&code=" + code)).length());
        // An error parameter with a matching state yields the cancelled message, and the attempt
        // is cleared.
        assertEquals("Вход отменён. Можно попробовать снова.", refusal(login, Uri.parse(callback + "&error=denied")));
        // A provider error clears the attempt, so the same callback is stale afterwards.
        assertEquals("Вход устарел. Начните его снова.", refusal(login, Uri.parse(callback + "&code=" + code)));

        String next = login.start("vk").getQueryParameter("state");
        // The pending attempt's "expires" value is set one millisecond in the past. commit writes
        // synchronously, so the verifier call that follows sees it, and an otherwise valid state
        // and code are refused as stale.
        context.getSharedPreferences("pending-social-login", Context.MODE_PRIVATE).edit().putLong("expires", System.currentTimeMillis() - 1).commit();
        assertEquals("Вход устарел. Начните его снова.", refusal(login, Uri.parse("fenrerix://auth/callback?state=" + Uri.encode(next) + "&code=" + code)));
    }

    @Test public void accountBookReplacesSelectsAndExpires() {
        AccountBook book = new AccountBook();
        book.put(new AccountBook.Account("1", "a@x.ru", "A", "t1"));
        book.put(new AccountBook.Account("2", "b@x.ru", "B", "t2"));
        assertEquals("2", book.active().id);
        // The same email in another case replaces the older entry.
        book.put(new AccountBook.Account("3", "A@X.RU", "A2", "t3"));
        assertEquals(2, book.all().size());
        assertThrows(IllegalArgumentException.class, () -> book.select("1"));
        book.select("2");
        // expireActive keeps the active account and its name and blanks only its token to "".
        book.expireActive();
        assertEquals("2", book.active().id);
        assertEquals("", book.active().token);
        assertEquals("B", book.active().name);
        // An empty id clears the selection, and active() then returns null rather than throwing.
        book.select("");
        assertNull(book.active());
    }

    /**
     * Separate SessionVault instances on one context share stored state. The selection of "1"
     * survives into a new instance. removeActive drops that account and leaves no active one:
     * read() gives null and one account remains.
     */
    @Test public void vaultKeepsAccountsAcrossInstances() throws Exception {
        SessionVault vault = new SessionVault(context);
        vault.save(new AccountBook.Account("1", "a@x.ru", "A", "t1"));
        vault.save(new AccountBook.Account("2", "b@x.ru", "B", "t2"));
        vault.select("1");
        SessionVault again = new SessionVault(context);
        assertEquals(2, again.accounts().size());
        assertEquals("t1", again.read());
        again.removeActive();
        assertNull(new SessionVault(context).read());
        assertEquals(1, new SessionVault(context).accounts().size());
        // The raw token "t2" must not appear in the stored accounts_data preference.
        if (context.getSharedPreferences("fenrerix_mobile_auth", Context.MODE_PRIVATE).getString("accounts_data", "").contains("t2")) fail("token stored in plain text");
    }
}
