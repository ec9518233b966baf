package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * Represent a PDF rectangle array of the form [llx lly urx ury]
 */
public class PdfRectangle extends PdfObject {

    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.e");

    private static final byte [] OPEN_ARRAY = PdfObject.toBytes("[");
    private static final byte [] CLOSE_ARRAY = PdfObject.toBytes("] ");

    private int llx; // lower left x
    private int lly; // lower left y
    private int urx; // upper right x
    private int ury; // upper right y

    /**
     * Construct a PDF rectangle array from a Java rectangle.
     */
    public PdfRectangle(Rectangle boundsArg) {

        // Corners are taken as given: (x, y) becomes lower left, (x + width, y + height) upper
        // right. Example: x 10, y 20, width 100, height 50 give [10 20 110 70].
        this(boundsArg.x, boundsArg.y, boundsArg.x + boundsArg.width, boundsArg.y + boundsArg.height);
    }

    /**
     * Initialize a PDF rectangle from its corners.
     */
    public PdfRectangle(int llx, int lly, int urx, int ury) {

        super(7);
        debugContext.entry();

        this.llx = llx;
        this.lly = lly;
        this.urx = urx;
        this.ury = ury;

        debugContext.exit();
    }

    /**
     * Get the lower left x value.
     */
    public int getLlx() { 
        return llx; 
    }

    /**
     * Get the lower left y value.
     */
    public int getLly() { 
        return lly; 
    }

    /**
     * Get the upper right x value.
     */
    public int getUrx() { 
        return urx; 
    }

    /**
     * Get the upper right y value.
     */
    public int getUry() { 
        return ury; 
    }

    /**
     * Write the rectangle to the output stream.
     *
     * @param outStream output file stream
     */
    public int writeTo(D2eByteArrayOutputStream outStream) throws IOException {

        int nBytes = 0;

        // Rectangle
        outStream.write(OPEN_ARRAY);
        // The closing bracket is counted here although it is written only after ury, so the
        // returned total already covers it.
        nBytes += OPEN_ARRAY.length + CLOSE_ARRAY.length;

        // Each coordinate's byte count comes from writeAsciiReal; every separating SPACE adds one
        // more byte.
        nBytes += outStream.writeAsciiReal(llx, 3);
        outStream.write(SPACE);
        nBytes += 1;

        nBytes += outStream.writeAsciiReal(lly, 3);
        outStream.write(SPACE);
        nBytes += 1;

        nBytes += outStream.writeAsciiReal(urx, 3);
        outStream.write(SPACE);
        nBytes += 1;

        nBytes += outStream.writeAsciiReal(ury, 3);
        outStream.write(CLOSE_ARRAY);

        return nBytes;
    }

    /**
     * Return a copy of this rectangle.
     */
    public PdfObject duplicate() {
        // Corners are plain ints, so the copy shares no state with this rectangle.
        return new PdfRectangle(llx, lly, urx, ury);
    }
}
