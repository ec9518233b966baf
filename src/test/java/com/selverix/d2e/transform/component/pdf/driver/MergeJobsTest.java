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

/** The merge jobs, run on PdfFileReader as PdfReaderProxy runs them (behind the licence check). */
class MergeJobsTest {

	private static String latin(byte[] pdf) {
		return new String(pdf, StandardCharsets.ISO_8859_1);
	}

	private static int count(String s, String part) {
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/** The number after key in the (uncompressed) object that holds the given text. */
	private static String ref(String pdf, String text, String key) {
		for (String obj : pdf.split("endobj"))
			if (obj.contains(text)) {
				Matcher m = Pattern.compile((key.isEmpty() ? "(\\d+) 0 obj" : key + " (\\d+) 0 R")).matcher(obj);
				return m.find() ? m.group(1) : null;
			}
		return null;
	}

	private static String pagesText(byte[] pdf) throws Exception {
		return text(pdf).replaceAll("\\s+", " ").trim();
	}

	@Test
	void progressiveMergeKeepsPagesAndBookmarksInOrder() throws Exception {
		byte[] a = pages(true, "A1", "A2");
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
		r.writeProgressivelyTo(out.getPath());
		r.appendFile(write(a).getPath(), null);
		r.writeProgressively();
		r.appendFile(new D2ESeekableByteArrayInputStream(b), b.length, null);
		r.writeProgressively();
		r.appendFile(write(n).getPath(), null);
		r.writeProgressively();
		r.writeProgressivelyFinish();

		byte[] pdf = Files.readAllBytes(out.toPath());
		assertOpens(pdf);
		assertEquals(6, pageCount(pdf));
		assertEquals("A1 A2 B1 B2 B3", pagesText(pdf));
		Matcher titles = Pattern.compile("\"title\": \"(\\w+)").matcher(run("qpdf", "--json", "--json-key=outlines", write(pdf).getPath()));
		String order = "";
		while (titles.find())
			order += " " + titles.group(1);
		// qpdf lists an item's kids before its title: Y is X's kid
		assertEquals(" A1 A2 B1 B2 B3 Y X", order);
		// each item's /Parent is the outline root or its own parent item, and each item is written once
		String s = latin(pdf);
		String root = ref(s, "/Type /Catalog", "/Outlines");
		for (String t : new String[] { "A1", "B1", "B3", "X" })
			assertEquals(root, ref(s, "/Title (" + t + ")", "/Parent"), t);
		assertEquals(ref(s, "/Title (X)", ""), ref(s, "/Title (Y)", "/Parent"));
		assertEquals(1, count(s, "/Title (B1)"));
		assertEquals(1, count(s, "/Type /Outlines"));
	}
}
