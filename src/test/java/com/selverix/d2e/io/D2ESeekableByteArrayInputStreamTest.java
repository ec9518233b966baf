/*
 * Checks an in-memory stream's length, absolute and relative seeks, bulk reads and the -1 at end
 * of data.
 */
package com.selverix.d2e.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class D2ESeekableByteArrayInputStreamTest {

	@Test
	void seeksAbsoluteAndRelative() throws Exception {
		D2ESeekableByteArrayInputStream in = new D2ESeekableByteArrayInputStream("0123456789".getBytes());
		assertEquals(10, in.getLength());
		in.seekTo(7);
		assertEquals('7', in.read());
		// The offset is 8 after reading '7', so the relative step is 2 - 8 = -6.
		in.seekFromCurrent(2 - in.getCurrentOffset());
		byte[] b = new byte[3];
		assertEquals(3, in.read(b));
		assertEquals("234", new String(b));
		in.seekTo(10);
		assertEquals(-1, in.read());
	}
}
