/*
 * Decodes short samples with the LZW, RunLength, ASCII85 and ASCIIHex filters, plus one LZW strip
 * from a TIFF that ImageIO writes. The bytes helper, also used by ImageFiltersTest, turns ints
 * into bytes. firstStrip walks the first TIFF directory to cut out the compressed strip. The last
 * test checks that a bad character makes the filter throw while the output holds the unchanged
 * input.
 */
package com.selverix.d2e.util.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/** LZW, RunLength, ASCII85 and ASCIIHex. */
class StreamFiltersTest {

	/**
	 * Each int is cast to byte, keeping its low 8 bits, so values such as 0xFF or 254 can be
	 * written without casts.
	 */
	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	@Test
	void lzwSample() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LzwFilter().decode(bytes(0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, 0x85, 0x01), out);
		assertArrayEquals(bytes(45, 45, 45, 45, 45, 65, 45, 45, 45, 66), out.toByteArray());
	}

	/** TIFF LZW codes grow early, as EarlyChange 1 has it; enough data to reach 12-bit codes. */
	@Test
	void lzwCodesGrowTo12Bits() throws IOException {
		int w = 64, h = 128;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) ((i * 31) ^ (i >> 5) * 7);
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(tiff);
		writer.setOutput(ios);
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("LZW");
		// With tiling off the image is stored in strips; comparing against all pixels holds only
		// if every row lands in the first strip.
		param.setTilingMode(ImageWriteParam.MODE_DISABLED);
		writer.write(null, new IIOImage(image, null, null), param);
		ios.close();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new LzwFilter().decode(firstStrip(tiff.toByteArray()), out);
		assertArrayEquals(pixels, out.toByteArray());
	}

	@Test
	void runLengthSample() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Length byte 2 copies the next 3 bytes, 254 repeats 'x' 257 - 254 = 3 times, and 128 ends
		// the data, so the trailing 'z' is ignored.
		new RunLengthFilter().decode(bytes(2, 'a', 'b', 'c', 254, 'x', 128, 'z'), out);
		assertArrayEquals("abcxxx".getBytes(), out.toByteArray());
	}

	@Test
	void ascii85Sample() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Spaces and newlines are skipped, z stands for four zero bytes, and the final group of
		// four characters yields three bytes.
		new Ascii85Filter().decode("<~87cURD]p8I z\n:ddb~>".getBytes(), out);
		assertArrayEquals("Hello!!!\0\0\0\0PDF".getBytes(), out.toByteArray());
	}

	@Test
	void asciiHexSample() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Whitespace is skipped and case does not matter; the odd digit 7 before > is read as 0x70
		// ('p'), and the 41 after > is ignored.
		new AsciiHexFilter().decode("48 65\n6C6c6F7>41".getBytes(), out);
		assertArrayEquals("Hellop".getBytes(), out.toByteArray());
	}

	@Test
	void badCharacterKeepsInputAndThrows() {
		byte[] encoded = "48 6G>".getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(IOException.class, () -> new AsciiHexFilter().decode(encoded, out));
		// On failure the output holds the input exactly as given, not the bytes decoded before G.
		assertArrayEquals(encoded, out.toByteArray());
	}

	/** @return the data of the first strip of a TIFF file */
	static byte[] firstStrip(byte[] tiff) {
		// The byte order comes from the header, where II means little-endian and anything else is
		// read as big-endian; the first directory's offset sits at byte 4.
		ByteBuffer bb = ByteBuffer.wrap(tiff).order(tiff[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int ifd = bb.getInt(4);
		int offset = 0, length = 0;
		for (int i = 0; i < bb.getShort(ifd); i++) {
			// Entries follow the 2-byte count at 12 bytes each, with the tag at 0, the type at 2
			// and the value at 8.
			int entry = ifd + 2 + 12 * i;
			int tag = bb.getShort(entry) & 0xFFFF;
			// Type 3 (SHORT) values sit in the first 16 bits of the value field; other types are
			// read as a 32-bit int.
			int value = bb.getShort(entry + 2) == 3 ? bb.getShort(entry + 8) & 0xFFFF : bb.getInt(entry + 8);
			// Tags 273 and 279 are StripOffsets and StripByteCounts; if either is missing its
			// value stays 0 and the copy may be empty.
			if (tag == 273)
				offset = value;
			else if (tag == 279)
				length = value;
		}
		return Arrays.copyOfRange(tiff, offset, offset + length);
	}
}
