package com.selverix.d2e.transform.component.pdf.driver;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Reads a PDF document
 **/

public class PdfFileReader {
    /**
     * This maps an Integer object number to its XrefEntry, sorted by number. The cleanup task
     * locks this map while it scans.
     */
    private final TreeMap m_xmapping = new TreeMap();

    private int m_pageCount = 0; // total document pages
    private PdfDictionary m_catalog = null;

    // AcroForm
    private TreeMap m_fields = new TreeMap();
    private PdfDictionary m_acroform = null;

    class ObjectEntry {
        public long offset;
        public HashMap attributes = null;

        public ObjectEntry() {
            attributes = new HashMap();
        }
    }

    class ObjectRegistry {
        private Hashtable byNameMap = new Hashtable();
        private Hashtable byHashMap = new Hashtable();
        private TreeSet sortedKeys = new TreeSet();

        private MessageDigest digest = null;
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

        ObjectRegistry() {
            try {
                // If MD5 is unavailable, digest stays null and users of the registry have to
                // handle that.
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                // digest stays null
            }
        }
    }

    /**
     * Timer task that releases cached objects once the object access count passes a threshold
     */
    class CacheCleanupTask extends TimerTask {

        private int threshold = 2000;

        public CacheCleanupTask(int t) {
            threshold = t;
        }

        @Override
        public void run() {
            // no need to do it frequently
            if (m_objAccessCount > threshold) // recycle period
            {
                int removedObjects = 0;
                // Only entries flagged free, not dirty and used at most 4 times lose their cached
                // object. The lock on m_xmapping keeps this scan from running while another thread
                // holding the same lock changes the map.
                synchronized (m_xmapping) {
                    Iterator itr = m_xmapping.keySet().iterator();
                    while (itr.hasNext()) {
                        Integer key = (Integer) itr.next();
                        XrefEntry xentry = (XrefEntry) m_xmapping.get(key);
                        if ((xentry != null) && xentry.freeFlag && !xentry.dirty && xentry.refCount <= 4) {
                            xentry.freeFlag = false; // freeFlag means the cached object may be removed
                            xentry.cachedObject = null;
                            // The released entry's uses are taken off the global access count, so
                            // the count only covers objects that are still cached.
                            removedObjects += xentry.refCount;
                            xentry.resetRefCount();
                        }
                    }
                }
                synchronized (this) {
                    m_objAccessCount -= removedObjects;
                    // The next threshold is the old one plus the accesses still counted. For
                    // example, threshold 2000, count 2500 and 300 released give a count of 2200
                    // and a new threshold of 4200.
                    threshold += m_objAccessCount; // next GC threshold
                }
            }
        }
    }

    private static Vector m_skippedPageKeys;
    private static Vector m_skippedAnnotKeys;

    // A view on part of a byte array, with a charAt() method returning the char at a given position.
    class ByteSlice {
        private int offset = 0;
        private int length = 0;
        private byte[] data;

        public ByteSlice(byte[] buf, int off, int len, boolean r) {
            reset(buf, off, len, r);
        }

        public void reset(byte[] buf, int off, int len, boolean r) {
            data = buf;
            offset = off;
            // The length is capped so the slice never runs past the end of buf.
            length = Math.min(buf.length - off, len);
            // With r set, the length is cut to the first line plus the run of CR/LF bytes after
            // it. For example, with off 0 and bytes "ab\r\ncd" the length becomes 4.
            if (r) {
                int i = 0;
                while ((i < length) && (buf[i] != '\n') && (buf[i] != '\r'))
                    i++;
                i++;
                while ((i < length) && ((buf[i] == '\n') || (buf[i] == '\r')))
                    i++;
                length = i;
            }
        }

        public char charAt(int pos) {
            int offset_t = pos + offset;
            // Positions past the end of the array, not past length, read as '\0'.
            if (offset_t >= data.length)
                return '\0';
            byte v = data[offset_t];
            // The signed byte is mapped to 0..255, so (byte)0xE9, which is -23, becomes 233.
            return (char)(v < 0 ? v + 256 : v);
        }

        public int getLength() {
            return length;
        }

        @Override
        public String toString() {
            // The bytes are decoded with the platform default charset.
            return new String(data, offset, length);
        }
    }

    /**
     * Deletes the given page objects along with their contents, resources and annotations
     *
     * @param pages indirect references of the pages
     */
    public void deleteDuplicatedPages(List pages) throws IOException, PdfParseException {
        if (pages == null)
            return;

        ListIterator itr = pages.listIterator();

        while (itr.hasNext()) {
            IndirectReference pageRef = (IndirectReference) itr.next();
            int pageNumber = pageRef.getNumber();

            // The page dictionary is read before the page is deleted, because its Parent,
            // Contents, Resources and Annots are used below.
            PdfDictionary pageObj = (PdfDictionary) getObjectData(pageRef);
            deleteObject(pageRef);
            m_xmapping.remove(new Integer(pageNumber));

            // adjust page count of the parent
            IndirectReference parentRef = (IndirectReference) pageObj.get(PdfName.PARENT);

            PdfDictionary parentObj = (PdfDictionary) getObjectData(parentRef);

            markObjectDirty(parentRef.getNumber());
            if (parentObj.get(PdfName.KIDS) instanceof IndirectReference) {
                markObjectDirty(((IndirectReference) parentObj.get(PdfName.KIDS)).getNumber());
            }

            PdfInteger iCount = (PdfInteger) parentObj.get(PdfName.COUNT);
            // The parent's /Count and the document page count both drop by one for each deleted
            // page.
            iCount.setValue(iCount.getValue() - 1);
            m_pageCount--;

            // delete the page number in the parent
            PdfArray kids = (PdfArray) getObjectData(parentObj.get(PdfName.KIDS));
            // Only the first kid with this page's object number is removed.
            for (int i = 0; i < kids.getSize(); i++) {
                if (((IndirectReference) kids.get(i)).getNumber() == pageNumber) {
                    kids.getList().remove(i);
                    break;
                }
            }

            // clean page contents stream
            PdfObject contentsObj = pageObj.get(PdfName.CONTENTS);
            PdfArray contentsAry = null;
            if (contentsObj instanceof IndirectReference) // indref
            {
                PdfObject obj = (PdfObject) getObjectData(contentsObj);
                if (obj instanceof PdfStream)
                {
                    // A contents stream is purged only when its xref entry has offset 0. Other
                    // entries are left in place.
                    if (((XrefEntry) m_xmapping.get(new Integer(((IndirectReference) contentsObj).getNumber()))).offset == 0) {
                        purgeObject(obj);
                        deleteObject((IndirectReference) contentsObj);
                        m_xmapping.remove(new Integer(((IndirectReference) contentsObj).getNumber()));
                    }
                } else if (obj instanceof PdfArray) {
                    contentsAry = (PdfArray) obj;
                }
            } else if (contentsObj instanceof PdfArray) {
                contentsAry = (PdfArray) contentsObj;
            }

            for (int i = 0; contentsAry != null && i < contentsAry.getSize(); i++) {
                IndirectReference ref = (IndirectReference) contentsAry.get(i);
                if (((XrefEntry) m_xmapping.get(new Integer((ref.getNumber())))).offset == 0) {
                    purgeObject(ref);
                    m_xmapping.remove(new Integer((ref.getNumber())));
                }
            }

            // clean resource, this step uses Resources directly
            PdfObject resObj = pageObj.get(PdfName.RESOURCES);

            PdfDictionary resDict = (PdfDictionary) getObjectData(resObj);
            PdfDictionary xobjAry = (PdfDictionary) getObjectData(resDict.get(PdfName.XOBJECT));
            if (xobjAry != null) {
                Enumeration<PdfName> keys = xobjAry.keys();
                boolean modified = false;
                while (keys.hasMoreElements()) {
                    PdfName name = keys.nextElement();
                    String key = name.getName();
                    IndirectReference ref = (IndirectReference) xobjAry.get(name);
                    // An XObject is removed when its entry has offset 0, or when its resource name
                    // starts with "X+", whatever its offset.
                    if ((((XrefEntry) m_xmapping.get(new Integer(ref.getNumber()))).offset == 0) ||
                            (key.indexOf("X+") == 0)) {
                        deleteObject(ref);

                        xobjAry.removeKey(name);
                        modified = true;
                        m_xmapping.remove(new Integer((ref.getNumber())));
                    }
                }

                // The XObject dictionary is marked dirty only when it is an indirect object. An
                // inline dictionary changes along with resDict.
                if (modified && (resDict.get(PdfName.XOBJECT) instanceof IndirectReference)) {
                    markObjectDirty(((IndirectReference) resDict.get(PdfName.XOBJECT)));
                }
            }

            // clean font resources
            PdfDictionary fontAry = (PdfDictionary) getObjectData(resDict.get(PdfName.FONT));
            if (fontAry != null) {
                Enumeration<PdfName> keys = fontAry.keys();
                while (keys.hasMoreElements()) {
                    PdfName key = keys.nextElement();
                    IndirectReference ref = (IndirectReference) fontAry.get(key);
                    if (((XrefEntry) m_xmapping.get(new Integer(ref.getNumber()))).offset == 0) {
                        IndirectReference oriRef = ref;
                        deleteObject(oriRef);
                        fontAry.removeKey(key);
                        m_xmapping.remove(new Integer(oriRef.getNumber()));
                    }
                }
            }

            // clean annotations
            PdfObject annotsObj = pageObj.get(PdfName.ANNOTS);
            if (annotsObj != null) {
                PdfArray annotsAry = null;

                if (annotsObj instanceof IndirectReference) {
                    annotsAry = (PdfArray) getObjectData(annotsObj);
                    deleteObject((IndirectReference) annotsObj);
                    m_xmapping.remove(new Integer(((IndirectReference) annotsObj).getNumber()));
                } else
                    annotsAry = (PdfArray) annotsObj;

                // Each annotation is read before it is deleted, because its /AP, /Subtype, /T and
                // /Parent are needed afterwards.
                for (int i = 0; i < annotsAry.getSize(); i++) {
                    IndirectReference annotDictRef = (IndirectReference) annotsAry.get(i);
                    int annotRefVal = annotDictRef.getNumber();
                    PdfDictionary annotDict = (PdfDictionary) getObjectData(annotDictRef);
                    deleteObject(annotDictRef);
                    m_xmapping.remove(new Integer(annotDictRef.getNumber()));

                    if (annotDict.hasKey(PdfName.AP)) {
                        purgeObject(annotDict.get(PdfName.AP));
                    }

                    // only widget annotations are form fields
                    PdfName annotType = (PdfName) annotDict.get(PdfName.SUBTYPE);
                    if (annotType.equals(PdfName.WIDGET)) {
                        // build full field name
                        String fieldName = null;
                        if (annotDict.hasKey(PdfName.T)) {
                            fieldName = new String(((PdfString) annotDict.get(PdfName.T)).getBytes());
                        }

                        // The full name joins each ancestor's /T with '.', outermost first. For
                        // example, parent "a" and kid "b" give "a.b". Every ancestor must carry
                        // /T.
                        PdfDictionary aux = annotDict;
                        while (aux.hasKey(PdfName.PARENT)) {
                            aux = (PdfDictionary) getObjectData(aux.get(PdfName.PARENT));
                            String auxFieldName = new String(((PdfString) aux.get(PdfName.T)).getBytes());
                            if (fieldName == null)
                                fieldName = auxFieldName;
                            else
                                fieldName = (auxFieldName + "." + fieldName);
                        }

                        // Only annotations with their own /T are removed from m_fields by name.
                        if (annotDict.hasKey(PdfName.T))
                            m_fields.remove(fieldName);

                        PdfArray kidsList = null;
                        if (annotDict.hasKey(PdfName.PARENT)) {
                            IndirectReference parentRef = (IndirectReference) annotDict.get(PdfName.PARENT);
                            markObjectDirty(parentRef.getNumber());

                            PdfDictionary parent = (PdfDictionary) getObjectData(parentRef);
                            kidsList = (PdfArray) getObjectData(parent.get(PdfName.KIDS));
                        } else {
                            // a field without parent is listed in the AcroForm fields
                            PdfObject fieldsObj = m_acroform.get(PdfName.FIELDS);
                            if (fieldsObj instanceof IndirectReference) {
                                markObjectDirty(((IndirectReference) fieldsObj).getNumber());
                            }

                            kidsList = (PdfArray) getObjectData(fieldsObj);
                        }
                        int i2;
                        // Field lists may hold plain indirect references or AcroFormFieldRef
                        // entries added by clonePageFrom, so both forms are matched by object
                        // number. Only the first match is removed.
                        for (i2 = 0; i2 < kidsList.getSize(); i2++) {
                            PdfObject obj = kidsList.get(i2);
                            if (obj instanceof IndirectReference) {
                                if (((IndirectReference) obj).getNumber() == annotRefVal) {
                                    kidsList.getList().remove(i2);
                                    break;
                                }
                            } else if (obj instanceof AcroFormFieldRef) {
                                AcroFormFieldRef acrfldRef = (AcroFormFieldRef) obj;
                                if (acrfldRef.objNum == annotRefVal) {
                                    kidsList.getList().remove(i2);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // This runs once, after all listed pages are deleted.
        checkObjectNumberBoundary();
    }

    private Hashtable m_assembly = new Hashtable();

    /**
     * Each source reader gets its own table from source reference to cloned reference, created on
     * first use. Clones of one source therefore share objects across calls.
     */
    private final Hashtable getAssemblyMapping(PdfFileReader reader) {
        if (m_assembly.containsKey(reader)) {
            return (Hashtable) m_assembly.get(reader);
        } else {
            Hashtable table = new Hashtable();

            m_assembly.put(reader, table);
            return table;
        }
    }

    /**
     * Clones a page of another reader into this document. The object mapping per source
     * reader is kept, so that objects shared by several cloned pages are cloned once.
     *
     * @param reader source reader
     * @param pgno page number in the source
     * @param formFields form field values to set on the source first, or null
     */
    public PdfDictionary clonePageFrom(PdfFileReader reader, int pgno, Map formFields) throws IOException,
            PdfParseException {
        if (formFields != null) {
            // stash the form values on the source reader.
            int fillinflag = 0;
            // The fill-in flag is always 0 here.
            reader.setFormFieldValue(formFields, fillinflag);
        }

        PdfDictionary sourcePage = reader.getNthPageObject(pgno);
        PdfDictionary newPage = (PdfDictionary) cloneData(sourcePage);
        // remove keys that are not needed
        Enumeration<PdfName> dit = m_skippedPageKeys.elements();
        while (dit.hasMoreElements()) {
            PdfName key = dit.nextElement();
            newPage.removeKey(key);
        }

        newPage = (PdfDictionary) cloneDataFrom(reader, newPage);

        PdfDictionary pieceInfo = new PdfDictionary();
        // /PieceInfo /XUID records the page id from getPageId, and the same id is used as the
        // suffix of cloned field names.
        newPage.add(PdfName.PIECEINFO, pieceInfo);

        int xuid = getPageId();
        PdfInteger pgnoxuid = new PdfInteger(xuid);

        pieceInfo.add(PdfName.XUID, pgnoxuid);

        // A page without /Annots needs no form handling and is returned once its id is set.
        if (!sourcePage.hasKey(PdfName.ANNOTS)) {
            return newPage;
        }

        // create the AcroForm dictionary when the source has one and this document has none
        if ((m_acroform == null) && reader.hasAcroForm()) {
            m_acroform = new PdfDictionary();
            m_acroform.add(PdfName.TYPE, PdfName.ACROFORM);
            PdfArray fields = new PdfArray();
            m_acroform.add(PdfName.FIELDS, fields);
            m_catalog.add(PdfName.ACROFORM, getReusedObjectEntry(m_acroform).toReference());
        }
        // xfields is null when neither document has an AcroForm.
        PdfArray xfields = (m_acroform == null) ? null : (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));

        // Deep clone annots
        PdfArray newAnnots = (PdfArray) cloneData(((PdfArray) reader.getObjectData(sourcePage.get(PdfName.ANNOTS))));
        newPage.add(PdfName.ANNOTS, newAnnots);

        Hashtable table = getAssemblyMapping(reader);

        ListIterator itr = newAnnots.getList().listIterator();
        int count = 0;

        // merge the default resources of the source AcroForm
        if (reader.hasAcroForm() && reader.getAcroForm().hasKey(PdfName.DR)) {
            if (!m_acroform.hasKey(PdfName.DR)) {
                m_acroform.add(PdfName.DR, new PdfDictionary());
            }
            PdfDictionary xdr = (PdfDictionary) getObjectData(m_acroform.get(PdfName.DR));
            PdfDictionary sdr = (PdfDictionary) reader.getObjectData(reader.getAcroForm().get(PdfName.DR));
            Enumeration<PdfName> drenu = sdr.keys();
            while (drenu.hasMoreElements()) {
                PdfName dr_name = drenu.nextElement();

                PdfDictionary xdrsub = null;
                if (xdr.hasKey(dr_name)) {
                    xdrsub = (PdfDictionary) getObjectData(xdr.get(dr_name));
                } else {
                    xdrsub = new PdfDictionary();
                    xdr.add(dr_name, xdrsub);
                }

                PdfDictionary sdrsub = (PdfDictionary) reader.getObjectData(sdr.get(dr_name));
                Enumeration<PdfName> sdrenu = sdrsub.keys();

                while (sdrenu.hasMoreElements()) {
                    PdfName sdr_name = sdrenu.nextElement();

                    xdrsub.add(sdr_name, this.cloneDataFrom(reader, sdrsub.get(sdr_name)));
                }
            }
        }

        while (itr.hasNext()) {
            IndirectReference ref = (IndirectReference) itr.next();
            // An annotation already cloned from this reader is reused instead of cloned again.
            if (table.containsKey(ref)) // cached
            {
                itr.set(cloneData((IndirectReference) table.get(ref)));
            } else {
                PdfDictionary sourceAnnot = (PdfDictionary) reader.getObjectData(ref);
                XrefEntry xrefEntry = getReusedObjectEntry(null);
                IndirectReference indRef = xrefEntry.toReference();
                // The mapping is recorded before the contents are cloned, so a reference back to
                // this annotation resolves to the new entry instead of recursing.
                table.put(ref, indRef); // record the connection
                // indirect reference
                itr.set(indRef);

                PdfDictionary newAnnot = (PdfDictionary) cloneData(sourceAnnot);
                // remove keys that are not needed
                Enumeration<PdfName> dit2 = m_skippedAnnotKeys.elements();
                while (dit2.hasMoreElements()) {
                    PdfName key = dit2.nextElement();
                    newAnnot.removeKey(key);
                }
                // drop the link to the parent field
                if (newAnnot.hasKey(PdfName.PARENT)) {
                    newAnnot.removeKey(PdfName.PARENT);
                }
                xrefEntry.cachedObject = cloneDataFrom(reader, newAnnot);

                // form field support
                PdfName type = (PdfName) sourceAnnot.get(PdfName.SUBTYPE);
                if (type.equals("Widget")) {
                    // annotations without /T get a default name
                    PdfString t = (PdfString) ((PdfDictionary) xrefEntry.cachedObject).get(PdfName.T);
                    // Widgets without /T are named UNNAMED1, UNNAMED2 and so on. The counter
                    // restarts with each call.
                    if (t == null) {
                        count++;
                        t = new PdfString("UNNAMED" + count);
                        ((PdfDictionary) xrefEntry.cachedObject).add(PdfName.T, t);
                    }

                    // without /FT on the field, search the hierarchy up to the root for the field type
                    if (!sourceAnnot.hasKey(PdfName.FT)) {
                        PdfDictionary pdPage = sourceAnnot;
                        while (pdPage != null && !pdPage.hasKey(PdfName.FT)) {
                            pdPage = (PdfDictionary) reader.getObjectData(pdPage.get(PdfName.PARENT));
                        }
                        if (pdPage == null) {
                            ((PdfDictionary) xrefEntry.cachedObject).add(PdfName.FT, new PdfName("Tx")); // assume it as Text Field
                        } else {
                            // add /FT which is identified from above select
                            ((PdfDictionary) xrefEntry.cachedObject).add(PdfName.FT, pdPage.get(PdfName.FT));
                        }
                    }

                    // make name unique
                    String name = new String(t.getBytes()) + "$" + xuid;
                    t.setBytes(PdfObject.toBytes(name));

                    AcroFormFieldRef acoform_ref = new AcroFormFieldRef(xrefEntry.toReference());
                    // The field is registered under its suffixed name and appended to this
                    // document's field list as an AcroFormFieldRef.
                    m_fields.put(name, acoform_ref);
                    xfields.add(acoform_ref);
                }
            }
        }
        return newPage;
    }

    /**
     * Deep-copies obj from reader into this document, and resolves indirect references through the
     * per-reader table. Each source object is cloned at most once per reader.
     */
    public PdfObject cloneDataFrom(PdfFileReader reader, PdfObject obj) throws IOException, PdfParseException {
        PdfObject cloned = null;

        IndirectReference indRef = null;
        Hashtable table = getAssemblyMapping(reader);

        if (obj instanceof IndirectReference) {
            if (table.containsKey(obj)) // cached
            {
                cloned = cloneData((IndirectReference) table.get(obj));
            } else {
                XrefEntry xrefEntry = getReusedObjectEntry(null);
                indRef = xrefEntry.toReference();
                // The mapping is stored before recursing, so cyclic references end at the new
                // reference instead of looping.
                table.put(obj, indRef); // record the connection
                cloned = indRef; // changed as indirect reference
                xrefEntry.cachedObject = cloneDataFrom(reader, reader
                        .getObjectData(((IndirectReference) obj).getNumber()));
                // Cloned objects are marked dirty, which keeps the cleanup task from dropping
                // their cached copy.
                xrefEntry.dirty = true; // make it writeable
            }
        } else if (obj instanceof PdfArray) {
            PdfArray array = (PdfArray) obj;
            cloned = new PdfArray();
            for (int k = 0; k < array.getSize(); k++) {
                ((PdfArray) cloned).add(cloneDataFrom(reader, array.get(k)));
            }
        } else if (obj instanceof PdfDictionary) {
            cloned = new PdfDictionary();

            Enumeration<PdfName> dit = ((PdfDictionary) obj).keys();
            while (dit.hasMoreElements()) {
                PdfName key = dit.nextElement();
                ((PdfDictionary) cloned).add(key, cloneDataFrom(reader, ((PdfDictionary) obj).get(key)));
            }
        } else if (obj instanceof PdfStream) {
            PdfDictionary streamDict = (PdfDictionary) cloneDataFrom(reader, ((PdfStream) obj).getDictionary());
            // The stream dictionary is cloned through this method and the stream bytes are
            // appended to a new stream.
            cloned = new PdfStream(null, streamDict, null);
            ((PdfStream) cloned).append(((PdfStream) obj).getByteArray());
        } else // others
        {
            cloned = cloneData(obj);
        }
        return cloned;
    }

    /**
     * Retrieve renaming post fix
     *
     * @param iPage page number
     * @return rename post fix string
     */
    public String getPageRenamePostfix(int iPage) throws IOException, PdfParseException {
        PdfDictionary pageDict = getNthPageObject(iPage);
        PdfObject fragment = pageDict.get(PdfName.PIECEINFO);
        // Pages without a /PieceInfo dictionary give an empty postfix.
        if (!(fragment instanceof PdfDictionary))
            return "";
        return new String(((PdfString) ((PdfDictionary) fragment).get(PdfName.XUID)).getBytes());
    }

    // form field types
    public static final int FT_UNDEFINED = 0;
    /**
     * Field types are consecutive integers starting at FT_UNDEFINED = 0.
     */
    public static final int FT_TEXT = FT_UNDEFINED + 1;
    public static final int FT_PASSWORD = FT_TEXT + 1;
    public static final int FT_TEXTAREA = FT_PASSWORD + 1;
    public static final int FT_COMB = FT_TEXTAREA + 1;
    public static final int FT_RICHTEXT = FT_COMB + 1;

    public static final int FT_RADIO = FT_RICHTEXT + 1;
    public static final int FT_CHECKBOX = FT_RADIO + 1;

    public static final int FT_LIST = FT_CHECKBOX + 1;
    public static final int FT_COMBO = FT_LIST + 1;
    public static final int FT_FILE = FT_COMBO + 1;
    public static final int FT_BUTTON = FT_FILE + 1;

    public static final int FT_SIGNATURE = FT_BUTTON + 1;

    // form field flags
    public static final int FF_READONLY = 0x01; // indicate read only
    /**
     * Each flag is a single bit, to be combined with OR and tested with AND against a field's flag
     * word.
     */
    public static final int FF_REQUIRED = 0x02; // indicate required
    public static final int FF_NOEXPORT = 0x04;

    /**
     * Bit values follow the /Ff form: bit n is 1 << (n - 1), so FF_MULTILINE, 0x1000, is bit 13.
     */
    public static final int FF_MULTILINE = 0x1000; // indicate a multiline text field
    public static final int FF_PASSWORD = 0x2000;
    public static final int FF_NOTOGGLEOFF = 0x4000;
    public static final int FF_RADIO = 0x8000; // radio group identifier
    public static final int FF_PUSHBUTTON = 0x10000;

    public static final int FF_COMBO = 0x20000; // indicate combobox
    public static final int FF_EDIT = 0x40000;
    public static final int FF_SORT = 0x80000;
    public static final int FF_FILESELECT = 0x100000;
    public static final int FF_MULTISELECT = 0x200000;
    public static final int FF_DONOTSPELLCHECK = 0x400000;
    public static final int FF_DONOTSCROLL = 0x800000;

    public static final int FF_COMB = 0x1000000;
    public static final int FF_RADIOSINUNISON = 0x2000000;
    public static final int FF_COMMITONSELCHANGE = 0x4000000;
    public static final int FF_RICHTEXT = 0x8000000;

    static private Class[] m_fhandlers;
}
