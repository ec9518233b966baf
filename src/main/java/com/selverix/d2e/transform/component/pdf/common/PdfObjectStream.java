package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;

/**
 * A collection of IndirectObject instances stored in a single PDF object
 * stream. An instance of this class can write to an OutputStream a
 * complete PDF stream object.
 * Each object stream can contain up to MAX_OBJECTS objects; if more
 * objects are added, they are refused. The isFull()
 * method can be used to determine whether the stream is full (has
 * MAX_OBJECTS).
 *
 */
public class PdfObjectStream extends IndirectObject {

    /** The debug-context used for tracing. */
    private static final DebugContext debugContext = Debug.getDC(
            "com.selverix.d2e.transform.component.pdf.common.w");

    /** The maximum number of objects to store in this stream. */
    private static final int MAX_OBJECTS = 64;

    /** The objects in this stream. */
    private IndirectObject[] objects;

    /** The number objects actually contained in this stream. */
    private int count;

    /**
     * These filters are passed to the PdfStream created in buildStream.
     */
    CompressionFilter[] filters = null;

    /**
     * Create an empty PdfObjectStream.
     */
    public PdfObjectStream(CompressionFilter[] pFilters) {
        this(0, pFilters);
    }

    /**
     * Create an empty PdfObjectStream with an object number
     * @param objNumber the object number.
     */
    public PdfObjectStream(int objNumber, CompressionFilter[] pFilters) {
        // No PdfObject is attached at this point. buildStream attaches the generated stream at
        // write time.
        super(objNumber, 0, null);

        // The array starts with 16 slots and doubles to 32 and then 64. addObject refuses before
        // the count passes MAX_OBJECTS, so the array never exceeds 64 slots.
        objects = new IndirectObject[16];

        count = 0;
        filters = pFilters;

        debugContext.entry();

        if (debugContext.isEnabled(9)) {
            debugContext.log(9, toString());
        }

        debugContext.exit();
    }

    /**
     * The content is always generated from the added objects by buildStream, which goes through
     * super.setObject, so outside calls are rejected.
     */
    public void setObject(PdfObject pdfObject) {
        throw new RuntimeException("PdfObjectStream.setObject: unexpected call");
    }

    /**
     * Determine if the stream is full, or whether more objects can be
     * added to it.
     * @return true if full, false otherwise.
     */
    public boolean isFull() {
        return count == MAX_OBJECTS;
    }

    /**
     * Get an object that belongs to this stream.
     * @param idx the index of the indirect object to get.
     * @return the indirect object at that index.
     */
    public IndirectObject getObject(int idx) {
        // Valid indices are 0 to size2() - 1. Slots from there up to the array length hold null.
        return objects[idx];
    }

    public int size2() {
        return count;
    }

    /**
     * Attempt to add the IndirectObject <b>iobj</b>
     * to this object stream. The object will not be added if there are
     * already MAX_OBJECTS objects in this stream; in that case, the
     * method returns "false".
     * @param iobj the object to add to this stream.
     * @return whether this object was successfully added to the stream.
     */
    public boolean addObject(IndirectObject iobj) {
        if (count == MAX_OBJECTS) {
            return false;
        }

        if (count == objects.length) {
            // This only runs while count is below 64, so doubling stays within MAX_OBJECTS.
            IndirectObject[] myobjects = new IndirectObject[objects.length << 1];
            System.arraycopy(objects, 0, myobjects, 0, objects.length);
            objects = myobjects;
        }

        objects[count++] = iobj;

        return true;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }

    /**
     * Build and write the resulting object stream, in PDF syntax. The
     * stream contents are first built, then the object is written to
     * the OutputStream.
     *
     * @param os the OutputStream to write to. The stream is not closed.
     * @param ed an EncryptionDictionary instance to use for encryption.
     * @throws IOException if any IO problem occurs.
     * @return the number of bytes written to the output stream.
     */
    public int writeObject(D2eByteArrayOutputStream os, EncryptionDictionary ed)
            throws IOException {
        // The stream is rebuilt on every write. Objects added after an earlier write are included,
        // and the previous stream object is replaced.
        buildStream();

        return super.writeObject(os, ed);
    }

    private final void buildStream() throws IOException {
        PdfStream ostream = new PdfStream(PdfName.OBJSTM, filters);
        super.setObject(ostream);

        D2eByteArrayOutputStream uncompressed = new D2eByteArrayOutputStream(null);
        int len = 0;

        // write the object numbers and offsets first; the object contents
        // are collected separately and appended afterwards.
        for (int idx = 0; idx < count; ++idx) {
            // Each object gets a header pair of object number and offset. The offset is
            // uncompressed.size() before this object is written, so it is relative to the start of
            // the object data, not of the stream. For example, if the first object is 10 bytes
            // long, the second object's offset is 11 (10 plus the newline).
            ostream.append(objects[idx].getNumber());
            ostream.append(uncompressed.size());
            ostream.append(PdfObject.NEWLINE);

            objects[idx].getObject().writeTo(uncompressed);

            // Objects are separated by a newline, with none after the last, so each offset still
            // points exactly at its object.
            if (idx < (count - 1)) {
                uncompressed.write(PdfObject.NEWLINE);
            }
        }

        // save the current length of the stream: the offset of the first object.
        len = ostream.getStream().size();

        // append all the uncompressed data to it!
        ostream.append(uncompressed);

        PdfDictionary dict = ostream.getDictionary();

        dict.add(PdfName.TYPE, PdfName.OBJSTM);
        // N and FIRST are set only after the data is appended, so they reflect the final count and
        // header size.
        dict.add(PdfName.N, new PdfInteger(count));
        dict.add(PdfName.FIRST, new PdfInteger(len));
    }
}
