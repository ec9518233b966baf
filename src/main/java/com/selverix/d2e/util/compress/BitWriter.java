package com.selverix.d2e.util.compress;

import java.io.ByteArrayOutputStream;

/**
 * Output of a bit-level decoder, filled row by row.
 */
public class BitWriter extends ByteArrayOutputStream {

	public BitWriter(int initialCapacity) {
		super(initialCapacity);
	}

	/** @return exactly the bytes written */
	public byte[] getBufferReference() {
		return toByteArray();
	}
}
