package com.selverix.d2e.transform.component.pdf.driver.reader;

/**
 * Growable LIFO of ints. size is public, and pop, peek and get throw a checked Exception on an
 * empty stack or a bad index.
 */
public class IntStack {
	
    /**
     * Underlying int array.
     */
    int[] elements = new int[32];

    /**
     * Number of elements in the stack.
     */
    public int size = 0;

    /**
     * Places a new value onto the stack.  This method will
     * automatically grow the stack if necessary.
     * @param val the int to push
     */
    public void push(int val) {
    	
        if (size == elements.length) { // must grow!
            // Capacity doubles: 32, 64, 128, ...
            int toBeCopied[] = new int[elements.length << 1];
            for (int i=0;i<size;i++) {
                toBeCopied[i] = elements[i];
            }
            elements = toBeCopied;
        }
        elements[size++] = val;
    }

    /**
     * Removes and returns the next value on the stack.
     * @return the int value
     * @exception  Exception stack is currently empty.
     */
    public int pop() throws Exception {
    	
        if (size<=0) {
            throw new Exception("Stack underflow.");
        }
        // Popped values stay in the array until a later push overwrites them.
        return elements[--size];
    }

    /**
     * Returns the next value on the stack, but does not
     * remove it.
     * @return the int value
     * @exception Exception stack is currently empty.
     */
    public int peek() throws Exception {
    	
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
    public int get(int index) throws Exception {
    	
    	if (index>=size || index<0) {
    		throw new Exception("Element index out of range.");
    	}
    	return elements[index];
    }

    
    /**
     * Empties out the stack, ready for reuse.
     */
    public void clear() {
        // Only the count is reset; the old values stay in the array.
        size = 0;
    }
}
