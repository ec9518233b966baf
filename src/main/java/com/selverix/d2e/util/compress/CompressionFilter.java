package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.DataCompressionParm;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * One encoding applied to a block of data: its method and parameters. The decoders extend it.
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
	 * Reads the first image of data with the ImageIO reader of the format, or throws an
	 * IOException if there is none.
	 */
	static BufferedImage readImage(String format, byte[] data) throws IOException {
		Iterator readers = ImageIO.getImageReadersByFormatName(format);
		if (!readers.hasNext())
			throw new IOException("No " + format + " reader");
		ImageReader reader = (ImageReader) readers.next();
		ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
		try {
			reader.setInput(iis);
			return reader.read(0);
		} finally {
			reader.dispose();
			iis.close();
		}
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
