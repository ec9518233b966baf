/*
 * A growable stack of bytes, kept in an array that starts with 32 slots and doubles when full.
 * pop, peek and elementAt throw a plain Exception when the stack is empty or the index is out of
 * range. elementAt counts from the bottom, so index 0 is the oldest byte, and clear only resets
 * size.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

public class ByteStack {
    byte[] elements;
    public int size;

    public ByteStack() {
        elements = new byte[32];
        size = 0;
    }

    public void push(byte b) {
        if (size == elements.length) {
            byte[] temp = new byte[elements.length << 1];
            for (int i = 0; i < size; i++) temp[i] = elements[i];
            elements = temp;
        }
        elements[size++] = b;
    }

    public byte pop() throws Exception {
        if (size <= 0) throw new Exception("Stack underflow.");
        return elements[--size];
    }

    public byte peek() throws Exception {
        if (size <= 0) throw new Exception("Empty stack - peek.");
        return elements[size - 1];
    }

    public byte elementAt(int i) throws Exception {
        if ((i >= size) || (i < 0)) throw new Exception("Element index out of range.");
        return elements[i];
    }

    public void clear() {
        size = 0;
    }
}
