/*
 * Wraps bytes, either converted from a string with toBytes or taken directly, and writes them
 * unaltered, returning their length. duplicate returns the same instance, so copies share one
 * array.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.io.IOException;

/**
 * 
 * Raw PDF object, written out as given
 * 
  *
 */
public class RawObject extends PdfObject {

    byte[] data;
    
    public RawObject(String s) {
        super(0);
        data = toBytes(s);
    }
    public RawObject(byte[] b) {
        super(0);
        // The array is kept rather than copied, so later changes made by the caller appear in the
        // output.
        data = b;
    }
    public PdfObject duplicate() {
        return this;
    }
    
    public int writeTo(D2eByteArrayOutputStream stream)
            throws IOException {
        stream.write(data);
        return data.length;
    }
}
