package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.exceptions.ExceptionUtil;
import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.io.ForceSeekableInputStream;
import com.selverix.d2e.log.LogMessageHandler;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.EncryptionDictionary;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.LinearizationParams;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfBoolean;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.driver.reader.BookmarkNode;
import com.selverix.d2e.transform.component.pdf.driver.reader.XrefTableReader;
import com.selverix.d2e.transform.component.pdf.parser.ParserContext;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;
import com.selverix.framework.util.IntFactory;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

public class PdfDocumentReader  {

    private static DebugContext startReaderDebug = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.PdfReader.startReader");

    private static DebugContext readHeaderDebug = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.PdfReader.readHeader");
    private static DebugContext pageIteratorDebug = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.PdfReader.PageIterator.getNextElement");
    public static final String ISO_8859_1 = "ISO-8859-1";

	private D2EInputStream inputStream;	
	private D2EInputStream seekableStream;

	private long fileLength;
	/**
	 * Holds the first 2048 bytes for header parsing and is then reused for the 256-byte tail
	 * windows.
	 */
	private byte[] buffer = new byte[2048];
	private boolean linearized = false;
	private boolean opened = false;
	private XrefTableReader xrefTable;
	private byte[] documentId;
	private EncryptionDictionary decryptor = null;
	private int headerOffset = 0;
	private int startxrefOffset = 0;
	private LinearizationParams linearizedParams;

	private PdfDictionary catalog;
	private boolean hasCollection = false;
	private boolean needsRendering = false;
	private PdfDictionary pageTreeRoot;
	private int pageCount;

	private ParserContext _parser = new ParserContext();
	
	private String userPassword = "";
	private String ownerPassword = "";

    private HashMap objectCache=new HashMap();
  
	/** Holds value of property logHandler. */
	LogMessageHandler logHandler;	
	
	/** Creates a new PdfDocumentReader class. 
     * @param inputStream The input stream to read from.
     * @param logHandler D2E log handler
	 */
    public PdfDocumentReader(D2EInputStream inputStream, LogMessageHandler logHandler) throws IOException{
		this.inputStream = inputStream;
		this.logHandler = logHandler;
        fileLength = inputStream.getLength();
	}

	/** Creates a new PdfDocumentReader class.*/
    public PdfDocumentReader(D2EInputStream inputStream) throws IOException {
       this.inputStream = inputStream;
       fileLength = inputStream.getLength();
    }
	
	/** Sets the owner password.
	 * @param password the owner password
	 */
	public void setOwnerPassword(String password){
		// Must be set before loadDocument, which initializes encryption. A null password is stored
		// as an empty one.
		if(password == null) password = "";
		ownerPassword = password;
	}

	/** Sets the user password.
	 * @param password the user password
	 */
	public void setUserPassword(String password){
		if (password == null) password = "";
		userPassword = password;
	}

	/** Starts reading the document.
     */
    public void loadDocument() throws IOException, PdfParseException{
		DebugContext ctx = startReaderDebug;
        seekableStream = ForceSeekableInputStream.forceSeekable(this.inputStream, 100000, null, null, null);
		// -1 marks a length the original stream could not report; the seekable stream supplies it.
		if(fileLength == -1)
            fileLength = seekableStream.getLength();
		
		// An empty file returns with the xref, catalog and page tree left unset.
		if(fileLength == 0) return;

		// findTrailerEnd must run first. It parses the first 2048 bytes held in buffer and decides
		// whether the file is linearized. findStartXref then seeks to the tail and overwrites
		// buffer.
		long endOfTrailer = findTrailerEnd();
		long startOfXref = findStartXref();

		if(ctx.isEnabled(9)){
            ctx.log(9, "EndOfTrailer = " + endOfTrailer + ", StartOfXref = " + startOfXref);
        }
		XrefTableReader currentXref;
		if (linearized){

			boolean isModified = false;

			// The file has grown beyond its linearized length: it was updated incrementally, so the whole xref chain is read.
			if ( (fileLength - linearizedParams.getFileLength()) > startxrefOffset + bufferSize ) {
				// With pageCount back at 0, the count is later read from the page tree's Count
				// instead of from the linearization dictionary.
				this.pageCount = 0;
				isModified = true;

                // Clearing the flag also makes resolveOffsets treat the file as non-linearized.
                this.linearized = false;
			}

			if (isModified){
                if(ctx.isEnabled(9)){
                    ctx.log(9, "Init Xref (MODIFIED) (initOffset=" + headerOffset + ", startOfXref=" + startOfXref + ", end=" + fileLength + ")");
                }
                try{
                    xrefTable = new XrefTableReader(this, seekableStream, headerOffset, startOfXref, fileLength);
                }catch( Exception ex){
                    ctx.exception(ex);
                    throw new PdfParseException("Invalid xref table. Detailed message: " + ExceptionUtil.getRootCauseDescription(ex));
                }
                currentXref = xrefTable;

                long currentEnd = fileLength;
                int outerCount = 0;
                // Walks back along the Prev chain. Each section is loaded up to its own first
                // offset. If that offset lies before its Prev offset, the end used for the newer
                // section is used instead.
                while (currentXref.hasPrev() && currentXref.getStreamOffset() != 0)
				{
					long begin = currentXref.getFirstOffset();

                    if (begin < currentXref.getPrevOffset()) {
                        begin = currentEnd;
                    }
					currentXref.loadPrev(seekableStream, begin);

                    ctx.log(9, "Creating link, end={0}", begin);

	                // Caps the chain at about a thousand links, so a cyclic Prev chain ends in a
	                // parse exception instead of an endless loop.
	                if (outerCount++ > 1000){
        	            throw new PdfParseException("Invaid xref table: get Previous xref");
            	    }
	                currentEnd = currentXref.getFirstOffset();

					currentXref = currentXref.getPrev();
				}
				// The oldest section reached is loaded up to the first offset of the section newer
				// than it.
				currentXref.loadPrev(seekableStream, currentEnd);
			} else{
                if(ctx.isEnabled(9)){
                    ctx.log(9, "Init Xref - NON-Modified (initOffset=" + headerOffset + ", startOfXref=" + startOfXref + ", end=" + endOfTrailer + ")");
                }
                try{
                    xrefTable = new XrefTableReader(this, seekableStream, headerOffset, startOfXref, endOfTrailer);
                    xrefTable.resetStreamOffset();
                }catch (Exception ex){
                    ctx.exception(ex);
                    throw new PdfParseException("Invaid xref table. Detailed message: " + ExceptionUtil.getRootCauseDescription(ex));
                }
                ctx.log(9, "Creating link, end={0}", fileLength);
                // The Prev section is read with the end of the file as its limit.
                xrefTable.loadPrev(seekableStream, fileLength);
        	}
		}
		else
		{
            if(ctx.isEnabled(9)){
                ctx.log(9, "Init Xref - NON-Linearized (initOffset=" + headerOffset + ", startOfXref=" + startOfXref + ", end=" + endOfTrailer + ")");
            }
            xrefTable = new XrefTableReader(this, seekableStream, headerOffset, startOfXref, endOfTrailer);
			int count = 0;

			currentXref = xrefTable;
			while (currentXref.hasPrev()){
				ctx.log(9, "Creating link, end={0}", currentXref.getFirstOffset());

                // Same cap as for the modified linearized case, guarding against a cyclic Prev
                // chain.
                if (count++ > 1000) {
					throw new PdfParseException("Invaid xref table: get Previous xref");
				}
                currentXref.loadPrev(seekableStream, currentXref.getFirstOffset());

				currentXref = currentXref.getPrev();
			}
		}

        try{
            xrefTable.resolveOffsets(linearized);
		}catch(Exception ex){
			ctx.exception(ex);
			throw new PdfParseException("Invaid xref table. Detailed message: " + ExceptionUtil.getRootCauseDescription(ex));
		}

		// Now that we've finished building the xref, we need to read the root
        catalog = (PdfDictionary) resolve(xrefTable.getTrailer().get(PdfName.ROOT));

		// Now that there are no more links remaining in the trail, we may process the trailer dictionary
		// to retrieve any remaining information
		PdfDictionary trailer = xrefTable.getTrailer();
		
		// An Encrypt entry holding PDF null counts as unencrypted.
		if(trailer.hasKey(PdfName.ENCRYPT)
			&& !(trailer.get(PdfName.ENCRYPT) instanceof PdfNull)){
			initEncryption(trailer);
		}

		// Check for Collection
		if (catalog.hasKey(PdfName.COLLECTION)){
			hasCollection = true;
		}
		else{
			hasCollection = false;
		}

		// Check for NeedsRendering
        if(catalog.hasKey(PdfName.NEEDSRENDERING)) {
			needsRendering = ((PdfBoolean)catalog.get(PdfName.NEEDSRENDERING)).getValue();
		}

		pageTreeRoot = (PdfDictionary) resolve(catalog.get(PdfName.PAGES));
		// pageCount is still 0 here unless an unmodified linearized file supplied it from its
		// linearization dictionary.
		if(pageCount == 0){
            pageCount = ((PdfInteger) pageTreeRoot.get(PdfName.COUNT)).getValue();
        }

		if (catalog.hasKey(PdfName.ACROFORM)){
			processAcroForm(ctx);
		}

		if (catalog.hasKey(PdfName.COLLECTION)){
			processCollection(ctx);
		}
	}

    /**
     * Produces debug output only and returns at once unless debug level 9 is enabled.
     */
    private final void processAcroForm(DebugContext ctx) throws IOException, PdfParseException {
		if (!ctx.isEnabled(9)) return;

        PdfDictionary acroFormDict = (PdfDictionary) resolve(catalog.get(PdfName.ACROFORM));

		if (acroFormDict.hasKey(PdfName.XFA)) {
			
			PdfObject xfa = resolve(acroFormDict.get(PdfName.XFA));
            if(xfa instanceof PdfStream){
                PdfParserUtilities.decodeFilters((PdfStream) xfa);
            }
        }
		if (catalog.hasKey(PdfName.NEEDSRENDERING)){
			PdfBoolean nr = (PdfBoolean)resolve(catalog.get(PdfName.NEEDSRENDERING));
		}
	}

    /**
     * Produces debug output only and returns at once unless debug level 9 is enabled.
     */
    private final void processCollection(DebugContext ctx) throws IOException, PdfParseException {
		if (!ctx.isEnabled(9)) return;
				PdfObject collection = resolve(catalog.get(PdfName.COLLECTION));
		PdfObject d = null;
		PdfObject temp = null;

		if (collection instanceof PdfDictionary){
			if (((PdfDictionary)collection).hasKey(PdfName.D))
				d = resolve(((PdfDictionary)collection).get(PdfName.D));
		}

        if (catalog.hasKey(PdfName.NAMES)) {
			PdfObject namesDict = resolve(catalog.get(PdfName.NAMES));
			if (namesDict instanceof PdfDictionary)
				if (((PdfDictionary)namesDict).hasKey(PdfName.EmbeddedFiles))
					temp = resolve(((PdfDictionary)namesDict).get(PdfName.EmbeddedFiles));
		}

		if (ctx.isEnabled(9)){
			if (d != null)
				if (d instanceof PdfString){
                    ctx.log(9, "COLLECTION initial D=" + ((PdfString)d).getBytes());
                }
			if (temp != null)
				if (temp instanceof PdfDictionary){
					if (((PdfDictionary)temp).hasKey(PdfName.NAMES)){
						temp = resolve(((PdfDictionary)temp).get(PdfName.NAMES));
						if (temp instanceof PdfArray){

							for (int z = 0; z < ((PdfArray)temp).getSize(); z++){
								PdfObject o = ((PdfArray)temp).get(z);
								if (o instanceof PdfString) 
									ctx.log(9, "COLLECTION name=" + ((PdfString)o).toString());
					
								else if (o instanceof IndirectReference){
									o = resolve(o);
									if (o instanceof PdfDictionary){
				                        ctx.log(9, "COLLECTION file spec dict=...");
										
										if (((PdfDictionary)o).hasKey(PdfName.EF)){
											o = ((PdfDictionary)o).get(PdfName.EF);
											if (((PdfDictionary)o).hasKey(PdfName.F)){
												PdfObject pdo = resolve(((PdfDictionary)o).get(PdfName.F));
												if (pdo instanceof PdfStream)
												{
                                                    PdfParserUtilities.decodeFilters((PdfStream) pdo);
                                                    byte[] imageBytes = ((PdfStream) pdo).getByteArray();
													if (ctx.isEnabled(20)){
														OutputStream os = new FileOutputStream("C:\\vision\\debug\\output\\EmbFile-" + z + ".pdf");
														os.write(imageBytes);
														os.close();
													}														
												}
								
											}
										}

									}

								}
							}
						}
					}
				}
		}
	}

    public boolean isCollection(){
		return hasCollection;
	}

    public boolean needsRendering(){
		return needsRendering;
	}
	
    public boolean isEncrypted(){
		return (decryptor != null);
	}

    /**
	 * Decrypts a PdfObject with the key of the given object number, if the document is
	 * encrypted and the object is encryptable and not yet locked. The object is locked
	 * afterwards so that it is not decrypted twice.
	 */
    public void decryptObject(PdfObject o, int objNum) {
        if(o!=null && decryptor != null && o.isEncryptable() && !o.isLocked()){
			o.decrypt(decryptor.computeObjectKey(objNum));
			o.lock();
		}
	}

    private final void initEncryption(PdfDictionary trailerDict) throws IOException, PdfParseException {
		// Without an ID array, encryption is not set up and decryptor stays null, so isEncrypted
		// reports false.
		if (!trailerDict.hasKey(PdfName.ID)){
			return;
		}
		
		PdfArray idarr = (PdfArray) trailerDict.get(PdfName.ID);
		// Only the first ID string feeds the key computation.
		documentId = ((PdfString)idarr.get(0)).getBytes();

        PdfDictionary encDict = (PdfDictionary) resolve(trailerDict.get(PdfName.ENCRYPT));
		
		try{
			decryptor = EncryptionDictionary.readEncryption(encDict, documentId);
			if (decryptor == null){
				// Fall back to building the encryption entries from the supplied passwords
				decryptor = EncryptionDictionary.create(encDict, ownerPassword, userPassword);
				decryptor.buildEntries(documentId);

                // The supplied passwords are checked by comparing the computed U entry with the
                // one stored in the file, on its first 16 bytes (revision 3 pads the rest arbitrarily).
                if(!java.util.Arrays.equals(((PdfString) decryptor.get(PdfName.U)).getBytes(), 0, 16, ((PdfString) encDict.get(PdfName.U)).getBytes(), 0, 16)){
					throw new PdfParseException("Incorrect passwords supplied.");
				}
			}
		}
		catch(NoSuchAlgorithmException nse){
			throw new PdfParseException("Decryption error. Details: " + nse.getMessage());
        }catch (UnsupportedEncodingException uee){
			throw new PdfParseException("Decryption error. Details: " + uee.getMessage());
		}
	}

    public void close() throws IOException {        
        seekableStream.close();     
    }

    private final void resetParser(){
        _parser.reset();
    }
	
	/**
	 * Reads the start of the file, locates the header comment and checks for a linearization
	 * dictionary in the first object.
	 * 
	 * @return for a linearized file, the offset at which the first-page trailer section ends;
	 * otherwise the file length.
	 */
    private final long findTrailerEnd() throws IOException, PdfParseException {
		DebugContext ctx = readHeaderDebug;

        int readBytes = seekableStream.read(buffer, 0, buffer.length);
        if(ctx.isEnabled(9)) ctx.log(9,"Read {0} bytes into buffer", readBytes);

		try{
			RE findRegExp = new RE( "%PDF-\\d+\\.\\d+");

            REMatch m;

			// The header is searched for only in the first 1024 bytes. headerOffset is the byte
			// count before "%PDF-".
			String bufferText = new String(buffer, 0, Math.min(readBytes, 1024), ISO_8859_1);
			if(ctx.isEnabled(9)) ctx.log(9,"Read line ({0} chars): " + bufferText, bufferText.length());

			if((m = findRegExp.getMatch(bufferText)) != null){
				headerOffset = PdfObject.toBytes(bufferText.substring(0, m.getStartIndex())).length;
			}
			else{
				throw new IOException("Can't find a valid header; file may not be a valid PDF document or the IoDirective specified with this file may be invalid.");
			}
		}
		catch(REException e)
		{
			// A regular expression error is only logged, and headerOffset then stays 0.
			ctx.exception(e);
		}


		int[] arrayOffset = new int[] { headerOffset };
        boolean inObject = false;
        int parseFlags = 3;
        ParserContext innerCtx = new ParserContext();

        try{
            while (true) {
                PdfObject o = PdfParserUtilities.parseObject(buffer, readBytes, arrayOffset, parseFlags, innerCtx);
                if (o == null)
					break;
				
				if(o instanceof PdfDictionary && inObject) 
				{
					// Look for "Linearized" key
					PdfDictionary dict = (PdfDictionary)o;
					
					if (dict.hasKey(PdfName.LINEARIZED)){
						linearizedParams = LinearizationParams.read(dict);
						linearized = true;
					}

                    if(ctx.isEnabled(9)) ctx.log(9,"Found dictionary, breaking loop");
                    break;
                }
                else if (o instanceof ContentOperation)
                {
                    ContentOperator op = ((ContentOperation)o).getOperator();
                    if (op.equals(ContentOperator.OBJ_KEYWORD) )
                    {
                        if(ctx.isEnabled(9)) ctx.log(9,"Found operator {0}, breaking loop", op.hashCode());
                        inObject = true;

                        // Flips bit 0 of the parse mode once the first obj keyword is seen (3
                        // becomes 2).
                        parseFlags ^= 1;
                    }

                    else if (op.equals(ContentOperator.ENDOBJ_KEYWORD)) {
                        if(ctx.isEnabled(9)) ctx.log(9,"Found operator terminator, breaking loop");
                        break;
                    }

                }
                else if(inObject){
                    if(ctx.isEnabled(9)) ctx.log(9,"Already processing object, breaking loop");
                    break;
                }

            }
        }catch(Exception ex){
            ctx.exception(ex);
        }
        // For a linearized file, the scan continues from where the header scan stopped and reads
        // on past the first xref section to find where its trailer ends.
        if (linearized){
			pageCount = linearizedParams.getPageCount();
			boolean xrefFound = false;
			long trailerOffset = 0L;
			int startXrefOffset = arrayOffset[0];
			resetParser();
			parseFlags = 3;
			while (true){
				PdfObject o = PdfParserUtilities.parseObject(buffer, readBytes, arrayOffset, parseFlags, innerCtx);
				if (o == null){
					break;
				}
				else if (o instanceof ContentOperation){
					ContentOperation op = (ContentOperation)o;
					ContentOperator c = op.getOperator();
					PdfObject[] pia = op.getOperands();
					int count = op.getCount();

					if (!xrefFound){
						if (c.equals(ContentOperator.XREF_KEYWORD)){
							startXrefOffset = arrayOffset[0];
							xrefFound = true;
						}
						else if (c.equals(ContentOperator.OBJ_KEYWORD)){
							// Flips bit 1 of the parse mode (3 becomes 1) when an object appears
							// where the xref keyword was expected.
							parseFlags ^= 2;
							xrefFound = true;
						}
					}
					else{
						// In an xref entry "offset generation n", the n keyword parses as
						// END_PATH, so the second-last operand is an offset. The first entry
						// pointing past the recorded xref position becomes the trailer end.
						if (c.equals(ContentOperator.END_PATH)){
							PdfInteger pi = (PdfInteger)pia[count - 2];
							if (pi.getValue() <= startXrefOffset)
								continue;
							trailerOffset = pi.getValue();
							break;
						}
						else{
							// Stream data is skipped by adding its Length, which must be a direct
							// integer here.
							if (pia != null && count > 0 && pia[0] instanceof PdfStream){
								PdfDictionary dict = ((PdfStream)pia[0]).getDictionary();
								arrayOffset[0] += ((PdfInteger)dict.get(PdfName.LENGTH)).getValue();
							}
							else if (c.equals(ContentOperator.ENDOBJ_KEYWORD)){
								trailerOffset = arrayOffset[0];
								break;
							}
						}
					}

				}
			}
			// Stays 0 when neither a matching entry nor endobj was found within the buffer.
			return trailerOffset;
		}
		else{
			return fileLength;
		}
	}
	
	/**
	 * Window size for findStartXref and for the growth check in loadDocument. It is static, so all
	 * readers share it.
	 */
	static int bufferSize = 256;

    private final long findStartXref() throws IOException, PdfParseException {
		int dataSize = 0;
		int size = bufferSize;
		
		long offset = 0L;

		// Stops once the window would reach the start of the file. A file of 256 bytes or fewer is
		// never searched and yields -1.
		while ( fileLength > size){
			try{
				seekableStream.seekTo(fileLength - size);
                dataSize = seekableStream.read(buffer, 0, bufferSize);
                resetParser();
				RE reg = new RE( "startxref\\s+(\\d+)\\s*%%EOF");			
				REMatch m;
				String str = null;
				str =  new String(buffer, 0, dataSize, ISO_8859_1);

				// The last marker in the window is the newest one; a small incremental update leaves the older one in view too.
				if ( ( m = PdfFileReader.lastMatch(reg, str) ) == null ){ 
                    // No match: the window grows by 206 bytes (bufferSize minus 50). Each window
                    // is still 256 bytes long, so consecutive windows overlap by 50 bytes and a
                    // marker that straddled the old window's start can still match.
                    size += (bufferSize - 50);
				}
				else{
					// Counts the bytes left in the window after the matched marker, assuming a
					// full 256-byte read. For example, a 30-character match at index 200 gives 256
					// - 200 - 30 = 26. loadDocument adds this to bufferSize when it tests whether
					// a linearized file has grown.
					startxrefOffset = (bufferSize - m.getStartIndex() ) - m.toString().length();
					offset = Long.parseLong(str.substring(m.getSubStartIndex(1), m.getSubEndIndex(1)));	// group 1 holds the offset value
					return offset;
				}
				
			}
			catch(REException e)
			{
				throw new IOException("Can't find file trailer.");
			}
		}
		return -1L;
	}
	
    public PdfObject getObject(int objNum) throws PdfParseException, IOException {
        PdfObject o=null;
        // The cache holds plain references for objects stored through addIndirectObject or
        // putObject, and SoftReferences for objects read from the file. A soft entry the collector
        // has cleared is read from the file again.
        Object obj = objectCache.get(IntFactory.valueOf(objNum));
        if (obj != null){
            if (obj instanceof SoftReference)
				o = (PdfObject) ((SoftReference) obj).get();
            else
                o=(PdfObject)obj;
        }
        if (o == null){
            o = readObject(objNum);
		}
		return o;
	}

    int nextObjectNumber = -1;

    /** Stores an object in the cache under the next free negative object number.
     * @return the object number assigned to the object
     */

    public int addIndirectObject(PdfObject object) {
        // Synthetic numbers count down from -1 (-1, -2, ...). They are held as plain references
        // because they cannot be re-read from the file.
        int objNum = nextObjectNumber;
        nextObjectNumber--;
        objectCache.put(IntFactory.valueOf(objNum), object);
        return objNum;
    }

    /** Stores an object in the cache under the given object number.
     */

    public void putObject(int objNum, PdfObject object) {
        objectCache.put(IntFactory.valueOf(objNum), object);
    }

    /**
     * Sections are searched newest first, so an object redefined by an incremental update resolves
     * to its latest version. A miss leaves o null. The null is cached inside a SoftReference,
     * which getObject treats as a miss, so the lookup repeats on the next call.
     */
    private final synchronized PdfObject readObject(int objNum) throws IOException, PdfParseException {
        PdfObject o = null;		
		XrefTableReader x = xrefTable;

    // Look the object up in the most recent xref section first, then in the previous ones.
        do{
            o = x.getObject(seekableStream, objNum);
            if(o!=null)
                break;
            if(!x.hasPrev())
                break;
            x = x.getPrev();
        }while(true);

		decryptObject(o, objNum);

        objectCache.put(IntFactory.valueOf(objNum), new SoftReference(o));		
        return o;
	}

	/** Dereferences a {@link PdfObject}. If the object is of type {@link IndirectReference},
	 * then it looks up the object it refers to. Otherwise, it leaves it as-is.
	 * 
	 * @param o the object to dereference.
	 * @return the dereferenced object, or <code>o</code> if it was not a reference.
	 * @throws IOException
	 * @throws PdfParseException
	 * @see #getObject(int)
	 */
    public PdfObject resolve(PdfObject o) throws IOException, PdfParseException {
		PdfObject result = null;
		if(o instanceof IndirectReference)
			result = getObject(((IndirectReference)o).getNumber());
		else
			result = o;
		return result;
	}
	
	public class PageIterator implements Iterator{
		private int pageNumber;
		private int endPage;
		ListIterator pageIterator = null;
		Stack parentStack = new Stack();
		HashSet visitedNodes = new HashSet();

		PageIterator(ListIterator pageIterator){
			this.pageIterator = pageIterator;
		}

        public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

        public void setEndPage(int endPage){
			this.endPage = endPage;
		}

		public PdfDictionary currentPage = null;


        /**
         * Advances and loads the next page into currentPage. next() only returns that field, so
         * hasNext must be called exactly once before each next. pageNumber goes up by one for each
         * page found.
         */
        public boolean hasNext(){
			boolean result = false;		
            result = (advancePage() && fetchNextPage());
			if (result)
				pageNumber++;
			return result;
		}

        private final boolean advancePage() {
			DebugContext ctx = pageIteratorDebug;
		
			// Once the current Kids list is exhausted, or pageNumber has passed a non-zero
			// endPage, parent iterators are popped until one still has entries.
			if (!pageIterator.hasNext() || (endPage != 0 && pageNumber > endPage)){		
				if (parentStack.size() > 0){
                    while (parentStack.size() > 0){
						pageIterator = (ListIterator)parentStack.pop();


						if (ctx.isEnabled(9)) ctx.log(9, "End Pages node");

				        if (pageIterator.hasNext())
							return true;
					}
					return false;
				}
				return false;
			}
			else return true;
		}

        public Object next(){
			return currentPage;
		}

        /**
         * Descends depth-first. An entry with Kids or Type Pages pushes the current iterator and
         * continues in its Kids; any other Page dictionary becomes currentPage. Any exception,
         * including one for a malformed entry, ends iteration with false instead of propagating.
         */
        private final boolean fetchNextPage(){
			DebugContext ctx = pageIteratorDebug;
            try{

                while (true){
                    if (!pageIterator.hasNext())
					{
						if (parentStack.size() == 0){
							currentPage = null;
							return false;
						}
						else
						{
							while (parentStack.size() > 0){
								pageIterator = (ListIterator)parentStack.pop();

							
								if (ctx.isEnabled(9)) ctx.log(9, "End Pages node");

								if (pageIterator.hasNext())
									break;
							}
							if (!pageIterator.hasNext()){
								currentPage = null;
								return false;
							}
						}
					}
						PdfObject o = (PdfObject) pageIterator.next();
						if (!(o instanceof IndirectReference)){
							throw new PdfParseException("Unable to get object data. Invalid data when expecting Pdf Dictionary");
						}
						int ptrNum = ((IndirectReference)o).getNumber();					
						o = resolve(o);
						if (!(o instanceof PdfDictionary)){
							throw new PdfParseException("Suspicious data found in Pages array: " + (o == null? "null": o.toString() ) );
						}
						PdfDictionary dict = (PdfDictionary) o;
						
						o = dict.get(PdfName.TYPE);
						// Rejects a Pages node without Kids and any Type other than Page or Pages.
						if ( (PdfName.PAGES.equals(o) && !dict.hasKey(PdfName.KIDS)) ||
								(!PdfName.PAGE.equals(o) && !PdfName.PAGES.equals(o))){
							throw new PdfParseException("Suspicious data found in Pages array: " + dict.toString() );
						}

						if (dict.hasKey(PdfName.KIDS) || PdfName.PAGES.equals(o)){
							// A Pages node reached twice means the tree has a cycle.
							if (!visitedNodes.add(IntFactory.valueOf(ptrNum))){
								throw new PdfParseException("Suspicious data found in Pages array: " + dict.toString() );
							}
							
							parentStack.push(pageIterator);
						
							if (ctx.isEnabled(9)) ctx.log(9, "Start Pages node = " + ptrNum);
					
							pageIterator = ((PdfArray)resolve(dict.get(PdfName.KIDS))).getList().listIterator();
						}

						else{				
							currentPage = dict;
							if (ctx.isEnabled(9)) ctx.log(9, "Next Page = " + ptrNum);

							return true;
						}
				}
			}
			catch(Exception e){
				currentPage = null;
				return false;
			}
		}

        /**
         * Removal is not supported; the call does nothing.
         */
        public void remove(){}

        public void pushIterator(ListIterator pageIterator ){
			this.parentStack.push(pageIterator);
		}

        public void popIterator(){
			this.pageIterator = (ListIterator)parentStack.pop();
		}
	}
	
	/** Returns an iterator on pages. This method returns <code>PdfDictionary</code> objects
	 * representing the page.
	 * @return an iterator over the pages.
	 * @throws PdfParseException
	 * @throws IOException
	 */
    public Iterator getPagesIterator() throws IOException, PdfParseException {
        PdfArray kids = (PdfArray) resolve(pageTreeRoot.get(PdfName.KIDS));
		PdfDocumentReader.PageIterator pi = new PdfDocumentReader.PageIterator(kids.getList().listIterator());
		pi.setPageNumber(1);
		pi.setEndPage(pageCount);
        return pi;
	}
	
	/** <p>Returns an iterator over pages, starting with the designated page. This method returns
	 * <code>PdfDictionary</code> objects representing the page.</p>
	 * 
	 * <p>Unlike getPagesIterator(), which starts from the first page, this method walks the
	 * page tree using the page counts of its nodes to reach the designated page directly.
	 * A negative page number counts from the last page.</p>
	 * @param pageNumber the number at which iteration should start.
	 * @return an iterator over the pages, or <code>null</code> if the page number is out of range.
	 * @throws PdfParseException
	 * @throws IOException
	 */
    public Iterator getPageIterator(int pageNumber) throws IOException, PdfParseException {
		// Negative numbers count from the end. With 10 pages, -1 gives 10 and -10 gives 1, while
		// -11 gives 0, which is out of range.
		if(pageNumber < 0){
			pageNumber = pageCount + pageNumber + 1;		
		}

		if ( pageNumber < 1 || pageNumber > pageCount) return null;

		PdfArray kids = (PdfArray) resolve(pageTreeRoot.get(PdfName.KIDS));
		boolean found = false;
		int ptr = 0;
		int pages = pageCount;

        PdfDocumentReader.PageIterator piter = new PdfDocumentReader.PageIterator(null);
		piter.setPageNumber(pageNumber);
        piter.setEndPage(pageCount);
		HashSet visitedNodes = new HashSet();
		while (!found)
		{
			List kidList = kids.getList();
			// When the subtree's page count equals its number of kids, every kid is taken to be a
			// page and the target is indexed directly. For example, ptr 4 and target 7 give index
			// 2.
			if (ptr < pageNumber && ptr + pages >= pageNumber && pages == kidList.size()){
				piter.pushIterator(kidList.listIterator(pageNumber - ptr - 1));
				found = true;
			}
			else{
			    boolean descended = false;
			    for (int i = 0; i < kidList.size(); i++){
				    IndirectReference kidRef = (IndirectReference) kidList.get(i);
				    PdfDictionary dict = (PdfDictionary) resolve ( kidRef);
				    if (((PdfName)dict.get(PdfName.TYPE)).equals(PdfName.PAGES)){
					   PdfInteger nextPageCount = (PdfInteger) dict.get(PdfName.COUNT);
					    // ptr counts the pages before the current position. A Pages kid whose
					    // Count ends before the target is skipped as a whole.
					    if (pageNumber > (ptr + nextPageCount.getValue())){
						    ptr += nextPageCount.getValue();
						    continue;
					    }
					    else{
						    // A Pages node reached twice means a cycle, and no iterator is
						    // returned.
						    if (!visitedNodes.add(IntFactory.valueOf(kidRef.getNumber())))
							    return null;
						    // The pushed iterator starts after this kid, so iteration resumes with
						    // its next sibling once the subtree is done.
						    piter.pushIterator(kidList.listIterator(i + 1));
                            kids = (PdfArray) resolve(dict.get(PdfName.KIDS));
						    pages = nextPageCount.getValue();
						    descended = true;
						    break;
					    }
				    }
				    else if (pageNumber == ++ptr){
					    // Positioned on the page itself, so the first hasNext returns this page.
					    piter.pushIterator(kidList.listIterator(i));
					    found = true;
					    break;
				    }		
			    }
			    // No kid contains the target, so the Count values disagree with the tree.
			    if (!found && !descended)
				    return null;
		    }	
		}
		// The last pushed iterator becomes the current one; the earlier ones remain as parents for
		// the pages that follow.
		piter.popIterator();
		return piter;
	}
	
	/** Gets the resources dictionary for the current page. If the page does not contain a resources
	 * dictionary, then this function walks up the page tree until one is found; this is consistent
	 * with the PDF specification. If the resources dictionary is found in an ancestor, then that
	 * dictionary will be copied, and added to the page's dictionary (meaning that resources are <b>not</b>
	 * shared between pages in this case). 
	 * 
	 * If no resources dictionary can be found, the method will add an empty dictionary as the pages'
	 * resource dictionary, and return that dictionary.
	 * 
	 * @param page the page to use
	 * @return a resources dictionary for that page.
	 * @throws PdfParseException
	 * @throws IOException
	 */    
    public PdfDictionary getResources(PdfDictionary page) throws IOException, PdfParseException {
        if(page==null) return null;
		
		PdfDictionary parent = page;
	
		// Resources inherited from an ancestor are copied into a fresh dictionary stored on the
		// page. The page dictionary is therefore modified, and later calls return that copy
		// directly.
		if (!page.hasKey(PdfName.RESOURCES)){

			HashSet visitedParents = new HashSet();
			while (!parent.hasKey(PdfName.RESOURCES) && parent.hasKey(PdfName.PARENT)){
				PdfObject parentRef = parent.get(PdfName.PARENT);
				// A Parent reference seen before ends the walk, so a cyclic tree cannot loop.
				if (parentRef instanceof IndirectReference
						&& !visitedParents.add(IntFactory.valueOf(((IndirectReference)parentRef).getNumber())))
					break;
				parent = (PdfDictionary)resolve(parentRef); 				
			}
			page.add(PdfName.RESOURCES, new PdfDictionary());


			if ( parent != page && parent.hasKey(PdfName.RESOURCES)){			
				mergeResources((PdfDictionary)resolve(parent.get(PdfName.RESOURCES)), (PdfDictionary)page.get(PdfName.RESOURCES));	
			}

		}

		return (PdfDictionary) resolve(page.get(PdfName.RESOURCES));
	}
	
	/** Makes a deep-copy of the designated <code>PdfObject</code> and returns this
	 * copy. Arrays and dictionaries are copied recursively; indirect references are copied
	 * as references. An indirect stream length is resolved into a direct value.
	 *  
	 * @param obj the object to copy
	 * @return a copy of the object, or <code>null</code> for an unsupported type
	 * @throws PdfParseException
	 * @throws IOException
	 */
    public PdfObject copyObject(PdfObject obj) throws IOException, PdfParseException {
		
		PdfObject result = null;
		
		if (obj instanceof PdfString){
			result = new PdfString(((PdfString)obj).getBytes());
		}
		else if (obj instanceof PdfName){
			result = new PdfName(((PdfName)obj).getName());
		}
		else if (obj instanceof IndirectReference){
			IndirectReference ir = (IndirectReference) obj;
			result = new IndirectReference(ir.getNumber(), ir.getGeneration());
		}
		else if (obj instanceof PdfArray)
		{
			PdfArray arr = (PdfArray) obj;
			result = new PdfArray();
			for (int i = 0; i < arr.getSize(); i++){
				((PdfArray)result).add(copyObject(arr.get(i)));
			}
		}
		else if (obj instanceof PdfDictionary){
			result = new PdfDictionary();
			Enumeration enu = ((PdfDictionary)obj).keys();
			while (enu.hasMoreElements()){
				PdfName n = (PdfName)enu.nextElement();
				((PdfDictionary)result).add(n, copyObject(((PdfDictionary)obj).get(n)));				
			}
		}
		
		else if (obj instanceof PdfBoolean){
            // Booleans and null map to the shared constants rather than new objects.
            result = (obj == PdfBoolean.TRUE ? PdfBoolean.TRUE : PdfBoolean.FALSE);
		}
		
		else if (obj instanceof PdfNull){
			result = PdfNull.NULL;
		}
		
		else if (obj instanceof PdfInteger){
			result = new PdfInteger( ((PdfInteger)obj).getValue() );
		}
		
		else if (obj instanceof PdfReal){
			result = new PdfReal(((PdfReal)obj).getValue());
		}	
		
		else if (obj instanceof PdfStream){
			PdfDictionary pd = (PdfDictionary) copyObject(((PdfStream)obj).getDictionary());						
			PdfDictionary original = ((PdfStream)obj).getDictionary();
			// An indirect Length is resolved so that the copy carries a direct value.
			if ( original.get(PdfName.LENGTH) instanceof IndirectReference){
				int len = ((PdfInteger)resolve(original.get(PdfName.LENGTH))).getValue();	//Take care of referenced length if applicable
				pd.add(PdfName.LENGTH, new PdfInteger(len));
			}
			result = new PdfStream(null, pd, null);
			((PdfStream)result).append(((PdfStream)obj).getByteArray());
		}
		return result;
	}
	
    private final void mergeResources(PdfDictionary parent, PdfDictionary child) throws IOException,
            PdfParseException {
		// ProcSet is never inherited. Keys missing in the child get a deep copy; for keys present
		// in both, the parent's entries are added to the child's sub-dictionary without copying.
		// getResources always passes an empty child, so only the copy branch runs there.
		for (Enumeration enu = parent.keys(); enu.hasMoreElements();){
			PdfName n = (PdfName)enu.nextElement();

			PdfDictionary pd;
			if (n.equals(PdfName.PROCSET))
				continue;
			if (!child.hasKey(n)){
				child.add(n, copyObject(parent.get(n)) );
			}
			else{
				pd = (PdfDictionary) resolve(parent.get(n));
				PdfDictionary x = (PdfDictionary) resolve(child.get(n));
				for (Enumeration en = pd.keys(); en.hasMoreElements(); ){
					PdfName name = (PdfName)en.nextElement();
					x.add(name, pd.get(name));
				}
			}
		}	
	}

    public int getPageCount(){
		return pageCount;
	}

    public int getPageNumber(int objNum) throws IOException, PdfParseException {
		// The result is 1-based. At each level it adds 1 for every preceding page sibling and the
		// Count of every preceding Pages sibling. For example, Kids [page, Pages with Count 3,
		// this] gives 1 + 1 + 3 = 5. A Parent cycle raises an exception.
		int pageNum = 1;
		PdfDictionary o = (PdfDictionary) getObject(objNum);
		int pageObj = objNum;
		HashSet visitedNodes = new HashSet();
		visitedNodes.add(IntFactory.valueOf(pageObj));
		while (o.hasKey(PdfName.PARENT)){
			PdfDictionary p = (PdfDictionary) resolve(o.get(PdfName.PARENT));
			PdfArray c = (PdfArray) resolve(p.get(PdfName.KIDS));				
			int y = c.getSize();
			for (int i = 0; i < y; i++){
				IndirectReference r = (IndirectReference) c.get(i);
				if (r.getNumber() == pageObj)	// We got a self ref, break
					break;
				PdfDictionary dd = (PdfDictionary) resolve(r);			

				if ( ( (PdfName)dd.get(PdfName.TYPE)).equals(PdfName.PAGES) ){
					pageNum += ((PdfInteger)dd.get(PdfName.COUNT)).getValue();
				}
				else
					pageNum++;
			}
			pageObj = ((IndirectReference)o.get(PdfName.PARENT)).getNumber();
			if (!visitedNodes.add(IntFactory.valueOf(pageObj))){
				throw new PdfParseException("Invalid page tree: circular Parent reference");
			}
			o = p;
		}
		return pageNum;
	}
	
	/** Returns the root of the bookmarks tree. If the document has no bookmarks,
	 * this method returns <code>null</code>
	 * @return outlines root, or <code>null</code>
	 * @throws PdfParseException
	 * @throws IOException
	 */
    public BookmarkNode getOutlines() throws IOException,
            PdfParseException {

        if (!catalog.hasKey(PdfName.OUTLINES))
			return null;
		PdfDictionary pd = (PdfDictionary) resolve(catalog.get(PdfName.OUTLINES));
		
		return new BookmarkNode(pd, this);
	}
	
	/** Resets this <code>PdfReader</code> instance. Close the input source, and resets
	 * it as if by newly opening this document, then loading it.
	 * @return iterator of this document's pages, or <code>null</code> on failure. 
	 */
    public Iterator reset(){
        try{
            seekableStream.close();
            fileLength = inputStream.getLength();
            if(fileLength<=0)
                return null;

			// Passwords are cleared before reloading, so the reload runs with empty passwords.
			// nextObjectNumber is kept, so negative numbers handed out earlier are not reused. Any
			// failure returns null.
			decryptor = null;
			userPassword = "";
			ownerPassword = "";

			linearized = false;
			opened = false;
			pageCount = 0;
			resetParser();
			objectCache.clear();			
            loadDocument();
            return getPagesIterator();
        }catch (Exception pe){
			return null;
		}
	}

    Hashtable destinations = null;
    public PdfArray getNamedDestination(String destName){
		// Destinations are loaded only once. If loading fails, whatever was collected so far is
		// kept and no retry happens. An unknown name yields null.
		if (destinations == null){
			try {
                loadDestinations();
			} catch (Exception e) {
                if (destinations == null) {
					destinations = new Hashtable();
				}
			}
		}
		return (PdfArray) destinations.get(destName);
	}
	
    private final void loadDestinations() throws IOException, PdfParseException {
		destinations = new Hashtable();
		if (!catalog.hasKey(PdfName.NAMES))
			return;
		
		PdfObject pdo = resolve(catalog.get(PdfName.NAMES));
		// A PDF null Names entry means there are no destinations.
		if (pdo == PdfNull.NULL)
			return;
		if (!( (PdfDictionary)pdo).hasKey(PdfName.DESTS))
			return;
		
		collectDestinations(((PdfDictionary)pdo).get(PdfName.DESTS));
	}
	
    private final void collectDestinations(PdfObject o) throws IOException, PdfParseException {
		collectDestinations(o, new HashSet());
	}

    private final void collectDestinations(PdfObject o, Set visited) throws IOException, PdfParseException {
		
		// Each indirect node is visited at most once, which stops cyclic Kids.
		if (o instanceof IndirectReference
				&& !visited.add(IntFactory.valueOf(((IndirectReference)o).getNumber())))
			return;
		o = resolve(o);
		if (o == PdfNull.NULL)
			return;
		PdfDictionary dest = (PdfDictionary) o;
		if (dest.hasKey(PdfName.KIDS)){
			PdfObject tmp = resolve(dest.get(PdfName.KIDS));
			if (tmp != PdfNull.NULL){
				PdfArray kids = (PdfArray) tmp;
				for ( int i = 0; i < kids.getSize(); i++){
					PdfObject kid = kids.get(i);
					collectDestinations(kid, visited);
				}
			}
		}
		if (dest.hasKey(PdfName.NAMES)){
			PdfArray names = (PdfArray) resolve(dest.get(PdfName.NAMES));
			// Names holds key/value pairs. A value is a destination array or a dictionary whose D
			// holds it; the array is stored under the key's string form.
			for (int i = 0; i < names.getSize(); i += 2){						
				PdfObject dd = resolve(names.get(i + 1));
				if (dd instanceof PdfDictionary)
					dd = resolve(((PdfDictionary) dd).get(PdfName.D));
				if (dd instanceof PdfArray)
					destinations.put(names.get(i).toString(), (PdfArray) dd);
			}
		}
	}

    public long getLength(){
		return fileLength;
	}

}
