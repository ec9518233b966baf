package com.selverix.d2e.util.compress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * JBIG2Decode through the ImageIO JBIG2 reader: rows top to bottom, each padded to a whole byte,
 * 0 bits black, as for 1-bit DeviceGray.
 */
public class Jbig2Filter {
	private byte[] m_globals;

	/** Sets the segments of the JBIG2Globals stream, which go before the page's segments. */
	public void setGlobals(byte[] globals) {
		m_globals = globals;
	}

	/**
	 * Writes the decoded rows to out; data that the reader cannot decode is written unchanged and
	 * an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		byte[] data = encoded;
		if (m_globals != null) {
			data = new byte[m_globals.length + encoded.length];
			System.arraycopy(m_globals, 0, data, 0, m_globals.length);
			System.arraycopy(encoded, 0, data, m_globals.length, encoded.length);
		}
		byte[] rows;
		try {
			rows = CompressionFilter.toBitonalRows(CompressionFilter.readImage("jbig2", data));
		} catch (Exception e) {
			throw CompressionFilter.keepInput(encoded, out, "JBIG2 data could not be decoded: " + e.getMessage());
		}
		out.write(rows);
	}
}
