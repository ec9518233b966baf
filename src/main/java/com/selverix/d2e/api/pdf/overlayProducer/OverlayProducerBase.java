package com.selverix.d2e.api.pdf.overlayProducer;

import com.selverix.d2e.api.pdf.PageBehaviors;
import com.selverix.d2e.api.pdf.PageFilters;
import com.selverix.d2e.api.pdf.PdfEventListener;
import com.selverix.d2e.api.pdf.PdfInfo;
import com.selverix.d2e.transform.component.pdf.driver.reader.PageOverlayWriter;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;

/**
 * This class contains the common fields and behaviors for processing overlay producers.
 * All overlay producers should be derived from this class. All overlay producers may
 * be assigned a page filter to indicate the ranges of pages to which to apply the overlay.
 */
public abstract class OverlayProducerBase {
    /** the registered event listener */
    PdfEventListener m_listener = null;
    /** internal operations done to the page */
    private PageOverlayWriter m_pageHandler = null;
    /** user data can be stored centrally */
    private Object m_userData = null;

    /**
     * this is a raster overlay type.
     */
    public static int RASTER = 1;

    /**
     * this is a text overlay type.
     */
    public static int TEXT = 2;

    /**
     * an image overlay type.
     */
    public static int IMAGE = 3;

    /**
     * a bookmark overlay type.
     */
    public static int BOOKMARK = 4;


    /** default constructor for the sub-classes */
    public OverlayProducerBase() {
    }

    /** additional data fields for the user's usage only. */
    public Object getUserData() {
        return m_userData;
    }

    public void setUserData(Object userData) {
        // This class stores the object but never reads it.
        m_userData = userData;
    }

    /** this is the type of overlay operation to be done. */
    public abstract int getOverlayType();

    /** the ID of this overlay */
    int m_id;

    /** set the ID of this operation */
    public void setId(int id) {
        // Stored as given; uniqueness is not enforced and the default is 0.
        m_id = id;
    }

    /** get the ID of this operation */
    public int getId() {
        return m_id;
    }

    /** filter deciding the pages to which the overlay applies. */
    PageFilters.PageNumberFilter m_filter = null;
    /**
     * the caller has the ability to change the page that has been read in.
     */
    PageBehaviors.PageBehavior m_behavior = null;

    /**
     * determine if the overlay is to be applied.
     * <p>
     * @param rc the record count from the overall reporter.
     * @param pc the page count for this overlay.
     * @return true if the overlay applies (always when no filter is set).
     */
    public boolean isApplicable (int rc, int pc) {
        // With no filter the overlay applies to every page; the record and page counts are passed
        // to the filter unchanged.
        if (m_filter != null)
            return m_filter.isInRange(rc,pc);
        return true;
    }

    /**
     * the defined page filter decides when this overlay is presented.
     */
    public void setPageFilter (PageFilters.PageNumberFilter pageFilter) {
        // Passing null clears the filter, so the overlay applies to all pages again.
        m_filter = pageFilter;
    }

    /**
     * register a listener with this producer.
     * @param listener the listener to receive the event.
     */
    public void registerEventListener(PdfEventListener listener) {
        // Only one listener is held; registering replaces the previous one.
        m_listener = listener;
    }

    /**
     * Remove the event listener from this producer.
     */
    public void removeEventListener() {
        m_listener = null;
    }

    /**
     * generate an event, passing it to the registered listener if any.
     * <p>
     * @param info provide all of the details intended to be seen by the producer.
     * @return the listener's result, or true when no listener is registered.
     */
    public boolean processEvent(PdfInfo info) {
        boolean render = true;
        // Without a listener the overlay is always rendered; otherwise the listener's result
        // decides.
        if (m_listener != null)
            render = m_listener.handleEvent(info,this);
        return render;
    }

    /** set an internal operation handler */
    public void setPageHandler(PageOverlayWriter page) {
        // Only one handler is held; a later call replaces it, and null disables processOverlay.
        m_pageHandler = page;
    }

    /** whether an event listener is registered */
    public boolean hasEventListener() {
        return m_listener != null;
    }

    /**
     * hand this overlay to the page handler, if one is set.
     * <p>
     * @throws Exception if the operation fails
     */
    public void processOverlay () throws Exception {
        // Without a page handler this does nothing and raises no error.
        if (m_pageHandler != null) {
            m_pageHandler.addOverlay(this);
        }
    }

    /** produce an overlay. */
    public abstract Object produceOverlay();

    /** whether a page behavior is set */
    public boolean hasPageBehavior() {
        return m_behavior != null;
    }

    /**
     * apply the page behavior to the record and carry its resources over
     * to the changed record.
     * <p>
     * @param rec the record to update.
     * @return the changed record
     * @exception IOException The operation failed.
     * @exception PdfParseException The operation failed while parsing.
     */
    public PageOverlayWriter processBehavior (PageOverlayWriter rec) throws IOException, PdfParseException {
        // Requires a behavior: check hasPageBehavior first, since a null behavior throws
        // NullPointerException here. The changed record then takes over the original record's
        // resources.
        PageOverlayWriter pRec = m_behavior.performChange (rec);
        // copy across the current resources with the new behaviors.
        pRec.setResources(rec.getResources());
        return pRec;
    }

    /** set the behaviors to apply to the record */
    public void setPageBehavior (PageBehaviors.PageBehavior behavior) {
        m_behavior = behavior;
    }
}
