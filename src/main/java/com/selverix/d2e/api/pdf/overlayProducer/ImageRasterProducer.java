package com.selverix.d2e.api.pdf.overlayProducer;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.util.image.ImageDecoder;
import com.selverix.d2e.util.image.ImageSource;
import com.selverix.d2e.util.raster.Raster;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Manages the addition of any form of image to a PDF document as an image
 * raster defined at 300 dpi.
 */
public class ImageRasterProducer extends GraphicOverlayProducer {

    /** The image to use. */
    Raster m_raster = null;

    /**
     * Create an image overlay producer using the specified filename.
     * @param filename the file to load.
     */
    public ImageRasterProducer(String filename) throws IOException {
        try (FileInputStream fin = new FileInputStream(filename)) {
            // Matches the 300 dpi raster definition in the class description.
            super.setDpi(300);
            BufferedInputStream bin = new BufferedInputStream(fin);
            ImageDecoder decoder = ImageDecoder.detect(bin);
            // An undetected format leaves the raster null without an exception.
            if (decoder != null) {
                // Rewinds to the last mark so the decoder sees the bytes detect read;
                // BufferedInputStream throws IOException without a mark.
                bin.reset();
                decoder.read(bin);
                ImageSource image = decoder.getImage();
                // Converted once at load, so every produceOverlay call returns the same raster.
                m_raster = image.toRaster();
            }
        } catch(SelverixIOException e) {
            // Only the details text of the original exception is kept.
            throw new IOException(e.getDetails());
        }
    }

    /**
     * Get this producer's overlay type.
     * @return the RASTER type.
     */
    public int getOverlayType() {
        return OverlayProducerBase.RASTER;
    }

    /**
     * Produce the loaded raster, or null if the file could not be decoded.
     */
    public Object produceOverlay() {
        return m_raster;
    }

}
