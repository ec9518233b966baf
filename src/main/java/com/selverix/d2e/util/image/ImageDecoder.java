package com.selverix.d2e.util.image;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.util.color.ColorPalette;
import com.selverix.d2e.util.compress.CompressionFilter;
import com.selverix.d2e.util.compress.DataCompressor;
import com.selverix.d2e.util.compress.ImageCompressor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reads an image file with javax.imageio (PNG, GIF, BMP, TIFF, ...) into an ImageSource whose
 * samples are Flate-compressed. JPEG data is handed to RawImageDecoder, which keeps it as it is.
 */
public class ImageDecoder {
	ImageSource m_image;

	/**
	 * Find the decoder for the data and read it. The stream is marked and reset to where it was,
	 * so it must support mark.
	 * @return the decoder, or null if the format is not recognised.
	 */
	public static ImageDecoder detect(InputStream in) throws IOException {
		in.mark(Integer.MAX_VALUE);
		boolean jpeg = in.read() == 0xFF && in.read() == 0xD8;
		in.reset();
		ImageDecoder decoder = jpeg ? new RawImageDecoder() : new ImageDecoder();
		try {
			decoder.read(in);
		} catch (SelverixIOException e) {
			decoder = null;
		}
		in.reset();
		return decoder;
	}

	public void read(InputStream in) throws SelverixIOException {
		BufferedImage image;
		try {
			image = ImageIO.read(in);
		} catch (IOException e) {
			throw new SelverixIOException("Cannot read the image", e.getMessage());
		}
		if (image == null)
			throw new SelverixIOException("Unknown image format");

		ColorModel model = image.getColorModel();
		ImageSource source;
		java.awt.image.Raster samples;
		if (model instanceof IndexColorModel) {
			IndexColorModel palette = (IndexColorModel) model;
			int first = palette.getRGB(0) & 0xFFFFFF;
			if (palette.getMapSize() == 2 && (first ^ palette.getRGB(1) & 0xFFFFFF) == 0xFFFFFF
					&& (first == 0 || first == 0xFFFFFF)) {
				// black and white
				InvertibleImage bitonal = new InvertibleImage();
				bitonal.m_type = 0;
				bitonal.m_inverted = first == 0;
				source = bitonal;
			} else {
				IndexedImage indexed = new IndexedImage();
				indexed.m_type = 1;
				indexed.m_palette = new ColorPalette(palette);
				source = indexed;
			}
			source.m_bitsPerComponent = model.getPixelSize();
			samples = image.getRaster();
		} else {
			// drawn on white, so transparent parts come out white
			boolean gray = model.getColorSpace().getType() == ColorSpace.TYPE_GRAY;
			BufferedImage flat = new BufferedImage(image.getWidth(), image.getHeight(),
					gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = flat.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			source = new ImageSource();
			source.m_type = gray ? 5 : 2;
			source.m_bitsPerComponent = 8;
			samples = flat.getRaster();
		}
		source.m_width = image.getWidth();
		source.m_height = image.getHeight();
		source.m_image = image;
		source.m_rawData = pack(samples, source.m_bitsPerComponent);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataCompressor.compress(source.m_rawData, out, null, ImageCompressor.FLATE_COMPRESSION);
		} catch (IOException e) {
			throw new SelverixIOException("Cannot compress the image", e.getMessage());
		}
		source.m_compressedData = out.toByteArray();
		source.m_filters = new CompressionFilter[] { new CompressionFilter(ImageCompressor.FLATE_COMPRESSION) };
		m_image = source;
	}

	/** packs the samples of all bands, bits each, into rows padded to a whole byte */
	static byte[] pack(java.awt.image.Raster samples, int bits) {
		int bands = samples.getNumBands();
		int count = samples.getWidth() * bands;
		int rowBytes = (count * bits + 7) / 8;
		byte[] data = new byte[rowBytes * samples.getHeight()];
		for (int y = 0; y < samples.getHeight(); y++) {
			for (int i = 0; i < count; i++) {
				int bit = i * bits;
				data[y * rowBytes + bit / 8] |= samples.getSample(i / bands, y, i % bands) << (8 - bits - bit % 8);
			}
		}
		return data;
	}

	public ImageSource getImage() {
		return m_image;
	}

	public int getBitsPerComponent() {
		return m_image.getBitsPerComponent();
	}

	public int getWidth() {
		return m_image.getWidth();
	}

	public int getHeight() {
		return m_image.getHeight();
	}

	/** @return 2 RGB, 4 CMYK, 5 gray; 0 bitonal and 1 indexed have no device colour space */
	public int getColorSpace() {
		return m_image.getType();
	}
}
