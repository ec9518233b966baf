package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;

/**
 * Container object for xref entries. Entries subclass this class to provide
 * the required information to the specific problem.<br/>
 * 
 * 
 */
public class XrefEntry implements Comparable {
    /**
     * Number of the object stored in this entry
     */
    public int objectNumber;
    /**
     * Generation of the object stored in this entry
     */
    public int generation;
    /**
     * Offset of the object stored on this entry in the original file
     */
    public int offset;
    /**
     * Reserved for any purpose
     */
    public int reserved;
    /**
     * Stream position of this entry
     */
    public long streamPosition;
    /**
     * A flag that indicates if this entry is a free object entry
     */
    public boolean freeFlag = false;
    /**
     * If this entry has been modifed
     */
    public boolean dirty = false;
    /**
     * If this entry has been loaded from the original file
     */
    public boolean loaded = false;
    /**
     * Cache for the object
     */
    public PdfObject cachedObject = null;
    /**
     * A field to track references to this object
     */
    public int refCount = 0;
    /**
     * Tracks the number of accesses to this object
     */
    public int accessCount = 0;

    XrefEntry parent = null;

    /**
     * Entries can only be created inside this package. reserved starts at 0, and all flags and
     * counters start false or 0.
     */
    XrefEntry(int objectNumber, int generation, int offset) {
        this.objectNumber = objectNumber;
        this.generation = generation;
        this.offset = offset;
        this.reserved = 0;
    }

    /**
     * Compares two entries by offset.
     */
    public int compareTo(Object obj) {
        // Sorting by this order puts entries in file order. Equal offsets compare as 0, as with
        // compressed entries, which all have offset 0.
        int ro = ((XrefEntry) obj).offset;
        if (offset < ro) {
            return -1;
        } else if (offset > ro) {
            return 1;
        }
        return 0;
    }

    /**
     * Prints the number of the entry and its offset
     */
    @Override
    public String toString() {
        // For example, object 12 at offset 3456 prints as "12@3456".
        return "" + objectNumber + "@" + offset;
    }

    public boolean isFree() {
        return freeFlag;
    }

    /**
     * Get the object that is referenced by this entry
     * 
     * @return The object
     */
    public PdfObject getObject() {
        return cachedObject;
    }

    /**
     * Create an indirect reference from this entry
     * 
     * @return A reference to this xref entry
     */
    public IndirectReference toReference() {
        // The reference carries this entry's generation as well as its object number.
        return new IndirectReference(objectNumber, generation);
    }

    /**
     * Increment the reference count to be able to check if the object is still
     * used
     */
    public void incrementRefCount() {
        ++refCount;
    }

    /**
     * Reset the reference count
     */
    public void resetRefCount() {
        refCount = 0;
    }

}
