/*
 * Converts strings to and from single-line Base64 text using DES in CBC mode with PKCS7 padding
 * through the Bouncy Castle provider. encrypt and decrypt handle UTF-8 conversion, Base64 and
 * caught exceptions. They delegate the cipher work to encryptBytes and decryptBytes, which build
 * the key and cipher on each call. Both directions use the same constant IV, so decrypt reverses
 * encrypt only when given the same key.
 */
package com.prilaren.wx.wechatpay1;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DesCrypto {
    public static String encrypt(String value, String key) {
        if (value == null) return null;
        byte[] bt = null;
        try {
            // Any exception from encoding or encryption is caught here, leaving bt null.
            // DESKeySpec reads only the first 8 key bytes, so keys sharing those bytes give the
            // same output.
            bt = encryptBytes(value.getBytes("utf-8"), key.getBytes("utf-8"));
        } catch (Exception e) {
        }
        return Base64.encodeToString(bt, Base64.NO_WRAP);
    }

    public static String decrypt(String value, String key) {
        if (value == null) return null;
        byte[] btt = null;
        try {
            // Base64 and decryption failures both land in the catch, so malformed input or a wrong
            // key ends at the empty-string return below instead of throwing.
            btt = decryptBytes(Base64.decode(value.getBytes("utf-8"), Base64.NO_WRAP), key.getBytes());
        } catch (Exception e) {
        }
        if (btt == null) {
            return "";
        }
        try {
            return new String(btt, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static byte[] encryptBytes(byte[] value, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey mykey = keyFactory.generateSecret(desKeySpec);
        // Calling this on every use adds no duplicates: addProvider returns -1 and changes nothing
        // once a provider with that name is installed.
        Security.addProvider(new BouncyCastleProvider());
        // PKCS7 pads to whole 8-byte DES blocks, so a 5-byte input yields 8 bytes of ciphertext
        // and an 8-byte input yields 16.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");
        byte[] vector = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        IvParameterSpec iv = new IvParameterSpec(vector);
        cipher.init(Cipher.ENCRYPT_MODE, mykey, iv);
        byte[] encrypted = cipher.doFinal(value);
        return encrypted;
    }

    private static byte[] decryptBytes(byte[] value, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey mykey = keyFactory.generateSecret(desKeySpec);
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");
        byte[] vector = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        IvParameterSpec iv = new IvParameterSpec(vector);
        cipher.init(Cipher.DECRYPT_MODE, mykey, iv);
        byte[] decrypted = cipher.doFinal(value);
        return decrypted;
    }
}
