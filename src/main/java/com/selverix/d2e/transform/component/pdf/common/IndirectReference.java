/*
 * Represents a PDF reference "number generation R" and writes it, with help from an OffsetWriter
 * when the number is not a usable value. A reference keeps the handler only when it is built with
 * a number below 0 or above OffsetWriter.LIMIT. writeTo then either writes a rounded number from
 * the handler, or records the current stream offset with the handler and writes a blank
 * placeholder there. Two references are equal when number and generation match, or, given a
 * PdfDocumentReader, when the objects both numbers resolve to are equal.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  Indirect Object Reference.
 *
 */
public class IndirectReference
        extends PdfObject {

    private static final DebugContext log = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.o");
    protected int number;
    protected int generation;
    protected static final byte[] REF_KEYWORD = PdfObject.toBytes("R");
    /**
     * A fixed-width blank field is written where the number will go, and the handler is given the
     * field's stream offset.
     */
    protected static final byte[] OFFSET_PLACEHOLDER = PdfObject.toBytes("        ");
    OffsetWriter handler = null;

    public IndirectReference(int number) {
        this(number, 0);
    }

    /**
     * A number in range drops the handler, so such a reference writes its number directly, like
     * one built without a handler.
     */
    public IndirectReference(int number, OffsetWriter handler) {
        this(number, 0);
        if (number < 0 || number > OffsetWriter.LIMIT) {
            this.handler = handler;
        }
    }

    public IndirectReference(int number, int generation) {
        super(0);

        log.entry();
        this.number = number;
        this.generation = generation;
        if (log.isEnabled(9)) {
            log.log(9, this.toString());
        }
        log.exit();
    }

    public int getGeneration() {
        return generation;
    }

    public int getNumber() {
        return number;
    }
    
    public void setNumber(int number) {
        this.number = number;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public String toString() {
        return Integer.toString(number);
    }

    /**
     * Without a reader, only identity or matching number and generation count as equal. This keeps
     * equality consistent with hashCode, which uses only the number.
     */
    public boolean equals(Object compareObj) {
        return this.equals(compareObj, null);
    }

    public boolean equals(Object compareObj, PdfDocumentReader reader) {
        PdfObject obj1 = null, obj2 = null;
        boolean res = false;
        // If the obj is this we are done
        if (compareObj == this) {
            res = true;
        } else if (compareObj instanceof IndirectReference) {
            // Get the indirect object
            IndirectReference otherRef = (IndirectReference)compareObj;
            // If they refer to the same object, then return true.
            if (otherRef.getNumber() == this.number && otherRef.getGeneration() == this.generation) {
                res = true;
            } 
            else if (reader != null) {
                // Otherwise compare the referenced objects
                try {
                    // Lookup failures are swallowed, which leaves obj1 or obj2 null and the result
                    // false; generation plays no part in the lookup.
                    obj1 = reader.getObject(otherRef.getNumber());
                    obj2 = reader.getObject(this.number);
                } catch (Exception e) {
                    // empty on purpose
                }
                if (obj1 != null && obj2 != null) {
                    res = obj1.equals(obj2, reader);
                }
            }
        }

        return res;
    }

    public boolean isEncryptable() {
    	return false;
    }

    public int hashCode() {
        return number;
    }

    /**
     * The copy has no handler, so it always writes its number directly.
     */
    public PdfObject duplicate() {
        return new IndirectReference(number, generation);
    }

    /**
     * Digest update support.
     *
     */
    public void writeDigestBytes(ByteArrayOutputStream baos) throws IOException {
        // Generation is not part of the digest: only the superclass bytes and the number as a
        // 32-bit value.
        super.writeDigestBytes(baos);

        writeInt32(baos, number);
    }

    /**
     * Write indirect reference to stream.  If we don't yet know its number, leave a
     * placeholder that will get filled in later.  If we do know it, write it out.
     */
    public int writeTo(D2eByteArrayOutputStream stream)
            throws IOException {
        int size = REF_KEYWORD.length;
        // setNumber can move the number into range after construction, so the range is checked
        // again at write time.
        if (handler != null) {
            if (number >= 0 && number <= OffsetWriter.LIMIT) {
                size += stream.writeAsciiReal(this.number);
            } else {
                // A negative number, or any number with a disabled handler, first asks the handler
                // for a rounded value. That value is written if it differs from the number and
                // does not exceed LIMIT.
                if (number < 0 || !handler.isEnabled()) {
                    int val = handler.roundValue(this.number, false);
                    if (val != number && val <= OffsetWriter.LIMIT) {
                        size += stream.writeAsciiReal(val);
                    } else {
                        // A disabled handler allows no placeholder, so the write fails with an
                        // IOException.
                        if (!handler.isEnabled()) {
                            throw new IOException("stub for inderect object number is not allowed");
                        }
                        handler.writeAt(stream.size(), this.number);
                        size += OFFSET_PLACEHOLDER.length;
                        stream.write(OFFSET_PLACEHOLDER);
                    }
                }

                else {
                    // With an enabled handler, a number above LIMIT always gets a placeholder,
                    // which is recorded at the offset where it starts.
                    handler.writeAt(stream.size(), this.number);
                    size += OFFSET_PLACEHOLDER.length;
                    stream.write(OFFSET_PLACEHOLDER);
                }
            }
        } else {
            size += stream.writeAsciiReal(this.number);
        }
        // The rest is " generation R". The two spaces are added here, and the R was counted when
        // size was initialised.
        stream.write(PdfObject.SPACE);
        size++;
        size += stream.writeAsciiReal(this.generation);
        stream.write(PdfObject.SPACE);
        size++;
        stream.write(REF_KEYWORD);
        return size;
    }


}
