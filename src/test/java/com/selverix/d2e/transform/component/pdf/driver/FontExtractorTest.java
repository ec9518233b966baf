/*
 * Checks that FontExtractor.extractFonts reads a PDF from disk and writes each embedded font
 * program and JPEG image found on its page into a directory, one file per object. The test builds
 * a one-page PDF in memory and runs the extractor on a temporary copy. It then compares the sorted
 * file listing, and each file's bytes, with what the PDF's streams hold.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selverix.d2e.test.TestPdfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FontExtractorTest {

	/** A page using two subsets of one Type 1 font, a CFF and a TrueType font, a standard font and two JPEGs of one size. */
	@Test
	void writesEmbeddedFontsAndJpegs() throws Exception {
		// Objects are numbered from 1 in list order, so 4 0 R is the fourth string; the Helvetica
		// font at object 13 has no descriptor or font file, and the listing below holds no file
		// for it.
		byte[] pdf = TestPdfs.assemble(Arrays.asList(
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R /F2 7 0 R /F3 10 0 R /F4 13 0 R /F5 15 0 R >>"
						+ " /XObject << /Im1 14 0 R /Im2 18 0 R >> >> >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /ABCDEF+Demo /FontDescriptor 5 0 R >>",
				"<< /Type /FontDescriptor /FontName /ABCDEF+Demo /FontFile 6 0 R >>",
				"<< /Length 10 /Length1 5 /Length2 3 /Length3 2 >>\nstream\nclearbinzz\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Compact /FontDescriptor 8 0 R >>",
				"<< /Type /FontDescriptor /FontName /Compact /FontFile3 9 0 R >>",
				"<< /Length 4 /Subtype /Type1C >>\nstream\nCFF!\nendstream",
				"<< /Type /Font /Subtype /TrueType /BaseFont /Tt /FontDescriptor 11 0 R >>",
				"<< /Type /FontDescriptor /FontName /Tt /FontFile2 12 0 R >>",
				"<< /Length 6 /Length1 6 >>\nstream\nttfont\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /XObject /Subtype /Image /Width 2 /Height 3 /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /DCTDecode /Length 4 >>\n"
						+ "stream\nJPEG\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /GHIJKL+Demo /FontDescriptor 16 0 R >>",
				"<< /Type /FontDescriptor /FontName /GHIJKL+Demo /FontFile 17 0 R >>",
				"<< /Length 10 /Length1 5 /Length2 3 /Length3 2 >>\nstream\nCLEARBINZZ\nendstream",
				"<< /Type /XObject /Subtype /Image /Width 2 /Height 3 /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /DCTDecode /Length 4 >>\n"
						+ "stream\nJPG2\nendstream"), "");
		Path dir = Files.createTempDirectory("fonts");
		// Java deletes files registered with deleteOnExit in reverse order of registration, so the
		// six files registered later in read go first and the directory is empty when its own turn
		// comes.
		dir.toFile().deleteOnExit();
		// The arguments are the input path, the output directory and the /I flag; the listing
		// below expects the JPEGs beside the fonts.
		FontExtractor.extractFonts(new String[] { TestPdfs.write(pdf).getPath(), dir.toString(), "/I" });

		String[] files = dir.toFile().list();
		Arrays.sort(files);
		// Subset prefixes move into the file name, so the two Demo subsets get separate files; the
		// two JPEGs of equal size are told apart by object number (14 and 18).
		assertArrayEquals(new String[] { "Compact.cff", "Demo (subset ABCDEF).pfb", "Demo (subset GHIJKL).pfb", "Page 1 object 14 2x3.jpg",
				"Page 1 object 18 2x3.jpg", "Tt.ttf" }, files);
		// The FontFile stream "clearbinzz" is split by Length1, Length2 and Length3 into "clear",
		// "bin" and "zz"; each piece gets a six-byte header carrying its segment type (1, 2, 1)
		// and its length as four little-endian bytes, and a two-byte header with type 3 closes the
		// file.
		assertArrayEquals(new byte[] { -128, 1, 5, 0, 0, 0, 'c', 'l', 'e', 'a', 'r', -128, 2, 3, 0, 0, 0, 'b', 'i', 'n', -128, 1, 2, 0, 0, 0,
				'z', 'z', -128, 3 }, read(dir, "Demo (subset ABCDEF).pfb"));
		// Byte 6 is the first data byte after the first header, so the upper-case C shows that the
		// second subset's own stream was written.
		assertEquals('C', read(dir, "Demo (subset GHIJKL).pfb")[6]);
		assertArrayEquals("CFF!".getBytes(), read(dir, "Compact.cff"));
		assertArrayEquals("ttfont".getBytes(), read(dir, "Tt.ttf"));
		assertArrayEquals("JPEG".getBytes(), read(dir, "Page 1 object 14 2x3.jpg"));
		assertArrayEquals("JPG2".getBytes(), read(dir, "Page 1 object 18 2x3.jpg"));
	}

	/**
	 * Reads one output file and marks it for deletion at exit.
	 */
	private static byte[] read(Path dir, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		f.deleteOnExit();
		return Files.readAllBytes(f.toPath());
	}
}
