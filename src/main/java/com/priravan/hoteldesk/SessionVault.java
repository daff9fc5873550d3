/*
 * Keeps one JSON session object encrypted in the private "vault" preferences under the entry
 * "session". save encrypts the JSON text with an AES-GCM key held in the Android keystore under a
 * fixed alias, creating that key on first use, and stores the IV plus ciphertext as Base64. load
 * reverses those steps and returns null when nothing is stored. Any failure while reading,
 * decrypting or parsing wipes the store, so later loads also return null until the next save.
 * clear empties the whole preferences file.
 */
package com.priravan.hoteldesk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
    private static final String ALIAS = "hotel-desk-session-v1";

    /**
     * Reuses the keystore entry when the alias exists, so every save and load share one key.
     * Otherwise it generates a GCM-only AES key with no padding that can both encrypt and decrypt.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);

        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(
                new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
        );

        return generator.generateKey();
    }

    static void save(Context context, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one on each save; it is read back with
        // getIV below so load can use it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] body = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));

        // Stored layout: 12-byte IV followed by the ciphertext.
        byte[] stored = new byte[12 + body.length];
        System.arraycopy(cipher.getIV(), 0, stored, 0, 12);
        System.arraycopy(body, 0, stored, 12, body.length);

        // commit writes synchronously and returns whether it succeeded, so a failed write surfaces
        // as an exception rather than being lost.
        boolean written = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
                .edit()
                .putString("session", Base64.encodeToString(stored, Base64.NO_WRAP))
                .commit();

        if (!written) {
            throw new IllegalStateException("Session storage failed");
        }
    }

    static JSONObject load(Context context) {
        try {
            String stored = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
                    .getString("session", null);
            if (stored == null) return null;

            byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV that save wrote, and a 128-bit authentication tag is
            // expected. Input that is too short, altered or encrypted under another key makes
            // copyOfRange or doFinal throw, which lands in the catch.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12))
            );

            byte[] body = cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length));
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception failure) {
            // Wiping the whole vault means a corrupt or undecryptable entry is dropped once
            // instead of failing again on every load.
            clear(context);
            return null;
        }
    }

    static void clear(Context context) {
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
