package com.selverix.d2e.transform.component.pdf.driver;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.D2eByteArrayOutputStream;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class PdfFileReader {
    private static RE m_paramPat;
    private static byte[] FDF_HEADER;
    private static byte[] FDF_INSERT;
    private static byte[] FDF_TRAILER;
    private static byte[] XFDF_HEADER;
    private static byte[] XFDF_INSERT;
    private static byte[] XFDF_TRAILER;

    private int m_lang = 0;
    private HashMap m_params = new HashMap<>();
    private Stack m_trailers = new Stack<>();
    private int m_pageCount = 0;
    private PdfDictionary m_catalog = null;
    private PdfDictionary m_acroform = null;
    private TreeMap m_fields = new TreeMap<>();
    private D2eByteArrayOutputStream m_d2eformatter = new D2eByteArrayOutputStream("");

    class OffsetEntry {
        public long offset;
        public HashMap entries = null;

        public OffsetEntry() {
            entries = new HashMap<>();
        }
    }

    /**
     * Does runtime flattening of a page
     * @param pageDict the page dictionary to flatten
     * @param flags: if flag & 1 then any non-form field annot will not be flattened.
     * @exception PdfParseException
     */
    public void flattenPage(PdfDictionary pageDict, int flags)
            throws IOException, PdfParseException {
        if (!pageDict.hasKey(PdfName.ANNOTS))
            return;
        // This must run before m_acroform is read below.
        analyzeFormStructure();

        PdfDictionary acroformdr = null;
        if (m_acroform != null && m_acroform.hasKey(PdfName.DR))
            acroformdr = (PdfDictionary) getObjectData(m_acroform.get(PdfName.DR));

        PdfArray contentList = null;
        PdfDictionary buttonFields = null;

        PdfArray annotlist = (PdfArray) getObjectData(pageDict.get(PdfName.ANNOTS));
        if (annotlist == null) //no annotation found in this page, exit.
            return;

        PdfDictionary resource = getResourceDictionary(pageDict);
        // Merging the AcroForm default resources lets appearance streams that rely on them resolve
        // once they become page content.
        if (acroformdr != null)// merge extra acroform DR...
            mergeResources(acroformdr, resource);
        // The page's resource object is changed by the merges, so it is marked for rewriting.
        if (pageDict.get(PdfName.RESOURCES) instanceof IndirectReference)
            markObjectDirty((IndirectReference) pageDict.get(PdfName.RESOURCES));

        PdfDictionary xobjectsdr = new PdfDictionary();
        PdfDictionary xobjects = new PdfDictionary();
        xobjectsdr.add(PdfName.XOBJECT, xobjects);

        PdfObject content = pageDict.get(PdfName.CONTENTS);
        // Contents is normalised into a direct array so the new stream can be appended at the end.
        // A referenced array is inlined and its object deleted. A single referenced stream is
        // wrapped in a new array.
        if (content instanceof IndirectReference) {
            PdfObject indirect = getObjectData(content);
            if (indirect instanceof PdfArray) {
                contentList = (PdfArray) indirect;
                deleteObject((IndirectReference) content);
            } else
                contentList = new PdfArray(content);
            pageDict.add(PdfName.CONTENTS, contentList);
        } else
            if (content instanceof PdfArray)
                contentList = (PdfArray) content;

        List annotations = annotlist.getList();

        PdfStream ncontent = new PdfStream();
        int pagenum = 0;

        for (int i = 0; i < annotations.size(); i++) {
            boolean flattenfields = true;

            IndirectReference annotIR = (IndirectReference) annotations.get(i);
            PdfObject annotation = getObjectData(annotIR);

            if (!(annotation instanceof PdfDictionary)) {
                annotation.writeTo(m_d2eformatter);
                m_d2eformatter.writeTo(System.out);
            }
            PdfDictionary annot = (PdfDictionary) annotation;

            // With bit 1 of flags set, only Widget annotations are flattened.
            if (!((PdfName) annot.get(PdfName.SUBTYPE)).equals(PdfName.WIDGET) && (flags & 1) != 0) //not flattening any non form field.
                continue;

            // Only the first annotation's /P page object is marked dirty.
            if (pagenum == 0 && annot.hasKey(PdfName.P)) {
                pagenum = ((IndirectReference) annot.get(PdfName.P)).getNumber();
                markObjectDirty(pagenum);
            }

            // A widget under a parent field is removed from the parent's Kids. The break stops
            // after the first match. The field entry itself is dropped only once the parent has no
            // kids left.
            if (annot.hasKey(PdfName.PARENT)) { //field has ancestry
                flattenfields = false;
                markObjectDirty((IndirectReference) annot.get(PdfName.PARENT));
                PdfDictionary parent = (PdfDictionary) getObjectData(annot.get(PdfName.PARENT));
                PdfArray children = (PdfArray) getObjectData(parent.get(PdfName.KIDS));
                ListIterator li = children.getList().listIterator();
                while (li.hasNext()) {
                    PdfObject obj = (PdfObject) li.next();
                    if (obj instanceof IndirectReference) {
                        if (annotIR.equals((IndirectReference) obj))
                            li.remove();
                        else
                            continue;
                    } else
                        if ((obj instanceof AcroFormFieldRef) &&
                                ((AcroFormFieldRef) obj).matchesReference(annotIR))
                            li.remove();
                        else
                            continue;
                    break;
                }
                if (children.getList().size() == 0)
                    flattenfields = true; //all annotation is flattened, remove the form field as well.
            }

//          compile name of this field.
            String fieldname = null;
            StringBuffer longName = new StringBuffer();

            if (annot.hasKey(PdfName.T))
                fieldname = new String(((PdfString) annot.get(PdfName.T)).getBytes());

            PdfDictionary currObj = annot;
            // Builds the full dotted name from the Parent chain, so parent "addr" with kid "city"
            // gives "addr.city". Every ancestor must carry a T string.
            while (currObj.hasKey(PdfName.PARENT)) { // prepend
                currObj = (PdfDictionary) getObjectData(currObj.get(PdfName.PARENT));
                if (longName.length() > 0)
                    longName.insert(0, '.');
                longName.insert(0, new String(((PdfString) currObj.get(PdfName.T)).getBytes()));
            }
            if (fieldname != null && fieldname.length() > 0) { //append 
                if (longName.length() > 0)
                    longName.append('.');
                fieldname = fixName(fieldname);
                longName.append(fieldname);
            }

            // Removing the name here makes a later setFormFieldValue call for this field return
            // without doing anything.
            if (flattenfields && longName.length() > 0)
                m_fields.remove(longName.toString());

            //erase this annotation
            deleteObject(annotIR);

            PdfArray vrect = (PdfArray) getObjectData(annot.get(PdfName.RECT));

            if (!annot.hasKey(PdfName.AP))
                continue;
            PdfObject ap = annot.get(PdfName.AP);

            if (ap instanceof IndirectReference) {
                deleteObject((IndirectReference) ap);
                ap = getObjectData(ap);
            }
            // The appearance state comes from V, falling back to AS.
            PdfObject state = annot.get(PdfName.V);
            if (state == null) //try AS
                state = annot.get(PdfName.AS);

            IndirectReference smode = null;

            if (((PdfDictionary) ap).hasKey(PdfName.N)) {
                PdfObject modes = ((PdfDictionary) ap).get(PdfName.N);
                if (state instanceof PdfName) {
                    if (modes instanceof IndirectReference) {
                        PdfObject modesData = getObjectData(modes);
                        deleteObject((IndirectReference) modes);
                        modes = modesData;
                    }
                    // A name state selects one entry of the N state dictionary. The other states'
                    // streams are deleted. If the state has no entry, every stream is deleted and
                    // smode stays null, so nothing is drawn.
                    if (((PdfDictionary) modes).hasKey((PdfName) state)) {
                        Enumeration keys = ((PdfDictionary) modes).keys();
                        while (keys.hasMoreElements()) {
                            PdfName modename = (PdfName) keys.nextElement();
                            if (!modename.equals((PdfName) state))
                                deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                        }
                        smode = (IndirectReference) ((PdfDictionary) modes).get((PdfName) state);
                    } else {
                        Enumeration keys = ((PdfDictionary) modes).keys();
                        while (keys.hasMoreElements()) {
                            PdfName modename = (PdfName) keys.nextElement();
                            deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                        }
                    }
                } else
                    if (state == null) {
                        if (modes instanceof IndirectReference) {
                            //there is no state opt for sm
                            //try to find out if it's a Tx, in this case, the box will always be rendered
                            //if it's not Tx, it will be deleted entirely

                            PdfDictionary curr = annot;
                            PdfObject fld = curr.get(PdfName.FT);
                            while (fld == null && curr.hasKey(PdfName.PARENT)) {
                                curr = (PdfDictionary) getObjectData(curr.get(PdfName.PARENT));
                                fld = curr.get(PdfName.FT);
                            }
                            // With no state, a single normal appearance is kept only when the
                            // field type, inherited through Parent if needed, is Tx; otherwise the
                            // stream is deleted and nothing is drawn for this widget.
                            if (fld == null || !fld.toString().equals("Tx")) {
                                PdfObject modesData = getObjectData(modes);
                                deleteObject((IndirectReference) modes);
                                modes = modesData;
                                modes = null;
                            } else
                                smode = (IndirectReference) modes;
                        }
                    } else
                        smode = (IndirectReference) modes;

                if (smode != null) {
                    // A widget with no usable T is named after its appearance object, so object 57
                    // gives fixName("App57-").
                    if (fieldname == null || fieldname.length() == 0)
                        fieldname = fixName("App" + smode.getNumber() + "-"); //special case of empty fieldname, possibly sub-annotation.
                    String xnm = "X+" + fieldname + getPageId();
                    xobjects.add(new PdfName(xnm), smode);

                    // Draws the kept appearance at the lower-left corner of Rect. For Rect [100
                    // 200 300 220] this emits "q 1 0 0 1 100 200 cm /X+... Do Q".
                    ncontent.append(ContentOperator.SAVE_STATE);
                    ncontent.append(PdfObject.toBytes("1 0 0 1 "));
                    ncontent.append(vrect.get(0));
                    ncontent.append(PdfObject.SPACE);
                    ncontent.append(vrect.get(1));
                    ncontent.append(ContentOperator.CONCAT_MATRIX);
                    ncontent.append(new PdfName(xnm));
                    ncontent.append(ContentOperator.DO_XOBJECT);
                    ncontent.append(ContentOperator.RESTORE_STATE);
                    // The stream dictionary gets Type, Subtype and FormType so it can be painted
                    // with Do as a form XObject.
                    PdfDictionary xobj = ((PdfStream) getObjectData(smode)).getDictionary();
                    xobj.add(PdfName.FORMTYPE, new PdfInteger(1));
                    xobj.add(PdfName.TYPE, PdfName.XOBJECT);
                    xobj.add(PdfName.SUBTYPE, PdfName.FORM);
                }
            }
            // Down and rollover appearances are never drawn once the page is flattened. With a
            // name or no state, their per-state streams are deleted. Otherwise only the referenced
            // object is deleted.
            if (((PdfDictionary) ap).hasKey(PdfName.D)) {
                PdfObject modes = ((PdfDictionary) ap).get(PdfName.D);
                if (state instanceof PdfName || state == null) {
                    if (modes instanceof IndirectReference) {
                        PdfObject modesData = getObjectData(modes);
                        deleteObject((IndirectReference) modes);
                        modes = modesData;
                    }
                    Enumeration keys = ((PdfDictionary) modes).keys();
                    while (keys.hasMoreElements()) {
                        PdfName modename = (PdfName) keys.nextElement();
                        deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                    }
                } else
                    if (modes instanceof IndirectReference)
                        deleteObject((IndirectReference) modes);
            }
            if (((PdfDictionary) ap).hasKey(PdfName.R)) {
                PdfObject modes = ((PdfDictionary) ap).get(PdfName.R);
                if (state instanceof PdfName || state == null) {
                    if (modes instanceof IndirectReference) {
                        PdfObject modesData = getObjectData(modes);
                        deleteObject((IndirectReference) modes);
                        modes = modesData;
                    }
                    Enumeration keys = ((PdfDictionary) modes).keys();
                    while (keys.hasMoreElements()) {
                        PdfName modename = (PdfName) keys.nextElement();
                        deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                    }
                } else
                    if (modes instanceof IndirectReference)
                        deleteObject((IndirectReference) modes);
            }
        }
        // annotations is not shortened by the loop, so this holds only for an Annots array that
        // was empty from the start.
        if (annotations.size() == 0) {
            if (pageDict.get(PdfName.ANNOTS) instanceof IndirectReference)
                deleteObject((IndirectReference) pageDict.get(PdfName.ANNOTS));
            else
                pageDict.removeKey(PdfName.ANNOTS);
        }
        // A new content stream is added only when at least one appearance was placed on the page.
        if (xobjects.size() > 0) {//present some new content
            contentList.add(getReusedObjectEntry(ncontent).toReference());
            mergeResources(xobjectsdr, resource);
        }
        pageDict.removeKey(PdfName.ANNOTS);
    }

    public void flattenPage(int pageNumber, int flags) throws IOException, PdfParseException {
        // The page count is computed on first use.
        if (m_pageCount == 0)
            getPageCount();
        if (pageNumber >= 0 && pageNumber <= m_pageCount)
            flattenPage(getNthPageObject(pageNumber), flags);
    }

    /**
     * Set the value of form field. The field name is splited by dot('.') char.
     * @param fieldName name of the form field
     * @param value value to be set to field.
     * @param flags addtional flags setting for this form field. 0 if no flags needed.
     *        Flags : 0x80 -- parameter replacement, e.g. {PageNum} and {TotalPage} in a String value
     * @throws IOException
     * @throws PdfParseException
     */
    public void setFormFieldValue(String fieldName, Object value, int flags) throws IOException, PdfParseException {
        AcroFormFieldRef field = (AcroFormFieldRef) m_fields.get(fieldName);
        // Unknown field names are ignored.
        if (field == null)
            return;
        // These two are refreshed on every call, so {PageNum} always reflects the page of the
        // field being set.
        m_params.put("{PageNum}", String.valueOf(field.getPageNumber()));
        m_params.put("{TotalPage}", String.valueOf(getPageCount()));
        if ((flags & 0x80) != 0 && (value instanceof String)) {
            REMatch[] ma = m_paramPat.getAllMatches((String) value);
            if (ma.length > 0) {
                // Replaces each {param} with its value. "Page {PageNum} of {TotalPage}" on page 2
                // of 5 becomes "Page 2 of 5". Placeholders not in m_params are dropped.
                String modValue = ((String) value).substring(0, ma[0].getStartIndex());
                String param = ma[0].toString();
                if (m_params.containsKey(param))
                    modValue += (String) m_params.get(param);
                for (int i = 1; i < ma.length; i++) {
                    modValue += ((String) value).substring(ma[i - 1].getEndIndex(), ma[i].getStartIndex());
                    param = ma[i].toString();
                    if (m_params.containsKey(param))
                        modValue += (String) m_params.get(param);
                }
                modValue += ((String) value).substring(ma[ma.length - 1].getEndIndex());
                value = modValue;
            }
        }
        field.setValue(value, this, flags);
    }

    /**
     * Returns the names of form fields matching the pattern. A trailing '#' matches digits and dots match
     * literally. A page number of 0 searches all pages.
     */
    public List getFormFieldsLike(String pattern, int pageNumber) throws IOException, PdfParseException {
        StringBuffer sb = new StringBuffer(pattern);
        // The pattern must not be empty. A trailing '#' becomes "\d+" before the dots are escaped,
        // so "row.#" becomes "row\.\d+".
        if (sb.charAt(sb.length() - 1) == '#') {
            sb.setLength(sb.length() - 1);
            sb.append("\\d+");
        }
        int i = 0;
        while ((i = sb.toString().indexOf(".", i)) >= 0) {
            sb.insert(i, '\\');
            i += 2; // skip the inserted backslash and the dot
        }
        String pat = sb.toString();
        java.util.ArrayList sbl = new java.util.ArrayList();
        try {
            RE p = new RE(pat);
            List fl = pageNumber == 0 ? getFormFields() : getFormFieldsOnPage(pageNumber);
            ListIterator li = fl.listIterator();
            while (li.hasNext()) {
                String fname = (String) li.next();
                if (p.isMatch(fname))
                    sbl.add(fname);
            }
        } catch (REException rex) {}
        return sbl;
    }

    /**
     * Set the value of form fields using a predefined HashMap which mapped fieldnames to their values
     * @param fields a map of String -> Object pairs, the same format for the single-field setFormFieldValue method call
     * @param flags the same flags as for the single-field setFormFieldValue method call
     * @throws IOException
     * @throws PdfParseException
     */
    public void setFormFieldValue(Map fields, int flags) throws IOException, PdfParseException {
        Iterator itr = fields.keySet().iterator();
        while (itr.hasNext()) {
            String fname = (String) itr.next();
            setFormFieldValue(fname, fields.get(fname), flags);
        }
    }

    /**
     * Dump form data to a fdf file.
     * @param originalFileName if not null, written as the /F entry
     * @param os a stream to write contents of this fdf file
     * @throws PdfParseException
     * @throws IOException
     */
    public void exportFormData(String originalFileName, OutputStream os) throws PdfParseException, IOException {
        analyzeFormStructure();
        if (m_acroform == null)
            return;
        // The formatter buffer is shared, so it is cleared before and after each export.
        m_d2eformatter.reset();
        m_d2eformatter.write(FDF_HEADER);

        PdfObject froot = m_acroform.get(PdfName.FIELDS);
        PdfArray fa = null;
        if (froot instanceof IndirectReference)
            fa = (PdfArray) getObjectData((IndirectReference) froot);
        else
            fa = (PdfArray) froot;

        for (int i = 0; i < fa.getSize(); i++) {
            // Each Fields entry must be an AcroFormFieldRef.
            AcroFormFieldRef ff = (AcroFormFieldRef) fa.get(i);
            ff.writeFdfField();
        }

        m_d2eformatter.write(FDF_INSERT);
        if (originalFileName != null) {
            m_d2eformatter.write(PdfObject.toBytes("\n/F"));
            (new PdfString(originalFileName)).writeTo(m_d2eformatter);
        }

        m_d2eformatter.write(PdfObject.toBytes("\n/ID"));
        // /ID is copied from the newest trailer, which is the top of the stack.
        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        if (trailer.hasKey(PdfName.ID))
            ((PdfArray) trailer.get(PdfName.ID)).writeTo(m_d2eformatter);

        m_d2eformatter.write(FDF_TRAILER);
        m_d2eformatter.flush();
        m_d2eformatter.writeTo(os);
        m_d2eformatter.reset();
        os.flush();
    }

    public void exportFormDataAsXml(String originalFileName, OutputStream os) throws PdfParseException, IOException {
        analyzeFormStructure();
        if (m_acroform == null)
            return;
        m_d2eformatter.reset();
        m_d2eformatter.write(XFDF_HEADER);
        PdfObject froot = m_acroform.get(PdfName.FIELDS);
        PdfArray fa = null;
        if (froot instanceof IndirectReference)
            fa = (PdfArray) getObjectData((IndirectReference) froot);
        else
            fa = (PdfArray) froot;

        for (int i = 0; i < fa.getSize(); i++) {
            AcroFormFieldRef ff = (AcroFormFieldRef) fa.get(i);
            ff.writeXmlField();
        }
        m_d2eformatter.write(XFDF_INSERT);

        if (originalFileName != null) {
            // escape the file name for use in an XML attribute
            String href = originalFileName.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
            m_d2eformatter.write(PdfObject.toBytes("<f href=\"" + href + "\"/>\n"));
        }

        m_d2eformatter.write(XFDF_TRAILER);
        m_d2eformatter.flush();
        m_d2eformatter.writeTo(os);
        m_d2eformatter.reset();
        os.flush();
    }

    public void setDocumentInfo(PdfName infoName, String value) throws IOException, PdfParseException {
        PdfDictionary idict = null;
        // The Info dictionary of the newest trailer is used. A new one is registered as an object
        // when the trailer has none.
        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        if (trailer.hasKey(PdfName.INFO))
            idict = (PdfDictionary) getObjectData(trailer.get(PdfName.INFO));
        else {
            idict = new PdfDictionary();
            trailer.add(PdfName.INFO, getReusedObjectEntry(idict).toReference());
        }
        idict.add(infoName, new PdfString(value));
    }

    private final void buildNew() {
        m_catalog = new PdfDictionary();
        m_catalog.add(PdfName.TYPE, PdfName.CATALOG);
        // Sets up an empty document: catalog, Info and a Pages root with no kids and Count 0, all
        // as new objects.
        PdfDictionary trailer = new PdfDictionary();
        IndirectReference infoIR = getReusedObjectEntry(new PdfDictionary()).toReference();
        markObjectDeterred(infoIR.getNumber());
        trailer.add(PdfName.INFO, infoIR);

        IndirectReference catalogIR = getReusedObjectEntry(m_catalog).toReference();
        markObjectDeterred(catalogIR.getNumber());
        trailer.add(PdfName.ROOT, catalogIR);
        m_trailers.push(trailer);
        PdfDictionary pages = new PdfDictionary();
        pages.add(PdfName.KIDS, new PdfArray());
        pages.add(PdfName.TYPE, PdfName.PAGES);
        pages.add(PdfName.COUNT, new PdfInteger(0));
        IndirectReference pagesIR = getReusedObjectEntry(pages).toReference();
        markObjectDeterred(pagesIR.getNumber());
        m_catalog.add(PdfName.PAGES, pagesIR);
    }

    public IndirectReference appendPage(PdfFileReader donor, int pageNum) throws IOException, PdfParseException {
        PdfDictionary freeDict = null;
        return appendPage(clonePageFrom(donor, pageNum, null));
    }

    public IndirectReference appendPage(PdfDictionary page) throws IOException, PdfParseException {
        // append new page to catalog/Pages/Kids OR .../Kids if there exists a 'Kids" var under catalog/Pages/Kids.../Kids
        // we bubble down through the last kids till a page entry is found.
        IndirectReference pp = (IndirectReference) m_catalog.get(PdfName.PAGES);
        PdfDictionary pts = (PdfDictionary) getObjectData(pp);
        PdfDictionary kidsParent = null;
        List kids = null;
        PdfArray pKids = (PdfArray) getObjectData(pts.get(PdfName.KIDS));
        if (pKids.getSize() > 0) {
            IndirectReference flast = (IndirectReference) pKids.get(pKids.getSize() - 1);
            kidsParent = (PdfDictionary) getObjectData(flast);
            // Descends through the last kid of each Pages node and increments Count on every node
            // passed. With root Count 10 whose last kid is a Pages node with Count 4, the two
            // become 11 and 5.
            while (kidsParent.hasKey(PdfName.KIDS)) {
                markObjectDirty(pp); // mark the kids dir as modified also.
                pts.add(PdfName.COUNT, new PdfInteger(((PdfInteger) pts.get(PdfName.COUNT)).getValue() + 1));
                pts = kidsParent;
                pp = flast;
                pKids = (PdfArray) getObjectData(pts.get(PdfName.KIDS));
                // A nested Pages node with empty Kids receives the new page directly.
                if (pKids.getSize() == 0) {
                    kidsParent = null;
                    break;
                }
                flast = (IndirectReference) pKids.get(pKids.getSize() - 1);
                kidsParent = (PdfDictionary) getObjectData(flast);
            }
        }
        if (pts.get(PdfName.KIDS) instanceof IndirectReference)
            markObjectDirty((IndirectReference) pts.get(PdfName.KIDS));//also mark the new parent dir, if a new dir is added
        else {
            if (kidsParent != null)
                markObjectDirty((IndirectReference) kidsParent.get(PdfName.PARENT));
        }
        IndirectReference pnIR = getReusedObjectEntry(page).toReference();
        pKids.add(pnIR);
        fixLinkage(pnIR, page);
        pts.add(PdfName.COUNT, new PdfInteger(((PdfInteger) pts.get(PdfName.COUNT)).getValue() + 1));
        // The page's Parent is the node whose Kids received it, tracked in pp during the descent.
        page.add(PdfName.PARENT, pp);

        m_pageCount++;
        return pnIR;
    }

    public void setCurrentLanguage(int lang) {
        // Keeps the language index below 5 in magnitude, so 7 becomes 2.
        m_lang = lang % 5;
    }

    public int getPageSequenceNumber(int pageRef) throws IOException, PdfParseException {
        PdfDictionary pnode = (PdfDictionary) getObjectData(pageRef);
        // Returns a 1-based position. At each level, earlier siblings add their Count if they are
        // Pages nodes, or 1 if they are pages. Root Kids [pageA, node Count 3, pageB] gives pageB
        // position 5.
        int sum = 1;
        int childNumber = pageRef;
        while (pnode.hasKey(PdfName.PARENT)) {
            PdfDictionary parent = (PdfDictionary) getObjectData(pnode.get(PdfName.PARENT));
            int count = ((PdfInteger) parent.get(PdfName.COUNT)).getValue();
            PdfArray siblings = (PdfArray) getObjectData(parent.get(PdfName.KIDS));
            int size = siblings.getSize();
            for (int i = 0; i < size; i++) {
                IndirectReference ir = (IndirectReference) siblings.get(i);
                if (ir.getNumber() == childNumber)
                    break;
                PdfDictionary pd2 = (PdfDictionary) getObjectData(ir);
                if (((PdfName) pd2.get(PdfName.TYPE)).equals(PdfName.PAGES))
                    sum += ((PdfInteger) pd2.get(PdfName.COUNT)).getValue();
                else
                    sum++;
            }
            // Continues the search one level up, this time looking for the parent node's object
            // number.
            childNumber = ((IndirectReference) pnode.get(PdfName.PARENT)).getNumber();
            pnode = parent;
        }
        return sum;
    }

}
