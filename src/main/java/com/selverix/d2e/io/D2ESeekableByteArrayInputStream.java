/*
 * Reads and seeks within a byte array that is held by reference, not copied, with a position kept
 * between 0 and the array length.
 */
package com.selverix.d2e.io;

import java.io.IOException;

/**
 * A seekable stream over a whole byte array.
 */
public class D2ESeekableByteArrayInputStream extends D2EInputStream {

	private byte[] m_data;

	private int m_pos = 0;

	public D2ESeekableByteArrayInputStream(byte[] data) {
		m_data = data;
	}

	public long getLength() {
		return m_data.length;
	}

	public void seekTo(long offset) throws IOException {
		if (offset < 0)
			throw new IOException("Negative seek offset " + offset);
		// An offset past the end clamps to the length, so the next read returns -1 instead of
		// failing.
		m_pos = (int) Math.min(offset, m_data.length);
	}

	public long getCurrentOffset() {
		return m_pos;
	}

	public String getLocationName() {
		return "memory";
	}

	public int read() {
		// The & 0xff mask maps signed bytes to 0..255, so only the end returns -1.
		return m_pos < m_data.length ? m_data[m_pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		if (m_pos >= m_data.length)
			return -1;
		int n = Math.min(len, m_data.length - m_pos);
		System.arraycopy(m_data, m_pos, b, off, n);
		m_pos += n;
		return n;
	}
}
