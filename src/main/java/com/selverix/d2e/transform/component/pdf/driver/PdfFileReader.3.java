package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.io.D2EOutputStream;
import com.selverix.d2e.transform.component.pdf.common.EncryptionDictionary;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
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
import com.selverix.d2e.transform.component.pdf.common.SignableObject;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PdfFileReader
{

	private static byte[] PDF_HEADER; 

	private final TreeSet m_xentries = new TreeSet();
	
	private final TreeMap m_xmapping = new TreeMap();
	
	private final Vector m_xsegment = new Vector();
	
	private final TreeSet m_xremoved = new TreeSet();
	
	private Stack m_trailers = new Stack();
	
	private int m_objectid = 1;
	
	private int m_pageCount = 0;
	
	private PdfDictionary m_catalog = null; 
	
	private PdfDictionary m_pages = null;

    private D2eByteArrayOutputStream m_d2eformatter =
            new D2eByteArrayOutputStream("");
	   
	private EncryptionDictionary m_encryptDict = null;
	
	private ArrayList m_secondPassObjects = new ArrayList();
	
	private OutputStream m_progressiveOut = null;
	
	class ObjectEntry
	{
		public long offset;
		
		public HashMap attributes = null;
		
		public ObjectEntry()
		{
			this.attributes = new HashMap();
		}
	}
	
	private ObjectRegistry objReg = null;

	public void writeTo(D2EOutputStream out) throws IOException, PdfParseException
	{
		// writeTo emits the whole file in one pass, so it can't be mixed with progressive output.
		if(this.m_progressiveOut != null)
		{
			throw new  IOException("Can't call writeTo when using progressive write.");
		}
		
		this.setDocumentInfo(PdfName.CREATOR, "DocFlow from Sample Works Ltd.");
		
		PdfDictionary trailer = (PdfDictionary)this.m_trailers.peek();
		
		if(this.m_encryptDict != null)
		{
			PdfString id = (PdfString)((PdfArray)trailer.get(PdfName.ID)).get(0);
			
			try
			{
				this.m_encryptDict.buildEntries(id.getBytes());
			}
			catch(Exception ex)
			{
		
			}
			
			// The encryption dictionary needs an object number before the object loop so that it
			// is written and listed in the xref.
			XrefEntry entry = this.getReusedObjectEntry(this.m_encryptDict);
			
			trailer.add(PdfName.ENCRYPT, entry.toReference());
		}
		
		out.write(PDF_HEADER);
		
		long offset = PDF_HEADER.length;
		D2eByteArrayOutputStream baos = new D2eByteArrayOutputStream("Aux");
		Iterator iter = this.m_xmapping.keySet().iterator();
		
		int segmentStart = 0;
		
		int index = 0;
		
		XrefEntry prevEntry = (XrefEntry)this.m_xentries.first();
		
		// The xref must start with object 0, generation 65535, as the head of the free list.
		if(prevEntry.objectNumber != 0)
		{
			this.m_xentries.add(prevEntry = new XrefEntry(0, 65535, 0));
		}
		
		Vector startxref = new Vector();
		
		long firstStartxref = 0;
		
		while(iter.hasNext())
		{
			Object o = iter.next();
			
			XrefEntry entry = (XrefEntry)this.m_xmapping.get(o);
			
			index++;
			
			// Stop once the count passes the highest allocated number; the xref covers only 0 to
			// m_objectid.
			if(index > this.m_objectid)
			{
				index--;
				
				break;
			}
			
			// A jump in object numbers closes the current xref subsection, and free entries fill
			// the gap.
			if(entry.objectNumber > index)
			{
				this.m_xsegment.add(new int[] { segmentStart, index - segmentStart });
				
				for(; index < entry.objectNumber; index++)
				{
					XrefEntry freeEntry = new XrefEntry(index, 0, 0);
					
					startxref.add(freeEntry);
					
					// Each free slot stores the number of the next free object, so the free
					// entries form a chain running upward through the gaps.
					prevEntry.streamPosition = index;
					
					if(firstStartxref == 0)
					{
						firstStartxref = index;
					}
					
					prevEntry = freeEntry;
				}
				
				segmentStart = entry.objectNumber;
			}
			
			if(this.m_xremoved.contains(new Integer(entry.objectNumber)))
			{
				prevEntry.streamPosition = entry.objectNumber;
				
				prevEntry = entry;
				
				continue;
			}

			// The xref offset is taken before the header is written, so it points at the "n g obj"
			// line.
			entry.streamPosition = offset;

			PdfObject object = entry.isFree() ? entry.getObject() : this.getObjectData(entry.objectNumber);

			// An entry with no data becomes free and joins the free chain instead of being
			// written.
			if(object == null)
			{
				this.m_xremoved.add(new Integer(entry.objectNumber));
				
				prevEntry.streamPosition = entry.objectNumber;
				
				prevEntry = entry;
				
				continue;
			}

			baos.write(PdfObject.toBytes("" + entry.objectNumber + " " + entry.generation + " obj\n"));
			
			// Signable objects record where their body starts, after the "n g obj" header, so the
			// signature pass can address them later by byte offset.
			if(this.m_secondPassObjects.contains(object))
			{
				((SignableObject)object).setFileOffset(offset + baos.size());
			}

			if(this.m_encryptDict != null && object.isEncryptable())
			{
				object.writeEncrypted(baos, this.m_encryptDict.computeObjectKey(entry.objectNumber));
			}
			else
			{
				object.writeTo(baos);
			}
			

			baos.write(PdfObject.toBytes("\nendobj\n"));

			// Each object goes straight to the output and the buffer is reset, so offset stays the
			// true byte position of the next object.
			baos.writeTo(out);
			
			out.flush();

			offset += baos.size();

			baos.reset();
		}

		this.m_xsegment.add(new int[] { segmentStart, index - segmentStart });

		((int[])this.m_xsegment.elementAt(this.m_xsegment.size() - 1))[1]++;

		// Size counts object 0 as well as the numbered objects.
		int size = index + 1;

		Enumeration e1 = startxref.elements();

		while(e1.hasMoreElements())
		{
			XrefEntry entry = (XrefEntry)e1.nextElement();
			
			// The gap entries are added to the map here so the xref loop gives them rows, in key
			// order.
			this.m_xmapping.put(new Integer(entry.objectNumber), entry);
		}

		iter = this.m_xmapping.keySet().iterator();

		e1 = this.m_xsegment.elements();

		int[] segment = (int[])e1.nextElement();
		
		long startOfXref = offset;
		
		baos.write(PdfObject.toBytes("xref\n"));

		baos.write(PdfObject.toBytes("0 " + size));

		baos.write(PdfObject.NEWLINE);

		// Object 0's row is written by hand below, so one row less is left for this subsection.
		int segCount = segment[1] - 1;

		// The last free entry in the chain points back to 0, which closes the free list.
		prevEntry.streamPosition = 0;
		
		// Object 0 heads the free list, so its offset field holds the first free number: the first
		// gap if there is one, else the lowest removed number.
		if(firstStartxref == 0 && this.m_xremoved.size() > 0)
		{
			firstStartxref = ((Integer)this.m_xremoved.first()).intValue();
		}
		
		baos.write(baos.writeLeftPaddedAsciiLong(firstStartxref, 10, (byte)'0'));
		
		baos.write(PdfObject.toBytes(" 65535 f \n"));
		
		int count = 0;

		while(iter.hasNext())
		{
			count++;

			if(segCount == 0 && e1.hasMoreElements())
			{
				segment = (int[])e1.nextElement();
				
				baos.write(PdfObject.toBytes("" + segment[0] + " " + segment[1]));

				baos.write(PdfObject.NEWLINE);
				
				segCount = segment[1];
			}

			if(count > this.m_objectid)
			{
				break;
			}

			XrefEntry entry = (XrefEntry)this.m_xmapping.get(iter.next());

			// Each row is exactly 20 bytes, e.g. offset 1234 and generation 0 give "0000001234
			// 00000 n " plus the newline.
			baos.write(baos.writeLeftPaddedAsciiLong(entry.streamPosition, 10, (byte)'0'));

			baos.write(' ');

			baos.write(baos.writeLeftPaddedAsciiLong(entry.generation, 5, (byte)'0'));
			
			baos.write(' ');

			if(this.m_xremoved.contains(new Integer(entry.objectNumber)) || startxref.contains(entry))
			{
				baos.write('f');
			}
			else
			{
				baos.write('n');
			}

			baos.write(' ');

			baos.write('\n');
		}

		baos.writeTo(out);

		offset += baos.size();

		baos.reset();

		trailer.add(PdfName.SIZE, new PdfInteger(size));

		baos.write(PdfObject.toBytes("trailer\n"));

		trailer.writeTo(baos);

		// startxref holds the byte offset of the "xref" keyword.
		baos.write(PdfObject.toBytes("\nstartxref\n" + startOfXref + "\n%%EOF\n"));

		baos.writeTo(out);

		offset += baos.size();

		baos.reset();

		out.flush();
		
		// Signatures are written after the whole file, once the final length is known.
		for(int i = 0; i < m_secondPassObjects.size(); i++)
		{
			((SignableObject)m_secondPassObjects.get(i)).writeWithSignature(baos, out, offset);
			baos.reset();
		}

		// Segments are cleared so a later call builds its subsections from scratch.
		this.m_xsegment.clear();
	}

    public D2eByteArrayOutputStream getD2eOutputFormatter()
    {
        return this.m_d2eformatter;
    }
	
	public PdfObject getCatalog()
	{
		return this.m_catalog;
	}
	
	public void markObjectParsed(IndirectReference ref, PdfObject object)
	{
		XrefEntry entry = (XrefEntry)this.m_xmapping.get(new Integer(ref.getNumber()));
		
		if(entry == null)
		{
			return;
		}
		
		// An unknown object number is ignored; otherwise the parsed object is cached and its
		// reference count goes up.
		entry.freeFlag = true;
		entry.cachedObject = object;
		entry.incrementRefCount();
	}
	
	public void markObjectParsed(int objectNumber, PdfObject object)
	{
		XrefEntry entry = (XrefEntry)this.m_xmapping.get(new Integer(objectNumber));
		
		if(entry == null)
		{
			return;
		}
		
		entry.freeFlag = true;
		entry.cachedObject = object;
		entry.incrementRefCount();
	}
	
	public void cleanObjs(int maxref)
	{
		int dirtycount = 0;
		int refcount = 0;
		int acceptcount = 0;
		int cachedcount = 0;
		
		// Only cached streams that are not dirty and have at most maxref references are dropped,
		// so they are read again on next use.
		synchronized(this.m_xmapping)
		{
			Iterator iter = this.m_xmapping.keySet().iterator();

			while(iter.hasNext())
			{
				XrefEntry entry = (XrefEntry)this.m_xmapping.get((Integer)iter.next());
				
				if(entry == null || !entry.freeFlag)
				{
					continue;
				}
				
				if(entry.dirty)
				{
					dirtycount++;
					continue;
				}
				
				if(entry.refCount > maxref)
				{
					refcount++;
					continue;
				}
				
				// only cached streams are released
				if(!(entry.cachedObject instanceof PdfStream))
				{
					cachedcount++;
					continue;
				}
				
				acceptcount++;
				
				entry.freeFlag = false;
				
				entry.cachedObject = null;
				
				entry.resetRefCount();
			}
		}
	}
	
	private final void markObjectNotParsed(int objectNumber)
	{
		XrefEntry entry = (XrefEntry)this.m_xmapping.get(new Integer(objectNumber));
		
		if(entry == null)
		{
			return;
		}
		
		entry.freeFlag = false;
		entry.cachedObject = null;
		entry.resetRefCount();
	}
	
	public void markObjectDirty(int objectNumber)
	{
		XrefEntry entry = (XrefEntry)this.m_xmapping.get(new Integer(objectNumber));
		
		if(entry == null)
		{
			return;
		}
		
		entry.dirty = true;
	}
	
	public void markObjectDirty(IndirectReference ref)
	{
		this.markObjectDirty(ref.getNumber());
	}
	
	private final void deleteObject(IndirectReference ref)
	{
		int number = ref.getNumber();
		
		Integer key = new Integer(number);
		
		XrefEntry entry = (XrefEntry)this.m_xmapping.get(key);
		
		// The map entry stays so the number still gets an xref row, written as free.
		if(entry != null)
		{
			this.m_xentries.remove(entry);
			
			this.m_xremoved.add(key);
		}
	}
	
	public XrefEntry getReusedObjectEntry(PdfObject object)
	{
		Integer number;
		
		// reuse the lowest removed object number when one is available
		if(this.m_xremoved.size() > 0)
		{
			number = (Integer)this.m_xremoved.first();
			
			if(this.objReg != null)
			{
				this.objReg.registeredIds.remove(number);
				
				if(this.objReg.registeredObjects.containsKey(number))
				{
					this.objReg.registeredObjects.remove(number);
				}
			}
		}
		else
		{
			number = new Integer(this.m_objectid++);
		}
		
		XrefEntry entry = new XrefEntry(number, 0, 0);
		
		entry.cachedObject = object;
		entry.freeFlag = true;
		
		this.m_xentries.add(entry);
		this.m_xmapping.put(number, entry);
		// The number is no longer removed, so it is written as in use and not handed out again.
		this.m_xremoved.remove(number);
		
		return entry;
	}
	
	/**
	 * Deep copy. Indirect references are copied by number, so the clone shares the same referenced
	 * objects; an unknown type gives null.
	 */
	public PdfObject cloneData(PdfObject object) throws IOException, PdfParseException
	{
		PdfObject clone;
		
		if(object instanceof PdfString)
		{
			clone = new PdfString(((PdfString)object).getBytes());
		}
		else if(object instanceof PdfName)
		{
			clone = new PdfName(((PdfName)object).getName());
		}
		else if(object instanceof IndirectReference)
		{
			IndirectReference ref = (IndirectReference)object;
			
			clone = new IndirectReference(ref.getNumber(), ref.getGeneration());
		}
		else if(object instanceof PdfArray)
		{
			PdfArray array = (PdfArray)object;
			
			clone = new PdfArray();
			
			for(int i = 0; i < array.getSize(); i++)
			{
				((PdfArray)clone).add(cloneData(array.get(i)));
			}
		}
		else if(object instanceof PdfDictionary)
		{
			clone = new PdfDictionary();
			
			Enumeration keys = ((PdfDictionary)object).keys();
			
			while(keys.hasMoreElements())
			{
				PdfName key = (PdfName)keys.nextElement();
				
				((PdfDictionary)clone).add(key, cloneData(((PdfDictionary)object).get(key)));
			}
		}
		else if(object instanceof PdfBoolean)
		{
			// Booleans and null map to the shared constants rather than new instances.
			clone = ((PdfBoolean)object).booleanValue() ? PdfBoolean.TRUE : PdfBoolean.FALSE;
		}
		else if(object instanceof PdfNull)
		{
			clone = PdfNull.NULL;
		}
		else if(object instanceof PdfInteger)
		{
			clone = new PdfInteger(((PdfInteger)object).getValue());
		}
		else if(object instanceof PdfReal)
		{
			clone = new PdfReal(((PdfReal)object).getValue());
		}
		else if(object instanceof PdfStream)
		{
			PdfDictionary dictionary = (PdfDictionary)cloneData(((PdfStream)object).getDictionary());
			
			PdfDictionary original = ((PdfStream)object).getDictionary();
			
			// an indirect length is resolved so the copy carries its own value
			if(original.get(PdfName.LENGTH) instanceof IndirectReference)
			{
				int length = ((PdfInteger)getObjectData(original.get(PdfName.LENGTH))).getValue();
				
				dictionary.add(PdfName.LENGTH, new PdfInteger(length));
			}
			
			clone = new PdfStream(null, dictionary, null);
			
			((PdfStream)clone).append(((PdfStream)object).getByteArray());
		}
		else
		{
			clone = null;
		}
		
		return clone;
	}
	
    /**
     * Walks the page tree depth first. Parent iterators wait on the stack while a nested Pages
     * node is read, and next returns null at the end or on a read error.
     */
    class PageIterator implements Iterator
	{
		private ListIterator current = null;
		
		private Stack savedIterators = new Stack();
		
		PageIterator(ListIterator start)
		{
			this.current = start;
		}
		
		public boolean hasNext()
		{
			if(this.current.hasNext())
			{
				return true;
			}
			else if(this.savedIterators.size() > 0)
			{
				while(this.savedIterators.size() > 0)
				{
					this.current = (ListIterator)this.savedIterators.pop();
					
					if(this.current.hasNext())
					{
						return true;
					}
				}
				
				return false;
			}
			else
			{
				return false;
			}
		}
		
		public Object next()
		{
			try
			{
				if(!this.current.hasNext())
				{
					if(this.savedIterators.size() == 0)
					{
						return null;
					}
					else
					{
						while(this.savedIterators.size() > 0)
						{
							this.current = (ListIterator)this.savedIterators.pop();
							
							if(this.current.hasNext())
							{
								break;
							}
						}
						
						if(!this.current.hasNext())
						{
							return null;
						}
					}
				}
				
				IndirectReference ref = (IndirectReference)this.current.next();
				
				PdfDictionary page = (PdfDictionary)getObjectData(ref);
				
				if(!((PdfName)page.get(PdfName.TYPE)).equals("Pages"))
				{
					return ref;
				}
				else
				{
					this.savedIterators.push(this.current);
					
					this.current = ((PdfArray)getObjectData(page.get(PdfName.KIDS))).getList().listIterator();
					
					return this.next();
				}
			}
			catch(IOException ex)
			{
				return null;
			}
			catch(PdfParseException ex)
			{
				return null;
			}
		}
		
		/**
		 * Removing pages through this iterator does nothing.
		 */
		public void remove()
		{
		}
		
		public void pushIterator(ListIterator current)
		{
			this.savedIterators.push(current);
		}
		
		public void popIterator()
		{
			this.current = (ListIterator)this.savedIterators.pop();
		}
	}
	
	public Iterator getPageIterator() throws IOException, PdfParseException 
	{
		if(this.m_pages == null)
		{
			this.m_pages = (PdfDictionary)getObjectData(this.m_catalog.get(PdfName.PAGES));
		}
		
		PdfArray kids = (PdfArray)getObjectData(this.m_pages.get(PdfName.KIDS));
		
		return new PageIterator(kids.getList().listIterator());
	}
	
	public Iterator getPageIterator(int nth) throws IOException, PdfParseException 
	{
		PdfDictionary current = null;
		
		PdfDictionary pages = (PdfDictionary)getObjectData(this.m_catalog.get(PdfName.PAGES));
		
		if(this.m_pageCount == 0)
		{
			this.m_pageCount = ((PdfInteger)pages.get(PdfName.COUNT)).getValue();
		}
		
		// A negative index counts from the end: with 10 pages, -1 gives 10 and -3 gives 8.
		if(nth < 0)
		{
			nth = this.m_pageCount + nth + 1;
		}
		
		// An index still outside 1..count gives null.
		if(nth < 1 || nth > this.m_pageCount)
		{
			return null;
		}
		
		int stacksize = 0;
		
		PdfArray kids = (PdfArray)getObjectData(pages.get(PdfName.KIDS));
		
		boolean found = false;
		
		int count = this.m_pageCount;
		
		PageIterator pi = new PageIterator(null);
		
		outer: while(true)
		{
			List list = kids.getList();
			
			if(stacksize < nth && stacksize + count >= nth)
			{
				// When Count equals the number of kids, every kid is a leaf, so the iterator jumps
				// straight to the target.
				if(count == list.size())
				{
					pi.pushIterator(list.listIterator(nth - stacksize - 1));
					
					found = true;
					
					break outer;
				}
			}
			
			for(int i = 0; i < list.size(); i++)
			{
				current = (PdfDictionary)getObjectData((IndirectReference)list.get(i));
				
				if(((PdfName)current.get(PdfName.TYPE)).equals(PdfName.PAGES))
				{
					int kidCount = ((PdfInteger)current.get(PdfName.COUNT)).getValue();
					
					if(nth > stacksize + kidCount)
					{
						stacksize += kidCount;
					}
					else
					{
						// The iterator is pushed after this subtree, so iteration goes on with its
						// later siblings.
						pi.pushIterator(list.listIterator(i + 1));
						
						kids = (PdfArray)getObjectData(current.get(PdfName.KIDS));
						count = ((PdfInteger)current.get(PdfName.COUNT)).getValue();
						
						break;
					}
				}
				else
				{
					stacksize++;
					
					if(nth == stacksize)
					{
						// Starting at i makes the first next() return the target page itself.
						pi.pushIterator(list.listIterator(i));
						
						found = true;
						
						break outer;
					}
				}
			}
		}
		
		// The iterator pushed last, at the target, becomes the current one.
		pi.popIterator();
		
		return pi;
	}
	
	public PdfDictionary getResourceDictionary(PdfDictionary leaf) throws IOException, PdfParseException 
	{
		if(leaf == null)
		{
			return null;
		}
		
		// A page without Resources inherits them from the nearest ancestor that has them; the page
		// itself gets a new dictionary that holds the merged copy.
		PdfDictionary current = leaf;

		if(!leaf.hasKey(PdfName.RESOURCES))
		{
			while(true)
			{
				if(!current.hasKey(PdfName.RESOURCES) && current.hasKey(PdfName.PARENT))
				{
					current = (PdfDictionary)getObjectData(current.get(PdfName.PARENT));
					
					continue;
				}
				
				break;
			}
			
			leaf.add(PdfName.RESOURCES, new PdfDictionary());
			
			if(current != leaf && current.hasKey(PdfName.RESOURCES))
			{
				PdfDictionary resources = (PdfDictionary)getObjectData(current.get(PdfName.RESOURCES));
				
				PdfDictionary dictionary = (PdfDictionary)leaf.get(PdfName.RESOURCES);
				
				mergeResources(resources, dictionary);
			}
		}		
		
		return (PdfDictionary)getObjectData(leaf.get(PdfName.RESOURCES));
	}
	
	public int getPageCount() throws IOException, PdfParseException 
	{
		if(this.m_pageCount == 0)
		{
			PdfDictionary pages = (PdfDictionary)getObjectData(this.m_catalog.get(PdfName.PAGES));
			
			this.m_pageCount = ((PdfInteger)pages.get(PdfName.COUNT)).getValue();
		}
		
		return this.m_pageCount;
	}
	
	public PdfDictionary getNthPageObject(int page) throws IOException, PdfParseException 
	{
		PdfDictionary current = null;
		
		PdfDictionary pages = (PdfDictionary)getObjectData(this.m_catalog.get(PdfName.PAGES));
		
		if(this.m_pageCount == 0)
		{
			this.m_pageCount = ((PdfInteger)pages.get(PdfName.COUNT)).getValue();
		}
		
		// The page number is clamped to 1..count instead of failing.
		if(page <= 0)
		{
			page = 1;
		}
		
		if(page > this.m_pageCount)
		{
			page = this.m_pageCount;
		}
		
		Vector roots = new Vector();
		
		int stacksize = 0;
		
		roots.add(pages);
		
		while(roots.size() > 0)
		{
			current = (PdfDictionary)roots.remove(0);
			
			// A node with no Type counts as a leaf page.
			if(!current.hasKey(PdfName.TYPE) || ((PdfName)current.get(PdfName.TYPE)).equals(PdfName.PAGE))
			{
				stacksize++;
				
				if(page == stacksize)
				{
					return current;
				}				
			}
			else 
			{
				int count = ((PdfInteger)current.get(PdfName.COUNT)).getValue();
				
				// A whole subtree is skipped by its Count. For page 5 with a first Pages kid of
				// Count 3, stacksize becomes 3.
				if(page > stacksize + count)
				{
					stacksize += count;
				}
				else
				{
					Vector kids = new Vector();
					
					kids.addAll(((PdfArray)getObjectData(current.get(PdfName.KIDS))).getList());
					
					for(int i = 0; i < kids.size(); i++)
					{
						kids.set(i, getObjectData((IndirectReference)kids.get(i)));
					}
					
					// Kids go to the front of the queue so pages are visited in document order.
					roots.addAll(0, kids);
				}
			}
		}
		return null;
	}
	
	/**
	 * Points each annotation's P entry at fixedRef. Every Annots element must be an indirect
	 * reference.
	 */
	private final void fixLinkage(IndirectReference fixedRef, PdfDictionary page) throws IOException, PdfParseException
	{
		if(page.hasKey(PdfName.ANNOTS))
		{
			List annots = ((PdfArray)getObjectData(page.get(PdfName.ANNOTS))).getList();
			
			for(int i = 0; i < annots.size(); i++)
			{
				IndirectReference ref = (IndirectReference)annots.get(i);
				
				PdfDictionary annot = (PdfDictionary)getObjectData(ref);
				
				annot.add(PdfName.P, fixedRef);
			}
		}
	}
}
