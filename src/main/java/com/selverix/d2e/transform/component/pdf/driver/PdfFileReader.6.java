package com.selverix.d2e.transform.component.pdf.driver;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.D2eByteArrayOutputStream;

import gnu.regexp.RE;
import gnu.regexp.REMatch;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PdfFileReader {

    private static RE m_namePostfixPat;

    class ByteSlice {
        private int offset = 0;
        private int length = 0;
        private byte [] data;

        public ByteSlice(byte[] data, int begin, int len, boolean first) {
            reset(data, begin, len, first);
        }

        public void reset(byte[] data, int begin, int len, boolean first) {
            this.data = data;
            this.offset = begin;
            this.length = Math.min(data.length-begin, len);
            if (first) {
            // Keep only the first line and the line terminators that follow it
                int i=0;
                while (i<length && data[i] != '\n' && data[i] != '\r') i++;
                i++;
                while (i<length && (data[i] == '\n' || data[i] == '\r')) i++;
                length = i;
            }
        }

        public char charAt(int idx) {
            int pos = idx+offset;
            if (pos >= data.length) return '\0';
            byte item = data[pos];
            return (char)(item < 0 ? item+256 : item);
        }

        public int getLength() {
            return length;
        }

        @Override
        public String toString() {
            return new String(data, offset, length);
        }
    }

    private Stack m_trailers = new Stack();
    private PdfDictionary m_catalog = null;
    private PdfDictionary m_acroform = null;
    private TreeMap m_fields = new TreeMap();
    private D2eByteArrayOutputStream m_d2eformatter = new D2eByteArrayOutputStream("");

    class CacheCleanupTask extends TimerTask {
        private int threshold = 2000;

        public CacheCleanupTask(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public void run() {
            if (m_objAccessCount > threshold) {
                int released = 0;
                synchronized (m_xmapping) {
                    for (Integer key : (Set<Integer>)m_xmapping.keySet()) {
                        XrefEntry entry = (XrefEntry)m_xmapping.get(key);
                        // Release cached objects that have been accessed only a few times
                        if (entry != null && entry.loaded && !entry.dirty && entry.accessCount <= 4) {
                            entry.loaded = false;
                            entry.data = null;
                            released += entry.accessCount;
                            entry.unload();
                        }
                    }
                }
                synchronized (this) {
                    m_objAccessCount -= released;
                    threshold += m_objAccessCount;
                }
            }
        }
    }

    private static Class[] m_fhandlers;

    class SectionInfo {
        public long offset;
        public HashMap entries = null;

        public SectionInfo() {
            entries = new HashMap();
        }
    }

    class ObjectDigester {
        private Hashtable digests = new Hashtable();
        private Hashtable references = new Hashtable();
        private TreeSet objectNumbers = new TreeSet();
        private MessageDigest digest = null;
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

        ObjectDigester() {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
            }
        }
    }

    public boolean hasAcroForm() {
        return m_catalog.hasKey(PdfName.ACROFORM);
    }

    public PdfDictionary getAcroForm() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (!hasAcroForm() || m_acroform == null)
            return null;
        return m_acroform;
    }

    /**
     * Collapse structurally complex Acroforms into a map keyed by qualified field name
     */
    public void analyzeFormStructure() throws IOException, PdfParseException {
        if (!hasAcroForm() || m_acroform != null)
            return;
        PdfObject ref = m_catalog.get(PdfName.ACROFORM);
        m_acroform = (PdfDictionary)getObjectData(ref);
        if (ref instanceof IndirectReference)
            markObjectDirty(((IndirectReference)ref).getNumber());
        ref = m_acroform.get(PdfName.FIELDS);
        PdfArray fields = null;
        if (ref instanceof IndirectReference) {
            fields = (PdfArray)getObjectData((IndirectReference)ref);
            markObjectDirty(((IndirectReference)ref).getNumber());
        } else {
            fields = (PdfArray)ref;
        }
        List flds = fields.getList();
        for (int idx=0; idx < flds.size(); idx++) {
            flds.set(idx, new AcroFormFieldRef((IndirectReference)flds.get(idx)));
        }
        Iterator iter = flds.iterator();
        int ftype = 0;
        Stack fstack = new Stack();
        Stack names = new Stack();
        fstack.push(iter); // Start field crawling
        while (fstack.size() > 0) {
            iter = (Iterator)fstack.pop();
            while (iter.hasNext()) {
                AcroFormFieldRef field = (AcroFormFieldRef)iter.next();
                String fieldName = field.getFieldName();
                String prefix = null;
                REMatch match = m_namePostfixPat.getMatch(fieldName);
                if (match != null)
                    fieldName = fieldName.substring(0, match.getStartIndex());
                if (fieldName.length() == 0) { //Wrapper field
                    field.fieldType = ftype;
                    continue;
                } else {
                    ftype = field.fieldType;
                }
                if (names.size() > 0) {
                    for (int i=0; i < names.size(); i++) {
                        if (prefix == null)
                            prefix = (String)names.elementAt(i);
                        else
                            prefix += "."+(String)names.elementAt(i);
                    }
                    m_fields.remove(prefix);
                    m_fields.put(prefix+"."+fieldName, field);
                } else {
                    m_fields.put(fieldName, field);
                }
                Iterator next = field.getKidsIterator();
                if (next != null) { //Field is a wrapper for sub-fields
                    fstack.push(iter);
                    iter = next;
                    names.push(fieldName);
                }
            }
            if (names.size() > 0)
                names.pop();
        }

    }

    /**
     * Get the AcroForm field names present in the PDF document.
     * @return list of field names in file
     */
    public List getFormFields() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        ArrayList fnames = new ArrayList();
        fnames.addAll(m_fields.keySet());
        return fnames;
    }

    /**
     * Get the AcroForm fields names and their (first) values. Fields
     * without a value are left out.
     * @return a map containing all form fields and their values 
     */
    public Map getFormValues() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        HashMap rc = new HashMap();
        Iterator iter = m_fields.keySet().iterator();
        while (iter.hasNext()) {
            String fname = (String)iter.next();
            PdfObject value = ((AcroFormFieldRef)m_fields.get(fname)).getValue();
            if (value != null) {
                if (value instanceof PdfString) {
                    rc.put(fname,((PdfString)value).getBytes());
                } else if (value instanceof PdfName) {
                    rc.put(fname, PdfObject.toBytes(((PdfName)value).getName()));
                }
            }
        }
        return rc;
    }

    /**
     * Returns the value assigned to the given field.
     * If the value is an array then an array of values
     * is returned. Otherwise the value is returned as an
     * instance of String, or an empty string if no value is set.
     * null is returned if the field doesn't exist.
     * @param fieldName
     * @return value(s) assigned to field
     */
    public Object getFormFieldValue(String fieldName) throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        AcroFormFieldRef fld = (AcroFormFieldRef)m_fields.get(fieldName);
        if (fld == null) return null;
        PdfObject value = fld.getValue();
        if (value == null) return "";
        if (value instanceof PdfArray) {
            String[] rc = new String[((PdfArray)value).getSize()];
            for (int idx=0; idx < rc.length; idx++)
                rc[idx] = ((PdfArray)value).getList().get(idx).toString();
            return rc;
        }
        return value.toString();
    }

    /**
     * Get the AcroForm fields names for fields that are
     * assigned to the given page number.
     * @return list of field names in file
     */
    public List getFormFieldsOnPage(int page) throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        PdfDictionary pageDict = getNthPageObject(page);
        if (pageDict == null) return null;
        ArrayList rc = new ArrayList();
        Iterator iter = m_fields.keySet().iterator();
        while (iter.hasNext()) {
            String fieldName = (String)iter.next();
            AcroFormFieldRef field = (AcroFormFieldRef)m_fields.get(fieldName);
            if (field.kids != null) {
                for (int idx=0; idx < field.kids.size(); idx++) {
                    PdfObject fieldPage = getObjectData(((AcroFormFieldRef)field.kids.elementAt(idx)).dict.get(PdfName.P));
                    if (fieldPage == pageDict) {
                        rc.add(fieldName);
                        break;
                    }
                }
            } else {
                PdfObject fieldPage = getObjectData(field.dict.get(PdfName.P));
                if (fieldPage == pageDict)
                    rc.add(fieldName);
            }
        }
        return rc;
    }

    /**
     * Returns an empty map if the given page exists, null otherwise.
     */
    public Map getFormFieldValuesOnPage(int page) throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        PdfDictionary pageDict = getNthPageObject(page);
        if (pageDict == null) return null;
        HashMap rc = new HashMap();
        return rc;
    }

    // Merge resource entries from source into target, except the ProcSet.
    // Resource types missing in the target are copied as a whole
    private final void mergeResources(PdfDictionary source, PdfDictionary target) throws IOException, PdfParseException {
        Enumeration list = source.keys();
        while (list.hasMoreElements()) {
            PdfName etype = (PdfName)list.nextElement();
            if (etype.equals(PdfName.PROCSET))
                continue;
            if (!target.hasKey(etype)) {  // Target doesn't have this resource
                target.add(etype, cloneData(source.get(etype)));
            } else {
                if (target.get(etype) instanceof IndirectReference)
                    markObjectDirty((IndirectReference)target.get(etype));
                PdfDictionary sdict = (PdfDictionary)getObjectData(source.get(etype));
                PdfDictionary dict = (PdfDictionary)getObjectData(target.get(etype));
                Enumeration elist = sdict.keys();
                while (elist.hasMoreElements()) {
                    PdfName kname = (PdfName)elist.nextElement();
                    dict.add(kname, sdict.get(kname));
                }
            }
        }
    }

    public IndirectReference getResourceReference(PdfName resType) throws IOException, PdfParseException {
        if (m_acroform == null) return null;
        PdfDictionary rdict = (PdfDictionary)getObjectData(m_acroform.get(PdfName.DR));
        Enumeration re = rdict.keys();
        while (re.hasMoreElements()) {
            PdfName name = (PdfName)re.nextElement();
            PdfDictionary resDict = (PdfDictionary)getObjectData(rdict.get(name));
            Enumeration eo = resDict.keys();
            while (eo.hasMoreElements()) {
                PdfName res = (PdfName)eo.nextElement();
                if (res.equals(resType))
                    return (IndirectReference)resDict.get(res);
            }
        }
        return null;
    }

    private final String fixName(String name) {
        StringBuffer rc = new StringBuffer();
        for (int idx=0; idx < name.length(); idx++) {
            char c = name.charAt(idx);
            if (Character.isLetterOrDigit(c))
                rc.append(c);
            else
                rc.append('_');
        }
        return rc.toString();
    }

    /**
     * Flattens all form field appearances into contentStreams of the destination
     * page, then deletes all form field information and associated objects
     */
    public void flattenForm() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return;
        Iterator iter = getPageIterator();
        while (iter.hasNext()) {
            flattenPage((PdfDictionary)getObjectData((IndirectReference)iter.next()), 1);
        }
        deleteObject((IndirectReference)m_catalog.get(PdfName.ACROFORM));
        ListIterator transientList = null;
        PdfObject items = null;
        if (m_acroform.get(PdfName.FIELDS) instanceof IndirectReference) {
            items = m_acroform.get(PdfName.FIELDS);
            transientList = ((PdfArray)getObjectData((IndirectReference)items)).getList().listIterator();
            deleteObject((IndirectReference)items);
        } else {
            transientList = ((PdfArray)m_acroform.get(PdfName.FIELDS)).getList().listIterator();
        }
        while (transientList.hasNext()) {
            items = (PdfObject)transientList.next();
            if (items instanceof AcroFormFieldRef)
                ((AcroFormFieldRef)items).releaseKids();
            else
                deleteObject((IndirectReference)items);
        }
        m_catalog.removeKey(PdfName.ACROFORM);
        m_acroform = null;
        markObjectDirty(((IndirectReference)((PdfDictionary)m_trailers.peek()).get(PdfName.ROOT)).getNumber());
        m_fields.clear();
    }

    class AcroFormFieldRef extends PdfObject {
        private Vector kids = null;
        private AcroFormFieldRef parent = null;
        private PdfDictionary dict;
        private int depth = 0;
        private int pageSequence = 0;
        private int objNum;
        private int objGen = 0;
        private String fieldName = "";
        private int fieldType = 0;
        private int fieldFlags = 0;

        AcroFormFieldRef(IndirectReference ref) throws IOException, PdfParseException {
            this(ref, null);
        }

        AcroFormFieldRef(IndirectReference ref, AcroFormFieldRef newParent) throws IOException, PdfParseException {
            super(6);
            objNum = ref.getNumber();
            objGen = ref.getGeneration();
            for (AcroFormFieldRef anc = newParent; anc != null; anc = anc.parent) {
                if (anc.matchesReference(ref))
                    throw new PdfParseException("Field object "+objNum+" "+objGen+" R is listed among its own kids");
            }
            dict = (PdfDictionary)getObjectData(ref);
            parent = newParent;
            if (dict.hasKey(PdfName.FF)) {
                if (dict.get(PdfName.FF) instanceof PdfInteger)
                    fieldFlags = ((PdfInteger)dict.get(PdfName.FF)).getValue();
            } else {
                if (parent != null) {
                    fieldFlags = parent.getFieldFlags();
                    dict.add(PdfName.FF, new PdfInteger(fieldFlags));
                }
            }
            if (dict.hasKey(PdfName.FT)) {
                PdfName ftype = (PdfName)dict.get(PdfName.FT);
                if (ftype.equals("Btn")) {
                    if ((fieldFlags & 0x10000) != 0)
                        fieldType = 11;
                    else if ((fieldFlags & 0x8000) != 0)
                        fieldType = 6;
                    else
                        fieldType = 7;
                } else if (ftype.equals("Tx")) {
                    if ((fieldFlags & 0x2000) != 0)
                        fieldType = 2;
                    else if ((fieldFlags & 0x1000) != 0)
                        fieldType = 3;
                    else if ((fieldFlags & 0x1000000) != 0)
                        fieldType = 4;
                    else if ((fieldFlags & 0x8000000) != 0)
                        fieldType = 5;
                    else if ((fieldFlags & 0x100000) != 0)
                        fieldType = 10;
                    else
                        fieldType = 1;
                } else if (ftype.equals("Ch")) {
                    if ((fieldFlags & 0x40000) != 0)
                        fieldType = 9;
                    else
                        fieldType = 8;
                } else if (ftype.equals("Sig"))
                    fieldType = 12;
            } else if (parent != null) 
                fieldType = parent.getFieldType();
            if (dict.hasKey(PdfName.KIDS)) {
                kids = new Vector();
                PdfObject data = getObjectData(dict.get(PdfName.KIDS));
                kids.addAll(((PdfArray)data).getList());
                for (int idx=0; idx < kids.size(); idx++) {
                    AcroFormFieldRef kid = new AcroFormFieldRef((IndirectReference)kids.elementAt(idx), this);
                    kids.setElementAt(kid, idx);
                }
            } else if (dict.hasKey(PdfName.P)) {
            }
            if (dict.hasKey(PdfName.T)) {
                PdfObject name = dict.get(PdfName.T);
                if (name instanceof PdfString) {
                    byte[] cdata = ((PdfString)name).getBytes();
                    if (cdata.length >= 2 && cdata[0] == -2 && cdata[1] == -1)
                        fieldName = new String(cdata, 2, cdata.length-2, "UTF-16BE");
                    else
                        fieldName = new String(cdata);
                }
            }
        }

        protected void setParent(AcroFormFieldRef newParent) {
            parent = newParent;
        }

        public String getFieldName() {
            return fieldName;
        }

        public int getFieldType() {
            return fieldType;
        }

        public int getFieldFlags() {
            return fieldFlags;
        }

        public PdfObject getValue() {
            return dict.get(PdfName.V);
        }

        public boolean matchesReference(IndirectReference ref) {
            return objNum == ref.getNumber() && objGen == ref.getGeneration();
        }

        public void setValue(Object value, PdfFileReader dwriter, int bpc) throws IOException, PdfParseException {
            if (fieldType == 6 || kids == null) { // Set through the field type handler
                Class[] msig = { PdfDictionary.class, Object.class, PdfFileReader.class };
                try {
                    PdfFileReader.m_fhandlers[fieldType].getMethod("setFieldValue", msig).invoke(null, new Object[] { dict, value, dwriter });
                } catch (NoSuchMethodException nme) {
                } catch (IllegalAccessException iae) {
                } catch (InvocationTargetException ite) {
                }
            } else {
                for (int idx=0; idx < kids.size(); idx++) {
                    if (value instanceof Object[]) {
                        if (((Object[])value).length != kids.size())
                            throw new PdfParseException("Number of values provided for field "+fieldName+" mismatches the number of instances of this field");
                        ((AcroFormFieldRef)kids.elementAt(idx)).setValue(((Object[])value)[idx], dwriter, bpc);
                    } else {
                        ((AcroFormFieldRef)kids.elementAt(idx)).setValue(value, dwriter, bpc);
                    }
                }
                // Transform the selected value into the field entries
                // Once set, the value is modified in-situ
                if (dict.hasKey(PdfName.V)) {
                    PdfObject ref = dict.get(PdfName.V);
                    if (ref instanceof IndirectReference) {
                        markObjectDirty(((IndirectReference)ref).getNumber());
                        ref = getObjectData(ref);
                    }
                    if (ref instanceof PdfString) {
                        if (value instanceof String)
                            ((PdfString)ref).setBytes(toBytes(value.toString()));
                        else if (value instanceof byte[])
                            ((PdfString)ref).setBytes((byte[])value);
                    }
                } else {
                    if (value instanceof String) {
                        PdfString ref = new PdfString(value.toString());
                        dict.add(PdfName.V, ref);
                    }
                }
                markObjectDirty(objNum);
            }
        }

        public Iterator getKidsIterator() {
            return (kids != null) ? kids.iterator() : null;
        }

        @Override
        public int writeTo(D2eByteArrayOutputStream out) throws IOException {
            byte[] data = toBytes(""+objNum+" "+objGen+" R");
            out.write(data);
            return data.length;
        }

        public void writeFdfField() throws IOException {
            if ((fieldFlags & 4) != 0) return; // Don't write "no export" fields
            if (!dict.hasKey(PdfName.T)) return; // Don't write anonymous wrappers
            m_d2eformatter.write(toBytes("<<")); 
            PdfName.T.writeTo(m_d2eformatter);
            dict.get(PdfName.T).writeTo(m_d2eformatter);
            if (dict.hasKey(PdfName.V)) {
                PdfName.V.writeTo(m_d2eformatter);
                dict.get(PdfName.V).writeTo(m_d2eformatter);
            } else if (!(kids != null || fieldType == 7))
                m_d2eformatter.write(toBytes("/V ()"));
            m_d2eformatter.write(PdfObject.NEWLINE);
            if (kids != null && fieldType != 6 && !dict.hasKey(PdfName.V)) {
                m_d2eformatter.write(toBytes("/Kids [\n"));
                for (int idx=0; idx < kids.size(); idx++)
                    ((AcroFormFieldRef)kids.elementAt(idx)).writeFdfField();
                m_d2eformatter.write(toBytes("]\n"));
            }
            m_d2eformatter.write(toBytes(">>\n"));
        }  

        public void writeXmlField() throws IOException {
            if ((fieldFlags & 4) != 0) return; // Don't write "no export" fields
            if (!dict.hasKey(PdfName.T)) return; // Don't write anonymous wrappers
            m_d2eformatter.write(toBytes("<field name=\"")); 
            m_d2eformatter.write(((PdfString)dict.get(PdfName.T)).getBytes());
            m_d2eformatter.write(toBytes("\">"));
            if (dict.hasKey(PdfName.V)) {
                m_d2eformatter.write(toBytes("<value>"));
                m_d2eformatter.write(((PdfString)dict.get(PdfName.V)).getBytes());
                m_d2eformatter.write(toBytes("</value>"));
            } else if (!(kids != null || fieldType == 7))
                m_d2eformatter.write(toBytes("<value/>"));
            if (kids != null && fieldType != 6 && !dict.hasKey(PdfName.V)) {
                for (int idx=0; idx < kids.size(); idx++)
                    ((AcroFormFieldRef)kids.elementAt(idx)).writeXmlField();
            }
            m_d2eformatter.write(toBytes("</field>\n"));
        }

        public void releaseKids() {
            if (kids != null) {
                for (int idx=0; idx < kids.size(); idx++)
                    ((AcroFormFieldRef)kids.elementAt(idx)).releaseKids();
                kids.clear();
                kids = null;
                deleteObject(new IndirectReference(objNum, objGen));
            }
            dict = null;
        }

        public int getPageNumber() throws IOException, PdfParseException {
            if (pageSequence == 0) {
                IndirectReference ref = (IndirectReference)dict.get(PdfName.P);
                if (ref != null)
                    pageSequence = getPageSequenceNumber(ref.getNumber());
            }
            return pageSequence;
        }

        @Override
        public PdfObject duplicate() {
            return new IndirectReference(objNum, objGen);
        }
    }
}
