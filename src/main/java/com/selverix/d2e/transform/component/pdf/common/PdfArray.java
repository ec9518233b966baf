/*
 * Holds an ordered list of PDF objects and writes it in PDF array syntax: "[" then the elements
 * separated by single spaces then "] ", optionally encrypting each element with a key. Decryption,
 * deep copy, digest bytes and equality all walk the list in index order and defer to each
 * element's own method.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.exceptions.SelverixRuntimeException;
import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PdfArray extends PdfObject {

    private static final DebugContext m_dc = Debug
            .getDC("com.selverix.d2e.transform.component.pdf.common.PdfArray");

    private static final byte[] BEGIN = PdfObject.toBytes("[");
    private static final byte[] END = PdfObject.toBytes("] ");

    private ArrayList m_list;

    private String m_contextDesc = null;

    public PdfArray() {
        super(7);
        m_list = new ArrayList();
    }

    public PdfArray(PdfObject obj) {
        super(7);
        m_list = new ArrayList();
        m_list.add(obj);
    }

    public void add(PdfObject obj) {
        m_list.add(obj);
    }

    public void add(int index, PdfObject obj) {
        m_list.add(index, obj);
    }

    public void remove(PdfObject obj) {
        m_list.remove(obj);
    }

    /**
     * Grows the list with PdfNull.NULL until index is valid; e.g. with size 2, set(4, x) adds
     * three nulls, then index 4 holds x and indexes 2 and 3 hold PdfNull.NULL.
     */
    public void set(int index, PdfObject obj) {
        if (m_list.size() < index + 1) {
            while (m_list.size() < index + 1) {
                m_list.add(PdfNull.NULL);
            }
        }
        m_list.set(index, obj);
    }

    public final void clear() {
        m_list.clear();
    }

    public final boolean contains(PdfObject obj) {
        return m_list.contains(obj);
    }

    public final int getSize() {
        return (m_list == null) ? 0 : m_list.size();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ArraySize = " + m_list.size() + "\n");
        for (int i = 0; i < m_list.size(); i++) {
            sb.append(" value:" + m_list.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns the bytes written: BEGIN.length + END.length, plus each element's count, plus one
     * per separating space. With three elements writing 3, 4 and 5 bytes the result is
     * BEGIN.length + END.length + 14. The key is passed through to every element.
     */
    public int writeAndEncrypt(D2eByteArrayOutputStream output_stream, byte[] key)
            throws IOException {

        try {
            output_stream.write(BEGIN);
            int amt_write = BEGIN.length + END.length;
            if (m_list.size() > 0) {
                PdfObject obj;

                // this returns false when the element is null
                if ((obj = (PdfObject) m_list.get(0)) != null) {
                    amt_write += obj.writeEncrypted(output_stream, key);
                }

                // The space goes before each element after the first, so none precedes the first
                // element or follows the last.
                for (int i = 1; i < m_list.size(); i++) {
                    obj = (PdfObject) m_list.get(i);
                    output_stream.write(SPACE);
                    amt_write += 1; // for space char
                    amt_write += obj.writeEncrypted(output_stream, key);
                }
            }
            output_stream.write(END);
            return amt_write;
        }
        catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Exception in PdfArray.writeTo(): " + "context=["
                    + m_contextDesc + "]");
            if (m_list == null) {
                sb.append("\n   Null list in PdfArray!");
            }
            else {
                sb.append("List size = " + m_list.size());
                sb.append("\n  " + toString());
            }
            throw new SelverixRuntimeException(e, sb.toString());
        }
    }

    /**
     * Returns the live backing list, so changes made through it change this array.
     */
    public List getList() {
        return m_list;
    }

    public PdfObject get(int i) {
        return (PdfObject) m_list.get(i);
    }

    // implements PdfObject
    public void decrypt(byte[] key) {
        // Decrypts each element in place.
        ListIterator iter = m_list.listIterator();
        while (iter.hasNext()) {
            ((PdfObject) iter.next()).decrypt(key);
        }
    }

    /**
     * The copy holds the result of each element's duplicate, in the same order.
     */
    public PdfObject duplicate() {
        int s = getSize();
        PdfArray ret = new PdfArray();
        for (int i = 0; i < s; i++) {
            ret.add(get(i).duplicate());
        }
        return ret;
    }

    public void writeDigestBytes(ByteArrayOutputStream os) throws IOException {
        super.writeDigestBytes(os);

        // Writes the count first, then each element in index order, so the digest depends on
        // element order.
        int size = m_list.size();
        writeInt32(os, size);
        for (int i = 0; i < size; i++) {
            PdfObject obj = (PdfObject) m_list.get(i);
            obj.writeDigestBytes(os);
        }
    }

    public int writeTo(D2eByteArrayOutputStream output_stream) throws IOException {
        return writeAndEncrypt(output_stream, null);
    }

    /**
     * True for the same instance. Otherwise another PdfArray must have equal size and its elements
     * must compare equal pairwise in order, using reader; the loop stops at the first mismatch.
     */
    public boolean equals(Object obj, PdfDocumentReader reader) {

        boolean result = false;

        if (obj == this) {
            result = true;
        }
        else if (obj instanceof PdfArray) {

            PdfArray other = (PdfArray) obj;

            int size = this.getSize();
            if (size == other.getSize()) {

                for (int index = 0; index < size; index++) {
                    PdfObject my_value = (PdfObject) m_list.get(index);
                    result = my_value.equals(other.get(index), reader);
                    if (!result) {
                        break;
                    }
                }
            }
        }
        return result;

    }
}
