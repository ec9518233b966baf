package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities;
import com.selverix.d2e.transform.component.pdf.parser.ParserContext;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Stack;

/**
 * The xref section in a PDF document provides the random access information
 * needed to find the offset of needed pdf objects.  While it is being read, this class creates XrefSegments.
 * Within each xref table segment is a list of offsets for consecutive objects.<br>
 * Objects packed within object streams are recorded in PackedSegments, which hold the
 * object stream number and the index of each object within that stream.<br>
 * This uses offsets rather than actual data.
 */
public class XrefTableReader
{
	private static final DebugContext debugContext=Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.reader.XrefTableReader.getObjectData");
	/** The object data reader*/
	ParserContext objectParser=new ParserContext();
	/** List of xref segments holding object offsets */
	ArrayList segments=new ArrayList();
	/** List of packed objects contained within an object stream */
	ArrayList packedSegments=new ArrayList();
	/** Actual number of XRef segments in the table*/
	int segmentCount=0;
	/** The pdf trailer to the xref table*/
	PdfDictionary trailer;
	/** The offset read after the startxref keyword, or the offset of this section for xref streams and trailers */
	long streamOffset=0;
	/** The offset of this xref section*/
	long startXref=0;
	/** The smallest object offset in this xref table*/
	long firstOffset=0;
	/** Offset of the pdf document within the input*/
	int baseOffset=0;
	/** The document pdf file source*/
	PdfDocumentReader source=null;
	/** The previous xref table if present*/
	XrefTableReader prev=null;

	/** <code>XrefSegment</code> class is to hold an xref table segment read from
	 * a Pdf document.<br>
	 * Each segment consists of contiguous objects and has a starting objNo, size, and list
	 * of offsets in the list <code>offsets</code>.
	 */
	class XrefSegment
	{
		/**the object number of the first object in the segment*/
		int objId=0;
		/** the size of this segment*/
		int count=0;
		/** number of items added*/
		int filled=0;
		/** list of offsets in the this segment*/
		int []offsets;
		/** end offsets of the objects in this segment */
		int []endOffsets;

		/** Constructs an <code>XrefSegment</code> with the given object number and size.
		 * @param objId the object number of the first item in the segment
		 * @param count the number of objects in this segment
		 */
		XrefSegment(int objId,int count)
		{
			this.objId=objId;
			this.count=count;
			this.filled=0;

			offsets=new int[count];
		}
		/** Reduces size to <code>filled</code> and copies the objects*/
		public void compact()
		{
			int replica[]= new int[filled];

			System.arraycopy(offsets,0,replica,0,filled);
			offsets=replica;
			count=filled;
		}
		/** Add next entry in the list*/
		public void add(int offset)
		{
			if (filled<offsets.length)
				 offsets[filled++]=offset;
		}
		/** Returns a string representation of this segment*/
		public String toString()
		{
			return "objid="+objId+";count="+count;
		}
		/** Returns list of offsets for this segment*/
		public int[] getOffsets()
		{
			return offsets;
		}

		/** Return a count of the number of entries*/
		public int getCount()
		{
			return count;
		}
		/** Sets the end offsets of the entries*/
		public void setEndOffsets(int []endOffsets)
		{
			this.endOffsets=endOffsets;
		}
		/** Returns the position of the given object number in this segment, or -1*/
		public int indexOf(int id)
		{
			if (id<this.objId || id-objId>=count)
				return -1;

			return id-objId;
		}

		public int getOffset(int index)
		{
			return offsets[index];
		}

		public int getEndOffset(int index)
		{
			return endOffsets[index];
		}
		/** Returns the smallest offset in this segment that is larger than the given one, or 0 */
		public int nextOffsetAfter(int offset)
		{
			int max=0;

			for (int i=0;i<offsets.length;i++)
				if (offsets[i]>offset && (max==0 || offsets[i]<max))
					max=offsets[i];
			return max;
		}
	} // XrefSegment

	/** Segment of consecutive objects stored within object streams */
	class PackedSegment
	{
		/** object number of the first entry in this segment*/
		int objId=0;
		/** number of entries added*/
		int count=0;
		/** index of each object within its object stream*/
		int indices[];
		/** object numbers of the object streams containing the entries*/
		int objNums[];

		/** Constructs a packed segment with the object number of its first entry
		 * and the size of the indexing table*/
		public PackedSegment(int objId,int size)
		{
			this.objId=objId;
			this.indices=new int[size];
			this.objNums=new int[size];
		}
		/** Adds next item to the packed segment entry*/
		public void add(int objNum,int index)
		{
			objNums[ count]=objNum;
			indices [ count]=index;
			count++;
		}
		/** Returns a string representation of this packed segment*/
		public String toString()
		{
			return "objid="+objId+";count="+count;
		}
		/** Releases unused entries in the indexes*/
		public void compact()
		{
			int [] replica=new int[count];
			System.arraycopy(objNums,0,replica,0,count);
			objNums=replica;
			replica=new int[count];
			System.arraycopy(indices,0,replica,0,count);
			indices=replica;
		}
		/** returns size of this segment*/
		public int size()
		{
			return indices.length;
		}
		/** returns the index of for the given objnumber*/
		public int indexOf(int objNum)
		{
			if (objNum<objId || objNum-objId>=count)
				return -1;

			return objNum - objId;
		}
		/** Returns the object stream number of the entry*/
		public int getObjNum(int index)
		{
			return objNums[index];
		}
		/** Returns the index of the entry within its object stream*/
		public int getIndex(int index)
		{
			return indices[index];
		}
	} // PackedSegment

	Stack partitionStack=null;
	private class PartitionState{
		int[]loc=new int[2];
		int[] key;
		int[] pivotLoc;
		int[]pivotKey;
		int lo;
		int hi;
		int pivot;
		int pivotValue;
		int scanLo;
		int scanHi;
		int lastSwapped;
		int depth;
		public PartitionState(
				int[] loc,
				int[] key,
				int[] pivotLoc,
				int[] pivotKey,
				int lo,
				int hi,
				int pivot,
				int pivotValue,
				int scanLo,
				int scanHi,
				int lastSwapped,
				int depth){
			this.loc[0]=loc[0];
			this.loc[1]=loc[1];
			this.key=new int[2];
			this.key[0]=key[0];
			this.key[1]=key[1];
			this.pivotLoc=new int[2];
			this.pivotLoc[0]=pivotLoc[0];
			this.pivotLoc[1]=pivotLoc[1];
			this.pivotKey=new int[2];
			this.pivotKey[0]=pivotKey[0];
			this.pivotKey[1]=pivotKey[1];
			this.lo=lo;
			this.hi=hi;
			this.pivot=pivot;
			this.pivotValue=pivotValue;
			this.scanLo=scanLo;
			this.scanHi=scanHi;
			this.lastSwapped=lastSwapped;
			this.depth=depth;
		}
		public int[] getLoc(){return loc;}

		public int[] getKey(){return key;}

		public int[] getPivotLoc(){return pivotLoc;}
		public int[] getPivotKey(){return pivotKey;}
		public int getLo(){return lo;}
		public int getHi(){return hi;}
		public int getPivot(){return pivot;}
		public int getPivotValue(){return pivotValue;}
		public int getScanLo(){return scanLo;}
		public int getScanHi(){return scanHi;}
		public int getLastSwapped(){return lastSwapped;}
		public int getDepth(){return depth;}
	}
	/** Finds the keyword (ignoring case) at or before start, else searches ahead up to twice start.
	 * @return the position of the keyword, or -1
	 */
	private final int findKeyword(byte [] data,int start, String keyword)
	{
		boolean found=false;
		int i=start;

		while ( i>=0)
		{
			int j=0;
			while (j<keyword.length()
					&& Character.toUpperCase(data[i+j])==Character.toUpperCase(keyword.charAt(j)))
				j++;
			if (j==keyword.length())
			{
				found=true;
				break;
			}
			i--;
		}
		if (!found) // try ahead
		{
			i=start+1;
			while ( i<start+start)
			{
				int j=0;
				while (j<keyword.length() && Character.toUpperCase(data[i+j])==Character.toUpperCase(keyword.charAt(j)))
					j++;
				if (j==keyword.length())
				{
					found=true;
					break;
				}
				i++;
			}
		}
		if (found)
			return i;
		else
			return -1;
	}
	/**
	 * Creates an XrefTableReader reading the offset mapping information from the
	 * given Pdf file source, from the given offset from the <code>startxref</code> position
	 * and with the given baseOffset for
	 * the file in the <code>baseOffset</code>.  If the startxref offset does not point at the
	 * xref keyword, the bytes around it are searched for it.
	 * @param source - the source pdf document
	 * @param rin - an seekable input stream
	 * @param baseOffset - an offset of the pdf document into the random access file
	 * @param startxref - an offset of this xref table specified in the pdf document
	 * @param fileSize the file size of the source document
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public XrefTableReader(PdfDocumentReader source, D2EInputStream rin, int baseOffset, long startxref, long fileSize) throws IOException,PdfParseException
	{

		this.source=source;
		int size;

		if (fileSize <=startxref) fileSize = rin.getLength() ;
		if (fileSize <=startxref)
			throw new PdfParseException("Bad Pdf: startxref <"+startxref+"> is larger than input pdf file size <"+fileSize+">");
		size = (int)(fileSize - startxref);
		// limit the size to 1MB for the xref.
		if (startxref < baseOffset + 256)
			size = Math.min(size, 1048576);
		partitionStack=new Stack();
		this.baseOffset=baseOffset;

		byte[] buffer=new byte[size];
		PdfObject obj;
		this.startXref=startxref;
		rin.seekTo(startxref+this.baseOffset);
		rin.read(buffer);
		int []offset={0};
		int streamLength = 0;
		int objCount=0;
		int ngen=0;
		XrefSegment currentSeg=null;
		int nextObjId=0;
		firstOffset=startxref;
		boolean trailerSeen=false;
		boolean started=false;
		boolean retry=true;
		int firstSegObjId = -1;
		int firstSegCount = -1;

		ParserContext pc=new ParserContext();

		while (true)
		{
			obj=PdfParserUtilities.parseObject(buffer,buffer.length,offset,9,pc);
			if (trailerSeen
					&& obj instanceof PdfDictionary) // the trailer dictionary after the trailer keyword
			{
				trailer=(PdfDictionary)obj;
				break;
			}
			if (obj==null)
			{
				break;
			}
			if (obj instanceof ContentOperation)
			{
				ContentOperator op=((ContentOperation)obj).getOperator();
				if (!started && !op.equals(ContentOperator.XREF_KEYWORD) && !op.equals(ContentOperator.OBJ_KEYWORD))
				{
					if ( retry)
					{ // startxref did not point at the xref keyword; search the bytes around it once
						retry=false;
						int prelen = (int)Math.min(10,startxref+this.baseOffset);
						buffer = new byte[size+(prelen<<1)];
						rin.seekTo(startxref+this.baseOffset-prelen);
						rin.read(buffer);
						offset[0]=findKeyword(buffer,prelen,"xref");
						if (offset[0]!=-1)
						{
							this.baseOffset -= (prelen-offset[0]);  // adjust since pulled in a bit more
							continue;
						}
					}
					throw new PdfParseException("Wrong offset for xref table; file might have been damaged.");
				}
				started=true;
				if (op.equals(ContentOperator.END_PATH) || op.equals(ContentOperator.FILL)) // xref subsection header or entry
				{
					PdfObject []ops=((ContentOperation)obj).getOperands();
					int opsCount = ((ContentOperation)obj).getCount();

					if (opsCount==4) // a new subsection: first object number and count
					{
						nextObjId=((PdfInteger)ops[0]).getValue();
						objCount=((PdfInteger)ops[1]).getValue();
						// a subsection cannot hold more entries than there are bytes in the section
						objCount=Math.max(0,Math.min(objCount,buffer.length));
						if (segments.size() ==0) {
							firstSegObjId = nextObjId;
							firstSegCount = objCount;
						}
						currentSeg=new XrefSegment(nextObjId,objCount);
						segments.add(currentSeg);
					}
					else
						nextObjId++; // its an object marker instead
					if (opsCount<2)
						throw new PdfParseException("Wrong data within xref table: "+obj.toString());
					int o=((PdfInteger)ops[opsCount-2]).getValue();
					if (op.equals(ContentOperator.FILL) || o<=0) // a free entry closes the current segment
					{
						objCount--;
						if (currentSeg!=null)
						{
							currentSeg.compact();
							objCount -= currentSeg.getCount();
							currentSeg=null;
						}
						continue;
					}
					if (currentSeg==null)
					{
						currentSeg=new XrefSegment(nextObjId,Math.max(0,objCount));
						segments.add(currentSeg);
					}

					if (firstOffset==0 || firstOffset>o)
						firstOffset=o;
					currentSeg.add(o);
					continue;

				}
				if (op.equals(ContentOperator.STARTXREF_KEYWORD))
				{
					trailer=(PdfDictionary)((ContentOperation)obj).getOperand(0);
					streamOffset=((PdfInteger) PdfParserUtilities.parseObject(buffer,buffer.length,offset,0,objectParser)).getValue();
					break;
				}
				if (op.equals(ContentOperator.ENDOBJ_KEYWORD))
				{ // Xref streams
					streamOffset=startxref;
					PdfStream stm = (PdfStream)((ContentOperation)obj).getOperand(0);
					if (stm == null)
					{
						throw new PdfParseException("Object stream not found in XrefTableReader,Unable to process the pdf file !") ;
					}
					trailer = stm.getDictionary();
					size=((PdfInteger)trailer.get(PdfName.SIZE)).getValue();
					// append further data
					streamLength=((PdfInteger)trailer.get(PdfName.LENGTH)).getValue();
					streamLength=Math.max(0,Math.min(streamLength,buffer.length-offset[0]));
					stm.append(buffer,offset[0],streamLength);
					PdfParserUtilities.decodeFilters(stm);
					PdfArray w = (PdfArray)trailer.get(PdfName.W);
					int []wi=new int [3];
					wi[0]=((PdfInteger)w.get(0)).getValue();
					wi[1]=((PdfInteger)w.get(1)).getValue();
					wi[2]=((PdfInteger)w.get(2)).getValue();

					byte [] table=stm.getByteArray();
					int indexStart=0;
					if (trailer.hasKey(PdfName.INDEX))
					{
						PdfArray iarr=(PdfArray)trailer.get(PdfName.INDEX);
						objCount = 0;
						for (int i=0;i<iarr.getSize()-1;i+=2)
						{
							indexStart=((PdfInteger)iarr.get(i)).getValue();
							size=((PdfInteger)iarr.get(i+1)).getValue();

							readPackedEntries(table,indexStart,size,wi,objCount) ;
							objCount += size;
						}
					}
					else
						readPackedEntries(table, indexStart,size,wi,0);

					break;
				}
				if (op.equals(ContentOperator.TRAILER_KEYWORD))
				{ // the trailer dictionary follows
					trailerSeen=true;
					streamOffset=startxref;
					continue;
				}
				if (trailerSeen && op.equals(ContentOperator.XREF_KEYWORD))
				{ // a new table
					trailer=(PdfDictionary)((ContentOperation)obj).getOperand(0);
					break;
				}
				if (trailerSeen)
				{
					trailer=(PdfDictionary)((ContentOperation)obj).getOperand(0);
					break;
				}
			} // ContentOperation
		} // while true
		segmentCount=segments.size();

		if (trailer==null)
		{
			throw new PdfParseException("Trailer not found; file might have been damaged.");
		}
		if (trailer.hasKey(PdfName.XREFSTM)) //read the xref stream too
		{ // Xref streams
			PdfStream stm ;
			int xrefStm=((PdfInteger)trailer.get(PdfName.XREFSTM)).getValue();
			rin.seekTo(xrefStm+this.baseOffset);
			int chr= rin.read();
			byte [] buf1=new byte[8];
			boolean found=false;
			int size2=0;
			long lastPos = 0;
			// scan for the "endstream" keyword to find the size of the stream object
			while (!found && chr!=-1 )
			{
				if (chr=='e')
				{
					lastPos = rin.getCurrentOffset();
					int n=rin.read(buf1,0,buf1.length);
					if (n ==-1)
						break;
					if (buf1[0]=='n' && buf1[1]=='d' && buf1[2]=='s' && buf1[3]=='t' && buf1[4]=='r' && buf1[5]=='e' && buf1[6]=='a' && buf1[7]=='m' )
					{
						found=true;
						break;
					}
					rin.seekTo(lastPos); //reset
				}
				chr=rin.read();
				size2++;
			}
			if (found)
			{
				rin.seekTo(xrefStm+this.baseOffset);
				buffer=new byte [size2];
				rin.read(buffer);
			}
			offset[0]=0;
			obj=null;
			// now get the object from this pdf data
			while (true)
			{
				obj=PdfParserUtilities.parseObject(buffer,buffer.length, offset,0,objectParser);
				if (obj ==null  || obj instanceof PdfStream)
					break;
			}
			if (obj ==null || !(obj instanceof PdfStream))
			{
				throw new PdfParseException ("Can not find PdfObject specified by XrefStream (offset = " + xrefStm + ") in table; file may damaged. ");
			}
			stm =(PdfStream) obj;
			PdfDictionary dict=stm.getDictionary();
			size=((PdfInteger)dict.get(PdfName.SIZE)).getValue();


			streamLength=((PdfInteger)dict.get(PdfName.LENGTH)).getValue();
			long available=rin.getLength()-(xrefStm+offset[0]+this.baseOffset);
			streamLength=(int)Math.max(0,Math.min(streamLength,available));
			byte buf[]=new byte[streamLength];
			// now read the xrefstm itself into one long byte array
			rin.seekTo(xrefStm+offset[0]+this.baseOffset); // correct for start of stream position & data within
			rin.read(buf);
			stm.append(buf,0,buf.length);
			PdfParserUtilities.decodeFilters(stm);
			PdfArray w = (PdfArray)dict.get(PdfName.W);
			int []wi=new int [3];
			wi[0]=((PdfInteger)w.get(0)).getValue();
			wi[1]=((PdfInteger)w.get(1)).getValue();
			wi[2]=((PdfInteger)w.get(2)).getValue();

			byte [] table=stm.getByteArray();
			int count=0;
			int indexStart=0;
			if (dict.hasKey(PdfName.INDEX))
			{
				PdfArray iarr=(PdfArray)dict.get(PdfName.INDEX);

				for (int i=0;i<iarr.getSize()-1;i+=2)
				{
					indexStart=((PdfInteger)iarr.get(i)).getValue();
					size=((PdfInteger)iarr.get(i+1)).getValue();
					readPackedEntries(table,indexStart,size,wi,count) ;
					count += size;
				}
			}
			else
			 readPackedEntries(table,indexStart ,size,wi,0);
			segmentCount=segments.size();
		}
		if (!trailer.hasKey(PdfName.PREV) && firstSegObjId > 0 && segments!=null && !segments.isEmpty()) {
			for (int i=0;i < segments.size();i++) {
				XrefSegment xs = (XrefSegment)segments.get(i);
				if (xs.objId >= firstSegObjId + firstSegCount) break;
				xs.objId -= firstSegObjId;
			}
		}
	}
	/** Reads the entries of a cross-reference stream into xref and packed segments*/
	private final void readPackedEntries(byte[] table,int indexStart,int size,int []wi,int index)
	{
		if (wi[0]<0 || wi[1]<0 || wi[2]<0 || index<0)
			return;
		int len=wi[0]+wi[1]+wi[2];
		if (len<=0)
			return;
		long start=(long)index*len;
		if (start>=table.length)
			return;
		int off=(int)start;
		// only complete entries present in the table are read
		size=Math.max(0,Math.min(size,(table.length-off)/len));

		XrefSegment xs=null;
		PackedSegment pak=null;
		int count = size;
		for (int i=0;i<size;i++)
		{
			int type=readBigEndian(table,off,wi[0]);
			off+=wi[0];
			int offs=readBigEndian(table,off,wi[1]);
			off+=wi[1];
			int rnum=readBigEndian(table,off,wi[2]);
			off+=wi[2];
			switch (type)
			{
			case 0:
				if (xs!=null)
				{
					xs.compact();
					segments.add(xs);
					xs=null;
				}
				else if (pak!=null)
				{
					pak.compact();
					packedSegments.add(pak);
					pak = null;
				}
				break;

			case 1:
				if (pak!=null)
				{
					pak.compact();
					packedSegments.add(pak);
					pak = null;
				}
				if (xs==null)
				{
					xs=new XrefSegment(indexStart,count);
				}
				xs.add(offs);
				if (firstOffset==0 || firstOffset > offs) {
					firstOffset = offs;
				}
				break;
			case 2:
				if (xs!=null)
				{
					xs.compact();
					segments.add(xs);
					xs=null;
				}
				if (pak==null)
				{
					pak=new PackedSegment(indexStart,count );
				}
				pak.add(offs,rnum);
				break;
			default:
				break;
			}
			indexStart++;
			count--;
		}
		if (pak!=null)
		{
			pak.compact();
			packedSegments.add(pak);
		}
		if (xs!=null)
		{
			xs.compact();
			segments.add(xs);
		}
	}

	/** Reads an unsigned big-endian number of len bytes from table at pos.
	 */
	private final int readBigEndian(byte []table,int pos,int len)
	{
		int num=0;

		while (len-- > 0)
			num = (num<<8) + (table[pos++] & 0xff);
		return num;
	}
	public boolean hasPrev()
	{
		return trailer.hasKey(PdfName.PREV);
	}
	/** Return the prev xref table*/
	public XrefTableReader getPrev()
	{
		return prev;
	}

	/** Returns the offset read after startxref, or the offset of this section for xref streams and trailers*/
	public long getStreamOffset()
	{
		return streamOffset;
	}
	/** Resets the stream offset*/
	public void resetStreamOffset()
	{
		streamOffset=0;
	}
	/** Determines the previous offset of this xref.*/
	public long getPrevOffset()
	{
		PdfInteger pxoff=(PdfInteger)trailer.get(PdfName.PREV);
		if (pxoff!=null)
			return pxoff.getValue();
		else
			return -1;
	}
	/** Determines the first offset that occurs in a non-null entry in the tables */
	public long getFirstOffset()
	{
		return firstOffset;
	}
	/** Returns the trailer associated with this xref table*/
	public PdfDictionary getTrailer()
	{
		return trailer;
	}

	/** Reads the previous xref table using the prev offset specified from this one.
	 * @param rin
	 * @param fileSize
	 * @throws IOException
	 * @throws PdfParseException
	 */
	public void loadPrev(D2EInputStream rin,long fileSize) throws IOException,PdfParseException
	{
		if (getPrevOffset()>0)
			prev=new XrefTableReader(source,rin,baseOffset,getPrevOffset(),fileSize);
	}

	/** Builds the pdf object data from the Pdf random access file, either from
	 * the xref segments or from an object stream.
	 * @param rin
	 * @param objId
	 * @return the object, or null if not found
	 */
	public PdfObject getObject(D2EInputStream rin,int objId) throws IOException,PdfParseException
	{
		DebugContext dc=debugContext;
		dc.entry();
		// get the offset for the objId
		int offset=0;
		PdfObject obj=null;
		for (int i=0;i<segmentCount;i++)
		{
			XrefSegment segment=(XrefSegment)segments.get(i);
			int repnum=segment.indexOf(objId) ;
			if (repnum<0)
				continue;
			offset=segment.getOffset(repnum);
			int end= segment.getEndOffset(repnum);

			try
			{
				rin.seekTo(offset+baseOffset);
			}
			catch (Exception e)
			{
				dc.exception(e);
				dc.exit();
				return null;
			}

			// the object ends where the next object in the table begins; the Length
			// entry may be in error. For the last object use the previous xref's first
			// offset, or read ahead at most 10MB.
			if (end<=offset)
			{
				if (prev!=null)
					end=(int)prev.getFirstOffset();
				if (end<=offset)
					end=(int)Math.min(source.getLength(),offset+10*1024*1024L);
			}
			byte []buffer=new byte[end-offset];
			rin.read(buffer);
			int []off1={0};
			PdfParserUtilities.parseObject(buffer,buffer.length,off1,1);
			obj=PdfParserUtilities.parseObject(buffer,buffer.length,off1,0);

			if (!(obj instanceof PdfStream))
			{
				dc.exit();
				return obj;
			}
			int dlen=off1[0];

			PdfStream stm=(PdfStream)obj;
			PdfDictionary dict=stm.getDictionary();
			PdfObject l=dict.get(PdfName.LENGTH);
			if (l==null) // inline image
			{
				if (dc.isEnabled(9))
					dc.log(9,"Stream object doesn't have a length value, likely an inline image." );

				dc.exit();
				return obj;
			}
			if (l instanceof IndirectReference)
			{
				l=getObject(rin,((IndirectReference)l).getNumber());
			}
			try
			{
				int lval;
				if (l instanceof PdfInteger)
					lval= ((PdfInteger)l).getValue();
				else if (l instanceof PdfReal)
					lval= Math.round((float)((PdfReal)l).getValue()) ;
				else
				{
					if (dc.isEnabled(9))
						dc.log(9,"Stream object length value is neither PdfInteger nor PdfReal, likely corrupt PDF input." );

					dc.exit();
					return obj;
				}
				if (lval+dlen> buffer.length)
				{
					// move past end obj and endstream
					lval=buffer.length-19-dlen;
				}
				stm.append(buffer,dlen,lval);

			}
			catch(IndexOutOfBoundsException ex)
			{
				// just go on, don't fail here
				dc.exception(ex);
			}
			dc.exit();
			return obj;
		}

		if (packedSegments!=null)
		{
			for (int i=0;i<packedSegments.size(); i++)
			{
				PackedSegment pak=(PackedSegment)packedSegments.get(i);
				int indexNum=pak.indexOf(objId);
				if (indexNum<0)
					continue;
				int newid=pak.getObjNum(indexNum);
				PdfStream objstrm =(PdfStream)getObject(rin,newid);
				source.decryptObject(objstrm,newid);
				PdfParserUtilities.decodeFilters(objstrm);
				if (objstrm.getDictionary().hasKey(PdfName.FILTER))
				{
					dc.exit();
					throw new IOException("Error decoding object stream "+objId+", cannot proceed.");
				}
				int [][]objStartList=ObjectStreamParser.parseObjectStreamIndex(objstrm);
				int rep=pak.getIndex(indexNum);
				if (rep<0 || rep>=objStartList.length)
				{
					dc.exit();
					return null;
				}

				if (dc.isEnabled(9))
				{
					int last;
					if (rep+1<objStartList.length)
						last = objStartList[rep+1][1] ;
					else
						last = objstrm.getByteArray().length ;
					String out=objstrm.getStream().toString().substring(objStartList[rep][1],last);
					dc.log(9,"packed obj="+objId+"/"+newid+": "+out);
				}
				obj=ObjectStreamParser.readObjectAt(objstrm,objStartList[rep][1] );
				if (obj!=null)
					obj.lock(); // decrypted with its object stream, so the reader must not decrypt it again
				dc.exit();
				return obj;
			}
		}
		dc.exit();
		return null;
	}

	/** Return a representation of this table*/
	public String toString()
	{
		String strout="Segments = "+segments.size() ;
		ListIterator li=segments.listIterator();
		while (li.hasNext())
		{
			XrefSegment xt=(XrefSegment)li.next();
			strout += "; "+xt.toString() ;
		}
		if (prev!=null)
			strout += "{Prev: "+prev.toString()+"}";
		return strout;
	}

	/**
	 * Converts an index over the concatenated segments into a location
	 * (segment, position within the segment).
 	 */
	private final void locateIndex(int [][] segments, int index, int []loc)
	{
		for (int i=0;i< segments.length;i++)
		{
			if (index< segments[i].length){
				loc[0]=i;
				loc[1]=index;
				return;
			}
			index -= segments[i].length;
		}
	}
	/** Recursive quick sort of the sequence numbers in segments by their offsets*/
	private final void quickSortOffsets(int [][] segments, int [][] offsets, int start,
		int end )
	{
		int lo=start;
		int hi=end;
		int midway;
		midway=start+(hi-lo)/2;
		int []lowloc=new int[2];
		int []lowoffsetl=new int[2];
		int lowValue;
		int []lokloc=new int[2];
		int [] loc=new int[2];

		// pick a pivot

		locateIndex(segments, midway,lowloc) ;
		locateIndex(offsets,segments[lowloc[0]][lowloc[1]],lowoffsetl);
		lowValue= offsets[lowoffsetl[0]][lowoffsetl[1]] ;

		while (lo < hi)
		{
			// scan up to a value with a higher offset
			do
			{
				locateIndex(segments,lo,lowloc);
				locateIndex(offsets,segments[lowloc[0]][lowloc[1]],lowoffsetl);
			} while (offsets[lowoffsetl[0]][lowoffsetl[1]] <= lowValue && ++lo< end);

			// scan down to a value with a lower offset
			do
			{
				locateIndex(segments,hi,lowloc);
				locateIndex(offsets,segments[lowloc[0]][lowloc[1]],lowoffsetl);
			} while (offsets[lowoffsetl[0]][lowoffsetl[1]] >  lowValue && start < --hi);

			// swap elements in positions lo and hi

			if (lo < hi)
			{
				locateIndex(segments,lo,lowloc);
				locateIndex(segments,hi,lokloc);
				loc[0]=segments[lowloc[0]][lowloc[1]];
				segments[lowloc[0]][lowloc[1]]=segments[lokloc[0]][lokloc[1]];
				segments[lokloc[0]][lokloc[1]]=loc[0];

				// the pivot is either lo or hi after the swap,we need to keep
				// track of which one.

				if (midway == hi)
					 midway = lo;
				else if (midway == lo)
					 midway = hi;
			}
		}

		// move the pivot in all cases, whether or not we did any swapping
		locateIndex(segments,hi,lowloc);
		locateIndex(segments,midway,lokloc);
		loc[0]=segments[lowloc[0]][lowloc[1]];
		segments[lowloc[0]][lowloc[1]]=segments[lokloc[0]][lokloc[1]];
		segments[lokloc[0]][lokloc[1]]=loc[0];

		midway = hi;

		// sort each partition
		if (start < midway-1)
			quickSortOffsets(segments, offsets,start,midway-1);
		if (midway+1 < end)
			quickSortOffsets(segments, offsets,midway+1,end);
	}

	/** Iterative quick sort of the sequence numbers in segments by their offsets,
	 * keeping the pending partitions on a stack.
	 * start and end can't be greater than the sum of the segment sizes
 	 */
	private final void quickSortIterative(int [][] segments, int [][] offsets, int start,
		int end )

	{
		// start the stack with a new PartitionState
		int []lowloc=new int[2];
		int []lowoffsetl=new int[2];
		int []lokloc=new int[2];
		int []lokoffsetl=new int[2];
		PartitionState firstPartition=new PartitionState(lowloc, lowoffsetl, lokloc, lokoffsetl, start, end, 0,0,0,0,0,1);
		partitionStack.push(firstPartition);

		while (!partitionStack.empty())
		{
	        PartitionState partition = (PartitionState) partitionStack.pop();
	        lowloc=partition.getLoc();
	        lowoffsetl=partition.getKey(); //temp used in offsets call
	        lokloc=partition.getPivotLoc();
	        lokoffsetl=partition.getPivotKey();
			int lo=partition.getLo();
			int hi=partition.getHi();
			int pivot=partition.getPivot();
			int pivotValue=partition.getPivotValue();
			int scanLo=partition.getScanLo();
			int scanHi=partition.getScanHi();
			int lastSwapped=partition.getLastSwapped();
			int depth=partition.getDepth();
			if (hi<=lo)
				continue;

		    pivot=lo+(hi-lo)/2;

			// pick a pivot

			locateIndex(segments, pivot,lowloc) ;
			locateIndex(offsets,segments[lowloc[0]][lowloc[1]],lowoffsetl);
			pivotValue= offsets[lowoffsetl[0]][lowoffsetl[1]] ;
		 	scanLo=lo;
			scanHi=hi;
		while (scanLo < scanHi)
		{
			// scan up to a value with a higher offset
			do
			{
				locateIndex(segments,scanLo,lowloc);
				locateIndex(offsets,segments[lowloc[0]][lowloc[1]],lowoffsetl);
			} while (offsets[lowoffsetl[0]][lowoffsetl[1]] <= pivotValue && ++scanLo< hi);

			// scan down to a value with a lower offset
			do
			{
				locateIndex(segments,scanHi,lowloc);
				locateIndex(offsets,segments[lowloc[0]][lowloc[1]],lowoffsetl);
			} while (offsets[lowoffsetl[0]][lowoffsetl[1]] >  pivotValue && lo < --scanHi);

			// swap elements in positions scanLo and scanHi

			if (scanLo < scanHi)
			{
				locateIndex(segments,scanLo,lowloc);
				locateIndex(segments,scanHi,lokloc);
				lastSwapped=segments[lowloc[0]][lowloc[1]];
				segments[lowloc[0]][lowloc[1]]=segments[lokloc[0]][lokloc[1]];
				segments[lokloc[0]][lokloc[1]]=lastSwapped;

				// the pivot is either lo or hi after the swap,we need to keep
				// track of which one.

				if (pivot == scanHi)
					 pivot = scanLo;
				else if (pivot == scanLo)
					 pivot = scanHi;
			}
		}

		// move the pivot in all cases, whether or not we did any swapping
		locateIndex(segments,scanHi,lowloc);
		locateIndex(segments,pivot,lokloc);
		lastSwapped=segments[lowloc[0]][lowloc[1]];
		segments[lowloc[0]][lowloc[1]]=segments[lokloc[0]][lokloc[1]];
		segments[lokloc[0]][lokloc[1]]=lastSwapped;
		pivot = scanHi;

		// push the larger partition first so the smaller one is sorted first
		if ((pivot - lo) > (hi - pivot))
		{
			PartitionState smallerPartition1=new PartitionState(lowloc, lowoffsetl, lokloc, lokoffsetl, lo, pivot-1, pivot,pivotValue,scanLo,scanHi,lastSwapped,depth+1);
			partitionStack.push(smallerPartition1);
		}
		PartitionState largerPartition=new PartitionState(lowloc, lowoffsetl, lokloc, lokoffsetl, pivot+1, hi, pivot,pivotValue,scanLo,scanHi,lastSwapped,depth+1);
		partitionStack.push(largerPartition);
		if ((hi - pivot) >= (pivot - lo))
		{
			PartitionState smallerPartition2=new PartitionState(lowloc, lowoffsetl, lokloc, lokoffsetl, lo, pivot-1, pivot,pivotValue,scanLo,scanHi,lastSwapped,depth+1);
			partitionStack.push(smallerPartition2);
		}
		} // while partInfo not empty
	}

	/** Computes the end offset of each entry as the next higher offset in the table,
	 * using the previous table's first offset or the startxref offset for the last one,
	 * and stores them with <code>setEndOffsets</code>. Continues with the previous table.
	 */
	public void resolveOffsets(boolean adjust)
	{
		if (segmentCount>0)
		{
			int [][] order=new int[segmentCount][];
			int [][] offsets=new int[segmentCount][];
			int [][] offmap= new int [segmentCount][];
			int total=0;
			for (int i=0;i<segmentCount;i++)
			{
				XrefSegment segment=(XrefSegment)segments.get(i);
				offsets[i]=segment.getOffsets();
				order[i]=new int[offsets[i].length];
				offmap[i]=new int[offsets[i].length];
				total += segment.getCount();
			}
			int []seqloc=new int[2];
			int []seqlocn=new int[2];
			int []offsl=new int[2];
			int []seqoffsl=new int[2];
			for (int i=0;i<total;i++)
			{
				locateIndex(offsets,i,seqloc) ;
				order[seqloc[0]][seqloc[1]]=i;
			}

			//sort by offset in segment

			quickSortIterative(order,offsets,0,total-1);

			// map each offset to the next higher offset
			for (int i=0;i<total-1;i++)
			{
				locateIndex(order,i,seqloc);
				locateIndex(order,i+1,seqlocn);
				locateIndex(offsets,order[seqloc[0]][seqloc[1]],offsl);
				locateIndex(offsets,order[seqlocn[0]][seqlocn[1]],seqoffsl);
				offmap[offsl[0]][offsl[1]]=offsets[seqoffsl[0]][seqoffsl[1]];
			}
			// handle the last offset in the stream, either prev, or the startxref
			locateIndex(order,total-1,seqloc);
			locateIndex(order,order[seqloc[0]][seqloc[1]],seqlocn);
			if (streamOffset==0)
				offmap[seqlocn[0]][seqlocn[1]]=(int)prev.getFirstOffset();
			else
				offmap[seqlocn[0]][seqlocn[1]]=(int)startXref;

			for (int i=0;i<segmentCount;i++)
			{
				XrefSegment segment=(XrefSegment)segments.get(i);
				segment.setEndOffsets(offmap[i]);
			}
		}
		// go next level in stack
		if (prev!=null)
			prev.resolveOffsets(adjust);
	}

	@Override
	public void finalize()
	{
		trailer=null;
		prev=null;
		objectParser=null;
	}
}
