package com.selverix.d2e.api.pdf;

import com.selverix.framework.util.ibmod.IbmOdDocItem;
import com.selverix.framework.util.ibmod.IbmOdDocList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PdfDsr
{
	public static class Args
	{
		 private String m_license;		 
		 private boolean m_doCompression		= true;
		 private boolean m_doDecryption			= true;
		 private int 	 m_sigMinSize			= 100;
		 private double  m_threshold			= 0.80;

		 public void setLicenseFile(String name)
		 {
		 	m_license 			 = name;
		 }

		 public void setDoCompression(boolean b) { m_doCompression		= b; }
		 public void setDoDecryption(boolean b)  { m_doDecryption		= b; }
		 public void setSigMinSize(int size)  	 { m_sigMinSize			= size; }
		 public void setLicense(String license)  { m_license			= license; }

		 /**
		  * Takes a percentage from 0 to 100 and stores it as a fraction, so 80 becomes 0.80, the
		  * default.
		  */
		 public void setThreshold(double percent) throws IllegalArgumentException
		 {
		 	if (percent < 0 || percent > 100) {
				throw new IllegalArgumentException("Invalid Argument! Percent should be between 0 and 100.");
			}
		 	m_threshold = percent / 100.0d;
		 }
	}

	public static class Stats
	{
		public long originalSize;
		public long decryptSize;
		public long compSize;
		public long dsrSize;
		public int docsTotal;
		public int docsReduced;
		public int resSize;
		public long timeParse;
		public long timeAnalyze;
		public long timeWrite;
		public long timeDecrypt;
		ArrayList   reslist;

		public String toString()
		{

			StringBuffer sb = new StringBuffer(300);   // This should be enough

			toStringBuffer( sb );

			return sb.toString();
		}

		public void toStringBuffer(StringBuffer sb) 
		{
			sb.append( "Total docs processed: " ).append( docsTotal ).append( '\n' );
			sb.append( "Total docs reduced: " );
			// Also prints ALL when no documents were processed.
			if (docsTotal == docsReduced) {
				sb.append( "ALL" ).append( '\n' );
			}
			else {
				percentage(sb, docsReduced, docsTotal); sb.append( '\n' );
			}
			sb.append( "Original size: " ).append( originalSize ).append( '\n' );
			if (decryptSize > 0) 
			{
				sb.append( "Descrypt size: ");  percentage(sb, decryptSize, originalSize);    sb.append( '\n'  );
			}
			sb.append( "DSR size: ");  	 percentage(sb, dsrSize, 	 originalSize);    sb.append( '\n'  );
	        // Without compression each stored length equals the bytes written, so compSize equals
	        // dsrSize and this line is left out.
	        if (compSize > 0 && compSize != dsrSize) {
	        	sb.append( "Compressed size: " );  percentage( sb, compSize, originalSize );    sb.append( '\n' );
	        }
			// reslist is only set by performDsr. On any other Stats instance this line throws
			// NullPointerException.
			sb.append( "Resource count: " ).append( reslist.size() ).append( '\n' );
			sb.append( "Resource  size: " ).append( resSize 	   ).append( '\n' );
			sb.append( "Parse   time: " ).append( timeParse 		 ).append( '\n' );
			sb.append( "Decrypt time: " ).append( timeDecrypt		 ).append( '\n' );
			sb.append( "Analyze time: " ).append( timeAnalyze		 ).append( '\n' );
			sb.append( "Write   time: " ).append( timeWrite 		 ).append( '\n' );
		}

		public void toPrintStream(PrintStream ps) 
		{
			ps.println( toString() );
			ps.println( "ResID,\tLength,\tUsageCount,\tDocCount,\tPrecentage" );
			for( int i=0, n=reslist.size(); i<n; ++i ) 
			{
				UniqueStreamSignature uniqueSig = (UniqueStreamSignature) reslist.get( i );
				ps.print( uniqueSig.m_id 			); ps.print( ",\t" );
				ps.print( uniqueSig.m_data.length 	); ps.print( ",\t" );
				ps.print( uniqueSig.getUsageTotal() ); ps.print( ",\t\t" );
				ps.print( uniqueSig.getUsageDoc() 	); ps.print( ",\t\t" );
				ps.print( percentage( uniqueSig.getUsageDoc(), docsTotal )); ps.println( "%" );
			}
			ps.flush();
		}

		private long percentage(long itemCount, long maxCount) 
		{
			if (maxCount == 0L) {
				return 0L;
			}
			// Rounds to the nearest percent. 1 of 3 gives (100 + 1) / 3 = 33, and 2 of 3 gives
			// (200 + 1) / 3 = 67. A zero maximum gives 0.
			return ((100L * itemCount) + (maxCount /2)) / maxCount;		
		}

		private void percentage(StringBuffer sb, long itemCount, long maxCount) 
		{
			long p = percentage(itemCount, maxCount);
			sb.append(itemCount).append(' ');
			sb.append(p).append('%');
		}

	} // Stats


	/**
	 *	Internal representation of a unique StreamSignature. This instance is created
	 *  by the uniqueness scanning code and contains the information required for the
	 *  subsequent resource group creation and insertion of the markers into the output
	 *  stacked file.
	 */
	public static class UniqueStreamSignature
	{
		PdfReaderProxy.StreamSignature m_sig;
		private int 	m_lastDocNumber;
		private int     m_usageTotal;
		private int     m_usageDoc;

		int 			m_id;
		byte[]			m_data;
		byte[] 			m_markerBytes;


		public UniqueStreamSignature( PdfReaderProxy.StreamSignature sig, int docNumber )
		{
			m_sig           = sig;
			m_lastDocNumber = docNumber;
			m_usageTotal    = 1;
			m_usageDoc   	= 1;
		}

		public int  getUsageTotal() 
		{
			return m_usageTotal;
		}

		public int getUsageDoc() 
		{
			return m_usageDoc;
		}

		public int getLastDocNumber() 
		{
			return m_lastDocNumber;
		}

		/**
		 * usageDoc counts distinct documents and relies on document numbers arriving in
		 * non-decreasing order. Repeats inside one document only raise usageTotal.
		 */
		public void increment(int docNumber) 
		{
			if (docNumber > m_lastDocNumber) 
			{
				++m_usageDoc;
				m_lastDocNumber = docNumber;
			}
			++m_usageTotal;
		}

		/**
		 * Hash and equality follow the wrapped signature, so wrappers of equal signatures collide
		 * and compare equal.
		 */
		public int hashCode() 
		{
			return m_sig.hashCode();
		}

		public boolean equals(Object obj)
		{
			if (obj == null)
			{
				return false;
			}

			if (obj instanceof UniqueStreamSignature) 
			{
				UniqueStreamSignature uniqueSig = (UniqueStreamSignature) obj;
				return m_sig.equals( uniqueSig.m_sig );
			}
			else
			if (obj instanceof PdfReaderProxy.StreamSignature) 
			{
				PdfReaderProxy.StreamSignature sig = (PdfReaderProxy.StreamSignature) obj;
				return m_sig.equals( sig );
			}

			return true;
		}
	} // UniqueStreamSignature


	/**
	 *	Helper class to read documents stacked in a file. Documents are returned as a
	 *  a memory Array input stream so they can be parsed by the <code>PdfReaderProxy</code>.
	 *  It really is a 1-entry cache based on the assumption that the documents
	 *  are processed sequentially.
	 */	
	 public class StackedFileReader
	 {
		private File 	m_dir;        // Base dir for files
		private RandomAccessFile m_raf;
		private byte[] 			 m_onePdfDoc   = new byte[300 * 1024];
		private String             m_prevFn;

		private RandomAccessFile m_decryptedRaf;

		public StackedFileReader( File dir )
		{
			m_dir			   = dir;
		}

		/**
		 *	Sets the random access file used for documents without a source file name.
		 *  Used by the decryption code to finish writing to the file then set here to
		 *  resume reading.
		 */
		public void setDecryptedRaf(RandomAccessFile r)
		{
			m_decryptedRaf = r;
		}

		/**
		 *	Get the data for the next document. If the document is in the same file as
		 *  the previous document, then the same file handle is used. If the document
		 *  is in a different file, the previous file is closed and the given file
		 *  is opened. The data is returned as a <code>ByteArrayInputStream</code>.
		 */
		private InputStream getInputForPdf(String fn, long offset, long len) throws IOException
		{
			return new ByteArrayInputStream(getBytesForPdf(fn, offset, (int) len), 0, (int) len);
		}

		/**
		 *	Get an InputStream that has the same bytes as was provided most recently.
		 *  This is needed for the decryption prior to DSR.
		 */
		private InputStream getSameInputAsBefore(long len) throws IOException
		{
			// Wraps whatever the last read left in the shared buffer. len is expected to be the
			// length of that read.
			return new ByteArrayInputStream( m_onePdfDoc, 0, (int) len );
		}


		/**
		 *	A helper function to assist in reading the bytes for the given offset and
		 *	length.
		 */
		private byte[] getBytesForPdf(String fn, long offset, int len) throws IOException
		{
			// Returns the shared buffer, which grows to the largest document read and never
			// shrinks. Its contents, and any stream wrapping it, are valid only until the next
			// read. A null file name reads from the file given to setDecryptedRaf, and relative
			// names resolve against the base directory. Consecutive reads from the same file reuse
			// the open handle.
			byte[]  				 buf    = m_onePdfDoc;
			RandomAccessFile    	 raf;

			if (m_onePdfDoc.length < len)
			{
				m_onePdfDoc = new byte[len];
				buf			= m_onePdfDoc;
			}

			raf  = m_raf;
			if (fn == null) 
			{
				raf = m_decryptedRaf;
			}
			else
			if (!fn.equals( m_prevFn ) )
			{
				close();
				File sourceFile = new File(fn);
				if (!sourceFile.isAbsolute()) {
					sourceFile = new File(m_dir, fn);
				}

				m_prevFn = fn;

				m_raf    = new RandomAccessFile(sourceFile, "r");
				raf  = m_raf;
			}

			raf.seek( offset );

			// Now read everything

			raf.readFully(buf, 0, len);

			return buf;
		}

		/**
		 * Closes only the handle for named files. The file passed to setDecryptedRaf is left to
		 * its owner to close.
		 */
		public void close() throws IOException
		{
			if (m_raf != null)
			{
				try {
					m_raf.close();
				}
				finally
				{
					m_raf = null;
				}
			}
		}
	} // StackedFileReader


	/**
	 *	Helper class to write documents into a single stacked file, optionally
	 *	compressed. Headers are added to the document to enable the reader to
	 *	load the documents even if they are compressed.
	 */
	public  class StackedFileWriter
	{
		private long 			  m_pos        = 0;
		private int   			  m_bytesWritten;
		private OutputStream   	  m_os;

		private ByteArrayOutputStream m_baos;
		private Deflater			  m_def;
		private DeflaterOutputStream  m_ds;
		private boolean				  m_doCompression;

		public StackedFileWriter(boolean doCompression, OutputStream os) 
		{
			m_doCompression = doCompression;
			m_os            = os;
			m_pos           = 0L;
			m_bytesWritten  = 0;

			if (m_doCompression) {
				m_baos = new ByteArrayOutputStream(300000);
			}
		}

		/**
		 *	State that a new stacked document is going to be written. Returns
		 *  the offset where this document will start.
		 */
		public long startStackedDoc() throws IOException
		{
			// In compressed mode each document is stored as one 0xff byte, a 4-byte big-endian
			// length, then the deflate data. Uncompressed documents are stored raw, with no
			// header. A new Deflater per document keeps each entry a separate deflate stream.
			m_bytesWritten  = 0;

			if (m_doCompression) 
			{
				m_def = new Deflater();
				m_ds  = new DeflaterOutputStream( m_baos, m_def );

				// When we compress we write a compression marker byte first

				m_os.write( 0xff );
				m_bytesWritten  = 1;
			}

			return m_pos;
		}

		/**
		 *	Write the data for this stacked document
		 */
		public void writeStackedData(byte[] b, int offs, int len) throws IOException
		{
			if (m_ds != null) {
				m_ds.write( b, offs, len );
			}
			else
			{
				m_os.write( b, offs, len );
				m_bytesWritten  += len;
			}
		}

		/**
		 *	Mark the end of the current stacked document. Returns the length
		 *  of the stacked data including the compression header.
		 */
		public int stopStackedDoc() throws IOException
		{
			// Compressed data is held in m_baos until finish() because its length must be written
			// ahead of it. For 1000 compressed bytes this returns 1 + 4 + 1000 = 1005. end()
			// releases the deflater's native memory.
			if (m_ds != null) 
			{
				m_ds.finish();
				m_def.end();

				int len = m_baos.size();
				byte[] b = intToByteArray(len);
				m_os.write(b);
				m_baos.writeTo(m_os);

				m_bytesWritten += len + 4;

				m_baos.reset();
			}
			// m_pos is the running output offset, so the next startStackedDoc returns where that
			// document begins.
			m_pos += m_bytesWritten;
			return m_bytesWritten;
		}
	} // StackedFileWriter

	private byte[] m_intbuf = new byte[4];

	public static final String HEADER_VER = "%%XenosExtObj%%-1-0";
	public static final String HEADER_END = "%%XenosExtObj%%-END";

	public static final byte[] MARKER_BYTES = getAsciiBytes("%!!Selverix!!-");
	public static final byte[] CRLF_BYTES   = { 0x0d, 0x0a };

	public Stats performDsr	( IbmOdDocList ol

							, String		 outStackedName
							, File       	 inRootDir

							, OutputStream	 outStacked
							, OutputStream 	 outReslist

							, Args			 args
							)
	{

		Stats 				 stats = new Stats();
		StackedFileReader 	 sfr;
		File                 tmpFile = null; 				      
		OutputStream		 outFile = null;
		RandomAccessFile     outRaf  = null;
		StackedFileWriter    sfw     = null;
		ByteArrayOutputStream baos    = null;

		sfr = new StackedFileReader(inRootDir);

		try
		{
			InputStream in  = null;

			stats.docsTotal = ol.getAllDocItems().size();

			if (args.m_doDecryption) 
			{
				tmpFile = File.createTempFile("pdfdsr", ".tmp");
				outFile = new BufferedOutputStream(new FileOutputStream(tmpFile), 1024*1024);				
				sfw     = new StackedFileWriter(false, outFile);
				baos    = new ByteArrayOutputStream(300000);
				tmpFile.deleteOnExit();
			}

			/*
			 *	We need three passes here. The 1st computes the
			 *  stream Signatures for every document. The 2nd scans this data
			 *  for Streams that are common between the documents. The 3rd
			 *  writes the documents with placeholders in the data.
			 */
			// PASS 1 - Compute the Signatures for every document
			ArrayList doclist = ol.getAllDocItems();
			int docTotal = doclist.size();
			ArrayList sigLists = new ArrayList(doclist.size());
			long t1 = System.currentTimeMillis();
			long parseTime = 0;

			for (int i=0; i<docTotal; ++i) 
			{
				IbmOdDocItem doc     = (IbmOdDocItem) doclist.get(i);
				String       fn      = doc.getSourceFilename();
				long         offset  = doc.getSourceOffset();
				long         len     = doc.getSourceLength();

				// Counts the stored length, before any decryption.
				stats.originalSize += len;

				in = null;
				try
				{
					// Get input stream for this pdf
	
					in = sfr.getInputForPdf( fn, offset, len );
				}
				catch(IOException e)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("Error reading PDF document. Offset and/or length may be inconsistent.\n");
					sb.append("Document Number: ").append(i).append("\n");
					sb.append("Document Name: ").append(fn).append("\n");
					sb.append("Document Offset: ").append(offset).append("\n");
					sb.append("Document Length: ").append(len).append("\n");
					throw new RuntimeException(sb.toString(), e);
				}

				long t2 = System.currentTimeMillis();
				PdfReaderProxy pdf = new PdfReaderProxy( args.m_license );

				try
				{
					pdf.start( in, (int) len );
				}
				catch(IOException e)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("Error parsing PDF document. Document may be corrupted.\n");
					sb.append("Document Number: ").append(i).append("\n");
					sb.append("Document Name: ").append(fn).append("\n");
					sb.append("Document Offset: ").append(offset).append("\n");
					sb.append("Document Length: ").append(len).append("\n");
					throw new RuntimeException(sb.toString(), e);
				}

				// Encrypted documents are re-read from the reader's buffer, decrypted into baos
				// and parsed again, so the signatures and their offsets describe the decrypted
				// bytes. The decrypted copy goes to the temporary stacked file, and the document
				// item is pointed at it with a null file name. Pass 3 then reads the same bytes
				// the offsets were taken from.
				if (pdf.isEncrypted()) 
				{
					if (sfw == null) {
						// Without the decryption option no temporary writer exists to hold the
						// decrypted copy.
						throw new RuntimeException("Encrypted PDF encounterred.  Please use the decryption option.");
					}

					in.close();
					in = null;

					//
					//		Needs Decrypting. Get Same Input Again
					//

					long td1 = System.currentTimeMillis();
					// This must run before any other read on sfr. It reuses the bytes the last
					// getInputForPdf call left in the shared buffer.
					InputStream encIn = sfr.getSameInputAsBefore( len );
					pdf = new PdfReaderProxy( args.m_license );
					pdf.start();
					pdf.appendFile(encIn, (int) len);

					// Serialize to an output stream

					pdf.writeTo( baos );

					//
					//		Write the decrypted document out to a stacked file
					//
					byte[] b = baos.toByteArray();
					int blen = b.length;
					stats.decryptSize += blen;
					baos.reset();
					encIn.close();

					// Get an Immutable Input Stream

					in = new ByteArrayInputStream(b);

					// Re-Initialize the PDF reader

					pdf = new PdfReaderProxy( args.m_license );
					pdf.start(in,  blen);

					// Write bytes for the new document to the Stacked out file

					long tempOff = sfw.startStackedDoc();
					sfw.writeStackedData( b,0,b.length);
					long tempLen = sfw.stopStackedDoc();

					// Update the document item with this output offset/len
					// so as to have a record of this change

					doc.setSource(null, tempOff,  tempLen);

					long td2 = System.currentTimeMillis();
					stats.timeDecrypt += (td2 - td1); 
				}

				PdfReaderProxy.StreamSignature[] sigList = pdf.getStreamSignatures();

				// Keep time down for parsing and signature

				long t3 = System.currentTimeMillis();
				parseTime += (t3-t2);

				sigLists.add(sigList);
				in.close();
				in = null;
			}

			// if decrypted, flush and close.
			if (outFile != null) {
				// Closing flushes the buffered temporary file before it is reopened for reading.
				// Pass 3 reads decrypted documents through this handle.
				outFile.close();
				outRaf = new RandomAccessFile(tmpFile, "r");

				sfr.setDecryptedRaf( outRaf );
			}

			// PASS 2 - Analyze Signatures to find the streams shared by
			//		enough documents to become resources.
			long t3 = System.currentTimeMillis();
			stats.timeParse = (t3-t1);

			sigLists.trimToSize();
			// One signature array per document, so indexes into sigLists match document indexes in
			// passes 2 and 3.
			int docCount = sigLists.size();

			HashMap		             hashall   = new HashMap(100);
	        ArrayList                saveall   = new ArrayList(100);
	        HashMap                  whole     = new HashMap(docCount);
			int 					 newCandidateLimit;

			// Latest document index at which a stream not yet seen may still become a candidate.
			// With 10 documents and a threshold of 0.5 this is (int)(10 * 0.5) + 1 = 6. A stream
			// first seen at index 7 could reach at most 3 documents, below the 5 needed, so it is
			// skipped.
			newCandidateLimit = (int) (docCount * (1.0 - args.m_threshold)) + 1;

			// Collect stream signatures
			for (int i = 0; i < docCount; i++) // go through docs
			{
				PdfReaderProxy.StreamSignature[] mList = (PdfReaderProxy.StreamSignature[]) sigLists.get(i);
				for (int j = 0; j < mList.length; j++) // go through their streams' signatures
				{
					PdfReaderProxy.StreamSignature stream = mList[j];
					// Only streams strictly longer than m_sigMinSize (default 100) are considered.
					if (stream.getLength() > args.m_sigMinSize)
					{
						UniqueStreamSignature uniqueSig;

						// Is the signature already a candidate ?

						if ( (uniqueSig=(UniqueStreamSignature) hashall.get( stream)) != null) {
							uniqueSig.increment( i ); 
						}
						else
						if (i > newCandidateLimit && !whole.containsKey(stream)) { 
	                        continue; 
						}
						else
						if ((uniqueSig = (UniqueStreamSignature) whole.get(stream)) != null) {
	                        // A signature seen in one document stays in whole. Only when it
	                        // reappears in a later document is it promoted to hashall and saveall,
	                        // so saveall never holds a stream used by a single document. Repeats
	                        // inside the same document only raise the total usage.
	                        if (uniqueSig.getLastDocNumber() < i) 
	                        {
	                            whole.remove(stream);
	                            hashall.put(stream, uniqueSig); // possible candidate for resource group
	                            saveall.add(uniqueSig);
	                        }
	                        uniqueSig.increment(i);
						}
						else {
	                        whole.put(stream, new UniqueStreamSignature(stream, i));// create possible candidate and store in sub-threshold list
						}
					}
				}
			}


			// Figure out best candidates
			sortUniqueSignaturesByFrequency(saveall);

			// Minimum number of distinct documents a candidate must appear in to become a
			// resource. With 10 documents and a threshold of 0.5 this is 5. A threshold of 0 gives
			// 0, so every candidate seen in two or more documents qualifies.
			int count = (int) (doclist.size() * args.m_threshold);

			// From here on hashall maps each signature only to a chosen resource. Pass 3 uses it
			// to decide which streams to replace.
			hashall.clear(); // map hash items to result list

			ArrayList resList = new ArrayList();

			for (int i = 0; i < saveall.size(); i++) 
			{
	            UniqueStreamSignature sig = (UniqueStreamSignature) saveall.get(i);
	            if (sig.getUsageDoc() >= count) 
	            {
	                hashall.put(sig.m_sig, sig);
	                resList.add(sig);
	                // Resource ids start at 1 and follow the frequency order of saveall, so the
	                // most widely shared stream gets id 1.
	                sig.m_id = resList.size();
				}
			}
			stats.reslist = resList;

			long t4 = System.currentTimeMillis();
			stats.timeAnalyze = (t4-t3);
			t3 = t4;

			// At this point we have a list of items to replace

			// Pass 3: Now that we have the resources. Store the modified PDFs into a stacked file.

	        sfw = new StackedFileWriter(args.m_doCompression, outStacked);
			long offset = 0;
			long len    = 0;
			
			ArrayList 	resGrpForDoc       = new ArrayList();

			for (int i=0; i<docTotal; ++i)
			{
				IbmOdDocItem doc     = (IbmOdDocItem) doclist.get(i);
				String       fn      = doc.getSourceFilename();
				offset  			 = doc.getSourceOffset();
				int       sLen       = (int) doc.getSourceLength();
				byte[] b 		     = sfr.getBytesForPdf(fn, offset, sLen);

				offset           	 = sfw.startStackedDoc();
	            PdfReaderProxy.StreamSignature[] streamSignatures = (PdfReaderProxy.StreamSignature[])sigLists.get(i);
	            resGrpForDoc.clear();

	            // Pull out the document streams that are shared resources
 
	            for (int j = 0, m = streamSignatures.length; j < m; j++)  // go through streams of the document
	            {
					if (hashall.containsKey( streamSignatures[j] )) {
						resGrpForDoc.add(streamSignatures[j]);
					}
				}

				// Sort these on offset

				sortSignaturesByOffset(resGrpForDoc);
				

				//
				//	Replace duplicate object with dsr pointers
				//
				UniqueStreamSignature sr = null;
				int idx       = 0;
				int len2      = 0;
				int startAt   = 0;

				for (int j = 0, m = resGrpForDoc.size(); j < m; j++)  // go through streams of the document
				{
					PdfReaderProxy.StreamSignature sig = (PdfReaderProxy.StreamSignature)resGrpForDoc.get(j);
					sr  = (UniqueStreamSignature) hashall.get( sig );
					len2 = sig.getLength();
					idx = (int) sig.getOffset();
					// Write preceding data upto the stream
					sfw.writeStackedData(b, startAt, idx-startAt);
					stats.dsrSize += (idx-startAt);

	                // Insert Markers
	        		if (sr.m_markerBytes == null) {
						// The marker is built once per resource and reused for every document:
						// MARKER_BYTES, the decimal id, then CR LF. For id 12 that is 14 + 2 + 2 =
						// 18 bytes.
						byte[] idBytes = getAsciiBytes(String.valueOf(sr.m_id) );
						sr.m_markerBytes = new byte[MARKER_BYTES.length + CRLF_BYTES.length + idBytes.length];
						System.arraycopy( MARKER_BYTES, 0, sr.m_markerBytes, 0, MARKER_BYTES.length );
						System.arraycopy( idBytes, 0, sr.m_markerBytes, MARKER_BYTES.length, idBytes.length );
						System.arraycopy( CRLF_BYTES, 0, sr.m_markerBytes, MARKER_BYTES.length + idBytes.length, CRLF_BYTES.length);
					}
					sfw.writeStackedData(sr.m_markerBytes, 0, sr.m_markerBytes.length);
					stats.dsrSize += sr.m_markerBytes.length;
					// Resource data is copied from the first document written that contains the
					// stream. Later documents only receive the marker.
					if (sr.m_data == null) {
						sr.m_data = new byte[len2];
						System.arraycopy(b, idx, sr.m_data, 0, len2);
					}
					startAt = idx + len2;
				}
				// Bytes after the last replaced stream, or the whole document when nothing was
				// replaced.
				if (sLen>startAt) {

					sfw.writeStackedData(b, startAt, sLen-startAt);
					stats.dsrSize += (sLen-startAt);
				}
				// With compression on, len includes the compression header. The offset and length
				// stored in the document item therefore describe the bytes as they sit in the
				// output stacked file, replacing the input location.
				len = sfw.stopStackedDoc();
				stats.compSize += len;
				if (resGrpForDoc.size() > 0) {
					stats.docsReduced ++;
				}

				// Update the document item with this output offset/len

				doc.setSource(outStackedName, offset,  len);

			}

			long t5 = System.currentTimeMillis();
			stats.timeWrite = (t5-t4);
			// Write out the resource group
			stats.resSize = (int) storeResGroup( resList, outReslist );

			if (outRaf != null) {
				outRaf.close();
				outRaf = null;
			}
		}
		catch(Exception e) {
			// Every failure, including the per-document RuntimeExceptions, leaves wrapped in this
			// one RuntimeException.
			throw new RuntimeException("Exception during DSR", e);
		}
		finally
		{
			// The temporary decrypted file is removed here on success or failure. deleteOnExit
			// only covers a JVM exit before this point.
			if (tmpFile != null) {
				if (outRaf != null) {
					try {
						outRaf.close();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				tmpFile.delete();
			}
			if (sfr != null) {
				try { sfr.close(); }
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		return stats;
	}

    private boolean areByteArraysEqual(byte[] a, byte[] b) 
    {
        if (a.length != b.length)
        	return false;
        for (int i = 0; i < a.length; i++) {
        	if (a[i] != b[i])
        		return false;
        }
        return true;
    }

	private long storeResGroup(ArrayList resList, OutputStream os) throws Exception
	{
		// Layout: null-terminated HEADER_VER; then per resource a null-terminated decimal id, a
		// 4-byte big-endian length and the data; then null-terminated HEADER_END. Returns the
		// total bytes written. A resource with id 3 and 50 data bytes adds 2 + 4 + 50 = 56.
		long offset = 0L;
		try
		{
			byte[] b = textToNullTermByteArray( HEADER_VER);
			offset += b.length;
			os.write( b );

			for (int i=0, n=resList.size(); i<n; ++i) 
			{
				UniqueStreamSignature sr = (UniqueStreamSignature) resList.get(i);

				b = textToNullTermByteArray( String.valueOf(sr.m_id) );
				offset += b.length;
				os.write( b );

				b = sr.m_data;
				// The length buffer is shared, so it is written out before the next call to
				// intToByteArray.
				byte[] b2 = intToByteArray(b.length);

				os.write( b2 );
				offset += b2.length;

				os.write( b );
				offset += b.length;
			}
			// Trailer Info

			b = textToNullTermByteArray( HEADER_END );
			offset += b.length;
			os.write( b );
			os.flush();
		}
		catch(Exception e) {
			throw new Exception("Error storing resGroup", e);
		}

		return offset;
	}

	/* Returns the string's bytes followed by a null terminator */

    public byte[] textToNullTermByteArray(String text) 
    {
        // The trailing byte stays zero because new arrays are zero-filled. Null text yields null.
        byte[] bytes = null;
        if (text != null) 
        {
			byte[] b2 = getAsciiBytes( text );
			bytes = new byte[b2.length + 1];
            System.arraycopy(b2, 0, bytes, 0, b2.length);
        }
        return bytes;
    }

	/**
	 * This method converts an integer (4 bytes) to a byte array(Big-Endian)
	 */
	private byte[] intToByteArray(int val)
	{
		// Writes into the shared m_intbuf and returns it, so the result is overwritten by the next
		// call. 1005 becomes 00 00 03 ED.
		m_intbuf[0] = (byte) (val >>> 24);
		m_intbuf[1] = (byte) (val >>> 16);
		m_intbuf[2] = (byte) (val >>> 8);
		m_intbuf[3] = (byte) val;
		return m_intbuf;		
	}

    private void sortUniqueSignaturesByFrequency(ArrayList list) 
    {
        // Exchange sort, descending by document count. After a swap it steps back one place to
        // recheck the moved element. Equal counts are never swapped, so their order is kept.
        int b = list.size();
        for (int i = 0; i < b - 1; i++) {
            UniqueStreamSignature part, part2;
            part = (UniqueStreamSignature) list.get(i);
            part2 = (UniqueStreamSignature) list.get(i + 1);
            if (part.getUsageDoc() < part2.getUsageDoc()) {
                list.set(i, part2);
                list.set(i + 1, part);
                if (i > 0)
                    i -= 2; // so as to go back by one in comparison
            }
        }
    }

	/**
	 * Sorts ascending by offset. Pass 3 copies each gap from the end of one replaced stream to the
	 * start of the next. The gap lengths are only non-negative when the streams are visited in
	 * file order.
	 */
	private void sortSignaturesByOffset(ArrayList list) 
	{
		int b = list.size();
		for (int i = 0; i < b - 1; i++) 
		{
			PdfReaderProxy.StreamSignature sig1, sig2;
			sig1 = (PdfReaderProxy.StreamSignature) list.get(i);
			sig2 = (PdfReaderProxy.StreamSignature) list.get(i + 1);
	        if (sig1.getOffset() > sig2.getOffset()) {
	            list.set(i, sig2);
	            list.set(i + 1, sig1);
	            if (i > 0)
	                i -= 2; // so as to go back by one in comparison
	        }
		}
	}

	public static void main(String[] argv)
	{
		String fn1 = null;
		String fn2 = null;
		String infn = null;
		String outfn = null;
		String stackfile = null;
		
		if(true) {
			String[] defaultArgv = new String[5];
			
			defaultArgv[0] = "C:\\development\\xenos-core\\projects\\d2evision\\d2evision-engine\\test\\util\\resources\\PdfDsr\\input";				
			defaultArgv[1] = "C:\\development\\xenos-core\\projects\\d2evision\\d2evision-engine\\build\\test-output\\engine-output";
			defaultArgv[2] = "PdfDsr-Test1.ind";			
			defaultArgv[3] = "DSR.ind";
			defaultArgv[4] = "DSR-stacked.bin";
			
			argv = defaultArgv;		
		}
		
		
		
		if ( argv.length < 5 ) {
			System.out.println( "PdfDsr.main() requires 5 arguments");
			System.out.println( "1 - Input Path");
			System.out.println( "2 - Output path");
			System.out.println( "3 - Input index file name");
			System.out.println( "4 - Output index file name");
			System.out.println( "5 - Outstacked file name");
            return;
		}
		fn1	= argv[0];
		fn2	= argv[1];
		infn  = argv[2];
		outfn = argv[3];
		stackfile = argv[4];

		try
		{
            File idir = new File( fn1 );
            File odir = new File( fn2 );

			IbmOdDocList dl = new IbmOdDocList();

			InputStream is = new FileInputStream( new File( idir, infn) );
			dl.loadFromOdIndex( is );

			is.close();

			PrintStream os = new PrintStream( new FileOutputStream( new File(odir, outfn )) );
			OutputStream stackOs  = new BufferedOutputStream(new FileOutputStream( new File(odir, stackfile) ), 1024*1024);
			OutputStream resgpOs  = new FileOutputStream( new File(odir, "DSR.resgroup" ));
			PrintStream statOs    = new PrintStream( new FileOutputStream( new File(odir, "DSR_stats.txt" )) );
			PdfDsr         dsr    = new PdfDsr();
			PdfDsr.Args     args   = new PdfDsr.Args();

			args.setLicenseFile( "C:\\development\\current-licenses\\PdfMergeLicense.txt" );
			args.setThreshold(0);

			PdfDsr.Stats stats = dsr.performDsr( dl, stackfile, idir, stackOs, resgpOs, args);

			dl.toOdIndex( os );

            stats.toPrintStream( statOs );

			os.close();
			resgpOs.close();
			stackOs.close();
			statOs.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static byte[] getAsciiBytes(String s) 
	{
        final int 	len = s.length();
        byte[]		buf = new byte[len];
		
		for (int i=0; i<len; ++i)
		{
			// Keeps only the low 8 bits of each char, so characters above U+00FF are not
			// preserved.
			buf[i] = (byte) s.charAt( i );
		}

		return buf;
	}

}
