/*
 * Checks a JSON release manifest over HTTP, downloads the APK it describes into the cache
 * directory and verifies it against the installed app. check() reads a size-capped manifest and
 * turns it into a Release, whose constructor rejects missing or out-of-range fields. download()
 * takes that Release, streams the file while counting bytes, hashing it and reporting percent
 * progress, then calls validate() to compare package name, version code and signers with the
 * installed package. Any failure raises an IOException with a user-facing message, and the partial
 * file is deleted.
 */
package ru.fenrerix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class AppUpdater {
    private final Context context;

    /**
     * Keeps the application context rather than the caller's, so the updater does not hold on to
     * an Activity.
     */
    AppUpdater(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Redirects are not followed, so a 3xx reply reaches the caller as its own status; check() and
     * download() accept only 200, so both reject redirects.
     */
    private HttpURLConnection connect(String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    Release check() throws Exception {
        // A system property can replace the built-in manifest location.
        HttpURLConnection connection = connect(System.getProperty("fenrerix.updates", "https://updates.example/mobile/android.json"));
        try {
            int status = connection.getResponseCode();
            // A 404 gets its own message for an unpublished channel; every other non-200 status,
            // redirects included, is reported as a connection problem.
            if (status == 404) throw new IOException("Канал обновлений ещё не опубликован. Попробуйте позже.");
            if (status != 200) throw new IOException("Не удалось проверить обновления. Проверьте подключение к интернету.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The cap is checked before each write, so a body of exactly 32,768 bytes is
                    // accepted and one byte more fails.
                    if (bytes.size() + count > 32_768) throw new IOException("Неверный ответ обновлений");
                    bytes.write(buffer, 0, count);
                }
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // getString throws if packageName is absent, so a manifest without it fails instead of
            // reaching this comparison.
            if (!"ru.fenrerix.app".equals(json.getString("packageName"))) {
                throw new IOException("Обновление для другого приложения");
            }
            return new Release(json);
        } finally { connection.disconnect(); }
    }

    static long versionCode(PackageInfo info) {
        // From API 28 the long version code is read; older releases only have the int field.
        if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
        return info.versionCode;
    }

    PackageInfo installed() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    File download(Release release, IntConsumer progress) throws Exception {
        // Rejected before any temp file or connection exists.
        if (release.minSdk > Build.VERSION.SDK_INT) {
            throw new IOException("Этому обновлению нужна более новая версия Android");
        }
        // Bytes land in a uniquely named temp file; unless the installed flag is set, the finally
        // block deletes it, so a failed or cancelled download leaves nothing behind.
        File target = File.createTempFile("fenrerix-download-", ".apk", context.getCacheDir());
        HttpURLConnection connection = connect(release.url);
        boolean installed = false;
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Файл обновления недоступен");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int percent = -1;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32_768];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Interruption is polled once per chunk, so cancelling the thread stops the
                    // download at the next read.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
                    total += count;
                    // Size is checked before the chunk is hashed or written, so an oversized body
                    // stops at the first chunk that crosses the limit.
                    if (total > release.bytes) throw new IOException("Размер обновления не совпадает");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                    // Integer percent: with bytes = 1,000 and total = 333, current is 33. Progress
                    // is sent only when the value changes, and since total never exceeds bytes,
                    // that is at most 101 calls (0 to 100).
                    int current = (int) (total * 100 / release.bytes);
                    if (current != percent) { percent = current; progress.accept(current); }
                }
            }
            // A short body ends the loop without error, so the exact length is checked here.
            if (total != release.bytes) throw new IOException("Обновление загружено не полностью");
            StringBuilder actual = new StringBuilder();
            // Lowercase hex, matching the lowercase-only pattern Release enforces; & 255 stops
            // negative bytes from sign-extending.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
            if (!actual.toString().equals(release.sha256)) throw new IOException("Контрольная сумма обновления не совпадает");
            validate(target, release.code);
            // Checked again after validation, so a cancel that arrives during it still discards
            // the file.
            if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
            File ready = new File(context.getCacheDir(), "fenrerix-update.apk");
            // The final name is always local to this app and never user-controlled.
            if (!target.renameTo(ready)) throw new IOException("Не удалось сохранить обновление");
            // Set only after the rename succeeds; from here on the finally block keeps the file.
            installed = true;
            return ready;
        } finally {
            connection.disconnect();
            if (!installed) target.delete();
        }
    }

    /**
     * The archive must carry this app's package name and a version code equal to the manifest's.
     * That code must also be strictly greater than the installed one, so reinstalls and downgrades
     * are refused. getPackageArchiveInfo returns null for a file it cannot parse, which counts as
     * a mismatch.
     */
    void validate(File file, long expectedVersion) throws Exception {
        PackageManager manager = context.getPackageManager();
        // signers() reads signingInfo with the API 28 flag and the older signatures array without
        // it, so both must branch on the same SDK level.
        int flag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), flag);
        PackageInfo update = manager.getPackageArchiveInfo(file.getAbsolutePath(), flag);
        if (update == null || !context.getPackageName().equals(update.packageName)
                || versionCode(update) != expectedVersion || versionCode(update) <= versionCode(current)) {
            throw new IOException("APK не подходит для обновления приложения");
        }
        // The update must be signed by the same signers as the installed app.
        if (!UpdatePolicy.sameSigners(signers(current), signers(update))) {
            throw new IOException("Подпись обновления отличается. Установка отменена; данные сохранены.");
        }
    }

    /**
     * Converts each signer certificate to raw bytes for UpdatePolicy.sameSigners. On API 28 and
     * later only the APK's current signers are used. Returns null when the package info carries no
     * signer data.
     */
    private static byte[][] signers(PackageInfo info) {
        Signature[] input = Build.VERSION.SDK_INT >= 28
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (input == null) return null;
        byte[][] output = new byte[input.length][];
        for (int i = 0; i < input.length; i++) output[i] = input[i].toByteArray();
        return output;
    }

    /**
     * Fields of a parsed manifest; the constructor throws instead of building a Release with a
     * missing or out-of-range value.
     */
    static final class Release {
        final long code, bytes;
        final int minSdk;
        final String version, url, sha256, notes;
        Release(JSONObject json) throws Exception {
            code = json.getLong("versionCode"); bytes = json.getLong("bytes"); minSdk = json.getInt("minSdk");
            version = json.getString("versionName"); url = json.getString("url"); sha256 = json.getString("sha256");
            // notes is optional and becomes an empty string when absent.
            notes = json.optString("notes");
            // bytes must be 1 to 150,000,000, minSdk at least 24, sha256 exactly 64 lowercase hex
            // characters, and the url must pass UpdatePolicy.trustedUrl.
            if (code < 1 || bytes < 1 || bytes > 150_000_000 || minSdk < 24
                    || !sha256.matches("[a-f0-9]{64}") || !UpdatePolicy.trustedUrl(url)
                    || version.length() > 60 || notes.length() > 8000) {
                throw new IOException("Неверные данные обновления");
            }
        }
    }
}
