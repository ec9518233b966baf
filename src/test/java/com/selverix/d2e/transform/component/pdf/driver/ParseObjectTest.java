/*
 * Checks PdfParserUtilities.parseObject on PDF text: one dictionary holding every basic object
 * kind, an operation in content mode, malformed input, and writing a duplicated operation back
 * out. Input strings become bytes through ISO-8859-1, one byte per char, and parsing starts at
 * offset 0.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfBoolean;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** PdfParserUtilities.parseObject on each kind of object (decodeFilters is in DecodeFiltersTest). */
class ParseObjectTest {

	private static PdfObject parse(String pdf, int flags) throws Exception {
		// The start offset goes in as a one-element array, the form in which parseObject takes it.
		return PdfParserUtilities.parseObject(pdf.getBytes(StandardCharsets.ISO_8859_1), new int[] { 0 }, flags);
	}

	@Test
	void parsesEachKind() throws Exception {
		// The leading comment is skipped; #20 in a name is a hex-escaped space; in the literal
		// string, escaped brackets, \n and octal \101 ("A") are decoded and the balanced inner
		// brackets kept; the hex string gives the two bytes H and i.
		String pdf = "% comment\n<< /I -17 /R -.5 /T true /F false /N null /Nm /A#20B /S (a\\(b\\)\\n\\101 (c))"
				+ " /H <48690> /A [1 2.5 [3]] /Ref 12 0 R /D << /K (v) >> >>";
		PdfDictionary d = (PdfDictionary) parse(pdf, 0);
		assertEquals(-17, ((PdfInteger) d.get(new PdfName("I"))).getValue());
		assertEquals(-0.5, ((PdfReal) d.get(new PdfName("R"))).getValue());
		assertEquals(true, ((PdfBoolean) d.get(new PdfName("T"))).getValue());
		assertEquals(false, ((PdfBoolean) d.get(new PdfName("F"))).getValue());
		// A key whose value is null is not stored.
		assertEquals(false, d.hasKey(new PdfName("N")));
		assertEquals("A B", ((PdfName) d.get(new PdfName("Nm"))).getName());
		assertArrayEquals("a(b)\nA (c)".getBytes(), ((PdfString) d.get(new PdfName("S"))).getBytes());
		assertArrayEquals(new byte[] { 'H', 'i' }, ((PdfString) d.get(new PdfName("H"))).getBytes());
		PdfArray a = (PdfArray) d.get(new PdfName("A"));
		assertEquals(3, a.getSize());
		// Index 2 is the nested array [3].
		assertEquals(3, ((PdfInteger) ((PdfArray) a.get(2)).get(0)).getValue());
		assertEquals(12, ((IndirectReference) d.get(new PdfName("Ref"))).getNumber());
		assertEquals("v", ((PdfDictionary) d.get(new PdfName("D"))).get(new PdfName("K")).toString());

		// content mode: operands gathered with their operator
		ContentOperation op = (ContentOperation) parse("/F1 12 Tf ET", PdfParserUtilities.CONTENT_MODE);
		assertSame(ContentOperator.SET_FONT, op.getOperator());
		assertEquals(2, op.getCount());
		// Operand indexes are zero-based, so index 1 is the size 12.
		assertEquals(12, ((PdfInteger) op.getOperand(1)).getValue());

		// malformed data gives no object
		assertNull(parse("[1 2 >>", 0));

		// a duplicate of the parsed operation writes its own operands only
		D2eByteArrayOutputStream os = new D2eByteArrayOutputStream("op");
		parse("/F1 12 Tf", PdfParserUtilities.CONTENT_MODE).duplicate().writeTo(os);
		// Written back as it was read, with one space between parts.
		assertEquals("/F1 12 Tf", new String(os.toByteArray(), StandardCharsets.ISO_8859_1));
	}
}
