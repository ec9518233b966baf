package com.selverix.d2e.util.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * RunLengthDecode: a length byte 0 to 127 copies the next length + 1 bytes, 129 to 255 repeats
 * the next byte 257 - length times, 128 ends the data.
 */
public class RunLengthFilter {

	/**
	 * Writes the decoded data to out; data that breaks off inside a run is written unchanged and
	 * an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream(encoded.length * 2);
		int pos = 0;
		while (pos < encoded.length) {
			int length = encoded[pos++] & 0xFF;
			if (length == 128)
				break;
			if (length < 128) {
				if (pos + length + 1 > encoded.length)
					throw CompressionFilter.keepInput(encoded, out, "RunLength data breaks off");
				result.write(encoded, pos, length + 1);
				pos += length + 1;
			} else {
				if (pos >= encoded.length)
					throw CompressionFilter.keepInput(encoded, out, "RunLength data breaks off");
				for (int i = 0; i < 257 - length; i++)
					result.write(encoded[pos]);
				pos++;
			}
		}
		result.writeTo(out);
	}
}
