package com.selverix.d2e.util.encoding;

import java.util.Arrays;

/**
 * Maps character codes to Unicode values, and back. The table holds 256 codes and grows when a
 * higher code is set; a map for 16-bit codes (CMaps) holds all 65536 from the start.
 */
public class CharCodeMap {
	private String m_encodingName;
	private int[] m_chars;

	public CharCodeMap() {
		this(false);
	}

	/** @param wide true for 16-bit codes */
	public CharCodeMap(boolean wide) {
		m_chars = newTable(wide ? 0x10000 : 0x100);
	}

	/** Records the name of the encoding that the map holds. */
	public void loadEncoding(String encodingName) {
		m_encodingName = encodingName;
	}

	public String getEncodingName() {
		return m_encodingName;
	}

	public void setChar(char code, int value) {
		if (code >= m_chars.length) {
			int[] table = newTable(Math.min(0x10000, Math.max(code + 1, m_chars.length * 2)));
			System.arraycopy(m_chars, 0, table, 0, m_chars.length);
			m_chars = table;
		}
		m_chars[code] = value;
	}

	/** Maps the code to a sequence of characters (a ligature), kept as its first character. */
	public void setChars(char code, char[] values) {
		if (values.length > 0)
			setChar(code, values[0]);
	}

	/** @return the value of the code, or -1 if it has none */
	public int getChar(char code) {
		return code < m_chars.length ? m_chars[code] : -1;
	}

	/** @return the lowest code that maps to the value, or -1 if there is none */
	public int getCodepoint(char value) {
		for (int code = 0; code < m_chars.length; code++) {
			if (m_chars[code] == value)
				return code;
		}
		return -1;
	}

	private static int[] newTable(int size) {
		int[] table = new int[size];
		Arrays.fill(table, -1);
		return table;
	}
}
