/*
 * Checks ImagePdfWriter, which collects images as PDF pages and saves them to a file: JPEGs keep
 * their size and colour space, a palette GIF keeps its palette, and data no decoder reads is
 * refused. Images are made in memory with ImageIO. Each saved PDF is checked with
 * TestPdfs.assertOpens and the pdfinfo and pdfimages command-line tools.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selverix.d2e.test.TestPdfs;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImagePdfWriterTest {

	/**
	 * Encodes a blank image of the given size and BufferedImage type as JPEG bytes.
	 */
	private static byte[] jpeg(int width, int height, int type) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, type), "jpg", out);
		return out.toByteArray();
	}

	/** One page per JPEG, each the size of its image, with the image's colour space. */
	@Test
	void twoJpegsGiveTwoImageSizedPages() throws Exception {
		ImagePdfWriter writer = new ImagePdfWriter();
		writer.addImage(jpeg(200, 100, BufferedImage.TYPE_INT_RGB), 0);
		File grey = TestPdfs.write(jpeg(30, 40, BufferedImage.TYPE_BYTE_GRAY));
		// With TYPE_RAW the data is read as JPEG, as the frame-header message in
		// unknownImageIsRefused shows.
		writer.addImageFile(grey.getPath(), ImagePdfWriter.TYPE_RAW);
		assertEquals(2, writer.getPageCount());
		// The empty temporary file only supplies a path for saveTo to write over.
		File out = TestPdfs.write(new byte[0]);
		writer.saveTo(out.getPath());

		byte[] pdf = Files.readAllBytes(out.toPath());
		TestPdfs.assertOpens(pdf);
		// pdfinfo pads its columns with spaces, so runs of spaces are collapsed before matching
		// "Page N size".
		String info = TestPdfs.run("pdfinfo", "-f", "1", "-l", "2", out.getPath()).replaceAll(" +", " ");
		assertTrue(info.contains("Page 1 size: 200 x 100 pts") && info.contains("Page 2 size: 30 x 40 pts"), info);
		String images = TestPdfs.run("pdfimages", "-list", out.getPath());
		// (?s) lets .* cross line ends; the columns are width, height, colour, components, bits
		// and encoding, so a 200 by 100 pixel image sits on a 200 by 100 point page.
		assertTrue(images.matches("(?s).* 200 +100 +rgb +3 +8 +jpeg .* 30 +40 +gray +1 +8 +jpeg .*"), images);
	}

	/** A GIF is embedded as its decoder gives it: Flate-compressed indexes with their palette. */
	@Test
	void gifPageHoldsItsPalette() throws Exception {
		// Two bits per index and four entries; as bytes, -1 is 255, so the red, green and blue
		// arrays give the entries red, green, blue and yellow.
		IndexColorModel palette = new IndexColorModel(2, 4, new byte[] { -1, 0, 0, -1 }, new byte[] { 0, -1, 0, -1 },
				new byte[] { 0, 0, -1, 0 });
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(70, 50, BufferedImage.TYPE_BYTE_BINARY, palette), "gif", gif);
		ImagePdfWriter writer = new ImagePdfWriter();
		writer.addImage(gif.toByteArray(), 0);
		File out = TestPdfs.write(new byte[0]);
		writer.saveTo(out.getPath());

		TestPdfs.assertOpens(Files.readAllBytes(out.toPath()));
		String images = TestPdfs.run("pdfimages", "-list", out.getPath());
		// An index image with 1 component of 2 bits matches the 2-bit palette built above.
		assertTrue(images.matches("(?s).* 70 +50 +index +1 +2 +image .*"), images);
	}

	/** Data that no decoder reads is refused with the decoder's message, and no page is added. */
	@Test
	void unknownImageIsRefused() throws Exception {
		ImagePdfWriter writer = new ImagePdfWriter();
		// With type 0 the refusal names the type; with TYPE_RAW it comes from the JPEG reader.
		assertEquals("Unknown image type 0",
				assertThrows(IOException.class, () -> writer.addImage("GIF? no".getBytes(), 0)).getMessage());
		assertEquals("No JPEG frame header found",
				assertThrows(IOException.class, () -> writer.addImage("GIF? no".getBytes(), ImagePdfWriter.TYPE_RAW)).getMessage());
		// Neither refusal left a page behind.
		assertEquals(0, writer.getPageCount());
	}
}
