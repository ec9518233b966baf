package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.DataCompressionParm;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * One encoding applied to a block of data: its method and parameters. FlateFilter extends it for
 * its parameters; the decoders share its helpers.
 */
public class CompressionFilter {
	private CompressionType m_type;
	private DataCompressionParm m_parm;

	public CompressionFilter(CompressionType type) {
		m_type = type;
	}

	public CompressionType getCompressionType() {
		return m_type;
	}

	public DataCompressionParm getParm() {
		return m_parm;
	}

	public void setParm(DataCompressionParm parm) {
		m_parm = parm;
	}

	/**
	 * Writes the undecoded input to out, so that the data still matches its filter list, and
	 * returns the exception for the caller to throw.
	 */
	static IOException keepInput(byte[] encoded, OutputStream out, String message) throws IOException {
		out.write(encoded);
		return new IOException(message);
	}

	/**
	 * @return the ImageIO reader of the format with data as its input; the caller disposes of it
	 * @throws IOException if there is no reader for the format
	 */
	static ImageReader getReader(String format, byte[] data) throws IOException {
		Iterator readers = ImageIO.getImageReadersByFormatName(format);
		if (!readers.hasNext())
			throw new IOException("No " + format + " reader");
		ImageReader reader = (ImageReader) readers.next();
		reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
		return reader;
	}

	/** Reads the first image of data with the ImageIO reader of the format. */
	static BufferedImage readImage(String format, byte[] data) throws IOException {
		ImageReader reader = getReader(format, data);
		try {
			return reader.read(0);
		} finally {
			reader.dispose();
		}
	}

	/**
	 * @return the samples of the raster interleaved, rows top to bottom, one byte each, or two
	 *         bytes (high byte first) for more than 8 bits
	 */
	static byte[] toSamples(Raster raster) {
		int width = raster.getWidth();
		int bands = raster.getNumBands();
		boolean wide = raster.getSampleModel().getSampleSize(0) > 8;
		ByteArrayOutputStream result = new ByteArrayOutputStream(width * raster.getHeight() * bands * (wide ? 2 : 1));
		int[] row = new int[width * bands];
		for (int y = 0; y < raster.getHeight(); y++) {
			raster.getPixels(raster.getMinX(), raster.getMinY() + y, width, 1, row);
			for (int i = 0; i < row.length; i++) {
				if (wide)
					result.write(row[i] >> 8);
				result.write(row[i]);
			}
		}
		return result.toByteArray();
	}

	/**
	 * @return the rows of a bitonal image, top to bottom, each padded to a whole byte, with 0
	 *         bits for black and 1 bits for white
	 */
	static byte[] toBitonalRows(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int bytesPerRow = (width + 7) / 8;
		byte[] result = new byte[bytesPerRow * height];
		Raster raster = image.getRaster();
		// the sample that stands for white
		int white = (image.getColorModel().getRGB(0) & 0xFFFFFF) != 0 ? 0 : 1;
		int[] samples = new int[width];
		for (int y = 0; y < height; y++) {
			raster.getSamples(0, y, width, 1, 0, samples);
			for (int x = 0; x < width; x++) {
				if (samples[x] == white)
					result[y * bytesPerRow + (x >> 3)] |= 0x80 >> (x & 7);
			}
		}
		return result;
	}
}
