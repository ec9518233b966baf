/*
 * Drives PdfFormEditor through opening, listing, filling, grouping, flattening, page copying, data
 * export and signing, and checks each result in the saved PDF. formObjects builds one synthetic
 * form page; tests change its object strings with replace or set and then assemble them. qdf turns
 * saved bytes into qpdf's QDF text. dictWith and appearance cut single objects out of that text,
 * so an assertion sees one field's dictionary or appearance stream. save closes the editor, so an
 * editor that is saved through it must be opened again before further use.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selverix.d2e.test.TestPdfs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/** The PdfFormEditor jobs, each run as its users run it and checked in the saved file. */
class PdfFormEditorTest {

	/**
	 * The 13 terminal field names in alphabetical order, the order listFields expects from
	 * getFormFields and getFormFieldsOnPage(1). The radio parent "color" is included, but its two
	 * kids carry no /T and are not.
	 */
	static final List<String> FIELDS = Arrays.asList("agree", "color", "fruit", "go", "item1", "item2", "name", "notes", "pin",
			"price1", "price2", "sig", "size");

	/**
	 * One page holding a text (centred), multi-line, password, check box, radio (two kids), list,
	 * combo, push-button and signature field, and two rows of item/price text fields, with an
	 * unreferenced object at the end.
	 */
	static byte[] form() {
		return TestPdfs.assemble(formObjects(), "");
	}

	/**
	 * Object n of the assembled PDF is the list element at index n - 1; every "k 0 R" inside
	 * relies on that. Callers that set(i, ...) change object i + 1, and anything they add starts
	 * at object 30.
	 */
	static List<String> formObjects() {
		// Every widget is 200 wide (50 to 250) and 20 high; the two %d take the bottom and top
		// edges.
		String w = "/Type /Annot /Subtype /Widget /P 3 0 R /Rect [50 %d 250 %d] ";
		// Entry i becomes object 8 + i: name 8, notes 9, pin 10, agree 11, color 12, radio kids 13
		// and 14, fruit 15, size 16, go 17, sig 18, item1 19, item2 20, price1 21, price2 22. The
		// null entry is the radio group parent, which has no widget; the two entries after it are
		// its kids.
		String[] fields = { "/FT /Tx /T (name) /Q 1 /DA (/Helv 12 Tf 0 g) /V (old)", "/FT /Tx /Ff 4096 /T (notes) /DA (/Cour 10 Tf 0 g)",
				"/FT /Tx /Ff 8192 /T (pin)", "/FT /Btn /T (agree) /V /Off /AS /Off /AP << /N << /Yes 23 0 R /Off 24 0 R >> >>", null,
				"/Parent 12 0 R /AS /Off /AP << /N << /red 25 0 R /Off 26 0 R >> >>",
				"/Parent 12 0 R /AS /Off /AP << /N << /blue 27 0 R /Off 28 0 R >> >>", "/FT /Ch /Ff 0 /T (fruit) /Opt [(apple) (pear)]",
				"/FT /Ch /Ff 131072 /T (size) /Opt [[(s) (Small)] [(l) (Large)]]", "/FT /Btn /Ff 65536 /T (go) /StructParent 1",
				"/FT /Sig /T (sig)", "/FT /Tx /T (item1)", "/FT /Tx /T (item2)", "/FT /Tx /T (price1)", "/FT /Tx /T (price2)" };
		// Objects 1 to 7: catalog, page tree, the single page, AcroForm, page content and the two
		// fonts. The page's /Annots lists every widget but the parent 12, and /Fields lists the
		// top-level fields, so it omits the kids 13 and 14.
		List<String> objs = new ArrayList<>(Arrays.asList("<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R /Resources << >> /Annots [8 0 R 9 0 R 10 0 R"
						+ " 11 0 R 13 0 R 14 0 R 15 0 R 16 0 R 17 0 R 18 0 R 19 0 R 20 0 R 21 0 R 22 0 R] >>",
				"<< /Fields [8 0 R 9 0 R 10 0 R 11 0 R 12 0 R 15 0 R 16 0 R 17 0 R 18 0 R 19 0 R 20 0 R 21 0 R 22 0 R]"
						+ " /DA (/Helv 10 Tf 0 g) /DR << /Font << /Helv 6 0 R /Cour 7 0 R >> >> >>",
				"<< /Length 3 >>\nstream\nq Q\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>"));
		// Field i gets the Rect [50, 740 - 40i, 250, 760 - 40i]; name (i = 0) sits at 740 to 760
		// and price2 (i = 14) at 180 to 200.
		for (int i = 0; i < fields.length; i++)
			objs.add(fields[i] == null ? "<< /FT /Btn /Ff 49152 /T (color) /V /Off /Kids [13 0 R 14 0 R] >>"
					: "<< " + String.format(w, 740 - 40 * i, 760 - 40 * i) + fields[i] + " >>");
		// Objects 23 to 28 come in pairs, a form that fills a small square and an empty one. They
		// are the on and off appearances that agree (23, 24), red (25, 26) and blue (27, 28) refer
		// to.
		for (int i = 0; i < 3; i++) {
			objs.add("<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 11 >>\nstream\n0 0 9 9 re f\nendstream");
			objs.add("<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 0 >>\nstream\n\nendstream");
		}
		// Object 29 is referenced by nothing, so openOptimiseSave can see whether optimisation
		// drops it.
		objs.add("(orphan)");
		return objs;
	}

	static PdfFormEditor open(byte[] pdf) throws Exception {
		PdfFormEditor ed = new PdfFormEditor();
		ed.openStream(new ByteArrayInputStream(pdf), pdf.length);
		return ed;
	}

	/** Saves to a file (a signature needs one), closes, and returns the checked PDF. */
	static byte[] save(PdfFormEditor ed) throws Exception {
		File f = File.createTempFile("form", ".pdf");
		f.deleteOnExit();
		ed.saveToFile(f.getPath());
		ed.close();
		byte[] pdf = Files.readAllBytes(f.toPath());
		TestPdfs.assertOpens(pdf);
		return pdf;
	}

	/** The PDF as qpdf's QDF text, every object uncompressed with one key per line. */
	static String qdf(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary stream data survives the conversion.
		// With object streams disabled, every object appears in the text as "n 0 obj", which the
		// helpers below search for.
		return new String(TestPdfs.qpdf(pdf, "--qdf", "--object-streams=disable"), StandardCharsets.ISO_8859_1);
	}

	/** The object that holds the first place of the entry. */
	static String dictWith(String qdf, String entry) {
		int at = qdf.indexOf(entry);
		assertTrue(at >= 0, entry);
		// The object is cut from the nearest "obj\n" before the entry's first match to the next
		// "endobj". Only that first match counts, so the entry must be unique enough to land in
		// the intended object.
		return qdf.substring(qdf.lastIndexOf("obj\n", at), qdf.indexOf("endobj", at));
	}

	/** The stream object (dictionary and content) that the field's /AP /N refers to. */
	static String appearance(String qdf, String field) {
		// Only the first "/N k 0 R" in the field's dictionary is used, so for a check box or radio
		// kid this is the first state listed under /N.
		Matcher m = Pattern.compile("/N (\\d+) 0 R").matcher(dictWith(qdf, "/T (" + field + ")"));
		assertTrue(m.find(), field);
		// The leading newline keeps k = 3 from matching inside "13 0 obj".
		int at = qdf.indexOf("\n" + m.group(1) + " 0 obj");
		return qdf.substring(at, qdf.indexOf("endobj", at));
	}

	@Test
	void openOptimiseSave() throws Exception {
		File in = TestPdfs.write(form());
		PdfFormEditor ed = new PdfFormEditor();
		ed.openFile(in.getPath());
		String plain = new String(save(ed), StandardCharsets.ISO_8859_1);
		// The same editor is opened again because save closed it.
		ed.openFile(in.getPath());
		ed.setOptimize(true);
		String optimised = new String(save(ed), StandardCharsets.ISO_8859_1);
		assertTrue(plain.contains("(orphan)"));
		assertFalse(optimised.contains("(orphan)"));
		assertTrue(optimised.contains("/T (price2)"));
	}

	@Test
	void listFields() throws Exception {
		PdfFormEditor ed = open(form());
		assertTrue(ed.hasForm());
		assertEquals(1, ed.getPageCount());
		assertEquals(FIELDS, ed.getFormFields());
		assertEquals(FIELDS, ed.getFormFieldsOnPage(1));
		// With "price#" the match is price1 and price2, not item1 or item2.
		assertEquals(Arrays.asList("price1", "price2"), ed.getFormFieldsLike("price#"));
		Map values = ed.getFormValues();
		// Only name, agree and color carry a /V in the form, so exactly three values come back,
		// each as a byte array.
		assertEquals(3, values.size());
		assertArrayEquals("old".getBytes(), (byte[]) values.get("name"));
		assertArrayEquals("Off".getBytes(), (byte[]) values.get("agree"));
		assertFalse(open(TestPdfs.pages(false, "no form")).hasForm());
	}

	@Test
	void fillFields() throws Exception {
		PdfFormEditor ed = open(form());
		Map values = new HashMap();
		values.put("name", "Hello");
		values.put("notes", "one two three four five six seven eight");
		values.put("pin", "1234");
		values.put("agree", Boolean.TRUE);
		values.put("color", "blue");
		values.put("fruit", "pear");
		values.put("size", "Large");
		// The push button is given a form XObject made from page 1 of a separate one-page PDF that
		// shows "Go".
		values.put("go", ed.getReader().createXobjectFromPage(open(TestPdfs.pages(false, "Go")).getReader(), 1));
		ed.setFieldValues(values);
		ed.setParam("who", "World");
		ed.setFlagBit128(true);
		// {who} comes from setParam and {PageNum} from the page the field is on, giving "World on
		// page 1".
		ed.setFieldValue("item1", "{who} on page {PageNum}");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ed.saveToStream(out);
		String q = qdf(out.toByteArray());
		assertTrue(dictWith(q, "/T (name)").contains("/V (Hello)"));
		// centred: (198 - Helvetica width of "Hello" at 12) / 2
		assertTrue(appearance(q, "name").contains("/Helv 12 Tf 0 g 2 6 Td 85.332 0 Td (Hello) Tj"), appearance(q, "name"));
		// Courier at size 10 is 6 units per character. "one " to "six " take 28 characters (168),
		// and adding "seven " would reach 204, wider than the 200 box, so T* starts a second line.
		assertTrue(appearance(q, "notes").contains("Td 11.5 TL (one ) Tj (two ) Tj (three ) Tj (four ) Tj (five ) Tj (six ) Tj T*"
				+ " (seven ) Tj"), appearance(q, "notes"));
		// The password field shows one asterisk per character of "1234".
		assertTrue(appearance(q, "pin").contains("(****) Tj"));
		assertTrue(dictWith(q, "/T (item1)").contains("/V (World on page 1)"));
		assertTrue(dictWith(q, "/T (agree)").matches("(?s).*/AS /Yes.*/V /Yes.*"));
		assertTrue(dictWith(q, "/T (color)").contains("/V /blue"));
		// The six-space indent matches /blue only as a key nested in the kid's /AP /N dictionary,
		// not the parent's "/V /blue", so this finds kid 14.
		assertTrue(dictWith(q, "      /blue ").contains("/AS /blue"));
		assertTrue(dictWith(q, "      /red ").contains("/AS /Off"));
		assertTrue(dictWith(q, "/T (fruit)").contains("/V (pear)"));
		// The combo's options are [export display] pairs, so choosing "Large" stores the export
		// value l.
		assertTrue(dictWith(q, "/T (size)").contains("/V (l)"));
		assertTrue(appearance(q, "go").contains("q 0.025 0 0 0.025 92.273 0 cm /Form Do Q"), appearance(q, "go"));
		// The push button's /Ff goes from 65536 to 65537, so bit 1 is set as well.
		assertTrue(dictWith(q, "/T (go)").contains("/Ff 65537"));

		// a number in a text field, an empty paragraph in a multi-line one, a radio button without
		// kids, a radio group without a value
		List<String> objs = formObjects();
		// Ff 32768 is the radio flag, which makes agree a radio field with no kids. Dropping "/V
		// /Off" leaves color without a value.
		objs.replaceAll(o -> o.replace("/T (agree)", "/Ff 32768 /T (agree)").replace("(color) /V /Off", "(color)"));
		ed = open(TestPdfs.assemble(objs, ""));
		ed.setFieldValue("name", 42);
		// Two carriage returns make an empty paragraph, which shows as two T* in a row.
		ed.setFieldValue("notes", "one\r\rtwo");
		ed.setFieldValue("agree", "Yes");
		ed.setFieldValue("color", "blue");
		q = qdf(save(ed));
		assertTrue(appearance(q, "name").contains("(42) Tj"), appearance(q, "name"));
		assertTrue(appearance(q, "notes").contains("(one ) Tj T* T* (two ) Tj T*"), appearance(q, "notes"));
		assertTrue(dictWith(q, "/T (agree)").matches("(?s).*/AS /Yes.*/V /Yes.*"));
		assertTrue(dictWith(q, "/T (color)").contains("/V /blue"));
	}

	@Test
	void fieldGroups() throws Exception {
		PdfFormEditor ed = open(form());
		// The group's columns are item# and price#, and row 2 of setFieldGroupValues fills item2
		// and price2. getFieldGroupValue(g, 2, 1) returns the field name price1, not a value.
		int g = ed.addFieldGroup(new String[] { "item#", "price#" });
		ed.setFieldGroupValues(g, 2, new String[] { "pear", "2.50" });
		assertEquals("price1", ed.getFieldGroupValue(g, 2, 1));
		assertEquals(2, ed.getFieldGroupMax(g));
		assertEquals(2, ed.getFieldGroupMin(g));
		assertEquals(2, ed.getFieldGroupSize(g));
		String q = qdf(save(ed));
		assertTrue(dictWith(q, "/T (item2)").contains("/V (pear)"));
		assertTrue(dictWith(q, "/T (price2)").contains("/V (2.50)"));
		assertFalse(dictWith(q, "/T (price1)").contains("/V"));

		// a shorter column is skipped in the rows it does not have
		List<String> objs = formObjects();
		// Renaming price2 leaves the price column with row 1 only, so the row-2 value "9" for it
		// is dropped while item2 is still set.
		objs.replaceAll(o -> o.replace("(price2)", "(total)"));
		ed = open(TestPdfs.assemble(objs, ""));
		g = ed.addFieldGroup(new String[] { "item#", "price#" });
		ed.setFieldGroupValues(g, 2, new String[] { "fig", "9" });
		q = qdf(save(ed));
		assertTrue(dictWith(q, "/T (item2)").contains("/V (fig)"));
		assertFalse(q.contains("/V (9)"));
	}

	@Test
	void flatten() throws Exception {
		// the AcroForm as an object of its own, and as a dictionary in the catalog
		List<String> direct = formObjects();
		// The AcroForm dictionary's text is put into the catalog in place of "4 0 R", which leaves
		// object 4 unreferenced.
		direct.set(0, direct.get(0).replace("4 0 R", direct.get(3)));
		for (byte[] form : new byte[][] { form(), TestPdfs.assemble(direct, "") }) {
			PdfFormEditor ed = open(form);
			ed.setFieldValue("name", "Hello");
			ed.flattenForm();
			byte[] pdf = save(ed);
			String q = qdf(pdf);
			assertFalse(q.contains("/AcroForm"));
			assertFalse(q.contains("/Annots"));
			// Finding "Hello" as page text shows that the appearance was moved into the page
			// content.
			assertTrue(TestPdfs.text(pdf).contains("Hello"));
		}

		PdfFormEditor ed = open(form());
		ed.setFieldValue("name", "Hello");
		ed.flattenPage(1);
		byte[] pdf = save(ed);
		assertFalse(qdf(pdf).contains("/Annots"));
		assertTrue(TestPdfs.text(pdf).contains("Hello"));

		// a page without Contents gets one for the appearances
		List<String> objs = formObjects();
		// Object 3 is the page, so this removes its /Contents.
		objs.set(2, objs.get(2).replace("/Contents 5 0 R", ""));
		ed = open(TestPdfs.assemble(objs, ""));
		ed.setFieldValue("name", "Hello");
		ed.flattenPage(1);
		assertTrue(TestPdfs.text(save(ed)).contains("Hello"));
	}

	@Test
	void clonePage() throws Exception {
		PdfFormEditor ed = open(form());
		ed.insertPage(1, Map.of("name", "Copy"));
		// The copy's fields are renamed with the postfix for page 2, and the map's values apply
		// only to those renamed fields.
		String name = "name" + ed.getReader().getPageRenamePostfix(2);
		assertTrue(ed.getFormFields().contains(name));
		File f = File.createTempFile("clone", ".pdf");
		f.deleteOnExit();
		// Saved without the save helper so the editor stays open for commitPages.
		ed.saveToFile(f.getPath());
		byte[] pdf = Files.readAllBytes(f.toPath());
		assertEquals(2, TestPdfs.pageCount(pdf));
		assertTrue(dictWith(qdf(pdf), "/T (" + name + ")").contains("/V (Copy)"));
		assertTrue(dictWith(qdf(pdf), "/T (name)").contains("/V (old)"));
		// committing removes the inserted pages and their fields again
		ed.commitPages();
		pdf = save(ed);
		assertEquals(1, TestPdfs.pageCount(pdf));
		assertFalse(qdf(pdf).contains("$"));

		// a drawn note on a page whose Contents is an array object, or missing; a widget whose
		// AP is an object; a check box whose states are an object; a radio group whose Kids is an
		// array object, renamed on the copy (0x40)
		for (String contents : new String[] { "/Contents 31 0 R", "" }) {
			List<String> objs = formObjects();
			// Added objects: 30 is a Square note drawn by 23, 31 is the array [5 0 R], 32 is an
			// /AP dictionary for go (object 17), 33 is the radio Kids array and 34 is agree's
			// (object 11) state dictionary.
			objs.set(2, objs.get(2).replace("/Contents 5 0 R", contents).replace("/Annots [", "/Annots [30 0 R "));
			objs.set(16, objs.get(16).replace("/StructParent 1", "/AP 32 0 R"));
			objs.set(10, objs.get(10).replace("<< /Yes 23 0 R /Off 24 0 R >>", "34 0 R"));
			objs.set(11, objs.get(11).replace("[13 0 R 14 0 R]", "33 0 R"));
			objs.addAll(Arrays.asList("<< /Type /Annot /Subtype /Square /Rect [5 5 25 25] /AP << /N 23 0 R >> >>", "[5 0 R]",
					"<< /N 24 0 R >>", "[13 0 R 14 0 R]", "<< /Yes 23 0 R /Off 24 0 R >>"));
			ed = open(TestPdfs.assemble(objs, ""));
			ed.setFlagBit64(true);
			ed.insertPage(1, Map.of("name", "Copy"));
			// The shared arrays 31 and 33 still hold their original entries after the copy, so the
			// copy did not rewrite them in place.
			assertEquals("ArraySize = 1\n value:5", ed.getReader().getObjectData(31).toString());
			assertEquals("ArraySize = 2\n value:13 value:14", ed.getReader().getObjectData(33).toString());
			// the copy draws the note in a stream of its own, and the original keeps its contents
			String[] pages = TestPdfs.run("qpdf", "--show-pages", TestPdfs.write(save(ed)).getPath()).split("page 2:");
			assertEquals(contents.isEmpty() ? 0 : 1, pages[0].split("\n    ").length - 1);
			assertEquals(contents.isEmpty() ? 1 : 2, pages[1].split("\n    ").length - 1);
		}

		// committing deletes what the copy draws the note with, and the note keeps its appearance
		List<String> objs = formObjects();
		objs.set(2, objs.get(2).replace("/Annots [", "/Annots [30 0 R "));
		objs.add("<< /Type /Annot /Subtype /Square /Rect [5 5 25 25] /AP << /N 25 0 R >> >>");
		ed = open(TestPdfs.assemble(objs, ""));
		ed.insertPage(1, null);
		ed.commitPages();
		// The form holds three streams that fill that square (23, 25, 27), so after commit exactly
		// those remain, the note's appearance among them.
		assertEquals(3, qdf(save(ed)).split("0 0 9 9 re").length - 1);

		// a page with widgets in a document without an AcroForm, or with one without DR
		for (String left : new String[] { " /AcroForm 4 0 R", " /DR << /Font << /Helv 6 0 R /Cour 7 0 R >> >>" }) {
			objs = formObjects();
			objs.replaceAll(o -> o.replace(left, ""));
			ed = open(TestPdfs.assemble(objs, ""));
			ed.insertPage(1, Map.of("name", "Copy"));
			assertEquals(2, TestPdfs.pageCount(save(ed)));
		}
	}

	@Test
	void pagesFromAnotherForm() throws Exception {
		PdfFormEditor ed = open(form());
		// Each call adds one page from a fresh editor over the same form, so 1 + 4 = 5 pages.
		ed.insertPageFrom(open(form()), 1, 1, Map.of("name", "Inserted"));
		ed.appendPageFrom(open(form()), 1, null);
		ed.appendPage(open(form()).getReader(), 1);
		ed.appendAllPages(open(form()));
		assertEquals(5, ed.getPageCount());
		String q = qdf(save(ed));
		// The prefix "/T (name" also counts the renamed copies: the original and four more.
		assertEquals(5, q.split("/T \\(name").length - 1);
		assertTrue(q.contains("/V (Inserted)"));
		// the annotation keys A, AA, StructParent and OC are not copied
		assertEquals(1, q.split("/StructParent ").length - 1);

		// committing deletes pages from another PDF again, also where they share a font, an image and a stream
		String page = "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> /XObject << /Im1 6 0 R >> >> /Contents [7 0 R %d 0 R] >>";
		String stream = "<< /Length 30 >>\nstream\nBT /F1 9 Tf (%s) Tj ET /Im1 Do\nendstream";
		// Donor objects: 3 and 4 are pages sharing font 5, image 6 and content 7; page 3 adds
		// stream 8 and page 4 adds stream 9.
		PdfFormEditor donor = open(TestPdfs.assemble(Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				String.format(page, 8), String.format(page, 9), "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /XObject /Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8 /Length 1 >>\nstream\n0\nendstream",
				String.format(stream, "B0"), String.format(stream, "B1"), String.format(stream, "B2")), ""));
		ed = open(form());
		ed.insertPageFrom(donor, 1, 1, null);
		ed.appendPageFrom(donor, 2, null);
		ed.appendPage(donor.getReader(), 1);
		ed.commitPages();
		assertEquals(1, TestPdfs.pageCount(save(ed)));
	}

	@Test
	void exportFormData() throws Exception {
		File in = TestPdfs.write(form());
		PdfFormEditor ed = new PdfFormEditor();
		ed.openFile(in.getPath());
		ed.setFieldValue("name", "Hello <Me> & you");
		ed.setFieldValue("agree", Boolean.TRUE);
		File fdf = File.createTempFile("form", ".fdf");
		File xfdf = File.createTempFile("form", ".xfdf");
		fdf.deleteOnExit();
		xfdf.deleteOnExit();
		ed.exportFormData(fdf.getPath());
		ed.exportFormDataAsXml(xfdf.getPath());
		String f = Files.readString(fdf.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(f.startsWith("%FDF-1.4"));
		// FDF keeps <, > and & as they are inside its literal string, and /F names the opened
		// file.
		assertTrue(f.contains("<</T(name)/V(Hello <Me> & you)\n>>"));
		assertTrue(f.contains("<</T(agree)/V/Yes\n>>"));
		assertTrue(f.contains("/F(" + in.getPath() + ")"));
		assertFalse(f.contains("/ID"));
		String x = Files.readString(xfdf.toPath(), StandardCharsets.ISO_8859_1);
		// XFDF escapes < and & but leaves >, and the parse below proves the XML is well formed.
		assertTrue(x.contains("<field name=\"name\"><value>Hello &lt;Me> &amp; you</value></field>"));
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xfdf);
		assertTrue(x.contains("<field name=\"agree\"><value>Yes</value></field>"));
		// A field with no value is still exported, as an empty value element.
		assertTrue(x.contains("<field name=\"pin\"><value/></field>"));
		assertTrue(x.contains("<f href=\"" + in.getPath() + "\"/>"));
	}

	@Test
	void signatureAppearance() throws Exception {
		File jpg = File.createTempFile("sign", ".jpg");
		jpg.deleteOnExit();
		ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		PdfFormEditor ed = open(form());
		ed.setSignature(jpg.getPath(), 0);
		// The byte array appears in the saved PDF as the hex string /Cert <010203>.
		ed.setFieldValue("sig", new byte[] { 1, 2, 3 });
		String q = qdf(save(ed));
		assertTrue(q.contains("/Cert <010203>"));
		assertTrue(q.contains("/Type /Sig"));
		String ap = appearance(q, "sig");
		// sig is field 10, so its Rect is [50 340 250 360] and its appearance box is 200 by 20.
		assertTrue(ap.contains("/BBox [\n    0\n    0\n    200\n    20\n  ]"), ap);
		assertTrue(ap.contains("/FRM Do"), ap);
		assertTrue(q.contains("/Subtype /Image"));
		assertTrue(q.contains("/Form Do"));

		// the signing time /M names the same instant in UTC (offset Z) and under daylight saving
		TimeZone zone = TimeZone.getDefault();
		try {
			for (TimeZone tz : new TimeZone[] { TimeZone.getTimeZone("UTC"),
					new SimpleTimeZone(-18000000, "EDT", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 86400000, 3600000) }) {
				TimeZone.setDefault(tz);
				ed = open(form());
				ed.setFieldValue("sig", new byte[] { 1 });
				Matcher m = Pattern.compile("/M \\(D:(\\d{14})([-+Z])(\\d\\d)'(\\d\\d)'\\)").matcher(qdf(save(ed)));
				assertTrue(m.find(), tz.getID());
				// Offset in seconds is sign times 60 times (60 h + m); -04'00' gives -60 * 240 =
				// -14400. Z takes the plus branch and has offset 00'00'.
				long offset = (m.group(2).equals("-") ? -60 : 60) * (60 * Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(4)));
				// The local digits are read as if they were UTC, then the offset is subtracted to
				// get the real instant; 600 s of slack allows for the run time.
				long at = LocalDateTime.parse(m.group(1), DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toEpochSecond(ZoneOffset.UTC) - offset;
				assertTrue(Math.abs(at - System.currentTimeMillis() / 1000) < 600, m.group());
			}
		} finally {
			// TimeZone.setDefault changes the whole JVM, so the zone is restored even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}

		// a template smaller than the field: the FRM form keeps the field's box, and the text sits at
		// its top left; the AcroForm lists its fonts in an object of their own
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		List<String> objs = formObjects();
		// objs.size() + 1 is the number of the object appended on the next line, which now holds
		// DR's font dictionary.
		objs.set(3, objs.get(3).replace("/Font << /Helv 6 0 R /Cour 7 0 R >>", "/Font " + (objs.size() + 1) + " 0 R"));
		objs.add("<< /Helv 6 0 R /Cour 7 0 R >>");
		ed = open(TestPdfs.assemble(objs, ""));
		ed.setSignature(jpg.getPath(), 0);
		ed.setFieldValue("sig", new byte[] { 1 });
		q = qdf(save(ed));
		// Both the FRM and the n2 forms keep the field's 200 by 20 box rather than the 30 by 10
		// image size.
		for (String layer : new String[] { "/FRM", "/n2" }) {
			Matcher m = Pattern.compile(layer + " (\\d+) 0 R").matcher(q);
			assertTrue(m.find(), layer);
			String obj = q.substring(q.indexOf("\n" + m.group(1) + " 0 obj"));
			assertTrue(obj.substring(0, obj.indexOf("endobj")).contains("/BBox [\n    0\n    0\n    200\n    20\n  ]"), obj);
		}
		assertTrue(q.contains("BT 1 0 0 1 20 4 Tm "));
		// n2 takes the font of DR, and no other Helvetica is made
		assertTrue(q.contains("/Font <<\n      /Helv "));
		// Exactly one Helvetica font object exists after signing, so n2 reused DR's Helv.
		assertEquals(1, q.split("/BaseFont /Helvetica\n").length - 1);
	}
}
