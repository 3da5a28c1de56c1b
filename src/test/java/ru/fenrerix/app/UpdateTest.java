/*
 * Checks the in-app update flow from three sides. The update screen is driven through its button
 * and judged by the text and dialog that appear. The install step runs against a package manager
 * the test fills in by hand. The release and URL rules of AppUpdater.Release and UpdatePolicy are
 * called directly with built values. The screen's check reads the manifest served by the backend
 * that site holds, so tests that change site's update fields do so before building the
 * UpdateActivity that will read them.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTest {
    /**
     * Robolectric's setup takes a new activity through create, start and resume and makes it
     * visible, so each call returns a separate screen that can be clicked at once.
     */
    private UpdateActivity updates() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    /**
     * Presses the check button and waits until the given text is on the screen; the message passed
     * to until holds the expected text and the screen's texts at the moment it is built.
     */
    private void checkShows(UpdateActivity screen, String text) {
        Screen.click(Screen.root(screen), "Проверить обновления");
        Screen.until(() -> Screen.shows(Screen.root(screen), text), "«" + text + "» in " + Screen.texts(Screen.root(screen)));
    }

    @Test public void checkButtonsOpenTheUpdateScreen() {
        launch();
        Screen.click(root(), "Проверить обновления приложения");
        // getNextStartedActivity removes the intent it returns, so the assertion after the account
        // tab sees only the start caused by the second click.
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The same button is also reached from the account tab once signed in, so the second half
        // signs in as the keeper and repeats the click there.
        signIn("keeper@fenrerix.test", "keeper-pass");
        Screen.tab(root(), "Аккаунт");
        Screen.click(root(), "Проверить обновления приложения");
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void checkOffersNewerVersionWithItsSize() throws Exception {
        UpdateActivity screen = updates();
        checkShows(screen, "Доступна версия 1.1");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Обновить до 1.1?", shadowOf(offer).getTitle().toString());
        // Sizes are rounded up to whole kilobytes: a 1025-byte file gives (1025 + 1023) / 1024 =
        // 2, while exactly 1024 bytes gives 1. The backend's manifest reports this same file's
        // length as bytes.
        long kb = (new File(site.updateFile).length() + 1023) / 1024;
        assertTrue(shadowOf(offer).getMessage().toString().contains("Загрузка: " + kb + " КБ."));
    }

    @Test public void otherPackageAndUnpublishedChannelAreRefused() {
        // The backend's manifest sends updatePackage as packageName, so a foreign name here makes
        // the check refuse the offer.
        site.updatePackage = "ru.other.app";
        checkShows(updates(), "Обновление для другого приложения");
        // With the channel unpublished, the manifest route answers 404, and a new screen is built
        // to run the check again under that state.
        site.updatesPublished = false;
        checkShows(updates(), "Канал обновлений ещё не опубликован. Попробуйте позже.");
    }

    /**
     * Builds a SigningInfo carrying only the given signature, set through Robolectric's shadow.
     */
    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{signature});
        return info;
    }

    @Test public void readyUpdateStartsTheInstallerThroughTheProvider() throws Exception {
        // The test plays the device: the package manager knows the downloaded archive and the
        // installed app's signer only as set here.
        launch();
        // The archive is a plain file in the cache directory; its content only has to match what
        // is read back through the provider at the end.
        File apk = new File(activity.getCacheDir(), "fenrerix-update.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes());
        Signature signer = new Signature("0a0b0c");
        PackageManager manager = activity.getPackageManager();
        // The installed package is registered again with the same signer as the archive below, so
        // the two can be compared as equal.
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS);
        installed.signingInfo = signedBy(signer);
        shadowOf(manager).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        // Version code 2 is the same number stored as readyCode a few lines below.
        archive.setLongVersionCode(2);
        archive.signingInfo = signedBy(signer);
        shadowOf(manager).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(manager).setCanRequestPackageInstalls(true);
        // commit writes synchronously, unlike apply, so readyCode is stored before the update
        // screen is built.
        activity.getSharedPreferences("UpdateActivity", 0).edit().putLong("readyCode", 2).commit();

        UpdateActivity screen = updates();
        Screen.click(Screen.root(screen), "Установить загруженное обновление");
        // peekNextStartedActivity leaves the intent queued, so polling with it does not consume
        // the installer intent that getNextStartedActivity takes next.
        Screen.until(() -> shadowOf(screen).peekNextStartedActivity() != null, "the installer");
        Intent installer = shadowOf(screen).getNextStartedActivity();
        Uri uri = Uri.parse("content://ru.fenrerix.app.updates/update.apk");
        assertEquals(uri, installer.getData());
        // The installer gets a content URI rather than a file path, so it needs the read grant
        // flag to open it.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's authority has to resolve to UpdateProvider through the package manager.
        assertEquals(UpdateProvider.class.getName(), manager.resolveContentProvider("ru.fenrerix.app.updates", 0).name);
        // Opening the URI through the screen's resolver and comparing bytes shows that the
        // provider serves the file written to the cache above.
        try (InputStream input = new android.os.ParcelFileDescriptor.AutoCloseInputStream(screen.getContentResolver().openFileDescriptor(uri, "r"))) {
            assertArrayEquals("apk bytes".getBytes(), input.readAllBytes());
        }
    }

    /**
     * A release that passes every rule: sha256 is 64 lower-case hex digits (16 repeated 4 times)
     * and minSdk is 24. Each assertThrows below changes one field of a fresh copy.
     */
    private static JSONObject release() throws Exception {
        return new JSONObject().put("versionCode", 2).put("bytes", 10).put("minSdk", 24).put("versionName", "1.1")
                .put("url", "https://downloads.example/files/mobile/a.apk").put("sha256", "0123456789abcdef".repeat(4));
    }

    @Test public void releaseAndPolicyRules() throws Exception {
        assertEquals(2, new AppUpdater.Release(release()).code);
        // One byte over MAX_BYTES is refused.
        assertThrows(Exception.class, () -> new AppUpdater.Release(release().put("bytes", UpdatePolicy.MAX_BYTES + 1)));
        // minSdk 23 is refused where the baseline's 24 is accepted.
        assertThrows(Exception.class, () -> new AppUpdater.Release(release().put("minSdk", 23)));
        // The same 64 digits in upper case are refused, so only lower-case hex passes.
        assertThrows(Exception.class, () -> new AppUpdater.Release(release().put("sha256", "0123456789ABCDEF".repeat(4))));
        // An http URL to the same place is refused.
        assertThrows(Exception.class, () -> new AppUpdater.Release(release().put("url", "http://downloads.example/files/mobile/a.apk")));
        // trustedUrl refuses a non-default port, a query, a .. segment, user info before the host
        // and a path outside /files/mobile/; the last case shows that an explicit :443 is accepted
        // like no port.
        assertFalse(UpdatePolicy.trustedUrl("https://downloads.example:8443/files/mobile/a.apk"));
        assertFalse(UpdatePolicy.trustedUrl("https://downloads.example/files/mobile/a.apk?x=1"));
        assertFalse(UpdatePolicy.trustedUrl("https://downloads.example/files/mobile/../a.apk"));
        assertFalse(UpdatePolicy.trustedUrl("https://user@downloads.example/files/mobile/a.apk"));
        assertFalse(UpdatePolicy.trustedUrl("https://downloads.example/files/other/a.apk"));
        assertTrue(UpdatePolicy.trustedUrl("https://downloads.example:443/files/mobile/a.apk"));
        byte[] a = {1}, b = {2};
        // sameSigners ignores order: {a, b} matches {b, a}.
        assertTrue(UpdatePolicy.sameSigners(new byte[][]{a, b}, new byte[][]{b, a}));
        // Sets of different sizes do not match.
        assertFalse(UpdatePolicy.sameSigners(new byte[][]{a}, new byte[][]{a, b}));
        // Two empty sets do not count as the same signers, and a null first set matches nothing.
        assertFalse(UpdatePolicy.sameSigners(new byte[][]{}, new byte[][]{}));
        assertFalse(UpdatePolicy.sameSigners(null, new byte[][]{a}));
    }
}
