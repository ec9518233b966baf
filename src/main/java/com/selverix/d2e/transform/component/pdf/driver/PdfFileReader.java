package com.selverix.d2e.transform.component.pdf.driver;
import com.selverix.d2e.exceptions.ExceptionUtil;
import com.selverix.d2e.exceptions.SelverixRuntimeException;
import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.transform.component.pdf.common.EncryptionDictionary;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.LinearizationParams;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Driver class for reading data out of PDF files.
 */
public class PdfFileReader {

    /**
     * Represents a record in the PDF cross-reference table.  It stores
     * information for each object in the PDF document's body.
     */
    class ObjectEntry {
        public long offset;
        public HashMap attributes = null;

        public ObjectEntry() {
            attributes = new HashMap();
        }
    }

    /**
     * Represents a single object registry within a single PDF file.
     */
    class ObjectRegistry {
        private Hashtable byNameMap;
        private Hashtable byHashMap;
        private TreeSet sortedKeys;

        private MessageDigest digest;

        private ByteArrayOutputStream buffer;

        ObjectRegistry() {
            byNameMap = new Hashtable();
            byHashMap = new Hashtable();
            sortedKeys = new TreeSet();
            digest = null;
            buffer = new ByteArrayOutputStream(4096);
            try {
                // digest stays null if MD5 is unavailable.
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Debug context.
     */
    private static final DebugContext m_dcStartReader = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.PdfFileReader.startReader");

    /**
     * Header pattern, searched for in the first 1024 bytes of the document.
     */
    private static RE m_headerPat;

    /**
     * Trailer pattern, searched for in the last 256 bytes of the file.
     */
    private static RE m_trailerPat;

    /**
     * Parameter pattern.
     */
    private static RE m_paramPat;

    /**
     * Name postfix pattern.
     */
    private static RE m_namePostfixPat;

    /**
     * Cached header in bytes.
     */
    private static byte[] PDF_HEADER;

    /**
     * FDF header
     */
    private static byte[] FDF_HEADER;

    /**
     * FDF insert
     */
    private static byte[] FDF_INSERT;

    /**
     * Trailer for FDF document, in bytes
     */
    private static byte[] FDF_TRAILER;

    /**
     * XFDF header
     */
    private static byte[] XFDF_HEADER;

    private static byte[] XFDF_INSERT;

    private static byte[] XFDF_TRAILER;

    public final static int DF_SKIP_OTHER_FIELDS = 1 << 2;
    public final static int DF_CLEAR_OTHER_FIELDS = 1 << 3;
    public final static int DF_RETAIN_OTHER_FIELDS = 1 << 4;

    public final static int DF_CONTENTS_ONLY = 1 << 5;
    public final static int DF_DETACH_GROUPS = 1 << 6;
    public final static int DF_REPLACE_PARMS = 1 << 7;

    /**
     * DF_CURRENT_PAGE_ONLY and DF_FIELDS_ONLY both equal 1, and DF_SET_APPEARANCE_ONLY equals 2.
     * These values are only distinct within their own group, not from each other.
     */
    public final static int DF_CURRENT_PAGE_ONLY = 1;
    public final static int DF_SET_APPEARANCE_ONLY = 1 << 1;

    public final static int DF_FIELDS_ONLY = 1;

    public final static int LANG_WESTERN = 0;
    public final static int LANG_TRADITIONAL_CHINESE = 1;
    public final static int LANG_SIMPLIFIED_CHINESE = 2;
    public final static int LANG_JAPANESE = 3;
    public final static int LANG_KOREAN = 4;

    /**
     * Represents a specific segment of input byte array.
     */
    class ByteSlice {
        private int offset = 0;
        private int length = 0;
        private byte[] data;

        public ByteSlice(byte[] data, int offset, int length, boolean bypassEol) {
            this.reset(data, offset, length, bypassEol);
        }

        public void reset(byte[] data, int offset, int length, boolean bypassEol) {
            this.data = data;
            this.offset = offset;
            // The length is clamped so the slice never runs past the array end.
            this.length = Math.min(data.length - offset, length);
            // With bypassEol the slice ends after the first line break and any CR or LF bytes that
            // follow it. With offset 0 and data "abc\r\nx", the length becomes 5.
            if (bypassEol) {
                int pos = 0;
                while ((pos < this.length && (data[pos] != '\n' && data[pos] != '\r'))) {
                    pos++;
                }
                pos++;
                while (pos < this.length && (data[pos] == '\n' || data[pos] == '\r')) {
                    pos++;
                }
                this.length = pos;
            }
        }

        public char charAt(int i) {
            int npos = i + this.offset;
            // Positions past the array end read as char 0.
            if (npos >= this.data.length) {
                return (char) 0;
            }
            byte b = this.data[npos];
            // Bytes are read unsigned, so byte -1 gives char 255.
            return (char) ((b < 0) ? (b + 256) : b);
        }

        public int getLength() {
            return this.length;
        }

        @Override
        public String toString() {
            return new String(this.data, this.offset, this.length);
        }
    }

    private int m_lang = LANG_WESTERN;

    /**
     * The page counter
     */
    private final int MAXPAGECOUNTER = 500000; // support upto 500000 pages
    private int m_pageIdCounter = 1;

    private HashMap m_params = new HashMap();

    /**
     * Ids run from 1 to 500000 and then wrap back to 1, so they repeat after that many calls. The
     * method is synchronized so concurrent callers get distinct values.
     */
    private final synchronized int getPageId() {
        if (m_pageIdCounter > MAXPAGECOUNTER)
            m_pageIdCounter = 1;
        return m_pageIdCounter++;
    }

    /**
     * XREF entries by xref section
     */
    private final TreeSet m_xentries = new TreeSet();
    /**
     * xref mapping
     */
    private final TreeMap m_xmapping = new TreeMap();

    /**
     * segmentation information
     */
    private final Vector m_xsegment = new Vector();

    /**
     * a list of removed object numbers, each integer value in this set should be considered deleted.
     */
    private final TreeSet m_xremoved = new TreeSet();

    /**
     * A list of trailer dictionaries
     */
    private Stack m_trailers = new Stack();

    /**
     * Buffer of size 2048 bytes
     */
    private byte[] m_buffer = new byte[2048];

    /**
     * offset : (int) list of size one
     */
    private int[] offset = {
        0
    };

    /**
     * File offset
     */
    private long[] foffset = {
        0
    };

    /**
     * PDF document stream.
     */
    private InputStream m_pdf = null;

    /**
     * Revisions number
     */
    private int m_revisions = 0;

    /**
     * Object Id
     */
    private int m_objectid = 1;

    /**
     * Total page count
     */
    private int m_pageCount = 0;

    /**
     * Input file name (maybe blank)
     */
    private String m_fileName = "";

    /**
     * Input file size
     */
    private long m_fileSize = 0;

    /**
     * Bytes to shift offset from beginning of file
     */
    private int m_initialOffset = 0;

    /**
     * document version
     */
    private PdfObject m_version = PdfNull.NULL;

    /**
     * Linearization parameters, applies to linearized PDF documents only
     */
    private LinearizationParams m_linear = null;

    /**
     * Catalog object
     */
    private PdfDictionary m_catalog = null;

    /**
     * Acroform
     */
    private PdfDictionary m_acroform = null;

    /**
     * Document catalog - page root
     */
    private PdfDictionary m_pages = null;

    /**
     * Acroform field mapping
     */
    private TreeMap m_fields = new TreeMap();

    /**
     * Counter that determines how many objects have been accessed.
     * Used for cache control.
     */
    private int m_objAccessCount = 0;

    /**
     * PDF text formatter
     */
    private D2eByteArrayOutputStream m_d2eformatter = new D2eByteArrayOutputStream("");

    // Encrypt dictionary, if there is one.
    private EncryptionDictionary m_encryptDict = null;

    // Encrypt dictionary for decrypt operation
    private EncryptionDictionary m_decryptDict = null;

    // Memory Management Thread
    private CacheCleanupTask m_objman;

    // The timer that will execute the CacheCleanupTasks
    private Timer m_timer;

    /**
     * Cache Cleanup Task.
     * Clears out the cached PdfObjects in the m_xmapping when the access count
     * exceeds the threshold.
     */
    class CacheCleanupTask extends TimerTask {

        private int threshold = 2000;

        public CacheCleanupTask(int th) {
            threshold = th;
        }

        @Override
        public void run() {
            // Below the threshold a run does nothing.
            if (m_objAccessCount > threshold) {
                int khit = 0;
                TreeMap xmapping = m_xmapping;
                // This locks the same map that stopReader clears, so a sweep and a clear never
                // interleave.
                synchronized (xmapping) {
                    Iterator iter = xmapping.keySet().iterator();
                    Object key;
                    XrefEntry xe;
                    while (iter.hasNext()) {
                        key = iter.next();
                        xe = (XrefEntry) xmapping.get(key);
                        if (xe != null) {
                            // Only entries flagged free, not dirty and referenced at most four
                            // times lose their cached object. Dirty entries are never dropped
                            // here.
                            if (xe.freeFlag && !xe.dirty && xe.refCount <= 4) {
                                xe.freeFlag = false;
                                xe.cachedObject = null;
                                khit += xe.refCount;
                                xe.resetRefCount();
                            }
                        }
                    }
                }
                synchronized (this) {
                    // The access count drops by the references released, and the threshold rises
                    // by what remains. With threshold 2000, count 2500 and 300 released, the count
                    // becomes 2200 and the threshold 4200.
                    m_objAccessCount -= khit;
                    threshold += m_objAccessCount;
                }
            }
        }

    }

    /**
     * timewait is the initial delay and loopTime the period, both in milliseconds. The timer
     * thread keeps running until stopReader cancels it.
     */
    public void startObjectManagementThread(int timewait, int loopTime, int threshold) {
        m_timer = new Timer();
        m_objman = new CacheCleanupTask(threshold);
        m_timer.schedule(m_objman, timewait, loopTime);
    }

    /**
     * Default constructor method.
     */
    public PdfFileReader() {
        buildNew();
    }

    /**
     * Constructor which takes in a source PDF inputStream and a maxsize.
     * Passin the inputStream and the maxsize of the stream.
     * @param inputStream InputStream object.
     * @param maxSize long.
     */
    public PdfFileReader(InputStream inputStream, long maxSize) throws IOException {
        // This constructor skips buildNew. maxSize serves as the file size for the mark limit and
        // the seek to the last 256 bytes, so it must equal the stream length.
        m_pdf = inputStream;
        m_fileSize = maxSize;
    }

    /**
     * Constructor which takes in a source PDF file and opens a read stream
     * to read the file. Ensure appropriate methods are called to close the
     * stream.
     * @param file File.
     */
    public PdfFileReader(File file) throws IOException {
        // The caller owns the opened stream and must call dispose or stopReader to close it.
        FileInputStream fin = new FileInputStream(file);
        m_pdf = new BufferedInputStream(fin);
        m_fileSize = file.length();
    }

    /**
     * Close stream and clear out the collections.
     */
    public void dispose() throws IOException {
        // After dispose the buffer, formatter and trailer stack are null, so the reader can't be
        // used again.
        if (m_pdf != null) {
            m_pdf.close();
            m_pdf = null;
        }

        m_xmapping.clear();
        m_xentries.clear();
        m_xsegment.clear();
        m_xremoved.clear();
        m_d2eformatter.close();
        m_d2eformatter = null;
        m_trailers = null;
        m_buffer = null;
    }

    /**
     * Read from current position until a carriage return or line feed is found.
     * @return the total number of bytes we have read including the line end.
     * @throws IOException in standard IO situations.
     */
    private final int readLine() throws IOException {
        // Line-end bytes before the text are stored and counted too. Reading stops at end of
        // stream or when the 2048-byte buffer fills, so a longer line comes back in pieces. A
        // result of 0 means the stream ended before any byte was read.
        int offset = 0;
        int c;

        // Bypass anything that's a CR/LF (\n or \r)
        do {
            c = m_pdf.read();
            if (c == -1) {
                return offset;
            }
            m_buffer[offset++] = (byte) c;
        } while ((c == '\n' || c == '\r') && offset < m_buffer.length);

        // Read until we hit a CR/LF (\n or \r)
        while (c != '\n' && c != '\r' && offset < m_buffer.length) {
            c = m_pdf.read();
            if (c == -1) {
                break;
            }
            m_buffer[offset++] = (byte) c;
        }

        return offset;
    }

    /**
     * Reads the 'header' portion of the PDF file by scanning for PDF objects/cross reference tables.
     * Once, the header portion has been read it will call the startReaderComplementary() method
     * which takes care of some other stuff to be done, at the end of reading the header.
     */
    public void startReader() {
        DebugContext dc = m_dcStartReader;
        try {
            if (m_pdf.markSupported()) {
                // The mark spans the whole file so reset() can rewind from anywhere. Seeks on
                // streams other than D2EInputStream depend on this mark.
                m_pdf.mark((int) m_fileSize);
            }
            // start reading from the beginning of the document.
            readHeader();

            PdfDictionary trailer = null; // trailer dictionary
            int[] ifoffset = new int[]{
                m_initialOffset
            }; // file offset to xref comparison for stopping at previous xref section
            int prevSec = 0; // offset of the previous xref section
            offset[0] = m_initialOffset;
            int count = 0; // number of obj keywords seen
            int temp = 0; // offset right after the last endobj keyword

            // A linearized file is read from its first section on.
            linearSection:
            if (m_linear != null) {
                m_pageCount = m_linear.getPageCount();

                PdfObject p;
                do {

                    // Read next object.
                    p = ObjectParser.parseObject(this.m_buffer, offset, 3);
                    if (p instanceof ContentOperation) {
                        ContentOperator keyword = ((ContentOperation) p).getOperator();

                        if (keyword.equals(ContentOperator.XREF_KEYWORD)) {
                            foffset[0] = offset[0];

                            // load Xref table of the first page.
                            trailer = readXrefTable(foffset, 0, ifoffset);
                            m_trailers.push(trailer);

                            // Remove the entry of the hint stream.
                            int offsetToRemove = (int) m_linear.getHintStreamOffset();
                            // The hint stream's entry is found by its offset and its object number
                            // is marked removed. Only the first match counts.
                            Iterator iter = m_xentries.iterator();
                            while (iter.hasNext()) {
                                XrefEntry entry = (XrefEntry) iter.next();
                                if (entry.offset == offsetToRemove) {
                                    m_xremoved.add(new Integer(entry.objectNumber));
                                    break;
                                }
                            }
                            foffset[0] = ((PdfInteger) trailer.get(PdfName.PREV)).getValue(); // mark the start offset for the non-first part
                            m_xentries.add(new XrefEntry(0, 0, (int) foffset[0])); // a mark for the later offset comparison

                            // Read second section in the XREF.
                            trailer = readXrefTable(foffset, m_linear.getFileLength() + m_initialOffset, ifoffset);
                            m_trailers.insertElementAt(trailer, 0);

                            readHintStream();

                            Iterator xi = m_xentries.iterator();
                            // Data behind the linearized file length means incremental updates.
                            if (m_fileSize > m_linear.getFileLength() + m_initialOffset && // the input should not be just a segment
                                    m_fileSize - m_linear.getFileLength() - m_initialOffset > 120) {
                                m_revisions++;
                                m_pageCount = 0; // reset when incremental update occured
                            }

                            xi.next(); // skip the one inserted for object 0
                            xi.next();
                            XrefEntry xentry = (XrefEntry) xi.next();
                            // Later, only PREV offsets above prevSec are followed, so sections at
                            // or below it are not read again.
                            prevSec = xentry.offset; // the mark of next, don't read to it
                            break linearSection;
                        } else {

                            if (keyword.equals(ContentOperator.OBJ_KEYWORD)) {
                                ++count;
                            } else if (keyword.equals(ContentOperator.ENDOBJ_KEYWORD)) {
                                temp = offset[0];
                            }
                        }
                    }
                    // The second obj keyword opens the first-page xref stream. temp holds the
                    // offset just after the preceding endobj, which is where that object starts.
                    if (count == 2) {
                        // the trailer is the stream dictionary
                        trailer = readXrefStream(temp, false).getDictionary();

                        // We have the first page xref
                        m_trailers.push(trailer);

                        // Each PREV target is an older section, so its trailer goes to the bottom
                        // of the stack.
                        while (trailer.hasKey(PdfName.PREV)) {
                            prevSec = ((PdfInteger) trailer.get(PdfName.PREV)).getValue();
                            trailer = readXrefStream(prevSec + m_initialOffset, false).getDictionary();
                            m_trailers.insertElementAt(trailer, 0);
                        }

                        // Data behind the linearized file length: read the incremental updates.
                        if (m_linear.getFileLength() < m_fileSize - m_initialOffset) {

                            // 1 - read last 256 bytes, find the trailer, get the offset of xref stream.
                            if (((Object) m_pdf) instanceof D2EInputStream) {
                                ((D2EInputStream) (Object) m_pdf).seekTo(m_fileSize - 256);
                            } else {
                                // This rewinds to the mark. skip may move less than asked, so it
                                // repeats until the full distance is covered.
                                m_pdf.reset();
                                long toSkip = m_fileSize - 256;
                                do {
                                    toSkip -= m_pdf.skip(toSkip);
                                } while (toSkip > 0);
                            }

                            int n = m_pdf.read(m_buffer, 0, 256);
                            String lastlines = new String(m_buffer, 0, n);
                            REMatch match;
                            if ((match = m_trailerPat.getMatch(lastlines)) == null) {
                                throw new PdfParseException("Can't find trailer at file end");
                            }

                            int startoffset = (int) Long.parseLong(lastlines.substring(match.getSubStartIndex(1), match.getSubEndIndex(1)));
                            m_revisions++; // revisions changed

                            // 2 - read xref stream
                            trailer = readXrefStream(startoffset, true).getDictionary();

                            m_trailers.push(trailer);

                            // 3 - get prev, read xref stream again
                            int prevOffsetStm; // as long as prevOffsetStm>prevSec
                            while (trailer.hasKey(PdfName.PREV)
                                    && (prevOffsetStm = ((PdfInteger) trailer.get(PdfName.PREV)).getValue()) > prevSec) {
                                // go through the prev links as incremental updates
                                trailer = readXrefStream(prevOffsetStm, false).getDictionary();
                                // Inserting at size - 2 keeps the two trailers pushed last on top,
                                // so peek() still returns the newest trailer while older update
                                // sections slot in beneath them. The stack always holds at least
                                // two trailers at this point.
                                m_trailers.insertElementAt(trailer, m_trailers.size() - 2);
                                m_revisions++;
                            }
                        }

                        startReaderComplementary();
                        return;
                    }
                } while (p != null);

                // This is reached when parsing runs out before a second obj keyword or a
                // first-page xref table.
                throw new Exception("Unable to process this file: having trouble parsing the header portion.");
            }
            // A linearized file with update sections also takes this path, so its final trailer is
            // found from the file end.
            if (m_linear == null // Handle the case of a non-linear file structure
                    || m_revisions > 0) { // or a linear file that had incremental-update sections

                if (((Object) m_pdf) instanceof D2EInputStream) { // if input is a D2EInputstream, do fast seek
                    ((D2EInputStream) (Object) m_pdf).seekTo(m_fileSize - 256);
                } else { // otherwise reset and skip
                    m_pdf.reset(); // Input stream, reset position
                    long toSkip = m_fileSize - 256;
                    do {
                        toSkip -= m_pdf.skip(toSkip);
                    } while (toSkip > 0);
                }

                int n = m_pdf.read(m_buffer, 0, 256);
                String lastlines = new String(m_buffer, 0, n);
                REMatch match;

                if ((match = m_trailerPat.getMatch(lastlines)) == null) {
                    throw new PdfParseException("Can't find trailer at file end");
                }

                int subStartIndex = match.getSubStartIndex(1);
                int subEndIndex = match.getSubEndIndex(1);
                // Offsets in the file count from the header, so the bytes before it are added
                // back. With 12 bytes before the header and a startxref of 5000, reading starts at
                // 5012.
                foffset[0] = Long.parseLong(lastlines.substring(subStartIndex, subEndIndex)) + m_initialOffset;

                // This marker makes the start of the xref section the end bound of the object
                // before it when reserved lengths are computed.
                m_xentries.add(new XrefEntry(0, 0, (int) foffset[0])); // a mark for the later offset comparison

                // Read the XREF table
                trailer = readXrefTable(foffset, m_fileSize, ifoffset);

                m_trailers.push(trailer);
            }
            // read the previous xref sections
            while (trailer.hasKey(PdfName.PREV) && ((PdfInteger) trailer.get(PdfName.PREV)).getValue() > prevSec) {
                m_revisions++;
                foffset[0] = ((PdfInteger) trailer.get(PdfName.PREV)).getValue();
                trailer = readXrefTable(foffset, ifoffset[0], ifoffset);
                m_trailers.insertElementAt(trailer, 0); // prepend trailer dictionary
            }

            // Load the xref streams referenced by an XrefStm entry of each trailer.
            for (int i = 0; i < m_trailers.size(); ++i) {
                trailer = (PdfDictionary) m_trailers.elementAt(i);
                if (trailer.hasKey(PdfName.XREFSTM)) // try xref stream
                {
                    readXrefStream(((PdfInteger) trailer.get(PdfName.XREFSTM)).getValue() + m_initialOffset, false);
                }
            }

            startReaderComplementary();

        } catch (Exception ex) {
            ex.printStackTrace();
            dc.exception(ex);
            throw new SelverixRuntimeException(ex, "Error Parsing Input");
        }
    }

    private final void startReaderComplementary() throws IOException, PdfParseException {
        // Calculate length of each entry
        {

            // Add a sentinel as the end bound of the last entry.
            m_xentries.add(new XrefEntry(0, 0, (int) m_fileSize - m_initialOffset));

            Iterator iter = m_xentries.iterator();
            XrefEntry curEntry = (XrefEntry) iter.next();
            while (iter.hasNext()) {
                XrefEntry nextEntry = (XrefEntry) iter.next();
                // Each entry's reserved range runs up to the next offset in sorted order. With
                // entries at 100 and 250 and the sentinel at 1000, the reserved ranges are 150 and
                // 750.
                curEntry.reserved = nextEntry.offset - curEntry.offset; // thats the reserved range
                curEntry = nextEntry;
            }
        }

        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        // SIZE of the newest trailer is one past the highest object number, so it seeds the next
        // object id.
        m_objectid = ((PdfInteger) trailer.get(PdfName.SIZE)).getValue();
        // The catalog must be loaded before removeAcrobat6Features, which edits it.
        m_catalog = (PdfDictionary) getObjectData((IndirectReference) trailer.get(PdfName.ROOT));

        // After catalog has been set, remove the entries never needed for an exported PDF.
        removeAcrobat6Features();

        // Check for encryption.
        if (isEncrypted()) {
            // This runs last, after the trailer and the catalog are in place.
            removeEncryption();
        }
    }

    private final void removeAcrobat6Features() throws IOException, PdfParseException {
        // Remove all features from trailer
        final PdfName[] acrobat6TrailerFeatures = {
            PdfName.XREFSTM, PdfName.PREV,
            PdfName.FILTER, PdfName.W,
            PdfName.DECODEPARMS, PdfName.LENGTH,
            PdfName.INDEX
        };
        // The top of the stack is the final trailer dictionary.
        PdfDictionary dict = (PdfDictionary) m_trailers.peek();
        // Only the newest trailer is edited. Older trailers on the stack keep these keys.
        for (int i = 0; i < acrobat6TrailerFeatures.length; i++) {
            if (dict.hasKey(acrobat6TrailerFeatures[i])) {
                dict.removeKey(acrobat6TrailerFeatures[i]);
            }
        }
        // Remove all features from catalog.
        if (m_catalog.hasKey(PdfName.PERMS)) {
            m_catalog.removeKey(PdfName.PERMS);
        }
        if (m_catalog.hasKey(PdfName.PAGELABELS)) {
            m_catalog.removeKey(PdfName.PAGELABELS);
        }
    }

    /**
     * Freeing up the resources.
     */
    public void stopReader() {
        m_xentries.clear();
        TreeMap xmapping = m_xmapping;
        // The map is cleared under its lock because the cleanup task may be sweeping it.
        synchronized (xmapping) {
            xmapping.clear();
        }
        m_xsegment.clear();
        m_xremoved.clear();
        m_linear = null;
        m_catalog = null;
        m_acroform = null;
        m_pages = null;

        try {
            // Close errors are ignored.
            if (m_pdf != null) {
                m_pdf.close();
            }

            m_d2eformatter.reset();

            if (m_timer != null) {
                m_timer.cancel();
            }
        } catch (IOException ioex) {

            // ignore
        }
    }

    /**
     * Get the header - using parseObject
     */
    private final void readHeader() throws IOException, PdfParseException {
        // This is a single read of at most 2048 bytes, and everything in readHeader parses only
        // this buffer.
        int ns = m_pdf.read(this.m_buffer, 0, this.m_buffer.length);

        // Try to detect location of the header string (within 1024 bytes)
        try {
            String sx;
            REMatch match = null;

            // ISO8859_1 maps each byte to one char, so string positions match buffer positions.
            sx = new String(this.m_buffer, 0, Math.min(ns, 1024), "ISO8859_1");
            if ((match = m_headerPat.getMatch(sx)) != null) {
                // The bytes before the header become the initial offset that is added to file
                // offsets. If no header is found within 1024 bytes, the offset is left unchanged.
                m_initialOffset = PdfObject.toBytes(sx.substring(0, match.getStartIndex())).length; // used in buffer
            }
        } catch (Exception ioex) {
            m_initialOffset = 0;
        }

        // now look for the first few elements
        boolean elementFound = false; // set true after the first obj keyword is found
        int flags = 3; // parse flags
        int data = 0; // object number of the first object

        offset[0] = m_initialOffset; // enforce starting at initial location
        PdfObject p;
        try {
            do {
                p = ObjectParser.parseObject(this.m_buffer, this.m_buffer.length, this.offset, flags);

                // The first dictionary after an obj keyword decides linearization. If it is
                // linearized, its object number is marked removed.
                if (p instanceof PdfDictionary && elementFound) {
                    PdfDictionary dict = ((PdfDictionary) p);
                    if (dict.hasKey(PdfName.LINEARIZED)) {
                        m_linear = LinearizationParams.read(dict);
                        m_xremoved.add(new Integer(data));
                    }

                    break;
                } else {
                    if (p instanceof ContentOperation) {
                        ContentOperator keyword = ((ContentOperation) p).getOperator();

                        if (keyword.equals(ContentOperator.OBJ_KEYWORD)) {
                            elementFound = true;
                            flags ^= 1;

                            // set data to the ID in this object.
                            data = ((PdfInteger) ((ContentOperation) p).getOperand(0)).getValue();
                            continue;
                        } else if (keyword.equals(ContentOperator.ENDOBJ_KEYWORD)) {
                            break;
                        } else {
                            // A file whose first keyword is xref is handled as linearized, with
                            // the full file length, no pages counted and a hint offset of -1.
                            if (keyword.equals(ContentOperator.XREF_KEYWORD)) {
                                m_linear = new LinearizationParams();
                                m_linear.setFileLength(m_fileSize);
                                m_linear.setPageCount(0);
                                m_linear.setHintStreamOffset(-1);

                                break;
                            }
                        }
                    } else if (elementFound || p == null) { // stop once past the first object or at the end of the data
                        break;
                    }
                }
            } while (true);
        } catch (Exception pex) {
            throw new PdfParseException("Error parsing PDF header (" + ExceptionUtil.getRootCauseDescription(pex) + ")");
        }

        if (m_linear != null) {
            int state = 0; // states: 0=first page, including header, 1=after the first page
            int segmentEnd = offset[0];
            m_pageCount = m_linear.getPageCount();

            // A hint stream offset of -1 means the segment end is the file end.
            if (m_linear.getHintStreamOffset() == -1) {
                state = 1;
                segmentEnd = (int) m_fileSize;
            }

            int parseFlags = 3;
            do {
                p = ObjectParser.parseObject(this.m_buffer, this.m_buffer.length, this.offset, parseFlags);
                if (!(p instanceof ContentOperation)) {
                    continue;
                }

                if (state == 0) {
                    if (((ContentOperation) p).getOperator().equals(ContentOperator.XREF_KEYWORD)) {

                        // a xref entry
                        segmentEnd = offset[0] - m_initialOffset;
                        state = 1;
                    } else if (((ContentOperation) p).getOperator().equals(ContentOperator.OBJ_KEYWORD)) {
                        parseFlags ^= 2;
                        state = 1;
                    }

                } else {
                    if (p instanceof ContentOperation && ((ContentOperation) p).getOperator().equals(ContentOperator.END_PATH)) {

                        // offset of xref
                        PdfInteger p1 = (PdfInteger) ((ContentOperation) p).getOperands()[((ContentOperation) p).getCount() - 2];
                        if (p1.getValue() > segmentEnd) {
                            p1.getValue();
                            break;
                        }
                    } else if (((ContentOperation) p).getOperand(0) instanceof PdfStream) // stream

                    {
                        PdfStream stm = (PdfStream) ((ContentOperation) p).getOperand(0);
                        PdfDictionary dict = stm.getDictionary();
                        int streamEnd = offset[0] + ((PdfInteger) dict.get(PdfName.LENGTH)).getValue() + 18;
                        segmentEnd = streamEnd;
                        break;
                    } else if (p instanceof ContentOperation && ((ContentOperation) p).getOperator().equals(ContentOperator.STARTXREF_KEYWORD)) {
                        int pos = offset[0];
                        segmentEnd = pos;
                        break;
                    }
                }
            } while (true);
        }
    }

    /**
     * The hint stream of linearized PDF files is not evaluated; nothing is read.
     */
    private final void readHintStream() throws IOException, PdfParseException {
    }

    /**
     * On streams other than D2EInputStream this rewinds to the mark set in startReader and skips
     * forward. The requested offset is therefore measured from the mark.
     */
    private final void seekTo(int offsetRequested) throws IOException {
        if (((Object) m_pdf) instanceof D2EInputStream) {
            ((D2EInputStream) (Object) m_pdf).seekFromCurrent(offsetRequested - ((D2EInputStream) (Object) m_pdf).getCurrentOffset());
        } else {
            m_pdf.reset(); 	// Input stream, reset position
            long toSkip = offsetRequested;
            do {
                toSkip -= m_pdf.skip(toSkip);
            } while (toSkip > 0);
        }
    }
}
