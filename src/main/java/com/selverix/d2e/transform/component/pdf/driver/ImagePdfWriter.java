package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.driver.reader.ResourceNamer;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.image.ImageDecoder;
import com.selverix.d2e.util.image.RawImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Writes a PDF file with a specified list of images per page
 * <p>
 * This class can be used to write a new PDF where each page is build from an
 * image
 * <p>
 * The images will be drawn filling the complete page from point 0,0. The media
 * size of the page will be the size of the image in points.
 * 
 * 
 */
public class ImagePdfWriter {
	/**
	 * The underlying PdfFileReader that is used to create the actual PDF file
	 */
	PdfFileReader reader;
	/**
	 * Raw image type with 8 bits per component
	 * 
	 */
	public final static int TYPE_RAW = 1;
	/**
	 * Image counter for correct resource naming
	 */
	private int imageCount = 0;

	/**
	 * Constructor
	 * 
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public ImagePdfWriter() throws IOException, PdfParseException {
		reader = new PdfFileReader();
	}

	/**
	 * Add an image as a page to the PDF. Besides the image types detected from
	 * the data, raw images described by the constant TYPE_RAW are supported
	 * 
	 * @param imgbytes
	 *            Bytes of the image including the headers
	 * @param type
	 *            The type of the image
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public void addImage(byte[] imgbytes, int type) throws IOException, PdfParseException {
		int width = 0, height = 0;
		int bpc = 0;
		ImageDecoder img;

		ByteArrayInputStream bin = new ByteArrayInputStream(imgbytes);
		switch (type) {
		case TYPE_RAW:
			img = new RawImageDecoder();
			// Raw images are always treated as 8 bits per component.
			bpc = 8;
			break;
		default:
			img = ImageDecoder.detect(bin);
			// Data that no decoder recognises is rejected before anything is added to the
			// document.
			if (img == null)
				throw new IOException("Unknown image type " + type);
			bpc = img.getBitsPerComponent();
		}
		try {
			// SelverixIOException is rewrapped so callers only see IOException, and only its message
			// is kept.
			img.read(bin);
		} catch (SelverixIOException ioe) {
			throw new IOException(ioe.getMessage());
		}
		width = img.getWidth();
		height = img.getHeight();

		PdfDictionary xobjects = new PdfDictionary();
		IndirectReference image;
		if (img instanceof RawImageDecoder) {
			PdfDictionary dict = new PdfDictionary();
			PdfStream stream = new PdfStream(null, dict, null);
			// JPEG data is embedded unchanged, headers included.
			stream.append(imgbytes);
			dict.add(PdfName.WIDTH, new PdfInteger(width));
			dict.add(PdfName.HEIGHT, new PdfInteger(height));
			dict.add(PdfName.BITSPERCOMPONENT, new PdfInteger(bpc));
			dict.add(PdfName.TYPE, PdfName.XOBJECT);
			dict.add(PdfName.SUBTYPE, PdfName.IMAGE);
			dict.add(PdfName.FILTER, new PdfArray(PdfName.DCTDECODEFILTER));
			// map the decoder's color space code to the PDF color space
			switch (img.getColorSpace()) {
			// Codes other than these three add no /ColorSpace entry.
			case 2:
				dict.add(PdfName.COLORSPACE, PdfName.DEVICERGB);
				break;
			case 5:
				dict.add(PdfName.COLORSPACE, PdfName.DEVICEGRAY);
				break;
			case 4:
				dict.add(PdfName.COLORSPACE, PdfName.DEVICECMYK);
			}
			// Registers the stream as an indirect object, and the returned entry provides its
			// reference.
			image = reader.getReusedObjectEntry(stream).toReference();
		} else {
			// Any other image is embedded as its decoder gives it (samples, filters, colour space,
			// palette or black-and-white decode), as overlay images are.
			image = new IndirectReference(new ResourceNamer(reader).getObjectNumber(img.getImage()));
		}

		// Names run Im0, Im1 and so on across all pages added through this writer, so every image
		// gets a distinct resource name.
		PdfName imageName = new PdfName("Im" + imageCount);
		++imageCount;
		xobjects.add(imageName, image);

		PdfDictionary resources = new PdfDictionary();
		resources.add(PdfName.XOBJECT, xobjects);

		PdfDictionary pagedict = new PdfDictionary();
		// The page is exactly image-sized, at one point per pixel. An 800x600 image gives MediaBox
		// [0 0 800 600].
		PdfArray mediaBox = new PdfArray();
		mediaBox.add(new PdfInteger(0));
		mediaBox.add(new PdfInteger(0));
		mediaBox.add(new PdfInteger(width));
		mediaBox.add(new PdfInteger(height));
		pagedict.add(PdfName.MEDIABOX, mediaBox);
		pagedict.add(PdfName.TYPE, PdfName.PAGE);
		pagedict.add(PdfName.RESOURCES, resources);
		PdfStream contents = new PdfStream();
		// An image is drawn into the unit square, so the matrix [width 0 0 height 0 0] scales it
		// to fill the page. Save and restore keep that scaling local to the image.
		contents.append(ContentOperator.SAVE_STATE);
		contents.append(width);
		contents.append(0);
		contents.append(0);
		contents.append(height);
		contents.append(0);
		contents.append(0);
		contents.append(ContentOperator.CONCAT_MATRIX);
		contents.append(imageName);
		contents.append(ContentOperator.DO_XOBJECT);
		contents.append(ContentOperator.RESTORE_STATE);

		XrefEntry iref = reader.getReusedObjectEntry(contents);

		pagedict.add(PdfName.CONTENTS, new PdfArray(iref.toReference()));
		reader.appendPage(pagedict);
	}

	/**
	 * Add an image file as a page to the PDF
	 * 
	 * @param filename
	 *            The file name of the image
	 * @param type
	 *            The type of the image
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public void addImageFile(String filename, int type) throws IOException, PdfParseException {
		File imgFile = new File(filename);
		FileInputStream in = new FileInputStream(imgFile);
		// The whole file is read into one buffer sized by its length.
		byte[] buf = new byte[(int) imgFile.length()];
		in.read(buf);
		in.close();
		addImage(buf, type);
	}

	/**
	 * Get the underlying PDF file reader
	 * 
	 * @return The PDF file reader
	 */
	public PdfFileReader getReader() {
		return reader;
	}

	/**
	 * Return the count of pages in the PDF file
	 * 
	 * @return The pages count
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public int getPageCount() throws IOException, PdfParseException {
		return reader.getPageCount();
	}

	/**
	 * Save the PDF file to the given path
	 * 
	 * @param path
	 *            The output file
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public void saveTo(String path) throws IOException, PdfParseException {
		reader.writeTo(path);
	}
}
