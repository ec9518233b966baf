package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.transform.component.pdf.common.PdfObject;

/**
 * Growable LIFO of PdfObject. size is public, and pop, peek and get throw a checked Exception on
 * an empty stack or a bad index.
 */
public class ObjectStack {
	
    /**
     * Underlying object array.
     */
    PdfObject[] elements = new PdfObject[32];

    /**
     * Number of elements in the stack.
     */
    public int size = 0;

    /**
     * Places a new object onto the stack.  This method will
     * automatically grow the stack if necessary.
     * @param val the object to push
     */
    public void push(PdfObject val) {
    	
        if (size == elements.length) { // must grow!
            // Capacity doubles: 32, 64, 128, ...
            PdfObject toBeCopied[] = new PdfObject[elements.length << 1];
            for (int i=0;i<size;i++) {
                toBeCopied[i] = elements[i];
            }
            elements = toBeCopied;
        }
        elements[size++] = val;
    }

    /**
     * Removes and returns the next object on the stack.
     * @return the object
     * @exception  Exception stack is currently empty.
     */
    public PdfObject pop() throws Exception {
    	
        if (size<=0) {
            throw new Exception("Stack underflow.");
        }
        // The popped slot keeps its reference until a later push overwrites it.
        return elements[--size];
    }

    /**
     * Returns the next object on the stack, but does not
     * remove it.
     * @return the object
     * @exception Exception stack is currently empty.
     */
    public PdfObject peek() throws Exception {
    	
        if (size<=0) {
            throw new Exception("Empty stack - peek.");
        }
        return elements[size-1];
    }
    
    /**
     * @param index of element to get 
     * @return value 
     * @throws Exception index is out of range.
     */
    public PdfObject get(int index) throws Exception {
    	
    	if (index>=size || index<0) {
    		throw new Exception("Element index out of range.");
    	}
    	return elements[index];
    }

    
    /**
     * Empties out the stack, ready for reuse.
     */
    public void clear() {
        // Only the count is reset; the array still references the old objects.
        size = 0;
    }
}
