/*
 * Wraps one LicensedPdfFileReader at a time and forwards document, page, encryption and signature
 * calls to it. A start or startOutputDocument call creates the reader and sets docStarted. For
 * progressive output the order is startOutputDocument, then appendFile calls that each write
 * progressively, then finalizeOutputDocument, which clears the flag so a new document can be
 * started. Checked failures from the start, append and finalize paths reach the caller as
 * IOException carrying only the message text. EncryptionParm settings are turned into separate
 * enable and disable calls on the reader, and stream signatures are copied into a nested type
 * whose equality rests on the digest.
 */
package com.selverix.d2e.api.pdf;

import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;
import com.selverix.d2e.api.pdf.parm.Encryption.ChangesAllowedEnum;
import com.selverix.d2e.api.pdf.parm.Encryption.Options128BitParm;
import com.selverix.d2e.api.pdf.parm.Encryption.Options40BitParm;
import com.selverix.d2e.api.pdf.parm.Encryption.PrintingEnum;
import com.selverix.d2e.api.pdf.parm.EncryptionParm;
import com.selverix.d2e.api.pdf.parm.EncryptionStrengthEnum;
import com.selverix.d2e.exceptions.ExceptionUtil;
import com.selverix.d2e.io.D2ESeekableByteArrayInputStream;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.LicensedPdfFileReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Acts as a proxy to an underlying PDFFileReader instance.
 * 
 */
public class PdfReaderProxy {

	/**
	 * Null until a start method succeeds and again after dispose; the forwarding methods call it
	 * without a check, so calling them at those times throws NullPointerException.
	 */
	private LicensedPdfFileReader proxy = null;

	/**
	 * Set only after the reader is built (and, for output documents, after writeProgressivelyTo
	 * returns), so a failed start can be retried.
	 */
	private boolean docStarted = false;

	/**
	 * Passed to every LicensedPdfFileReader this class builds; stays null with the no-argument
	 * constructor.
	 */
	private String m_license = null;

	/**
	 * The VIEW_ values index pageModes, so they must stay 0, 1 and 2 in the same order as that
	 * array.
	 */
	public static final int VIEW_NORMAL = 0;

	public static final int VIEW_PAGES = 1;

	public static final int VIEW_BOOKMARKS = 2;

	/**
	 * VIEW_NORMAL maps to USENONE, VIEW_PAGES to USETHUMBS and VIEW_BOOKMARKS to USEOUTLINES.
	 */
	static PdfName pageModes[] = { PdfName.USENONE, PdfName.USETHUMBS, PdfName.USEOUTLINES };

	public PdfReaderProxy() {
		this.m_license = null;
	}

	public PdfReaderProxy(String licenseKey) {
		this.m_license = licenseKey;
	}

	/**
	 * The "already started" IOException is caught by the general handler below and rethrown as a
	 * new IOException with the same message.
	 */
	public void start() throws IOException {
		try {
			if (docStarted)
				throw new IOException("Document already started, call finalizeOutputDocument() before starting a new one");
			proxy = new LicensedPdfFileReader(m_license);
			docStarted = true;
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
	}
	
	public void start(File file) throws IOException {
		try {
			if (docStarted)
				throw new IOException("Document already started, call finalizeOutputDocument() before starting a new one");
			proxy = new LicensedPdfFileReader(file, m_license);
			docStarted = true;
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
	}
	
	/**
	 * len is handed to the reader as the number of bytes to take from the stream.
	 */
	public void start(InputStream in, int len) throws IOException {
		try {
			if (docStarted)
				throw new IOException("Document already started, call finalizeOutputDocument() before starting a new one");
			proxy = new LicensedPdfFileReader(in, len, m_license);
			docStarted = true;
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
	}

	public boolean isEncrypted() {
		return proxy.isEncrypted();
	}

	/**
	 * Unlike the other appendFile overloads, this one skips the docStarted check and the
	 * progressive write, and passes no overlay producers.
	 */
	public void appendFile(InputStream is, int len) throws IOException, PdfParseException {
		proxy.appendFile(is, len, null);
	}

	/**
	 * Reaches into the other proxy's reader, so fileToAppend must already be started.
	 */
	public void appendPage(PdfReaderProxy fileToAppend, int pageNumber) throws IOException, PdfParseException {
		proxy.appendPage(fileToAppend.proxy, pageNumber);
	}

	public void writeTo(OutputStream os) throws IOException, PdfParseException {
		proxy.writeTo(os);
	}

	public int getPageCount() throws IOException, PdfParseException {
		return proxy.getPageCount();
	}

	/**
	 * The new reader is pointed at os before docStarted is set, so if writeProgressivelyTo throws,
	 * the proxy stays unstarted.
	 */
	public void startOutputDocument(OutputStream os) throws IOException {
		try {
			if (docStarted)
				throw new IOException("Document already started, call finalizeOutputDocument() before starting a new one");
			proxy = new LicensedPdfFileReader(m_license);
			proxy.writeProgressivelyTo(os);
			docStarted = true;
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
	}

	public void startOutputDocument(String filePath) throws IOException {
		try {
			if (docStarted)
				throw new IOException("Document already started, call finalizeOutputDocument() before starting a new one");
			proxy = new LicensedPdfFileReader(m_license);
			proxy.writeProgressivelyTo(filePath);
			docStarted = true;
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
	}

	public void finalizeOutputDocument() throws IOException {
		finalizeOutputDocument(false);
	}

	/**
	 * If writeProgressivelyFinish throws, docStarted is not cleared, so a further start still
	 * fails until finalizing succeeds.
	 */
	public void finalizeOutputDocument(boolean ign) throws IOException {
		try {
			if (docStarted)
				proxy.writeProgressivelyFinish();
			docStarted = false;
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		}
	}

	public void appendFile(String filePath, boolean removeDuplicates) throws IOException {
		appendFile(filePath, null, removeDuplicates);
	}

	public void appendFile(String filePath) throws IOException {
		appendFile(filePath, null, false);
	}

	public void appendFile(InputStream is, boolean removeDuplicates) throws IOException {
		appendFile(is, null, removeDuplicates);
	}

	public void appendFile(InputStream is) throws IOException {
		appendFile(is, null, false);
	}

	public void appendFile(InputStream is, OverlayProducerBase[] overlayProducers) throws IOException {
		appendFile(is, overlayProducers, false);
	}

	/**
	 * Does nothing when no document is started. The reader needs a seekable stream with a known
	 * length, so any other stream is first copied into memory.
	 */
	public void appendFile(InputStream is, OverlayProducerBase[] overlayProducers, boolean removeDuplicates) throws IOException {
		try {
			if (docStarted) {
				InputStream forReadStream = null;
				int totlen = 0;
				if (is instanceof D2ESeekableByteArrayInputStream) {
					forReadStream = is;
					// The length is cast to int, so only lengths within the int range keep their
					// value.
					totlen = (int) ((D2ESeekableByteArrayInputStream)forReadStream).getLength();
				}
				else {
					// convert to seekable stream first...
					boolean finished_reading = false;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Reading stops at the end of the stream, so the copied length is the whole
					// document.
					int b;
					while (!finished_reading)
						if ((b = is.read()) == -1) {
							finished_reading = true;
						}
						else {
							baos.write(b);
						}

					byte[] out = baos.toByteArray();
					totlen = out.length;
					// Wraps the copied bytes so the reader can seek; totlen equals the number of
					// bytes read before end of stream.
					forReadStream = new D2ESeekableByteArrayInputStream(out);
				}

				// Duplicate removal runs after the append and before writeProgressively on each
				// call that asks for it.
				proxy.appendFile(forReadStream, totlen, overlayProducers);
				if (removeDuplicates)
					proxy.removeDuplicateObjects();
				proxy.writeProgressively();

			}
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		}
	}

	public void appendFile(String filePath, OverlayProducerBase[] overlayProducers) throws IOException {
		appendFile(filePath, overlayProducers, false);
	}

	/**
	 * Same flow as the stream variant, but the reader opens the path itself, so no copy into
	 * memory is made here.
	 */
	public void appendFile(String filePath, OverlayProducerBase[] overlayProducers, boolean removeDuplicates) throws IOException {
		try {
			if (docStarted) {
				proxy.appendFile(filePath, overlayProducers);
				if (removeDuplicates)
					proxy.removeDuplicateObjects();
				proxy.writeProgressively();
			}
		} catch (PdfParseException pe) {
			throw new IOException(pe.getLocalizedMessage());
		}
	}
	
	/**
	 * Takes all parameters in one {@code AppendFileParameters} instance; currently does nothing.
	 * @param parameter
	 */
	public void appendFile(AppendFileParameters parameter) throws PdfParseException, IOException {
		
	}

	/**
	 * Example: 2 selects USEOUTLINES; -1 or 3 fails the range check and throws before the reader
	 * is touched.
	 */
	public void setOpenStyle(int openStyle) throws Exception {
		if (openStyle < 0 || openStyle >= pageModes.length)
			throw new Exception("Please use one of the predefined values in this class: VIEW_NORMAL, VIEW_PAGES, VIEW_BOOKMARKS.");
		proxy.setDocumentOpenStyle(pageModes[openStyle]);
	}

	/**
	 * A null parameter or strength NONE leaves the reader unchanged. Otherwise passwords are set,
	 * then options for the chosen strength are read, so the matching 40-bit or 128-bit options
	 * object must be non-null.
	 */
	public void setEncryption(EncryptionParm encParm) {
		boolean apply = true;
		if (encParm == null || encParm.getEncryptionStrength() == EncryptionStrengthEnum.NONE)
			apply = false;

		if (apply) {
			proxy.setEncryption();
			proxy.setOwnerPassword(encParm.getOwnerPassword());
			proxy.setUserPassword(encParm.getUserPassword());

			// if 40-bit, enable various settings
			if (encParm.getEncryptionStrength() == EncryptionStrengthEnum.VALUE_40_BIT) {
				// The four 40-bit flags are copied to the reader as given, true or false.
				Options40BitParm parm40 = encParm.getOptions40BitParm();
				proxy.enableChange(parm40.getAllowChange());
				proxy.enableNotes(parm40.getAllowNotes());
				proxy.enablePrint(parm40.getAllowPrint());
				proxy.enableSelect(parm40.getAllowSelect());
			}
			// if 128-bit
			if (encParm.getEncryptionStrength() == EncryptionStrengthEnum.VALUE_128_BIT) {
				// In the 128-bit path, accessibility is only ever disabled and selection only ever
				// enabled; a false flag leaves the reader's current setting in place.
				proxy.useStrongEncryption();
				Options128BitParm parm = encParm.getOptions128BitParm();
				if (!parm.getAllowAccessibility()) {
					proxy.disableAccessibility();
				}

				if (parm.getAllowSelect()) {
					proxy.enableSelect(true);
				}

				// FORMFIELDFILL disables only assembly, DOCUMENTASSEMBLY only form filling; NONE
				// also turns change off, and COMMENTAUTHORING turns notes on.
				ChangesAllowedEnum changeType = parm.getChangesAllowed();
				if (changeType == ChangesAllowedEnum.NONE) {
					proxy.enableChange(false);
					proxy.disableFormFilling();
					proxy.disableAssembly();
				}
				else if (changeType == ChangesAllowedEnum.COMMENTAUTHORING) {
					proxy.enableNotes(true);
					proxy.disableFormFilling();
					proxy.disableAssembly();
				}
				else if (changeType == ChangesAllowedEnum.FORMFIELDFILL) {
					proxy.disableAssembly();
				}
				else if (changeType == ChangesAllowedEnum.DOCUMENTASSEMBLY) {
					proxy.disableFormFilling();
				}
				else {
					// Reached for any other value, including null: change and notes are enabled
					// while form filling and assembly are disabled.
					proxy.enableChange(true);
					proxy.enableNotes(true);
					proxy.disableFormFilling();
					proxy.disableAssembly();
				}

				// LOWRESOLUTION enables printing and then disables high-resolution printing; any
				// other value makes no print call.
				PrintingEnum printType = parm.getPrinting();
				if (printType == PrintingEnum.FULLYALLOWED) {
					proxy.enablePrint(true);
				}
				else if (printType == PrintingEnum.LOWRESOLUTION) {
					proxy.enablePrint(true);
					proxy.disableHighResPrint();
				}
			}
		}

	}

	/**
	 * These no-argument forwards set reader options directly, bypassing the EncryptionParm mapping
	 * above.
	 */
	public void setEncryption() {
		proxy.setEncryption();
	}

	public void enablePrint() {
		proxy.enablePrint();
	}

	public void enableChange() {
		proxy.enableChange();
	}

	public void enableSelect() {
		proxy.enableSelect();
	}

	public void setUserPassword(String pass) {
		proxy.setUserPassword(pass);
	}

	public void setOwnerPassword(String pass) {
		proxy.setOwnerPassword(pass);
	}
	
	/**
	 * Returns null when the reader has no signatures, otherwise one copy per entry in the same
	 * order. Any failure is rethrown as a plain Exception carrying the root cause description.
	 */
	public StreamSignature[] getStreamSignatures() throws Exception {
		try {
			StreamSignature[] result = null;
			PdfFileReader.StreamSignature[] tmp = proxy.getStreamSignatures();
			
			if (tmp != null) {
				
				result = new StreamSignature[tmp.length];
				
				for (int i = 0; i < tmp.length; i ++) {
					result[i] = new StreamSignature(tmp[i]);
				}
			}
			return result;
		} catch (Exception ex) {
			throw new Exception("Error calculating stream signatures: " + ExceptionUtil.getRootCauseDescription(ex));
		}
	}
	
	/**
	 * Holds a stream object's number, file position, length, digest, type and subtype as read from
	 * the reader's signature.
	 */
	public static class StreamSignature {
		
		int id;
		long offset;
		int length;
		byte[] digest;
		String type, subtype;
	
		/**
		 * Caches hashCode; 0 means not yet computed, so a digest whose hash really is 0 is
		 * recomputed on each call.
		 */
		protected int m_hash = 0;
		
		private StreamSignature(PdfFileReader.StreamSignature ss) {
			this.id = ss.getObjectNumber();
			this.offset = ss.getPosition();
			this.length = ss.getLength();
			this.digest = ss.getDigest();
			this.type = ss.getType();
			this.subtype = ss.getSubtype();
		}

		public byte[] getDigest() {
			return digest;
		}

		public int getId() {
			return id;
		}

		public int getLength() {
			return length;
		}

		public long getOffset() {
			return offset;
		}

		public String getSubtype() {
			return subtype;
		}

		public String getType() {
			return type;
		}
		
		@Override
		public int hashCode() {
			// Starts from the digest length and folds in each signed byte. Example: digest {1, 2}
			// gives 2, then 2*31+1 = 63, then 63*31+2 = 1955.
			if (m_hash == 0) {
				int code = this.digest.length;
				for (int i = 0; i < this.digest.length; i ++) {
					code *= 31;
					code += this.digest[i];
				}
				m_hash = code;
			}
			return m_hash;
		}
		
		/**
		 * Compares hash, stream length and digest bytes only; object number, offset, type and
		 * subtype are ignored, so identical streams at different positions are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			
			if (obj != null && obj instanceof StreamSignature) {
				
				StreamSignature other = (StreamSignature)obj;
				if (this.hashCode() != other.hashCode())
					return false;
				
				if (this.getLength() != other.getLength())
					return false;
				
				byte[] other_digest = other.getDigest();
				
				if (this.digest.length != other_digest.length)
					return false;
				
				for (int i = 0; i < this.digest.length; i ++) {
					if (this.digest[i] != other_digest[i])
						return false;
				}
				return true;
			}
			else
				return false;
		}
		
	}

	/**
	 * After this call the reference is null, so any later forwarding call throws
	 * NullPointerException.
	 */
	public void dispose() throws IOException {
		proxy.dispose();
		proxy = null;
	}
	
	/**
	 * Mutable holder for a location or stream, overlay producers, duplicate-removal flag, password
	 * and length; unset fields keep Java defaults of null, false and 0.
	 */
	public static final class AppendFileParameters {
		
		private String location;
		private InputStream inputStream;
		private OverlayProducerBase[] overlayProducers;
		private boolean removeDuplicates;
		private String password;
		private int fileLength;
		
		public String getLocation() {
			return location;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public InputStream getInputStream() {
			return inputStream;
		}
		public void setInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		public OverlayProducerBase[] getOverlayProducers() {
			return overlayProducers;
		}
		public void setOverlayProducers(OverlayProducerBase[] overlayProducers) {
			this.overlayProducers = overlayProducers;
		}
		public boolean isRemoveDuplicates() {
			return removeDuplicates;
		}
		public void setRemoveDuplicates(boolean removeDuplicates) {
			this.removeDuplicates = removeDuplicates;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public int getFileLength() {
			return fileLength;
		}
		public void setFileLength(int fileLength) {
			this.fileLength = fileLength;
		}
	}

}
