package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selverix.d2e.api.pdf.PdfReaderProxy;
import com.selverix.d2e.api.pdf.parm.EncryptionParm;
import com.selverix.d2e.test.TestPdfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encrypted output (passwords, /Encrypt entries, permissions) and encrypted input, checked with qpdf and pdftotext. */
class EncryptionTest {

	/** Appends one page per text to the reader and returns what writeTo writes. */
	private static byte[] write(PdfFileReader r, String... texts) throws Exception {
		if (texts.length > 0) {
			byte[] in = TestPdfs.pages(false, texts);
			r.appendFile(new ByteArrayInputStream(in), in.length, null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.writeTo(out);
		return out.toByteArray();
	}

	/** The /Encrypt entries qpdf reads with the password, and the text pdftotext decrypts with it. */
	private static void assertEncrypted(byte[] pdf, String password, int r, int bits, int p, String text) throws Exception {
		String file = TestPdfs.write(pdf).getPath();
		String json = TestPdfs.run("qpdf", "--json", "--json-key=encrypt", "--password=" + password, file);
		assertTrue(json.contains("\"R\": " + r + ",") && json.contains("\"bits\": " + bits + ",")
				&& json.contains("\"P\": " + p + ",") && json.contains("\"method\": \"RC4\""), json);
		assertTrue(TestPdfs.run("pdftotext", "-upw", password, file, "-").contains(text));
		if (password.length() > 0)
			assertThrows(AssertionError.class, () -> TestPdfs.pageCount(pdf));
	}

	/** PdfReaderProxy.setEncryption(EncryptionParm): its calls, in its order, for 40 and 128 bits. */
	@Test
	void proxyEncryptionParm() throws Exception {
		// A null parameter or strength NONE applies nothing, so the proxy's reader is not even touched.
		new PdfReaderProxy().setEncryption(null);
		new PdfReaderProxy().setEncryption(new EncryptionParm());

		// 40 bit with only an owner password: no password opens it. Options: notes and print.
		EncryptionParm parm = new EncryptionParm();
		parm.setOwnerPassword("owner");
		PdfFileReader r = new PdfFileReader();
		r.setEncryption();
		r.setOwnerPassword(parm.getOwnerPassword());
		r.setUserPassword(parm.getUserPassword());
		r.enableChange(false);
		r.enableNotes(true);
		r.enablePrint(true);
		r.enableSelect(false);
		assertEncrypted(write(r, "Forty"), "", 2, 40, -28, "Forty");

		// 128 bit: no accessibility, select, FORMFIELDFILL, LOWRESOLUTION.
		r = new PdfFileReader();
		r.setEncryption();
		r.setOwnerPassword("owner");
		r.setUserPassword("user");
		r.useStrongEncryption();
		r.disableAccessibility();
		r.enableSelect(true);
		r.disableAssembly();
		r.enablePrint(true);
		r.disableHighResPrint();
		assertEncrypted(write(r, "Strong"), "user", 3, 128, -3628, "Strong");

		// 128 bit, changes NONE: no modifying, form filling or assembly.
		r = new PdfFileReader();
		r.setEncryption();
		r.setOwnerPassword("owner");
		r.setUserPassword("user");
		r.useStrongEncryption();
		r.enableChange(false);
		r.disableFormFilling();
		r.disableAssembly();
		assertEncrypted(write(r, "Locked"), "user", 3, 128, -1344, "Locked");
	}

	/** setEncryption() with the single permission and password calls; the owner password opens it too. */
	@Test
	void singleCalls() throws Exception {
		PdfFileReader r = new PdfFileReader();
		r.setEncryption();
		r.enablePrint();
		r.enableChange();
		r.enableSelect();
		r.setUserPassword("user");
		r.setOwnerPassword("owner");
		byte[] pdf = write(r, "Single one", "Single two");
		assertEncrypted(pdf, "user", 2, 40, -36, "Single two");
		assertEquals(2, TestPdfs.pageCount(pdf, "owner"));
	}

	/** PdfFormEditor's encryption, saved to a file (128 bit) and to a stream (40 bit). */
	@Test
	void formEditor() throws Exception {
		byte[] in = TestPdfs.pages(false, "Form text");
		PdfFormEditor ed = new PdfFormEditor();
		ed.openStream(new ByteArrayInputStream(in), in.length);
		ed.enableEncryption();
		ed.enableStrongEncryption();
		ed.setUserPassword("user");
		ed.setOwnerPassword("owner");
		ed.enablePrint();
		ed.enableNotes();
		ed.disableFormFilling();
		ed.disableAssembly();
		File f = File.createTempFile("form", ".pdf");
		f.deleteOnExit();
		ed.saveToFile(f.getPath());
		assertEncrypted(Files.readAllBytes(f.toPath()), "user", 3, 128, -1308, "Form text");

		ed = new PdfFormEditor();
		ed.openStream(new ByteArrayInputStream(in), in.length);
		ed.enableEncryption();
		ed.setUserPassword("user");
		ed.enableSelect();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ed.saveToStream(out);
		assertEncrypted(out.toByteArray(), "user", 2, 40, -48, "Form text");
	}

	/** The demo main, run as a program in a folder that holds its two fixed input names, merges them in order. */
	@Test
	void demoMain(@TempDir File dir) throws Exception {
		String base = "C:\\data\\workspace\\input\\";
		Files.write(new File(dir, base + "sample_document_1.PDF").toPath(), TestPdfs.pages(false, "Demo one"));
		Files.write(new File(dir, base + "sample_document_2.PDF").toPath(), TestPdfs.pages(false, "Demo two"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				PdfFileReader.class.getName()).directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
		byte[] pdf = Files.readAllBytes(new File(dir, base + "loop-out.pdf").toPath());
		assertEncrypted(pdf, "", 2, 40, -60, "Demo two");
		assertEquals("Demo one Demo two", TestPdfs.text(pdf).replaceAll("\\s+", " ").trim());
		assertTrue(TestPdfs.run("qpdf", "--qdf", "--password=", TestPdfs.write(pdf).getPath(), "-").contains("/PageMode /UseThumbs"));
	}

	/** An encrypted input (empty user password) reads as encrypted and is written decrypted, appended or as opened. */
	@Test
	void encryptedInput() throws Exception {
		byte[] in = TestPdfs.qpdf(TestPdfs.pages(true, "Secret one", "Secret two"), "--allow-weak-crypto", "--encrypt", "", "owner", "40", "--");
		PdfFileReader opened = new PdfFileReader(new ByteArrayInputStream(in), in.length);
		opened.startReader();
		assertTrue(opened.isEncrypted());
		PdfFileReader r = new PdfFileReader();
		r.appendFile(new ByteArrayInputStream(in), in.length, null);
		for (byte[] pdf : new byte[][] { write(r), write(opened) }) {
			assertTrue(TestPdfs.run("qpdf", "--show-encryption", TestPdfs.write(pdf).getPath()).contains("File is not encrypted"));
			assertTrue(TestPdfs.text(pdf).contains("Secret two"));
		}
	}
}
