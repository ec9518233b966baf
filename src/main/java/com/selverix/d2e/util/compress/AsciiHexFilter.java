package com.selverix.d2e.util.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ASCIIHexDecode: pairs of hex digits, white space skipped, ">" ends the data, and a last single
 * digit is taken as followed by 0.
 */
public class AsciiHexFilter {

	/**
	 * Writes the decoded data to out; data with a character that is neither a hex digit nor white
	 * space is written unchanged and an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream(encoded.length / 2 + 1);
		int high = -1;
		for (int i = 0; i < encoded.length; i++) {
			int c = encoded[i];
			if (c == '>')
				break;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0)
				continue;
			int digit = Character.digit(c, 16);
			if (digit < 0)
				throw CompressionFilter.keepInput(encoded, out, "ASCIIHex data holds '" + (char) c + "'");
			if (high < 0) {
				high = digit;
			} else {
				result.write(high << 4 | digit);
				high = -1;
			}
		}
		if (high >= 0)
			result.write(high << 4);
		result.writeTo(out);
	}
}
