/*
 * Checks how forceSeekable handles two kinds of source. A source that can already seek is rewound
 * and returned as it is. A source of unknown length is buffered, so the result can seek and
 * reports its real length.
 */
package com.selverix.d2e.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForceSeekableInputStreamTest {

	@TempDir
	File dir;

	/** A source that reports no length (-1) and cannot seek. */
	private static D2EInputStream unknownLength(byte[] data) {
		D2ESeekableByteArrayInputStream bytes = new D2ESeekableByteArrayInputStream(data);
		// This source reports no length and throws on seekTo, so forceSeekable can only make it
		// seekable by copying its bytes.
		return new D2EInputStream() {
			public long getLength() {
				return -1;
			}

			public void seekTo(long offset) {
				throw new UnsupportedOperationException();
			}

			public long getCurrentOffset() {
				return bytes.getCurrentOffset();
			}

			public String getLocationName() {
				return "pipe";
			}

			public int read() {
				return bytes.read();
			}
		};
	}

	@Test
	void seekableSourceIsRewoundAndKept() throws Exception {
		D2ESeekableByteArrayInputStream in = new D2ESeekableByteArrayInputStream("abc".getBytes());
		in.seekTo(2);
		assertSame(in, ForceSeekableInputStream.forceSeekable(in, 100000, null, null, null));
		// Reading 'a' after the earlier seek to 2 shows the source was rewound to offset 0.
		assertEquals('a', in.read());
	}

	@Test
	void unknownLengthIsBufferedInMemoryOrInATempFile() throws Exception {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// The 300 bytes fit under the 100000 limit but exceed 100, so the two passes take the
		// in-memory path and the temp-file path.
		for (int limit : new int[] { 100000, 100 }) {
			D2EInputStream s = ForceSeekableInputStream.forceSeekable(unknownLength(data), limit, dir, "force", ".tmp");
			assertEquals(300, s.getLength());
			s.seekTo(299);
			// The byte at 299 was stored as (byte) 299, and read() returns it unsigned, so the
			// expected value is 299 & 0xff.
			assertEquals(299 & 0xff, s.read());
			s.close();
		}
		assertEquals(1, dir.listFiles().length);
	}
}
