package com.selverix.d2e.util.image;

import com.selverix.d2e.util.compress.CompressionFilter;
import com.selverix.d2e.util.raster.Raster;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A decoded image as a PDF image XObject holds it: its size, samples and the encoding of its
 * stored data. The samples are rows top to bottom, each padded to a whole byte.
 */
public class ImageSource {
	int m_width;
	int m_height;
	int m_bitsPerComponent;
	/** 0 bitonal, 1 indexed, 2 RGB, 4 CMYK, 5 gray */
	int m_type;
	/** the uncompressed samples, or null for data that is stored as read */
	byte[] m_rawData;
	/** the samples encoded with m_filters */
	byte[] m_compressedData;
	CompressionFilter[] m_filters;
	/** the decoded picture; null for data that is stored as read until toRaster decodes it */
	BufferedImage m_image;

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	public int getBitsPerComponent() {
		return m_bitsPerComponent;
	}

	public int getType() {
		return m_type;
	}

	public byte[] getRawData() {
		return m_rawData;
	}

	public byte[] getCompressedData() {
		return m_compressedData;
	}

	public CompressionFilter[] getFilters() {
		return m_filters;
	}

	/** @return the alpha channel of the picture, or null if it has none */
	public Object getMask() {
		return m_image == null ? null : m_image.getAlphaRaster();
	}

	/** @return the picture as a 1-bit raster, dark pixels painted */
	public Raster toRaster() throws IOException {
		if (m_image == null)
			m_image = ImageIO.read(new ByteArrayInputStream(m_compressedData));
		return new Raster(m_image);
	}
}
