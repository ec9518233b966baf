package com.selverix.d2e.api.pdf.overlayProducer;

/**
 * Creates and manages bookmarks.
 */
public class BookmarkProducer extends OverlayProducerBase {

    /** text to use */
    String m_text = "";

    /** create a text bookmark */
    public BookmarkProducer() {
    }

    /** 
     * get the overlay type.
     * @return OverlayProducerBase.BOOKMARK
     */
    public int getOverlayType() {
        return OverlayProducerBase.BOOKMARK;
    }

    /**
     * produce the bookmark text.
     * @return the bookmark text.
     */
    public Object produceOverlay() {
        // Empty until setText is called; whatever setText last received is returned, including
        // null.
        return m_text;
    }
    
    /**
     * set the bookmark text.
     * @param text the text to use.
     */
    public void setText(String text) {
        // Replaces any earlier text.
        m_text = text;
    }
}
