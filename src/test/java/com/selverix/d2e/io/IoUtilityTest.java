/*
 * Checks the streams that IoUtility builds. A file output can seek back and overwrite. A
 * pass-through output refuses to seek. A file input seeks, reads across large spans and reopens
 * after close.
 */
package com.selverix.d2e.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selverix.d2e.parm.FileDef;
import com.selverix.d2e.parm.FileDefList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoUtilityTest {

	@TempDir
	File dir;

	private static FileDefList list(File file) throws Exception {
		FileDefList files = new FileDefList("");
		files.addEntry(new FileDef(file.getPath()));
		return files;
	}

	/** The signature pass rewrites bytes in place after the whole file is written. */
	@Test
	void fileOutputOverwritesAfterSeek() throws Exception {
		File file = new File(dir, "out.pdf");
		D2EOutputStream out = new IoUtility().createOutputStream(list(file));
		out.write("/ByteRange [   0   0] %%EOF".getBytes());
		// Offset 16 is where the four characters "   0" before ']' begin, so writing "  42"
		// replaces exactly those four characters.
		out.seekTo(16);
		out.write("  42".getBytes());
		out.close();
		assertEquals("/ByteRange [   0  42] %%EOF", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	void streamOutputPassesThroughButCannotSeek() throws Exception {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		D2EOutputStream out = new IoUtility().createOutputStream("", "", target);
		out.write("abc".getBytes());
		assertEquals("abc", target.toString());
		// The wrapped OutputStream takes bytes as they are written, so seekTo throws IOException
		// instead of moving.
		assertThrows(IOException.class, () -> out.seekTo(0));
	}

	@Test
	void fileInputSeeksReadsFullyAndReopensAfterClose() throws Exception {
		File file = new File(dir, "in.pdf");
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Files.write(file.toPath(), data);

		D2EInputStream in = new IoUtility().createInputStream(list(file), "{nocrlf}");
		assertEquals(20000, in.getLength());
		in.seekTo(19990);
		// 19990 - 10000 lands on 9990, whose byte is 9990 & 0xff, so the next 10000 bytes run from
		// 9991 to 19990.
		in.seekFromCurrent(-10000);
		assertEquals(9990 & 0xff, in.read());
		byte[] b = new byte[10000];
		assertEquals(10000, in.read(b));
		assertEquals((byte) 9991, b[0]);
		assertEquals((byte) 19990, b[9999]);
		// Only bytes 19991 to 19999 remain, which is 9 bytes, and after them read() returns -1.
		assertEquals(9, in.read(b));
		assertEquals(-1, in.read());

		in.close();
		// seekTo still works after close and reads from the file again.
		in.seekTo(1);
		assertEquals(1, in.read());
		assertEquals(file.getPath(), in.getLocationName());
		// A name that matches no entry in the list gives null instead of a stream.
		assertNull(new IoUtility().createInputStream(list(file), "other.pdf"));
	}
}
