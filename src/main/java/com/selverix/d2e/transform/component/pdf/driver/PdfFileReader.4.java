package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Edits the object graph of a parsed PDF. It inserts and clones pages, renames cloned form fields,
 * and deletes objects that are no longer reachable. m_trailers keeps the current trailer on top,
 * m_objectid is the next object number, and m_fields maps a full field name plus page suffix to
 * its field reference.
 */
public class PdfFileReader {
    private final TreeSet m_xentries = new TreeSet();

    private final TreeMap m_xmapping = new TreeMap();

    private final TreeSet m_xremoved = new TreeSet();

    private Stack m_trailers = new Stack();

    private int m_objectid = 1;

    /**
     * The private field storing total number of pages used for this PDF
     * document.
     */
    private int m_pageCount = 0;

    /**
     * The private field storing acro-form dictionary used for this PDF
     * document.
     */
    private PdfDictionary m_acroform = null;

    private TreeMap m_fields = new TreeMap();


    /**
     * Inserts a page object before an existing page.
     *
     * @param pstart    reference page object
     * @param pinserted inserted page object
     * @return the references of the new inserted page
     * @throws IOException
     * @throws PdfParseException
     */
    public IndirectReference insertPageBefore(PdfDictionary pstart, PdfDictionary pinserted)
            throws IOException, PdfParseException {
        int index = 0;

        IndirectReference ref_parent = (IndirectReference) pstart.get(PdfName.PARENT);
        PdfDictionary parent = (PdfDictionary) getObjectData(ref_parent);

        // must find the index assuming the object is
        // contained by the parent

        PdfArray kids = (PdfArray) parent.get(PdfName.KIDS);
        for (; index < kids.getSize(); index++) {
            // The match is by identity, so getObjectData must return the very dictionary passed as
            // pstart. If pstart is not among the kids, index ends at the array size and the page
            // is appended.
            if (((PdfDictionary) getObjectData((IndirectReference) kids.get(index))) == pstart) {
                break;
            }
        }

        IndirectReference ref_new = new IndirectReference(0, 0);
        ref_new.setNumber(getReusedObjectEntry(pinserted).objectNumber);
        kids.add(index, ref_new);
        // The new page gets its own parent reference instance, because references are renumbered
        // in place elsewhere in this class and a shared instance would move with them.
        pinserted.add(PdfName.PARENT, cloneData(ref_parent));

        while (true) {
            // Every ancestor up to the root, the node without Parent, counts leaf pages and is
            // raised by one and marked dirty. For example, counts of 3 and 10 become 4 and 11.
            markObjectDirty(ref_parent);
            parent.add(PdfName.COUNT, new PdfInteger(((PdfInteger) parent.get(PdfName.COUNT)).getValue() + 1));
            if (!parent.hasKey(PdfName.PARENT)) {
                break;
            }
            ref_parent = (IndirectReference) parent.get(PdfName.PARENT);
            parent = (PdfDictionary) getObjectData(ref_parent);
        }

        // kernel objects
        fixLinkage(ref_new, pinserted);
        m_pageCount++;

        return ref_new;
    }


    /**
     * Inserts a page object after an existing page.
     *
     * @param pstart    reference page object
     * @param pinserted inserted page object
     * @return the references of the new inserted page
     * @throws IOException
     * @throws PdfParseException
     */
    public IndirectReference insertPageAfter(PdfDictionary pstart, PdfDictionary pinserted)
            throws IOException, PdfParseException {
        int index = 0;

        IndirectReference ref_parent = (IndirectReference) pstart.get(PdfName.PARENT);
        PdfDictionary parent = (PdfDictionary) getObjectData(ref_parent);

        // must find the index assuming the object is
        // contained by the parent

        PdfArray kids = (PdfArray) parent.get(PdfName.KIDS);
        for (; index < kids.getSize(); index++) {
            if (((PdfDictionary) getObjectData((IndirectReference) kids.get(index))) == pstart) {
                break;
            }
        }

        // The new reference goes right after pstart: index is moved past it, and when pstart is
        // the last kid the reference is appended.
        IndirectReference ref_new = new IndirectReference(0, 0);
        ref_new.setNumber(getReusedObjectEntry(pinserted).objectNumber);

        // special case ... start is last child
        if (++index == kids.getSize()) kids.add(ref_new);
        else kids.add(index, ref_new);

        pinserted.add(PdfName.PARENT, cloneData(ref_parent));

        // As in insertPageBefore, Count grows by one on every ancestor up to the root.
        while (true) {
            markObjectDirty(ref_parent);
            parent.add(PdfName.COUNT, new PdfInteger(((PdfInteger) parent.get(PdfName.COUNT)).getValue() + 1));
            if (!parent.hasKey(PdfName.PARENT)) {
                break;
            }
            ref_parent = (IndirectReference) parent.get(PdfName.PARENT);
            parent = (PdfDictionary) getObjectData(ref_parent);
        }

        // kernel objects
        fixLinkage(ref_new, pinserted);
        m_pageCount++;

        return ref_new;
    }
    
    /**
     * Clone a page object defined by a specified page number.
     *
     * @param pageIndex the index of the PDF page
     * @param fieldsMap the map object used to store field values for form-fields
     * @param flags     the filling flags used for this annotation form
     * @return the new cloned page object
     * @throws IOException the IO exception
     */
    public PdfDictionary clonePage(int pageIndex, Map fieldsMap, int flags)
            throws IOException, PdfParseException {

        // Flag bits read below: 0x20 skips all annotation handling, and 0x40 gives unnamed widgets
        // a renamed copy of their parent field. Bit 4 drops widgets whose full name is missing
        // from fieldsMap. Bit 0x10 leaves those widgets at their cloned value instead of setting
        // one. Returns null when there is no page at pageIndex.
        PdfDictionary page = getNthPageObject(pageIndex);
        if (page == null) return null;

        // new page object cloned from the original
        PdfDictionary pnew = (PdfDictionary) cloneData(page);

        // assign content to the page object
        PdfObject cobj = pnew.get(PdfName.CONTENTS);
        // Contents is turned into an array on the copy so a supplementary stream can be appended
        // later. A single referenced stream is wrapped in a one-element array.
        PdfArray c_array = null;

        // handle illegal content creation
        if (cobj instanceof IndirectReference) {
            PdfObject tmp = getObjectData(cobj);
            if (tmp instanceof PdfArray) {
                c_array = (PdfArray) tmp;
            } else {
                c_array = new PdfArray(cobj);
            }
            pnew.add(PdfName.CONTENTS, c_array);

            // handle normal content creation
        } else if (cobj instanceof PdfArray) {
            c_array = (PdfArray) cobj;
        }

        // construct a piece-info for the added page
        PdfDictionary pieceinfo = new PdfDictionary();
        pnew.add(PdfName.PIECEINFO, pieceinfo);
        // The page id gives the suffix "$<id>" for field names on this copy, so id 7 turns
        // "amount" into "amount$7". Copies with different ids thus get different field names.
        pieceinfo.add(PdfName.XUID, new PdfInteger(getPageId()));

        // the value of the flag specifies filling or not
        if (!page.hasKey(PdfName.ANNOTS)) {
            // return the new page  cloned
            return pnew;

        } else if ((flags & 0x20) != 0) {
            // annotation handling is switched off by the flags
            return pnew;
        }

        // from now ... handle fields and annotations
        if (m_acroform != null) {
            // resource has been cloned to be used. i.e. the field contents
            PdfDictionary aDict = (PdfDictionary) getObjectData(m_acroform.get(PdfName.DR));
            // The AcroForm default resources are merged into the copy's resources so field
            // appearances on the copy can resolve their named resources.
            mergeResources(aDict, getResourceDictionary(pnew));
        }

        // annotation array that will be added to the object
        PdfArray anarray = null;

        PdfObject annots = page.get(PdfName.ANNOTS);
        // The copy gets its own annotation array. The loop below removes entries from it and
        // repoints its references to the cloned annotations.
        anarray = (PdfArray) cloneData(getObjectData(annots));
        pnew.add(PdfName.ANNOTS, anarray);

        // x-objects ..
        PdfDictionary r_dict = new PdfDictionary();
        PdfDictionary x_dict = new PdfDictionary();
        r_dict.add(PdfName.XOBJECT, x_dict);

        PdfStream c_stream = new PdfStream();
        Iterator anList = anarray.getList().iterator();

        HashMap fieldTable = new HashMap();

        while (anList.hasNext()) {
            // only consider the widget types
            IndirectReference an_rf = (IndirectReference) anList.next();
            PdfDictionary anObj = (PdfDictionary) getObjectData(an_rf);
            PdfName subType = (PdfName) anObj.get(PdfName.SUBTYPE);

            // must be a linked object
            if (subType.equals("Widget")) {
                PdfString fieldName_pstr = (PdfString) anObj.get(PdfName.T);
                String fieldName = null;
                XrefEntry xf = null;
                boolean extendName = false;

                if (fieldName_pstr != null) {
                    fieldName = new String(fieldName_pstr.getBytes());
                } else {
                    fieldName = "";
                    extendName = (flags & 0x40) != 0;
                }
                
                // find the related field object ....
                // and  gather map of not specified name component
                // in the level of parent field and later
                String fullName = fieldName;
                PdfDictionary tmp = anObj;
                PdfObject type_name = anObj.get(PdfName.FT);
                PdfObject flag_name = anObj.get(PdfName.FF);

                // Walks up the field hierarchy to build the dotted full name, so "a" under "b"
                // under "c" gives "c.b.a". FT and Ff are taken from the nearest ancestor when the
                // widget lacks them. Every ancestor must carry T. For an unnamed widget the full
                // name equals its parent's full name.
                while (tmp.hasKey(PdfName.PARENT)) {
                    tmp = ((PdfDictionary) getObjectData(tmp.get(PdfName.PARENT)));
                    if (type_name == null) type_name = tmp.get(PdfName.FT);
                    if (flag_name == null) flag_name = tmp.get(PdfName.FF);

                    if (fullName.length() > 0) {
                        fullName = new String(((PdfString) tmp.get(PdfName.T)).getBytes()) + "." + fullName;
                    } else {
                        fullName = new String(((PdfString) tmp.get(PdfName.T)).getBytes());
                    }
                }
                                                                 
                // This value is set on the field when fieldsMap has no entry for it.
                Object o = "";

                // With bit 4, a widget not listed in fieldsMap is dropped before anything is
                // cloned for it, so it gets no new object.
                if (fieldsMap != null &&
                		!fieldsMap.containsKey(fullName) &&
                			(flags & 4) != 0) {
                    // remove this annotation from  the list
                    anList.remove();
                    continue;
                    
                } else if (fieldsMap != null && fieldsMap.containsKey(fullName)) {
                	// get a new value from user supplied map
                    o = fieldsMap.get(fullName);
                }

                // extend name according to the piece-info
                String fieldPostfix = "$" + ((PdfInteger) pieceinfo.get(PdfName.XUID)).getValue();

                // we need to handle field in kid objects, so it must be extended

                if (extendName) {
                    // fieldTable is keyed by the parent's full name, so sibling widgets of the
                    // same field share one renamed parent copy per page.
                    if(fieldTable.containsKey(fullName)) {
                        // this field has been handled before
                        xf = (XrefEntry) fieldTable.get(fullName);

                    } else {
                        PdfDictionary par = (PdfDictionary) getObjectData(anObj.get(PdfName.PARENT));
                        // The parent field is copied, renamed with the suffix, emptied of kids and
                        // hooked into the grandparent's Kids or the AcroForm Fields. Widget copies
                        // are attached to it further down.
                        xf = getReusedObjectEntry(cloneData(par));

                        PdfDictionary par_l = (PdfDictionary) xf.getObject();
                        PdfString ps = (PdfString) getObjectData(par.get(PdfName.T));
                        String fdn = new String(ps.getBytes()) + fieldPostfix;

                        // get a unique field name                       
                        par_l.add(PdfName.T, new PdfString(fdn));

                        // fix indication
                        fieldTable.put(fullName, xf);

                        // this entry will be removed while the final
                        // phase of the page is constructed
                        PdfArray fields = null;
                        if (par.hasKey(PdfName.PARENT)) {
                            fields = (PdfArray) getObjectData(((PdfDictionary) getObjectData(par.get(PdfName.PARENT))).get(PdfName.KIDS));
                        } else {
                            // direct under acro-form field
                            fields = (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));
                        }

                        AcroFormFieldRef fieldRef = new AcroFormFieldRef(xf.toReference());
                        fields.add(fieldRef);

                        // remove its kids
                        ((PdfArray) getObjectData(par_l.get(PdfName.KIDS))).clear();

                        // map a field name
                        m_fields.put(fullName + fieldPostfix, fieldRef);
                    }
                }

                // process annotation
                XrefEntry xf_a = getReusedObjectEntry(cloneData(anObj));

                // ... whatever the object has been re-used or not
                an_rf.setNumber(xf_a.objectNumber);
                // Together with the line above, this repoints the entry in the copy's annotation
                // array to the cloned annotation. The original annotation is left as it was.
                an_rf.setGeneration(xf_a.generation);

                // each annotation is complete
                if (anObj.hasKey(PdfName.AP)) {
                    // Appearance streams are cloned as well. A single referenced N gets one new
                    // stream. An N dictionary with one stream per state gets a clone per state.
                    // Each reference inside the copied AP is renumbered in place.
                    PdfDictionary nan_obj = (PdfDictionary) xf_a.getObject();
                    PdfDictionary han_obj = (PdfDictionary) getObjectData(anObj.get(PdfName.AP));
                    nan_obj.add(PdfName.AP, cloneData(han_obj));
                    PdfObject obj = null;
                    obj = ((PdfDictionary) nan_obj.get(PdfName.AP)).get(PdfName.N);

                    if (obj instanceof IndirectReference &&
                            nan_obj.get(PdfName.AS) instanceof PdfName) {
                        // generate for 1 page
                        nan_obj.add(PdfName.N, getObjectData(obj));
                    }

                    if (obj instanceof IndirectReference) {
                        // check button
                        XrefEntry xf_m = getReusedObjectEntry(cloneData((PdfStream) getObjectData((IndirectReference) ((PdfDictionary) anObj.get(PdfName.AP)).get(PdfName.N))));

                        // fix the indirect reference to new cloned
                        ((IndirectReference) obj).setNumber(xf_m.objectNumber);
                        ((IndirectReference) obj).setGeneration(xf_m.generation);

                    } else if (obj instanceof PdfDictionary) {
                        // radio button
                        Enumeration<?> e_modes = ((PdfDictionary) obj).keys();
                        while (e_modes.hasMoreElements()) {
                            PdfName mode_key = (PdfName) e_modes.nextElement();
                            IndirectReference o_ref = (IndirectReference) ((PdfDictionary) obj).get(mode_key);
                            XrefEntry xf_m = getReusedObjectEntry(cloneData((PdfStream) getObjectData(o_ref)));

                            // fix the indirect reference to new cloned
                            o_ref.setNumber(xf_m.objectNumber);
                            o_ref.setGeneration(xf_m.generation);
                        }
                    }
                }

                // here we consider only a one parent
                // because the fields is under the page object
                // clear up. now create a new name for the field
                PdfDictionary par_l = null;
                PdfArray fields = null;
                // The widget copy is added to the Kids of the field it belongs to. That is the
                // renamed parent copy when the name was extended, otherwise the original parent,
                // which makes the copy a sibling of the original widget. A top-level widget goes
                // into the AcroForm Fields.
                if (anObj.hasKey(PdfName.PARENT)) {
                    // get parent ...
                    if (extendName) {
                        par_l = (PdfDictionary) xf.getObject();
                        fields = (PdfArray) getObjectData(par_l.get(PdfName.KIDS));
                        // extend for kid
                        ((PdfDictionary) xf_a.getObject()).add(PdfName.PARENT, xf.toReference());
                    } else {
                        // it may be cascaded field ...
                        fields = (PdfArray) getObjectData(((PdfDictionary) getObjectData(anObj.get(PdfName.PARENT))).get(PdfName.KIDS));
                    }

                } else {
                    // direct under acro-form field, most of cases, fill up this
                    fields = (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));
                }

                // a widget object is containing all things (Single Widget!)
                PdfDictionary nan_obj = (PdfDictionary) xf_a.getObject();

                // keep the full name
                if (fieldName.length() > 0) {
                    // A named widget is renamed with the page suffix, so "amount" becomes
                    // "amount$7", and is recorded in m_fields under its full name plus suffix.
                    PdfString ptitle = new PdfString(fieldName + fieldPostfix);
                    nan_obj.add(PdfName.T, ptitle);

                    // add to the m_fields ...(for convenience)
                    m_fields.put(fullName + fieldPostfix, new AcroFormFieldRef(xf_a.toReference()));
                }

                PdfDictionary dObj = (PdfDictionary) xf_a.getObject();

                // Field type and flags inherited from ancestors are written onto the copy, since
                // it may now sit under a different parent.
                if (!dObj.hasKey(PdfName.FT)) {
                    dObj.add(PdfName.FT, type_name);
                }

                if (!dObj.hasKey(PdfName.FF)) {
                    dObj.add(PdfName.FF, flag_name);
                }
                
                // add this annotations to fields ...
                AcroFormFieldRef fieldRef = new AcroFormFieldRef(xf_a.toReference());
                if (fields != null) {
                    fields.add(fieldRef);
                }

                // With bit 0x10, a widget missing from fieldsMap stays in its Kids or Fields list
                // but keeps its cloned value.
                if(fieldsMap != null && !fieldsMap.containsKey(fullName) &&
                		(flags & 0x10) != 0) {
                	continue;
                }                               	
                fieldRef.setValue(o, this, 0);

            } else {
                // remove this annotations from  the list
            	anList.remove();

                // draw the annotation appearance into the page content
                PdfArray apos = (PdfArray) getObjectData(anObj.get(PdfName.RECT));
                // Non-widget annotations are removed from the copy. Those with a normal appearance
                // are painted into a supplementary content stream instead: the appearance becomes
                // an XObject and is drawn with the state saved, translated to the first corner of
                // Rect, and restored afterwards. Annotations without AP disappear from the copy.
                if (anObj.hasKey(PdfName.AP)) {
                    // use the normal appearance
                    IndirectReference nappear = (IndirectReference) ((PdfDictionary) getObjectData(anObj.get(PdfName.AP))).get(PdfName.N);
                    String xName = "X+" + getPageId();
                    x_dict.add(new PdfName(xName), nappear);

                    c_stream.append(ContentOperator.SAVE_STATE);
                    c_stream.append(PdfObject.toBytes("1 0 0 1 "));
                    c_stream.append(apos.get(0));
                    c_stream.append(PdfObject.SPACE);
                    c_stream.append(apos.get(1));
                    c_stream.append(ContentOperator.CONCAT_MATRIX);
                    c_stream.append(new PdfName(xName));
                    c_stream.append(ContentOperator.DO_XOBJECT);
                    c_stream.append(ContentOperator.RESTORE_STATE);
                }
            }
        }

        // using different resource (new one)
        if (x_dict.size() > 0) {
            // create a content stream for annotation construction
            XrefEntry ns = getReusedObjectEntry(c_stream);
            // The supplementary stream is appended to the copy's Contents and recorded as
            // Supplement in its piece info. This only happens when at least one appearance was
            // drawn.
            c_array.add(ns.toReference());
            pieceinfo.add(PdfName.SUPPLEMENT, ns.toReference());

            // almost same processing (for similar items)done
            mergeResources(r_dict, getResourceDictionary(pnew));
        }

        // return the new page object cloned
        return pnew;
    }

    //
    // necessary collapse tools to remove redundant things
    //

    /**
     * Lowers the next object number past trailing object numbers that have
     * been removed.
     */
    public void checkObjectNumberBoundary() {
        // For example, with m_objectid 10 and both 9 and 8 in m_xremoved, both are taken out and
        // m_objectid becomes 8. The first number not in m_xremoved stops the walk.
        int last = m_objectid - 1;
        while (true) {
            Integer number = new Integer(last);
            if (!m_xremoved.contains(number)) {
                break;
            }
            m_xremoved.remove(number);
            last--;
        }
        m_objectid = last + 1;
    }

    // collects the numbers of all objects reachable from the given value
    private final void traceReferences(Set used, PdfObject value)
            throws IOException, PdfParseException {
        if (value instanceof IndirectReference) {
            Integer number = new Integer(((IndirectReference) value).getNumber());
            // Each object number is visited once, which stops the recursion on cycles such as a
            // page's Parent pointing back to the node that lists it in Kids. A stream contributes
            // only its dictionary.
            if (used.contains(number)) {
                return;
            }
            used.add(number);
            traceReferences(used, getObjectData(value));
        } else if (value instanceof PdfArray) {
            int size = ((PdfArray) value).getSize();
            for (int n = 0; n < size; n++) {
                traceReferences(used, ((PdfArray) value).get(n));
            }
        } else if (value instanceof PdfDictionary) {
            Enumeration<?> e_keys = ((PdfDictionary) value).keys();
            while (e_keys.hasMoreElements()) {
                traceReferences(used, ((PdfDictionary) value).get((PdfName) e_keys.nextElement()));
            }
        } else if (value instanceof PdfStream) {
            traceReferences(used, ((PdfStream) value).getDictionary());
        }
    }

    // deletes every object that can not be reached from the current trailer
    private final void checkObjectReferences() throws IOException, PdfParseException {
        // Reachability starts only at the current trailer on top of m_trailers; an empty stack
        // throws.
        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        TreeSet used = new TreeSet();
        traceReferences(used, trailer);

        Iterator entries = m_xentries.iterator();
        ArrayList unused = new ArrayList();
        while (entries.hasNext()) {
            XrefEntry entry = (XrefEntry) entries.next();
            // Object numbers of 0 and below are never deleted.
            if (entry.objectNumber <= 0) {
                continue;
            }
            Integer number = new Integer(entry.objectNumber);
            if (!used.contains(number)) {
                unused.add(number);
            }
        }

        // Numbers are collected first and deleted after the scan, so nothing is removed while
        // m_xentries is being iterated.
        int size = unused.size();
        for (int n = 0; n < size; n++) {
            deleteObject(new IndirectReference(((Integer) unused.get(n)).intValue()));
        }
    }

    // removes extended parent fields that ended up without kids
    private final void removeRedundantFormFields() throws IOException, PdfParseException {
        if (m_acroform == null) {
            return;
        }
        Iterator names = m_fields.keySet().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            AcroFormFieldRef fieldRef = (AcroFormFieldRef) m_fields.get(name);
            PdfDictionary fieldDict = fieldRef.fieldDict;
            // Only fields with an empty Kids array are removed. Extended parent copies start with
            // their kids cleared and stay empty if no widget was attached. The reference is
            // removed from the enclosing Kids or AcroForm Fields by object number, whether stored
            // as an AcroFormFieldRef or a plain reference, and only the first match is removed.
            if (fieldDict.hasKey(PdfName.KIDS) && ((PdfArray) fieldDict.get(PdfName.KIDS)).getSize() == 0) {
                deleteObject(new IndirectReference(fieldRef.objNum, fieldRef.objGen));

                PdfArray fields;
                if (fieldDict.hasKey(PdfName.PARENT)) {
                    fields = (PdfArray) getObjectData(((PdfDictionary) getObjectData(fieldDict.get(PdfName.PARENT))).get(PdfName.KIDS));
                } else {
                    // direct under acro-form field
                    fields = (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));
                }

                for (int n = 0; n < fields.getSize(); n++) {
                    PdfObject kid = fields.get(n);
                    if (kid instanceof AcroFormFieldRef && ((AcroFormFieldRef) kid).objNum == fieldRef.objNum) {
                        fields.getList().remove(n);
                        break;
                    }
                    if (kid instanceof IndirectReference && ((IndirectReference) kid).getNumber() == fieldRef.objNum) {
                        fields.getList().remove(n);
                        break;
                    }
                }
                // Removing through the iterator keeps m_fields consistent while it is walked.
                names.remove();
            }
        }
    }

    /**
     * Removes redundant form fields and unreachable objects.
     *
     * @throws IOException
     * @throws PdfParseException
     */
    public void looseWeight() throws IOException, PdfParseException {
        // Redundant fields go first so that, once dropped from their Kids or Fields arrays,
        // anything only they referenced is unreachable for the next step. The number boundary is
        // checked last, after all deletions.
        removeRedundantFormFields();
        checkObjectReferences();
        checkObjectNumberBoundary();
    }

    // deletes a referenced object and, recursively, the objects of its dictionary
    private final void purgeObject(PdfObject value) throws IOException, PdfParseException {
        if (value instanceof IndirectReference) {
            IndirectReference ref = (IndirectReference) value;
            // The data is read before the object is deleted so its dictionary can still be walked.
            // Only dictionaries are descended into.
            value = getObjectData(ref);
            deleteObject(ref);
            m_xmapping.remove(new Integer(ref.getNumber()));
        }
        if (value instanceof PdfDictionary) {
            Enumeration<?> e_keys = ((PdfDictionary) value).keys();
            while (e_keys.hasMoreElements()) {
                purgeObject(((PdfDictionary) value).get((PdfName) e_keys.nextElement()));
            }
        }
    }
}
