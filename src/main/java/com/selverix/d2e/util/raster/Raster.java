package com.selverix.d2e.util.raster;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * A 1-bit raster: rows top to bottom, 8 pixels a byte with the first pixel in the high bit, each
 * row padded to a whole byte. A 0 bit is painted, a 1 bit is left clear.
 */
public class Raster {
	/** The layout described above, as drawn in-line with /ImageMask true. */
	public static final int DATA_FORMAT = 1;

	int m_width;
	int m_height;
	byte[] m_data;

	/**
	 * Makes the raster from any image: dark pixels are painted, light and transparent ones clear.
	 */
	public Raster(BufferedImage image) {
		m_width = image.getWidth();
		m_height = image.getHeight();
		BufferedImage bits = new BufferedImage(m_width, m_height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = bits.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, m_width, m_height);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		m_data = ((DataBufferByte) bits.getRaster().getDataBuffer()).getData();
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	/** @param format DATA_FORMAT, the only layout there is */
	public byte[] getData(int format) {
		return m_data;
	}
}
