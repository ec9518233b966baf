package com.selverix.d2e.api.pdf.overlayProducer;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.util.image.ImageDecoder;
import com.selverix.d2e.util.image.ImageSource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Manages the addition of any form of image to a PDF document.
 */
public class ImageProducer extends GraphicOverlayProducer {

    /** The image to use. */
    ImageSource m_image = null;

    /**
     * Create an image overlay producer using the specified filename.
     * @param filename the file to load.
     */
    public ImageProducer(String filename) throws IOException {
        // Set before loading, so the dpi is 200 even when decoding fails.
        super.setDpi(200);
        try (FileInputStream fin = new FileInputStream(filename)) {
            BufferedInputStream bin = new BufferedInputStream(fin);
            ImageDecoder decoder = ImageDecoder.detect(bin);
            // An unrecognised format throws nothing and leaves the image null, so produceOverlay
            // returns null.
            if (decoder != null) {
                // reset rewinds to the last mark, so the decoder reads the bytes detect consumed;
                // BufferedInputStream throws IOException if no mark was set.
                bin.reset();
                decoder.read(bin);
                m_image = decoder.getImage();
            }
        } catch(SelverixIOException e) {
            // Only the details text of the original exception is carried over.
            throw new IOException(e.getDetails());
        }
    }

    /**
     * Get this producer's overlay type.
     * @return the IMAGE type.
     */
    public int getOverlayType() {
        return OverlayProducerBase.IMAGE;
    }

    /**
     * Produce the loaded image, or null if the file could not be decoded.
     */
    public Object produceOverlay() {
        return m_image;
    }

}
