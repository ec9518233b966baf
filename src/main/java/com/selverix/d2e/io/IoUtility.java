package com.selverix.d2e.io;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.parm.FileDefList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Opens the files of a file definition list as D2E streams, and wraps caller streams.
 */
public class IoUtility {

	/**
	 * Creates or truncates the first file of the list and opens it for writing with seek.
	 */
	public D2EOutputStream createOutputStream(FileDefList files) throws SelverixIOException {
		String path = files.getEntry(0).getPath();
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			return new FileOutput(file);
		} catch (IOException e) {
			throw new SelverixIOException("Cannot open output file " + path, e.getMessage());
		}
	}

	/**
	 * Writes through to os. The name and the I/O directives are not needed for a caller's stream.
	 * It cannot seek, so seekTo throws.
	 */
	public D2EOutputStream createOutputStream(String name, String directives, OutputStream os) {
		return new StreamOutput(os);
	}

	/**
	 * Opens a listed file as a seekable stream. spec holds I/O directives in braces, such as
	 * {nocrlf}, which change nothing as the file is always read as binary, followed by an optional
	 * file name: without one the first file of the list is opened, with one the listed file of that
	 * name, or null when the list has none.
	 */
	public D2EInputStream createInputStream(FileDefList files, String spec) throws IOException {
		String name = spec.replaceAll("\\{[^}]*\\}", "").trim();
		for (int i = 0; i < files.size(); i++) {
			File file = new File(files.getEntry(i).getPath());
			if (name.length() == 0 || name.equals(file.getName()) || name.equals(file.getPath()))
				return new FileInput(file);
		}
		return null;
	}

	/**
	 * A buffered, seekable stream over a file. Closing releases the file; a later read or seek
	 * opens it again, so a reader can close the stream and start over.
	 */
	static final class FileInput extends D2EInputStream {

		private File m_file;

		private RandomAccessFile m_raf;

		private byte[] m_buf = new byte[8192];

		private long m_bufStart = 0;

		private int m_bufLen = 0;

		private long m_pos = 0;

		FileInput(File file) throws IOException {
			m_file = file;
			open();
		}

		private RandomAccessFile open() throws IOException {
			if (m_raf == null)
				m_raf = new RandomAccessFile(m_file, "r");
			return m_raf;
		}

		public long getLength() throws IOException {
			return open().length();
		}

		public void seekTo(long offset) throws IOException {
			if (offset < 0)
				throw new IOException("Negative seek offset " + offset);
			m_pos = offset;
		}

		public long getCurrentOffset() {
			return m_pos;
		}

		public String getLocationName() {
			return m_file.getPath();
		}

		/** Makes the buffer hold m_pos; false at the end of the file. */
		private boolean fill() throws IOException {
			if (m_pos >= m_bufStart && m_pos < m_bufStart + m_bufLen)
				return true;
			RandomAccessFile raf = open();
			raf.seek(m_pos);
			m_bufStart = m_pos;
			m_bufLen = Math.max(0, raf.read(m_buf));
			return m_bufLen > 0;
		}

		public int read() throws IOException {
			if (!fill())
				return -1;
			return m_buf[(int) (m_pos++ - m_bufStart)] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int done = 0;
			while (done < len && fill()) {
				int at = (int) (m_pos - m_bufStart);
				int n = Math.min(len - done, m_bufLen - at);
				System.arraycopy(m_buf, at, b, off + done, n);
				done += n;
				m_pos += n;
			}
			return done == 0 && len > 0 ? -1 : done;
		}

		public void close() throws IOException {
			if (m_raf != null) {
				m_raf.close();
				m_raf = null;
			}
		}
	}

	/** Writes to a file, where seekTo moves the write position. */
	private static final class FileOutput extends D2EOutputStream {

		private RandomAccessFile m_raf;

		FileOutput(RandomAccessFile raf) {
			m_raf = raf;
		}

		public void write(int b) throws IOException {
			m_raf.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			m_raf.write(b, off, len);
		}

		public void seekTo(long offset) throws IOException {
			m_raf.seek(offset);
		}

		public void close() throws IOException {
			m_raf.close();
		}
	}

	/** Writes through to a caller's stream. */
	private static final class StreamOutput extends D2EOutputStream {

		private OutputStream m_out;

		StreamOutput(OutputStream out) {
			m_out = out;
		}

		public void write(int b) throws IOException {
			m_out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			m_out.write(b, off, len);
		}

		public void flush() throws IOException {
			m_out.flush();
		}

		public void seekTo(long offset) throws IOException {
			throw new IOException("Cannot seek on an output stream; write to a file instead.");
		}

		public void close() throws IOException {
			m_out.close();
		}
	}
}
