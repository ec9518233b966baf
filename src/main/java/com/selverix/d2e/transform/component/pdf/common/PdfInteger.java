/*
 * Represents a PDF integer, written as ASCII digits and fed to digests as a 32-bit value. A static
 * table holds preallocated instances that of() hands out for small values, while the constructor
 * always makes a new object. equals accepts only another PdfInteger with the same value and never
 * consults the reader argument.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * PDF Integer Object.
 *
 */
public class PdfInteger extends PdfNumber {

    private static final DebugContext log = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.p");
    
    protected int value;

    public final static PdfInteger ONE = new PdfInteger(1);
    public final static PdfInteger ZERO = new PdfInteger(0);
    private static final int CACHE_SIZE = 1024; 
    /**
     * Filled in the static block with the values 0 to 1023.
     */
    private static final PdfInteger[] CACHE;

    static {
        CACHE = new PdfInteger[CACHE_SIZE];
    	for (int i = 0; i < CACHE_SIZE; i++) {
    		CACHE[i] = new PdfInteger(i);
    	}
    }
    
    // Creates integer with cache support
    public static PdfInteger of(int value) {
        // Only 1 to 1023 come from the cache; 0, negatives and 1024 or more get a new instance.
        // For example, of(5) twice returns the same object, while of(0) twice returns two.
        if (value > 0 && value < CACHE_SIZE) {
            // The same instance goes to every caller asking for this value, so a setValue on it is
            // seen by all of them.
            return CACHE[value];
        }
    	return new PdfInteger(value);
    }
    

    public PdfInteger(int value) {

        super(INTEGER);
        
        log.entry();

        this.value = value;

        if (log.isEnabled(9)) {
            log.log(9, this.toString());
        }
        log.exit();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public final String toString() {
    	return String.valueOf(value);
    }

    public int writeTo(D2eByteArrayOutputStream stream) throws IOException {
    	// Returns the number of bytes written, which callers such as IndirectObject add to their
    	// totals.
    	return stream.writeAsciiReal(value);
    }
    
    /**
     * Write integer to stream directly.
     */
    public final static int writeInt(D2eByteArrayOutputStream stream, int v) {
    	return stream.writeAsciiReal(v);
    }

	public double doubleValue() {
		return value;
	}


	public PdfObject duplicate() {
		return new PdfInteger(value);
	}

    /**
     * Digest update support.
     * 
     */
    public void writeDigestBytes(ByteArrayOutputStream baos) throws IOException {
        super.writeDigestBytes(baos);

        // Whatever the superclass writes comes first, followed by the value as 32 bits.
        PdfObject.writeInt32(baos,value);
    }

    
    public boolean equals(Object o, PdfDocumentReader reader) {

        boolean res = false;
        
        if (o==this) {
        	res = true;
        } 
        else if (o instanceof PdfInteger) {
			if (this.value == ((PdfInteger)o).getValue()) {
				res = true;
			}
        } 
        
        return res;
    }

}
