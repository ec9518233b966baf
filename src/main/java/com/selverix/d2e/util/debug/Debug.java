package com.selverix.d2e.util.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Debug output is off unless the system property d2e.debug holds a level above 0; a context is then
 * enabled for every level up to it (9 traces, 20 also dumps streams into files). The output goes to
 * System.err, the dump files into the working folder.
 */
public final class Debug {

	static final int m_level = Integer.getInteger("d2e.debug", 0).intValue();

	private Debug() {
	}

	public static DebugContext getDC(String name) {
		return new DebugContext(name);
	}

	/** Opens a new file named prefix plus a unique number, with the extension ext. */
	public static OutputStream getExternalFileStream(String prefix, String ext) throws IOException {
		File file = File.createTempFile(prefix + "-", "." + ext, new File("."));
		return new FileOutputStream(file);
	}

	public static PrintWriter getExternalFileWriter(String prefix, String ext) throws IOException {
		return new PrintWriter(getExternalFileStream(prefix, ext));
	}
}
