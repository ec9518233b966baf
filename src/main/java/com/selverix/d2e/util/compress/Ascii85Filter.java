package com.selverix.d2e.util.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ASCII85Decode: groups of five characters "!" to "u" give four bytes, "z" gives four zero bytes,
 * white space is skipped and "~>" ends the data; a last group of n characters gives n - 1 bytes.
 * A leading "<~" is skipped.
 */
public class Ascii85Filter {

	/**
	 * Writes the decoded data to out; data with a character outside the alphabet is written
	 * unchanged and an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream(encoded.length);
		int start = 0;
		while (start < encoded.length && isWhite(encoded[start]))
			start++;
		if (start + 1 < encoded.length && encoded[start] == '<' && encoded[start + 1] == '~')
			start += 2;
		long value = 0;
		int count = 0;
		for (int i = start; i < encoded.length; i++) {
			int c = encoded[i];
			if (c == '~')
				break;
			if (isWhite((byte) c))
				continue;
			if (c == 'z' && count == 0) {
				result.write(0);
				result.write(0);
				result.write(0);
				result.write(0);
				continue;
			}
			if (c < '!' || c > 'u')
				throw CompressionFilter.keepInput(encoded, out, "ASCII85 data holds '" + (char) c + "'");
			value = value * 85 + (c - '!');
			if (++count == 5) {
				writeGroup(result, value, 4);
				value = 0;
				count = 0;
			}
		}
		if (count == 1)
			throw CompressionFilter.keepInput(encoded, out, "ASCII85 data ends with a single character");
		if (count > 1) {
			for (int i = count; i < 5; i++)
				value = value * 85 + 84;
			writeGroup(result, value, count - 1);
		}
		result.writeTo(out);
	}

	private static void writeGroup(ByteArrayOutputStream result, long value, int n) {
		for (int i = 0; i < n; i++)
			result.write((int) (value >> (24 - 8 * i)));
	}

	private static boolean isWhite(byte c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0;
	}
}
