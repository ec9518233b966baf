/*
 * Appends an outline item dictionary as the last child of an existing outline node, which is given
 * by object number when the adder is built. addChild gets an object number for the new item from
 * the reader and raises the parent's Count. It links the item through First and Last, or through
 * the previous last child's Next and the item's own Prev, then sets Parent and marks the changed
 * objects so the reader writes them again.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.XrefEntry;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;

public class OutlineChildAdder {
    PdfFileReader reader = null;
    int parentNumber = 0;

    public OutlineChildAdder(PdfFileReader reader, int parentNumber) {
        this.parentNumber = parentNumber;
        this.reader = reader;
    }

    public IndirectReference addChild(PdfDictionary dictionary)
            throws IOException, PdfParseException {
        PdfDictionary pd = (PdfDictionary) reader.getObjectData(parentNumber);
        XrefEntry xre = reader.getReusedObjectEntry(dictionary);
        int num = xre.objectNumber;

        // Count goes up by one for each call, or starts at 1: a parent with Count 3 gets 4.
        if (pd.hasKey(PdfName.COUNT)) {
            PdfInteger count = (PdfInteger) pd.get(PdfName.COUNT);
            pd.add(PdfName.COUNT, new PdfInteger(count.getValue() + 1));
        } else {
            pd.add(PdfName.COUNT, new PdfInteger(1));
        }

        IndirectReference link = new IndirectReference(num);
        // The first child added becomes both First and Last of the parent.
        if (!pd.hasKey(PdfName.FIRST)) {
            pd.add(PdfName.FIRST, link);
            pd.add(PdfName.LAST, link);
        } else {
            PdfDictionary lpd = (PdfDictionary) reader.getObjectData(pd.get(PdfName.LAST));
            lpd.add(PdfName.NEXT, link);
            reader.markObjectDirty((IndirectReference) pd.get(PdfName.LAST));
            // Prev has to take the old Last reference here, before Last is replaced on the next
            // line.
            dictionary.add(PdfName.PREV, pd.get(PdfName.LAST));
            pd.add(PdfName.LAST, link);
        }

        dictionary.add(PdfName.PARENT, new IndirectReference(parentNumber));
        // Parent and child are marked dirty, as is a previous last child above, so they are written out again.
        reader.markObjectDirty(parentNumber);
        reader.markObjectDirty(num);
        reader.markObjectDeterred(num);
        return link;
    }
}
