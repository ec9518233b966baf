package com.selverix.d2e.transform.component.pdf.common.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selverix.d2e.transform.common.afm.AfmReader;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The standard encodings, the base-14 metrics, and the CMap side of the character maps. */
class EncodingSchemeTest {

	/** Text fields without /Widths take Helvetica's widths in PDFDocEncoding order. */
	@Test
	void pdfDocWidthsOfHelvetica() throws IOException {
		int[] widths = EncodingScheme.PdfDoc.getCharWidths(AfmReader.getAdobeAfm(AfmReader.Helvetica));
		assertEquals(667, widths['A']);
		assertEquals(278, widths[' ']);
		assertEquals(350, widths[0x80]);
		assertEquals("bullet", EncodingScheme.PdfDoc.getCharNamesArray()[0x80]);
	}

	@Test
	void standardEncodingsMapCodesToUnicode() {
		assertEquals(0x20AC, EncodingScheme.WinAnsi.getChar((char) 0x80));
		assertEquals(0x2019, EncodingScheme.Standard.getChar((char) 0x27));
		assertEquals(0x00C4, EncodingScheme.MacRoman.getChar((char) 0x80));
		assertEquals(0x03B1, EncodingScheme.Symbol.getChar((char) 0x61));
		assertEquals("a1", EncodingScheme.ZapfDingbats.getCharNamesArray()[0x21]);
		assertEquals(EncodingScheme.WinAnsi, EncodingScheme.findEncodingScheme("WinAnsiEncoding"));
	}

	/** A ToUnicode CMap that maps a code to the private use area, as the EUDC font lookup reads it. */
	@Test
	void cmapMapsBothWays() throws Exception {
		String cmap = "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "2 beginbfchar <0041> <E000> <0042> <00660069> endbfchar\n"
				+ "1 beginbfrange <0100> <0102> <0061> endbfrange\n";
		CMapTable table = CMapParser.parseBytes(cmap.getBytes());
		assertEquals(0xE000, table.getChar((char) 0x41));
		assertEquals(0x41, table.getCodepoint('\uE000'));
		assertEquals('f', table.getChar((char) 0x42));
		assertEquals('b', table.getChar((char) 0x101));
		assertEquals(-1, table.getCodepoint('\uE001'));

		// a CIDFont's CMap maps a code to its CID
		table = CMapParser.parseBytes("1 begincodespacerange <0000> <FFFF> endcodespacerange 1 begincidchar <0043> 276 endcidchar".getBytes());
		assertEquals(276, table.getChar((char) 0x43));
	}
}
