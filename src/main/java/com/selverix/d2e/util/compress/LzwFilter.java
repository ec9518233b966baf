package com.selverix.d2e.util.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LZWDecode with 9 to 12 bit codes and EarlyChange 1: 256 clears the table, 257 ends the data.
 */
public class LzwFilter {

	/**
	 * Writes the decoded data to out; data with a code that is not in the table is written
	 * unchanged and an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream(encoded.length * 3);
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte) i };
		int next = 258;
		int codeLength = 9;
		byte[] previous = null;
		int bitBuffer = 0;
		int bits = 0;
		int pos = 0;
		while (true) {
			while (bits < codeLength && pos < encoded.length) {
				bitBuffer = (bitBuffer << 8) | (encoded[pos++] & 0xFF);
				bits += 8;
			}
			if (bits < codeLength)
				break;
			int code = (bitBuffer >> (bits - codeLength)) & ((1 << codeLength) - 1);
			bits -= codeLength;
			if (code == 257)
				break;
			if (code == 256) {
				next = 258;
				codeLength = 9;
				previous = null;
				continue;
			}
			byte[] entry;
			if (code < next && table[code] != null)
				entry = table[code];
			else if (code == next && previous != null) {
				entry = new byte[previous.length + 1];
				System.arraycopy(previous, 0, entry, 0, previous.length);
				entry[previous.length] = previous[0];
			} else
				throw CompressionFilter.keepInput(encoded, out, "LZW code " + code + " is not in the table");
			result.write(entry);
			if (previous != null && next < 4096) {
				byte[] added = new byte[previous.length + 1];
				System.arraycopy(previous, 0, added, 0, previous.length);
				added[previous.length] = entry[0];
				table[next++] = added;
			}
			previous = entry;
			if (next + 1 >= (1 << codeLength) && codeLength < 12)
				codeLength++;
		}
		result.writeTo(out);
	}
}
