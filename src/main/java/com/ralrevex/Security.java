/*
 * Seals text with AES in GCM mode and packs the result as Base64 so it fits in files and HTTP
 * bodies. encrypt and decrypt share one layout and one key derivation, so any string works as a
 * key and text sealed by one decrypts only with the same string. decrypt never throws: a wrong
 * key, altered bytes or malformed Base64 all come back as an empty string.
 */
package com.ralrevex;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM over Base64 text, used for the app's cached files and for the server's answers. The
 * cipher key is the SHA-256 digest of the given key; a random IV leads the cipher text.
 */
public class Security {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * decrypt slices the IV off by this length, so both directions must use the same value.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes the same text encrypt differently each time; with one key,
            // GCM needs a distinct IV for every message.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(UTF_8));
            // Layout: IV, then cipher text with its 16-byte tag; e.g. a 5-byte text gives 12 + 5 +
            // 16 = 33 bytes before Base64.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("AES/GCM is not available", e);
        }
    }

    /** Gives "" for a text that does not decrypt with this key. */
    public static String decrypt(String text, String key) {
        try {
            // trim drops whitespace or line endings around stored or received text before
            // decoding.
            byte[] data = Base64.decode(text.trim(), Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            // A tag mismatch from a wrong key or changed bytes throws here and lands in the catch;
            // input shorter than 12 bytes already throws at the copy above.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, matching the 16 bytes that encrypt appends.
        cipher.init(mode, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
