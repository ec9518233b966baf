package com.selverix.d2e.util.image;

/**
 * A black and white image, stored as a 1-bit mask.
 */
public class InvertibleImage extends ImageSource {
	/** true if 0 bits are black, false if 1 bits are */
	boolean m_inverted;

	public boolean isInverted() {
		return m_inverted;
	}
}
