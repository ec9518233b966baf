/*
 * Writes PDF content-stream operators for form widget appearances into a PdfStream supplied by the
 * caller, reading sizes and styles from the widget dictionary's Rect, MK and BS entries through
 * the file reader. appendBorderAppearance paints the optional background over the whole widget box
 * and then, when MK has a border color, strokes a border in the BS style. appendFocusAppearance
 * runs that same drawing, then clips to the widget box and ends with a save-state operator, while
 * appendHidden writes only a restore-state operator. measureText stands apart and turns a string
 * into a width through a per-byte glyph width table. The methods are static and keep no state
 * between calls.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

public abstract class WidgetAppearance {
    public static void skipAppearance(PdfDictionary wd, Object v, PdfFileReader reader)
            throws java.io.IOException, PdfParseException {}

    /**
     * Any entry absent from the widget leaves its local null, and each later step is skipped on
     * null, so a widget with only a Rect produces no output at all.
     */
    public static void appendBorderAppearance(PdfDictionary d, PdfStream ps, PdfFileReader reader)
        throws java.io.IOException, PdfParseException {

        PdfArray rect = (PdfArray) reader.getObjectData(d.get(PdfName.RECT));
        // Width and height come from the Rect corners as x2 − x1 and y2 − y1, so Rect [100 200 250
        // 230] gives 150 by 30. All drawing starts at 0 0, so the output depends on the box size
        // and not on where the box sits on the page.
        double width = ((PdfNumber) rect.get(2)).doubleValue() - ((PdfNumber) rect.get(0)).doubleValue();
        double height = ((PdfNumber) rect.get(3)).doubleValue() - ((PdfNumber) rect.get(1)).doubleValue();
        PdfArray backgroundColor = null;
        PdfArray borderColor = null;
        PdfNumber borderWidth = null;
        PdfName borderStyle = null;
        PdfArray dashPattern = null;

        if (d.hasKey(PdfName.MK)) {
            PdfDictionary d1 = (PdfDictionary) reader.getObjectData(d.get(PdfName.MK));
            if (d1.hasKey(PdfName.BC)) borderColor = (PdfArray) reader.getObjectData(d1.get(PdfName.BC));
            if (d1.hasKey(PdfName.BG)) backgroundColor = (PdfArray) reader.getObjectData(d1.get(PdfName.BG));
        }

        if (d.hasKey(PdfName.BS)) {
            PdfDictionary d1 = (PdfDictionary) reader.getObjectData(d.get(PdfName.BS));
            if (d1.hasKey(PdfName.W)) borderWidth = (PdfNumber) reader.getObjectData(d1.get(PdfName.W));
            if (d1.hasKey(PdfName.S)) borderStyle = (PdfName) reader.getObjectData(d1.get(PdfName.S));
            if (d1.hasKey(PdfName.D)) dashPattern = (PdfArray) reader.getObjectData(d1.get(PdfName.D));
        }

        ContentOperator co = null;
        if (backgroundColor != null) {
            // The operator follows the component count of the MK BG array as in the PDF color
            // conventions: one value is gray, three are RGB, four are CMYK. Any other count writes
            // no color operator, and the rectangle below is then filled with whatever fill color
            // is already current.
            switch (backgroundColor.getSize()) {
                case 1:
                    co = ContentOperator.SET_GRAY_FILL;
                    break;
                case 3:
                    co = ContentOperator.SET_RGB_FILL;
                    break;
                case 4:
                    co = ContentOperator.SET_CMYK_FILL;
                    break;
            }

            if (co != null) {
                // Components are written in array order before the operator, so [1 0 0] becomes
                // the three values followed by the RGB fill operator.
                for (int i = 0, max = backgroundColor.getSize(); i < max; i++) {
                    ps.append(backgroundColor.get(i));
                    ps.append(PdfObject.SPACE);
                }

                ps.append(co);
                ps.append(PdfObject.SPACE);
            }

            // The background rectangle covers the whole widget box, 0 0 width height, and is
            // followed by the rectangle and fill operators.
            ps.append(PdfObject.toBytes(" 0 0 "));
            ps.append(PdfObject.SPACE);
            ps.append(width);
            ps.append(PdfObject.SPACE);
            ps.append(height);
            ps.append(PdfObject.SPACE);
            ps.append(ContentOperator.RECTANGLE);
            ps.append(PdfObject.SPACE);
            ps.append(ContentOperator.FILL);
            ps.append(PdfObject.SPACE);
        }

        // bw defaults to 1.0, the initial PDF line width, so the geometry below matches the stroke
        // even when BS has no W and no line-width operator is written.
        double bw = 1.0;
        if (borderWidth != null) {
            ps.append(borderWidth);
            ps.append(PdfObject.SPACE);
            ps.append(ContentOperator.SET_LINE_WIDTH);
            ps.append(PdfObject.SPACE);
            bw = borderWidth.doubleValue();
        }

        // The border is drawn only when MK has a BC array; a BS width or style without it writes
        // at most the line-width operator.
        if (borderColor != null) {
            // Reset so that the background's operator is not reused for a border array whose
            // component count matches no case.
            co = null;
            switch (borderColor.getSize()) {
                case 1:
                    co = ContentOperator.SET_GRAY_STROKE;
                    break;
                case 3:
                    co = ContentOperator.SET_RGB_STROKE;
                    break;
                case 4:
                    co = ContentOperator.SET_CMYK_STROKE;
                    break;
            }

            if (co != null) {
                for (int i = 0, max = borderColor.getSize(); i < max; i++) {
                    ps.append(borderColor.get(i));
                    ps.append(PdfObject.SPACE);
                }

                ps.append(co);
                ps.append(PdfObject.SPACE);
            }

            // A BS without a style is treated as solid (S), which takes the plain rectangle path
            // below.
            if (borderStyle == null) borderStyle = PdfName.S;
            // Underline style draws one line across the bottom at y = bw/2, so with bw 2 the
            // stroke is centred at 1 and covers 0 to 2, inside the box.
            if (borderStyle.equals(PdfName.U)) {
                ps.append(0);
                ps.append(PdfObject.SPACE);
                ps.append(bw / 2.0);
                ps.append(PdfObject.SPACE);
                ps.append(ContentOperator.MOVE_TO);
                ps.append(PdfObject.SPACE);
                ps.append(width);
                ps.append(PdfObject.SPACE);
                ps.append(bw / 2.0);
                ps.append(PdfObject.SPACE);
                ps.append(ContentOperator.LINE_TO);
                ps.append(PdfObject.SPACE);
                ps.append(ContentOperator.STROKE);
                ps.append(PdfObject.SPACE);
            } else {
                // A dash array is applied only for style D and only when BS supplies one; it is
                // followed by the dash phase 0.
                if (dashPattern != null && borderStyle.equals(PdfName.D)) {
                    ps.append(dashPattern);
                    ps.append(0);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.SET_LINE_DASH);
                    ps.append(PdfObject.SPACE);
                }

                // The rectangle is inset by half the line width on every side and shrunk by the
                // full width, so the stroke's outer edge meets the widget box: width 150, height
                // 30 and bw 2 give 1 1 148 28.
                ps.append(bw / 2.0);
                ps.append(PdfObject.SPACE);
                ps.append(bw / 2.0);
                ps.append(PdfObject.SPACE);
                ps.append(width - bw);
                ps.append(PdfObject.SPACE);
                ps.append(height - bw);
                ps.append(PdfObject.SPACE);
                ps.append(ContentOperator.RECTANGLE);
                ps.append(PdfObject.SPACE);
                ps.append(ContentOperator.CLOSE_STROKE);
                ps.append(PdfObject.SPACE);
                // Beveled and inset borders add two shaded bands just inside the stroke, each bw
                // wide: p1 is the gray for the bottom and right edges, p2 for the top and left.
                // Beveled uses 0.75 and 0.95, inset uses 0.75 and 0.25; every other style leaves
                // both null and draws no bands.
                PdfReal p1 = null;
                PdfReal p2 = null;
                if (borderStyle.equals(PdfName.B)) {
                    p1 = new PdfReal(0.75);
                    p2 = new PdfReal(0.95);
                } else if (borderStyle.equals(PdfName.I)) {
                    p1 = new PdfReal(0.75);
                    p2 = new PdfReal(0.25);
                }

                // The bottom-right band is a six-point polygon running along the outer corner at
                // bw and back along the inner corner at 2·bw; with width 150, height 30 and bw 1
                // its points are (1,1), (149,1), (149,29), (148,28), (148,2), (2,2), closed by the
                // fill.
                if (p1 != null) {
                    ps.append(p1);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.SET_GRAY_FILL);
                    ps.append(PdfObject.SPACE);
                    ps.append(bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.MOVE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(width - bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(width - bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(height - bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(width - 2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(height - 2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(width - 2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.FILL);
                    ps.append(PdfObject.SPACE);
                }

                // The top-left band mirrors the first one, running up the left edge and across the
                // top; with the same numbers its points are (1,1), (1,29), (149,29), (148,28),
                // (2,28), (2,2).
                if (p2 != null) {
                    ps.append(p2);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.SET_GRAY_FILL);
                    ps.append(PdfObject.SPACE);
                    ps.append(bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.MOVE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(height - bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(width - bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(height - bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(width - 2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(height - 2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(height - 2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(2.0 * bw);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.LINE_TO);
                    ps.append(PdfObject.SPACE);
                    ps.append(ContentOperator.FILL);
                    ps.append(PdfObject.SPACE);
                }
            }
        }
    }

    /**
     * The border is drawn first, so the clip written afterwards does not affect it; the Rect is
     * then read again in the same way as in appendBorderAppearance.
     */
    public static void appendFocusAppearance(PdfDictionary d, PdfStream ps, PdfFileReader reader)
            throws java.io.IOException, PdfParseException {
        appendBorderAppearance(d, ps, reader);
        PdfArray rect = (PdfArray) reader.getObjectData(d.get(PdfName.RECT));
        double width = ((PdfNumber) rect.get(2)).doubleValue() - ((PdfNumber) rect.get(0)).doubleValue();
        double height = ((PdfNumber) rect.get(3)).doubleValue() - ((PdfNumber) rect.get(1)).doubleValue();
        // The clip path is the full widget box from 0 0, and END_PATH ends that path without
        // painting it, which is how PDF applies a clip without drawing anything.
        ps.append(PdfObject.toBytes(" 0 0 "));
        ps.append(width);
        ps.append(PdfObject.SPACE);
        ps.append(height);
        ps.append(PdfObject.SPACE);
        ps.append(ContentOperator.RECTANGLE);
        ps.append(PdfObject.SPACE);
        ps.append(ContentOperator.CLIP);
        ps.append(PdfObject.SPACE);
        ps.append(ContentOperator.END_PATH);
        ps.append(PdfObject.SPACE);
        // The save-state operator comes after the clip, so the saved state already includes it,
        // and a later restore-state, such as the one appendHidden writes, returns to this clipped
        // state.
        ps.append(ContentOperator.SAVE_STATE);
        ps.append(PdfObject.SPACE);
    }

    /**
     * The dictionary and reader are not used here; the stream needs an earlier save-state for this
     * restore-state to pair with.
     */
    public static void appendHidden(PdfDictionary d, PdfStream ps, PdfFileReader reader)
            throws java.io.IOException, PdfParseException {
        ps.append(ContentOperator.RESTORE_STATE);
    }

    /**
     * Each byte of the text indexes the width table, so widths needs 256 entries to cover any
     * byte. Widths are in thousandths of the font size, as in PDF font metrics: two glyphs of
     * width 500 at size 12 give 1000 × 12 / 1000 = 12.
     */
    public static double measureText(String text, int[] widths, double fontSize) {
        int sum = 0;
        byte[] bytes = PdfObject.toBytes(text);
        for (int i = 0; i < bytes.length; i++) {
            // bytes are signed; map them to 0..255 for the width table
            int index = (int) bytes[i];
            // For example, byte -1 becomes index 255.
            if (index < 0) index += 256;
            sum += widths[index];
        }
        return (double) sum * fontSize / 1000.0;
    }
}
