package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

/**
 * Class to represent a PDF annotation.
 * <p>
 * An annotation is represented in Pdf as a dictionary.
 * This class is initialized with a specified Subtype.
 * The dictionary is accessible through the methods inherited
 * from PdfDictionary.
 */
public class Annotation extends PdfDictionary {

    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.d");

    /**
     * The annotation flags.
     */
	int flags;

    /**
     * Set the flag value for this annotation.
     */
	public void setFlags(int newFlag) {
		// Only stored on this object; neither this setter nor the constructor puts the flags into
		// the dictionary.
		flags = newFlag;
	}

    /**
     * Get the flag value for this annotation.
	 * @return int value of annotation flag
     */
    public int getFlags() {
		return flags;
	}

    /**
     * Construct an annotation of given type.
	 * @param annotType subtype of the annotation
	 * @param rectangle position of the annotation
     */
    public Annotation(PdfName annotType, PdfRectangle rectangle) {

        // Subtype and Rect are the only entries added here; everything else goes through the
        // inherited PdfDictionary methods.
        super(PdfDictionary.ANNOT);
        debugContext.entry();

        add(PdfName.SUBTYPE, annotType);
        add(PdfName.RECT, rectangle);

        debugContext.exit();
    }

    /**
     * Return an empty string.
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        return stringBuffer.toString();
    }
}
