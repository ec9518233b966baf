/*
 * Runs the image filters on small inputs built here: a hand-coded Group 4 image, the same image
 * wrapped as JBIG2 segments, and JPEG and JPEG 2000 data written by ImageIO. Each decode writes to
 * a ByteArrayOutputStream that is compared with the expected samples. The last test checks that a
 * failed decode throws and leaves the input bytes in the output.
 */
package com.selverix.d2e.util.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** CCITT, DCT, JPX and JBIG2: the image filters, decoded by the JDK and the ImageIO plug-ins. */
class ImageFiltersTest {

	// Group 4 (T.6) code of an 8 x 2 image whose rows are 4 white then 4 black pixels:
	// horizontal mode 001, white 4 1011, black 4 011; then V0 1, V0 1; EOFB; fill bits.
	private static final byte[] G4_DATA = { 0x36, (byte) 0xF0, 0x01, 0x00, 0x10 };

	// the same image as PDF data: 0 bits black
	private static final byte[] ROWS = { (byte) 0xF0, (byte) 0xF0 };

	@Test
	void ccittGroup4() throws IOException {
		BitWriter out = new BitWriter(1000);
		new Group4().decompress(new BitReader(G4_DATA, 0, G4_DATA.length), out, 8, 2, 1, null);
		// Comparing the whole buffer reference with the two row bytes passes only if that buffer
		// holds exactly the written bytes.
		assertArrayEquals(ROWS, out.getBufferReference());
	}

	/** An embedded JBIG2 stream: page information, an MMR generic region of the same image, end of page. */
	@Test
	void jbig2() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(StreamFiltersTest.bytes(0, 0, 0, 0, 48, 0, 1, 0, 0, 0, 19, 0, 0, 0, 8, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		data.write(StreamFiltersTest.bytes(0, 0, 0, 1, 38, 0, 1, 0, 0, 0, 23, 0, 0, 0, 8, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
		// The region's data is G4_DATA, so the decoded page must equal ROWS, with the same bytes
		// and bit sense as the CCITT result.
		data.write(G4_DATA);
		data.write(StreamFiltersTest.bytes(0, 0, 0, 2, 49, 0, 1, 0, 0, 0, 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Jbig2Filter().decode(data.toByteArray(), out);
		assertArrayEquals(ROWS, out.toByteArray());
	}

	@Test
	void dctGivesSamples() throws IOException {
		for (int type : new int[] { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_3BYTE_BGR }) {
			// Every pixel is 0xC86432, that is red 0xC8, green 0x64 and blue 0x32; the gray image
			// stores its own converted level.
			BufferedImage image = new BufferedImage(16, 8, type);
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 16; x++)
					image.setRGB(x, y, 0xC86432);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpeg", jpeg);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DctFilter().decode(jpeg.toByteArray(), out);
			byte[] samples = out.toByteArray();
			int components = type == BufferedImage.TYPE_BYTE_GRAY ? 1 : 3;
			// The filter gives one byte per sample: 128 bytes for gray, 384 for colour.
			assertEquals(16 * 8 * components, samples.length);
			int expected = components == 1 ? image.getRaster().getSample(0, 0, 0) : 0x64;
			// The second-to-last byte is the middle sample of the last pixel, which is green 0x64
			// when samples come in R, G, B order; the delta of 3 allows for JPEG loss.
			assertEquals(expected, samples[samples.length - 2] & 0xFF, 3);
		}
	}

	@Test
	void jpxGivesSamples() throws IOException {
		BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_3BYTE_BGR);
		byte[] rgb = new byte[8 * 4 * 3];
		for (int y = 0, i = 0; y < 4; y++)
			for (int x = 0; x < 8; x++) {
				// Red grows by 0x20 per column, green by 0x40 per row, and blue is (x ^ y) * 9, so
				// x = 7, y = 3 gives 0xE0, 0xC0, 0x24.
				int c = x * 0x200000 + y * 0x4000 + (x ^ y) * 9;
				image.setRGB(x, y, c);
				rgb[i++] = (byte) (c >> 16);
				rgb[i++] = (byte) (c >> 8);
				rgb[i++] = (byte) c;
			}
		ByteArrayOutputStream jpx = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg2000", jpx);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JpxFilter().decode(jpx.toByteArray(), out);
		// Exact equality means the filter must give back every sample, in R, G, B order, with no
		// loss.
		assertArrayEquals(rgb, out.toByteArray());
	}

	@Test
	void undecodableImageIsKeptAndThrows() {
		// A JPEG start marker followed by bytes the decoder cannot read.
		byte[] encoded = StreamFiltersTest.bytes(0xFF, 0xD8, 1, 2, 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(IOException.class, () -> new DctFilter().decode(encoded, out));
		assertArrayEquals(encoded, out.toByteArray());
	}
}
