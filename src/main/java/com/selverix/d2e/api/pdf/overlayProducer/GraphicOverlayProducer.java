package com.selverix.d2e.api.pdf.overlayProducer;

import java.awt.Color;

/**
 * This class is the superclass of graphic overlays that have a location,
 * rotation, color and dpi.
 */
public abstract class GraphicOverlayProducer extends OverlayProducerBase {
    /** default location */
    int m_x = 0;
    /** default location */
    int m_y = 0;
    /** default no rotation */
    int m_rotation = 0;
    /** default dpi */
    int m_dpi = 72;
    /** BLACK */
    Color m_color = Color.BLACK;

    /**
     * set the location of the overlay.
     * @param x the X location.
     * @param y the Y location.
     */
    public void setLocation(int x, int y) {
        m_x = x;
        // Both coordinates are replaced, discarding any earlier offsets.
        m_y = y;
    }

    /**
     * set the rotation.
     * @param angle the rotation angle.
     */
    public void setRotation(int angle) {
        // Stored without range checks; the page matrix turns the overlay by it.
        m_rotation = angle;
    }

    /**
     * get the rotation angle.
     * @return the rotation angle.
     */
    public int getRotation() {
        return m_rotation;
    }

    /**
     * get the X reference point for the overlay.
     * @return the X location.
     */
    public int getX() {
        return m_x;
    }

    /**
     * get the Y reference point for the overlay.
     * @return the Y location.
     */
    public int getY() {
        return m_y;
    }

    /**
     * offset the overlay from its current location.
     * @param x the X location delta.
     * @param y the Y location delta.
     */
    public void offset(int x, int y) {
        // Relative and cumulative: location (10,20) followed by offset(5,-3) gives (15,17).
        m_x += x;
        m_y += y;
    }
    
    /**
     * set the overlay color.
     * @param color the color to use.
     */
    public void setColor(Color color) {
        // Stored as given, with no null check.
        m_color = color;
    }
    
    /**
     * get the overlay color.
     * @return the color used.
     */
    public Color getColor() {
        return m_color;
    }
    
    /**
     * set the dpi this overlay is defined in.
     * @param dpi the scaling DPI to use.
     */
    public void setDpi(int dpi) {
        // The default is 72; ImageProducer sets 200 and ImageRasterProducer sets 300 in their
        // constructors.
        m_dpi = dpi;
    }
    
    /**
     * get the relative DPI for the overlay.
     * @return the dpi of the overlay.
     */
    public int getDpi() {
        return m_dpi;
    }
}
