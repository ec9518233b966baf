package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.io.D2EOutputStream;
import com.selverix.d2e.io.IoUtility;
import com.selverix.d2e.parm.FileDef;
import com.selverix.d2e.parm.FileDefList;
import com.selverix.d2e.parm.ParmException;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.EncryptionDictionary;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.LinearizationParams;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.SignableObject;
import com.selverix.d2e.transform.component.pdf.driver.reader.ObjectStreamParser;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PdfFileReader {
	
	/**
	 * the list of cross-reference entries
	 */
	private final TreeSet m_xentries = new TreeSet (); 
		  
	private final TreeMap m_xmapping = new TreeMap (); 
	
	/**
	 * objects that have been removed from the DOM
	 */
	private final TreeSet m_xremoved = new TreeSet (); 

	/**
	 * the list of trailer dictionaries
	 */
	private Stack m_trailers = new Stack (); // <PdfDictionary>
	
	/**
	 * internal buffer for reading/parsing operations.
	 */
	private byte [] m_buffer = new byte[0x800];
	
	/**
	 * internal offset counter to use with parsing operations
	 */
	private int [] offset = { 0 };
	
	/**
	 * the underlying file stream
	 */
	private InputStream m_pdf = null;
	
	/**
	 * the size of the underlying byte stream
	 */
	private long m_fileSize = 0;
	
	private int m_initialOffset = 0;
	
	private LinearizationParams m_linear = null;
	
	private int m_objAccessCount = 0;
	
	private EncryptionDictionary m_encryptDict = null;
	
	private EncryptionDictionary m_decryptDict = null;

	/**
	 * Retrieves the cross-reference data from the underlying byte sequence.
	 * Upon calling the method, the state of the TreeMap that is used to organize the cross-reference
	 * entries is not cleared and it is up to the caller to ensure that the state of the TreeMap
	 * is correct before calling this method.
	 * @param start the starting position to search
	 * @param replaceTable whether existing entries in the mapping are overwritten
	 * @return the stream data object
	 */
	private final PdfStream readXrefStream (int start, boolean replaceTable) throws IOException, PdfParseException{
		seekTo (start);
		final byte [] buffer = new byte[0x800];
		m_pdf.read (buffer);
		final int [] offset = { 0 }; 
		final int size = ((PdfInteger) ((ContentOperation) PdfParserUtilities.parseObject (buffer, buffer.length, offset, 1)).getOperand (0)).getValue ();
		m_xremoved.add (new Integer (size)); 
		final PdfStream xrefStream = (PdfStream) PdfParserUtilities.parseObject (buffer, buffer.length, offset, 0); 
		final PdfDictionary xrefDictionary = xrefStream.getDictionary (); 
		final int sz = ((PdfInteger) xrefDictionary.get (PdfName.SIZE)).getValue ();
		final int trueSize = ((PdfInteger) xrefDictionary.get (PdfName.LENGTH)).getValue ();
		
		PdfArray indexArray = (PdfArray) xrefDictionary.get (PdfName.INDEX); 
		
		// if there is no index for the range of objects in the xref stream, assume they span [0,Size).
		if (indexArray == null) {
			indexArray = new PdfArray (); 
			indexArray.add (new PdfInteger (0));
			indexArray.add (new PdfInteger (sz));
		}
		if (trueSize < 0 || (m_fileSize > 0 && trueSize > m_fileSize - ((long) start + offset[0]))) {
			throw new IOException ("Cross-reference stream length of " + trueSize + " is outside the PDF data");
		}
		final byte [] stm = new byte[trueSize]; 
		seekTo (start + offset[0]);
		m_pdf.read (stm);
		xrefStream.append (stm, 0, trueSize);
		PdfParserUtilities.decodeFilters (xrefStream);
		final PdfArray wArray = (PdfArray) xrefDictionary.get (PdfName.W); // <PdfInteger>
		if (wArray == null || wArray.getSize () < 3) {
			throw new IOException ("Cross-reference stream has an invalid W array");
		}
		final int [] arrW = { 
				((PdfInteger) wArray.get (0)).getValue (),
				((PdfInteger) wArray.get (1)).getValue (),
				((PdfInteger) wArray.get (2)).getValue () }; 
		if (arrW[0] < 0 || arrW[1] < 0 || arrW[2] < 0) {
			throw new IOException ("Cross-reference stream has an invalid W array");
		}
		final long entryWidth = (long) arrW[0] + arrW[1] + arrW[2];
		
		// each index pair <FirstObjNum, NumObjs> describes a run of entries in the decoded stream
		final byte [] decodedStream = xrefStream.getByteArray ();
		int xrefPosition = 0;

		for (int i = 0; i < indexArray.getSize () / 2; i++) {
			int firstObjectNumber = ((PdfInteger) indexArray.get (i << 1)).getValue (); 
			final int objectCount = ((PdfInteger) indexArray.get ((i << 1) + 1)).getValue ();
			if (objectCount < 0 || (objectCount > 0 && (entryWidth == 0 || objectCount > (decodedStream.length - xrefPosition) / entryWidth))) {
				throw new IOException ("Cross-reference stream index exceeds the stream data");
			}
			
			for (int j = 0; j < objectCount; j++) {
				final int fieldOne = readInt (decodedStream, xrefPosition, arrW[0]); 
				xrefPosition += arrW[0]; 
				final int fieldTwo = readInt (decodedStream, xrefPosition, arrW[1]);
				xrefPosition += arrW[1];
				final int fieldThree = readInt (decodedStream, xrefPosition, arrW[2]);
				xrefPosition += arrW[2]; 
				XrefEntry entry = null;
				
				// insert the cross-reference entry into the map. If we're parsing an older entry,
				// don't overwrite any existing entries with the same object number.
				final Integer objectNumber = new Integer (firstObjectNumber); 
				
				switch (fieldOne) {
				case 1:
					entry = new XrefEntry (firstObjectNumber, fieldThree, fieldTwo);
					m_xentries.add (entry);
					if (replaceTable || (!m_xmapping.containsKey (objectNumber))) {
						m_xmapping.put (objectNumber, entry);
					}
					break;
				case 2:
					if (replaceTable || (!m_xmapping.containsKey (objectNumber))) {
						entry = new CompressedEntry (firstObjectNumber, fieldTwo, fieldThree);
						m_xmapping.put (new Integer (firstObjectNumber), entry);
					}
				default:
				}
				++firstObjectNumber; 
			}
		}
		return xrefStream;
	}
	
	/**
	 * Reads a big-endian unsigned integer of <code>len</code> bytes starting at <code>pos</code>.
	 */
	private final int readInt (byte [] buffer, int pos, int len) {
		int arg = 0;
		while (len-- > 0) {
			arg = (arg << 8) + (buffer [pos++] & 0xFF); 
		}
		return arg;
	}

	public boolean isLinearized () {
		return m_linear == null ? true : false;
	}
	
	public boolean isEncrypted () {
		final PdfDictionary trailerDict = (PdfDictionary) m_trailers.peek ();
		return trailerDict.hasKey (PdfName.ENCRYPT) && !((trailerDict.get (PdfName.ENCRYPT)) instanceof PdfNull);
	}

	/**
	 * Reads the cross-reference table at <code>start[0]</code> and returns its trailer dictionary.
	 */
	private final PdfDictionary readXrefTable (long [] start, long size, int [] firstOffset) throws IOException, PdfParseException{
		final long currentPosition = start [0];
		
		// read the xref table and its trailer
		
		int currentObjectNumber = 0;
		int bytesRead = 0;
		
		if (m_pdf.markSupported ()) {
			m_pdf.reset ();
		}
		
		long adjusted = start [0]; 
		if (m_pdf instanceof D2EInputStream) {
			((D2EInputStream) m_pdf).seekTo(adjusted);
		} else {
			do {
				if (adjusted > m_fileSize) {
					throw new RuntimeException ("Xref position of " + adjusted + " is greater than PDF length of " + m_fileSize + ".  The PDF appears to be missing some of its bytes"); 
				}
				adjusted -= m_pdf.skip (adjusted);
			} while (adjusted > 0); 
		}

		firstOffset [0] = -1; 
		while (true) {
			bytesRead = readLine ();
			start[0] += bytesRead; 
			offset[0] = 0; 
			final PdfObject nextLine = PdfParserUtilities.parseObject (m_buffer, bytesRead, offset, 11); 
			
			if (nextLine instanceof PdfArray) {
				currentObjectNumber = ((PdfInteger) ((PdfArray) nextLine).get (0)).getValue (); 
			} else if (nextLine instanceof ContentOperation) {
				ContentOperator op = ((ContentOperation) nextLine).getOperator ();
				if (op.equals (ContentOperator.TRAILER_KEYWORD)) {
					if (firstOffset [0] < 0) {
						firstOffset [0] = (int) size;
					}
					int totalBytesRead = bytesRead; 
					if (size == 0) {
						Iterator iter = m_xentries.iterator ();
						iter.next ();
						size = ((XrefEntry) iter.next ()).offset + m_initialOffset;
					}
					bytesRead = m_pdf.read (m_buffer, totalBytesRead, (int) (size - start [0]));
					
					start [0] += bytesRead; 
					bytesRead += totalBytesRead; 
					PdfDictionary dictionary = (PdfDictionary) ((ContentOperation) PdfParserUtilities.parseObject (m_buffer, bytesRead, offset, 3)).getOperand (0); 
					if (m_linear != null) {
						PdfObject main = PdfParserUtilities.parseObject (m_buffer, bytesRead, offset, 0);
						m_xentries.add (new XrefEntry (0, 0, ((PdfInteger) main).getValue ()));
					}
					return dictionary; 
				} else if (op.equals (ContentOperator.END_PATH) || op.equals (ContentOperator.FILL)) {
					PdfObject [] operands = ((ContentOperation) nextLine).getOperands ();
					
					final int position = ((PdfInteger) operands[0]).getValue ();
					
					if (op.equals (ContentOperator.END_PATH)) {
						final XrefEntry entry = new XrefEntry (currentObjectNumber, ((PdfInteger) operands[1]).getValue (), position);
						m_xentries.add (entry);
						final Integer objectNumber = new Integer (currentObjectNumber); 	
						// we need to handle the case in a linearized PDF file where a duplicate xref entry can try to be inserted
						synchronized (m_xmapping) {
							if (!m_xmapping.containsKey (objectNumber)) {
								m_xmapping.put (objectNumber, entry);
							} else if (m_linear != null && (((XrefEntry) m_xmapping.get (objectNumber)).offset < entry.offset) ){
								m_xmapping.put (objectNumber, entry);
							}
						}
						
						if (firstOffset[0] < 0 || firstOffset[0] > position) {
							firstOffset[0] = position; 
						}
					}
					currentObjectNumber += 1;
				} else if (op.equals (ContentOperator.OBJ_KEYWORD)) {
					return readXrefStream ((int) currentPosition, false).getDictionary ();
				} else {
					continue;
				}
			}
		}
	}
	
	public PdfObject getObjectData (int objectNumber) throws IOException, PdfParseException {
		
		final XrefEntry entry;
		
		synchronized (m_xmapping) {
			entry = (XrefEntry) m_xmapping.get (new Integer (objectNumber)); 
		}
		if (entry == null) {
			return PdfNull.NULL; 
		}
		PdfObject obj = null;
		
		synchronized (entry) {
			if (entry == null) {
				return null;
			} else if (entry.dirty && entry.freeFlag) {
				return entry.getObject (); // return the cached object
			} else if (entry.freeFlag) {
				entry.incrementRefCount ();
				synchronized (this) {
					m_objAccessCount++;
				}
				
				return entry.getObject ();
			} else if (entry instanceof CompressedEntry) {
				final CompressedEntry cEntry = (CompressedEntry) entry;
				final PdfStream stm = (PdfStream) getObjectData (cEntry.streamNumber); 
				PdfParserUtilities.decodeFilters (stm);
				final int [][] xref = ObjectStreamParser.parseObjectStreamIndex (stm); 
				final int indexNumber = cEntry.index; 
				int length = 0; 
				if (indexNumber < (xref.length - 1)) {
					length = xref[indexNumber + 1][1] - xref[indexNumber][1]; 
				} else {
					length = stm.getStream ().size () - xref[indexNumber][1]; 
				}
				byte [] value = new byte [length]; 
				System.arraycopy (stm.getByteArray (), xref[indexNumber][1], value, 0, value.length); 
				offset[0] = 0;
				obj = PdfParserUtilities.parseObject (value, value.length, offset, 0);
				markObjectParsed (objectNumber, obj);
				markObjectDirty (objectNumber);
			} else {
				final byte [] buffer = new byte [entry.reserved];
				
				int bytesRead = 0;
				synchronized (m_pdf) {
					if (m_pdf instanceof D2EInputStream) {
						((D2EInputStream) m_pdf).seekFromCurrent (entry.offset + m_initialOffset - ((D2EInputStream) m_pdf).getCurrentOffset ());
					} else {
						m_pdf.reset ();
						long advance = entry.offset + m_initialOffset;
						do {
							advance -= m_pdf.skip (advance);
						} while ((advance) > 0);
					}
					offset [0] = 0;
					bytesRead = m_pdf.read (buffer, 0, buffer.length); 
					
					PdfParserUtilities.parseObject (buffer, bytesRead, offset, 1);
					obj = PdfParserUtilities.parseObject (buffer, bytesRead, offset, 0);
					if (obj instanceof PdfStream) {
						final int initialOffset = offset [0]; 
						final PdfObject dataObject = ((PdfStream) obj).getDictionary ().get (PdfName.LENGTH);
						int len = 0; 
						if (dataObject == null) {
							return obj;
						} else if (dataObject instanceof IndirectReference) {
							len = ((PdfInteger) getObjectData (((IndirectReference) dataObject).getNumber ())).getValue (); 
						} else {
							len = ((PdfInteger) dataObject).getValue ();
						}
						
						((PdfStream) obj).append (buffer, initialOffset, Math.min (bytesRead - initialOffset, len)); 
						entry.accessCount = initialOffset;
					}
				}
				markObjectParsed (objectNumber, obj);
				
				if (m_decryptDict != null) {
					obj.decrypt (m_decryptDict.computeObjectKey (objectNumber));
				}
				synchronized (this) {
					m_objAccessCount++;
				}
				
			}
			return obj;
		}
	}
	
	public PdfObject getObjectData (PdfObject source) throws IOException, PdfParseException {
		if (source instanceof IndirectReference) {
			return getObjectData (((IndirectReference) source).getNumber ());
		} else {
			return source;
		}
	}
	
	public void setEncryption () {
		m_encryptDict = new EncryptionDictionary(); 
		PdfString idPair = null; 
		PdfDictionary trailerDict = (PdfDictionary) m_trailers.peek (); 
		if (!trailerDict.hasKey (PdfName.ID)) {
			try {
				MessageDigest digest = MessageDigest.getInstance ("MD5");
				byte [] arg = digest.digest (new StringBuffer ()
					.append ("PDF")
					.append (System.currentTimeMillis ())
					.toString ().getBytes ("UTF-8"));
				idPair = new PdfString (arg, true);
				PdfArray array = new PdfArray ();
				array.add (idPair);
				array.add (idPair); 
				trailerDict.add (PdfName.ID, array);
			} catch (Exception e) {
				// the ID is left unset if the digest cannot be computed
			}
		} else {
			idPair = (PdfString) ((PdfArray) trailerDict.get (PdfName.ID)).get (0);
			idPair.getBytes ();
		}
	}
	
	public void setUserPassword (String password) {
		if (m_encryptDict != null) {
			m_encryptDict.setUserPassword (password);
		}
	}
	
	public void setOwnerPassword (String password) {
		if (m_encryptDict != null) {
			m_encryptDict.setOwnerPassword (password);
		}
	}
	
	public void useStrongEncryption () {
		if (m_encryptDict != null) {
			m_encryptDict.enable128Bit ();
		}
	}
	
	public void enablePrint (boolean enable) {
		if (m_encryptDict != null) {
			if (enable) {
				m_encryptDict.allowPrint (); 
			} else {
				m_encryptDict.denyPrint ();
			}
		}
	}
	
	public void enableChange (boolean enable) {
		if (m_encryptDict != null) {
			if (enable) {
				m_encryptDict.allowChange (); 
			} else {
				m_encryptDict.denyChange ();
			}
		}
	}
	
	public void enableSelect (boolean enable) {
		if (m_encryptDict != null) {
			if (enable) {
				m_encryptDict.allowSelect (); 
			} else {
				m_encryptDict.denySelect ();
			}
		}
	}
	
	public void enableNotes (boolean enable) {
		if (m_encryptDict != null) {
			if (enable) {
				m_encryptDict.allowNotes (); 
			} else {
				m_encryptDict.denyNotes ();
			}
		}
	}
	
	public void enablePrint () {
		if (m_encryptDict != null) {
			m_encryptDict.allowPrint (); 
		}
	}
	
	public void enableChange () {
		if (m_encryptDict != null) {
			m_encryptDict.allowChange (); 
		}
	}
	
	public void enableSelect () {
		if (m_encryptDict != null) {
			m_encryptDict.allowSelect (); 
		}
	}
	
	public void enableNotes () {
		if (m_encryptDict != null) {
			m_encryptDict.allowNotes (); 
		}
	}
	
	public void enableFormFilling (boolean enable) {
		if (m_encryptDict != null) {
			if (enable) {
				m_encryptDict.allowFormFill (); 
			} else {
				m_encryptDict.denyFormFill ();
			}
		}
	}
	public void disableFormFilling () {
		if (m_encryptDict != null) {
			m_encryptDict.denyFormFill ();
		}
	}
	
	public void disableAccessibility () {
		if (m_encryptDict != null) {
			m_encryptDict.denyAccessibility (); 
		}
	}
	
	public void allowAccessibility (boolean enable) {
		if (m_encryptDict != null) {
			if (enable) {
				m_encryptDict.allowAccessibility ();
			} else {
				m_encryptDict.denyAccessibility (); 
			}
		}
	}
	
	public void disableAssembly () {
		if (m_encryptDict != null) {
			m_encryptDict.denyAssembly (); 
		}
	}
	
	public void disableHighResPrint () {
		if (m_encryptDict != null) {
			m_encryptDict.denyHiRes (); 
		}
	}
	
	private ArrayList m_secondPassObjects = new ArrayList (); 

	public void addForSecondPass (SignableObject obj) {
		m_secondPassObjects.add (obj);
	}
	
	private static Vector m_skippedPageKeys  = null;
	
	private static Vector m_skippedAnnotKeys = null;

	public void writeTo (String outputFile) throws IOException, PdfParseException {
		final IoUtility io = new IoUtility ();
		try {
			FileDef fileDef = new FileDef (outputFile);
			FileDefList fullList = new FileDefList (""); 
			fullList.addEntry (fileDef);
			D2EOutputStream writer = io.createOutputStream (fullList);
			writeTo (writer);
			writer.flush ();
			writer.close ();
		} catch (ParmException error) {
			throw new IOException ("D2EOutputStream exception"); 
		} catch (SelverixIOException exception) {
			throw new IOException ("D2EOutputStream exception");
		}
	}
	
	public void writeTo (OutputStream output) throws IOException, PdfParseException {
		try {
			final IoUtility io = new IoUtility ();
			final D2EOutputStream writer = io.createOutputStream ("", "", output);
			
			writeTo (writer);
		} catch (SelverixIOException exception) {
			throw new IOException (exception.getMessage ()); 
		}
	}
}
