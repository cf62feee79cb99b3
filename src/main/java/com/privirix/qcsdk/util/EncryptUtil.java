/*
 * Encrypts and decrypts server bodies with AES-GCM, and derives a hex database key, all from the
 * same SHA-256 of SdkConst.ENCRYPT_KEY. Both directions build their cipher through cipher(), so
 * sender and receiver must use the same timestamp string. The 128-bit tag makes decryption fail on
 * any changed ciphertext. Every method catches all exceptions, prints the stack trace and returns
 * null.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.util.Base64;

import com.privirix.qcsdk.SdkConst;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for the server bodies. The key is the SHA-256 of SdkConst.ENCRYPT_KEY; the nonce is the
 * timestamp's bytes padded to 12, so the receiver needs the timestamp that travels with the
 * message. Messages are Base64 text.
 */
public class EncryptUtil
{
	private static final int TAG_BITS = 128;
	private static final int NONCE_LEN = 12;

	private static byte[] sha256(String text) throws Exception
	{
		// A SHA-256 digest is 32 bytes, so the AES key is always 256 bits.
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Cipher cipher(int mode, String timestamp) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// copyOf pads with zeros or cuts to 12 bytes. A 10-digit timestamp gives its 10 ASCII
		// bytes followed by two zero bytes, and anything past byte 12 is dropped.
		byte[] nonce = Arrays.copyOf(timestamp.getBytes(StandardCharsets.UTF_8), NONCE_LEN);
		cipher.init(mode, new SecretKeySpec(sha256(SdkConst.ENCRYPT_KEY), "AES"),
				new GCMParameterSpec(TAG_BITS, nonce));
		return cipher;
	}

	/**
	 * Returns null when encryption fails.
	 */
	public static String encryptAesGcm(String plaintext, String timestamp)
	{
		try
		{
			byte[] data = cipher(Cipher.ENCRYPT_MODE, timestamp).doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
			// The output is the ciphertext followed by the 16-byte tag, encoded as Base64 with no
			// line breaks.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the message is not Base64, was changed, or was sealed with another
	 * timestamp.
	 */
	public static String decryptAesGcm(String message, String timestamp)
	{
		try
		{
			byte[] data = cipher(Cipher.DECRYPT_MODE, timestamp).doFinal(Base64.decode(message, Base64.NO_WRAP));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The database key: the same on every launch of this app, as hex of a SHA-256 over the package
	 * name, the encrypt key and the optional salt.
	 */
	public static String generateKey(Context context, String salt)
	{
		try
		{
			byte[] hash = sha256(context.getPackageName() + ":" + SdkConst.ENCRYPT_KEY + ":" + (salt == null ? "" : salt));
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits, so the key is 64 characters long.
			for (byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
