package com.fennevio.biom.commanderlink.util;

import android.util.Base64;

import com.fennevio.biom.commanderlink.controller.DataSynchController;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and checksum helpers for the webs reply packages.
 */
public class SecurityUtil {

    /**
     * Encrypts the UTF-8 bytes of text with the given AES transformation, for example
     * "AES/ECB/PKCS5Padding". The key text is used as it is: its UTF-8 bytes are the AES key, so it
     * must be 16, 24 or 32 bytes long. Returns the cipher text as Base64 without line breaks. A
     * null or wrongly sized key throws.
     */
    public static String aesEncrypt(String transformation, String key, String text) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of text as 32 lowercase hex digits.
     */
    public static String getMD5Sum(String text) throws NoSuchAlgorithmException {
        return DataSynchController.getMD5Buffer(text.getBytes(StandardCharsets.UTF_8));
    }
}
