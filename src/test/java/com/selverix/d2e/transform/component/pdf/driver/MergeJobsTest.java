/*
 * Exercises PdfFileReader's merge calls the way PdfReaderProxy uses them: progressive merging to a
 * file or stream, in-memory merging written at once, duplicate removal, single-page copy, opening
 * and inspecting, and the licence checks. Test PDFs come from TestPdfs as generated pages with
 * optional bookmarks, qpdf conversions or hand-assembled objects. Results are checked by opening
 * them, extracting page text and searching the raw bytes read as ISO-8859-1. The progressive tests
 * keep a fixed call order: writeProgressivelyTo first, then appendFile and writeProgressively for
 * each input, then writeProgressivelyFinish.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static com.selverix.d2e.test.TestPdfs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selverix.d2e.api.pdf.PdfReaderProxy;
import com.selverix.d2e.examples.pdfapi.PdfMerge;
import com.selverix.d2e.io.D2ESeekableByteArrayInputStream;
import com.selverix.d2e.transform.component.pdf.common.PdfName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The merge jobs, run on PdfFileReader as PdfReaderProxy runs them (behind the licence check); the demo main is in EncryptionTest. */
class MergeJobsTest {

	/**
	 * ISO-8859-1 maps every byte to one char, so the raw bytes, binary streams included, can be
	 * searched as text without loss.
	 */
	private static String latin(byte[] pdf) {
		return new String(pdf, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Pattern.quote makes slashes and brackets literal, and limit -1 keeps trailing empty pieces
	 * so a match at the very end still counts: "a/Xb/X" with "/X" splits into three pieces, giving
	 * 2.
	 */
	private static int count(String s, String part) {
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/** The number after key in the (uncompressed) object that holds the given text. */
	private static String ref(String pdf, String text, String key) {
		// Each piece ends just before an endobj, so the first piece holding the text is taken as
		// that object; only generation-0 numbers match, and null comes back when no piece or no
		// match is found.
		for (String obj : pdf.split("endobj"))
			if (obj.contains(text)) {
				// An empty key asks for the object's own number from its "N 0 obj" header instead
				// of a reference after a key.
				Matcher m = Pattern.compile((key.isEmpty() ? "(\\d+) 0 obj" : key + " (\\d+) 0 R")).matcher(obj);
				return m.find() ? m.group(1) : null;
			}
		return null;
	}

	private static String pagesText(byte[] pdf) throws Exception {
		// Whitespace runs collapse to single spaces so the texts of all pages compare as one line.
		return text(pdf).replaceAll("\\s+", " ").trim();
	}

	@Test
	void progressiveMergeKeepsPagesAndBookmarksInOrder() throws Exception {
		byte[] a = pages(true, "A1", "A2");
		// Converted to object streams, so the merge must also read objects packed inside them.
		byte[] b = qpdf(pages(true, "B1", "B2", "B3"), "--object-streams=generate");
		// a nested outline: X holds Y
		byte[] n = assemble(Arrays.asList("<< /Type /Catalog /Pages 2 0 R /Outlines 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>",
				"<< /Type /Outlines /First 5 0 R /Last 5 0 R /Count 2 >>",
				"<< /Title (X) /Parent 4 0 R /First 6 0 R /Last 6 0 R /Count 1 /Dest [3 0 R /Fit] >>",
				"<< /Title (Y) /Parent 5 0 R /Dest [3 0 R /Fit] >>"), "");
		File out = File.createTempFile("merged", ".pdf");
		out.deleteOnExit();
		PdfFileReader r = new PdfFileReader();
		// The output target is set before any input is appended.
		r.writeProgressivelyTo(out.getPath());
		r.appendFile(write(a).getPath(), null);
		r.writeProgressively();
		// The same kind of append, but from a seekable in-memory stream with its length.
		r.appendFile(new D2ESeekableByteArrayInputStream(b), b.length, null);
		r.writeProgressively();
		r.appendFile(write(n).getPath(), null);
		r.writeProgressively();
		r.writeProgressivelyFinish();

		byte[] pdf = Files.readAllBytes(out.toPath());
		assertOpens(pdf);
		// Six pages: two, three, and the one text-free page of n, which is why the text below
		// lists five labels.
		assertEquals(6, pageCount(pdf));
		assertEquals("A1 A2 B1 B2 B3", pagesText(pdf));
		// Collects the title values from qpdf's JSON listing of the outlines.
		Matcher titles = Pattern.compile("\"title\": \"(\\w+)").matcher(run("qpdf", "--json", "--json-key=outlines", write(pdf).getPath()));
		String order = "";
		while (titles.find())
			order += " " + titles.group(1);
		// qpdf lists an item's kids before its title: Y is X's kid
		assertEquals(" A1 A2 B1 B2 B3 Y X", order);
		// each item's /Parent is the outline root or its own parent item, and each item is written once
		String s = latin(pdf);
		// The object number of the merged outline root, found through the catalog's /Outlines
		// entry.
		String root = ref(s, "/Type /Catalog", "/Outlines");
		for (String t : new String[] { "A1", "B1", "B3", "X" })
			assertEquals(root, ref(s, "/Title (" + t + ")", "/Parent"), t);
		// The empty key gives X's own object number, which Y's /Parent must name.
		assertEquals(ref(s, "/Title (X)", ""), ref(s, "/Title (Y)", "/Parent"));
		assertEquals(1, count(s, "/Title (B1)"));
		// The outline roots of the three inputs end as one root.
		assertEquals(1, count(s, "/Type /Outlines"));
	}

	@Test
	void duplicatesAreWrittenOnce() throws Exception {
		String a = write(pages(false, "A1", "A2")).getPath();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PdfFileReader r = new PdfFileReader();
		r.writeProgressivelyTo(os);
		// The same file is appended twice, and removeDuplicateObjects runs after each append,
		// before that input's pages are written.
		for (String f : new String[] { a, a, write(pages(false, "C1")).getPath() }) {
			r.appendFile(f, null);
			r.removeDuplicateObjects();
			r.writeProgressively();
		}
		r.writeProgressivelyFinish();

		byte[] pdf = os.toByteArray();
		assertOpens(pdf);
		assertEquals("A1 A2 A1 A2 C1", pagesText(pdf));
		String s = latin(pdf);
		// The font shared by all three inputs is written once.
		assertEquals(1, count(s, "/BaseFont /Helvetica"));
		// Both copies of page A2 share one content stream.
		assertEquals(1, count(s, "(A2) Tj"));
		// The newline keeps /Type /Pages out of the count; each of the five pages keeps its own
		// page object.
		assertEquals(5, count(s, "/Type /Page\n"));

		// distinct objects stay, even where their digests read alike as text, a number is no null and
		// reals differ in their fractions
		r = new PdfFileReader(write(assemble(Arrays.asList("<< /Type /Catalog /Pages 2 0 R /X [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R 9 0 R] >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>", "333512", "5150984", "[256 null]", "[null 65536]", "<< /CA 0.5 >>", "<< /CA 0.3 >>"), "")));
		// Objects 4 to 9 of this document hold two integers, two arrays with a number and a null
		// in swapped places, and two dictionaries differing only in the fraction of /CA.
		r.startReader();
		r.removeDuplicateObjects();
		os = new ByteArrayOutputStream();
		r.writeTo(os);
		// All six references remain distinct, so none of those objects was merged into another.
		assertTrue(latin(os.toByteArray()).contains("/X [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R 9 0 R]"), latin(os.toByteArray()));
	}

	@Test
	void buildInMemoryAndWriteAtOnce() throws Exception {
		byte[] a = pages(false, "A1", "A2");
		byte[] b = qpdf(pages(true, "B1"), "--object-streams=generate");
		PdfFileReader r = new PdfFileReader();
		// There is no writeProgressivelyTo call, so the three inputs stay in memory until writeTo.
		r.appendFile(new ByteArrayInputStream(a), a.length, null);
		r.appendFile(new ByteArrayInputStream(b), b.length, null);
		// an incremental update small enough to leave the older startxref in the last 256 bytes
		byte[] c = PdfDocumentReaderTest.update(pages(false, "C1", "C2", "C3"));
		r.appendFile(new ByteArrayInputStream(c), c.length, null);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		r.writeTo(os);

		assertOpens(os.toByteArray());
		// Page C2 reads "Changed" because the update replaces its content stream, which shows that
		// the newest revision of the updated file was read.
		assertEquals("A1 A2 B1 C1 Changed C3", pagesText(os.toByteArray()));
	}

	@Test
	void openAndInspect() throws Exception {
		PdfFileReader r = new PdfFileReader(write(pages(false, "A1", "A2")));
		r.startReader();
		assertFalse(r.isEncrypted());
		assertEquals(2, r.getPageCount());

		// The user password is empty, so the file opens without one while still reporting
		// encryption.
		byte[] e = qpdf(pages(false, "A1", "A2", "A3"), "--allow-weak-crypto", "--encrypt", "", "owner", "128", "--");
		r = new PdfFileReader(new ByteArrayInputStream(e), e.length);
		r.startReader();
		assertTrue(r.isEncrypted());
		assertEquals(3, r.getPageCount());

		// an xref offset past the end of the file fails, and doesn't hang
		String s = latin(pages(false, "A1"));
		// The ten-digit offset of object 6 as its xref entry reads it, replaced below by an offset
		// past the end of the file.
		String entry = String.format("%010d 00000 n", s.indexOf("6 0 obj"));
		PdfFileReader bad = new PdfFileReader(write(s.replace(entry, "0000099999 00000 n").getBytes(StandardCharsets.ISO_8859_1)));
		bad.startReader();
		// getObjectData on the bad offset must throw, and assertTimeoutPreemptively fails the test
		// once ten seconds pass.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(java.io.IOException.class, () -> bad.getObjectData(6)));
		// The trailer points /XRefStm at an offset past the end, and startReader must fail rather
		// than loop.
		PdfFileReader stm = new PdfFileReader(write(assemble(Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [] /Count 0 >>"), "/XRefStm 99999")));
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class, stm::startReader));
	}

	@Test
	void appendPageCopiesOnePage() throws Exception {
		PdfFileReader donor = new PdfFileReader(write(pages(false, "B1", "B2", "B3")));
		donor.startReader();
		byte[] a = pages(false, "A1");
		PdfFileReader r = new PdfFileReader();
		r.appendFile(new ByteArrayInputStream(a), a.length, null);
		// Page numbers are 1-based here: page 2 of the donor is B2.
		r.appendPage(donor, 2);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		r.writeTo(os);

		assertOpens(os.toByteArray());
		assertEquals("A1 B2", pagesText(os.toByteArray()));

		// an opened document whose pages were not counted yet counts the appended page too
		r = new PdfFileReader(write(pages(false, "A1", "A2")));
		r.startReader();
		r.appendPage(donor, 2);
		assertEquals(3, r.getPageCount());
	}

	@Test
	void openStyleGoesIntoTheCatalog() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PdfFileReader r = new PdfFileReader();
		r.writeProgressivelyTo(os);
		// The open style is set after the target and before the first append.
		r.setDocumentOpenStyle(PdfName.USETHUMBS);
		r.appendFile(write(pages(false, "A1")).getPath(), null);
		r.writeProgressively();
		r.writeProgressivelyFinish();

		assertOpens(os.toByteArray());
		// [^>]* keeps the match inside the catalog dictionary, up to its first '>'.
		assertTrue(Pattern.compile("/Type /Catalog[^>]*/PageMode /UseThumbs").matcher(latin(os.toByteArray())).find());
	}

	@Test
	void disposeClosesTheInput() throws Exception {
		byte[] a = pages(false, "A1");
		boolean[] closed = { false };
		// The overridden close records whether dispose reached the stream handed to the
		// constructor.
		PdfFileReader r = new PdfFileReader(new ByteArrayInputStream(a) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}, a.length);
		r.startReader();
		assertEquals(1, r.getPageCount());
		r.dispose();
		assertTrue(closed[0]);
	}

	@Test
	void licensedStartsRefuseWithTheChecksMessage() throws Exception {
		// The message a licensed reader gives with no licence file, used as the expected text for
		// each proxy start below.
		String noLicence = assertThrows(Exception.class, () -> new LicensedPdfFileReader((String) null)).getMessage();
		File pdf = write(pages(false, "A1"));
		PdfReaderProxy p = new PdfReaderProxy();
		// Each of the five proxy starts, with no input, a file, a stream, an output stream or an
		// output path, must refuse with that same message as an IOException.
		for (Executable start : new Executable[] { p::start, () -> p.start(pdf), () -> p.start(new ByteArrayInputStream(pages(false, "A1")), 1000),
				() -> p.startOutputDocument(new ByteArrayOutputStream()), () -> p.startOutputDocument(pdf.getPath() + ".out") })
			assertEquals(noLicence, assertThrows(java.io.IOException.class, start).getMessage());
		// A licence path that does not exist must give the same message from the constructor and
		// from the proxy.
		String missing = pdf.getPath() + ".lic";
		assertEquals(assertThrows(Exception.class, () -> new LicensedPdfFileReader(missing)).getMessage(),
				assertThrows(java.io.IOException.class, () -> new PdfReaderProxy(missing).startOutputDocument(new ByteArrayOutputStream())).getMessage());
	}

	@Test
	void pdfMergeRefusesWithoutLicenceAndShowsUsage() throws Exception {
		File dir = Files.createTempDirectory("in").toFile();
		Files.write(new File(dir, "a.pdf").toPath(), pages(false, "A1"));
		File out = new File(dir, "out.pdf");
		String noLicence = assertThrows(Exception.class, () -> new LicensedPdfFileReader(new File(dir, "x.lic").getPath())).getMessage();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so everything printed reaches the buffer before it is read.
		System.setErr(new PrintStream(printed, true));
		try {
			PdfMerge.main(new String[] { new File(dir, "x.lic").getPath(), out.getPath(), dir.getPath() });
			// With no arguments, main prints its usage line.
			PdfMerge.main(new String[0]);
		}
		finally {
			// Restored in finally so later tests write to the real error stream.
			System.setErr(err);
		}
		assertTrue(printed.toString().contains(noLicence), printed.toString());
		assertTrue(printed.toString().contains("Usage: PdfMerge licenseFile outputFile inputDir"));
		// The refused merge wrote no output file.
		assertFalse(out.exists());
	}
}
