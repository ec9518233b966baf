package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The superclass of the PDF object hierarchy. This is a abstract class
 * that defines the various PDF "types", and (some, very dull) facilities
 * to perform cloning.
 */
public abstract class PdfObject {

    /**
     * Used only by toBytes, to report a failed encoding lookup.
     */
    private static final DebugContext debugContext = Debug.getDC(
            "com.selverix.d2e.transform.component.pdf.common.PdfObject.getBytes");

    /** Object type -- null. */
    public static final int TYPE_NULL = 0;

    /** Object type -- boolean. */
    public static final int TYPE_BOOLEAN = TYPE_NULL + 1;

    /** Object type -- number. */
    public static final int TYPE_NUMBER = TYPE_BOOLEAN + 1;

    /** Object type -- string. */
    public static final int TYPE_STRING = TYPE_NUMBER + 1;

    /** Object type -- name. */
    public static final int TYPE_NAME = TYPE_STRING + 1;

    /** Object type -- array. */
    public static final int TYPE_ARRAY = TYPE_NAME + 1;

    /** Object type -- dictionary. */
    public static final int TYPE_DICTIONARY = TYPE_ARRAY + 1;

    /** Object type -- stream. */
    public static final int TYPE_STREAM = TYPE_DICTIONARY + 1;

    /** Object type -- indirect. */
    public static final int TYPE_INDIRECT = TYPE_STREAM + 1;

    /** The name of the encoding to use for all ISO 8859-1 strings. */
    public static final String ENCODING_NAME = "ISO8859_1";

    /**
     * The default byte array representing a single space character.
     * This array is often used when writing a stream of objects to
     * separate the various object tokens ("2 0 R 2 0 R").
     */
    public static final byte[] SPACE = toBytes(" ");

    /** The default byte array representing a newline character. */
    public static final byte[] NEWLINE = toBytes("\n");

    /** The type of this specific object. */
    private int type;

    /**
     * An indicator of whether or not this object is locked.
     */
    private boolean locked = false;

    /**
     * Create a PdfObject instance. This should only be called by a
     * subclass -- this class is abstract and can not be instantiated.
     * This constructor is protected to prevent outside access.
     * @param pType The type to give this object.
     *
     */
    protected PdfObject(int pType) {
        // The type is fixed for the object's lifetime and is the first thing writeDigestBytes
        // emits.
        type = pType;
    }

    /**
     * Return a byte[] containing the given String encoded as ISO-8859-1
     * (unless and exception occurs, of course).
     *
     * @param s the input string.
     * @return the byte array.
     */
    public static final byte[] toBytes(String s) {
        try {
            // ISO-8859-1 gives one byte per char, so for chars up to U+00FF the byte count equals
            // the string length. If the charset lookup fails, the platform default charset is used
            // instead.
            return s.getBytes(ENCODING_NAME);
        } catch (UnsupportedEncodingException e) {
            // this should NEVER happen...
            debugContext.exception(e);

            // should never happen
            return s.getBytes();
        }
    }

    /**
     * Write this PDF Object to the specified ByteArrayOutputStream.
     *
     * @param os the ByteArrayOutputStream to write to.
     * @return the number of bytes written.
     * @throws IOException if any IO problem occurs.
     */
    public abstract int writeTo(D2eByteArrayOutputStream os) throws IOException;

    /**
     * Write the object, encrypting it if it is encryptable.
     *
     * @param os the ByteArrayOutputStream to write to.
     * @return the number of bytes written.
     * @param encryptKey the key to use.
     * @throws IOException if any IO problem occurs.
     */
    public int writeEncrypted(D2eByteArrayOutputStream os, byte[] encryptKey)
            throws IOException {
        // isEncryptable returns true by default, but the default writeAndEncrypt writes plain
        // bytes. Output is therefore encrypted only where a subclass overrides writeAndEncrypt.
        if (isEncryptable()) {
            return writeAndEncrypt(os, encryptKey);
        } else {
            return writeTo(os);
        }
    }

    public int writeAndEncrypt(D2eByteArrayOutputStream os, byte[] encryptKey)
            throws IOException {
        // the default writes the object without encryption
        return writeTo(os);
    }

    /**
     * Encrypt the object in place. The default does nothing.
     *
     * @param encryptKey the encryption key to use.
     */
    public void encrypt(byte[] encryptKey) {
    }

    /**
     * Decrypt the data. The default does nothing.
     * @param encryptKey the encryption key to use.
     */
    public void decrypt(byte[] encryptKey) {
    }

    /**
     * Determine whether or not this object is always encryptable.
     * @return true if encryptable, false otherwise.
     */
    public boolean isEncryptable() {
        return true;
    }

    /**
     * Mark this instance as locked.
     */
    public void lock() {
        // This class only records the flag and never consults it itself.
        locked = true;
    }

    /**
     * Test whether an object is locked or unlocked.
     *
     * @return true if the object is locked, false otherwise.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Duplicate an object: returns/creates a copy of
     * an object that is valid in the context of another.
     *
     * @return the duplicated object.
     */
    public abstract PdfObject duplicate();

    /**
     * Compare two objects for equality.
     * @param obj the object to compare with.
     * @param ctx the context for the comparison.
     * @return whether or not this object and obj are equal.
     */
    public boolean equals(Object obj, PdfDocumentReader ctx) {
        // The base rule is identity. ctx is ignored here.
        if (this == obj) {
            return true;
        } else {
            return false;
        }
    }

    public void writeDigestBytes(ByteArrayOutputStream dos) throws IOException {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the type constants (0 to
        // 8) each give one byte. Renumbering those constants changes every digest.
        dos.write(type);
    }

    /**
     * Writes the value as 4 bytes, most significant first; for example, 258 gives 00 00 01 02. The
     * remainder and arithmetic shift keep the right low byte for negative values too, so -1 gives
     * FF FF FF FF.
     */
    protected static void writeInt32(ByteArrayOutputStream dos, int value)
            throws IOException {
        byte[] buf = new byte[4];

        buf[3] = (byte) (value % 256);
        value = value >> 8;
        buf[2] = (byte) (value % 256);
        value = value >> 8;
        buf[1] = (byte) (value % 256);
        value = value >> 8;
        buf[0] = (byte) value;

        dos.write(buf);
    }
}
