/*
 * Encrypts strings with AES/CBC/PKCS5Padding under a caller-supplied key and returns the
 * ciphertext as Base64 text from its own encoder. It also does the reverse decryption and
 * generates 16-character keys. encrypt turns the input into UTF-8 bytes, encrypts with an IV of
 * block-size zero bytes, then encodes. decrypt Base64-decodes the input with Base64Util and
 * decrypts it with the fixed iv bytes. Both return null when an exception they catch occurs.
 */
package com.ixrenix.jiyansdk.unicom.guess.crypto;

import android.text.TextUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 */
public final class AesCipher {
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static byte[] iv = "0000000000000000".getBytes();

    /**
     * AES加密
     * @param input 待加密数据
     * @param key   秘钥
     */
    public static String encrypt(String input, String key) {
        byte[] crypted = null;

        try {
            // The key's bytes must be 16, 24 or 32 long; any other length throws
            // InvalidKeyException, which the catch below turns into null, as it does for a null
            // input or key.
            SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            crypted = cipher.doFinal(input.getBytes("UTF-8"));
            return encodeBase64(crypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Base64 encoding that inserts a space after every 15 groups of four characters
    private static String encodeBase64(byte[] data) {
        int idx = 0;
        int insertNewLine = 0;
        int len2 = 0;
        int len1 = data.length;
        StringBuffer buf = new StringBuffer(data.length * 3 / 2);
        len2 = len1 - 3;

        while (idx <= len2) {
            // Packs three bytes big-endian into 24 bits; the & 255 drops the sign extension of
            // negative bytes.
            int i = data[idx++] & 255;
            i <<= 8;
            i |= data[idx++] & 255;
            i <<= 8;
            i |= data[idx++] & 255;
            buf.append(alphabet[i >> 18 & 63]);
            buf.append(alphabet[i >> 12 & 63]);
            buf.append(alphabet[i >> 6 & 63]);
            buf.append(alphabet[i & 63]);
            ++insertNewLine;
            if (insertNewLine > 14) {
                insertNewLine = 0;
                buf.append(" ");
            }
        }

        // Two bytes are left over: for 5 bytes len2 is 2, the loop stops at idx 3 = len2 + 1, and
        // bytes 3 and 4 make three characters plus one '='.
        if (idx == len2 + 1) {
            int i = data[idx++] & 255;
            i <<= 16;
            i |= (data[idx++] & 255) << 8;
            buf.append(alphabet[i >> 18 & 63]);
            buf.append(alphabet[i >> 12 & 63]);
            buf.append(alphabet[i >> 6 & 63]);
            buf.append("=");
        } else if (idx == len2 + 2) {
            int i = data[idx++] & 255;
            i <<= 16;
            buf.append(alphabet[i >> 18 & 63]);
            buf.append(alphabet[i >> 12 & 63]);
            buf.append("==");
        }

        return buf.toString();
    }

    /**
     * 生成16位随机密钥
     */
    public static String randomKey() {
        String randomKey = "";
        try {
            String string = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(string)) {
                // A UUID string is 32 hex digits plus four dashes, so dropping the dashes and
                // keeping the first 16 yields 16 characters, which make a 128-bit AES key as
                // bytes; if an exception occurs the empty string is returned.
                randomKey = string.replace("-", "");
                if (randomKey.length() >= 16) {
                    randomKey = randomKey.substring(0, 16);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return randomKey;
    }

    /**
     * AES解密
     */
    public static String decrypt(String input, String key) {
        // Only the listed checked exceptions are caught; a null key throws NullPointerException
        // and an empty one IllegalArgumentException from SecretKeySpec, and both reach the caller.
        try {
            IvParameterSpec zeroIv = new IvParameterSpec(iv);
            SecretKeySpec key1 = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key1, zeroIv);
            byte[] result = cipher.doFinal(Base64Util.decode(input));
            // Decodes with the platform default charset, which on Android is UTF-8, the charset
            // encrypt uses.
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

}
