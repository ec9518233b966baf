/*
 * Maps PdfName keys to PdfObject values in a Hashtable and writes them in PDF dictionary syntax:
 * "<<" and a newline, then one "name value" line per entry, then ">> ". The typed constructor sets
 * an optional type and also stores it under the Type key; the is* tests read that field rather
 * than the map. Output follows the Hashtable's iteration order, while writeDigestBytes sorts the
 * names first so the digest does not depend on it. Decryption, copying and equality walk every
 * entry and defer to each value's own method.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class PdfDictionary extends PdfObject {

    private static final DebugContext m_dc = Debug
            .getDC("com.selverix.d2e.transform.component.pdf.common.PdfDictionary");

    /**
     * Aliases of the PdfName constants, used by the is* tests below.
     */
    public static final PdfName ACTION = PdfName.ACTION;
    public static final PdfName ANNOT = PdfName.ANNOT;
    public static final PdfName BORDER = PdfName.BORDER;
    public static final PdfName CATALOG = PdfName.CATALOG;
    public static final PdfName CMAP = PdfName.CMAP;
    public static final PdfName ENCODING = PdfName.ENCODING;
    public static final PdfName ENCRYPT = PdfName.ENCRYPT;
    public static final PdfName FONT = PdfName.FONT;

    public static final PdfName FONTDESCRIPTOR = PdfName.FONTDESCRIPTOR;
    public static final PdfName INFO = PdfName.INFO;
    public static final PdfName OUTLINES = PdfName.OUTLINES;
    public static final PdfName PAGE = PdfName.PAGE;
    public static final PdfName PAGES = PdfName.PAGES;
    public static final PdfName TRAILER = PdfName.TRAILER;

    private PdfName m_type = null;
    /**
     * Hashtable rejects null keys and values, which is why add substitutes PdfNull.NULL for a null
     * value.
     */
    private Hashtable m_map = new Hashtable();

    public static final byte[] BEGIN = PdfObject.toBytes("<<\n");
    public static final byte[] END = PdfObject.toBytes(">> ");

    public PdfDictionary() {
        super(TYPE_DICTIONARY);
        DebugContext dc = m_dc;
        dc.entry();
        if (dc.isEnabled(9)) {
            dc.log(9, toString());
        }
        dc.exit();
    }

    public PdfDictionary(PdfName type) {
        super(TYPE_DICTIONARY);
        DebugContext dc = m_dc;
        dc.entry();
        m_type = type;
        // The type is kept both here and in m_type; later removing or replacing the Type key does
        // not change m_type, so the is* tests keep answering for the constructor's type.
        m_map.put(PdfName.TYPE, type);
        if (dc.isEnabled(9)) {
            dc.log(9, toString());
        }
        dc.exit();
    }

    /**
     * Returns the value previously stored under the key, or null if there was none; a repeated key
     * replaces the old entry.
     */
    public final PdfObject add(PdfName key, PdfObject value) {
        if (value == null) {
            value = PdfNull.NULL;
        }
        return (PdfObject) m_map.put(key, value);
    }

    /**
     * Only the typed constructor sets this. Dictionaries from the no-argument constructor,
     * including every copy made by duplicate(), return null here even when they hold a Type entry.
     * The is* tests below compare against this field, and are false while it is null.
     */
    public PdfName getDictionaryType() {
        return m_type;
    }

    public final boolean hasKey(PdfName key) {
        return m_map.containsKey(key);
    }

    public PdfObject get(PdfName key) {
        return (PdfObject) m_map.get(key);
    }

    public Enumeration keys() {
        return m_map.keys();
    }

    public int size() {
        return m_map.size();
    }

    public PdfObject removeKey(PdfName key) {
        return (PdfObject) m_map.remove(key);
    }

    public final boolean isAction() {
        return (m_type != null && m_type.compareTo(ACTION) == 0);
    }

    public final boolean isAnnotation() {
        return (m_type != null && m_type.compareTo(ANNOT) == 0);
    }

    public final boolean isCatalog() {
        return (m_type != null && m_type.compareTo(CATALOG) == 0);
    }

    public final boolean isEncoding() {
        return (m_type != null && m_type.compareTo(ENCODING) == 0);
    }

    public final boolean isEncryption() {
        return (m_type != null && m_type.compareTo(ENCRYPT) == 0);
    }

    public final boolean isFont() {
        return (m_type != null && m_type.compareTo(FONT) == 0);
    }

    public final boolean isInfo() {
        return (m_type != null && m_type.compareTo(INFO) == 0);
    }

    public final boolean isOutlines() {
        return (m_type != null && m_type.compareTo(OUTLINES) == 0);
    }

    public final boolean isPage() {
        return (m_type != null && m_type.compareTo(PAGE) == 0);
    }

    public final boolean isPages() {
        return (m_type != null && m_type.compareTo(PAGES) == 0);
    }

    public final boolean isTrailer() {
        return (m_type != null && m_type.compareTo(TRAILER) == 0);
    }

    /**
     * Any exception during the walk is swallowed and the text built so far is returned.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            Iterator it = m_map.keySet().iterator();

            while (it.hasNext()) {
                PdfName key = (PdfName) it.next();
                sb.append("  \n\r");
                sb.append(key);
                sb.append(" -> ");
                sb.append(m_map.get(key));
                sb.append("  \n\r");
            }

        }
        catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * print the dictionary except for the specified entries. ignores if the specified entry is not
     * found. useful for the debug of the dictionaries that contain stream contents.
     */
    public String toStringExclude(PdfName[] arr_exclude) {
        StringBuffer sb = new StringBuffer();
        try {
            Iterator it = m_map.keySet().iterator();

            boolean is_found = false;
            while (it.hasNext()) {
                PdfName key = (PdfName) it.next();
                for (int i = 0; i < arr_exclude.length; i++) {
                    // Compares by identity, so an entry is left out only when its key is the very
                    // PdfName instance in arr_exclude, not an equal one created elsewhere.
                    if (key == arr_exclude[i]) {
                        is_found = true;
                        break;
                    }
                }

                if (is_found) {
                    // Reset so the flag covers only the current key.
                    is_found = false;
                }
                else {

                    sb.append("  \n\r");
                    sb.append(key);
                    sb.append(" -> ");
                    sb.append(m_map.get(key));
                    sb.append("  \n\r");
                }
            }

        }
        catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Returns the bytes written: BEGIN.length + END.length, plus for each entry the name's count,
     * one for the space, the value's count and one for the newline. One entry whose name writes 5
     * bytes and value 3 gives BEGIN.length + END.length + 10. Names go through writeTo without the
     * key; only values receive it.
     */
    public int writeAndEncrypt(D2eByteArrayOutputStream os, byte[] key) throws IOException {
        int amt_written = BEGIN.length + END.length;
        os.write(BEGIN);
        for (PdfName nm : (Set<PdfName>) m_map.keySet()) {
            PdfObject obj = (PdfObject) m_map.get(nm);
            amt_written += nm.writeTo(os);
            os.write(SPACE);
            amt_written += 1; // for space
            amt_written += obj.writeEncrypted(os, key);
            os.write(NEWLINE);
            amt_written += 1;
        }
        os.write(END);
        return amt_written;
    }

    /**
     * Decrypts each value in place; keys are left as they are.
     */
    public void decrypt(byte[] key) {
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            get((PdfName) e.nextElement()).decrypt(key);
        }
        return;
    }

    /**
     * Compare the key sets to see that the keys are all present in both.
     */
    public boolean compareKeySet(PdfDictionary other) {
        // Equal sizes are required first; then each key of either dictionary must be found in the
        // other, e.g. {A, B} against {A, C} fails when B is missing from the other.
        if (this.size() != other.size()) {
            return false;
        }

        int size = this.size();

        Enumeration iterator1 = this.keys();
        Enumeration iterator2 = other.keys();

        for (int index = 0; index < size; index++) {
            if (!other.hasKey((PdfName) iterator1.nextElement())) {
                return false;
            }
            if (!this.hasKey((PdfName) iterator2.nextElement())) {
                return false;
            }
        }

        return true;
    }

    public boolean equals(Object obj, PdfDocumentReader reader) {

        boolean result = false;

        if (obj == this) {
            result = true;
        }
        else if (obj instanceof PdfDictionary) {

            PdfDictionary dictionary = (PdfDictionary) obj;

            // Beyond the same instance, requires equal size, the same key set and each value equal
            // to the value under the same key in the other, compared with reader; stops at the
            // first mismatch.
            if (this.size() == dictionary.size()) {

                if (this.compareKeySet(dictionary)) {

                    for (Iterator iterator = m_map.keySet().iterator(); iterator.hasNext();) {
                        PdfName key = (PdfName) iterator.next();
                        PdfObject my_value = (PdfObject) m_map.get(key);
                        result = my_value.equals(dictionary.get(key), reader);
                        if (!result) {
                            break;
                        }
                    }
                }
            }
        }
        return result;

    }

    /**
     * Keys are reused as the same PdfName instances, while each value is replaced by its
     * duplicate.
     */
    public PdfObject duplicate() {
        Enumeration keys = m_map.keys();
        PdfDictionary ret = new PdfDictionary();
        while (keys.hasMoreElements()) {
            PdfName key = (PdfName) keys.nextElement();
            ret.add(key, ((PdfObject) m_map.get(key)).duplicate());
        }
        return ret;
    }

    // note: has to sort the names for each dictionary
    public void writeDigestBytes(ByteArrayOutputStream os) throws IOException {
        super.writeDigestBytes(os);

        // Names are collected into an array sized from the map so they can be sorted.
        PdfName[] names = new PdfName[m_map.size()];
        int i = 0;

        Iterator it = m_map.keySet().iterator();
        while (it.hasNext()) {
            names[i++] = (PdfName) it.next();
        }
        int size = i;
        // The count comes first; an empty dictionary writes only the count.
        writeInt32(os, size);
        if (size == 0) {
            return;
        }
        // sort by asending names
        Arrays.sort(names, 0, size);
        for (i = 0; i < size; i++) {
            names[i].writeDigestBytes(os);
            ((PdfObject) m_map.get(names[i])).writeDigestBytes(os);
        }
    }

    /**
     * Unencrypted output: a null key is passed to every value.
     */
    public int writeTo(D2eByteArrayOutputStream output_stream) throws IOException {
        return writeAndEncrypt(output_stream, null);
    }

}
