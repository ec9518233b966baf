package com.selverix.d2e.util.compress.parm;

/**
 * CCITT parameters: the width of the image in pixels.
 */
public class CcittCompressionParm {
	private int m_columns;

	public CcittCompressionParm(int columns) {
		m_columns = columns;
	}

	public int getColumns() {
		return m_columns;
	}
}
