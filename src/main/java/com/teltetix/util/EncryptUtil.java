/*
 * Encrypts and decrypts strings with AES. Both public methods get a ready cipher from createCipher
 * and run doFinal once over the whole input, with text as UTF-8 on both sides. Any
 * GeneralSecurityException from the crypto library is rethrown as an IllegalStateException that
 * keeps the cause.
 */
package com.teltetix.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the given transformation. The key's UTF-8 bytes are the AES key and, for CBC, also the
 * IV, so a CBC key must be 16 bytes long. Cipher text is Base64 without line breaks.
 */
public class EncryptUtil {
    public static String EncryptAES(String text, String key, String transformation) {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, transformation);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    public static String DecryptAES(String text, String key, String transformation) {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, transformation);
            // A wrong key or bad padding fails inside doFinal with a GeneralSecurityException and
            // ends in the catch below.
            byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES decryption failed", e);
        }
    }

    private static Cipher createCipher(int mode, String key, String transformation) throws GeneralSecurityException {
        // The byte length of the key picks the AES variant: 16, 24 or 32 bytes. Any other length
        // makes init throw InvalidKeyException.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance(transformation);
        // "AES/CBC/PKCS5Padding" matches and gets an IV. "AES/ECB/PKCS5Padding" and plain "AES"
        // take the branch without one.
        if (transformation.contains("/CBC/")) {
            cipher.init(mode, keySpec, new IvParameterSpec(keyBytes));
        } else {
            cipher.init(mode, keySpec);
        }
        return cipher;
    }
}
