package com.selverix.d2e.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small PDFs made for the tests, and the Debian tools (qpdf, pdftotext) that check them.
 * qpdf also turns a made PDF into the other forms a test needs (object streams, encryption,
 * linearization).
 */
public final class TestPdfs {

	private TestPdfs() {
	}

	/**
	 * A PDF with a classic xref table, one Letter page per text, each showing its text in
	 * Helvetica; with outlines, one top-level bookmark per page titled by its text.
	 */
	public static byte[] pages(boolean outlines, String... texts) {
		int n = texts.length;
		List<String> objs = new ArrayList<>();
		// 1 catalog, 2 pages, 3 font, 4 outlines, then page and content pairs, then bookmarks
		objs.add("<< /Type /Catalog /Pages 2 0 R" + (outlines ? " /Outlines 4 0 R" : "") + " >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < n; i++)
			kids.append(5 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		int first = 5 + 2 * n;
		objs.add(outlines ? "<< /Type /Outlines /First " + first + " 0 R /Last " + (first + n - 1) + " 0 R /Count " + n + " >>"
				: "<< >>");
		for (int i = 0; i < n; i++) {
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (6 + 2 * i) + " 0 R >>");
			String content = "BT /F1 24 Tf 72 700 Td (" + texts[i] + ") Tj ET";
			objs.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		if (outlines)
			for (int i = 0; i < n; i++)
				objs.add("<< /Title (" + texts[i] + ") /Parent 4 0 R /Dest [" + (5 + 2 * i) + " 0 R /Fit]"
						+ (i > 0 ? " /Prev " + (first + i - 1) + " 0 R" : "") + (i < n - 1 ? " /Next " + (first + i + 1) + " 0 R" : "") + " >>");
		return assemble(objs, "");
	}

	/** Writes the objects (numbered from 1) with a classic xref table; the trailer gets the extra entries. */
	public static byte[] assemble(List<String> objs, String trailerEntries) {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		long[] offsets = new long[objs.size()];
		for (int i = 0; i < objs.size(); i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (long off : offsets)
			pdf.append(String.format("%010d 00000 n \n", off));
		pdf.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R ").append(trailerEntries)
				.append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Runs qpdf on the PDF with the given options and returns its output file. */
	public static byte[] qpdf(byte[] pdf, String... options) throws IOException {
		File in = write(pdf);
		File out = File.createTempFile("qpdf", ".pdf");
		List<String> cmd = new ArrayList<>(Arrays.asList("qpdf"));
		cmd.addAll(Arrays.asList(options));
		cmd.add(in.getPath());
		cmd.add(out.getPath());
		run(cmd.toArray(new String[0]));
		return Files.readAllBytes(out.toPath());
	}

	/** `qpdf --check` passes on the PDF (qpdf's exit code 3 is a warning, and fails too). */
	public static void assertOpens(byte[] pdf) throws IOException {
		run("qpdf", "--check", write(pdf).getPath());
	}

	/** The page count that qpdf reads (the password opens an encrypted PDF). */
	public static int pageCount(byte[] pdf, String... password) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList("qpdf", "--show-npages"));
		for (String p : password)
			cmd.add("--password=" + p);
		cmd.add(write(pdf).getPath());
		return Integer.parseInt(run(cmd.toArray(new String[0])).trim());
	}

	/** The text of the PDF by pdftotext, pages split by form feeds. */
	public static String text(byte[] pdf) throws IOException {
		return run("pdftotext", "-layout", write(pdf).getPath(), "-");
	}

	public static File write(byte[] pdf) throws IOException {
		File f = File.createTempFile("test", ".pdf");
		f.deleteOnExit();
		Files.write(f.toPath(), pdf);
		return f;
	}

	/** Runs a command, fails unless it exits with 0, and returns what it printed. */
	public static String run(String... cmd) throws IOException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		try {
			assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
