package com.selverix.d2e.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ForceSeekableInputStream {

	private ForceSeekableInputStream() {
	}

	/**
	 * Returns a seekable stream at offset 0 whose length is known. A source that knows its length
	 * is returned itself. Any other is read to its end: up to memLimit bytes into memory, beyond that
	 * into a temporary file (in tempDir, named by prefix and suffix; null gives the defaults) that is
	 * deleted when the program ends.
	 */
	public static D2EInputStream forceSeekable(D2EInputStream in, int memLimit, File tempDir, String prefix, String suffix)
			throws IOException {
		if (in.getLength() >= 0) {
			in.seekTo(0);
			return in;
		}
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (mem.size() <= memLimit && (n = in.read(buf)) > 0)
			mem.write(buf, 0, n);
		if (mem.size() <= memLimit)
			return new D2ESeekableByteArrayInputStream(mem.toByteArray());

		File temp = File.createTempFile(prefix == null ? "d2e" : prefix, suffix, tempDir);
		temp.deleteOnExit();
		OutputStream out = new FileOutputStream(temp);
		try {
			mem.writeTo(out);
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			out.close();
		}
		return new IoUtility.FileInput(temp);
	}
}
