package com.selverix.d2e.util.compress;

/**
 * CCITT fax encoding (Group 3 or Group 4) of bitonal image data.
 */
public class CcittFilter extends CompressionFilter {
	private boolean m_encodedByteAlign;

	/**
	 * @param type GROUP31D_COMPRESSION, GROUP32D_COMPRESSION or GROUP4_COMPRESSION
	 * @param encodedByteAlign true if each encoded row starts on a byte boundary
	 */
	public CcittFilter(CompressionType type, boolean encodedByteAlign) {
		super(type);
		m_encodedByteAlign = encodedByteAlign;
	}

	public boolean isEncodedByteAlign() {
		return m_encodedByteAlign;
	}
}
