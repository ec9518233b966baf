package com.selverix.d2e.api.barcode;

import com.selverix.d2e.util.raster.Raster;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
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
	 * @param rotation the angle in degrees, counter-clockwise, that the raster is turned by.
	 * @param data the data to encode.
	 * @return the com.selverix.d2e.util.raster.Raster of the symbol.
	 */
	public Object getRaster(int rotation, String data) {
		Symbol symbol = createSymbol(data);
		double magnification = m_width * m_scale;
		Rectangle size = new Rectangle((int) Math.ceil(symbol.getWidth() * magnification),
				(int) Math.ceil(symbol.getHeight() * magnification));
		// image rows run downwards, so a negative angle turns counter-clockwise on the page
		AffineTransform turn = AffineTransform.getRotateInstance(-Math.toRadians(rotation));
		Rectangle2D bounds = turn.createTransformedShape(size).getBounds2D();
		BufferedImage image = new BufferedImage((int) Math.round(bounds.getWidth()),
				(int) Math.round(bounds.getHeight()), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.translate(-bounds.getX(), -bounds.getY());
		g.transform(turn);
		new Java2DRenderer(g, magnification, Color.WHITE, Color.BLACK).render(symbol);
		g.dispose();
		return new Raster(image);
	}
}
