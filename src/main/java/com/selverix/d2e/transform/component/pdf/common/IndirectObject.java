/*
 * Wraps a PDF object with its object and generation numbers and serializes it as an indirect
 * object: "number generation obj", then the body, then "endobj". When writeObject gets an
 * EncryptionDictionary, it derives a key for this object number and has the body write itself
 * encrypted; otherwise the body writes itself plain. The byte count it returns lets callers track
 * file offsets.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;

/**
 * Indirect Object
 *
 */
public class IndirectObject {

    private static final DebugContext log = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.n");
    
    private int generation;
    private int number;
    private PdfObject object;

    private final static byte[] OBJ_HEADER = PdfObject.toBytes("obj\n");
    private final static byte[] OBJ_FOOTER = PdfObject.toBytes("\nendobj\n");
    
    /**
     * Number and generation both default to 0 here; setNumber can assign the number before
     * writing.
     */
    public IndirectObject(PdfObject object) {
    	this(0, 0, object);
    }

    public IndirectObject(int number, PdfObject object) {
    	this(number, 0, object);
    }
    
    public IndirectObject(int number, int generation, PdfObject object) {
        log.entry();
        this.number = number;
        this.generation = generation;
        this.object = object;
        log.exit();
    }
    
    public int getGeneration() {
        return generation;
    }

    public int getNumber() {
        return number;
    }
    
    public PdfObject getObject() {
        return object;
    }

    public void setNumber(int number) {
        this.number = number;
    }
    
    public void setObject(PdfObject object) {
        this.object = object;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        return sb.toString();
    }
    

    
    public int writeObject(D2eByteArrayOutputStream stream, EncryptionDictionary encryption) throws IOException {

    	// The header and footer lengths are counted up front, each number's width comes from
    	// writeInt, and each SPACE adds one. Example: object 12, generation 0 writes "12 0 obj\n",
    	// which is 2+1+1+1+4 = 9 bytes before the body.
    	int size = OBJ_HEADER.length + OBJ_FOOTER.length;
    	size += PdfInteger.writeInt(stream, number);
    	
    	stream.write(PdfObject.SPACE);
    	size += 1;
    	size += PdfInteger.writeInt(stream, generation);
    	stream.write(PdfObject.SPACE);
    	size += 1;
    	stream.write(OBJ_HEADER);
    	byte[] key = null;
        if (encryption != null) {
        	// The key depends only on the object number, because computeObjectKey always hashes
        	// generation 0.
        	key = encryption.computeObjectKey(number);
        	size += object.writeEncrypted(stream, key);
        } else {
        	size += object.writeTo(stream);
        }
    	stream.write(OBJ_FOOTER);
    	return size;
    }

}
