package com.selverix.d2e.util.compress;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * JPXDecode (JPEG 2000) through the ImageIO JPEG 2000 reader: the samples interleaved, rows top
 * to bottom, one byte each, or two bytes (high byte first) for more than 8 bits.
 */
public class JpxFilter {

	public JpxFilter() {
	}

	/**
	 * Writes the decoded samples to out; data that the reader cannot decode is written unchanged
	 * and an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		BufferedImage image;
		try {
			image = CompressionFilter.readImage("jpeg2000", encoded);
		} catch (Exception e) {
			throw CompressionFilter.keepInput(encoded, out, "JPX data could not be decoded: " + e.getMessage());
		}
		Raster raster = image.getRaster();
		int width = raster.getWidth();
		int bands = raster.getNumBands();
		boolean wide = raster.getSampleModel().getSampleSize(0) > 8;
		ByteArrayOutputStream result = new ByteArrayOutputStream(width * raster.getHeight() * bands * (wide ? 2 : 1));
		int[] row = new int[width * bands];
		for (int y = 0; y < raster.getHeight(); y++) {
			raster.getPixels(raster.getMinX(), raster.getMinY() + y, width, 1, row);
			for (int i = 0; i < row.length; i++) {
				if (wide)
					result.write(row[i] >> 8);
				result.write(row[i]);
			}
		}
		result.writeTo(out);
	}
}
