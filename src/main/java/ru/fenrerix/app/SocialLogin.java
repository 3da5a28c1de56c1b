package ru.fenrerix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** Owns one browser-based mobile login attempt until the app receives its callback. */
final class SocialLogin {
  private final SharedPreferences pending;

  SocialLogin(Context context) {
    pending = context.getSharedPreferences("pending-social-login", Context.MODE_PRIVATE);
  }

  private static String random() {
    byte[] bytes = new byte[32];
    // 32 random bytes in unpadded URL-safe Base64 make a 43-character string.
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  Uri start(String provider) throws Exception {
    String state = random();
    String verifier = random();
    // The challenge is the SHA-256 of the verifier's ASCII text in unpadded Base64url, so only the
    // holder of the verifier can match it.
    String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(verifier.getBytes(StandardCharsets.US_ASCII)),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    boolean saved = pending.edit()
        .putString("state", state)
        .putString("verifier", verifier)
        .putLong("expires", System.currentTimeMillis() + 10 * 60_000)
        .commit();
    // The URL is returned only after the synchronous commit succeeds, so the state is on disk if
    // the process is recreated before the callback.
    if (!saved) throw new IllegalStateException("Не удалось начать вход");
    return Uri.parse("https://service.example/api/mobile/v1/auth/start").buildUpon()
        .appendQueryParameter("provider", provider)
        .appendQueryParameter("state", state)
        .appendQueryParameter("challenge", challenge)
        .build();
  }

  static boolean isCallback(Uri uri) {
    return uri != null
        && "fenrerix".equals(uri.getScheme())
        && "auth".equals(uri.getHost())
        && "/callback".equals(uri.getPath());
  }

  String verifier(Uri uri) {
    String expected = pending.getString("state", "");
    // An empty stored state means no attempt is pending; a mismatch or expiry throws without
    // clearing the pending data.
    if (!isCallback(uri) || expected.isEmpty()
        || !expected.equals(uri.getQueryParameter("state"))
        || pending.getLong("expires", 0) < System.currentTimeMillis())
      throw new IllegalStateException("Вход устарел. Начните его снова.");
    // Cancellation clears the attempt before throwing, so a new start is needed.
    if (uri.getQueryParameter("error") != null) {
      clear();
      throw new IllegalStateException("Вход отменён. Можно попробовать снова.");
    }
    String code = uri.getQueryParameter("code");
    // Accepts only a 43-character URL-safe code, the same shape as the values from random.
    if (code == null || !code.matches("[A-Za-z0-9_-]{43}"))
      throw new IllegalStateException("Неверный ответ входа");
    // Leaves the pending data in place; clear must be called separately.
    return pending.getString("verifier", "");
  }

  void clear() {
    pending.edit().clear().commit();
  }
}
