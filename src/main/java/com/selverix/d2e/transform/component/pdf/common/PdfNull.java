package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;

/**
 * A PdfNull element. This element has no properties to speak of.
 */
public class PdfNull extends PdfObject {

    /** The debug-context used for tracing. */
    private static final DebugContext debugContext = Debug.getDC(
            "com.selverix.d2e.transform.component.pdf.common.t");

    /**
     * The bytes are encoded once and shared by toString and writeTo.
     */
    private static final byte[] NULL_BYTES = PdfObject.toBytes("null");

    /**
     * The PdfNull element is an immutable instance all by itself: only
     * one need ever exist.
     */
    public static final PdfNull NULL = new PdfNull();

    /**
     * Create a new PdfNull operand object.
     */
    public PdfNull() {
        // The constructor is public, so instances other than NULL can exist. For that reason
        // equals compares by class rather than by identity.
        super(TYPE_NULL);

        debugContext.entry();

        if (debugContext.isEnabled(9)) {
            debugContext.log(9, toString());
        }

        debugContext.exit();
    }

    /**
     * Returns a string representing this instance.
     * @return the String.
     */
    public final String toString() {
        StringBuffer debugText = new StringBuffer();
        debugText.append(new String(NULL_BYTES));

        return debugText.toString();
    }

    /**
     * Write this PDF Object to the specified ByteArrayOutputStream.
     *
     * @param baos the ByteArrayOutputStream to write to.
     * @throws IOException if any IO problem occurs.
     */
    public final int writeTo(D2eByteArrayOutputStream baos) throws IOException {
        baos.write(NULL_BYTES);

        // Always 4, the length of "null".
        return NULL_BYTES.length;
    }

    /**
     * Duplicate an object: returns/creates a copy of
     * an object that is valid in the context of another.
     *
     * @return the duplicated object.
     */
    public PdfObject duplicate() {
        // A PdfNull has no state, so the same instance serves every context.
        return this;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else if (o instanceof PdfNull) {
            // Any two PdfNull instances are equal. The constant hashCode of 0 keeps that
            // consistent with equals.
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return 0;
    }
}
