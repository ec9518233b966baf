/*
 * Checks that decodeFilters runs a stream's filter chain in order and applies a Flate predictor
 * from the matching DecodeParms entry. It also checks that when a filter fails, the last good data
 * and the filters not yet applied are kept.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class DecodeFiltersTest {

	private static PdfStream stream(PdfDictionary dict, byte[] data) throws IOException {
		PdfStream pdfs = new PdfStream(null, dict, null);
		pdfs.append(data);
		return pdfs;
	}

	/** An xref stream (W [1 2 1]) with the PNG Up predictor, behind ASCIIHex and Flate. */
	@Test
	void predictedXrefStreamBehindTwoFilters() throws IOException {
		// The four rows follow W [1 2 1]: a type byte, a two-byte offset and a generation byte.
		// For example, row 0 is type 1, offset 15, generation 0.
		byte[] entries = { 1, 0, 15, 0, 1, 0, 120, 0, 2, 0, 5, 3, 1, 1, 44, 0 };
		ByteArrayOutputStream predicted = new ByteArrayOutputStream();
		for (int r = 0; r < 4; r++) {
			// Each row starts with PNG filter type 2 (Up) and then stores each byte minus the byte
			// above it, so row 1's first byte is 1 - 1 = 0.
			predicted.write(2);
			for (int i = 0; i < 4; i++)
				predicted.write(entries[r * 4 + i] - (r > 0 ? entries[r * 4 + i - 4] : 0));
		}
		ByteArrayOutputStream flate = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(flate);
		dos.write(predicted.toByteArray());
		dos.close();
		StringBuilder hex = new StringBuilder();
		for (byte b : flate.toByteArray())
			hex.append(String.format("%02x ", b));
		// The trailing '>' ends the ASCIIHex data.
		hex.append('>');

		PdfDictionary dict = new PdfDictionary();
		PdfArray filters = new PdfArray(PdfName.ASCIIHEXDECODE);
		filters.add(PdfName.FLATEDECODE);
		dict.add(PdfName.FILTER, filters);
		PdfDictionary parms = new PdfDictionary();
		parms.add(PdfName.PREDICTOR, new PdfInteger(12));
		parms.add(PdfName.COLUMNS, new PdfInteger(4));
		// DecodeParms pairs with /Filter by index: null for ASCIIHex and the predictor dictionary
		// for Flate.
		PdfArray parmArray = new PdfArray(PdfNull.NULL);
		parmArray.add(parms);
		dict.add(PdfName.DECODEPARMS, parmArray);
		PdfStream pdfs = stream(dict, hex.toString().getBytes());

		assertEquals(0x2 | 0x8, PdfParserUtilities.decodeFilters(pdfs));
		assertArrayEquals(entries, pdfs.getByteArray());
		// Once every filter has been applied, /Filter is removed from the dictionary.
		assertFalse(dict.hasKey(PdfName.FILTER));
	}

	/** A filter that fails leaves the data it was given, and stays listed with the filters after it. */
	@Test
	void failedFilterKeepsDataAndFilterEntry() throws IOException {
		PdfDictionary dict = new PdfDictionary();
		PdfArray filters = new PdfArray(PdfName.ASCIIHEXDECODE);
		filters.add(PdfName.FLATEDECODE);
		filters.add(PdfName.ASCII85DECODE);
		dict.add(PdfName.FILTER, filters);
		// ASCIIHex succeeds, but its output is not Flate data, so decoding stops at Flate.
		PdfStream pdfs = stream(dict, "6e6f7420666c617465>".getBytes());

		assertEquals(0x2, PdfParserUtilities.decodeFilters(pdfs));
		assertArrayEquals("not flate".getBytes(), pdfs.getByteArray());
		PdfArray left = (PdfArray) dict.get(PdfName.FILTER);
		// ASCIIHex drops out, while Flate and ASCII85 stay in their original order.
		assertEquals(2, left.getSize());
		assertEquals(PdfName.FLATEDECODE, left.get(0));
	}
}
