/*
 * Holds the metrics and character widths of a CID-keyed font and builds the three PDF dictionaries
 * that describe it: a font descriptor, a CIDFont and a Type0 font. Callers fill the fields through
 * the setters and width methods, then build the descriptor. A reference to the descriptor goes
 * into toCidFont, and a reference to the CIDFont goes into toType0Font. Widths are queued in a
 * WidthTable in the order they are added and written out as the W array. Several public static
 * instances are created at class load, and one of them is configured in the static block.
 */
package com.selverix.d2e.transform.component.pdf.common;

import java.util.ArrayList;

public class PdfFont {


    PdfName baseFont;

    String encoding;

    int ascent;

    int capHeight;

    int descent;

    int flags;

    int italicAngle;

    int stemV;

    /**
     * Collects W array entries in insertion order. The W array is a flat sequence in which each
     * entry is either a start CID followed by an array of widths, or a start CID, an end CID and
     * one shared width. Entries are neither sorted nor merged, so callers add them in the order
     * they should appear.
     */
    class WidthTable implements WidthWriter {

        /**
         * Covers consecutive CIDs with individual widths. For start 40 and widths {500, 600} it
         * appends 40 [500 600], giving CID 40 width 500 and CID 41 width 600.
         */
        class WidthArrayEntry implements WidthWriter {

            int firstChar;
            int[] widths;

            WidthArrayEntry(int char1, int[] w) {

                firstChar = char1;
                widths = w;
            }

            public void appendTo(PdfArray array) {

                array.add(new PdfInteger(firstChar));

                PdfArray widthArray = new PdfArray();
                array.add(widthArray);

                for (int i=0; i<widths.length; i++) {

                    widthArray.add(new PdfInteger(widths[i]));
                }
            }
        }

        /**
         * Covers a run of CIDs that share one width. Start 10, end 12 and width 300 append 10 12
         * 300, which sets CIDs 10, 11 and 12 to 300.
         */
        class  WidthRangeEntry implements WidthWriter {

            int firstChar;
            int lastChar;
            int width;

            WidthRangeEntry(int char1, int char2, int w) {

                firstChar = char1;
                lastChar = char2;
                width = w;
            }

            public void appendTo(PdfArray array) {
                array.add(new PdfInteger(firstChar));
                array.add(new PdfInteger(lastChar));
                array.add(new PdfInteger(width));
            }
        }

        ArrayList entries;

        WidthTable() {
            entries = new ArrayList();
        }

        public void addWidthArray(int charNum, int[] w) {
            entries.add(new WidthArrayEntry(charNum, w));
        }

        public void addWidthRange(int charNum1, int charNum2, int w) {
            entries.add(new WidthRangeEntry(charNum1, charNum2, w));
        }

        /**
         * Appends each entry's numbers directly to the given array, so an empty table yields an
         * empty W array.
         */
        public void appendTo(PdfArray array) {
            for (int i=0; i< entries.size(); i++) {
                ((WidthWriter) entries.get(i)).appendTo(array);
            }
        }
    }

    /**
     * Interface used to write the widths in the widths table
     */
    interface WidthWriter {
        /**
         * Each implementation appends its numbers to the array it is passed rather than returning
         * a new one.
         */
        public void appendTo(PdfArray array);
    }

    /**
     * Written as DW in the CIDFont. Any CID not covered by a W entry takes this width, and it
     * stays 0 unless it is set.
     */
    int defaultWidth = 0;


    /**
     * Must hold at least four values before toFontDescriptor is called, which reads indices 0 to
     * 3.
     */
    int[] fontBBox;

    String registry;

    String ordering;

    WidthTable widthTable;

    int supplement = 0;

    // CIDFont type number appended to the subtype name
    int fontType;

    public PdfFont() {
        widthTable = new WidthTable();
    }

    public void setBaseFont(String bf) {
        // Wrapped as a name once, so the same object is reused as FontName, BaseFont and Name in
        // the generated dictionaries.
        baseFont = new PdfName(bf);
    }

    public void setAscent(int newAscent) {
        ascent = newAscent;
    }

    public void setDescent(int newDescent) {
        descent = newDescent;
    }

    public void setCapHeight(int newCapHeight) {
        capHeight = newCapHeight;
    }

    public void setFlags(int newFlags) {
        flags = newFlags;
    }

    public void setItalicAngle(int newItalicAngle) {
        italicAngle = newItalicAngle;
    }

    public void setStemV(int newStemV) {
        stemV = newStemV;
    }

    public void setSupplement(int newSupplement) {
        supplement = newSupplement;
    }

    public void setDefaultWidth(int newDefaultWidth) {
        defaultWidth = newDefaultWidth;
    }

    public void setFontBBox(int[] newFontBBox) {
        fontBBox = newFontBBox;
    }

    public void setRegistry(String newReg) {
        registry = newReg;
    }

    public void setOrdering(String newOrdering) {
        ordering = newOrdering;
    }

    public void setEncoding(String newEncoding) {
        encoding = newEncoding;
    }

    public void setFontType(int newFontType) {
        fontType = newFontType;
    }
    /**
     * Each call adds one entry to the end of the W array. The entry covers widths.length
     * consecutive CIDs starting at firstChar.
     */
    public void addWidthArray(int firstChar, int[] widths) {
        widthTable.addWidthArray(firstChar, widths);
    }

    public void addWidthRange(int firstChar, int lastChar, int width) {
        widthTable.addWidthRange(firstChar, lastChar, width);
    }

    /**
     * Builds the FontDescriptor dictionary from the metric fields. fontBBox must be set with at
     * least four elements, or the array reads fail. baseFont is added as it is, so setBaseFont
     * should be called first.
     */
    public PdfDictionary toFontDescriptor() {
        PdfDictionary result = new PdfDictionary();
        result.add(PdfName.TYPE, PdfName.FONTDESCRIPTOR);
        result.add(PdfName.CAPHEIGHT, new PdfInteger(capHeight));
        result.add(PdfName.ASCENT, new PdfInteger(ascent));
        result.add(PdfName.DESCENT, new PdfInteger(descent));
        result.add(PdfName.ITALICANGLE, new PdfInteger(italicAngle));
        result.add(PdfName.FLAGS, new PdfInteger(flags));
        result.add(PdfName.STEMV, new PdfInteger(stemV));

        // The box is written as four integers in the order they are held in fontBBox: {0, -100,
        // 1000, 900} becomes [0 -100 1000 900].
        PdfArray bbox = new PdfArray();
        bbox.add(new PdfInteger(fontBBox[0]));
        bbox.add(new PdfInteger(fontBBox[1]));
        bbox.add(new PdfInteger(fontBBox[2]));
        bbox.add(new PdfInteger(fontBBox[3]));

        result.add(PdfName.FONTBBOX, bbox);
        result.add(PdfName.FONTNAME, baseFont);
        return result;
    }


    /** This method returns a dictionary which is used to define a CIDFont resource

        <<
            /W [123 456 789 [38 44 29] 68 70]
            /Type /Font
            /CIDSystemInfo << /Ordering (CNS1)
                              /Registry (Adobe)
                              /Supplement 0
                          >>
            /DW 500
            /FontDescriptor 5 0 R
            /BaseFont /MSungStd-Light-Acro
            /Subtype /CIDFontType0
        >>
    */
    public PdfDictionary toCidFont(IndirectReference desc) {
        // desc is the reference to the dictionary returned by toFontDescriptor. The W array is
        // filled from the width table before it is added.
        PdfDictionary result = new PdfDictionary();

        PdfArray w = new PdfArray();
        PdfDictionary cidSystemInfo = new PdfDictionary();



        cidSystemInfo.add(PdfName.ORDERING, new PdfString(ordering));
        cidSystemInfo.add(PdfName.REGISTRY, new PdfString(registry));
        cidSystemInfo.add(PdfName.SUPPLEMENT, new PdfInteger(supplement));

        // add the width table
        widthTable.appendTo(w);
        result.add(PdfName.W, w);

        result.add(PdfName.TYPE, PdfName.FONT);
        result.add(PdfName.CIDSYSTEMINFO, cidSystemInfo);
        result.add(PdfName.DW, new PdfInteger(defaultWidth));
        result.add(PdfName.FONTDESCRIPTOR, desc);
        result.add(PdfName.BASEFONT, baseFont);
        // The subtype name is built from fontType: 0, the default, gives CIDFontType0, and 2 gives
        // CIDFontType2.
        result.add(PdfName.SUBTYPE, new PdfName("CIDFontType" + fontType));
        return result;
    }

    /** This method returns a dictionary which is used to define a Type0 font resource.

        <<
          /BaseFont /MSungStd-Light-Acro
          /DescendantFonts [16 0 R]
          /Encoding /UniCNS-UTF16-H
          /Subtype /Type0
          /Type /Font
        >>

    */

    public PdfDictionary toType0Font(IndirectReference child) {

        // child is the reference to the CIDFont from toCidFont, and it is wrapped in a one-element
        // DescendantFonts array. The encoding string is used as it is for the Encoding name.
        PdfDictionary result = new PdfDictionary();

        result.add(PdfName.TYPE, PdfName.FONT);
        result.add(PdfName.NAMEKEY, baseFont);
        result.add(PdfName.SUBTYPE, PdfName.TYPE0);
        result.add(PdfName.ENCODING, new PdfName(encoding));
        result.add(PdfName.BASEFONT, baseFont);
        result.add(PdfName.DESCENDANTFONTS, new PdfArray(child));
        return result;
    }

    /* PREDEFINED FONTS */

    public static PdfFont PREDEF_FONT_P = new PdfFont();
    /**
     * This instance, the ones that follow and the one declared just above are created empty at
     * class load and are not configured in the static block. Every field keeps its default until a
     * caller sets it, and these shared objects can be changed by any caller.
     */
    public static PdfFont PREDEF_FONT_Q = new PdfFont();
    public static PdfFont PREDEF_FONT_R = new PdfFont();
    public static PdfFont PREDEF_FONT_S = new PdfFont();
    public static PdfFont PREDEF_FONT_T = new PdfFont();
    public static PdfFont PREDEF_FONT_U = new PdfFont();
    public static PdfFont PREDEF_FONT_V = new PdfFont();

    /**
     * Configured in the static block below. That block runs after all of these fields are
     * initialized because it appears later in the class.
     */
    public static PdfFont PMING_LIU_CNS1 = new PdfFont();

    static {

        // Sets the descriptor metrics, the CIDSystemInfo values and the encoding, then adds the W
        // entries. The entries are added in ascending CID order, and the W array is written in
        // that order.
        PMING_LIU_CNS1.setBaseFont("PMingLiU");
        PMING_LIU_CNS1.setAscent(800);
        PMING_LIU_CNS1.setDescent(-199);
        PMING_LIU_CNS1.setItalicAngle(0);
        PMING_LIU_CNS1.setStemV(52);
        PMING_LIU_CNS1.setCapHeight(659);
        PMING_LIU_CNS1.setFlags(34);
        int[] fontBBox = {0, -199, 1000, 801};
        PMING_LIU_CNS1.setFontBBox(fontBBox);
        PMING_LIU_CNS1.setSupplement(0);
        PMING_LIU_CNS1.setRegistry("Adobe");
        PMING_LIU_CNS1.setOrdering("CNS1");
        PMING_LIU_CNS1.setEncoding("UniCNS-UTF16-H");
        // Ideographs and the other CIDs absent from the W array below are full width.
        PMING_LIU_CNS1.setDefaultWidth(1000);
        // The entries up to CID 95 are contiguous: each starts one past the end of the one before
        // it. For example, the array at 0 covers 0 to 3 and the range that follows starts at 4, so
        // no CID from 0 to 95 is listed twice or left out.
        PMING_LIU_CNS1.addWidthArray(0, new int[] {502, 260, 313, 383} );
        PMING_LIU_CNS1.addWidthRange(4, 5, 470);
        PMING_LIU_CNS1.addWidthArray(6, new int[] {782, 731, 169});
        PMING_LIU_CNS1.addWidthRange(9, 10, 313);
        PMING_LIU_CNS1.addWidthArray(11, new int[] {470, 530, 235, 313, 235, 261});
        PMING_LIU_CNS1.addWidthRange(17, 26, 470);
        PMING_LIU_CNS1.addWidthRange(27, 28, 261);
        PMING_LIU_CNS1.addWidthRange(29, 31, 530);
        PMING_LIU_CNS1.addWidthArray(32, new int[] {417, 865, 678});
        PMING_LIU_CNS1.addWidthRange(35, 36, 627);
        PMING_LIU_CNS1.addWidthArray(37, new int[] {678, 574, 522});
        PMING_LIU_CNS1.addWidthRange(40, 41, 678);
        PMING_LIU_CNS1.addWidthArray(42, new int[] {313, 365, 678, 574, 835});
        PMING_LIU_CNS1.addWidthRange(47, 48, 678);
        PMING_LIU_CNS1.addWidthArray(49, new int[] {522, 678, 627, 522, 574});
        PMING_LIU_CNS1.addWidthRange(54, 55, 678);
        PMING_LIU_CNS1.addWidthArray(56, new int[] {887});
        PMING_LIU_CNS1.addWidthRange(57, 58, 678);
        // Thirteen widths starting at 59 cover CIDs 59 to 71, which is why the next range starts
        // at 72.
        PMING_LIU_CNS1.addWidthArray(59, new int[] {574, 313, 261, 313, 441, 470,
                       313, 417, 470, 417, 470, 417, 313});
        PMING_LIU_CNS1.addWidthRange(72, 73, 470);
        PMING_LIU_CNS1.addWidthRange(74, 75, 261);
        PMING_LIU_CNS1.addWidthArray(76, new int[] {470, 261, 731});
        PMING_LIU_CNS1.addWidthRange(79, 82, 470);
        PMING_LIU_CNS1.addWidthArray(83, new int[] {313, 365, 261});
        PMING_LIU_CNS1.addWidthRange(86, 87, 470);
        PMING_LIU_CNS1.addWidthArray(88, new int[] {678});
        PMING_LIU_CNS1.addWidthRange(89, 90, 470);
        PMING_LIU_CNS1.addWidthArray(91, new int[] {417, 451, 188, 451, 508});
        // From here the entries are single CIDs or short runs. CIDs 96 to 114 and every other
        // unlisted CID fall back to DW, 1000.
        PMING_LIU_CNS1.addWidthArray(115, new int[] {206});
        PMING_LIU_CNS1.addWidthArray(178, new int[] {400});
        PMING_LIU_CNS1.addWidthArray(210, new int[] {500, 591, 506});
        PMING_LIU_CNS1.addWidthArray(260, new int[] {591});
        PMING_LIU_CNS1.addWidthArray(262, new int[] {517, 491});
        PMING_LIU_CNS1.addWidthArray(280, new int[] {242});
        PMING_LIU_CNS1.addWidthArray(13747, new int[] {368, 364});
        PMING_LIU_CNS1.addWidthArray(14049, new int[] {500});
        // From here on, the single-width entries skip at least one CID, so the CIDs between them,
        // such as 18787, take DW.
        PMING_LIU_CNS1.addWidthArray(18786, new int[] {709});
        PMING_LIU_CNS1.addWidthArray(18788, new int[] {709});
        PMING_LIU_CNS1.addWidthArray(18790, new int[] {610});
        PMING_LIU_CNS1.addWidthArray(18792, new int[] {610});
        PMING_LIU_CNS1.addWidthArray(18794, new int[] {674});
        PMING_LIU_CNS1.addWidthArray(18796, new int[] {674});
        PMING_LIU_CNS1.addWidthArray(18801, new int[] {610});
        PMING_LIU_CNS1.addWidthArray(18803, new int[] {440});
        PMING_LIU_CNS1.addWidthArray(18805, new int[] {440});
        PMING_LIU_CNS1.addWidthArray(18808, new int[] {435});
        PMING_LIU_CNS1.addWidthArray(18810, new int[] {435});
        PMING_LIU_CNS1.addWidthArray(18812, new int[] {291});
        PMING_LIU_CNS1.addWidthArray(18814, new int[] {291});
        PMING_LIU_CNS1.addWidthArray(18816, new int[] {474});
        PMING_LIU_CNS1.addWidthArray(18818, new int[] {474});
        PMING_LIU_CNS1.addWidthArray(18820, new int[] {502});
        PMING_LIU_CNS1.addWidthArray(18822, new int[] {502});
        PMING_LIU_CNS1.addWidthArray(18827, new int[] {502});
        PMING_LIU_CNS1.addWidthArray(18832, new int[] {435});
        PMING_LIU_CNS1.addWidthArray(18839, new int[] {556, 455});
    }
}
