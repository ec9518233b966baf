/*
 * Parses Adobe Font Metrics text into two maps, general properties keyed by AFM keyword and glyph
 * widths keyed by glyph name, and exposes them through typed getters. parse reads line by line and
 * splits each line at its first space into a key and a value. It routes the key through a switch
 * on its hashCode, storing numbers as Float or int[] and everything else as the raw string, and
 * stops after the character metrics block. getAdobeAfm loads bundled files from the classpath on
 * first request and keeps each parsed reader in a shared static table, so later calls for the same
 * name return the same instance.
 */
package com.selverix.d2e.transform.common.afm;

import com.selverix.d2e.exceptions.ExceptionUtil;
import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.transform.component.pdf.common.FontEncodingTables;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * AfmReader.java
 *
 *  This class abstracts the details of the AdobeFontMetrics files.
 */
public class AfmReader {
    private static final DebugContext m_dc = Debug.getDC("com.selverix.d2e.transform.common.afm.AdobeAfmReader");
    private static final DebugContext m_dcParse = Debug.getDC("com.selverix.d2e.transform.common.afm.AdobeAfmReader.parse");

    /**
     * Cache of parsed readers keyed by the name passed to getAdobeAfm; created on the first call
     * and filled only after a parse finishes without throwing.
     */
    protected static Hashtable commonAfmReaders;

    /**
     * Font names for getAdobeAfm, which appends ".afm" to the given name to pick the classpath
     * resource.
     */
    public static String Courier = "Courier";
    public static String CourierBold = "Courier-Bold";
    public static String CourierBoldOblique = "Courier-BoldOblique";
    public static String CourierOblique = "Courier-Oblique";
    public static String Helvetica = "Helvetica";
    public static String HelveticaBold = "Helvetica-Bold";
    public static String HelveticaBoldOblique = "Helvetica-BoldOblique";
    public static String HelveticaOblique = "Helvetica-Oblique";
    public static String TimesRoman = "Times-Roman";
    public static String TimesBold = "Times-Bold";
    public static String TimesBoldItalic = "Times-BoldItalic";
    public static String TimesItalic = "Times-Italic";
    public static String Symbol = "Symbol";
    public static String ZapfDingbats = "ZapfDingbats";

    // member variables for the AfmReader
    protected HashMap m_prop = new HashMap(); // general properties
    /**
     * Glyph name to Integer advance width, filled only from the StartCharMetrics block;
     * getGlyphWidthFor returns 0 for names absent here.
     */
    protected HashMap m_chars = new HashMap(); // char-width pairs

    // since we're doing by a switch statement with ints
    // it is advantageous to have a set of constants
    static final int FONTNAME = 430088090;
    /**
     * Matched against kv.key.hashCode() in parse, so a key takes a case only when its String hash
     * equals one of these values. FONTNAME, FULLNAME and FAMILYNAME have no case there, so such
     * keys take the default path and are stored as strings.
     */
    static final int FULLNAME = 1395496410;
    static final int FAMILYNAME = -1502948305;
    static final int ITALICANGLE = -2037328797;
    static final int ISFIXEDPITCH = -265632490;
    static final int FONTBBOX = 429700888;
    static final int UNDERLINEPOSITION = 425555957;
    static final int UNDERLINETHICKNESS = 1887629864;

    static final int CAPHEIGHT = -812484743;
    static final int XHEIGHT = -1346249825;
    static final int ASCENDER = -766799081;
    static final int DESCENDER = -802988361;

    static final int STARTCHARMETRICS = 1672376043;

    /**
     * Protected, so code outside the package and subclasses gets instances from getAdobeAfm; init
     * runs first so every numeric getter has a Float default before parse.
     */
    protected AfmReader() {
        init();
    }

    /**
     * Seeds zero widths and heights and a false fixed-pitch flag so the getters return 0 or false
     * when the file omits these keys; a matching key in the file overwrites the entry.
     */
    private final void init() {
        Float default_val = new Float(0);
        m_prop.put("MaxWidth", default_val);
        m_prop.put("AvgWidth", default_val);
        m_prop.put("Ascender", default_val);
        m_prop.put("Descender", default_val);
        m_prop.put("XHeight", default_val);
        m_prop.put("CapHeight", default_val);
        m_prop.put("IsFixedPitch", Boolean.FALSE);
    }

    /**
     * Reads the stream as US-ASCII. Any exception raised while reading or converting numbers,
     * including a NumberFormatException or a null stream, leaves as an IOException. The stream is
     * not closed here; getAdobeAfm closes it.
     */
    protected void parse(InputStream inputStream) throws IOException, NumberFormatException {
        DebugContext dc = m_dcParse;
        dc.entry();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "US-ASCII"));

            boolean isCommonMetricsCompleted = false;

            if (dc.isEnabled(9)) {
                dc.log(9, "start Parsing AFM file :");
            }

            // Ends at end of input or right after the character metrics block, so lines after that
            // block are never read.
            while (isCommonMetricsCompleted == false) {
                String line = reader.readLine();

                if (line == null) {
                    // end of file
                    break;
                }

                if (dc.isEnabled(9)) {
                    dc.log(9, line);
                }

                // Trimmed so getKvPair splits on the first inner space; blank lines give null and
                // are skipped by the labeled block.
                line = line.trim();
                KvPair kv = getKvPair(line);
                handleLine: {
                    if (kv == null) {
                        break handleLine;
                    }

                    if (dc.isEnabled(9)) {
                        dc.log(9, "key-->" + kv.key);
                        dc.log(9, "value-->" + kv.value);
                    }

                    switch (kv.key.hashCode()) {
                    case FONTBBOX:
                        int[] intArray = new int[4];
                        // Splits on single whitespace characters and converts the first four
                        // tokens, e.g. "-23 -250 715 805" gives {-23, -250, 715, 805}. Extra
                        // tokens are ignored, and fewer than four throw, which the catch turns
                        // into an IOException.
                        String[] numbers = kv.value.split("\\s");
                        for (int i = 0; i < intArray.length; i++) {
                            intArray[i] = Integer.parseInt(numbers[i]);
                        }
                        m_prop.put(kv.key, intArray);
                        break;

                    case CAPHEIGHT:
                    case XHEIGHT:
                    case ASCENDER:
                    case DESCENDER:

                    case UNDERLINEPOSITION:
                    case UNDERLINETHICKNESS:

                    case ITALICANGLE:
                        // Stored under the key text as read from the file, so a getter finds it
                        // only when the file's spelling matches the name that getter looks up.
                        m_prop.put(kv.key, new Float(kv.value));
                        break;

                    case ISFIXEDPITCH:
                        // isFixedPitch default val is false
                        if (kv.value.indexOf("true") >= 0) m_prop.put("IsFixedPitch", Boolean.TRUE);
                        break;

                    case STARTCHARMETRICS:
                        // The value is the count of following lines to consume; each is read
                        // without the null check or trim of the main loop.
                        int numChars = Integer.parseInt(kv.value);
                        for (int i = 0; i < numChars; i++) {
                            line = reader.readLine();
                            // Each metrics line is a ';'-separated list of key/value pairs, e.g.
                            // "C 65 ; WX 667 ; N A ;" yields {C="65", WX="667", N="A"}; WX and C
                            // must be present and numeric.
                            HashMap char_kvPairs = getAllKvPairs(line);
                            Integer width = new Integer((String) char_kvPairs.get("WX"));
                            int code = Integer.parseInt((String) char_kvPairs.get("C"));
                            if (char_kvPairs.containsKey("N")) {
                                // use the glyph name, there might be no encoding
                                m_chars.put(char_kvPairs.get("N"), width);
                            }
                            else {
                                // Without an N entry the code is mapped to a name through
                                // FontEncodingTables, and the width is stored under whatever name
                                // that returns.
                                String charName = FontEncodingTables.getGlyphName(code);
                                m_chars.put(charName, width);
                            }
                        }
                        // Ends the outer loop once the declared count of lines has been read.
                        isCommonMetricsCompleted = true;
                        break;
                    default:
                        // Any other key keeps its value as a String, which is null for a key with
                        // no value; getFontName, getFullName and getFamilyName read from here.
                        m_prop.put(kv.key, kv.value);
                    }
                }
            }
        }
        catch (Exception e) {
            // A D2EInputStream gives a message naming its location, and this branch applies even
            // to IOExceptions. Other streams rethrow an IOException as it is and wrap anything
            // else using its message.
            if (inputStream instanceof D2EInputStream) {
                throw new IOException("IO error processing AFM <" + ((D2EInputStream) inputStream).getLocationName()
                        + ">, check directives. (" + ExceptionUtil.getLocalizedMessage(e) + ")");
            }
            else if (e instanceof IOException) {
                throw (IOException) e;
            }
            else {
                throw new IOException(e.getMessage());
            }
        }

        if (dc.isEnabled(9)) {
            dc.log(9, "END Parsing AFM file <<");
        }

        dc.exit();
    }

    class KvPair {
        public String key;
        public String value;
    }

    /**
     * Splits at the first space only: "ItalicAngle -12.5" gives key "ItalicAngle" and value
     * "-12.5". A line with no space, or one starting with a space, becomes a key with a null
     * value; an empty line gives null.
     */
    private final KvPair getKvPair(String line) {
        if (line.length() == 0) {
            return null;
        }
        int x = line.indexOf(' ');

        KvPair kv = new KvPair();
        if (x <= 0) {
            kv.key = line;
            kv.value = null;
        }
        else {
            kv.key = line.substring(0, x);
            kv.key = kv.key.trim();
            kv.value = line.substring(x + 1);
            kv.value = kv.value.trim();
        }
        return kv;
    }

    private final HashMap getAllKvPairs(String line) {
        // split it by ';'
        ArrayList kvs = new ArrayList();
        // Segments that are empty after trimming give null from getKvPair and are dropped; a
        // repeated key keeps its last value.
        String[] str_kv = line.split(";");
        for (int i = 0; i < str_kv.length; i++) {
            str_kv[i] = str_kv[i].trim();
            KvPair kv = getKvPair(str_kv[i]);
            if (kv != null) {
                kvs.add(kv);
            }
        }

        HashMap map = new HashMap();
        for (int i = 0; i < kvs.size(); i++) {
            KvPair kv = (KvPair) kvs.get(i);
            map.put(kv.key, kv.value);
        }

        return map;
    }

    /**
     * Returns 0 when the key is absent; the stored value must be a Float. The int getters below
     * truncate toward zero, so a Descender of -212.7 reads as -212.
     */
    private final float getProperty(String key) {
        if (m_prop.containsKey(key)) return ((Float) m_prop.get(key)).floatValue();
        return 0;
    }

    // public and private handy methods
    public int getAscender() {
        return (int) getProperty("Ascender");
    }

    public int getAvgWidth() {
        return (int) getProperty("AvgWidth");
    }

    public int getCapHeight() {
        return (int) getProperty("CapHeight");
    }

    public int getDescender() {
        return (int) getProperty("Descender");
    }

    public String getFamilyName() {
        return (String) m_prop.get("FamilyName");
    }

    public int[] getFontBBox() {
        // Null when the file had no FontBBox line; otherwise the four-element array built in
        // parse, returned by reference.
        return (int[]) m_prop.get("FontBBox");
    }

    public String getFontName() {
        return (String) m_prop.get("FontName");
    }

    public String getFullName() {
        return (String) m_prop.get("FullName");
    }

    public int getGlyphWidthFor(String glyphName) {
        Integer width = (Integer) m_chars.get(glyphName);
        if (width != null) {
            return width.intValue();
        }
        return 0;
    }

    public float getItalicAngle() {
        return getProperty("ItalicAngle");
    }

    public int getMaxWidth() {
        return (int) getProperty("MaxWidth");
    }

    public int getUnderlinePosition() {
        return (int) getProperty("UnderlinePosition");
    }

    public int getUnderlineThickness() {
        return (int) getProperty("UnderlineThickness");
    }

    public boolean isFixedPitch() {
        Boolean isFixedPitch = false;
        if (m_prop.containsKey("IsFixedPitch")) isFixedPitch = (Boolean) m_prop.get("IsFixedPitch");
        return isFixedPitch.booleanValue();
    }

    public int getXHeight() {
        return (int) getProperty("XHeight");
    }

    // static cache of the parsed Adobe base-14 AFM files, loaded lazily
    public static AfmReader getAdobeAfm(String afmName) throws IOException {
        if (commonAfmReaders == null) {
            commonAfmReaders = new Hashtable();
        }
        if (commonAfmReaders.containsKey(afmName)) {
            return (AfmReader) commonAfmReaders.get(afmName);
        }

        InputStream inputStream = null;

        AfmReader afmReader = new AfmReader();
        try {
            // The path is a fixed folder plus afmName plus ".afm". A missing resource gives a null
            // stream, which parse reports as an IOException, and nothing is cached.
            inputStream = AfmReader.class.getResourceAsStream("/com/selverix/d2e/fonts/resources/adobe/base14/" + afmName + ".afm");
            afmReader.parse(inputStream);
            // Cached only after a successful parse, so a name that failed is tried again on the
            // next call.
            commonAfmReaders.put(afmName, afmReader);
        }
        finally {
            if (inputStream != null) {
                // Runs whether parse succeeded or threw.
                inputStream.close();
            }
        }

        return afmReader;

    }

 }
