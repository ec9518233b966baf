/*
 * Checks how D2eByteArrayOutputStream writes numbers as ASCII. Doubles are rounded to the given
 * decimals with trailing zeros dropped, and ints are read as fixed point with that many implied
 * decimals. A padded long is returned as bytes without being written. Each returned count is
 * compared with the stream size less the separating spaces.
 */
package com.selverix.d2e.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class D2eByteArrayOutputStreamTest {

	private static String written(D2eByteArrayOutputStream out) {
		return new String(out.toByteArray());
	}

	@Test
	void realsAreRoundedWithoutTrailingZeros() {
		D2eByteArrayOutputStream out = new D2eByteArrayOutputStream("test");
		int n = out.writeAsciiReal(1.13, 5);
		out.write(' ');
		n += out.writeAsciiReal(-0.5, 2);
		out.write(' ');
		n += out.writeAsciiReal(5.0, 3);
		out.write(' ');
		// -0.0001 rounds to zero at 3 decimals and is written as 0, without a sign.
		n += out.writeAsciiReal(-0.0001, 3);
		out.write(' ');
		n += out.writeAsciiReal(123456.75, 5);
		assertEquals("1.13 -0.5 5 0 123456.75", written(out));
		// Five numbers and four spaces were written, so the counts must sum to size minus 4.
		assertEquals(out.size() - 4, n);
	}

	@Test
	void intsAreFixedPointWithImpliedDecimals() {
		D2eByteArrayOutputStream out = new D2eByteArrayOutputStream("test", 16);
		// 1500 with 3 implied decimals is 1.500, written as 1.5; -5 becomes -0.005.
		int n = out.writeAsciiReal(1500, 3);
		out.write(' ');
		n += out.writeAsciiReal(-5, 3);
		out.write(' ');
		n += out.writeAsciiReal(42);
		assertEquals("1.5 -0.005 42", written(out));
		assertEquals(out.size() - 2, n);
	}

	@Test
	void paddedLongIsReturnedNotWritten() {
		D2eByteArrayOutputStream out = new D2eByteArrayOutputStream(null);
		assertEquals("0000001234", new String(out.writeLeftPaddedAsciiLong(1234, 10, (byte) '0')));
		// A width of 5 is shorter than the 6 digits, so 123456 comes back whole and unpadded.
		assertEquals("123456", new String(out.writeLeftPaddedAsciiLong(123456, 5, (byte) ' ')));
		assertEquals(0, out.size());
	}
}
