/*
 * Encrypts and decrypts UTF-8 text with Triple DES in CBC mode with PKCS5 padding. It uses one
 * fixed key and one fixed IV for both directions and carries the ciphertext as Base64 text.
 */
package com.garberia.infanette.util.tools;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 三重des加解密
 */
public class TripleDesCipher {

    public static String encrypt(String plainText) throws Exception {
        Key key = getKey("PLACEHOLDER_DESEDE_KEY24");
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        // The IV string supplies the 8 bytes that a DESede block needs; decrypt must use the same
        // bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec("01020304".getBytes()));
        // Base64.DEFAULT inserts line breaks in long output and ends with a newline; decrypt
        // accepts that form.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("utf-8")), Base64.DEFAULT);
    }

    public static String decrypt(String encryptText) throws Exception {
        Key key = getKey("PLACEHOLDER_DESEDE_KEY24");
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec("01020304".getBytes()));
        byte[] decryptByte = cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT));
        return new String(decryptByte, "utf-8");
    }

    private static Key getKey(String keys) throws Exception {
        // DESedeKeySpec uses the first 24 bytes of the string and throws if it has fewer.
        DESedeKeySpec dks = new DESedeKeySpec(keys.getBytes());
        SecretKey desEdeKey = SecretKeyFactory.getInstance("desede").generateSecret(dks);
        return desEdeKey;
    }
}
