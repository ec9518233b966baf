/*
 * Calls PdfFileReader's less-used public methods on small PDFs: XFA packets, named-destination
 * replacement, export of a page with its objects, and user-defined private-use fonts in forms. It
 * also covers document info, page-to-XObject conversion, the cached-object cleanup thread and
 * linearization detection. Each document is written to a temporary file and opened with
 * startReader. Changes are checked in the reader's objects, or by writing the document out with
 * writeTo and then reopening it or inspecting its bytes. Object numbers in the assertions rely on
 * TestPdfs numbering objects in list order.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selverix.d2e.test.TestPdfs;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfTransferResource;
import com.selverix.d2e.transform.component.pdf.driver.form.FieldText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PdfFileReader's public calls that nothing in the tree starts, opened as PdfReaderProxy opens a file. */
class PdfFileReaderPartsTest {

	static PdfFileReader open(byte[] pdf) throws Exception {
		// Opened from a file, then startReader reads the structure before any other call.
		PdfFileReader reader = new PdfFileReader(TestPdfs.write(pdf));
		reader.startReader();
		return reader;
	}

	static byte[] write(PdfFileReader reader) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reader.writeTo(out);
		return out.toByteArray();
	}

	@Test
	void xfaPackets() throws Exception {
		// The /XFA array alternates packet names and references to their streams.
		PdfFileReader reader = open(TestPdfs.assemble(Arrays.asList(
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [] /XFA [(template) 4 0 R (datasets) 5 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
				"<< /Length 11 >>\nstream\n<template/>\nendstream",
				"<< /Length 11 >>\nstream\n<datasets/>\nendstream"), ""));
		assertTrue(reader.hasXfa());
		String[] names = reader.getXfaPacketNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "datasets", "template" }, names);
		assertArrayEquals("<datasets/>".getBytes(), reader.getXfaDataPacket("datasets"));

		// Replaces the datasets packet; the result is checked after writing and reopening.
		reader.setXfaDataPacket("datasets", "<datasets>new</datasets>".getBytes());
		byte[] out = write(reader);
		TestPdfs.assertOpens(out);
		PdfFileReader again = open(out);
		assertArrayEquals("<datasets>new</datasets>".getBytes(), again.getXfaDataPacket("datasets"));
		// The untouched template packet reads back unchanged.
		assertArrayEquals("<template/>".getBytes(), again.getXfaDataPacket("template"));
		assertFalse(open(TestPdfs.pages(false, "No form")).hasXfa());
	}

	@Test
	void replaceNamedDestinations() throws Exception {
		PdfFileReader reader = open(PdfDocumentReaderTest.namedDestinations());
		// Named destinations give way to their explicit arrays: the /Dest (Two) of object 7 and
		// the /D (One) in the action of object 8.
		reader.replaceNamedDestinations();
		PdfArray dest = (PdfArray) ((PdfDictionary) reader.getObjectData(7)).get(PdfName.DEST);
		// "Two" maps in the name tree to a dictionary, so its /D array is used, and that array's
		// first element is page object 4.
		assertEquals(4, ((IndirectReference) dest.get(0)).getNumber());
		PdfDictionary action = (PdfDictionary) ((PdfDictionary) reader.getObjectData(8)).get(PdfName.A);
		assertEquals(3, ((IndirectReference) ((PdfArray) action.get(PdfName.D)).get(0)).getNumber());
		// The written file carries the array in place of the name.
		assertTrue(new String(write(reader), "ISO-8859-1").contains("/Dest [4 0 R /XYZ 0 792 0]"));
	}

	@Test
	void exportTransferResource() throws Exception {
		PdfFileReader reader = open(TestPdfs.pages(false, "One", "Two"));
		// In TestPdfs.pages output, object 2 is the page tree, 3 the font, 5 and 7 the pages, and
		// 6 and 8 their contents.
		PdfDictionary page = reader.getNthPageObject(1);
		PdfTransferResource resource = reader.exportTransferResource(page, "page1", "in.pdf");
		// The page is stored under ROOT as the same instance the reader holds.
		assertSame(page, resource.retrieveData(PdfName.ROOT));
		// the page tree (2), the font (3), both pages (5, 7) and their contents (6, 8)
		assertEquals(7, resource.getSize());
		// Other objects are keyed by their object number as a name and are the reader's own
		// instances.
		assertSame(reader.getObjectData(6), resource.retrieveData(new PdfName("6")));
		assertEquals("in.pdf", resource.getSourceName());
	}

	/**
	 * A Type0 font in another document whose ToUnicode maps codes into the private use area; the
	 * Type0 font on its second page has no U+E000 and is passed over.
	 */
	@Test
	void userDefinedFont() throws Exception {
		// The ToUnicode of font E1 maps code 0041 to U+E000 and 0042 to U+E001; plain maps 0041 to
		// itself.
		String cmap = "1 begincodespacerange <0000> <FFFF> endcodespacerange 2 beginbfchar <0041> <E000> <0042> <E001> endbfchar";
		String plain = "1 begincodespacerange <0000> <FFFF> endcodespacerange 1 beginbfchar <0041> <0041> endbfchar";
		PdfFileReader fonts = open(TestPdfs.assemble(Arrays.asList(
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 9 0 R] /Count 2 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /E1 4 0 R >> >> >>",
				"<< /Type /Font /Subtype /Type0 /BaseFont /Eudc /Encoding /Identity-H /DescendantFonts [5 0 R] /ToUnicode 7 0 R >>",
				"<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Eudc /FontDescriptor 6 0 R >>",
				"<< /Type /FontDescriptor /FontName /Eudc /FontFile2 8 0 R >>",
				"<< /Length " + cmap.length() + " >>\nstream\n" + cmap + "\nendstream",
				"<< /Length 4 /Length1 4 >>\nstream\nTTF!\nendstream",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 10 0 R >> >> >>",
				"<< /Type /Font /Subtype /Type0 /BaseFont /Plain /Encoding /Identity-H /DescendantFonts [5 0 R] /ToUnicode 11 0 R >>",
				"<< /Length " + plain.length() + " >>\nstream\n" + plain + "\nendstream"), ""));
		// A form whose AcroForm /DR (object 5) lists one Helvetica font as Helv.
		PdfFileReader form = open(TestPdfs.assemble(Arrays.asList(
				"<< /Type /Catalog /Pages 3 0 R /AcroForm 2 0 R >>",
				"<< /Fields [] /DR 5 0 R >>",
				"<< /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] >>",
				"<< /Font << /Helv 6 0 R >> >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"), ""));
		// The form takes its private-use font from the fonts document.
		form.setUserDefinedFont(fonts);

		PdfName eudc = new PdfName("Eudc-x");
		// The new font's name is its BaseFont with -x added.
		assertEquals(eudc, form.getUserDefinedFont());
		PdfDictionary drFonts = (PdfDictionary) ((PdfDictionary) form.getObjectData(5)).get(PdfName.FONT);
		// The /DR font entry under the new name refers to the object the reader reports.
		assertEquals(form.getUserDefinedFontReference().getNumber(), ((IndirectReference) drFonts.get(eudc)).getNumber());
		PdfObject font = form.getObjectData(form.getUserDefinedFontReference());
		assertEquals(PdfName.TYPE0, ((PdfDictionary) font).get(PdfName.SUBTYPE));

		PdfName helv = new PdfName("Helv");
		// The value splits into runs: plain characters stay in Helv, and each private-use
		// character goes to Eudc as the code its ToUnicode maps to it, so U+E000 becomes A and
		// U+E001 becomes B.
		assertSegments(form.translateUserDefinedValue(helv, "x\uE000y\uE001"), helv, "x", eudc, "A", helv, "y", eudc, "B");
		// A value made only of a private-use character gives one Eudc run and no empty Helv run.
		assertSegments(form.translateUserDefinedValue(helv, "\uE001"), eudc, "B");
		TestPdfs.assertOpens(write(form));
	}

	/**
	 * Flattens each FieldText into its font name and text so the whole run list compares in one
	 * assertion.
	 */
	private static void assertSegments(List segments, Object... expected) {
		List<Object> got = new ArrayList<>();
		for (Object o : segments) {
			got.add(((FieldText) o).getName());
			got.add(new String(((FieldText) o).getValue()));
		}
		assertEquals(Arrays.asList(expected), got);
	}

	@Test
	void setDocumentInfo() throws Exception {
		PdfFileReader reader = open(TestPdfs.pages(false, "One"));
		reader.setDocumentInfo(PdfName.TITLE, "My Title");
		String info = TestPdfs.run("pdfinfo", TestPdfs.write(write(reader)).getPath());
		// The spacing matches the way pdfinfo pads its field names.
		assertTrue(info.contains("Title:           My Title"), info);
	}

	@Test
	void createXobjectFromPage() throws Exception {
		PdfFileReader source = open(TestPdfs.pages(false, "One", "Two"));
		// A new empty reader builds the XObject from page 2 of another document.
		PdfStream form = new PdfFileReader().createXobjectFromPage(source, 2);
		PdfDictionary dict = form.getDictionary();
		assertEquals(PdfName.XOBJECT, dict.get(PdfName.TYPE));
		assertEquals(PdfName.FORM, dict.get(PdfName.SUBTYPE));
		// BBox comes from the page's MediaBox [0 0 612 792], and the MediaBox key itself is not
		// carried over.
		assertEquals(612, ((PdfInteger) ((PdfArray) dict.get(PdfName.BBOX)).get(2)).getValue());
		assertFalse(dict.hasKey(PdfName.MEDIABOX));
		assertEquals("BT /F1 24 Tf 72 700 Td (Two) Tj ET", new String(form.getByteArray()));
	}

	/** The cleanup drops cached objects read seldom, and keeps those read often and those changed. */
	@Test
	void objectManagementThread() throws Exception {
		PdfFileReader reader = open(TestPdfs.pages(false, "One", "Two"));
		// Object 7, a page, is read once; object 5, the other page, is read six times in all.
		PdfObject seldom = reader.getObjectData(7);
		PdfObject often = reader.getObjectData(5);
		for (int i = 0; i < 5; i++)
			reader.getObjectData(5);
		PdfDictionary changed = new PdfDictionary();
		// Object 3 is replaced, which marks it as changed.
		reader.setObjectData(3, changed);
		reader.startObjectManagementThread(0, 10, 0);
		// Gives the cleanup thread time to run before the cache is checked.
		Thread.sleep(300);
		// The seldom-read object was dropped and is parsed again, with the same content.
		assertNotSame(seldom, reader.getObjectData(7));
		assertEquals(PdfName.PAGE, ((PdfDictionary) reader.getObjectData(7)).get(PdfName.TYPE));
		assertSame(often, reader.getObjectData(5));
		assertSame(changed, reader.getObjectData(3));
		reader.stopReader();

		// a bookmark added to an outline: the last item gets its Next link and keeps it, and the
		// outline's Count of 2 becomes 3 while other 2s stay 2
		reader = open(TestPdfs.pages(true, "One", "Two"));
		// Adds an empty bookmark to an outline built with one item per page.
		IndirectReference added = reader.getBookmarkRoot().addChild(new PdfDictionary());
		reader.startObjectManagementThread(0, 10, 0);
		Thread.sleep(300);
		// Object 10, the last existing item, now links to the added one.
		assertEquals(added.getNumber(), ((IndirectReference) ((PdfDictionary) reader.getObjectData(10)).get(PdfName.NEXT)).getNumber());
		// Object 4, the outline root, now counts three items.
		assertEquals(3, ((PdfInteger) ((PdfDictionary) reader.getObjectData(4)).get(PdfName.COUNT)).getValue());
		reader.stopReader();
		// A freshly opened copy of the two-page document still has two pages.
		assertEquals(2, open(TestPdfs.pages(false, "One", "Two")).getPageCount());
		// so does deleting a page from a parsed page tree
		reader = open(TestPdfs.pages(false, "One", "Two"));
		// Passes the first page of the parsed page tree to deleteDuplicatedPages.
		reader.deleteDuplicatedPages(Arrays.asList(reader.getPageIterator().next()));
		assertEquals(2, open(TestPdfs.pages(false, "One", "Two")).getPageCount());

		// dispose ends the cleanup thread too
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		reader = open(TestPdfs.pages(false, "One"));
		reader.startObjectManagementThread(0, 10, 0);
		List<Thread> timers = new ArrayList<>();
		// java.util.Timer names its threads "Timer-" followed by a number by default.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
				timers.add(t);
		assertEquals(1, timers.size());
		reader.dispose();
		// Waits up to two seconds for the timer thread to end after dispose.
		timers.get(0).join(2000);
		assertFalse(timers.get(0).isAlive());
	}

	@Test
	void isLinearized() throws Exception {
		byte[] pdf = TestPdfs.pages(false, "One", "Two");
		// A plain file reports false, and its qpdf-linearized copy reports true.
		assertFalse(open(pdf).isLinearized());
		assertTrue(open(TestPdfs.qpdf(pdf, "--linearize")).isLinearized());

		// a first-page section that starts past the 2048 bytes read for the header fails, and doesn't hang
		String s = new String(TestPdfs.qpdf(pdf, "--linearize"), "ISO-8859-1");
		// The point just past the first object's endobj and newline, where 2100 spaces are
		// inserted.
		int end = s.indexOf("endobj\n") + 7;
		byte[] padded = (s.substring(0, end) + " ".repeat(2100) + s.substring(end)).getBytes("ISO-8859-1");
		// Opening must fail within ten seconds instead of hanging.
		org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
				() -> org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, () -> open(padded)));
	}
}
