package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selverix.d2e.io.D2ESeekableByteArrayInputStream;
import com.selverix.d2e.test.TestPdfs;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.driver.reader.BookmarkNode;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** The read-only reader as FontExtractor drives it, on each form a PDF's cross-reference takes. */
class PdfDocumentReaderTest {

	static PdfDocumentReader load(byte[] pdf, String... passwords) throws Exception {
		PdfDocumentReader reader = new PdfDocumentReader(new D2ESeekableByteArrayInputStream(pdf));
		if (passwords.length > 0) {
			reader.setUserPassword(passwords[0]);
			reader.setOwnerPassword(passwords[1]);
		}
		reader.loadDocument();
		return reader;
	}

	private static String text(PdfDocumentReader reader, Object page) throws Exception {
		PdfStream content = (PdfStream) reader.resolve(((PdfDictionary) page).get(PdfName.CONTENTS));
		PdfParserUtilities.decodeFilters(content);
		return new String(content.getByteArray(), StandardCharsets.ISO_8859_1).replaceAll(".*\\((.*)\\).*", "$1");
	}

	/** An incremental update that replaces the second page's content (object 8), small enough to leave the old startxref near the end. */
	static byte[] update(byte[] pdf) {
		String s = new String(pdf, StandardCharsets.ISO_8859_1);
		String content = "BT /F1 24 Tf 72 700 Td (Changed) Tj ET";
		String obj = "8 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n";
		String prev = s.replaceAll("(?s).*startxref\n(\\d+).*", "$1");
		return (s + obj + "xref\n0 1\n0000000000 65535 f \n8 1\n" + String.format("%010d 00000 n \n", s.length())
				+ "trailer\n<< /Size 11 /Root 1 0 R /Prev " + prev + " >>\nstartxref\n" + (s.length() + obj.length()) + "\n%%EOF\n")
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void loadsClassicStreamLinearizedAndUpdatedFiles() throws Exception {
		byte[] pdf = TestPdfs.pages(false, "One", "Two", "Three");
		byte[][] forms = { pdf, TestPdfs.qpdf(pdf, "--object-streams=generate"), TestPdfs.qpdf(pdf, "--linearize"), update(pdf) };
		for (int f = 0; f < forms.length; f++) {
			PdfDocumentReader reader = load(forms[f]);
			assertEquals(3, reader.getPageCount());
			assertFalse(reader.isEncrypted());
			StringBuilder texts = new StringBuilder();
			for (Iterator pages = reader.getPagesIterator(); pages.hasNext();)
				texts.append(text(reader, pages.next())).append(' ');
			assertEquals(f == 3 ? "One Changed Three " : "One Two Three ", texts.toString(), "form " + f);
			Iterator last = reader.getPageIterator(-1);
			assertTrue(last.hasNext());
			assertEquals("Three", text(reader, last.next()));
		}
	}

	/** 128-bit RC4 with object streams: both passwords open it and the packed strings read clear. */
	@Test
	void opensEncryptedFileWithPasswords() throws Exception {
		byte[] pdf = TestPdfs.qpdf(TestPdfs.pages(true, "One", "Two"), "--allow-weak-crypto", "--object-streams=generate",
				"--encrypt", "user", "owner", "128", "--");
		PdfDocumentReader reader = load(pdf, "user", "owner");
		assertTrue(reader.isEncrypted());
		Iterator pages = reader.getPagesIterator();
		assertTrue(pages.hasNext());
		assertEquals("One", text(reader, pages.next()));
		PdfDictionary first = reader.getOutlines().getFirstChild().getDictionary();
		assertEquals("One", reader.resolve(first.get(PdfName.TITLE)).toString());

		PdfParseException e = assertThrows(PdfParseException.class, () -> load(pdf, "wrong", "owner"));
		assertEquals("Incorrect passwords supplied.", e.getMessage());
	}

	/** Two pages, a Dests name tree (an array value and a dictionary value) and two outline items naming them. */
	static byte[] namedDestinations() {
		return TestPdfs.assemble(Arrays.asList(
				"<< /Type /Catalog /Pages 2 0 R /Outlines 6 0 R /Names << /Dests 5 0 R >> >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
				"<< /Names [(One) [3 0 R /Fit] (Two) << /D [4 0 R /XYZ 0 792 0] >>] >>",
				"<< /Type /Outlines /First 7 0 R /Last 8 0 R /Count 2 >>",
				"<< /Title (Second) /Parent 6 0 R /Dest (Two) /Next 8 0 R >>",
				"<< /Title (First) /Parent 6 0 R /Prev 7 0 R /A << /S /GoTo /D (One) >> >>"), "");
	}

	/** Outline items and the Dests name tree, whose values are arrays or dictionaries holding D. */
	@Test
	void outlinesAndNamedDestinations() throws Exception {
		PdfDocumentReader reader = load(namedDestinations());

		BookmarkNode root = reader.getOutlines();
		BookmarkNode second = root.getFirstChild();
		assertEquals("Second", reader.resolve(second.getDictionary().get(PdfName.TITLE)).toString());
		assertEquals("First", reader.resolve(second.getNext().getDictionary().get(PdfName.TITLE)).toString());
		assertNull(second.getNext().getNext());
		assertNotNull(root.buildBookmark(reader));

		PdfArray two = reader.getNamedDestination("Two");
		assertEquals(4, ((IndirectReference) two.get(0)).getNumber());
		assertEquals(2, reader.getPageNumber(4));
		assertEquals(PdfName.FIT, reader.getNamedDestination("One").get(1));
		assertNull(reader.getNamedDestination("Three"));
	}

	/**
	 * A hybrid file: the table leaves out the content (object 5), which only the XRefStm stream
	 * lists; with leading bytes before the header, all its offsets count from the header.
	 */
	static byte[] hybrid(String leading) {
		String content = "BT /F1 24 Tf 72 700 Td (Hybrid) Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.5\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int stm = pdf.length();
		pdf.append("6 0 obj\n<< /Type /XRef /Size 7 /W [1 4 1] /Index [5 1] /Length 6 >>\nstream\n\u0001\u0000\u0000")
				.append((char) (offsets[4] >> 8)).append((char) (offsets[4] & 0xFF)).append("\u0000\nendstream\nendobj\n");
		int xref = pdf.length();
		pdf.append("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < 4; i++)
			pdf.append(String.format("%010d 00000 n \n", offsets[i]));
		pdf.append("trailer\n<< /Size 7 /Root 1 0 R /XRefStm " + stm + " >>\nstartxref\n" + xref + "\n%%EOF\n");
		return (leading + pdf).getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void readsObjectsListedInTheXrefStmOfAHybridFile() throws Exception {
		for (String leading : new String[] { "", "Bytes before the header\n" }) {
			PdfDocumentReader reader = load(hybrid(leading));
			Iterator pages = reader.getPagesIterator();
			assertTrue(pages.hasNext());
			assertEquals("Hybrid", text(reader, pages.next()), leading);
		}
	}
}
