/*
 * Keeps a set of accounts with tokens and the selected account as one AES-GCM encrypted JSON blob
 * in private SharedPreferences, under an Android Keystore key. The in-memory AccountBook is loaded
 * lazily on the first public call, and every change is written back through commitOrReload, which
 * restores the saved state if writing fails. All public methods are synchronized on the vault, so
 * one thread at a time touches the book and the preferences. A token stored under the separate iv
 * and token keys becomes a single account and is rewritten in the accounts format.
 */
package ru.fenrerix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypts local account tokens with a non-exportable Android Keystore AES key. */
final class SessionVault {
  /**
   * Alias of the Keystore key; a different alias cannot decrypt saved data, and load then starts
   * with an empty account set.
   */
  private static final String ALIAS = "fenrerix.mobile.session.v1";
  private final SharedPreferences preferences;
  /**
   * Null until load runs; commitOrReload sets it back to null to force a reload.
   */
  private AccountBook book;

  SessionVault(Context context) {
    preferences =
        context.getSharedPreferences("fenrerix_mobile_auth", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored key, generating it on first use; the key material stays inside the Keystore
   * and is only used through Cipher.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
    if (existing != null) return existing;
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
    return generator.generateKey();
  }

  private void persist() throws Exception {
    JSONArray accounts = new JSONArray();
    for (AccountBook.Account account : book.all())
      accounts.put(new JSONObject()
          .put("id", account.id).put("email", account.email)
          .put("name", account.name).put("token", account.token));
    // selected holds the active account id, or an empty string when none is active.
    JSONObject value = new JSONObject()
        .put("accounts", accounts)
        .put("selected", book.active() == null ? "" : book.active().id);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates a fresh one for each encryption; it is read back
    // with getIV and stored beside the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
    // commit writes synchronously and reports success, letting a failed save surface as an
    // exception; the iv and token keys are removed in the same edit.
    boolean saved = preferences.edit()
        .putString("accounts_iv",
            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .putString("accounts_data", Base64.encodeToString(sealed, Base64.NO_WRAP))
        .remove("iv").remove("token")
        .commit();
    if (!saved) throw new IllegalStateException("Не удалось сохранить аккаунты на устройстве");
  }

  private String decrypt(String iv, String data) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128-bit GCM tag; a wrong key, IV or altered data makes doFinal throw, which load turns into
    // an empty account set.
    cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }

  private void load() {
    // Runs once per cached book; later calls reuse the in-memory state.
    if (book != null) return;
    book = new AccountBook();
    try {
      String data = preferences.getString("accounts_data", null);
      if (data != null) {
        JSONObject value =
            new JSONObject(decrypt(preferences.getString("accounts_iv", ""), data));
        JSONArray accounts = value.getJSONArray("accounts");
        for (int index = 0; index < accounts.length(); index++) {
          JSONObject account = accounts.getJSONObject(index);
          book.put(new AccountBook.Account(
              account.getString("id"), account.optString("email"), account.optString("name"),
              account.optString("token")));
        }
        // Restores the selection by id; the empty string written for no selection is passed on as
        // is.
        book.select(value.optString("selected"));
        return;
      }
      String legacyIv = preferences.getString("iv", null);
      String legacyToken = preferences.getString("token", null);
      // Nothing stored in either format leaves the book empty.
      if (legacyIv == null || legacyToken == null) return;
      // That format held only a token, so it becomes an account with id "legacy" and empty email
      // and name, saved in the accounts format right away.
      book.put(new AccountBook.Account(
          "legacy", "", "", decrypt(legacyIv, legacyToken)));
      persist();
    } catch (Exception ignored) {
      // Any parse, decrypt or save failure discards partial data and starts from an empty book.
      book = new AccountBook();
    }
  }

  synchronized String read() {
    load();
    AccountBook.Account account = book.active();
    // An active account with an empty token counts as signed out, the same as having none.
    return account == null || account.token.isEmpty() ? null : account.token;
  }

  synchronized AccountBook.Account active() {
    load();
    return book.active();
  }

  synchronized List<AccountBook.Account> accounts() {
    load();
    return book.all();
  }

  synchronized void save(AccountBook.Account account) throws Exception {
    load();
    book.put(account);
    commitOrReload();
  }

  synchronized void select(String id) throws Exception {
    load();
    book.select(id);
    commitOrReload();
  }

  synchronized void removeActive() throws Exception {
    load();
    AccountBook.Account active = book.active();
    if (active != null) book.remove(active.id);
    commitOrReload();
  }

  synchronized void expireActive() throws Exception {
    load();
    book.expireActive();
    commitOrReload();
  }

  synchronized void describeActive(String name) throws Exception {
    load();
    AccountBook.Account active = book.active();
    // Skips the write when there is no active account, the name is empty or unchanged; the
    // replacement keeps id, email and token.
    if (active == null || name.isEmpty() || name.equals(active.name)) return;
    book.put(new AccountBook.Account(
        active.id, active.email, name, active.token));
    commitOrReload();
  }

  /**
   * A write failure reaches the caller only after memory matches storage again.
   */
  private void commitOrReload() throws Exception {
    try {
      persist();
    } catch (Exception failure) {
      book = null;
      // Reload the last saved state so unsaved changes don't stay in memory;
      // if that state can't be read, the account set comes back empty.
      load();
      throw failure;
    }
  }
}
