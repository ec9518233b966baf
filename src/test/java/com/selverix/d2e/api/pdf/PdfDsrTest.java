/*
 * Tests PdfDsr's inner parts directly, by reflection and inner-class instances. Each document is
 * built by doc, which gives every document the same image. index lays the documents end to end in
 * one stacked file and builds its OnDemand index. The tests cover: stream signatures of documents
 * cut out of that file by the index offsets; the decryption pass; the stacked writer in plain and
 * compressed form, read back through a rewritten index; usage counts with the stats report and the
 * resource group; and the licence check and the threshold range.
 */
package com.selverix.d2e.api.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selverix.d2e.test.TestPdfs;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.framework.util.ibmod.IbmOdDocItem;
import com.selverix.framework.util.ibmod.IbmOdDocList;

/** PdfDsr's parts behind the licence check, and the check itself. */
class PdfDsrTest {

	/**
	 * JUnit gives each test a fresh temporary directory; stacked files are written here, and
	 * StackedFileReader is built on it.
	 */
	@TempDir
	File dir;

	/** One page showing the text and a 16x16 grey image that every such document shares; object streams by qpdf. */
	private static byte[] doc(String text) throws Exception {
		// The samples are the fixed bytes i * 7 mod 256, so every document built here holds an
		// identical image stream and only the content stream changes with the text.
		StringBuilder img = new StringBuilder();
		for (int i = 0; i < 256; i++)
			img.append((char) (i * 7 & 0xff));
		String content = "q 100 0 0 100 72 500 cm /Im1 Do Q BT /F1 24 Tf 72 700 Td (" + text + ") Tj ET";
		List<String> objs = Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> /XObject << /Im1 5 0 R >> >> /Contents 6 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 8 /Length 256 >>\nstream\n" + img + "\nendstream",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		// qpdf regenerates the assembled file with object streams, so the signatures are taken
		// from that layout rather than from the plain one.
		return TestPdfs.qpdf(TestPdfs.assemble(objs, ""), "--object-streams=generate");
	}

	/**
	 * Returns a new array holding a followed by b; both inputs are left unchanged.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** The index of documents stacked one after the other in the file. */
	private static IbmOdDocList index(String fn, byte[]... docs) throws Exception {
		// The CODEPAGE line comes before the first GROUP_FILENAME, so loadFromOdIndex keeps it
		// among the first document's lines.
		StringBuilder sb = new StringBuilder("CODEPAGE:819\n");
		long off = 0;
		for (int i = 0; i < docs.length; i++) {
			// Each document gets account 1001, 1002 and so on, and its offset is the sum of the
			// lengths before it: for documents of 300 and 400 bytes the offsets are 0 and 300.
			sb.append("GROUP_FIELD_NAME:account\nGROUP_FIELD_VALUE:").append(1001 + i).append('\n');
			sb.append("GROUP_OFFSET:").append(off).append("\nGROUP_LENGTH:").append(docs[i].length).append("\nGROUP_FILENAME:").append(fn).append('\n');
			off += docs[i].length;
		}
		return load(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static IbmOdDocList load(byte[] index) throws Exception {
		IbmOdDocList list = new IbmOdDocList();
		list.loadFromOdIndex(new ByteArrayInputStream(index));
		return list;
	}

	/**
	 * getAllDocItems returns a raw ArrayList, hence the cast.
	 */
	private static IbmOdDocItem item(IbmOdDocList list, int i) {
		return (IbmOdDocItem) list.getAllDocItems().get(i);
	}

	/** The document's bytes as performDsr reads them, through the stacked file reader. */
	private static byte[] read(PdfDsr.StackedFileReader sfr, IbmOdDocItem doc) throws Exception {
		// The method is reached by reflection with setAccessible, and is given the item's file
		// name, offset and length.
		Method m = PdfDsr.StackedFileReader.class.getDeclaredMethod("getInputForPdf", String.class, long.class, long.class);
		m.setAccessible(true);
		return ((InputStream) m.invoke(sfr, doc.getSourceFilename(), doc.getSourceOffset(), doc.getSourceLength())).readAllBytes();
	}

	/** A started reader, as PdfReaderProxy.start(in, len) makes it behind the check. */
	private static PdfFileReader reader(byte[] pdf) throws Exception {
		// startReader is called before the reader is asked for signatures or encryption.
		PdfFileReader r = new PdfFileReader(new ByteArrayInputStream(pdf), pdf.length);
		r.startReader();
		return r;
	}

	/**
	 * Returns the first signature whose subtype equals the one given, and fails the test if none
	 * does.
	 */
	private static PdfFileReader.StreamSignature sig(PdfFileReader.StreamSignature[] sigs, String subtype) {
		for (PdfFileReader.StreamSignature s : sigs)
			if (s.getSubtype().equals(subtype))
				return s;
		throw new AssertionError("no stream of subtype " + subtype);
	}

	@Test
	void signaturesAgreeOnTheSharedImageAndCutTheStreamsOutOfTheStackedFile() throws Exception {
		byte[] one = doc("One");
		// The second document starts with 5 junk bytes, which its index length covers; its
		// signatures must still locate the streams correctly.
		byte[] two = concat("JUNK\n".getBytes(StandardCharsets.ISO_8859_1), doc("Two")); // bytes before %PDF
		byte[] stacked = concat(one, two);
		Files.write(new File(dir, "in.stk").toPath(), stacked);
		IbmOdDocList list = index("in.stk", one, two);
		PdfDsr.StackedFileReader sfr = new PdfDsr().new StackedFileReader(dir);

		PdfFileReader.StreamSignature[][] sigs = new PdfFileReader.StreamSignature[2][];
		for (int i = 0; i < 2; i++) {
			IbmOdDocItem doc = item(list, i);
			sigs[i] = reader(read(sfr, doc)).getStreamSignatures();
			// Two streams each: the shared image and the page content.
			assertEquals(2, sigs[i].length);
			for (PdfFileReader.StreamSignature s : sigs[i]) {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// Positions are relative to the document's own bytes, so adding the index offset
				// gives their place in the stacked file; for the second document that offset is
				// the first document's length.
				md5.update(stacked, (int) (doc.getSourceOffset() + s.getPosition()), s.getLength());
				assertArrayEquals(md5.digest(), s.getDigest(), "object " + s.getObjectNumber());
			}
		}
		sfr.close();
		// The image bytes are the same in both documents, so the signatures compare equal, while
		// the content streams differ by their text.
		assertEquals(sig(sigs[0], "Image"), sig(sigs[1], "Image"));
		assertEquals("XObject", sig(sigs[0], "Image").getType());
		assertNotEquals(sig(sigs[0], ""), sig(sigs[1], ""));
	}

	@Test
	void decryptionPassWritesADocumentThatReadsAgain() throws Exception {
		byte[] plain = doc("One");
		// qpdf encrypts with a 128-bit key, and the reader must report the result as encrypted.
		byte[] enc = TestPdfs.qpdf(plain, "--allow-weak-crypto", "--encrypt", "", "owner", "128", "--");
		assertTrue(reader(enc).isEncrypted());

		PdfFileReader pdf = new PdfFileReader();
		// Appending with no producers and then calling writeTo is the decryption pass; the output
		// must read as unencrypted and keep the source's image signature.
		pdf.appendFile(new ByteArrayInputStream(enc), enc.length, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pdf.writeTo(out);
		byte[] dec = out.toByteArray();

		PdfFileReader again = reader(dec);
		assertFalse(again.isEncrypted());
		assertEquals(sig(reader(plain).getStreamSignatures(), "Image"), sig(again.getStreamSignatures(), "Image"));
		assertTrue(TestPdfs.text(dec).contains("One"));
	}

	@Test
	void stackedWriterOutputReadsBackThroughTheNewIndex() throws Exception {
		byte[][] docs = { doc("One"), doc("Two") };
		IbmOdDocList list = index("in.stk", docs);
		PdfDsr dsr = new PdfDsr();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PdfDsr.StackedFileWriter sfw = dsr.new StackedFileWriter(false, os);
		for (int i = 0; i < 2; i++) {
			// startStackedDoc gives the offset where the document begins and stopStackedDoc its
			// stored length; setSource points the index item at them in the new file.
			long off = sfw.startStackedDoc();
			sfw.writeStackedData(docs[i], 0, docs[i].length);
			item(list, i).setSource("DSR-stacked.bin", off, sfw.stopStackedDoc());
		}
		// The output is saved under the name the rewritten index gives, inside dir, where
		// StackedFileReader looks.
		Files.write(new File(dir, "DSR-stacked.bin").toPath(), os.toByteArray());
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		// toOdIndex writes each item's lines and then its offset, length and file name, which load
		// parses back.
		list.toOdIndex(new PrintStream(index, true));

		IbmOdDocList back = load(index.toByteArray());
		assertEquals(2, back.getAllDocItems().size());
		PdfDsr.StackedFileReader sfr = dsr.new StackedFileReader(dir);
		for (int i = 0; i < 2; i++)
			assertArrayEquals(docs[i], read(sfr, item(back, i)));
		sfr.close();

		// compressed: 0xff, the 4-byte length, then the deflated document
		os.reset();
		sfw = dsr.new StackedFileWriter(true, os);
		long[] offs = new long[2];
		for (int i = 0; i < 2; i++) {
			// With compression the returned offset still equals the bytes written so far, and the
			// length covers the marker, the length field and the deflated data.
			assertEquals(os.size(), offs[i] = sfw.startStackedDoc());
			sfw.writeStackedData(docs[i], 0, docs[i].length);
			int len = sfw.stopStackedDoc();
			assertEquals(os.size() - offs[i], len);
		}
		byte[] c = os.toByteArray();
		for (int i = 0; i < 2; i++) {
			int at = (int) offs[i];
			assertEquals(0xff, c[at] & 0xff);
			// ByteBuffer reads big-endian, and each record must end exactly at the next document's
			// offset or, for the last, at the end of the output.
			int n = ByteBuffer.wrap(c, at + 1, 4).getInt();
			assertEquals(i == 0 ? offs[1] : c.length, at + 5 + n);
			assertArrayEquals(docs[i], new InflaterInputStream(new ByteArrayInputStream(c, at + 5, n)).readAllBytes());
		}
	}

	@Test
	void usageCountsStatsReportAndResourceGroup() throws Exception {
		// The wrapper's constructor is reached by reflection so that the image signature can be
		// wrapped as a PdfReaderProxy.StreamSignature.
		Constructor<PdfReaderProxy.StreamSignature> wrap = PdfReaderProxy.StreamSignature.class.getDeclaredConstructor(PdfFileReader.StreamSignature.class);
		wrap.setAccessible(true);
		// The signature is created with its first use in document 0.
		PdfDsr.UniqueStreamSignature u = new PdfDsr.UniqueStreamSignature(wrap.newInstance(sig(reader(doc("One")).getStreamSignatures(), "Image")), 0);
		u.increment(0); // a repeat in the first document
		u.increment(2);
		// Three uses in all but only in documents 0 and 2, so the total is 3 and the document
		// count is 2.
		assertEquals(3, u.getUsageTotal());
		assertEquals(2, u.getUsageDoc());

		u.m_id = 1;
		u.m_data = new byte[] { 'a', 'b', 'c' };
		PdfDsr.Stats stats = new PdfDsr.Stats();
		stats.docsTotal = 3;
		stats.docsReduced = 2;
		stats.originalSize = 1000;
		stats.dsrSize = 600;
		stats.compSize = 600;
		stats.reslist = new ArrayList(Arrays.asList(u));
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		stats.toPrintStream(new PrintStream(report, true));
		String text = report.toString();
		// With 3 documents and 2 reduced the report shows 2 / 3 = 67%, and 600 of 1000 bytes shows
		// 60%; with compSize equal to dsrSize no compressed-size line is expected.
		assertTrue(text.contains("Total docs reduced: 2 67%"), text);
		assertTrue(text.contains("DSR size: 600 60%"), text);
		assertFalse(text.contains("Compressed size"), text);
		assertTrue(text.contains("Resource count: 1"), text);
		assertTrue(text.contains("1,\t3,\t3,\t\t2,\t\t67%"), text);

		Method store = PdfDsr.class.getDeclaredMethod("storeResGroup", ArrayList.class, OutputStream.class);
		store.setAccessible(true);
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		// The 49 bytes returned: a 20-byte header (19 characters and a NUL), the id and a NUL (2),
		// a 4-byte big-endian length of 3 with the 3 data bytes (7), and a 20-byte end marker.
		assertEquals(49L, store.invoke(new PdfDsr(), stats.reslist, group));
		assertEquals("%%XenosExtObj%%-1-0\0" + "1\0" + "\0\0\0\3abc" + "%%XenosExtObj%%-END\0", group.toString(StandardCharsets.ISO_8859_1));
	}

	@Test
	void performDsrStopsAtTheLicenceCheck() throws Exception {
		byte[] one = doc("One");
		Files.write(new File(dir, "in.stk").toPath(), one);
		PdfDsr.Args args = new PdfDsr.Args();
		args.setLicenseFile(new File(dir, "missing.lic").getPath());
		// The licence path does not exist. The failure may arrive wrapped, so the cause chain is
		// walked to its root, whose message must name the file.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new PdfDsr().performDsr(index("in.stk", one), "out.stk", dir, new ByteArrayOutputStream(), new ByteArrayOutputStream(), args));
		Throwable root = e;
		while (root.getCause() != null)
			root = root.getCause();
		assertTrue(root.getMessage().contains("missing.lic"), root.getMessage());
	}

	@Test
	void thresholdIsAPercentage() {
		PdfDsr.Args args = new PdfDsr.Args();
		// 0 and 100 are accepted, so both ends are inclusive; -1 and 100.5 lie outside the range
		// and throw.
		args.setThreshold(0);
		args.setThreshold(100);
		assertThrows(IllegalArgumentException.class, () -> args.setThreshold(-1));
		assertThrows(IllegalArgumentException.class, () -> args.setThreshold(100.5));
	}
}
