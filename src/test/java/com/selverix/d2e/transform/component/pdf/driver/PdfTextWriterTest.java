package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selverix.d2e.test.TestPdfs;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PdfTextWriterTest {

	/**
	 * Words wrap at the set width (a word longer than it is split there), a newline starts a
	 * line, and the fourth line starts the second page.
	 */
	@Test
	void textLongerThanAPageWrapsOntoTwoPages() throws Exception {
		PdfTextWriter writer = new PdfTextWriter();
		writer.setWordWrap(true);
		writer.setWrapWidth(20);
		writer.setLinesPerPage(3);
		writer.writeText("The quick brown fox jumps over\nabcdefghijklmnopqrstuvwxyz ends");
		writer.endContent();
		assertEquals(2, writer.getPageCount());
		File out = TestPdfs.write(new byte[0]);
		writer.saveTo(out.getPath());
		writer.close();

		byte[] pdf = Files.readAllBytes(out.toPath());
		TestPdfs.assertOpens(pdf);
		assertEquals(2, TestPdfs.pageCount(pdf));
		assertEquals("The quick brown fox\njumps over\nabcdefghijklmnopqrst\n\fuvwxyz ends\n\f", TestPdfs.text(pdf));
	}

	/**
	 * A word that overflows a line already holding text moves down whole, and a newline after
	 * spaces that overflow still ends its line.
	 */
	@Test
	void wrapMovesWholeWordsAndKeepsNewlines() throws Exception {
		PdfTextWriter writer = new PdfTextWriter();
		writer.setWordWrap(true);
		writer.setWrapWidth(10);
		writer.writeText("abc ");
		writer.writeText("defghijklm\nabcdefghij \nxyz");
		writer.endContent();
		File out = TestPdfs.write(new byte[0]);
		writer.saveTo(out.getPath());
		writer.close();
		assertEquals("abc\ndefghijklm\nabcdefghij\n\nxyz\n\f", TestPdfs.text(Files.readAllBytes(out.toPath())));
	}
}
