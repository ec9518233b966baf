package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

/**
 * A PdfNumber element. The PdfNumber element represents an integer or
 * floating-point number.
 */
public abstract class PdfNumber extends PdfObject {

    /** The debug-context used for tracing. */
    private static final DebugContext debugContext = Debug.getDC(
            "com.selverix.d2e.transform.component.pdf.common.u");

    /** Integer type. */
    public static final int INTEGER = 0;

    /** Real type. */
    public static final int REAL = 1;

    /** Double type. */
    public static final int DOUBLE = 2;

    /** The type of number this is. */
    private int numberType;

    /**
     * Create a PdfNumber element object. This should only be called
     * by subclasses of this element.
     * @param numberType the type of number being represented.
     *
     */
    protected PdfNumber(int numberType) {
        super(TYPE_NUMBER);

        debugContext.entry();

        // The value is expected to be INTEGER, REAL or DOUBLE. Any other value is stored
        // unchanged, and toString then prints only "numberType=".
        this.numberType = numberType;

        debugContext.exit();
    }

    /**
     * Returns a string representing this instance.
     * @return the String.
     */
    public String toString() {
        StringBuffer debugText = new StringBuffer();

        debugText.append("numberType=");

        if (numberType == REAL) {
            debugText.append("REAL");
        } else if (numberType == INTEGER) {
            debugText.append("INTEGER");
        } else if (numberType == DOUBLE) {
            debugText.append("DOUBLE");
        }

        return debugText.toString();
    }

    /**
     * @return the value of this number as a double.
     */
    public abstract double doubleValue();

}
