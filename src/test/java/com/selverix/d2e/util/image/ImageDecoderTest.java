/*
 * Checks that ImageDecoder.detect turns a PNG of a black and white image into an InvertibleImage
 * with packed rows and matching zlib-compressed data, and that it returns null for bytes that are
 * no image.
 */
package com.selverix.d2e.util.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageDecoderTest {

	static byte[] write(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	@Test
	void blackAndWhiteImageIsAPackedFlateMaskAndOtherDataIsNoImage() throws Exception {
		// A binary image starts all black; only pixel 0 of row 0 and pixel 9 of row 1 are set to
		// white.
		BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_BYTE_BINARY);
		image.setRGB(0, 0, 0xFFFFFF);
		image.setRGB(9, 1, 0xFFFFFF);
		ImageDecoder decoder = ImageDecoder.detect(new ByteArrayInputStream(write(image, "png")));
		InvertibleImage source = (InvertibleImage) decoder.getImage();
		assertEquals(0, source.getType());
		assertTrue(source.isInverted());
		// Ten pixels pack into two bytes per row, first pixel in the high bit: pixel 0 gives 0x80,
		// and pixel 9, the second bit of byte two, gives 0x40, so set bits are the white pixels.
		byte[] rows = { (byte) 0x80, 0, 0, 0x40 };
		assertArrayEquals(rows, source.getRawData());
		assertArrayEquals(rows, new InflaterInputStream(new ByteArrayInputStream(source.getCompressedData())).readAllBytes());

		assertNull(ImageDecoder.detect(new ByteArrayInputStream("%PDF-1.4".getBytes())));
	}
}
