package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

/**
 * A stream that represents an XObject.
 *
 *
 */
public class XObjectStream
    extends PdfStream{

    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.af");

    /**
     * Content stream of image
     */
    public static final PdfName imageType = PdfName.IMAGE;

    /**
     * Content stream of a form
     */
    public static final PdfName formType = PdfName.FORM;

    /**
     * PostScript stream
     */
    public static final PdfName postScriptType = PdfName.PS;

    /**
     * Subtype of the stream
     */
    private PdfName subtype;

    /**
     * Name of the object
     */
    private String name;

    /**
     * Pdf Name of resource name
     */
    private PdfName nameKey;

    // Index of this xobject
    private int index;

    /**
     * Constructor xform stream
     * @param name name of the object
     * @param subtype any of image, form, or postscript type
     * @param nameKey resource name of the object
     * @param filterChain list of filters applied to this stream
     */
    public XObjectStream(String name, PdfName subtype, PdfName nameKey, CompressionFilter[] filterChain) {
        super(PdfStream.XOBJECT, filterChain);
        debugContext.entry();
        // Fields are assigned before the dictionary is filled, because the Name entry reads
        // nameKey through getNameKey() and the debug log calls toString(), which caches its first
        // result.
        this.name = name;
        this.subtype = subtype;
        this.nameKey = nameKey;

        // Set up the dictionary
        m_dictionary.add(PdfName.NAMEKEY, getNameKey());
        m_dictionary.add(PdfName.TYPE, PdfName.XOBJECT);
        m_dictionary.add(PdfName.SUBTYPE, subtype);

        // toString() runs only at debug level 9, and only after name and subtype are set, so the
        // cached string holds the final values.
        if (debugContext.isEnabled(9)) {
            debugContext.log(9, toString());
        }
        debugContext.exit();
    }

    /** Getter for property Name.
     * @return Value of property Name.
     *
     */
    public String getName() {
        return name;
    }

    public PdfName getNameKey() {
        return nameKey;
    }

    /** Getter for property Subtype.
     * @return Value of property Subtype.
     *
     */
    public PdfName getSubtype() {
        return subtype;
    }

    
    /**
     * 	Return true if stream is an image.
     * @return boolean true if stream is an image
     *
     */
    public final boolean isImage() {
        // subtype must be non-null or this throws NullPointerException; a match means compareTo
        // returns 0, not reference identity.
        return subtype.compareTo(imageType) == 0;
    }

    /**
     * 	Return true if stream is form
     * @return boolean true if stream is form
     *
     */
    public final boolean isForm() {
        return subtype.compareTo(formType) == 0;
    }

    /**
     * 	Return true if stream is postscript.
     * @return boolean true if stream is postscript
     *
     */
    public final boolean isPostScript() {
        return subtype.compareTo(postScriptType) == 0;
    }

    /**
     * Built on the first toString() call and never cleared; name and subtype have no setters, so
     * the cached text stays current.
     */
    String cachedString = null;
    /** Convert the object to a string.
     * @return Name string
     *
     */
    public String toString() {
        if (cachedString==null) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("Subtype=");
            stringBuffer.append(subtype.toString());
            stringBuffer.append(" Name=");
            stringBuffer.append(name);
            cachedString = stringBuffer.toString();
        }
        return cachedString;
    }

    /**
     * Returns the index of this xobject.
     *
     * @return int index of this object
     */
    public int getIndex() {
        // Stays 0 until setIndex is called.
        return index;
    }
    /**
     * Specifies the index of this xobject.
     *
     * @param value index of this object
     */
    public void setIndex(int value) {
        index = value;
    }

}
