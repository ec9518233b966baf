package com.selverix.d2e.api.barcode;

import com.selverix.d2e.util.raster.Raster;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

/**
 * The superclass of all barcodes: draws the symbol that a subclass encodes as a 1-bit raster at
 * getDpi(). The encoding itself is done by Okapi Barcode.
 */
public abstract class BaseBarcode {
	/** module (narrow bar) width in pixels; 3 pixels at 300 dpi are 10 mil */
	int m_width = 3;
	/** bar height in pixels; 0 keeps the symbology's own height */
	int m_height = 0;
	/** module size factor */
	double m_scale = 1.0;

	/** @return the symbol for the data, encoded with the settings of this barcode */
	abstract Symbol createSymbol(String data);

	/** @return the resolution of the raster */
	public int getDpi() {
		return 300;
	}

	/** set the module (narrow bar) width in pixels */
	public void setWidth(int width) {
		m_width = width;
	}

	/** set the bar height in pixels */
	public void setHeight(int height) {
		m_height = height;
	}

	/**
	 * Draw the data as a barcode.
	 * @param rotation not used: the raster is upright, and the page matrix turns it.
	 * @param data the data to encode.
	 * @return the com.selverix.d2e.util.raster.Raster of the symbol.
	 */
	public Object getRaster(int rotation, String data) {
		Symbol symbol = createSymbol(data);
		double magnification = m_width * m_scale;
		BufferedImage image = new BufferedImage((int) Math.ceil(symbol.getWidth() * magnification),
				(int) Math.ceil(symbol.getHeight() * magnification), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		new Java2DRenderer(g, magnification, Color.WHITE, Color.BLACK).render(symbol);
		g.dispose();
		return new Raster(image);
	}
}
