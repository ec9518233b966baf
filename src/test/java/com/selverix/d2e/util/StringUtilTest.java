package com.selverix.d2e.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	/** RFC 6229 key stream at offset 0 for the 40-bit and the 128-bit key (zeros encrypt to it). */
	@Test
	void rc4MatchesRfc6229() {
		byte[] data = new byte[16];
		StringUtil.RC4(HexFormat.of().parseHex("0102030405"), data);
		assertArrayEquals(HexFormat.of().parseHex("b2396305f03dc027ccc3524a0a1118a8"), data);

		data = new byte[16];
		StringUtil.RC4(HexFormat.of().parseHex("0102030405060708090a0b0c0d0e0f10"), data);
		assertArrayEquals(HexFormat.of().parseHex("9ac7cc9a609d1ef7b2932899cde41b97"), data);
	}
}
