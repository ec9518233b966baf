package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.StringUtil;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Unlike the other PDF objects, the stream object can be used to store incremental data.
 */

public class PdfStream extends PdfObject {
	private static final DebugContext m_dc = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.PdfStream");
	private static final DebugContext m_dcGetDigest = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.PdfStream.getDigest");
	
	public static final PdfName CONTENTS = PdfName.CONTENTS;
	public static final PdfName XOBJECT = PdfName.XOBJECT;
	public static final PdfName CMAP = PdfName.CMAP;
	/**
	 * Marker bytes written around the payload: "stream\n" is 7 bytes and "endstream " is 10 bytes,
	 * and both are counted in writeAndEncrypt's return value.
	 */
	private static final byte[] BEGIN = toBytes("stream\n");
	private static final byte[] END = toBytes("endstream ");

	protected PdfDictionary m_dictionary;
	protected D2eByteArrayOutputStream m_contents = null;
	private PdfName m_streamType;
	protected CompressionFilter[] m_filters;
	protected byte[] m_originalContentBytes = null; //set lazily by getOriginalByteArray
	protected byte[] m_contentBytes = null;    //only valid after call to filter/decrypt, or to getByteArray
	private boolean m_filtered = false;
	byte[] m_digest = null;

	public PdfStream() {
		this(null, new PdfDictionary(),null);
	}

	public PdfStream(int size ) {
		this(null, new PdfDictionary(),null, size);
	}

	public PdfStream(PdfName t ) {
		this(t,new PdfDictionary(),null);
	}

	public PdfStream(PdfName t, CompressionFilter[] filters ) {
		this(t, new PdfDictionary(), filters);
	}

	public PdfStream(PdfName t, PdfDictionary dict, CompressionFilter[] filters ) {
		this(t, dict, filters, 500);
	}

	public PdfStream(PdfName t, PdfDictionary dict, CompressionFilter[] filters, int size ) {
		super(8);
		DebugContext dc = m_dc;
		dc.entry();
		m_contents = new D2eByteArrayOutputStream("PdfStream",size);
		m_streamType = t;
		m_dictionary = dict;
		m_filters = filters;

		if (dc.isEnabled(9)) {
			dc.log(9, "Stream" );
		}
		dc.exit();
	}

	/**
	 * Appends are refused once applyFilters has run, because the buffer has already been moved
	 * into m_contentBytes. Only reset clears this; decrypt never sets the flag.
	 */
	private final void testState() throws IllegalStateException {
		if (m_filtered)
			throw new IllegalStateException("Data already filtered/encrypted");
	}

	public void append(byte[] bytes) throws IOException, IllegalStateException {
		testState();
		m_contents.write(bytes);
	}

	public void append(ByteArrayOutputStream bytes) throws IOException, IllegalStateException {
		testState();
		bytes.writeTo(m_contents);
	}

	public void append(double value) throws IOException, IllegalStateException {
		testState();
		m_contents.writeAsciiReal(value,3);
		m_contents.write(PdfObject.SPACE);
	}

	public void append(int value) throws IOException, IllegalStateException {
		testState();
		m_contents.writeAsciiReal(value);
		m_contents.write(PdfObject.SPACE);
	}

	public void append(int value, int decimals) throws IOException, IllegalStateException {
		testState();
		m_contents.writeAsciiReal(value,decimals);
		m_contents.write(PdfObject.SPACE);
	}

	public void append(String value) throws IOException {
		testState();
		m_contents.writePdfString(value);
	}

	public void append(PdfObject value) throws IOException, IllegalStateException {
		testState();
		value.writeTo(m_contents);
		m_contents.write(PdfObject.SPACE);
	}

	public void append(ContentOperator co) throws IOException, IllegalStateException {
		testState();
		co.writeTo(m_contents);
		m_contents.write(PdfObject.SPACE);
	}

	/**
	 * Runs its body only while no content bytes are cached. A dictionary that already has a Filter
	 * entry returns early, leaving the contents in place and the stream unfiltered.
	 */
	public synchronized void applyFilters() throws IOException {
		if (m_contentBytes == null) {
			if (m_dictionary.hasKey(PdfName.FILTER)) {
				//Content has already been filtered
				return;
			}
			byte[] filteredBytes = m_contents.toByteArray();
			// From here on getStream returns a new, empty buffer; the data lives only in
			// filteredBytes and then m_contentBytes.
			contentsReset();
			if (m_filters != null) {
				PdfArray filterArray = new PdfArray();
				PdfArray decodePms = new PdfArray();
				int nullsCount = 0;
				for (int i = 0; i < m_filters.length; i++) {
					filteredBytes = m_filters[i].compress(filteredBytes);
					PdfName filtname = m_filters[i].getFilterName();
					if (filtname != null) {
						filterArray.add(filtname); // Filters in a pdf are in
													// the opposite order to
													// which they are applied.
					}
					// Add the decode parms at the position of their filter,
					// padding with null entries for filters without parms
					PdfObject pmobj = m_filters[i].getDecodeParms();
					// nullsCount counts the decode-parms slots already filled. Each slot goes to
					// the front, so the array runs in the reversed order of the Filter array
					// below: filters [A without parms, B with parms] give [Bparms, null].
					if (!PdfNull.NULL.equals(pmobj)) {
						// May be first entry, so need to make sure we have
						// right # nulls already there in array (else skip one
						// of them!)
						for (; nullsCount < i; nullsCount++) {
							decodePms.add(0, new PdfNull());
						}
						decodePms.add(0, pmobj);
						nullsCount++;
					}
				}

				// Need to reverse the order (see above!)
				int filterCount = filterArray.getSize(); // Save current filter count of
													// array
				if (filterCount > 0) {
					PdfArray arCopy = (PdfArray) filterArray.duplicate();
					filterArray.clear();
					for (int i = 0; i < filterCount; i++) {
						filterArray.add(i, arCopy.get(filterCount - i - 1));
					}
					m_dictionary.add(PdfName.FILTER, filterArray);
				}
				
				if (decodePms.getSize() > 0) {
					// filters after the last one with parms get their nulls at the front
					for (; nullsCount < m_filters.length; nullsCount++) {
						decodePms.add(0, new PdfNull());
					}
					m_dictionary.add(PdfName.DECODEPARMS, decodePms);
				}
			} 
			
			// Length is the size after every filter has run, not the raw size.
			m_dictionary.add(PdfName.LENGTH, new PdfInteger(filteredBytes.length));
			m_contentBytes = filteredBytes;
			// Dropping the filters and setting the flag keeps the data from being compressed a
			// second time.
			m_filters = null;
			m_filtered = true;
		}
	}

	/**
	 * The first call moves the buffer into m_contentBytes and decrypts the dictionary once. Every
	 * call, including later ones, runs RC4 over m_contentBytes in place.
	 */
	public void decrypt(byte[] key) {
		if (m_contentBytes == null) {
			m_contentBytes = m_contents.toByteArray();
			contentsReset();
			
			m_dictionary.decrypt(key);
		}
		StringUtil.RC4(key,m_contentBytes);
	}

	public PdfDictionary getDictionary() {
		return m_dictionary;
	}

	public CompressionFilter[] getFilters() {
		return m_filters;
	}

	public PdfName getStreamType() {
		return m_streamType;
	}

	public D2eByteArrayOutputStream getStream() {
		return m_contents;
	}

	/**
	 * Caches on first call. Before filtering this is a snapshot, so appends made afterwards are
	 * not seen until reset.
	 */
	public byte[] getByteArray() {
		if (m_contentBytes == null) {
			synchronized(this) {
				if (m_contentBytes == null) {
					m_contentBytes = m_contents.toByteArray();
				}
			}
		}
		return m_contentBytes;
	}

	/**
	 * Snapshot of m_contents taken at first call. After applyFilters or decrypt, m_contents is an
	 * empty new buffer, so a first call made then sees no data.
	 */
	public byte[] getOriginalByteArray() {
		if (m_originalContentBytes == null) {
			synchronized(this) {
				if (m_originalContentBytes == null) {
					m_originalContentBytes = m_contents.toByteArray();
				}
			}
		}
		return m_originalContentBytes;
	}

	public final boolean isContents() {
		return m_streamType == null? false: (m_streamType.compareTo(CONTENTS) == 0);
	}

	public boolean isFiltered() {
		return m_filtered;
	}

	public final boolean isXObject() {
		return m_streamType == null? false: (m_streamType.compareTo(XOBJECT) == 0);
	}

	public void setFilters(CompressionFilter[] filters) {
		m_filters = filters;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		return sb.toString();
	}

	/**
	 * Returns the bytes written: dictionary + 7 + 10 + payload + 1 newline. For example, a 20-byte
	 * dictionary and 100-byte payload give 138.
	 */
	public int writeAndEncrypt(D2eByteArrayOutputStream out, byte[] key) throws IOException {
		if (!m_filtered) {
			applyFilters();
		}

		byte[] bytes = getByteArray();
		// Length is set again so that it matches the bytes written, whichever path cached them.
		m_dictionary.add(PdfName.LENGTH, new PdfInteger(bytes.length));
		int written = m_dictionary.writeEncrypted(out, key) + BEGIN.length + END.length;
		out.write(BEGIN);
		if (key != null) {
			byte[] byteArray = new byte[bytes.length];
			//encrypt a copy so the stored bytes stay unchanged
			System.arraycopy(bytes,0,byteArray,0,byteArray.length);
			StringUtil.RC4(key,byteArray);
			out.write(byteArray);
		} else {
			out.write(bytes);
		}
		//newline before the endstream keyword
		out.write('\n');
		out.write(END);
		return written + bytes.length + 1;
	}

	/**
	 * Filter and Length stay in the dictionary, so a later applyFilters returns early without
	 * filtering again. m_originalContentBytes is kept as well.
	 */
	public synchronized void reset() {
		m_filtered = false;
		contentsReset();

		m_contentBytes = null;
	}

	public void append(byte[] bytes, int offset, int len) throws IOException {
		testState();
		m_contents.write(bytes,offset,len);
	}

	/**
	 * The copy has no stream type or filters and receives the current bytes, which are filtered if
	 * applyFilters ran. An IOException leaves the copy empty.
	 */
	public PdfObject duplicate() {
		PdfDictionary newDict = (PdfDictionary)m_dictionary.duplicate();
		PdfStream result = new PdfStream(null, newDict, null);
		try {
			result.append(getByteArray());
		} catch (IOException e) {
			//do nothing here -- we'll leave out the data rather than throwing an exception
		}
		newDict.add(PdfName.LENGTH, new PdfInteger(m_contents.size()));
		return result;
	}

	/**
	 * Computes the MD5 digest of the dictionary entries and the stream bytes,
	 * caching the result.
	 */
	public byte[] getDigest(){
		DebugContext dc = m_dcGetDigest;
		
		try{ 			
			if (m_digest == null) {
				MessageDigest md = MessageDigest.getInstance("MD5");
							
				final ByteArrayOutputStream baos=new ByteArrayOutputStream();
				writeDigestBytes(baos);
				
				m_digest = md.digest(baos.toByteArray());
				baos.close();
			}
		}catch(Exception e){
			dc.exception(e);
		}
		
		return m_digest;		
	}

    public void writeDigestBytes(ByteArrayOutputStream baos) throws IOException {
        super.writeDigestBytes(baos);
        
        // Keys are sorted so the digest does not depend on the dictionary's enumeration order.
        PdfName[] keys = new PdfName[m_dictionary.size()];
        
        int ix = 0;
        for( Enumeration e = m_dictionary.keys() ; e.hasMoreElements() ; keys[ix++] = (PdfName)e.nextElement() );
        Arrays.sort(keys,0,ix);
        
        // The count includes the NAMEKEY entry even though its key and value are left out below,
        // so streams that differ only in that entry hash alike.
        writeInt32(baos,ix);
        
        for( int i = 0 ; i < ix ; i++ ) {
            if( !keys[i].equals(PdfName.NAMEKEY) ) {
                keys[i].writeDigestBytes(baos);
                m_dictionary.get(keys[i]).writeDigestBytes(baos);
            }
        }
        baos.write(getByteArray());
    }
    
    private final void contentsReset() {
	    // clean up content bytes; only allow for recreation if necessary.
	    try {
	    	m_contents.close();
	    } catch (Exception ioe) {
	    	//this should never happen.
	    }
	    // The replacement buffer uses the default capacity, not the size given to the constructor.
	    m_contents = new D2eByteArrayOutputStream("PdfStream");
	}

	/**
	 * Writing applies the filters as a side effect, so later appends throw IllegalStateException.
	 */
	public int writeTo(D2eByteArrayOutputStream out) throws IOException {
		return writeAndEncrypt(out, null);
	}

	/**
	 * 
	 * If we are comparing beside by side (beyond just object type), 
	 * then we just compare the stream bytes.
	 * @param obj the object to be compared
	 * @param pr the reader
	 *
	 * @return true if the object and this instance are equal as stream objects
	 */
	public boolean equals(Object obj, PdfDocumentReader pr) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj instanceof PdfStream) {
			PdfStream stm = (PdfStream)obj;
			byte[] p = stm.getOriginalByteArray();
			byte[] o = getOriginalByteArray();
			if (p.length == o.length) {
				for (int i=0; i<o.length; i++) {
					if (p[i] != o[i]) return false;
					result = true;
				}
			}
		}
		return result;
	}
}
