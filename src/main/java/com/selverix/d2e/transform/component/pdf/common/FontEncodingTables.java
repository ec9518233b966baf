/*
 * Builds lookup tables once, at class load, that turn PDF character names into character codes and
 * back, and that turn common font names into the fourteen standard PDF base font names. The first
 * static block fills a WinAnsi name-to-code map and then reads the glyph list resource into a
 * name-to-code map and a code-to-name map. The second static block fills the font alias map.
 * getEncodingCode tries the WinAnsi map first and falls back to the glyph list, while getGlyphCode
 * and getGlyphName query only the glyph list maps. All tables are static and shared, and the shown
 * methods only read them.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.framework.util.IntFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * contains tables for various encodings used in fonts.
 * 
 */
public class FontEncodingTables {

	/** WinAnsi encoding maps character names to character codes. */
	static HashMap winAnsiCodes = null;

	/**
	 * maps character names to character codes, as listed in glyphlist.txt
	 */
	static HashMap nameToCode = null;

	/**
	 * maps character codes to character names, as listed in glyphlist.txt
	 */
	static HashMap codeToName = null;

	// names of the 14 built-in fonts supported by PDF
	public static final String courier = "Courier";
	public static final String courierBold = "Courier-Bold";
	public static final String courierBoldOblique = "Courier-BoldOblique";
	public static final String courierOblique = "Courier-Oblique";
	public static final String helvetica = "Helvetica";
	public static final String helveticaBold = "Helvetica-Bold";
	public static final String helveticaBoldOblique = "Helvetica-BoldOblique";
	public static final String helveticaOblique = "Helvetica-Oblique";
	public static final String timesRoman = "Times-Roman";
	public static final String timesBold = "Times-Bold";
	public static final String timesBoldItalic = "Times-BoldItalic";
	public static final String timesItalic = "Times-Italic";
	/**
	 * Symbol and ZapfDingbats appear in fontAliases only as aliases of themselves, unlike the
	 * Times, Courier and Helvetica families.
	 */
	public static final String symbol = "Symbol";
	public static final String zapfDingbats = "ZapfDingbats";

	// static initialization of winAnsiCodes table
	static {
		winAnsiCodes = new HashMap(150);

		// Keys are case-sensitive, so an upper-case and a lower-case name are separate entries,
		// for example "Aacute" gives 193 and "aacute" gives 225. Each code is boxed through
		// IntFactory because the raw HashMap holds only objects.
		winAnsiCodes.put("Aacute", IntFactory.valueOf(193));
		winAnsiCodes.put("aacute", IntFactory.valueOf(225));
		winAnsiCodes.put("Acircumflex", IntFactory.valueOf(194));
		winAnsiCodes.put("acircumflex", IntFactory.valueOf(226));
		winAnsiCodes.put("acute", IntFactory.valueOf(180));
		winAnsiCodes.put("Adieresis", IntFactory.valueOf(196));
		winAnsiCodes.put("adieresis", IntFactory.valueOf(228));
		winAnsiCodes.put("AE", IntFactory.valueOf(198));
		winAnsiCodes.put("ae", IntFactory.valueOf(230));
		winAnsiCodes.put("Agrave", IntFactory.valueOf(192));
		winAnsiCodes.put("agrave", IntFactory.valueOf(224));
		winAnsiCodes.put("Aring", IntFactory.valueOf(197));
		winAnsiCodes.put("aring", IntFactory.valueOf(229));
		winAnsiCodes.put("asciicircum", IntFactory.valueOf(94));
		winAnsiCodes.put("Atilde", IntFactory.valueOf(195));
		winAnsiCodes.put("atilde", IntFactory.valueOf(227));
		winAnsiCodes.put("brokenbar", IntFactory.valueOf(166));
		winAnsiCodes.put("bullet", IntFactory.valueOf(149));
		winAnsiCodes.put("Ccedilla", IntFactory.valueOf(199));
		winAnsiCodes.put("ccedilla", IntFactory.valueOf(231));
		winAnsiCodes.put("cedilla", IntFactory.valueOf(184));
		winAnsiCodes.put("cent", IntFactory.valueOf(162));
		winAnsiCodes.put("circumflex", IntFactory.valueOf(136));
		winAnsiCodes.put("copyright", IntFactory.valueOf(169));
		winAnsiCodes.put("currency", IntFactory.valueOf(164));
		winAnsiCodes.put("dagger", IntFactory.valueOf(134));
		winAnsiCodes.put("daggerdbl", IntFactory.valueOf(135));
		winAnsiCodes.put("degree", IntFactory.valueOf(176));
		winAnsiCodes.put("dieresis", IntFactory.valueOf(168));
		winAnsiCodes.put("divide", IntFactory.valueOf(247));
		winAnsiCodes.put("Eacute", IntFactory.valueOf(201));
		winAnsiCodes.put("eacute", IntFactory.valueOf(233));
		winAnsiCodes.put("Ecircumflex", IntFactory.valueOf(202));
		winAnsiCodes.put("ecircumflex", IntFactory.valueOf(234));
		winAnsiCodes.put("Edieresis", IntFactory.valueOf(203));
		winAnsiCodes.put("edieresis", IntFactory.valueOf(235));
		winAnsiCodes.put("Egrave", IntFactory.valueOf(200));
		winAnsiCodes.put("egrave", IntFactory.valueOf(232));
		winAnsiCodes.put("ellipsis", IntFactory.valueOf(133));
		winAnsiCodes.put("emdash", IntFactory.valueOf(151));
		winAnsiCodes.put("endash", IntFactory.valueOf(150));
		winAnsiCodes.put("Eth", IntFactory.valueOf(208));
		winAnsiCodes.put("eth", IntFactory.valueOf(240));
		winAnsiCodes.put("Euro", IntFactory.valueOf(128));
		winAnsiCodes.put("exclamdown", IntFactory.valueOf(161));
		winAnsiCodes.put("florin", IntFactory.valueOf(131));
		winAnsiCodes.put("fraction", IntFactory.valueOf(47));
		winAnsiCodes.put("germandbls", IntFactory.valueOf(223));
		winAnsiCodes.put("guillemotleft", IntFactory.valueOf(171));
		winAnsiCodes.put("guillemotright", IntFactory.valueOf(187));
		winAnsiCodes.put("guilsinglleft", IntFactory.valueOf(139));
		winAnsiCodes.put("guilsinglright", IntFactory.valueOf(155));
		winAnsiCodes.put("hungarumlaut", IntFactory.valueOf(28));
		winAnsiCodes.put("Iacute", IntFactory.valueOf(205));
		winAnsiCodes.put("iacute", IntFactory.valueOf(237));
		winAnsiCodes.put("Icircumflex", IntFactory.valueOf(206));
		winAnsiCodes.put("icircumflex", IntFactory.valueOf(238));
		winAnsiCodes.put("Idieresis", IntFactory.valueOf(207));
		winAnsiCodes.put("idieresis", IntFactory.valueOf(239));
		winAnsiCodes.put("Igrave", IntFactory.valueOf(204));
		winAnsiCodes.put("igrave", IntFactory.valueOf(236));
		winAnsiCodes.put("logicalnot", IntFactory.valueOf(172));
		winAnsiCodes.put("macron", IntFactory.valueOf(175));
		winAnsiCodes.put("minus", IntFactory.valueOf(45));
		winAnsiCodes.put("mu", IntFactory.valueOf(181));
		winAnsiCodes.put("multiply", IntFactory.valueOf(215));
		winAnsiCodes.put("Ntilde", IntFactory.valueOf(209));
		winAnsiCodes.put("ntilde", IntFactory.valueOf(241));
		winAnsiCodes.put("Oacute", IntFactory.valueOf(211));
		winAnsiCodes.put("oacute", IntFactory.valueOf(243));
		winAnsiCodes.put("Ocircumflex", IntFactory.valueOf(212));
		winAnsiCodes.put("ocircumflex", IntFactory.valueOf(244));
		winAnsiCodes.put("Odieresis", IntFactory.valueOf(214));
		winAnsiCodes.put("odieresis", IntFactory.valueOf(246));
		winAnsiCodes.put("OE", IntFactory.valueOf(140));
		winAnsiCodes.put("oe", IntFactory.valueOf(156));
		winAnsiCodes.put("Ograve", IntFactory.valueOf(210));
		winAnsiCodes.put("ograve", IntFactory.valueOf(242));
		winAnsiCodes.put("onehalf", IntFactory.valueOf(189));
		winAnsiCodes.put("onequarter", IntFactory.valueOf(188));
		winAnsiCodes.put("onesuperior", IntFactory.valueOf(185));
		winAnsiCodes.put("ordfeminine", IntFactory.valueOf(170));
		winAnsiCodes.put("ordmasculine", IntFactory.valueOf(186));
		winAnsiCodes.put("Oslash", IntFactory.valueOf(216));
		winAnsiCodes.put("oslash", IntFactory.valueOf(248));
		winAnsiCodes.put("Otilde", IntFactory.valueOf(213));
		winAnsiCodes.put("otilde", IntFactory.valueOf(245));
		winAnsiCodes.put("paragraph", IntFactory.valueOf(182));
		winAnsiCodes.put("periodcentered", IntFactory.valueOf(183));
		winAnsiCodes.put("perthousand", IntFactory.valueOf(137));
		winAnsiCodes.put("plusminus", IntFactory.valueOf(177));
		winAnsiCodes.put("questiondown", IntFactory.valueOf(191));
		winAnsiCodes.put("quotedblbase", IntFactory.valueOf(132));
		winAnsiCodes.put("quotedblleft", IntFactory.valueOf(147));
		winAnsiCodes.put("quotedblright", IntFactory.valueOf(148));
		winAnsiCodes.put("quoteleft", IntFactory.valueOf(145));
		winAnsiCodes.put("quoteright", IntFactory.valueOf(146));
		winAnsiCodes.put("quotesinglbase", IntFactory.valueOf(130));
		winAnsiCodes.put("quotesingle", IntFactory.valueOf(39));
		winAnsiCodes.put("registered", IntFactory.valueOf(174));
		winAnsiCodes.put("Scaron", IntFactory.valueOf(138));
		winAnsiCodes.put("scaron", IntFactory.valueOf(154));
		winAnsiCodes.put("section", IntFactory.valueOf(167));
		winAnsiCodes.put("semicolon", IntFactory.valueOf(59));
		winAnsiCodes.put("sterling", IntFactory.valueOf(163));
		winAnsiCodes.put("Thorn", IntFactory.valueOf(222));
		winAnsiCodes.put("thorn", IntFactory.valueOf(254));
		winAnsiCodes.put("threequarters", IntFactory.valueOf(190));
		winAnsiCodes.put("threesuperior", IntFactory.valueOf(179));
		winAnsiCodes.put("tilde", IntFactory.valueOf(152));
		winAnsiCodes.put("trademark", IntFactory.valueOf(153));
		winAnsiCodes.put("twosuperior", IntFactory.valueOf(178));
		winAnsiCodes.put("Uacute", IntFactory.valueOf(218));
		winAnsiCodes.put("uacute", IntFactory.valueOf(250));
		winAnsiCodes.put("Ucircumflex", IntFactory.valueOf(219));
		winAnsiCodes.put("ucircumflex", IntFactory.valueOf(251));
		winAnsiCodes.put("Udieresis", IntFactory.valueOf(220));
		winAnsiCodes.put("udieresis", IntFactory.valueOf(252));
		winAnsiCodes.put("Ugrave", IntFactory.valueOf(217));
		winAnsiCodes.put("ugrave", IntFactory.valueOf(249));
		winAnsiCodes.put("Yacute", IntFactory.valueOf(221));
		winAnsiCodes.put("yacute", IntFactory.valueOf(253));
		winAnsiCodes.put("Ydieresis", IntFactory.valueOf(159));
		winAnsiCodes.put("ydieresis", IntFactory.valueOf(255));
		winAnsiCodes.put("yen", IntFactory.valueOf(165));
		winAnsiCodes.put("Zcaron", IntFactory.valueOf(142));
		winAnsiCodes.put("zcaron", IntFactory.valueOf(158));

		// The glyph list is loaded in the same static block, after the WinAnsi table. An
		// IOException becomes a RuntimeException, which makes class initialization fail with
		// ExceptionInInitializerError, and later uses of the class then get NoClassDefFoundError.
		try {
			loadGlyphList();
		}
		catch (IOException e) {
			throw (new RuntimeException(e));
		}
	}

	/**
	 * gets the code for a given character name according to the default
	 * encoding (WinAnsiEncoding), falling back to the glyph list.
	 * 
	 * @param name
	 *            The name of the character whose code we seek.
	 * @return The code for the character named in the default encoding.
	 * @throws IOException
	 */
	public static int getEncodingCode(String name) throws IOException {

		// A WinAnsi entry takes precedence over any glyph list entry for the same name, so "Euro"
		// always yields 128 here. A name in neither table reaches getGlyphCode and comes back as
		// 0.
		if (winAnsiCodes.containsKey(name)) {
			return ((Integer) winAnsiCodes.get(name)).intValue();
		}
		else {
			return getGlyphCode(name);
		}
	}

	/**
	 * gets the code for a character name from the glyph list, 0 if the name
	 * is unknown.
	 */
	public static int getGlyphCode(String name) throws IOException {
		// A missing name gives null from the map, which is turned into 0. Callers therefore cannot
		// tell an unknown name from a name listed with code 0.
		Integer code = (Integer) nameToCode.get(name);
		if (code == null) {
			return 0;
		}
		return code.intValue();
	}

	/**
	 * gets the glyph name listed in the glyph list for the given character
	 * code.
	 */
	public static final String getGlyphName(int code) throws IOException {
		// Returns null when no glyph list line produced this code. The lookup works because boxed
		// Integer keys compare by value.
		return (String) codeToName.get(IntFactory.valueOf(code));
	}

	/**
	 * loads codeToName and nameToCode tables from the glyphlist.txt resource.
	 */
	private static void loadGlyphList() throws IOException {
		// Both maps are created fresh here. The only shown caller is the static initializer, so
		// they are filled exactly once.
		nameToCode = new HashMap(5000);
		codeToName = new HashMap(5000);

		// The absolute resource path is resolved from the classpath root rather than relative to
		// this class's package.
		InputStream is = FontEncodingTables.class
				.getResourceAsStream("/com/selverix/d2e/transform/component/pdf/common/font/glyphlist.txt");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String name, hexValue;
		hexValue = name = null;
		Integer code = null;

		boolean eof = false;
		while (!eof) {
			String line = br.readLine();
			if (line == null) {
				eof = true;
				break;
			}
			else if (line.startsWith("#")) {
				continue;
			}
			// Each line is split at its first semicolon, with the name to the left and a
			// hexadecimal code to the right.
			int colonPos = line.indexOf(';');
			try {
				// The text after the semicolon must be a single hex number, for example
				// "name;00E9" gives 233. An empty line parses "" and fails, and so does a line
				// whose code part holds several space-separated values. Both throw
				// NumberFormatException, which the empty catch swallows, so such lines are
				// silently skipped.
				code = IntFactory.valueOf(Integer.parseInt(line.substring(colonPos + 1, line.length()), 16));
				// The String constructor copies the substring into its own String before it
				// becomes a map key.
				name = new String(line.substring(0, colonPos));
				nameToCode.put(name, code);
				// When several names share a code, the first one read stays in codeToName. In
				// nameToCode, a later line with a repeated name overwrites the earlier code.
				if (!codeToName.containsKey(code)) codeToName.put(code, name);
			}
			catch (NumberFormatException nfe) {
			}
		}
		br.close();
	}

	/**
	 * Declared after the first static block, and static initializers run in text order, so this
	 * map is created and then filled by the block that follows.
	 */
	static HashMap fontAliases = new HashMap(40);

	static {
		// Each standard name maps to itself, so getStandardName also accepts names that are
		// already standard.
		fontAliases.put("Times-Roman", "Times-Roman");
		fontAliases.put("Times-Bold", "Times-Bold");
		fontAliases.put("Times-Italic", "Times-Italic");
		fontAliases.put("Times-BoldItalic", "Times-BoldItalic");
		fontAliases.put("Courier", "Courier");
		fontAliases.put("Courier-Bold", "Courier-Bold");
		fontAliases.put("Courier-Oblique", "Courier-Oblique");
		fontAliases.put("Courier-BoldOblique", "Courier-BoldOblique");
		fontAliases.put("Helvetica", "Helvetica");
		fontAliases.put("Helvetica-Bold", "Helvetica-Bold");
		fontAliases.put("Helvetica-Oblique", "Helvetica-Oblique");
		fontAliases.put("Helvetica-BoldOblique", "Helvetica-BoldOblique");
		fontAliases.put("Symbol", "Symbol");
		fontAliases.put("ZapfDingbats", "ZapfDingbats");
		// The TimesNewRoman, CourierNew and Arial variants map onto the Times, Courier and
		// Helvetica families. For Courier and Helvetica, Italic becomes Oblique, so
		// "Arial-BoldItalic" resolves to "Helvetica-BoldOblique".
		fontAliases.put("TimesNewRoman", "Times-Roman");
		fontAliases.put("TimesNewRoman-Bold", "Times-Bold");
		fontAliases.put("TimesNewRoman-Italic", "Times-Italic");
		fontAliases.put("TimesNewRoman-BoldItalic", "Times-BoldItalic");
		fontAliases.put("CourierNew", "Courier");
		fontAliases.put("CourierNew-Bold", "Courier-Bold");
		fontAliases.put("CourierNew-Italic", "Courier-Oblique");
		fontAliases.put("CourierNew-BoldItalic", "Courier-BoldOblique");
		fontAliases.put("Arial", "Helvetica");
		fontAliases.put("Arial-Bold", "Helvetica-Bold");
		fontAliases.put("Arial-Italic", "Helvetica-Oblique");
		fontAliases.put("Arial-BoldItalic", "Helvetica-BoldOblique");
	}

	public static final String getStandardName(String lookup) {
		// The lookup is an exact, case-sensitive match and returns null for any name not listed,
		// for example "arial".
		return (String) fontAliases.get(lookup);
	}

}
