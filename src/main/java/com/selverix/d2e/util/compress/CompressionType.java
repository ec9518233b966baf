package com.selverix.d2e.util.compress;

/**
 * A compression method. The values are published as the ImageCompressor constants.
 */
public enum CompressionType {
	FLATE, DCTDECODE, LZW, RL, GROUP31D, GROUP32D, GROUP4, ASCII85, ASCIIHEX
}
