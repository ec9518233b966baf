/*
 * Checks the bundled base-14 AFM metrics: pitch, bounding box, ascender, descender, underline
 * position, italic angle, full name and a glyph width looked up by name. It also checks that
 * lookups are cached and that an unknown font fails.
 */
package com.selverix.d2e.transform.common.afm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The base-14 metrics beyond the widths that EncodingSchemeTest reads. */
class AfmReaderTest {

	@Test
	void base14Metrics() throws IOException {
		AfmReader courier = AfmReader.getAdobeAfm(AfmReader.Courier);
		assertTrue(courier.isFixedPitch());
		assertArrayEquals(new int[] { -23, -250, 715, 805 }, courier.getFontBBox());
		assertEquals(629, courier.getAscender());
		assertEquals(-157, courier.getDescender());
		assertEquals(-100, courier.getUnderlinePosition());
		// A second lookup of the same name returns the same instance.
		assertSame(courier, AfmReader.getAdobeAfm(AfmReader.Courier));

		AfmReader italic = AfmReader.getAdobeAfm(AfmReader.TimesItalic);
		assertFalse(italic.isFixedPitch());
		assertEquals(-15.5f, italic.getItalicAngle());
		assertEquals("Times Italic", italic.getFullName());
		assertEquals(974, AfmReader.getAdobeAfm(AfmReader.ZapfDingbats).getGlyphWidthFor("a1"));

		// An unknown font name throws IOException.
		assertThrows(IOException.class, () -> AfmReader.getAdobeAfm("NoSuchFont"));
	}
}
