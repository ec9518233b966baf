package com.selverix.d2e.api.pdf.overlayProducer;

import com.selverix.d2e.api.barcode.BaseBarcode;

/**
 * The superclass of all barcode producers.
 */
public class BarcodeProducer extends GraphicOverlayProducer {
    /** the barcode to render. */
    BaseBarcode m_barCode;
    /** the data */
    String m_data = null;
    /** barcodes can be rotated */
    int rotation = 0;

    /**
     * create a new barcode producer.
     * @param barcode the barcode to use.
     */
    public BarcodeProducer(BaseBarcode barcode) {
        // The barcode is kept as given; width and height setters call through to this same object
        // rather than keeping values here.
        m_barCode = barcode;
    }

    /**
     * retrieve the barcode.
     * @return the barcode in use.
     */
    public BaseBarcode getBarcode() {
        return m_barCode;
    }

    /**
     * returns a RASTER overlay format.
     * @return the OverlayProducerBase.RASTER constant.
     */
    public int getOverlayType() {
        // Matches the barcode raster that produceOverlay returns.
        return OverlayProducerBase.RASTER;
    }

    /**
     * return the barcode dpi.
     * @return dpi
     */
    public int getDpi() {
        // Overrides the inherited dpi, so this returns the barcode's own dpi and any value passed
        // to setDpi is not what this reports.
        return m_barCode.getDpi();
    }

    /**
     * produce an overlay.
     * @return the raster to place into the PDF stream, or null when no data is set.
     */
    public Object produceOverlay() {
        // nothing to draw without data.
        if (m_data == null)
            return null;
        // render the data as an upright barcode raster; the page matrix turns it by m_rotation.
        return m_barCode.getRaster(0, m_data);
    }

    /** set the barcode width */
    public void setWidth(int width) {
        // Forwarded to the barcode; this producer stores no width or height of its own.
        m_barCode.setWidth(width);
    }

    /** set the barcode height */
    public void setHeight (int height) {
        m_barCode.setHeight(height);
    }

    /**
     * Set data to show in the barcode.
     * @param data the data to present.
     */
    public void setData(String data) {
        // Leaving the data null makes produceOverlay return null instead of a raster.
        m_data = data;
    }
}
