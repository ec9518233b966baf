package com.selverix.d2e.api.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.selverix.d2e.api.barcode.DataMatrixBarcode;
import com.selverix.d2e.api.barcode.LinearBarcode;
import com.selverix.d2e.api.pdf.overlayProducer.BarcodeProducer;
import com.selverix.d2e.api.pdf.overlayProducer.BookmarkProducer;
import com.selverix.d2e.api.pdf.overlayProducer.ImageProducer;
import com.selverix.d2e.api.pdf.overlayProducer.ImageRasterProducer;
import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;
import com.selverix.d2e.api.pdf.overlayProducer.TextProducer;
import com.selverix.d2e.test.TestPdfs;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The overlay producers, applied by PdfFileReader.appendFile as PdfReaderProxy calls it. */
class OverlayTest {

	/** Appends the documents with the producers into a progressively written output. */
	static byte[] stamp(byte[][] docs, OverlayProducerBase... producers) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfFileReader reader = new PdfFileReader();
		reader.writeProgressivelyTo(out);
		for (byte[] doc : docs) {
			reader.appendFile(TestPdfs.write(doc).getPath(), producers);
			reader.writeProgressively();
		}
		reader.writeProgressivelyFinish();
		byte[] pdf = out.toByteArray();
		TestPdfs.assertOpens(pdf);
		return pdf;
	}

	static byte[] stamp(byte[] doc, OverlayProducerBase... producers) throws Exception {
		return stamp(new byte[][] { doc }, producers);
	}

	/** The whole file with its streams uncompressed, one byte a char. */
	static String plain(byte[] pdf) throws Exception {
		return new String(TestPdfs.qpdf(pdf, "--stream-data=uncompress", "--object-streams=disable"), StandardCharsets.ISO_8859_1);
	}

	/** qpdf's JSON of one key, without white space. */
	static String json(byte[] pdf, String key) throws Exception {
		return TestPdfs.run("qpdf", "--json", "--json-key=" + key, TestPdfs.write(pdf).getPath()).replaceAll("\\s", "");
	}

	/** A 40x20 white picture with a black box over x 5..24, y 5..14. */
	static String picture(String format, int type) throws Exception {
		BufferedImage image = new BufferedImage(40, 20, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 20);
		g.setColor(Color.BLACK);
		g.fillRect(5, 5, 20, 10);
		g.dispose();
		File file = File.createTempFile("picture", "." + format);
		file.deleteOnExit();
		ImageIO.write(image, format, file);
		return file.getPath();
	}

	static Matcher find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex);
		return m;
	}

	/** Renders the barcode placed at x y on page 1 at 300 dpi, with a margin, and reads it. */
	static String readBarcode(byte[] pdf, String plain, int x, int y) throws Exception {
		Matcher m = find("q (\\S+) (\\S+) (\\S+) (\\S+) " + x + " " + y + " cm BI", plain);
		double a = Double.parseDouble(m.group(1)), b = Double.parseDouble(m.group(2));
		double c = Double.parseDouble(m.group(3)), d = Double.parseDouble(m.group(4));
		double left = x + Math.min(0, a) + Math.min(0, c) - 5, top = 792 - y - Math.max(0, b) - Math.max(0, d) - 5;
		File png = File.createTempFile("page", ".png");
		png.deleteOnExit();
		String base = png.getPath().substring(0, png.getPath().length() - 4);
		TestPdfs.run("pdftoppm", "-r", "300", "-png", "-singlefile", "-x", "" + (int) (left * 300 / 72), "-y", "" + (int) (top * 300 / 72),
				"-W", "" + (int) ((Math.abs(a) + Math.abs(c) + 10) * 300 / 72), "-H", "" + (int) ((Math.abs(b) + Math.abs(d) + 10) * 300 / 72),
				TestPdfs.write(pdf).getPath(), base);
		BufferedImage image = ImageIO.read(png);
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
		return new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}

	@Test
	void textIsShownInItsFontSizeColourAndPlace() throws Exception {
		TextProducer text = new TextProducer(TextProducer.HELVETICA_BOLD);
		text.setText("Stamped");
		text.setLocation(100, 200);
		text.setRotation(90);
		text.setFontSize(14);
		text.setColor(Color.BLUE);
		byte[] pdf = stamp(TestPdfs.pages(false, "one"), text);
		String plain = plain(pdf);
		Matcher m = find("q 0 0 1 rg BT 0 1 -1 0 100 200 Tm /(\\w+) 14 Tf \\(Stamped\\) Tj ET Q", plain);
		String font = find("/" + m.group(1) + " (\\d+) 0 R", plain).group(1);
		find("\n" + font + " 0 obj\n<< /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding /Subtype /Type1 /Type /Font >>", plain);
		assertTrue(TestPdfs.text(pdf).contains("Stamped"));
	}

	@Test
	void imageIsAnXObjectSizedByItsDpi() throws Exception {
		ImageProducer image = new ImageProducer(picture("jpg", BufferedImage.TYPE_INT_RGB));
		image.setLocation(200, 400);
		image.setDpi(100);
		byte[] pdf = stamp(TestPdfs.pages(false, "one"), image);
		Matcher m = find("q 28.8 0 0 14.4 200 400 cm /(\\w+)\\s+Do Q", plain(pdf));
		assertTrue(json(pdf, "pages").contains("\"filter\":[\"/DCTDecode\"],\"filterable\":false,\"height\":20,\"name\":\"/"
				+ m.group(1) + "\""));
	}

	@Test
	void barcodesAreDrawnUprightAndTurnedByThePage() throws Exception {
		DataMatrixBarcode matrix = new DataMatrixBarcode();
		matrix.setScale(2.0);
		BarcodeProducer dataMatrix = new BarcodeProducer(matrix);
		dataMatrix.setData("C:\\in\\report 7.pdf");
		dataMatrix.setLocation(36, 36);
		LinearBarcode code128 = new LinearBarcode();
		code128.setType(13);
		BarcodeProducer linear = new BarcodeProducer(code128);
		linear.setData("123456789");
		linear.setLocation(300, 300);
		linear.setRotation(90);
		byte[] pdf = stamp(TestPdfs.pages(false, "one"), dataMatrix, linear);
		String plain = plain(pdf);
		// the raster stays upright (wider than high) and the matrix alone turns it
		Matcher m = find("q (\\S+) (\\S+) (\\S+) (\\S+) 300 300 cm BI /W (\\d+) /H (\\d+) /ImageMask true ID ", plain);
		int w = Integer.parseInt(m.group(5)), h = Integer.parseInt(m.group(6));
		assertTrue(w > h);
		assertEquals(0, Double.parseDouble(m.group(1)));
		assertEquals(w * 72.0 / 300, Double.parseDouble(m.group(2)), 0.01);
		assertEquals(-h * 72.0 / 300, Double.parseDouble(m.group(3)), 0.01);
		assertEquals("C:\\in\\report 7.pdf", readBarcode(pdf, plain, 36, 36));
		assertEquals("123456789", readBarcode(pdf, plain, 300, 300));
	}

	@Test
	void rasterImageIsAnInlineMaskOfItsDarkPixels() throws Exception {
		ImageRasterProducer raster = new ImageRasterProducer(picture("png", BufferedImage.TYPE_INT_RGB));
		raster.setLocation(100, 100);
		String plain = plain(stamp(TestPdfs.pages(false, "one"), raster));
		int data = find("q 9.6 0 0 4.8 100 100 cm BI /W 40 /H 20 /ImageMask true ID ", plain).end();
		// 5 bytes a row, a 0 bit is painted: row 0 is clear, row 10 is painted over x 5..24
		assertEquals("\u00ff\u00ff\u00ff\u00ff\u00ff", plain.substring(data, data + 5));
		assertEquals("\u00f8\u0000\u0000\u007f\u00ff", plain.substring(data + 50, data + 55));
		assertEquals("\nEI Q", plain.substring(data + 100, data + 105));
	}

	@Test
	void bookmarkPointsAtTheFirstPageOfEachDocument() throws Exception {
		BookmarkProducer bookmark = new BookmarkProducer();
		bookmark.setPageFilter(PageFilters.isFirstPage);
		bookmark.setText("Document");
		byte[] pdf = stamp(new byte[][] { TestPdfs.pages(false, "a1", "a2"), TestPdfs.pages(false, "b1") }, bookmark);
		String outlines = json(pdf, "outlines");
		assertTrue(outlines.contains("\"destpageposfrom1\":1,\"kids\":[],"), outlines);
		assertTrue(outlines.contains("\"destpageposfrom1\":3,\"kids\":[],"), outlines);
		assertEquals(2, outlines.split("\"title\":\"Document\"").length - 1);
	}

	@Test
	void pageFiltersChooseThePages() throws Exception {
		PageFilters.PageNumberFilter[] filters = { PageFilters.isFirstPage, PageFilters.isLastPage, PageFilters.isOddPage,
				PageFilters.isEvenPage, PageFilters.isEveryPage, PageFilters.isBefore(3), PageFilters.isAfter(3),
				PageFilters.AND(PageFilters.isOddPage, PageFilters.isAfter(1)), PageFilters.OR(PageFilters.isFirstPage, PageFilters.isLastPage),
				PageFilters.NOT(PageFilters.isEvenPage) };
		String[] names = { "first", "last", "odd", "even", "every", "before", "after", "and", "or", "not" };
		TextProducer[] producers = new TextProducer[filters.length];
		for (int i = 0; i < filters.length; i++) {
			producers[i] = new TextProducer(TextProducer.COURIER);
			producers[i].setText(names[i]);
			producers[i].setLocation(72, 600 - 30 * i);
			producers[i].setPageFilter(filters[i]);
		}
		String[] pages = TestPdfs.text(stamp(TestPdfs.pages(false, "p1", "p2", "p3", "p4", "p5"), producers)).split("\f");
		String[] expected = { "first odd every before or not", "even every before", "odd every and not", "even every after",
				"last odd every after and or not" };
		for (int p = 0; p < 5; p++)
			for (String name : names)
				assertEquals((" " + expected[p] + " ").contains(" " + name + " "), pages[p].matches("(?s).*\\b" + name + "\\b.*"), "page " + (p + 1) + " " + name);
	}

	@Test
	void insertedPagesTakeTheProducersDrawing() throws Exception {
		TextProducer before = new TextProducer(TextProducer.TIMES_BOLD);
		before.setText("Before");
		before.setPageBehavior(PageBehaviors.doInsertBefore);
		before.setPageFilter(PageFilters.isFirstPage);
		TextProducer after = new TextProducer(TextProducer.TIMES_BOLD);
		after.setText("After");
		after.setLocation(100, 400);
		after.setPageBehavior(PageBehaviors.doInsertAfter);
		after.setPageFilter(PageFilters.isLastPage);
		byte[] pdf = stamp(TestPdfs.pages(false, "one", "two"), before, after);
		assertEquals(4, TestPdfs.pageCount(pdf));
		assertEquals("Before\none\ntwo\nAfter", TestPdfs.text(pdf).replaceAll("\\s+", "\n").trim());
		// the library reads its own output back, the new pages included
		PdfFileReader reader = new PdfFileReader(TestPdfs.write(pdf));
		reader.startReader();
		int count = 0;
		for (Iterator pages = reader.getPageIterator(); pages.hasNext() && pages.next() != null;)
			count++;
		assertEquals(4, count);
	}

	@Test
	void listenerDrawsPerPageAndItsAnswerDecidesTheWrite() throws Exception {
		TextProducer text = new TextProducer(TextProducer.HELVETICA);
		text.registerEventListener(new PdfEventListener() {
			public boolean handleEvent(PdfInfo info, OverlayProducerBase producer) {
				((TextProducer) producer).setText("input " + info.m_currentInputPage + " of " + info.m_inputPageCount);
				((TextProducer) producer).setLocation(72, 72);
				try {
					producer.processOverlay();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				return info.m_currentInputPage != 2;
			}
		});
		String[] pages = TestPdfs.text(stamp(TestPdfs.pages(false, "one", "two", "three"), text)).split("\f");
		assertTrue(pages[0].contains("input 1 of 3"));
		assertFalse(pages[1].contains("input"));
		assertTrue(pages[2].contains("input 3 of 3"));
	}

	/** The producers that both MergeTesters build, with the listeners of the one named. */
	@Test
	void mergeTesterProducersStampTheirOutput() throws Exception {
		String logo = picture("jpg", BufferedImage.TYPE_INT_RGB);
		byte[] a = TestPdfs.pages(false, "a1", "a2"), b = TestPdfs.pages(false, "b1", "b2", "b3");
		byte[] examples = TestPdfs.pages(false, "Examples");
		PdfEventListener[][] programs = {
				{ new MergeTester.DocumentPageCounter(), new MergeTester.BookmarkCreator(), new MergeTester.BarcodeExample() },
				{ new com.selverix.d2e.examples.pdfapi.MergeTester.DocumentPageCounter(),
						new com.selverix.d2e.examples.pdfapi.MergeTester.BookmarkCreator(),
						new com.selverix.d2e.examples.pdfapi.MergeTester.BarcodeExample() } };
		for (PdfEventListener[] listeners : programs) {
			DataMatrixBarcode code = new DataMatrixBarcode();
			code.setScale(1.0);
			BarcodeProducer datamatrix = new BarcodeProducer(code);
			datamatrix.setLocation(36, 36);
			datamatrix.setPageFilter(PageFilters.isFirstPage);
			TextProducer vertical = new TextProducer("Helvetica");
			vertical.setLocation(18, 576);
			vertical.setRotation(270);
			vertical.setColor(Color.BLUE);
			vertical.setPageFilter(PageFilters.isFirstPage);
			TextProducer pagestamp = new TextProducer("Helvetica");
			pagestamp.registerEventListener(listeners[0]);
			ImageProducer imagestamp = new ImageProducer(logo);
			imagestamp.setLocation(200, 400);
			imagestamp.setPageFilter(PageFilters.isFirstPage);
			imagestamp.setPageBehavior(PageBehaviors.doInsertBefore);
			TextProducer blankPage = new TextProducer("Times-Bold");
			blankPage.setText("This page is left blank intentionally.");
			blankPage.setPageBehavior(PageBehaviors.doInsertAfter);
			blankPage.setPageFilter(PageFilters.AND(PageFilters.isLastPage, PageFilters.isEvenPage));
			BookmarkProducer bookmark = new BookmarkProducer();
			bookmark.setPageFilter(PageFilters.isFirstPage);
			bookmark.registerEventListener(listeners[1]);
			OverlayProducerBase[] producers = { datamatrix, vertical, pagestamp, bookmark, imagestamp, blankPage };

			BarcodeProducer barcode = new BarcodeProducer(new LinearBarcode());
			barcode.setPageFilter(PageFilters.isFirstPage);
			barcode.registerEventListener(listeners[2]);
			barcode.setId(1);
			TextProducer title = new TextProducer("Helvetica");
			title.setFontSize(8);
			title.setId(2);
			title.registerEventListener(listeners[2]);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfFileReader reader = new PdfFileReader();
			reader.writeProgressivelyTo(out);
			for (byte[] doc : new byte[][] { a, b }) {
				String path = TestPdfs.write(doc).getPath();
				datamatrix.setData(path);
				vertical.setText("Original File name: " + path);
				reader.appendFile(path, producers);
				reader.writeProgressively();
			}
			reader.appendFile(new ByteArrayInputStream(examples), examples.length, new OverlayProducerBase[] { barcode, title });
			reader.writeProgressively();
			reader.writeProgressivelyFinish();
			byte[] pdf = out.toByteArray();
			TestPdfs.assertOpens(pdf);

			// a: logo, a1, a2, blank; b: logo, b1..b3; the examples sheet
			assertEquals(9, TestPdfs.pageCount(pdf));
			String[] pages = TestPdfs.text(pdf).split("\f");
			assertTrue(pages[1].contains("Original File name:") && pages[1].contains("(Oringinal Document page 1 of 2)"));
			assertTrue(pages[3].contains("This page is left blank intentionally."));
			assertTrue(pages[7].contains("page 8") && pages[7].contains("(Oringinal Document page 3 of 3)"));
			for (int t = 0; t < 18; t++)
				assertTrue(pages[8].contains(MergeTester.BarcodeNames[2 * t]), MergeTester.BarcodeNames[2 * t]);
			String plain = plain(pdf);
			assertEquals(2 + 18, plain.split("/ImageMask true ID ").length - 1);
			assertEquals(2, json(pdf, "outlines").split("page\\(s\\)").length - 1);
		}
	}

	/** Both programs stop at the licence check, with its message, and write nothing; too few arguments give the usage. */
	@Test
	void mergeTestersRefuseWithoutALicence() throws Exception {
		File dir = Files.createTempDirectory("merge").toFile();
		File licence = new File(dir, "missing.lic"), output = new File(dir, "out.pdf"), input = new File(dir, "in.pdf");
		Files.write(input.toPath(), TestPdfs.pages(false, "one"));
		File props = new File(dir, "merge.properties");
		Files.writeString(props.toPath(), "license=" + licence.getPath() + "\ninput=" + input.getPath() + "\noutput=" + output.getPath() + "\n");
		// api.pdf.MergeTester reads its image from the relative name C:\logo.jpg before it starts
		File logo = new File("C:\\logo.jpg");
		boolean made = !logo.exists() && logo.createNewFile();
		if (made)
			Files.copy(new File(picture("jpg", BufferedImage.TYPE_INT_RGB)).toPath(), logo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			System.setErr(new PrintStream(new ByteArrayOutputStream()));
			MergeTester.main(new String[] { output.getPath() });
			MergeTester.main(new String[] { licence.getPath(), input.getPath(), output.getPath() });
			com.selverix.d2e.examples.pdfapi.MergeTester.main(new String[] { props.getPath() });
		}
		finally {
			System.setOut(stdout);
			System.setErr(stderr);
			if (made)
				logo.delete();
		}
		String text = printed.toString();
		assertTrue(text.contains("Usage:"));
		assertEquals(2, text.split("An error occurred while processing file: .*\n.*" + Pattern.quote(licence.getPath())).length - 1, text);
		assertFalse(output.exists());
	}

	/** Both image producers close their file, whether it decodes or not. */
	@Test
	void imageProducersCloseTheirFile() throws Exception {
		File text = File.createTempFile("picture", ".txt");
		text.deleteOnExit();
		Files.writeString(text.toPath(), "no image");
		String jpg = picture("jpg", BufferedImage.TYPE_INT_RGB), png = picture("png", BufferedImage.TYPE_INT_RGB);
		new ImageProducer(jpg);
		new ImageProducer(text.getPath());
		new ImageRasterProducer(png);
		new ImageRasterProducer(text.getPath());
		java.util.Set<String> open = new java.util.HashSet<String>();
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				open.add(Files.readSymbolicLink(fd.toPath()).toString());
			}
			catch (java.io.IOException e) {
				// the listing's own descriptor, closed by now
			}
		for (String f : new String[] { jpg, png, text.getPath() })
			assertFalse(open.contains(new File(f).toPath().toRealPath().toString()), f);
	}

	/** Pages that inherit their resources from the page tree, and a blank page with no content. */
	@Test
	void stampsPagesWithInheritedResourcesOrNoContents() throws Exception {
		String content = "BT /F1 24 Tf 72 700 Td (one) Tj ET";
		byte[] doc = TestPdfs.assemble(java.util.Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [4 0 R 6 0 R] /Count 2 /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Page /Parent 2 0 R >>"), "");
		TextProducer text = new TextProducer(TextProducer.COURIER);
		text.setText("Stamped");
		text.setLocation(72, 600);
		ImageProducer image = new ImageProducer(picture("jpg", BufferedImage.TYPE_INT_RGB));
		image.setLocation(200, 400);
		byte[] pdf = stamp(doc, text, image);
		String[] pages = TestPdfs.text(pdf).split("\f");
		assertTrue(pages[0].contains("one") && pages[0].contains("Stamped"), pages[0]);
		assertTrue(pages[1].contains("Stamped"), pages[1]);
		assertEquals(2, json(pdf, "pages").split("/DCTDecode").length - 1);
	}
}
