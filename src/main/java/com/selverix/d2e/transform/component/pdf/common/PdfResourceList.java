/*
 * Keeps transfer resources in insertion order, with a public count held alongside the list. add
 * increments the count, get indexes straight into the list, and clear empties the list and resets
 * the count.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.resource.IResource;

import java.util.ArrayList;
import java.util.Iterator;

public class PdfResourceList implements IResource {
    /**
     * Only add and clear keep this in step with the list, so any direct assignment from outside
     * breaks that agreement.
     */
    public int count; // number of resources in the list
    private ArrayList resources;

    public PdfResourceList() {
        count = 0;
        resources = new ArrayList();
    }

    public Iterator iterator() {
        Iterator it = null;
        if (resources != null) {
            it = resources.iterator();
        }
        return it;
    }

    public void add(PdfTransferResource pdfTransferResource) {
        if (resources == null) {
            resources = new ArrayList();
        }
        resources.add(pdfTransferResource);
        ++count;
    }

    public PdfTransferResource get(int index) {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException from ArrayList.
        return (PdfTransferResource) resources.get(index);
    }

    public void clear() {
        resources.clear();
        count = 0;
    }
}
