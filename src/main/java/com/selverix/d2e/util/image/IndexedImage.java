package com.selverix.d2e.util.image;

import com.selverix.d2e.util.color.ColorPalette;

/**
 * An image whose samples are indexes into a colour palette.
 */
public class IndexedImage extends ImageSource {
	ColorPalette m_palette;

	public ColorPalette getPalette() {
		return m_palette;
	}
}
