package com.selverix.d2e.util.color;

import java.awt.image.IndexColorModel;

/**
 * The colour table of an indexed image, 3 bytes (red, green, blue) an entry.
 */
public class ColorPalette {
	IndexColorModel m_model;

	public ColorPalette(IndexColorModel model) {
		m_model = model;
	}

	public int getColorCount() {
		return m_model.getMapSize();
	}

	public byte[] getColorTable() {
		int count = getColorCount();
		byte[] table = new byte[count * 3];
		for (int i = 0; i < count; i++) {
			table[i * 3] = (byte) m_model.getRed(i);
			table[i * 3 + 1] = (byte) m_model.getGreen(i);
			table[i * 3 + 2] = (byte) m_model.getBlue(i);
		}
		return table;
	}

	/** @return the fully transparent entry, or -1 if there is none */
	public int getTransparentIndex() {
		return m_model.getTransparentPixel();
	}
}
