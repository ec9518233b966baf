package com.selverix.d2e.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Encrypts or decrypts data in place with RC4, using all bytes of key as the key.
	 */
	public static void RC4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		int x = 0;
		int y = 0;
		for (int k = 0; k < data.length; k++) {
			x = (x + 1) & 0xff;
			y = (y + s[x]) & 0xff;
			int t = s[x];
			s[x] = s[y];
			s[y] = t;
			data[k] ^= s[(s[x] + s[y]) & 0xff];
		}
	}
}
