/*
 * Checks EncryptUtil's AES helpers against a reference encryption built straight on the JDK
 * Cipher, under Robolectric. Encrypting must give the very same Base64 text, and the reference
 * ciphertext must decrypt back, both for a JSON-RPC message and for a session key.
 */
package com.teltetix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {
    private static final String CBC = "AES/CBC/PKCS5Padding";

    // The receiver's side: the key's bytes as AES key and IV, Base64 text.
    private static String receiverEncrypt(String text, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(CBC);
        // Using the key bytes as the IV too makes the output fixed for a given text and key, which
        // is what lets the test compare ciphertexts. It also needs exactly 16 bytes, since the CBC
        // IV must be one block, and both test keys are 16 ASCII characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void encryptsAndDecryptsAsTheReceiverDoes() throws Exception {
        String sessionKey = "k3Y-0f_s3ss10n!!";
        String json = "{\"jsonrpc\":\"2.0\",\"method\":\"common.request_stream\",\"id\":3}";
        assertEquals(receiverEncrypt(json, sessionKey), EncryptUtil.EncryptAES(json, sessionKey, CBC));
        assertEquals(json, EncryptUtil.DecryptAES(receiverEncrypt(json, sessionKey), sessionKey, CBC));
        // The session key itself comes encrypted with HostControlMessageApi's predefined key.
        String predefinedKey = "YOUR_16_BYTE_KEY";
        assertEquals(sessionKey, EncryptUtil.DecryptAES(receiverEncrypt(sessionKey, predefinedKey), predefinedKey, CBC));
    }
}
