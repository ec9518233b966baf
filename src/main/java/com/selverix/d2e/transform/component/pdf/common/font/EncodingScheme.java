/*
 * Maps one-byte character codes to Unicode through glyph names, keeping each code's glyph name and
 * the codes that map to a space. A static initializer builds the named standard encodings from a
 * bundled text resource. Each glyph name goes through setChar(char, String), which looks up its
 * Unicode value and passes it to setChar(char, int), where space codes are recorded. Lookups fall
 * back to the code itself when nothing is mapped. Variants copy a base encoding's names and then
 * apply a PDF Differences array.
 */
package com.selverix.d2e.transform.component.pdf.common.font;

import com.selverix.d2e.transform.common.afm.AfmReader;
import com.selverix.d2e.transform.component.pdf.common.FontEncodingTables;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.util.encoding.CharCodeMap;
import com.selverix.framework.util.IntFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ListIterator;

public class EncodingScheme extends CharCodeMap {
	public static EncodingScheme WinAnsi;
	public static EncodingScheme MacRoman;
	public static EncodingScheme Standard;
	public static EncodingScheme MacExpert;
	public static EncodingScheme PdfDoc;
	public static EncodingScheme Symbol;
	public static EncodingScheme ZapfDingbats;

	/**
	 * Codes whose mapped value is 32 (space) or 160 (no-break space), in the order they were set;
	 * setting the same code twice adds it twice.
	 */
	ArrayList m_spaces = new ArrayList();
	/**
	 * Glyph names indexed by code; setChar allocates 256 slots on first use, and createInstance
	 * replaces the array with the caller's own.
	 */
	String[] m_charNames = null;

	static {
		// The resource lists encodings as a header line '=Name start', then glyph-name lines
		// assigned to consecutive codes from start, then an '=' line containing 'end'; lines
		// starting with '#' are comments. A header '=WinAnsiEncoding 32' followed by 'space' and
		// 'exclam' sets code 32 to space and 33 to exclam. Any exception stops loading, and
		// encodings not yet reached stay null.
		InputStream is =
			EncodingScheme.class.getResourceAsStream(
				"/com/selverix/d2e/transform/component/pdf/common/font/encodings.txt");

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			EncodingScheme current = null;
			int start = 0;

			while ((line = br.readLine()) != null) {
				line = line.trim();

				// skip comment
				if (line.startsWith("#"))
					continue;

				if (line.startsWith("=")) {
					// An '=' line containing 'end' anywhere closes the current encoding, so later
					// name lines are ignored until the next header.
					if (line.indexOf("end") >= 0) {
						current = null;
						continue;
					}

					// right here i have a new encoding
					String[] tokens = line.substring(1).split("\\s");
					start = Integer.parseInt(tokens[1]);
					current = new EncodingScheme(tokens[0]);

					if (tokens[0].equals("WinAnsiEncoding"))
						WinAnsi = current;
					else if (tokens[0].equals("StandardEncoding"))
						Standard = current;
					else if (tokens[0].equals("MacRomanEncoding"))
						MacRoman = current;
					else if (tokens[0].equals("PDFDocEncoding"))
						PdfDoc = current;
					else if (tokens[0].equals("SymbolEncoding"))
						Symbol = current;
					else if (tokens[0].equals("ZapfDingbatsEncoding"))
						ZapfDingbats = current;
					else if (tokens[0].equals("MacExpertEncoding"))
						MacExpert = current;

					continue;
				}

				// add the encodings
				if (line.length() > 0 && current != null) {
					current.setChar((char) start, line);
					start++;
				}
			}

			br.close();
		} catch (Exception e) {
			// encodings that could not be read stay unset
		}
	}

	protected EncodingScheme(String encodingName) {
		loadEncoding(encodingName);
	}

	@Override
	public String toString() {
		return getEncodingName();
	}

	/**
	 * @see com.selverix.d2e.util.encoding.CharCodeMap#setChar(char, int)
	 */
	@Override
	public void setChar(char id, int value) {
		super.setChar(id, value);
		if (value == 32 || value == 160)
			m_spaces.add(IntFactory.valueOf((int) id));
	}

	/**
	 * Names are stored only for codes 0 to 255. The Unicode value comes from
	 * FontEncodingTables.getGlyphCode, and a result of 0 or any exception maps the code to itself,
	 * so an unknown name at code 65 gives 65.
	 */
	public void setChar(char id, String charName) {
		if (m_charNames == null)
			m_charNames = new String[256];

		// add the char names
		if (id >= 0 && id < 0x100)
			m_charNames[id] = charName;

		try {
			// get the correct unicode char
			int code = FontEncodingTables.getGlyphCode(charName);

			// no mapping found: fall back to the char code itself
			if (code == 0)
				code = id;

			// set the id
			setChar(id, code);
		} catch (Exception e) {
			// cannot map
			setChar(id, (int) id);
		}

	}

	/** @return char as integer. */
	@Override
	public int getChar(char id) {
		// The base map signals an unmapped code with -1, which is replaced by the code itself
		// here.
		int result = super.getChar(id);
		if (result == -1)
			result = id;

		return result;
	}

	@Override
	public int getCodepoint(char id){
		int result = super.getCodepoint(id);
		if (result == -1) result = id;
		return result;
	}

	/**
	 * Names other than the six listed, including MacExpertEncoding, return null.
	 */
	public static EncodingScheme findEncodingScheme(String encodingName) {
		EncodingScheme result = null;

		if (encodingName.equals("WinAnsiEncoding"))
			result = EncodingScheme.WinAnsi;
		else if (encodingName.equals("StandardEncoding"))
			result = EncodingScheme.Standard;
		else if (encodingName.equals("PDFDocEncoding"))
			result = EncodingScheme.PdfDoc;
		else if (encodingName.equals("MacRomanEncoding"))
			result = EncodingScheme.MacRoman;
		else if (encodingName.equals("SymbolEncoding"))
			result = EncodingScheme.Symbol;
		else if (encodingName.equals("ZapfDingbatsEncoding"))
			result = EncodingScheme.ZapfDingbats;

		return result;
	}

	/**
	 * Create an EncodingScheme from a set of char names.
	 */
	public static EncodingScheme createInstance(String[] charNames)
		throws IOException {

		EncodingScheme result = new EncodingScheme("");

		// Codes 0 to charNames.length-1 receive the names in order, so the array index is the
		// code.
		for (int i = 0; i < charNames.length; i++)
			result.setChar((char) i, charNames[i]);

		// The caller's array is kept as is rather than copied, so getCharNamesArray returns that
		// same array.
		result.m_charNames = charNames;
		return result;
	}

    public String[] getCharNamesArray() { return m_charNames; }
    
	/**
	 * getSpaceCharsArray, by contrast, returns the live list that getVariant edits.
	 */
	public int[] getSpaceChars() {
		int[] results = new int[m_spaces.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = ((Integer) m_spaces.get(i)).intValue();
		}
		return results;
	}

	public ArrayList getSpaceCharsArray(){
		return m_spaces;
	}
	
	/**
	 * Looks up the glyph name of each of the 256 codes in the AFM metrics, so the name array needs
	 * at least 256 entries.
	 */
	public int[] getCharWidths(AfmReader afm) {
		int[] result = new int[256];
		for (int i = 0; i < 256; i++) {
			// get the metrics
			result[i] = afm.getGlyphWidthFor(m_charNames[i]);
		}

		return result;
	}

	/**
	 * Copies the base names from code 1 up, then applies the font's Differences array. An integer
	 * sets the next code, and each name is assigned to that code and advances it, so [32 /space
	 * /A] sets 32 to space and 33 to A. The first name equal to SPACE, ignoring case, empties the
	 * space list built so far, dropping inherited space codes.
	 */
	public EncodingScheme getVariant(PdfDictionary font) {
		EncodingScheme result =
			new EncodingScheme("Based on " + getEncodingName());

		// copy over chars
		for (int i = 1; i < m_charNames.length; i++)
			result.setChar((char) i, m_charNames[i]);

		if (font.hasKey(PdfName.DIFFERENCES)) {
			PdfArray charDiffs = (PdfArray) font.get(PdfName.DIFFERENCES);
			ListIterator lit = charDiffs.getList().listIterator();

			int nextChar = 0;
			boolean spaceSeen = false;

			while (lit.hasNext()) {
				PdfObject item = (PdfObject) lit.next();

				if (item instanceof PdfInteger) {
					nextChar = ((PdfInteger) item).getValue();
				} else if (item instanceof PdfName) {
					result.setChar((char) nextChar, item.toString());

					if (item.toString().toUpperCase().equals("SPACE")) {
						if (spaceSeen == false)
							result.getSpaceCharsArray().clear();
						result.getSpaceCharsArray().add(
							IntFactory.valueOf(nextChar));
						spaceSeen = true;
					}

					nextChar++;
				}
			}
		}

		return result;
	}

	/**
     * Gets a copy of this encoding scheme with the differences in the
     * given array applied.
     */
	public EncodingScheme getVariant(PdfArray encoding) {
		// Same Differences rule as the dictionary form but without clearing the space list, so
		// inherited space codes stay.
		EncodingScheme result =
			new EncodingScheme("Based on " + getEncodingName());

		// copy over chars
		for (int i = 1; i < m_charNames.length; i++)
			result.setChar((char) i, m_charNames[i]);

		ListIterator lit = encoding.getList().listIterator();

		int nextChar = 0;

		while (lit.hasNext()) {
			PdfObject item = (PdfObject) lit.next();

			if (item instanceof PdfInteger) {
				nextChar = ((PdfInteger) item).getValue();
			} else if (item instanceof PdfName) {
				result.setChar((char) nextChar, item.toString());

				nextChar++;
			}
		}
		
		return result;
	}
}
