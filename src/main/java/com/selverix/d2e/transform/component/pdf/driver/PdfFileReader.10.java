package com.selverix.d2e.transform.component.pdf.driver;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * This Class has 2 goals:
 * 	1. provide low level methods for reading and writing pdf documents.
 *  2. create new pdf documents common used procedures appending/splitting/merging documents
 */
@SuppressWarnings("boxing")
public class PdfFileReader {

    /**
     * Views part of a byte array without copying it; offset and length are relative to data.
     */
    class ByteSlice {
        private int offset = 0;
        private int length = 0;
        private byte[] data;
        public ByteSlice (byte[] d, int o, int l, boolean chop) {
            reset (d, o, l, chop);
        }
        public void reset (byte[] d, int o, int l, boolean chop) {
            data = d;
            offset = o;
            // Length is clipped so that offset + length never runs past the array, e.g. d.length
            // 100, o 90, l 50 gives length 10.
            length = Math.min (d.length - o, l);
            if (chop) {
                int i = 0;
                // With chop, length is cut to the first line plus the run of CR/LF bytes after it,
                // e.g. "ab\r\nc" gives length 4.
                for ( ; i < length && d[i] != '\n' && d[i] != '\r'; ++i)
                    ;   //NOP
                for (++i; i < length && (d[i] == '\n' || d[i] == '\r'); ++i)
                    ;   //NOP
                length = i;
            }
        }
        public char charAt (int i) {
            int idx = i + offset;
            // This bound is the end of the array, not length, so reading past length but inside
            // the array still returns data.
            if (idx >= data.length) {
                return '\0';
            }
            byte c = data[idx];
            // Bytes are signed in Java; this maps them to 0..255, e.g. -1 becomes 255.
            return (char) (c < 0 ? c + 256 : c);
        }
        public int getLength () {
            return length;
        }
        public String toString () {
            return new String (data, offset, length);
        }
    }

    /** 
     * Object register with an xref table that holds the mapping between object numbers and byte-address postions
     */
    private final TreeMap m_xmapping = new TreeMap();

    /**
     * Since mapping tables is build in reversed order we push every xref table into stack to get access into oldest
     * xref table first
     */
    private Stack m_trailers = new Stack();

    /**
     * Access pointer to the catalog-entry of pdf file<br/>
     */
    private PdfDictionary m_catalog = null;
    
    class CacheCleanupTask extends TimerTask {
        
        private int threshold = 2000;

        /**
         * Cache cleanup Task Constructor
         */
        public CacheCleanupTask(int initialThreshold) {
            this.threshold = initialThreshold;
        }

		@Override
		public void run() {
            // Cleanup only runs once the global access count passes the threshold.
            if(m_objAccessCount > threshold) {
                int iRefCountFreed = 0;
                //drop the cached data of freeable, unchanged and rarely referenced entries
                synchronized( m_xmapping ) {
                    final Iterator i = m_xmapping.keySet().iterator();
                    while( i.hasNext() ) {
                        final XrefEntry e = (XrefEntry) m_xmapping.get( i.next() );
                        // Only entries that are marked free, not dirty and referenced at most 4
                        // times lose their cached object. Dirty entries always keep theirs.
                        if( e != null 
                            && (e.freeFlag == true) 
                            && (e.dirty == false) 
                            && (e.refCount <= 4)) {
                            e.freeFlag = false;
                            e.cachedObject = null;
                            // The count must be added before resetRefCount clears it, so the
                            // global count can be reduced by the right amount.
                            iRefCountFreed += e.refCount;
                            e.resetRefCount();
                        }
                    }
                }

                //update global access count
                synchronized( this ) {
                    //now free correct number of references from global 
                    //objectAccessCount
                    m_objAccessCount -= iRefCountFreed;
                    // The threshold grows by what remains. For example, with threshold 2000, count
                    // 2500 and 300 freed, the count becomes 2200 and the threshold 4200, so the
                    // next cleanup needs more than 4200.
                    threshold += m_objAccessCount; //increase threshold
                }
            }
        }
    }

    class ObjectEntry {
        public long offset = 0;
        public HashMap attributes = null;
        public ObjectEntry () {
            attributes = new HashMap();
        }
    }

    /**
     * Object registry used to remap object numbers when appending documents<br/>
     */
    private ObjectRegistry objReg = null;

    /**
     * Null until buildNamedDestinations runs; keys are the toString() of the name-tree keys.
     */
    private Hashtable namedDests;

    /**
     * Very important method!!<br/>
     * We must go though the pdf hirarchy to look for indirect references <br/>
     * when appending new objects to an existing pdf document
     * @param id current pdf object id
     * @return boolean
     */
    private final boolean checkByData(Integer id, PdfObject content) throws IOException, PdfParseException{
		// Walks the object tree breadth first and renumbers, in place, every IndirectReference
		// found in byHashMap; true if anything was renumbered.
		boolean result = false;
        
        // Only arrays and dictionaries are queued. Referenced objects are not entered here but
        // handed to checkById.
        final LinkedList stack = new LinkedList();
        stack.addLast(content);
        // The root is kept because content is reused as the loop variable below.
        final PdfObject oldcontent = content;
        // The id is marked before the walk; the sortedKeys checks below keep checkById from being
        // called again for ids already marked, which stops cycles.
        objReg.sortedKeys.add(id);


        while (stack.size() > 0) {
            final PdfObject cur = (PdfObject) stack.removeFirst();
            
            if(cur instanceof PdfDictionary) {
				for (Enumeration e = ((PdfDictionary)cur).keys(); e.hasMoreElements();) {
					content = ((PdfDictionary)cur).get((PdfName)e.nextElement());
					if (content instanceof IndirectReference) {
						final Integer objid = new Integer (((IndirectReference)content).getNumber());
						if(objReg.byHashMap.containsKey(objid)){
							((IndirectReference)content).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
							result = true;
                        } else if(!objReg.sortedKeys.contains(objid)) {
                            // Not yet seen: checkById runs first, and the map is looked up again
                            // afterwards because that call may have added a mapping.
                            checkById(objid,true);
                            if (objReg.byHashMap.containsKey(objid)) {
                                ((IndirectReference)content).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
                                result = true;
                            }
                        }
					} else if (content instanceof PdfArray || content instanceof PdfDictionary) {
						stack.addLast(content);
					}
				}
			} else if(cur instanceof PdfStream) {
				((PdfStream)cur).getDictionary().get(PdfName.LENGTH);
				for (Enumeration e = ((PdfStream)cur).getDictionary().keys(); e.hasMoreElements();) {
					content = ((PdfStream)cur).getDictionary().get((PdfName)e.nextElement());
					if (content instanceof IndirectReference) {
						final Integer objid = new Integer (((IndirectReference)content).getNumber());
						if(objReg.byHashMap.containsKey(objid)){
							((IndirectReference)content).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
							result = true;
                        } else if(!objReg.sortedKeys.contains(objid)) {
                            checkById(objid,true);
                            if (objReg.byHashMap.containsKey(objid)) {
                                ((IndirectReference)content).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
                                result = true;
                            }
                        }
					} else if (content instanceof PdfArray || content instanceof PdfDictionary) {
						stack.addLast(content);
					}
				}			
			} else if(cur instanceof PdfArray) {
				for (ListIterator i = ((PdfArray)cur).getList().listIterator(); i.hasNext();) {
					content = (PdfObject)i.next();
					if (content instanceof IndirectReference) {
						final Integer objid = new Integer(((IndirectReference)content).getNumber());
						if(objReg.byHashMap.containsKey(objid)) {
							((IndirectReference)content).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
							result = true;
                        } else if(!objReg.sortedKeys.contains(objid)) {
                            checkById(objid,true);
							if (objReg.byHashMap.containsKey(objid)) {
								((IndirectReference)content).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
								result = true;
                            }
                        }
					} else if (content instanceof PdfArray || content instanceof PdfDictionary) {
						stack.addLast(content);
					}
				}
			} else if(cur instanceof IndirectReference) {
				final Integer objid = new Integer(((IndirectReference)cur).getNumber());
				if(objReg.byHashMap.containsKey(objid)) {
					((IndirectReference)cur).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
					result = true;
                } else if(!objReg.sortedKeys.contains(objid)) {

                   checkById(objid,true);
                   if (objReg.byHashMap.containsKey(objid)) {
					   ((IndirectReference)cur).setNumber(((Integer)objReg.byHashMap.get(objid)).intValue());
					   result = true;
                   }
                }
			}
		}
        
        // Only when a reference was renumbered and id is positive is the rewritten tree stored
        // under id. The id is then removed from sortedKeys, so the following checkById(id,false)
        // does not find it already marked.
        if (result&&id.intValue()>0) {
            setObjectData(id.intValue(), oldcontent);
             //execute now additionally the same procedure for changed object to look for reference 
             //which have to be resolved too
            objReg.sortedKeys.remove(id); //well, one marker is enough ...
            checkById(id,false);
        }
        return result;
    }
       
    
    public void setDocumentOpenStyle(PdfName pageMode) {
        /*This option applies only to the initial view of the document in the viewer application. 
        When the document is opened, it is displayed using the indicated page mode.*/
        //type any page mode here - this method does not check if it is an allowed page mode!

        m_catalog.add(PdfName.PAGEMODE,pageMode);
        // Flags the object named by Root in the most recently pushed trailer.
        markObjectDirty(((IndirectReference)((PdfDictionary)m_trailers.peek()).get(PdfName.ROOT)).getNumber());
    }

    /**
     * Parses a PDF B-Tree into a Hashtable
     */
    private final void parseNamesTreeNode(PdfDictionary node) throws IOException, PdfParseException {
        
        // An explicit stack instead of recursion, so deep name trees do not grow the call stack.
        final Stack stack = new Stack();
        stack.push(node);
        while (!stack.empty()) {
            node = (PdfDictionary) stack.pop();
            if (node.hasKey(PdfName.KIDS)) {
                final PdfObject nChild = getObjectData(node.get(PdfName.KIDS));
                if (nChild instanceof PdfArray) {
                    for (PdfObject kid : (List<PdfObject>) ((PdfArray) nChild).getList()) {
                        stack.push(getObjectData(kid));
                    }
                }
            }
            if (node.hasKey(PdfName.NAMES)) {
                final PdfArray leaf = (PdfArray) getObjectData(node.get(PdfName.NAMES));
                final int len = leaf.getSize();
                // A Names array holds key/value pairs, hence the step of 2.
                for (int i = 0; i < len; i += 2) {
                    PdfObject val = getObjectData(leaf.get(i + 1));
                    if (val instanceof PdfDictionary) {
                        // Dictionary values are replaced by their D entry, so the table holds the
                        // destination itself.
                        val = ((PdfDictionary) val).get(PdfName.D);
                    }
                    // On a duplicate name, the later put overwrites the earlier one.
                    this.namedDests.put(leaf.get(i).toString(), val);
                }
            }
        }
    }

    /**
     *
     * If named destinations exist, they are put into a HashTable
     */
    public void buildNamedDestinations() throws IOException, PdfParseException {
        // An existing table is reused, so repeated calls add to it rather than start over.
        if (namedDests == null) {
            this.namedDests = new Hashtable();
        }
        if (m_catalog.hasKey(PdfName.DESTS) && !PdfNull.NULL.equals(m_catalog.get(PdfName.DESTS))) {
            parseNamesTreeNode((PdfDictionary) getObjectData(m_catalog.get(PdfName.DESTS)));
        }
        // The Names/Dests tree is read after the catalog Dests tree, so its entries win for
        // duplicate names.
        if (m_catalog.hasKey(PdfName.NAMES) && !PdfNull.NULL.equals(m_catalog.get(PdfName.NAMES))) {
            final PdfDictionary ft = (PdfDictionary) getObjectData(m_catalog.get(PdfName.NAMES));
            if (ft.hasKey(PdfName.DESTS) && !PdfNull.NULL.equals(ft.get(PdfName.DESTS))) {
                parseNamesTreeNode((PdfDictionary) getObjectData(ft.get(PdfName.DESTS)));
            }
        }
    }

    /**
     * Replaces named destinations used by the outline entries (Dest entries and
     * D entries of GoTo actions) by the destinations they are mapped to.
     */
    public void replaceNamedDestinations() throws IOException, PdfParseException {
        // The table is built lazily on first use.
        if (this.namedDests == null) { buildNamedDestinations(); }

        if (!m_catalog.hasKey(PdfName.OUTLINES) || PdfNull.NULL.equals(m_catalog.get(PdfName.OUTLINES))) { return; }

        final Stack stack = new Stack();
        stack.push(m_catalog.get(PdfName.OUTLINES));
        while (!stack.isEmpty()) {
            final PdfObject ref = (PdfObject) stack.pop();
            int objn = 0;
            // A direct outline dictionary has objn 0 and is changed in place but never written
            // back through setObjectData.
            if (ref instanceof IndirectReference) { objn = ((IndirectReference) ref).getNumber(); }
            final PdfDictionary cur = (PdfDictionary) getObjectData(ref);
            // Pushing FIRST and NEXT covers the whole outline tree; NEXT is popped before FIRST.
            if (cur.hasKey(PdfName.FIRST) && !PdfNull.NULL.equals(cur.get(PdfName.FIRST))) { stack.push(cur.get(PdfName.FIRST)); }
            if (cur.hasKey(PdfName.NEXT) && !PdfNull.NULL.equals(cur.get(PdfName.NEXT))) { stack.push(cur.get(PdfName.NEXT)); }
            //remove structural elements if given
            if (cur.hasKey(PdfName.SE)) {
                cur.removeKey(PdfName.SE);
                if (objn!=0) setObjectData(objn, cur);
            }
            
            if(cur.hasKey(PdfName.DEST)) {
                final PdfObject oobj = getObjectData(cur.get(PdfName.DEST));
                if (oobj instanceof PdfString || oobj instanceof PdfName) {
                    final Object n = this.namedDests.get(oobj.toString());
                    if (n != null) {
                        ((PdfDictionary) cur).add(PdfName.DEST, (PdfObject) n);
                        if (objn!=0) setObjectData(objn, cur);
                    }
                }
            } else if(cur.hasKey(PdfName.A)) {
                // Some outlines use actions for destinations, check them
                final PdfDictionary h = (PdfDictionary) getObjectData(cur.get(PdfName.A));
                final PdfName action = (PdfName)h.get(PdfName.S);
                //other actions have no destinations
                if (PdfName.GOTO.equals(action)) {
                    final PdfObject oobj = getObjectData(h.get(PdfName.D));
                    if (oobj instanceof PdfString || oobj instanceof PdfName) {
                        final Object n = this.namedDests.get(oobj.toString());
                        if (n != null) {
                            h.add(PdfName.D, (PdfObject) n);
                            // An indirect action is stored as its own object; an embedded action
                            // is saved by storing the outline item that holds it.
                            if (((PdfDictionary) cur).get(PdfName.A) instanceof IndirectReference) {
                                setObjectData(((IndirectReference)((PdfDictionary)cur).get(PdfName.A)).getNumber(),h);
                            }
                            else if (objn!=0) setObjectData(objn, cur);
                        }
                    }
                }
            }
        }
    }
    
    private final PdfDictionary[] getTopLevelBookmarks() throws IOException, PdfParseException {
        PdfDictionary outlines=(PdfDictionary)getObjectData(m_catalog.get(PdfName.OUTLINES));
        // Null is returned when the outlines entry resolves to null.
        if(outlines==null) return null;
        final Stack stack = new Stack();

        PdfDictionary currentBookmark = (PdfDictionary)getObjectData(outlines.get(PdfName.FIRST));

        // Follows the NEXT chain from FIRST. copyInto copies from the bottom of the stack, so the
        // array is in chain order.
        while (currentBookmark != null) {
            stack.push(currentBookmark);
            if (currentBookmark.hasKey(PdfName.NEXT)) {
                currentBookmark = (PdfDictionary) getObjectData(currentBookmark.get(PdfName.NEXT));
            } else {
                break; //while
            }
        }
        PdfDictionary[] kids= new PdfDictionary[stack.size()];
        
        stack.copyInto(kids);
        
        return kids;
        
    }

    public boolean hasBookmarks() {
        // A PDF null counts the same as an absent entry.
        return m_catalog.hasKey(PdfName.OUTLINES) && !PdfNull.NULL.equals(m_catalog.get(PdfName.OUTLINES));
    }

    private final void mergeBookmarksTree(final PdfFileReader reader) throws IOException, PdfParseException {
        if(!reader.hasBookmarks()) return;
        // no bookmarks in this --- clone them from the new one
        if (!hasBookmarks()) {
            // With no outlines here, the other document's outline root is cloned as a whole.
            PdfDictionary outlinesDict = (PdfDictionary)cloneDataFrom(reader, reader.getObjectData(reader.m_catalog.get(PdfName.OUTLINES)));
            int objn=addObjectData(outlinesDict);
            m_catalog.add(PdfName.OUTLINES, new IndirectReference(objn));
            setDocumentOpenStyle(PdfName.USEOUTLINES);
            
            setObjectData(objn, outlinesDict, true);
            if (!outlinesDict.hasKey(PdfName.FIRST) || PdfNull.NULL.equals(outlinesDict.get(PdfName.FIRST))) { return; }
            // Each top-level item is fetched and stored again, following NEXT until it is absent
            // or null.
            int curObj=((IndirectReference)outlinesDict.get(PdfName.FIRST)).getNumber();
            while(true) {
                
                PdfDictionary c=(PdfDictionary)getObjectData(curObj);
                setObjectData(curObj, c, true);
                if (!c.hasKey(PdfName.NEXT) || PdfNull.NULL.equals(c.get(PdfName.NEXT))) { break; }
                curObj=((IndirectReference)c.get(PdfName.NEXT)).getNumber();
            }
        } else {
            // We've got to merge...
            final int objn=((IndirectReference)m_catalog.get(PdfName.OUTLINES)).getNumber();
            final PdfDictionary outlinesDict=(PdfDictionary)getObjectData(objn);

            final PdfDictionary[] topBook = (PdfDictionary[])(reader.getTopLevelBookmarks());

            int count=0;
            for(int i=0; i<topBook.length; ++i) {
                PdfDictionary jBookmark = (PdfDictionary)reader.cloneData(topBook[i]);
                //to be out of parent entry before cloning to another pdfreader object
                jBookmark.removeKey(PdfName.PARENT);
                final PdfDictionary newBookmark = (PdfDictionary)cloneDataFrom(reader, jBookmark);
                int newbmobjn=addObjectData(newBookmark);
                setObjectData(newbmobjn, newBookmark, true);
                // COUNT may be negative for a closed item, so its absolute value is used; an item
                // without COUNT counts as 1. For example, items with Count -3 and no Count add 4.
                if (jBookmark.hasKey(PdfName.COUNT)) {
                    count += Math.abs(((PdfInteger)jBookmark.get(PdfName.COUNT)).getValue());
                } else {
                    count++;
                }
                // The first appended item becomes FIRST if the outline is empty; otherwise it is
                // chained after the current LAST.
                if(!outlinesDict.hasKey(PdfName.FIRST)||PdfNull.NULL.equals(outlinesDict.get(PdfName.FIRST))){
                    outlinesDict.add(PdfName.FIRST,new IndirectReference(newbmobjn));
                }
                else {
                    ((PdfDictionary)getObjectData(outlinesDict.get(PdfName.LAST))).add(PdfName.NEXT,new IndirectReference(newbmobjn));
                    // PREV must be read from LAST before LAST is overwritten below.
                    newBookmark.add(PdfName.PREV,((PdfDictionary)outlinesDict).get(PdfName.LAST));
                }
                outlinesDict.add(PdfName.LAST,new IndirectReference(newbmobjn));
    
                newBookmark.add(PdfName.PARENT,new IndirectReference(objn));
                setObjectData(newbmobjn, newBookmark, true);
                setObjectData(objn, outlinesDict, true);
            }

            // The outline root's COUNT must be present. The sum is always non-negative, e.g.
            // existing -5 plus 4 added gives 9.
            int ncount =((PdfInteger)outlinesDict.get(PdfName.COUNT)).getValue();
            outlinesDict.add(PdfName.COUNT, new PdfInteger(Math.abs(ncount)+count));

            // Done, merged
        }
    }

    private final void mergeBookmarksForSelectedPages(PdfFileReader appFile, int[] pages)
        throws IOException, PdfParseException {
        throw new PdfParseException("Not implemented!");
    }

    private final void mergeJavascripts(PdfFileReader append)
        throws IOException, PdfParseException {
    }

    private final void mergeArticles (PdfFileReader append)
        throws IOException, PdfParseException {
    }    

    private final void mergeAttachments (PdfFileReader append)
        throws IOException, PdfParseException {
    }

    /**
     * returns signatures for stream data
     *
     * @return signatures of all uncompressed stream objects, each made up of
     * object number, position, length, MD5 digest, type and subtype
     */
    public StreamSignature[] getStreamSignatures() throws IOException, PdfParseException {

        ArrayList sigList = new ArrayList(500);
        Iterator objIdIterator = m_xmapping.keySet().iterator();
        PdfObject obj = null;
        MessageDigest md5Instance = null;
        byte[] digest = null;
        XrefEntry xrefEntry = null;

        try {
            md5Instance = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new RuntimeException("MD5 Algorythm required for getStreamSignatures");
        }

        while (objIdIterator.hasNext()) {
            xrefEntry = (XrefEntry) m_xmapping.get(objIdIterator.next());

            // Entries with no positive offset or object number, and compressed entries, get no
            // signature.
            if ((xrefEntry.offset <= 0) || (xrefEntry.objectNumber <= 0) ||
                (xrefEntry instanceof CompressedEntry)) {
                continue;
                //ignore
            }

            // Free entries use the object already held by the entry; the others are loaded through
            // getObjectData.
            obj = (xrefEntry.isFree()) ? xrefEntry.getObject() : getObjectData(xrefEntry.objectNumber);

            if ((obj != null) && (obj instanceof PdfStream)) {
                PdfStream streamObj = (PdfStream) obj;
                byte[] streamBytes = streamObj.getByteArray();
                digest = md5Instance.digest(streamBytes);
                md5Instance.reset();

                // Type and subtype are empty strings when the dictionary lacks the key.
                String type = "";
                String subType = "";
                if (streamObj.getDictionary().hasKey(PdfName.TYPE)) {
                    type = streamObj.getDictionary().get(PdfName.TYPE).toString();
                }
                if (streamObj.getDictionary().hasKey(PdfName.SUBTYPE)) {
                    subType = streamObj.getDictionary().get(PdfName.SUBTYPE).toString();
                }

                sigList.add(new StreamSignature(xrefEntry.objectNumber, xrefEntry.offset + xrefEntry.accessCount,
                        streamBytes.length, digest,
                        type, subType));
            } else {
                continue; //ignore
            }
        }

        return (StreamSignature [])sigList.toArray(new StreamSignature[sigList.size()]);

    }

    /**
     * Data structure that identifies a pdf stream signature independent of object references
     */
    public class StreamSignature {

        private int objectNumber;
        private long position;
        private int length;
        private byte[] digest;
        private String type;
        private String subtype;
        protected int hashCache; //calculated in hashcode()


        /**
         * Creates a new stream signature.
         */
        public StreamSignature(int objectNumber, long position, int length, byte[] digest,
                               String type, String subtype) {
            this.objectNumber = objectNumber;
            this.position = position;
            this.length = length;
            this.digest = digest;
            this.type = type;
            this.subtype = subtype;
        }
        
        public byte[] getDigest() {
            return digest;
        }

        /**
         * Returns the objectNumber.
         * @return int
         */
        public int getObjectNumber() {
            return objectNumber;
        }

        /**
         * Returns the length.
         * @return int
         */
        public int getLength() {
            return length;
        }

        /**
         * Returns the position.
         * @return long
         */
        public long getPosition() {
            return position;
        }
        
        public String getSubtype() {
            return subtype;
        }
        
        public String getType() {
            return type;
        }

        public int hashCode() {

            // The hash is computed lazily; a digest whose hash is 0 is recomputed on every call.
            if (hashCache == 0) {
                int h = digest.length;
                for (int i = 0; i < digest.length; i++) {
                    // For example, digest {1,2} gives 2, then 2*31+1 = 63, then 63*31+2 = 1955.
                    h = h * 31 + digest[i];


                }
                hashCache = h;
            }
            return hashCache;
        }

        /**
         * Equality uses only length and digest bytes, so the same stream data at another object
         * number or position compares equal. hashCode depends only on the digest, which keeps it
         * consistent with this.
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof StreamSignature)) {
                return false;
            }

            StreamSignature streamSignature = (StreamSignature) o;
            if (hashCode() != streamSignature.hashCode()) {
                return false;
            }
            if (getLength() != streamSignature.getLength()) {
                return false;
            }

            byte[] objDigest = streamSignature.getDigest();
            if (digest.length != objDigest.length) {
                return false;
            }
            for (int i = 0; i < digest.length; i++) {
                if(digest[i]!=objDigest[i])
                    return false;
            }

            return true;
        }
    }

    
    public static void main (String []args) {
       try { 
           PdfFileReader myPdf= new PdfFileReader();
           myPdf.setDocumentOpenStyle(PdfName.USETHUMBS);
           myPdf.setEncryption();
           myPdf.enablePrint();
           myPdf.appendFile("C:\\data\\workspace\\input\\sample_document_1.PDF",null);
           myPdf.appendFile("C:\\data\\workspace\\input\\sample_document_2.PDF",null);
           myPdf.writeTo("C:\\data\\workspace\\input\\loop-out.pdf");
       } catch (Exception e) {e.printStackTrace();}
        
    }

}
