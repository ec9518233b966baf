package com.selverix.d2e.util.compress;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Output of a bit-level decoder, filled row by row.
 */
public class BitWriter extends ByteArrayOutputStream {

	public BitWriter(int initialCapacity) {
		super(initialCapacity);
	}

	/** @return the buffer itself, cut to exactly the bytes written */
	public synchronized byte[] getBufferReference() {
		if (buf.length != count)
			buf = Arrays.copyOf(buf, count);
		return buf;
	}
}
