package com.selverix.d2e.util.compress;

/**
 * Encoded input of a bit-level decoder: a range of a byte array.
 */
public class BitReader {
	private byte[] m_data;
	private int m_offset;
	private int m_length;

	public BitReader(byte[] data, int offset, int length) {
		m_data = data;
		m_offset = offset;
		m_length = length;
	}

	/** @return a copy of the bytes of the range */
	public byte[] getBytes() {
		byte[] result = new byte[m_length];
		System.arraycopy(m_data, m_offset, result, 0, m_length);
		return result;
	}
}
