/*
 * Encrypts and decrypts the text exchanged with the API using a key and IV fixed in the class. It
 * can also turn an object into an encrypted OkHttp request body. A new Cipher is built on every
 * call, so the static methods share no cipher state between threads.
 */
package com.valdanex.EHealthpay.utils;

import android.util.Base64;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * API 協定的 AES 加解密：AES/CBC/PKCS5Padding，密文以 Base64 文字傳送。
 */
public class AesCrypto {
    private static final byte[] KEY = "k7Qm2xVb9LpR4tZa".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "3nHs8WcY1dFg6JuE".getBytes(StandardCharsets.UTF_8);

    /**
     * Any failure from getInstance or init propagates as the declared Exception to the caller.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public static String encrypt(String raw) throws Exception {
        // PKCS5 padding fills the last block to 16 bytes, so 5 bytes of UTF-8 become 16 and
        // exactly 16 become 32.
        byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(raw.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line with no inserted newlines, so it fits a form field
        // or body unchanged.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String input) throws Exception {
        // Malformed Base64 makes decode throw IllegalArgumentException, and text encrypted with
        // another key usually fails in doFinal's padding check.
        byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(input, Base64.NO_WRAP));
        return new String(data, StandardCharsets.UTF_8);
    }

    // 物件轉 JSON 後加密，作為請求內容
    public static RequestBody encryptToRequestBody(Object object) throws Exception {
        // Gson serialises the object's fields and by default leaves null fields out of the JSON.
        String json = new GsonBuilder().setLenient().create().toJson(object);
        // As text/plain the body is just the Base64 string, not JSON and not a form.
        return RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), encrypt(json));
    }
}
