package com.garnoza.ydzikao.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts phone numbers for the code requests; the server decrypts them with the same key.
 */
public class AESUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "ydzikaoPhoneKey1".getBytes(UTF8);

    /** AES/ECB/PKCS5Padding, result as Base64 without line breaks. */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES not available", e);
        }
    }

}
