/*
 * Keeps one username/password pair in private SharedPreferences. The username is stored as plain
 * text, and the password is encrypted with AES-GCM under a 256-bit Android Keystore key created on
 * first use. save writes "base64(iv):base64(ciphertext)"; load reverses it, and if anything fails
 * to parse, decrypt or authenticate, it wipes the stored pair and returns null. All three public
 * methods synchronize on the instance.
 */
package online.belrovel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Guarda credenciales en SharedPreferences, cifradas con una clave AES-GCM de Android Keystore. */
final class CredentialStore {
    private static final String PREFS = "belrovel_cuenta";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "belrovel_cuenta_v1";
    private static final String P_USER = "user";
    private static final String P_DATA = "data";
    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized void save(String user, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider creates a fresh one for each save; getIV reads it back
        // so it can be stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String data = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // Both values go in one edit and are applied asynchronously.
        prefs.edit().putString(P_USER, user).putString(P_DATA, data).apply();
    }

    synchronized String[] load() {
        String user = prefs.getString(P_USER, null);
        String data = prefs.getString(P_DATA, null);
        // null means nothing is saved; otherwise the result is {user, password}.
        if (user == null || data == null) return null;
        try {
            // The limit of 2 splits at the first colon only. Data with no colon leaves a single
            // part, and reading parts[1] then throws into the catch.
            String[] parts = data.split(":", 2);
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the GCM default used when encrypting.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String[] {
                    user,
                    new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
            };
        } catch (Exception ignored) {
            // A deleted key or altered ciphertext also ends up here and erases the saved account.
            clear();
            return null;
        }
    }

    synchronized void clear() {
        // clear() removes every key in this preferences file, not just user and data.
        prefs.edit().clear().apply();
    }

    /**
     * Reuses the alias when it exists. If the key is lost, a new one is generated, so older data
     * can no longer be decrypted and load wipes it.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore must be loaded with null before entries can be read.
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE
        );
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
