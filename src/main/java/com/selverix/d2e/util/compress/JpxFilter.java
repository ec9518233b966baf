package com.selverix.d2e.util.compress;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * JPXDecode (JPEG 2000) through the ImageIO JPEG 2000 reader: the samples interleaved, rows top
 * to bottom, one byte each, or two bytes (high byte first) for more than 8 bits.
 */
public class JpxFilter {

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
		out.write(CompressionFilter.toSamples(image.getRaster()));
	}
}
