/*
 * Models the PDF boolean value: it writes the literal true or false and adds a one-word value to
 * digests. The shared TRUE and FALSE instances are built once during class initialization. The
 * value cannot change after construction, so duplicate returns the same object.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The Pdf boolean object.
 * The objects TRUE and FALSE are pre-defined by this class.
 */
public class PdfBoolean extends PdfObject {

    /**
     * Declared before TRUE and FALSE so that it is already set when their constructors call entry
     * and log during class initialization.
     */
    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.f");

    public static final byte[] TRUE_BYTES = PdfObject.toBytes("true");
    public static final byte[] FALSE_BYTES = PdfObject.toBytes("false");

    public static final PdfBoolean TRUE = new PdfBoolean(true);
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    private boolean value;

    /**
     * Construct a PDF boolean.
     */
    public PdfBoolean(boolean boolValue)
    {
        super(3);

        debugContext.entry();

        value = boolValue;

        if (debugContext.isEnabled(9)) {
            debugContext.log(9, toString());
        }

        debugContext.exit();
    }

    /**
     * Return a string representation of this boolean.
     */
    public final String toString()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("value=");
        stringBuffer.append(value);
        return stringBuffer.toString();
    }

    /**
     * Write the Pdf boolean to the output stream.
     *
     * @param outStream output file stream
     */
    public final int writeTo(D2eByteArrayOutputStream outStream) throws IOException {

        if (value) {
            outStream.write(TRUE_BYTES);
            // The return value is the number of bytes written, 4 for true and 5 for false, so
            // callers can keep their offsets current.
            return TRUE_BYTES.length;
        }
        // default
        outStream.write(FALSE_BYTES);
        return FALSE_BYTES.length;
    }

    public boolean isEncryptable() {
        return false;
    }

    public boolean getValue() {
        return value;
    }

    public PdfObject duplicate() {
        return this;
    }

    public void writeDigestBytes(ByteArrayOutputStream digestStream) throws IOException {
        super.writeDigestBytes(digestStream);
        // After the superclass bytes, the value is added as a 32-bit 1 or 0.
        writeInt32(digestStream, value ? 1 : 0);
    }

}
