package com.selverix.d2e.api.pdf.overlayProducer;

/**
 * Produce a text-based overlay for the PDF document.
 */
public class TextProducer extends GraphicOverlayProducer {

    /**
     * These are the PDF font names to use.
     */
    public static final String TIMES_ROMAN      = "Times-Roman";
    /**
     * These are standard PDF base font names that viewers provide without embedding; the
     * constructor does not check that fontName is one of them.
     */
    public static final String TIMES_ITALIC     = "Times-Italic";
    public static final String TIMES_BOLD       = "Times-Bold";
    public static final String TIMES_BOLDITALIC = "Times-BoldItalic";
    public static final String HELVETICA        = "Helvetica";
    public static final String HELVETICA_OBLIQUE= "Helvetica-Oblique";
    public static final String HELVETICA_BOLD   = "Helvetica-Bold";
    public static final String HELVETICA_BOLDOBLIQUE="Helvetica-BoldOblique";
    public static final String COURIER          = "Courier";

    /** PDF font to use. */
    String m_fontName;
    /** text of overlay. */
    String m_text = "";
    /** Default font size */
    int    m_fontSize = 10;

    /**
     * Construct a text producer.
     */
    public TextProducer(String fontName) {
        // Stored unchecked; any string, or null, is accepted.
        m_fontName = fontName;
    }

    /**
     * Set the fixed text content.
     */
    public void setText(String text) {
        // Defaults to empty, so produceOverlay returns an empty string until this is called.
        m_text = text;
    }

    /**
     * Get the font to use.
     */
    public String getFontName() {
        return m_fontName;
    }

    /**
     * Get this producer's overlay type.
     * @return the TEXT type.
     */
    public int getOverlayType() {
        return OverlayProducerBase.TEXT;
    }

    /**
     * Produce the text of the overlay.
     */
    public Object produceOverlay() {
        return m_text;
    }
    
    /**
     * Set font size in points.
     */
    public void setFontSize(int size) {
        // Stored without range checks; the default is 10 points.
        m_fontSize = size;
    }
    
    /**
     * Font size in points.
     */
    public int getFontSize() {
        return m_fontSize;
    }
}
