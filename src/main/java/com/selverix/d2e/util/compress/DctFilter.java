package com.selverix.d2e.util.compress;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DCTDecode through the JDK's JPEG reader: 8-bit samples, interleaved, rows top to bottom; gray
 * for one component, RGB for three, CMYK for four.
 */
public class DctFilter {

	/**
	 * Writes the decoded samples to out; data that the reader cannot decode is written unchanged
	 * and an IOException thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		byte[] samples;
		try {
			samples = decodeSamples(encoded);
		} catch (Exception e) {
			throw CompressionFilter.keepInput(encoded, out, "DCT data could not be decoded: " + e.getMessage());
		}
		out.write(samples);
	}

	private static byte[] decodeSamples(byte[] encoded) throws IOException {
		ImageReader reader = CompressionFilter.getReader("jpeg", encoded);
		try {
			Element tree = (Element) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
			int components = tree.getElementsByTagName("componentSpec").getLength();
			// four components: the JDK reads them only as a raster, without colour conversion
			if (components == 4)
				return cmykSamples(reader.readRaster(0, null), adobeTransform(tree));
			BufferedImage image = reader.read(0);
			if (components == 1)
				return CompressionFilter.toSamples(image.getRaster());
			int width = image.getWidth();
			int height = image.getHeight();
			byte[] result = new byte[width * height * 3];
			int[] rgb = new int[width];
			int i = 0;
			for (int y = 0; y < height; y++) {
				image.getRGB(0, y, width, 1, rgb, 0, width);
				for (int x = 0; x < width; x++) {
					result[i++] = (byte) (rgb[x] >> 16);
					result[i++] = (byte) (rgb[x] >> 8);
					result[i++] = (byte) rgb[x];
				}
			}
			return result;
		} finally {
			reader.dispose();
		}
	}

	/** CMYK samples; YCCK (Adobe transform 2) is turned into CMYK first. */
	private static byte[] cmykSamples(Raster raster, int transform) {
		int width = raster.getWidth();
		int height = raster.getHeight();
		byte[] result = new byte[width * height * 4];
		int[] pixel = new int[4];
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
				if (transform == 2) {
					double yy = pixel[0];
					double cb = pixel[1] - 128;
					double cr = pixel[2] - 128;
					pixel[0] = 255 - clamp(yy + 1.402 * cr);
					pixel[1] = 255 - clamp(yy - 0.344136 * cb - 0.714136 * cr);
					pixel[2] = 255 - clamp(yy + 1.772 * cb);
				}
				result[i++] = (byte) pixel[0];
				result[i++] = (byte) pixel[1];
				result[i++] = (byte) pixel[2];
				result[i++] = (byte) pixel[3];
			}
		}
		return result;
	}

	private static int clamp(double v) {
		return v < 0 ? 0 : (v > 255 ? 255 : (int) Math.round(v));
	}

	/** @return the transform of the Adobe marker, or -1 if there is none */
	private static int adobeTransform(Element tree) {
		NodeList adobe = tree.getElementsByTagName("app14Adobe");
		if (adobe.getLength() == 0)
			return -1;
		return Integer.parseInt(((Element) adobe.item(0)).getAttribute("transform"));
	}
}
