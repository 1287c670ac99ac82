/*
 * Encrypts and decrypts bytes with Triple DES through a JCE Cipher named only by its algorithm, so
 * the mode and padding are the provider's defaults. It also turns bytes into uppercase hex text
 * and back, so that ciphertext can travel as a string.
 */
package com.melnono.melnono_shop.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TripleDES {

	private static final String ALGORITHM = "DESede";

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The key is wrapped as given, so init throws if the provider refuses its length.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
		return cipher.doFinal(data);
	}

	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// OR-ing 0x100 forces three hex digits, and substring(1) keeps the low two. For
			// example, byte 0x0A becomes 0x10A, then "10a", then "0a", so every byte gives exactly
			// two characters.
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString().toUpperCase();
	}

	public static byte[] hex2byte(String hex) {
		// An odd-length string loses its last character. The cast wraps values over 0x7F, so "FF"
		// parses to 255 and is stored as -1.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
