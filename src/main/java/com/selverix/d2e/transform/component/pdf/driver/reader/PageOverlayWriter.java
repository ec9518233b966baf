/*
 * Draws overlays onto one page object taken from a PdfFileReader. Rasters become inline image
 * masks, images are drawn as named XObjects, text is drawn with a registered font, and bookmarks
 * become outline entries that point at this page. Drawing operators all go into one new content
 * stream, which ensureContentStream creates on first use and places first in the page's Contents,
 * so it is painted beneath the existing content. Changed objects are marked dirty and stored back
 * into the reader. A ResourceNamer must be set before image or text overlays; flushContent then
 * compresses the stream, or discardContent empties it.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.api.pdf.overlayProducer.BookmarkProducer;
import com.selverix.d2e.api.pdf.overlayProducer.GraphicOverlayProducer;
import com.selverix.d2e.api.pdf.overlayProducer.ImageProducer;
import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;
import com.selverix.d2e.api.pdf.overlayProducer.TextProducer;
import com.selverix.d2e.transform.component.pdf.common.CompressionFilter;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfBoolean;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.XrefEntry;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.compress.ImageCompressor;
import com.selverix.d2e.util.compress.parm.FlateCompressionParm;
import com.selverix.d2e.util.image.ImageSource;
import com.selverix.d2e.util.raster.Raster;

import java.awt.Color;
import java.io.IOException;

/**
* Adds raster, image, text and bookmark overlays to a page of a PDF file.
*/
public class PageOverlayWriter 
{
    /**
     * Supplies the page, referenced objects and the bookmark root, and receives every dirty and
     * parsed mark.
     */
    PdfFileReader reader;

    /**
     * The page's own object number, used for bookmark destinations and for marking the page
     * dictionary.
     */
    int objectNumber;

    /**
     * Loaded once in the constructor; ensureContentStream and addResource edit this same object in
     * place.
     */
    PdfDictionary dictionary;

    // content stream that overlays are written to, and its object number.
    PdfStream contents = null;
    /**
     * Meaningful only after ensureContentStream has created contents.
     */
    int contentsObjectNumber;

    // resources are managed by the namer object.
    ResourceNamer resources = null;

    public PageOverlayWriter(PdfFileReader reader, int objectNumber) 
    throws IOException, PdfParseException {
    	
        this.objectNumber = objectNumber;

        // The cast expects a dictionary, so any other object type throws ClassCastException.
        dictionary = (PdfDictionary)reader.getObjectData(objectNumber);

        this.reader = reader;
    }

    public void addOverlay(OverlayProducerBase producer) 
    throws IOException, PdfParseException {
    	
        // An overlay type that matches none of the branches adds nothing.
        int overlayType = producer.getOverlayType();

        if (overlayType == OverlayProducerBase.RASTER) {
        	
            addRasterOverlay((GraphicOverlayProducer)producer);
        } 
        else if (overlayType == OverlayProducerBase.IMAGE) {
        	
            addImageOverlay((GraphicOverlayProducer)producer);
        } 
        else if (overlayType == OverlayProducerBase.TEXT) {
        	
            addTextOverlay((GraphicOverlayProducer)producer);
        } 
        else if (overlayType == OverlayProducerBase.BOOKMARK) {
        	
            PdfDictionary bookmark = new PdfDictionary();
            String text = (String)((BookmarkProducer)producer).produceOverlay();
            bookmark.add(PdfName.TITLE, new PdfString(text));

            // Destination - this page, /XYZ with null left and top
            PdfArray dest = new PdfArray();
            dest.add(new IndirectReference(objectNumber));
            dest.add(PdfName.XYZ);
            dest.add(PdfNull.NULL);
            dest.add(PdfNull.NULL);
            // In an /XYZ destination the last value is the zoom, and 0 keeps the viewer's current
            // zoom.
            dest.add(PdfInteger.ZERO);

            // add top level bookmark
            bookmark.add(PdfName.DEST, dest);
            reader.getBookmarkRoot().addChild(bookmark);
        }
    }

    private final void addRasterOverlay( GraphicOverlayProducer producer )
    throws IOException, PdfParseException 
    {
        Raster raster = (Raster)producer.produceOverlay();
        if (raster == null) return; 

        int x = producer.getX();
        int y = producer.getY();
        int rotation = producer.getRotation();

        // Pixel sizes become points at 72 per inch: 300 pixels at 300 dpi are 72 points, one inch.
        int dpi = producer.getDpi();

        // The rotation is given in degrees and converted to radians for Math.cos and Math.sin.
        double cos = Math.cos(rotation*Math.PI/180);
        double sin = Math.sin(rotation*Math.PI/180);

        double widthInPoints = raster.getWidth()*72.0/dpi;
        double heightInPoints = raster.getHeight()*72.0/dpi;

        // An image is drawn into the unit square, so this matrix scales and rotates it about (x,
        // y): rotation 0 gives [w 0 0 h x y] and rotation 90 gives [0 w -h 0 x y].
        double[] matrix = new double[] { 
                widthInPoints*cos, widthInPoints*sin,
                -heightInPoints*sin, heightInPoints*cos,
                x, y };

        // Creates contents if needed; it is null until the first overlay.
        ensureContentStream();

        // The save/restore pair stops this transform from affecting the page content drawn after
        // this stream.
        contents.append(ContentOperator.SAVE_STATE);

        for (int i=0;i<6;i++) 
        {
            contents.append(matrix[i]);
        }

        contents.append(ContentOperator.CONCAT_MATRIX);

        // the raster is written as an in-line image mask.
        contents.append(ContentOperator.BEGIN_INLINE_IMAGE);
        contents.append(PdfName.W);
        contents.append
        (/* print width*/
                raster.getWidth());
        contents.append(PdfName.H);
        contents.append
        (/* print height*/
                raster.getHeight());
        contents.append(PdfName.IMAGEMASK);
        // An image mask is a one-bit stencil painted in the current fill colour.
        contents.append(PdfBoolean.TRUE_BYTES);
        contents.append(PdfObject.SPACE);
        contents.append(ContentOperator.INLINE_IMAGE_DATA);
        contents.append(raster.getData(Raster.DATA_FORMAT));
        // The newline separates the image data from the end-image operator that follows.
        contents.append(new byte[]{(byte)'\n'});
        contents.append(ContentOperator.END_INLINE_IMAGE);
        contents.append(ContentOperator.RESTORE_STATE);
        contents.append(PdfObject.SPACE);

        // Stores the updated stream in the reader after each raster.
        reader.markObjectParsed(contentsObjectNumber, contents);
    }

    private final void addImageOverlay( GraphicOverlayProducer producer )
    throws IOException, PdfParseException 
    {
        ImageProducer producer2 = (ImageProducer)producer; 
        ImageSource image = (ImageSource)producer2.produceOverlay();
        if (image == null) return; 

        int x = producer2.getX();
        int y = producer2.getY();
        int rotation = producer2.getRotation();
        int dpi = producer2.getDpi();

        // Checked before ensureContentStream, so a missing namer leaves the page and its Contents
        // unchanged.
        if (resources == null) {
            throw new PdfParseException("Please assign a resource handler before showing images.");
        }

        // A dpi of zero or less falls back to 72, making one pixel one point.
        if (dpi <= 0) dpi = 72;

        double cos = Math.cos(rotation*Math.PI/180);
        double sin = Math.sin(rotation*Math.PI/180);

        double widthInPoints = image.getWidth()*72.0/dpi;
        double heightInPoints = image.getHeight()*72.0/dpi;

        double[] matrix = new double[] { 
                widthInPoints*cos, widthInPoints*sin,
                -heightInPoints*sin, heightInPoints*cos,
                x, y };

        // The registered name is used both by the Do operator below and as the key of the XObject
        // resource entry.
        PdfName name = resources.registerImage(image);

        ensureContentStream();

        contents.append(ContentOperator.SAVE_STATE);

        for (int i=0;i<6;i++) {
            contents.append(matrix[i]);
        }

        contents.append(ContentOperator.CONCAT_MATRIX);

        contents.append(name);
        contents.append(PdfObject.SPACE);
        contents.append(ContentOperator.DO_XOBJECT);

        contents.append(ContentOperator.RESTORE_STATE);
        contents.append(PdfObject.SPACE);

        reader.markObjectParsed(contentsObjectNumber, contents);

        // Lists the image under the page's XObject resources so the name used in the stream
        // resolves.
        addResource(PdfName.XOBJECT, name, resources.getObjectNumber(image));
    }

    private final void addTextOverlay( GraphicOverlayProducer producer )
    throws IOException, PdfParseException 
    {
        TextProducer producer2 = (TextProducer)producer; 

        String text = (String)producer2.produceOverlay();
        if (text == null) return; 

        int x = producer2.getX();
        int y = producer2.getY();
        int rotation = producer2.getRotation();

        Color color = producer2.getColor();

        double cos = Math.cos(rotation*Math.PI/180);
        double sin = Math.sin(rotation*Math.PI/180);

        // The text matrix only rotates and places the text at (x, y); the size comes from the font
        // size set below.
        double[] matrix = new double[] { 
                cos, sin,
                -sin, cos,
                x, y };

        ensureContentStream();

        contents.append(ContentOperator.SAVE_STATE);

        // AWT colour components from 0 to 255 become the 0..1 values the fill operator expects:
        // (255, 128, 0) gives 1.0, about 0.502, and 0.0.
        contents.append(color.getRed() / 255.0);
        contents.append(color.getGreen() / 255.0);
        contents.append(color.getBlue() / 255.0);
        contents.append(ContentOperator.SET_RGB_FILL);

        contents.append(ContentOperator.BEGIN_TEXT);

        for (int i=0;i<6;i++) {
            contents.append(matrix[i]);
        }

        contents.append(ContentOperator.SET_TEXT_MATRIX);

        PdfName name = resources.registerFont(producer2.getFontName());

        contents.append(name);
        contents.append(producer2.getFontSize());
        contents.append(ContentOperator.SET_FONT);

        contents.append(new PdfString(text));
        contents.append(ContentOperator.SHOW_TEXT);
        contents.append(ContentOperator.END_TEXT);

        contents.append(ContentOperator.RESTORE_STATE);

        // Lists the font under the page's Font resources so the name given to the font operator
        // resolves.
        addResource(PdfName.FONT, name, resources.getObjectNumber(producer2.getFontName()));
    }

    public void flushContent() 
    throws IOException
    {
        // If no overlay ever created a stream, there is nothing to compress or store.
        if (contents == null) return;        

        CompressionFilter filter = new CompressionFilter(ImageCompressor.FLATE_COMPRESSION,
                new FlateCompressionParm());

        contents.setFilters(new CompressionFilter[] { filter });
        // Compresses the stream with Flate, then stores it again so the reader holds the
        // compressed version.
        contents.applyFilters();

        reader.markObjectParsed(contentsObjectNumber, contents);
    }

    /** drops what was drawn, as no overlay asked for it; the page lists an empty stream. */
    public void discardContent()
    {
        if (contents != null) contents.reset();
    }

    ///////////////////////////////////////////////////////////
    // Helper methods... ensure that the contents stream is properly 
    // managed.
    private final void ensureContentStream()
    throws IOException, PdfParseException 
    {
        // Later overlays append to the same stream, so the page's Contents entry is changed only
        // once.
        if (contents != null) return;

        // Contents is an array, a reference or missing. The new stream always goes first, so its
        // drawing is painted before, and therefore beneath, the existing page content.
        PdfObject contentsObj = dictionary.get(PdfName.CONTENTS);
        IndirectReference oldRef = null;

        // Create the new content stream.
        contents = new PdfStream();
        // The reader assigns the new stream an xref entry; its reference and object number are
        // used below.
        XrefEntry xref = reader.getReusedObjectEntry(contents);

        // update the dictionary - if 'contents' is an array, insert
        // ours in the first array slot.  If it is a reference,
        // read it: an array gets ours in front, anything else is
        // put into a new array after ours.

        if (contentsObj instanceof PdfArray) {
            // add ours before the previous entries.
            ((PdfArray)contentsObj).add(0, xref.toReference());
        } 
        else if (contentsObj == null) {
            // a page without contents, such as a blank page, gets ours alone.
            dictionary.add(PdfName.CONTENTS, xref.toReference());
        }
        else {
            // might be array or stream.  Will have to read it to find out.
            int number = ((IndirectReference)contentsObj).getNumber();

            PdfObject obj = reader.getObjectData(number);
            if (obj instanceof PdfArray) {
                // A referenced array is a separate object, so it is marked and stored itself.
                reader.markObjectDirty(number);

                PdfArray array = (PdfArray)obj;
                array.add(0, xref.toReference());

                reader.markObjectParsed(number, array);
            }
            else {
                // create a array
                PdfArray array = new PdfArray();
                array.add(xref.toReference());
                array.add(new IndirectReference(number));
                dictionary.add(PdfName.CONTENTS, array);
            }
        }

        // Recorded before the marks below; the later draw methods use this number when storing
        // contents.
        contentsObjectNumber = xref.objectNumber;

        reader.markObjectDirty(contentsObjectNumber);
        reader.markObjectDirty(objectNumber);
        // The page dictionary is stored again in every branch, including the one where only a
        // referenced array changed.
        reader.markObjectParsed(objectNumber, dictionary);
    }

    /**
     * Finds the page's Resources, whether referenced, inline or inherited, then the category
     * subdictionary within it, creating that subdictionary if absent, and adds name as a reference
     * to objectNumber unless the name is already present.
     */
    private final void addResource(PdfName category, PdfName name, int objectNumber)
    throws IOException, PdfParseException 
    {
        // update the resources to include this item
        PdfObject obj = dictionary.get(PdfName.RESOURCES);

        PdfDictionary resources = null;
        PdfDictionary resourceDict = null;

        int resourceRef = 0;
        int dictRef = 0; 

        if (obj instanceof IndirectReference) {
            resourceRef = ((IndirectReference)obj).getNumber();

            // Referenced resources are a separate object, so they are marked here and stored again
            // below.
            resources = (PdfDictionary)reader.getObjectData(resourceRef);
            reader.markObjectDirty(resourceRef);
        } 
        else if (obj == null) {
            // A page without its own resources gets a copy of those it inherits.
            resources = reader.getResourceDictionary(dictionary);
        }
        else {
            // Inline resources belong to the page dictionary, which ensureContentStream has
            // already marked.
            resources = (PdfDictionary)obj;
        }

        // The category subdictionary may be a reference or inline; when it is missing, a new
        // inline one is created.
        if (resources.hasKey(category)) {
            obj = resources.get(category);
            if (obj instanceof IndirectReference) {
                dictRef = ((IndirectReference)obj).getNumber();

                resourceDict = (PdfDictionary)reader.getObjectData(dictRef);
                reader.markObjectDirty(dictRef);
            } 
            else {

                resourceDict = (PdfDictionary)obj;
            }
        }
        else {

            resourceDict = new PdfDictionary();
            resources.add(category, resourceDict);
        }

        // A name that is already present leaves everything as it was, so registering it again
        // stores nothing.
        if (!resourceDict.hasKey(name)) {

            resourceDict.add(name, new IndirectReference(objectNumber));

            // Only referenced objects need storing again; inline dictionaries live inside objects
            // that are already stored.
            if (dictRef != 0) reader.markObjectParsed(dictRef, resourceDict);
            if (resourceRef != 0) reader.markObjectParsed(resourceRef, resources);
        }
    }
    /////////////////////////////////////////////////////////////


    public void setResources(ResourceNamer resources) {
        // Must be called before any image or text overlay, since both register their names through
        // this namer.
        this.resources = resources;
    }

    public ResourceNamer getResources() {
        return resources;
    }

    public PdfFileReader getReader() {
        return reader;
    }

    public PdfDictionary getDictionary() {
        return dictionary;
    }
}
