package com.selverix.d2e.util;

import com.selverix.d2e.transform.component.pdf.common.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A byte buffer that writes PDF numbers and strings. Numbers are written in plain decimal, without
 * an exponent and without trailing fraction zeros; each writer returns the number of bytes written.
 */
public class D2eByteArrayOutputStream extends ByteArrayOutputStream {

	/** The name is not needed. */
	public D2eByteArrayOutputStream(String name) {
	}

	public D2eByteArrayOutputStream(String name, int size) {
		super(size);
	}

	/** Writes v rounded to at most decimals fraction digits: 1.2 with 3 gives "1.2", 5.0 gives "5". */
	public int writeAsciiReal(double v, int decimals) {
		long scaled = Math.round(Math.abs(v) * Math.pow(10, decimals));
		return writeFixed(v < 0 ? -scaled : scaled, decimals);
	}

	public int writeAsciiReal(int v) {
		return writeFixed(v, 0);
	}

	/**
	 * Writes v as a fixed-point number with decimals implied fraction digits: 1500 with 3 gives
	 * "1.5", as Matrix holds its int values multiplied by 1000.
	 */
	public int writeAsciiReal(int v, int decimals) {
		return writeFixed(v, decimals);
	}

	private int writeFixed(long v, int decimals) {
		StringBuffer digits = new StringBuffer(Long.toString(Math.abs(v)));
		while (digits.length() <= decimals)
			digits.insert(0, '0');
		int point = digits.length() - decimals;
		int end = digits.length();
		while (end > point && digits.charAt(end - 1) == '0')
			end--;
		digits.setLength(end);
		if (end > point)
			digits.insert(point, '.');
		if (v < 0)
			digits.insert(0, '-');
		int len = digits.length();
		for (int i = 0; i < len; i++)
			write(digits.charAt(i));
		return len;
	}

	/**
	 * Returns, without writing it, v in decimal right-aligned in width bytes and padded on the left
	 * with pad: (1234, 10, '0') gives "0000001234". A longer number is returned whole.
	 */
	public byte[] writeLeftPaddedAsciiLong(long v, int width, byte pad) {
		String digits = Long.toString(v);
		int padding = Math.max(0, width - digits.length());
		byte[] result = new byte[padding + digits.length()];
		for (int i = 0; i < padding; i++)
			result[i] = pad;
		for (int i = 0; i < digits.length(); i++)
			result[padding + i] = (byte) digits.charAt(i);
		return result;
	}

	/** Writes s as a PDF literal string, escaped as PdfString writes it. */
	public int writePdfString(String s) throws IOException {
		return new PdfString(s).writeTo(this);
	}
}
