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
import com.selverix.d2e.api.pdf.PdfInfo;
import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;
import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.io.D2EOutputStream;
import com.selverix.d2e.io.IoUtility;
import com.selverix.d2e.parm.FileDef;
import com.selverix.d2e.parm.FileDefList;
import com.selverix.d2e.parm.ParmException;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfBoolean;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.PdfTransferResource;
import com.selverix.d2e.transform.component.pdf.common.SignableObject;
import com.selverix.d2e.transform.component.pdf.common.font.CMapParser;
import com.selverix.d2e.transform.component.pdf.common.font.CMapTable;
import com.selverix.d2e.transform.component.pdf.driver.form.AppearanceFitter;
import com.selverix.d2e.transform.component.pdf.driver.form.CheckBoxValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.DateValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.FieldText;
import com.selverix.d2e.transform.component.pdf.driver.form.ImageValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.ListBoxValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.MaskedTextWriter;
import com.selverix.d2e.transform.component.pdf.driver.form.MultilineTextAppearance;
import com.selverix.d2e.transform.component.pdf.driver.form.RadioGroupValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.SignatureField;
import com.selverix.d2e.transform.component.pdf.driver.form.SignatureValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.TextFieldAppearance;
import com.selverix.d2e.transform.component.pdf.driver.form.TextValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.WidgetAppearance;
import com.selverix.d2e.transform.component.pdf.driver.reader.ObjectStreamParser;
import com.selverix.d2e.transform.component.pdf.driver.reader.OutlineChildAdder;
import com.selverix.d2e.transform.component.pdf.driver.reader.PageOverlayWriter;
import com.selverix.d2e.transform.component.pdf.driver.reader.ResourceNamer;

import gnu.regexp.RE;
import gnu.regexp.REMatch;
import gnu.regexp.REException;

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
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Driver class for reading data out of PDF files.
 * <p>
 * Edits the object graph of a parsed PDF. It inserts and clones pages, renames cloned form fields,
 * and deletes objects that are no longer reachable. m_trailers keeps the current trailer on top,
 * m_objectid is the next object number, and m_fields maps a full field name plus page suffix to
 * its field reference.
 * <p>
 * Reads a PDF document
 * <p>
 * This Class has 2 goals:
 * 	1. provide low level methods for reading and writing pdf documents.
 *  2. create new pdf documents common used procedures appending/splitting/merging documents
 */
@SuppressWarnings("boxing")
public class PdfFileReader {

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

        if (m_timer != null) {
            m_timer.cancel();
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
            int endobjOffset = 0; // offset right after the last endobj keyword

            // A linearized file is read from its first section on.
            linearSection:
            if (m_linear != null) {
                m_pageCount = m_linear.getPageCount();

                PdfObject p;
                do {

                    // Read next object.
                    p = PdfParserUtilities.parseObject(this.m_buffer, offset, 3);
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
                                endobjOffset = offset[0];
                            }
                        }
                    }
                    // The second obj keyword opens the first-page xref stream. endobjOffset holds the
                    // offset just after the preceding endobj, which is where that object starts.
                    if (count == 2) {
                        // the trailer is the stream dictionary
                        trailer = readXrefStream(endobjOffset, false).getDictionary();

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
                            if (m_pdf instanceof D2EInputStream) {
                                ((D2EInputStream) m_pdf).seekTo(m_fileSize - 256);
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
                            if ((match = lastMatch(m_trailerPat, lastlines)) == null) {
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

                if (m_pdf instanceof D2EInputStream) { // if input is a D2EInputstream, do fast seek
                    ((D2EInputStream) m_pdf).seekTo(m_fileSize - 256);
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

                if ((match = lastMatch(m_trailerPat, lastlines)) == null) {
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
            m_dcStartReader.exception(ex);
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
     * The last match in the text: the newest startxref, where a small incremental update leaves
     * the older one in view too.
     */
    static REMatch lastMatch(RE re, String text) {
        REMatch[] all = re.getAllMatches(text);
        return all.length == 0 ? null : all[all.length - 1];
    }

    /**
     * Get the header - using parseObject
     */
    private final void readHeader() throws IOException, PdfParseException {
        // This is a single read of at most 2048 bytes, and everything in readHeader parses only
        // this buffer.
        int bytesRead = m_pdf.read(this.m_buffer, 0, this.m_buffer.length);

        // Try to detect location of the header string (within 1024 bytes)
        try {
            String sx;
            REMatch match = null;

            // ISO8859_1 maps each byte to one char, so string positions match buffer positions.
            sx = new String(this.m_buffer, 0, Math.min(bytesRead, 1024), "ISO8859_1");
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
        int firstObjectNumber = 0; // object number of the first object

        offset[0] = m_initialOffset; // enforce starting at initial location
        PdfObject p;
        try {
            do {
                p = PdfParserUtilities.parseObject(this.m_buffer, this.m_buffer.length, this.offset, flags);

                // The first dictionary after an obj keyword decides linearization. If it is
                // linearized, its object number is marked removed.
                if (p instanceof PdfDictionary && elementFound) {
                    PdfDictionary dict = ((PdfDictionary) p);
                    if (dict.hasKey(PdfName.LINEARIZED)) {
                        m_linear = LinearizationParams.read(dict);
                        m_xremoved.add(new Integer(firstObjectNumber));
                    }

                    break;
                } else {
                    if (p instanceof ContentOperation) {
                        ContentOperator keyword = ((ContentOperation) p).getOperator();

                        if (keyword.equals(ContentOperator.OBJ_KEYWORD)) {
                            elementFound = true;
                            flags ^= 1;

                            // set firstObjectNumber to the ID in this object.
                            firstObjectNumber = ((PdfInteger) ((ContentOperation) p).getOperand(0)).getValue();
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
                p = PdfParserUtilities.parseObject(this.m_buffer, this.m_buffer.length, this.offset, parseFlags);
                if (p == null) { // the end of the buffer
                    break;
                }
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
                        segmentEnd = offset[0];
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
        if (m_pdf instanceof D2EInputStream) {
            ((D2EInputStream) m_pdf).seekFromCurrent(offsetRequested - ((D2EInputStream) m_pdf).getCurrentOffset());
        } else {
            m_pdf.reset(); 	// Input stream, reset position
            long toSkip = offsetRequested;
            do {
                long skipped = m_pdf.skip(toSkip);
                if (skipped <= 0) {
                    throw new IOException("Offset " + offsetRequested + " is past the end of the PDF data");
                }
                toSkip -= skipped;
            } while (toSkip > 0);
        }
    }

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
		final int streamObjectNumber = ((PdfInteger) ((ContentOperation) PdfParserUtilities.parseObject (buffer, buffer.length, offset, 1)).getOperand (0)).getValue ();
		m_xremoved.add (new Integer (streamObjectNumber)); 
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
		int value = 0;
		while (len-- > 0) {
			value = (value << 8) + (buffer [pos++] & 0xFF); 
		}
		return value;
	}

	public boolean isLinearized () {
		return m_linear != null;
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
							final long skipped = m_pdf.skip (advance);
							if (skipped <= 0) {
								throw new IOException ("Offset " + (entry.offset + m_initialOffset) + " of object " + objectNumber + " is past the end of the PDF data");
							}
							advance -= skipped;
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
				byte [] digestBytes = digest.digest (new StringBuffer ()
					.append ("PDF")
					.append (System.currentTimeMillis ())
					.toString ().getBytes ("UTF-8"));
				idPair = new PdfString (digestBytes, true);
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
		else if(this.m_decryptDict != null)
		{
			// A decrypted input is written in plain, so its /Encrypt entry goes.
			trailer.removeKey(PdfName.ENCRYPT);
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
		
		Vector freeEntries = new Vector();
		
		long firstFreeNumber = 0;
		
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
					
					freeEntries.add(freeEntry);
					
					// Each free slot stores the number of the next free object, so the free
					// entries form a chain running upward through the gaps.
					prevEntry.streamPosition = index;
					
					if(firstFreeNumber == 0)
					{
						firstFreeNumber = index;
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
			if(object instanceof SignableObject && this.m_secondPassObjects.contains(object))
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

		Enumeration e1 = freeEntries.elements();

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
		if(firstFreeNumber == 0 && this.m_xremoved.size() > 0)
		{
			firstFreeNumber = ((Integer)this.m_xremoved.first()).intValue();
		}
		
		baos.write(baos.writeLeftPaddedAsciiLong(firstFreeNumber, 10, (byte)'0'));
		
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

			if(this.m_xremoved.contains(new Integer(entry.objectNumber)) || freeEntries.contains(entry))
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
				XrefEntry entry = (XrefEntry)this.m_xmapping.get(iter.next());
				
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
				this.objReg.sortedKeys.remove(number);
				
				if(this.objReg.replacedBy.containsKey(number))
				{
					this.objReg.replacedBy.remove(number);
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
			clone = ((PdfBoolean)object).getValue() ? PdfBoolean.TRUE : PdfBoolean.FALSE;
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
		
		int pagesBefore = 0;
		
		PdfArray kids = (PdfArray)getObjectData(pages.get(PdfName.KIDS));
		
		boolean found = false;
		
		int count = this.m_pageCount;
		
		PageIterator pi = new PageIterator(null);
		
		outer: while(true)
		{
			List list = kids.getList();
			
			if(pagesBefore < nth && pagesBefore + count >= nth)
			{
				// When Count equals the number of kids, every kid is a leaf, so the iterator jumps
				// straight to the target.
				if(count == list.size())
				{
					pi.pushIterator(list.listIterator(nth - pagesBefore - 1));
					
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
					
					if(nth > pagesBefore + kidCount)
					{
						pagesBefore += kidCount;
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
					pagesBefore++;
					
					if(nth == pagesBefore)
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
		
		int pagesBefore = 0;
		
		roots.add(pages);
		
		while(roots.size() > 0)
		{
			current = (PdfDictionary)roots.remove(0);
			
			// A node with no Type counts as a leaf page.
			if(!current.hasKey(PdfName.TYPE) || ((PdfName)current.get(PdfName.TYPE)).equals(PdfName.PAGE))
			{
				pagesBefore++;
				
				if(page == pagesBefore)
				{
					return current;
				}				
			}
			else 
			{
				int count = ((PdfInteger)current.get(PdfName.COUNT)).getValue();
				
				// A whole subtree is skipped by its Count. For page 5 with a first Pages kid of
				// Count 3, pagesBefore becomes 3.
				if(page > pagesBefore + count)
				{
					pagesBefore += count;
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

    /**
     * Inserts a page object before an existing page.
     *
     * @param pstart    reference page object
     * @param pinserted inserted page object
     * @return the references of the new inserted page
     * @throws IOException
     * @throws PdfParseException
     */
    public IndirectReference insertPageBefore(PdfDictionary pstart, PdfDictionary pinserted)
            throws IOException, PdfParseException {
        getPageCount(); // counted before the page adds to it, so the increment below keeps it in step
        int index = 0;

        IndirectReference ref_parent = (IndirectReference) pstart.get(PdfName.PARENT);
        PdfDictionary parent = (PdfDictionary) getObjectData(ref_parent);

        // must find the index assuming the object is
        // contained by the parent

        PdfArray kids = (PdfArray) parent.get(PdfName.KIDS);
        for (; index < kids.getSize(); index++) {
            // The match is by identity, so getObjectData must return the very dictionary passed as
            // pstart. If pstart is not among the kids, index ends at the array size and the page
            // is appended.
            if (getObjectData((IndirectReference) kids.get(index)) == pstart) {
                break;
            }
        }

        IndirectReference ref_new = new IndirectReference(0, 0);
        ref_new.setNumber(getReusedObjectEntry(pinserted).objectNumber);
        kids.add(index, ref_new);
        // The new page gets its own parent reference instance, because references are renumbered
        // in place elsewhere in this class and a shared instance would move with them.
        pinserted.add(PdfName.PARENT, cloneData(ref_parent));

        while (true) {
            // Every ancestor up to the root, the node without Parent, counts leaf pages and is
            // raised by one and marked dirty. For example, counts of 3 and 10 become 4 and 11.
            markObjectDirty(ref_parent);
            parent.add(PdfName.COUNT, new PdfInteger(((PdfInteger) parent.get(PdfName.COUNT)).getValue() + 1));
            if (!parent.hasKey(PdfName.PARENT)) {
                break;
            }
            ref_parent = (IndirectReference) parent.get(PdfName.PARENT);
            parent = (PdfDictionary) getObjectData(ref_parent);
        }

        // kernel objects
        fixLinkage(ref_new, pinserted);
        m_pageCount++;

        return ref_new;
    }

    /**
     * Inserts a page object after an existing page.
     *
     * @param pstart    reference page object
     * @param pinserted inserted page object
     * @return the references of the new inserted page
     * @throws IOException
     * @throws PdfParseException
     */
    public IndirectReference insertPageAfter(PdfDictionary pstart, PdfDictionary pinserted)
            throws IOException, PdfParseException {
        getPageCount(); // counted before the page adds to it, so the increment below keeps it in step
        int index = 0;

        IndirectReference ref_parent = (IndirectReference) pstart.get(PdfName.PARENT);
        PdfDictionary parent = (PdfDictionary) getObjectData(ref_parent);

        // must find the index assuming the object is
        // contained by the parent

        PdfArray kids = (PdfArray) parent.get(PdfName.KIDS);
        for (; index < kids.getSize(); index++) {
            if (getObjectData((IndirectReference) kids.get(index)) == pstart) {
                break;
            }
        }

        // The new reference goes right after pstart: index is moved past it, and when pstart is
        // the last kid the reference is appended.
        IndirectReference ref_new = new IndirectReference(0, 0);
        ref_new.setNumber(getReusedObjectEntry(pinserted).objectNumber);

        // special case ... start is last child
        if (++index == kids.getSize()) kids.add(ref_new);
        else kids.add(index, ref_new);

        pinserted.add(PdfName.PARENT, cloneData(ref_parent));

        // As in insertPageBefore, Count grows by one on every ancestor up to the root.
        while (true) {
            markObjectDirty(ref_parent);
            parent.add(PdfName.COUNT, new PdfInteger(((PdfInteger) parent.get(PdfName.COUNT)).getValue() + 1));
            if (!parent.hasKey(PdfName.PARENT)) {
                break;
            }
            ref_parent = (IndirectReference) parent.get(PdfName.PARENT);
            parent = (PdfDictionary) getObjectData(ref_parent);
        }

        // kernel objects
        fixLinkage(ref_new, pinserted);
        m_pageCount++;

        return ref_new;
    }
    
    /**
     * Clone a page object defined by a specified page number.
     *
     * @param pageIndex the index of the PDF page
     * @param fieldsMap the map object used to store field values for form-fields
     * @param flags     the filling flags used for this annotation form
     * @return the new cloned page object
     * @throws IOException the IO exception
     */
    public PdfDictionary clonePage(int pageIndex, Map fieldsMap, int flags)
            throws IOException, PdfParseException {

        // Flag bits read below: 0x20 skips all annotation handling, and 0x40 gives unnamed widgets
        // a renamed copy of their parent field. Bit 4 drops widgets whose full name is missing
        // from fieldsMap. Bit 0x10 leaves those widgets at their cloned value instead of setting
        // one. Returns null when there is no page at pageIndex.
        PdfDictionary page = getNthPageObject(pageIndex);
        if (page == null) return null;

        // new page object cloned from the original
        PdfDictionary pnew = (PdfDictionary) cloneData(page);

        // assign content to the page object
        PdfObject cobj = pnew.get(PdfName.CONTENTS);
        // Contents is turned into an array on the copy so a supplementary stream can be appended
        // later. A referenced array is copied, and a single referenced stream is wrapped in a
        // one-element array.
        PdfArray c_array = null;

        // handle illegal content creation
        if (cobj instanceof IndirectReference) {
            PdfObject tmp = getObjectData(cobj);
            if (tmp instanceof PdfArray) {
                c_array = (PdfArray) cloneData(tmp);
            } else {
                c_array = new PdfArray(cobj);
            }
            pnew.add(PdfName.CONTENTS, c_array);

            // handle normal content creation
        } else if (cobj instanceof PdfArray) {
            c_array = (PdfArray) cobj;
        }

        // construct a piece-info for the added page
        PdfDictionary pieceinfo = new PdfDictionary();
        pnew.add(PdfName.PIECEINFO, pieceinfo);
        // The page id gives the suffix "$<id>" for field names on this copy, so id 7 turns
        // "amount" into "amount$7". Copies with different ids thus get different field names.
        pieceinfo.add(PdfName.XUID, new PdfInteger(getPageId()));

        // the value of the flag specifies filling or not
        if (!page.hasKey(PdfName.ANNOTS)) {
            // return the new page  cloned
            return pnew;

        } else if ((flags & DF_CONTENTS_ONLY) != 0) {
            // annotation handling is switched off by the flags
            return pnew;
        }

        // from now ... handle fields and annotations
        if (m_acroform != null && m_acroform.hasKey(PdfName.DR)) {
            // resource has been cloned to be used. i.e. the field contents
            PdfDictionary aDict = (PdfDictionary) getObjectData(m_acroform.get(PdfName.DR));
            // The AcroForm default resources are merged into the copy's resources so field
            // appearances on the copy can resolve their named resources.
            mergeResources(aDict, getResourceDictionary(pnew));
        }

        // annotation array that will be added to the object
        PdfArray anarray = null;

        PdfObject annots = page.get(PdfName.ANNOTS);
        // The copy gets its own annotation array. The loop below removes entries from it and
        // repoints its references to the cloned annotations.
        anarray = (PdfArray) cloneData(getObjectData(annots));
        pnew.add(PdfName.ANNOTS, anarray);

        // x-objects ..
        PdfDictionary r_dict = new PdfDictionary();
        PdfDictionary x_dict = new PdfDictionary();
        r_dict.add(PdfName.XOBJECT, x_dict);

        PdfStream c_stream = new PdfStream();
        Iterator anList = anarray.getList().iterator();

        HashMap fieldTable = new HashMap();

        while (anList.hasNext()) {
            // only consider the widget types
            IndirectReference an_rf = (IndirectReference) anList.next();
            PdfDictionary anObj = (PdfDictionary) getObjectData(an_rf);
            PdfName subType = (PdfName) anObj.get(PdfName.SUBTYPE);

            // must be a linked object
            if (subType.equals("Widget")) {
                PdfString fieldName_pstr = (PdfString) anObj.get(PdfName.T);
                String fieldName = null;
                XrefEntry xf = null;
                boolean extendName = false;

                if (fieldName_pstr != null) {
                    fieldName = new String(fieldName_pstr.getBytes());
                } else {
                    fieldName = "";
                    extendName = (flags & DF_DETACH_GROUPS) != 0;
                }
                
                // find the related field object ....
                // and  gather map of not specified name component
                // in the level of parent field and later
                String fullName = fieldName;
                PdfDictionary tmp = anObj;
                PdfObject type_name = anObj.get(PdfName.FT);
                PdfObject flag_name = anObj.get(PdfName.FF);

                // Walks up the field hierarchy to build the dotted full name, so "a" under "b"
                // under "c" gives "c.b.a". FT and Ff are taken from the nearest ancestor when the
                // widget lacks them. Every ancestor must carry T. For an unnamed widget the full
                // name equals its parent's full name.
                while (tmp.hasKey(PdfName.PARENT)) {
                    tmp = ((PdfDictionary) getObjectData(tmp.get(PdfName.PARENT)));
                    if (type_name == null) type_name = tmp.get(PdfName.FT);
                    if (flag_name == null) flag_name = tmp.get(PdfName.FF);

                    if (fullName.length() > 0) {
                        fullName = new String(((PdfString) tmp.get(PdfName.T)).getBytes()) + "." + fullName;
                    } else {
                        fullName = new String(((PdfString) tmp.get(PdfName.T)).getBytes());
                    }
                }
                                                                 
                // This value is set on the field when fieldsMap has no entry for it.
                Object o = "";

                // With bit 4, a widget not listed in fieldsMap is dropped before anything is
                // cloned for it, so it gets no new object.
                if (fieldsMap != null &&
                		!fieldsMap.containsKey(fullName) &&
                			(flags & DF_SKIP_OTHER_FIELDS) != 0) {
                    // remove this annotation from  the list
                    anList.remove();
                    continue;
                    
                } else if (fieldsMap != null && fieldsMap.containsKey(fullName)) {
                	// get a new value from user supplied map
                    o = fieldsMap.get(fullName);
                }

                // extend name according to the piece-info
                String fieldPostfix = "$" + ((PdfInteger) pieceinfo.get(PdfName.XUID)).getValue();

                // we need to handle field in kid objects, so it must be extended

                if (extendName) {
                    // fieldTable is keyed by the parent's full name, so sibling widgets of the
                    // same field share one renamed parent copy per page.
                    if(fieldTable.containsKey(fullName)) {
                        // this field has been handled before
                        xf = (XrefEntry) fieldTable.get(fullName);

                    } else {
                        PdfDictionary par = (PdfDictionary) getObjectData(anObj.get(PdfName.PARENT));
                        // The parent field is copied, renamed with the suffix, emptied of kids and
                        // hooked into the grandparent's Kids or any AcroForm Fields. Widget copies
                        // are attached to it further down.
                        xf = getReusedObjectEntry(cloneData(par));

                        PdfDictionary par_l = (PdfDictionary) xf.getObject();
                        PdfString ps = (PdfString) getObjectData(par.get(PdfName.T));
                        String fdn = new String(ps.getBytes()) + fieldPostfix;

                        // get a unique field name                       
                        par_l.add(PdfName.T, new PdfString(fdn));

                        // fix indication
                        fieldTable.put(fullName, xf);

                        // this entry will be removed while the final
                        // phase of the page is constructed
                        PdfArray fields = null;
                        if (par.hasKey(PdfName.PARENT)) {
                            fields = (PdfArray) getObjectData(((PdfDictionary) getObjectData(par.get(PdfName.PARENT))).get(PdfName.KIDS));
                        } else if (m_acroform != null) {
                            // direct under acro-form field
                            fields = (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));
                        }

                        AcroFormFieldRef fieldRef = new AcroFormFieldRef(xf.toReference());
                        if (fields != null) {
                            fields.add(fieldRef);
                        }

                        // remove its kids; Kids may be an object the original parent still uses
                        par_l.add(PdfName.KIDS, new PdfArray());

                        // map a field name
                        m_fields.put(fullName + fieldPostfix, fieldRef);
                    }
                }

                // process annotation
                XrefEntry xf_a = getReusedObjectEntry(cloneData(anObj));

                // ... whatever the object has been re-used or not
                an_rf.setNumber(xf_a.objectNumber);
                // Together with the line above, this repoints the entry in the copy's annotation
                // array to the cloned annotation. The original annotation is left as it was.
                an_rf.setGeneration(xf_a.generation);

                // each annotation is complete
                if (anObj.hasKey(PdfName.AP)) {
                    // Appearance streams are cloned as well. A single referenced N gets one new
                    // stream. An N dictionary with one stream per state gets a clone per state.
                    // Each reference inside the copied AP is renumbered in place.
                    PdfDictionary nan_obj = (PdfDictionary) xf_a.getObject();
                    PdfDictionary han_obj = (PdfDictionary) getObjectData(anObj.get(PdfName.AP));
                    nan_obj.add(PdfName.AP, cloneData(han_obj));
                    PdfObject obj = null;
                    obj = ((PdfDictionary) nan_obj.get(PdfName.AP)).get(PdfName.N);

                    if (obj instanceof IndirectReference &&
                            getObjectData(obj) instanceof PdfDictionary) {
                        // a state dictionary held as an object is copied into the cloned AP, so
                        // each state gets its clone below
                        ((PdfDictionary) nan_obj.get(PdfName.AP)).add(PdfName.N, obj = cloneData(getObjectData(obj)));
                    }

                    if (obj instanceof IndirectReference) {
                        // check button
                        XrefEntry xf_m = getReusedObjectEntry(cloneData((PdfStream) getObjectData(han_obj.get(PdfName.N))));

                        // fix the indirect reference to new cloned
                        ((IndirectReference) obj).setNumber(xf_m.objectNumber);
                        ((IndirectReference) obj).setGeneration(xf_m.generation);

                    } else if (obj instanceof PdfDictionary) {
                        // radio button
                        Enumeration<?> e_modes = ((PdfDictionary) obj).keys();
                        while (e_modes.hasMoreElements()) {
                            PdfName mode_key = (PdfName) e_modes.nextElement();
                            IndirectReference o_ref = (IndirectReference) ((PdfDictionary) obj).get(mode_key);
                            XrefEntry xf_m = getReusedObjectEntry(cloneData((PdfStream) getObjectData(o_ref)));

                            // fix the indirect reference to new cloned
                            o_ref.setNumber(xf_m.objectNumber);
                            o_ref.setGeneration(xf_m.generation);
                        }
                    }
                }

                // here we consider only a one parent
                // because the fields is under the page object
                // clear up. now create a new name for the field
                PdfDictionary par_l = null;
                PdfArray fields = null;
                // The widget copy is added to the Kids of the field it belongs to. That is the
                // renamed parent copy when the name was extended, otherwise the original parent,
                // which makes the copy a sibling of the original widget. A top-level widget goes
                // into the AcroForm Fields, when there is an AcroForm.
                if (anObj.hasKey(PdfName.PARENT)) {
                    // get parent ...
                    if (extendName) {
                        par_l = (PdfDictionary) xf.getObject();
                        fields = (PdfArray) getObjectData(par_l.get(PdfName.KIDS));
                        // extend for kid
                        ((PdfDictionary) xf_a.getObject()).add(PdfName.PARENT, xf.toReference());
                    } else {
                        // it may be cascaded field ...
                        fields = (PdfArray) getObjectData(((PdfDictionary) getObjectData(anObj.get(PdfName.PARENT))).get(PdfName.KIDS));
                    }

                } else if (m_acroform != null) {
                    // direct under acro-form field, most of cases, fill up this
                    fields = (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));
                }

                // a widget object is containing all things (Single Widget!)
                PdfDictionary nan_obj = (PdfDictionary) xf_a.getObject();

                // keep the full name
                if (fieldName.length() > 0) {
                    // A named widget is renamed with the page suffix, so "amount" becomes
                    // "amount$7", and is recorded in m_fields under its full name plus suffix.
                    PdfString ptitle = new PdfString(fieldName + fieldPostfix);
                    nan_obj.add(PdfName.T, ptitle);

                    // add to the m_fields ...(for convenience)
                    m_fields.put(fullName + fieldPostfix, new AcroFormFieldRef(xf_a.toReference()));
                }

                PdfDictionary dObj = (PdfDictionary) xf_a.getObject();

                // Field type and flags inherited from ancestors are written onto the copy, since
                // it may now sit under a different parent.
                if (!dObj.hasKey(PdfName.FT)) {
                    dObj.add(PdfName.FT, type_name);
                }

                if (!dObj.hasKey(PdfName.FF)) {
                    dObj.add(PdfName.FF, flag_name);
                }
                
                // add this annotations to fields ...
                AcroFormFieldRef fieldRef = new AcroFormFieldRef(xf_a.toReference());
                if (fields != null) {
                    fields.add(fieldRef);
                }

                // With bit 0x10, a widget missing from fieldsMap stays in its Kids or Fields list
                // but keeps its cloned value.
                if(fieldsMap != null && !fieldsMap.containsKey(fullName) &&
                		(flags & DF_RETAIN_OTHER_FIELDS) != 0) {
                	continue;
                }                               	
                fieldRef.setValue(o, this, 0);

            } else {
                // remove this annotations from  the list
            	anList.remove();

                // draw the annotation appearance into the page content
                PdfArray apos = (PdfArray) getObjectData(anObj.get(PdfName.RECT));
                // Non-widget annotations are removed from the copy. Those with a normal appearance
                // are painted into a supplementary content stream instead: a clone of the appearance
                // (deleted with the copy, as X+ XObjects are) becomes an XObject and is drawn with
                // the state saved, translated to the first corner of Rect, and restored afterwards.
                // Annotations without AP disappear from the copy.
                if (anObj.hasKey(PdfName.AP)) {
                    // use the normal appearance
                    IndirectReference nappear = (IndirectReference) ((PdfDictionary) getObjectData(anObj.get(PdfName.AP))).get(PdfName.N);
                    String xName = "X+" + getPageId();
                    x_dict.add(new PdfName(xName), getReusedObjectEntry(cloneData(getObjectData(nappear))).toReference());

                    c_stream.append(ContentOperator.SAVE_STATE);
                    c_stream.append(PdfObject.toBytes("1 0 0 1 "));
                    c_stream.append(apos.get(0));
                    c_stream.append(PdfObject.SPACE);
                    c_stream.append(apos.get(1));
                    c_stream.append(ContentOperator.CONCAT_MATRIX);
                    c_stream.append(new PdfName(xName));
                    c_stream.append(ContentOperator.DO_XOBJECT);
                    c_stream.append(ContentOperator.RESTORE_STATE);
                }
            }
        }

        // using different resource (new one)
        if (x_dict.size() > 0) {
            // create a content stream for annotation construction
            XrefEntry ns = getReusedObjectEntry(c_stream);
            // The supplementary stream is appended to the copy's Contents and recorded as
            // Supplement in its piece info. This only happens when at least one appearance was
            // drawn. A page without Contents gets a new array.
            if (c_array == null) {
                pnew.add(PdfName.CONTENTS, c_array = new PdfArray());
            }
            c_array.add(ns.toReference());
            pieceinfo.add(PdfName.SUPPLEMENT, ns.toReference());

            // almost same processing (for similar items)done
            mergeResources(r_dict, getResourceDictionary(pnew));
        }

        // return the new page object cloned
        return pnew;
    }

    //
    // necessary collapse tools to remove redundant things
    //

    /**
     * Lowers the next object number past trailing object numbers that have
     * been removed.
     */
    public void checkObjectNumberBoundary() {
        // For example, with m_objectid 10 and both 9 and 8 in m_xremoved, both are taken out and
        // m_objectid becomes 8. The first number not in m_xremoved stops the walk.
        int last = m_objectid - 1;
        while (true) {
            Integer number = new Integer(last);
            if (!m_xremoved.contains(number)) {
                break;
            }
            m_xremoved.remove(number);
            last--;
        }
        m_objectid = last + 1;
    }

    // collects the numbers of all objects reachable from the given value
    private final void traceReferences(Set used, PdfObject value)
            throws IOException, PdfParseException {
        if (value instanceof IndirectReference) {
            Integer number = new Integer(((IndirectReference) value).getNumber());
            // Each object number is visited once, which stops the recursion on cycles such as a
            // page's Parent pointing back to the node that lists it in Kids. A stream contributes
            // only its dictionary.
            if (used.contains(number)) {
                return;
            }
            used.add(number);
            traceReferences(used, getObjectData(value));
        } else if (value instanceof PdfArray) {
            int size = ((PdfArray) value).getSize();
            for (int n = 0; n < size; n++) {
                traceReferences(used, ((PdfArray) value).get(n));
            }
        } else if (value instanceof PdfDictionary) {
            Enumeration<?> e_keys = ((PdfDictionary) value).keys();
            while (e_keys.hasMoreElements()) {
                traceReferences(used, ((PdfDictionary) value).get((PdfName) e_keys.nextElement()));
            }
        } else if (value instanceof PdfStream) {
            traceReferences(used, ((PdfStream) value).getDictionary());
        }
    }

    // deletes every object that can not be reached from the current trailer
    private final void checkObjectReferences() throws IOException, PdfParseException {
        // Reachability starts only at the current trailer on top of m_trailers; an empty stack
        // throws.
        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        TreeSet used = new TreeSet();
        traceReferences(used, trailer);

        Iterator entries = m_xentries.iterator();
        ArrayList unused = new ArrayList();
        while (entries.hasNext()) {
            XrefEntry entry = (XrefEntry) entries.next();
            // Object numbers of 0 and below are never deleted.
            if (entry.objectNumber <= 0) {
                continue;
            }
            Integer number = new Integer(entry.objectNumber);
            if (!used.contains(number)) {
                unused.add(number);
            }
        }

        // Numbers are collected first and deleted after the scan, so nothing is removed while
        // m_xentries is being iterated.
        int size = unused.size();
        for (int n = 0; n < size; n++) {
            deleteObject(new IndirectReference(((Integer) unused.get(n)).intValue()));
        }
    }

    // removes extended parent fields that ended up without kids
    private final void removeRedundantFormFields() throws IOException, PdfParseException {
        if (m_acroform == null) {
            return;
        }
        Iterator names = m_fields.keySet().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            AcroFormFieldRef fieldRef = (AcroFormFieldRef) m_fields.get(name);
            PdfDictionary fieldDict = fieldRef.dict;
            // Only fields with an empty Kids array are removed. Extended parent copies start with
            // their kids cleared and stay empty if no widget was attached. The reference is
            // removed from the enclosing Kids or AcroForm Fields by object number, whether stored
            // as an AcroFormFieldRef or a plain reference, and only the first match is removed.
            if (fieldDict.hasKey(PdfName.KIDS) && ((PdfArray) fieldDict.get(PdfName.KIDS)).getSize() == 0) {
                deleteObject(new IndirectReference(fieldRef.objNum, fieldRef.objGen));

                PdfArray fields;
                if (fieldDict.hasKey(PdfName.PARENT)) {
                    fields = (PdfArray) getObjectData(((PdfDictionary) getObjectData(fieldDict.get(PdfName.PARENT))).get(PdfName.KIDS));
                } else {
                    // direct under acro-form field
                    fields = (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));
                }

                for (int n = 0; n < fields.getSize(); n++) {
                    PdfObject kid = fields.get(n);
                    if (kid instanceof AcroFormFieldRef && ((AcroFormFieldRef) kid).objNum == fieldRef.objNum) {
                        fields.getList().remove(n);
                        break;
                    }
                    if (kid instanceof IndirectReference && ((IndirectReference) kid).getNumber() == fieldRef.objNum) {
                        fields.getList().remove(n);
                        break;
                    }
                }
                // Removing through the iterator keeps m_fields consistent while it is walked.
                names.remove();
            }
        }
    }

    /**
     * Removes redundant form fields and unreachable objects.
     *
     * @throws IOException
     * @throws PdfParseException
     */
    public void looseWeight() throws IOException, PdfParseException {
        // Redundant fields go first so that, once dropped from their Kids or Fields arrays,
        // anything only they referenced is unreachable for the next step. The number boundary is
        // checked last, after all deletions.
        removeRedundantFormFields();
        checkObjectReferences();
        checkObjectNumberBoundary();
    }

    // true for an object made in memory (offset 0) that is still mapped: one shared with a page
    // deleted before has no entry left
    private boolean isNewObject(int number) {
        XrefEntry entry = (XrefEntry) m_xmapping.get(new Integer(number));
        return entry != null && entry.offset == 0;
    }

    // deletes a referenced object and, recursively, the objects of its dictionary
    private final void purgeObject(PdfObject value) throws IOException, PdfParseException {
        if (value instanceof IndirectReference) {
            IndirectReference ref = (IndirectReference) value;
            // The data is read before the object is deleted so its dictionary can still be walked.
            // Only dictionaries are descended into.
            value = getObjectData(ref);
            deleteObject(ref);
            m_xmapping.remove(new Integer(ref.getNumber()));
        }
        if (value instanceof PdfDictionary) {
            Enumeration<?> e_keys = ((PdfDictionary) value).keys();
            while (e_keys.hasMoreElements()) {
                purgeObject(((PdfDictionary) value).get((PdfName) e_keys.nextElement()));
            }
        }
    }

    /**
     * Deletes the given page objects along with their contents, resources and annotations
     *
     * @param pages indirect references of the pages
     */
    public void deleteDuplicatedPages(List pages) throws IOException, PdfParseException {
        if (pages == null)
            return;

        ListIterator itr = pages.listIterator();

        while (itr.hasNext()) {
            IndirectReference pageRef = (IndirectReference) itr.next();
            int pageNumber = pageRef.getNumber();

            // The page dictionary is read before the page is deleted, because its Parent,
            // Contents, Resources and Annots are used below.
            PdfDictionary pageObj = (PdfDictionary) getObjectData(pageRef);
            deleteObject(pageRef);
            m_xmapping.remove(new Integer(pageNumber));

            // adjust page count of the parent
            IndirectReference parentRef = (IndirectReference) pageObj.get(PdfName.PARENT);

            PdfDictionary parentObj = (PdfDictionary) getObjectData(parentRef);

            markObjectDirty(parentRef.getNumber());
            if (parentObj.get(PdfName.KIDS) instanceof IndirectReference) {
                markObjectDirty(((IndirectReference) parentObj.get(PdfName.KIDS)).getNumber());
            }

            PdfInteger iCount = (PdfInteger) parentObj.get(PdfName.COUNT);
            // The parent's /Count and the document page count both drop by one for each deleted
            // page.
            parentObj.add(PdfName.COUNT, new PdfInteger(iCount.getValue() - 1));
            m_pageCount--;

            // delete the page number in the parent
            PdfArray kids = (PdfArray) getObjectData(parentObj.get(PdfName.KIDS));
            // Only the first kid with this page's object number is removed.
            for (int i = 0; i < kids.getSize(); i++) {
                if (((IndirectReference) kids.get(i)).getNumber() == pageNumber) {
                    kids.getList().remove(i);
                    break;
                }
            }

            // clean page contents stream
            PdfObject contentsObj = pageObj.get(PdfName.CONTENTS);
            PdfArray contentsAry = null;
            if (contentsObj instanceof IndirectReference) // indref
            {
                PdfObject obj = getObjectData(contentsObj);
                if (obj instanceof PdfStream)
                {
                    // A contents stream is purged only when its xref entry has offset 0. Other
                    // entries are left in place.
                    if (isNewObject(((IndirectReference) contentsObj).getNumber())) {
                        purgeObject(obj);
                        deleteObject((IndirectReference) contentsObj);
                        m_xmapping.remove(new Integer(((IndirectReference) contentsObj).getNumber()));
                    }
                } else if (obj instanceof PdfArray) {
                    contentsAry = (PdfArray) obj;
                }
            } else if (contentsObj instanceof PdfArray) {
                contentsAry = (PdfArray) contentsObj;
            }

            for (int i = 0; contentsAry != null && i < contentsAry.getSize(); i++) {
                IndirectReference ref = (IndirectReference) contentsAry.get(i);
                if (isNewObject(ref.getNumber())) {
                    purgeObject(ref);
                    m_xmapping.remove(new Integer((ref.getNumber())));
                }
            }

            // clean resource, this step uses Resources directly
            PdfObject resObj = pageObj.get(PdfName.RESOURCES);

            PdfDictionary resDict = (PdfDictionary) getObjectData(resObj);
            PdfDictionary xobjAry = (PdfDictionary) getObjectData(resDict.get(PdfName.XOBJECT));
            if (xobjAry != null) {
                Enumeration<PdfName> keys = xobjAry.keys();
                boolean modified = false;
                while (keys.hasMoreElements()) {
                    PdfName name = keys.nextElement();
                    String key = name.getName();
                    IndirectReference ref = (IndirectReference) xobjAry.get(name);
                    // An XObject is removed when it is new, or when its resource name starts with
                    // "X+", whatever its offset, while it is still mapped.
                    if (isNewObject(ref.getNumber()) ||
                            (key.indexOf("X+") == 0 && m_xmapping.containsKey(new Integer(ref.getNumber())))) {
                        deleteObject(ref);

                        xobjAry.removeKey(name);
                        modified = true;
                        m_xmapping.remove(new Integer((ref.getNumber())));
                    }
                }

                // The XObject dictionary is marked dirty only when it is an indirect object. An
                // inline dictionary changes along with resDict.
                if (modified && (resDict.get(PdfName.XOBJECT) instanceof IndirectReference)) {
                    markObjectDirty(((IndirectReference) resDict.get(PdfName.XOBJECT)));
                }
            }

            // clean font resources
            PdfDictionary fontAry = (PdfDictionary) getObjectData(resDict.get(PdfName.FONT));
            if (fontAry != null) {
                Enumeration<PdfName> keys = fontAry.keys();
                while (keys.hasMoreElements()) {
                    PdfName key = keys.nextElement();
                    IndirectReference ref = (IndirectReference) fontAry.get(key);
                    if (isNewObject(ref.getNumber())) {
                        deleteObject(ref);
                        fontAry.removeKey(key);
                        m_xmapping.remove(new Integer(ref.getNumber()));
                    }
                }
            }

            // clean annotations
            PdfObject annotsObj = pageObj.get(PdfName.ANNOTS);
            if (annotsObj != null) {
                PdfArray annotsAry = null;

                if (annotsObj instanceof IndirectReference) {
                    annotsAry = (PdfArray) getObjectData(annotsObj);
                    deleteObject((IndirectReference) annotsObj);
                    m_xmapping.remove(new Integer(((IndirectReference) annotsObj).getNumber()));
                } else
                    annotsAry = (PdfArray) annotsObj;

                // Each annotation is read before it is deleted, because its /AP, /Subtype, /T and
                // /Parent are needed afterwards.
                for (int i = 0; i < annotsAry.getSize(); i++) {
                    IndirectReference annotDictRef = (IndirectReference) annotsAry.get(i);
                    int annotRefVal = annotDictRef.getNumber();
                    PdfDictionary annotDict = (PdfDictionary) getObjectData(annotDictRef);
                    deleteObject(annotDictRef);
                    m_xmapping.remove(new Integer(annotDictRef.getNumber()));

                    if (annotDict.hasKey(PdfName.AP)) {
                        purgeObject(annotDict.get(PdfName.AP));
                    }

                    // only widget annotations are form fields
                    PdfName annotType = (PdfName) annotDict.get(PdfName.SUBTYPE);
                    if (annotType.equals(PdfName.WIDGET)) {
                        // build full field name
                        String fieldName = null;
                        if (annotDict.hasKey(PdfName.T)) {
                            fieldName = new String(((PdfString) annotDict.get(PdfName.T)).getBytes());
                        }

                        // The full name joins each ancestor's /T with '.', outermost first. For
                        // example, parent "a" and kid "b" give "a.b". Every ancestor must carry
                        // /T.
                        PdfDictionary aux = annotDict;
                        while (aux.hasKey(PdfName.PARENT)) {
                            aux = (PdfDictionary) getObjectData(aux.get(PdfName.PARENT));
                            String auxFieldName = new String(((PdfString) aux.get(PdfName.T)).getBytes());
                            if (fieldName == null)
                                fieldName = auxFieldName;
                            else
                                fieldName = (auxFieldName + "." + fieldName);
                        }

                        // Only annotations with their own /T are removed from m_fields by name.
                        if (annotDict.hasKey(PdfName.T))
                            m_fields.remove(fieldName);

                        PdfArray kidsList = null;
                        if (annotDict.hasKey(PdfName.PARENT)) {
                            parentRef = (IndirectReference) annotDict.get(PdfName.PARENT);
                            markObjectDirty(parentRef.getNumber());

                            PdfDictionary parent = (PdfDictionary) getObjectData(parentRef);
                            kidsList = (PdfArray) getObjectData(parent.get(PdfName.KIDS));
                        } else {
                            // a field without parent is listed in the AcroForm fields
                            PdfObject fieldsObj = m_acroform.get(PdfName.FIELDS);
                            if (fieldsObj instanceof IndirectReference) {
                                markObjectDirty(((IndirectReference) fieldsObj).getNumber());
                            }

                            kidsList = (PdfArray) getObjectData(fieldsObj);
                        }
                        int i2;
                        // Field lists may hold plain indirect references or AcroFormFieldRef
                        // entries added by clonePageFrom, so both forms are matched by object
                        // number. Only the first match is removed.
                        for (i2 = 0; i2 < kidsList.getSize(); i2++) {
                            PdfObject obj = kidsList.get(i2);
                            if (obj instanceof IndirectReference) {
                                if (((IndirectReference) obj).getNumber() == annotRefVal) {
                                    kidsList.getList().remove(i2);
                                    break;
                                }
                            } else if (obj instanceof AcroFormFieldRef) {
                                AcroFormFieldRef acrfldRef = (AcroFormFieldRef) obj;
                                if (acrfldRef.objNum == annotRefVal) {
                                    kidsList.getList().remove(i2);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // This runs once, after all listed pages are deleted.
        checkObjectNumberBoundary();
    }

    private Hashtable m_assembly = new Hashtable();

    /**
     * Each source reader gets its own table from source reference to cloned reference, created on
     * first use. Clones of one source therefore share objects across calls.
     */
    private final Hashtable getAssemblyMapping(PdfFileReader reader) {
        if (m_assembly.containsKey(reader)) {
            return (Hashtable) m_assembly.get(reader);
        } else {
            Hashtable table = new Hashtable();

            m_assembly.put(reader, table);
            return table;
        }
    }

    /**
     * Clones a page of another reader into this document. The object mapping per source
     * reader is kept, so that objects shared by several cloned pages are cloned once.
     *
     * @param reader source reader
     * @param pgno page number in the source
     * @param formFields form field values to set on the source first, or null
     */
    public PdfDictionary clonePageFrom(PdfFileReader reader, int pgno, Map formFields) throws IOException,
            PdfParseException {
        if (formFields != null) {
            // stash the form values on the source reader.
            int fillinflag = 0;
            // The fill-in flag is always 0 here.
            reader.setFormFieldValue(formFields, fillinflag);
        }

        PdfDictionary sourcePage = reader.getNthPageObject(pgno);
        PdfDictionary newPage = (PdfDictionary) cloneData(sourcePage);
        // remove keys that are not needed
        Enumeration<PdfName> dit = m_skippedPageKeys.elements();
        while (dit.hasMoreElements()) {
            PdfName key = dit.nextElement();
            newPage.removeKey(key);
        }

        newPage = (PdfDictionary) cloneDataFrom(reader, newPage);

        PdfDictionary pieceInfo = new PdfDictionary();
        // /PieceInfo /XUID records the page id from getPageId, and the same id is used as the
        // suffix of cloned field names.
        newPage.add(PdfName.PIECEINFO, pieceInfo);

        int xuid = getPageId();

        pieceInfo.add(PdfName.XUID, new PdfInteger(xuid));

        // A page without /Annots needs no form handling and is returned once its id is set.
        if (!sourcePage.hasKey(PdfName.ANNOTS)) {
            return newPage;
        }

        // create the AcroForm dictionary when the source has one and this document has none
        if ((m_acroform == null) && reader.hasAcroForm()) {
            m_acroform = new PdfDictionary();
            m_acroform.add(PdfName.TYPE, PdfName.ACROFORM);
            PdfArray fields = new PdfArray();
            m_acroform.add(PdfName.FIELDS, fields);
            m_catalog.add(PdfName.ACROFORM, getReusedObjectEntry(m_acroform).toReference());
        }
        // xfields is null when neither document has an AcroForm.
        PdfArray xfields = (m_acroform == null) ? null : (PdfArray) getObjectData(m_acroform.get(PdfName.FIELDS));

        // Deep clone annots
        PdfArray newAnnots = (PdfArray) cloneData(((PdfArray) reader.getObjectData(sourcePage.get(PdfName.ANNOTS))));
        newPage.add(PdfName.ANNOTS, newAnnots);

        Hashtable table = getAssemblyMapping(reader);

        ListIterator itr = newAnnots.getList().listIterator();
        int count = 0;

        // merge the default resources of the source AcroForm
        if (reader.hasAcroForm() && reader.getAcroForm().hasKey(PdfName.DR)) {
            if (!m_acroform.hasKey(PdfName.DR)) {
                m_acroform.add(PdfName.DR, new PdfDictionary());
            }
            PdfDictionary xdr = (PdfDictionary) getObjectData(m_acroform.get(PdfName.DR));
            PdfDictionary sdr = (PdfDictionary) reader.getObjectData(reader.getAcroForm().get(PdfName.DR));
            Enumeration<PdfName> drenu = sdr.keys();
            while (drenu.hasMoreElements()) {
                PdfName dr_name = drenu.nextElement();

                PdfDictionary xdrsub = null;
                if (xdr.hasKey(dr_name)) {
                    xdrsub = (PdfDictionary) getObjectData(xdr.get(dr_name));
                } else {
                    xdrsub = new PdfDictionary();
                    xdr.add(dr_name, xdrsub);
                }

                PdfDictionary sdrsub = (PdfDictionary) reader.getObjectData(sdr.get(dr_name));
                Enumeration<PdfName> sdrenu = sdrsub.keys();

                while (sdrenu.hasMoreElements()) {
                    PdfName sdr_name = sdrenu.nextElement();

                    xdrsub.add(sdr_name, this.cloneDataFrom(reader, sdrsub.get(sdr_name)));
                }
            }
        }

        while (itr.hasNext()) {
            IndirectReference ref = (IndirectReference) itr.next();
            // An annotation already cloned from this reader is reused instead of cloned again.
            if (table.containsKey(ref)) // cached
            {
                itr.set(cloneData((IndirectReference) table.get(ref)));
            } else {
                PdfDictionary sourceAnnot = (PdfDictionary) reader.getObjectData(ref);
                XrefEntry xrefEntry = getReusedObjectEntry(null);
                IndirectReference indRef = xrefEntry.toReference();
                // The mapping is recorded before the contents are cloned, so a reference back to
                // this annotation resolves to the new entry instead of recursing.
                table.put(ref, indRef); // record the connection
                // indirect reference
                itr.set(indRef);

                PdfDictionary newAnnot = (PdfDictionary) cloneData(sourceAnnot);
                // remove keys that are not needed
                Enumeration<PdfName> dit2 = m_skippedAnnotKeys.elements();
                while (dit2.hasMoreElements()) {
                    PdfName key = dit2.nextElement();
                    newAnnot.removeKey(key);
                }
                // drop the link to the parent field
                if (newAnnot.hasKey(PdfName.PARENT)) {
                    newAnnot.removeKey(PdfName.PARENT);
                }
                xrefEntry.cachedObject = cloneDataFrom(reader, newAnnot);

                // form field support
                PdfName type = (PdfName) sourceAnnot.get(PdfName.SUBTYPE);
                if (type.equals("Widget")) {
                    // annotations without /T get a default name
                    PdfString t = (PdfString) ((PdfDictionary) xrefEntry.cachedObject).get(PdfName.T);
                    // Widgets without /T are named UNNAMED1, UNNAMED2 and so on. The counter
                    // restarts with each call.
                    if (t == null) {
                        count++;
                        t = new PdfString("UNNAMED" + count);
                        ((PdfDictionary) xrefEntry.cachedObject).add(PdfName.T, t);
                    }

                    // without /FT on the field, search the hierarchy up to the root for the field type
                    if (!sourceAnnot.hasKey(PdfName.FT)) {
                        PdfDictionary fieldDict = sourceAnnot;
                        while (fieldDict != null && !fieldDict.hasKey(PdfName.FT)) {
                            fieldDict = (PdfDictionary) reader.getObjectData(fieldDict.get(PdfName.PARENT));
                        }
                        if (fieldDict == null) {
                            ((PdfDictionary) xrefEntry.cachedObject).add(PdfName.FT, new PdfName("Tx")); // assume it as Text Field
                        } else {
                            // add /FT which is identified from above select
                            ((PdfDictionary) xrefEntry.cachedObject).add(PdfName.FT, fieldDict.get(PdfName.FT));
                        }
                    }

                    // make name unique
                    String name = new String(t.getBytes()) + "$" + xuid;
                    t.setBytes(PdfObject.toBytes(name));

                    AcroFormFieldRef fieldRef = new AcroFormFieldRef(xrefEntry.toReference());
                    // The field is registered under its suffixed name and appended to this
                    // document's field list as an AcroFormFieldRef.
                    m_fields.put(name, fieldRef);
                    xfields.add(fieldRef);
                }
            }
        }
        return newPage;
    }

    /**
     * Deep-copies obj from reader into this document, and resolves indirect references through the
     * per-reader table. Each source object is cloned at most once per reader.
     */
    public PdfObject cloneDataFrom(PdfFileReader reader, PdfObject obj) throws IOException, PdfParseException {
        PdfObject cloned = null;

        IndirectReference indRef = null;
        Hashtable table = getAssemblyMapping(reader);

        if (obj instanceof IndirectReference) {
            if (table.containsKey(obj)) // cached
            {
                cloned = cloneData((IndirectReference) table.get(obj));
            } else {
                XrefEntry xrefEntry = getReusedObjectEntry(null);
                indRef = xrefEntry.toReference();
                // The mapping is stored before recursing, so cyclic references end at the new
                // reference instead of looping.
                table.put(obj, indRef); // record the connection
                cloned = indRef; // changed as indirect reference
                xrefEntry.cachedObject = cloneDataFrom(reader, reader
                        .getObjectData(((IndirectReference) obj).getNumber()));
                // Cloned objects are marked dirty, which keeps the cleanup task from dropping
                // their cached copy.
                xrefEntry.dirty = true; // make it writeable
            }
        } else if (obj instanceof PdfArray) {
            PdfArray array = (PdfArray) obj;
            cloned = new PdfArray();
            for (int k = 0; k < array.getSize(); k++) {
                ((PdfArray) cloned).add(cloneDataFrom(reader, array.get(k)));
            }
        } else if (obj instanceof PdfDictionary) {
            cloned = new PdfDictionary();

            Enumeration<PdfName> dit = ((PdfDictionary) obj).keys();
            while (dit.hasMoreElements()) {
                PdfName key = dit.nextElement();
                ((PdfDictionary) cloned).add(key, cloneDataFrom(reader, ((PdfDictionary) obj).get(key)));
            }
        } else if (obj instanceof PdfStream) {
            PdfDictionary streamDict = (PdfDictionary) cloneDataFrom(reader, ((PdfStream) obj).getDictionary());
            // The stream dictionary is cloned through this method and the stream bytes are
            // appended to a new stream.
            cloned = new PdfStream(null, streamDict, null);
            ((PdfStream) cloned).append(((PdfStream) obj).getByteArray());
        } else // others
        {
            cloned = cloneData(obj);
        }
        return cloned;
    }

    /**
     * Retrieve renaming post fix
     *
     * @param iPage page number
     * @return rename post fix string
     */
    public String getPageRenamePostfix(int iPage) throws IOException, PdfParseException {
        PdfDictionary pageDict = getNthPageObject(iPage);
        PdfObject fragment = pageDict.get(PdfName.PIECEINFO);
        // Pages without a /PieceInfo dictionary give an empty postfix.
        if (!(fragment instanceof PdfDictionary))
            return "";
        return "$" + ((PdfInteger) ((PdfDictionary) fragment).get(PdfName.XUID)).getValue();
    }

    // form field types
    public static final int FT_UNDEFINED = 0;
    /**
     * Field types are consecutive integers starting at FT_UNDEFINED = 0.
     */
    public static final int FT_TEXT = FT_UNDEFINED + 1;
    public static final int FT_PASSWORD = FT_TEXT + 1;
    public static final int FT_TEXTAREA = FT_PASSWORD + 1;
    public static final int FT_COMB = FT_TEXTAREA + 1;
    public static final int FT_RICHTEXT = FT_COMB + 1;

    public static final int FT_RADIO = FT_RICHTEXT + 1;
    public static final int FT_CHECKBOX = FT_RADIO + 1;

    public static final int FT_LIST = FT_CHECKBOX + 1;
    public static final int FT_COMBO = FT_LIST + 1;
    public static final int FT_FILE = FT_COMBO + 1;
    public static final int FT_BUTTON = FT_FILE + 1;

    public static final int FT_SIGNATURE = FT_BUTTON + 1;

    // form field flags
    public static final int FF_READONLY = 0x01; // indicate read only
    /**
     * Each flag is a single bit, to be combined with OR and tested with AND against a field's flag
     * word.
     */
    public static final int FF_REQUIRED = 0x02; // indicate required
    public static final int FF_NOEXPORT = 0x04;

    /**
     * Bit values follow the /Ff form: bit n is 1 << (n - 1), so FF_MULTILINE, 0x1000, is bit 13.
     */
    public static final int FF_MULTILINE = 0x1000; // indicate a multiline text field
    public static final int FF_PASSWORD = 0x2000;
    public static final int FF_NOTOGGLEOFF = 0x4000;
    public static final int FF_RADIO = 0x8000; // radio group identifier
    public static final int FF_PUSHBUTTON = 0x10000;

    public static final int FF_COMBO = 0x20000; // indicate combobox
    public static final int FF_EDIT = 0x40000;
    public static final int FF_SORT = 0x80000;
    public static final int FF_FILESELECT = 0x100000;
    public static final int FF_MULTISELECT = 0x200000;
    public static final int FF_DONOTSPELLCHECK = 0x400000;
    public static final int FF_DONOTSCROLL = 0x800000;

    public static final int FF_COMB = 0x1000000;
    public static final int FF_RADIOSINUNISON = 0x2000000;
    public static final int FF_COMMITONSELCHANGE = 0x4000000;
    public static final int FF_RICHTEXT = 0x8000000;

    class SectionInfo {
        public long offset;
        public HashMap entries = null;

        public SectionInfo() {
            entries = new HashMap();
        }
    }

    class ObjectDigester {
        private Hashtable digests = new Hashtable();
        private Hashtable references = new Hashtable();
        private TreeSet objectNumbers = new TreeSet();
        private MessageDigest digest = null;
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

        ObjectDigester() {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
            }
        }
    }

    public boolean hasAcroForm() {
        return m_catalog.hasKey(PdfName.ACROFORM);
    }

    public PdfDictionary getAcroForm() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (!hasAcroForm() || m_acroform == null)
            return null;
        return m_acroform;
    }

    /**
     * Collapse structurally complex Acroforms into a map keyed by qualified field name
     */
    public void analyzeFormStructure() throws IOException, PdfParseException {
        if (!hasAcroForm() || m_acroform != null)
            return;
        PdfObject ref = m_catalog.get(PdfName.ACROFORM);
        m_acroform = (PdfDictionary)getObjectData(ref);
        if (ref instanceof IndirectReference)
            markObjectDirty(((IndirectReference)ref).getNumber());
        ref = m_acroform.get(PdfName.FIELDS);
        PdfArray fields = null;
        if (ref instanceof IndirectReference) {
            fields = (PdfArray)getObjectData(ref);
            markObjectDirty(((IndirectReference)ref).getNumber());
        } else {
            fields = (PdfArray)ref;
        }
        List flds = fields.getList();
        for (int idx=0; idx < flds.size(); idx++) {
            flds.set(idx, new AcroFormFieldRef((IndirectReference)flds.get(idx)));
        }
        Iterator iter = flds.iterator();
        int ftype = 0;
        Stack fstack = new Stack();
        Stack names = new Stack();
        fstack.push(iter); // Start field crawling
        while (fstack.size() > 0) {
            iter = (Iterator)fstack.pop();
            while (iter.hasNext()) {
                AcroFormFieldRef field = (AcroFormFieldRef)iter.next();
                String fieldName = field.getFieldName();
                String prefix = null;
                REMatch match = m_namePostfixPat.getMatch(fieldName);
                if (match != null)
                    fieldName = fieldName.substring(0, match.getStartIndex());
                if (fieldName.length() == 0) { //Wrapper field
                    field.fieldType = ftype;
                    continue;
                } else {
                    ftype = field.fieldType;
                }
                if (names.size() > 0) {
                    for (int i=0; i < names.size(); i++) {
                        if (prefix == null)
                            prefix = (String)names.elementAt(i);
                        else
                            prefix += "."+names.elementAt(i);
                    }
                    m_fields.remove(prefix);
                    m_fields.put(prefix+"."+fieldName, field);
                } else {
                    m_fields.put(fieldName, field);
                }
                Iterator next = field.getKidsIterator();
                if (next != null) { //Field is a wrapper for sub-fields
                    fstack.push(iter);
                    iter = next;
                    names.push(fieldName);
                }
            }
            if (names.size() > 0)
                names.pop();
        }

    }

    /**
     * Get the AcroForm field names present in the PDF document.
     * @return list of field names in file
     */
    public List getFormFields() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        ArrayList fnames = new ArrayList();
        fnames.addAll(m_fields.keySet());
        return fnames;
    }

    /**
     * Get the AcroForm fields names and their (first) values. Fields
     * without a value are left out.
     * @return a map containing all form fields and their values 
     */
    public Map getFormValues() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        HashMap rc = new HashMap();
        Iterator iter = m_fields.keySet().iterator();
        while (iter.hasNext()) {
            String fname = (String)iter.next();
            PdfObject value = ((AcroFormFieldRef)m_fields.get(fname)).getValue();
            if (value != null) {
                if (value instanceof PdfString) {
                    rc.put(fname,((PdfString)value).getBytes());
                } else if (value instanceof PdfName) {
                    rc.put(fname, PdfObject.toBytes(((PdfName)value).getName()));
                }
            }
        }
        return rc;
    }

    /**
     * Returns the value assigned to the given field.
     * If the value is an array then an array of values
     * is returned. Otherwise the value is returned as an
     * instance of String, or an empty string if no value is set.
     * null is returned if the field doesn't exist.
     * @param fieldName
     * @return value(s) assigned to field
     */
    public Object getFormFieldValue(String fieldName) throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        AcroFormFieldRef fld = (AcroFormFieldRef)m_fields.get(fieldName);
        if (fld == null) return null;
        PdfObject value = fld.getValue();
        if (value == null) return "";
        if (value instanceof PdfArray) {
            String[] rc = new String[((PdfArray)value).getSize()];
            for (int idx=0; idx < rc.length; idx++)
                rc[idx] = ((PdfArray)value).getList().get(idx).toString();
            return rc;
        }
        return value.toString();
    }

    /**
     * Get the AcroForm fields names for fields that are
     * assigned to the given page number.
     * @return list of field names in file
     */
    public List getFormFieldsOnPage(int page) throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        PdfDictionary pageDict = getNthPageObject(page);
        if (pageDict == null) return null;
        ArrayList rc = new ArrayList();
        Iterator iter = m_fields.keySet().iterator();
        while (iter.hasNext()) {
            String fieldName = (String)iter.next();
            AcroFormFieldRef field = (AcroFormFieldRef)m_fields.get(fieldName);
            if (field.kids != null) {
                for (int idx=0; idx < field.kids.size(); idx++) {
                    PdfObject fieldPage = getObjectData(((AcroFormFieldRef)field.kids.elementAt(idx)).dict.get(PdfName.P));
                    if (fieldPage == pageDict) {
                        rc.add(fieldName);
                        break;
                    }
                }
            } else {
                PdfObject fieldPage = getObjectData(field.dict.get(PdfName.P));
                if (fieldPage == pageDict)
                    rc.add(fieldName);
            }
        }
        return rc;
    }

    /**
     * Returns an empty map if the given page exists, null otherwise.
     */
    public Map getFormFieldValuesOnPage(int page) throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return null;
        PdfDictionary pageDict = getNthPageObject(page);
        if (pageDict == null) return null;
        HashMap rc = new HashMap();
        return rc;
    }

    // Merge resource entries from source into target, except the ProcSet.
    // Resource types missing in the target are copied as a whole
    private final void mergeResources(PdfDictionary source, PdfDictionary target) throws IOException, PdfParseException {
        Enumeration list = source.keys();
        while (list.hasMoreElements()) {
            PdfName etype = (PdfName)list.nextElement();
            if (etype.equals(PdfName.PROCSET))
                continue;
            if (!target.hasKey(etype)) {  // Target doesn't have this resource
                target.add(etype, cloneData(source.get(etype)));
            } else {
                if (target.get(etype) instanceof IndirectReference)
                    markObjectDirty((IndirectReference)target.get(etype));
                PdfDictionary sdict = (PdfDictionary)getObjectData(source.get(etype));
                PdfDictionary dict = (PdfDictionary)getObjectData(target.get(etype));
                Enumeration elist = sdict.keys();
                while (elist.hasMoreElements()) {
                    PdfName kname = (PdfName)elist.nextElement();
                    dict.add(kname, sdict.get(kname));
                }
            }
        }
    }

    public IndirectReference getResourceReference(PdfName resType) throws IOException, PdfParseException {
        if (m_acroform == null) return null;
        PdfDictionary rdict = (PdfDictionary)getObjectData(m_acroform.get(PdfName.DR));
        Enumeration re = rdict.keys();
        while (re.hasMoreElements()) {
            PdfName name = (PdfName)re.nextElement();
            PdfDictionary resDict = (PdfDictionary)getObjectData(rdict.get(name));
            Enumeration eo = resDict.keys();
            while (eo.hasMoreElements()) {
                PdfName res = (PdfName)eo.nextElement();
                if (res.equals(resType))
                    return (IndirectReference)resDict.get(res);
            }
        }
        return null;
    }

    private final String fixName(String name) {
        StringBuffer rc = new StringBuffer();
        for (int idx=0; idx < name.length(); idx++) {
            char c = name.charAt(idx);
            if (Character.isLetterOrDigit(c))
                rc.append(c);
            else
                rc.append('_');
        }
        return rc.toString();
    }

    /**
     * Flattens all form field appearances into contentStreams of the destination
     * page, then deletes all form field information and associated objects
     */
    public void flattenForm() throws IOException, PdfParseException {
        analyzeFormStructure();
        if (m_acroform == null) return;
        Iterator iter = getPageIterator();
        while (iter.hasNext()) {
            flattenPage((PdfDictionary)getObjectData((IndirectReference)iter.next()), DF_FIELDS_ONLY);
        }
        if (m_catalog.get(PdfName.ACROFORM) instanceof IndirectReference)
            deleteObject((IndirectReference)m_catalog.get(PdfName.ACROFORM));
        ListIterator transientList = null;
        PdfObject items = null;
        if (m_acroform.get(PdfName.FIELDS) instanceof IndirectReference) {
            items = m_acroform.get(PdfName.FIELDS);
            transientList = ((PdfArray)getObjectData(items)).getList().listIterator();
            deleteObject((IndirectReference)items);
        } else {
            transientList = ((PdfArray)m_acroform.get(PdfName.FIELDS)).getList().listIterator();
        }
        while (transientList.hasNext()) {
            items = (PdfObject)transientList.next();
            if (items instanceof AcroFormFieldRef)
                ((AcroFormFieldRef)items).releaseKids();
            else
                deleteObject((IndirectReference)items);
        }
        m_catalog.removeKey(PdfName.ACROFORM);
        m_acroform = null;
        markObjectDirty(((IndirectReference)((PdfDictionary)m_trailers.peek()).get(PdfName.ROOT)).getNumber());
        m_fields.clear();
    }

    class AcroFormFieldRef extends PdfObject {
        private Vector kids = null;
        private AcroFormFieldRef parent = null;
        private PdfDictionary dict;
        private int depth = 0;
        private int pageSequence = 0;
        private int objNum;
        private int objGen = 0;
        private String fieldName = "";
        private int fieldType = 0;
        private int fieldFlags = 0;

        AcroFormFieldRef(IndirectReference ref) throws IOException, PdfParseException {
            this(ref, null);
        }

        AcroFormFieldRef(IndirectReference ref, AcroFormFieldRef newParent) throws IOException, PdfParseException {
            super(6);
            objNum = ref.getNumber();
            objGen = ref.getGeneration();
            for (AcroFormFieldRef anc = newParent; anc != null; anc = anc.parent) {
                if (anc.matchesReference(ref))
                    throw new PdfParseException("Field object "+objNum+" "+objGen+" R is listed among its own kids");
            }
            dict = (PdfDictionary)getObjectData(ref);
            parent = newParent;
            if (dict.hasKey(PdfName.FF)) {
                if (dict.get(PdfName.FF) instanceof PdfInteger)
                    fieldFlags = ((PdfInteger)dict.get(PdfName.FF)).getValue();
            } else {
                if (parent != null) {
                    fieldFlags = parent.getFieldFlags();
                    dict.add(PdfName.FF, new PdfInteger(fieldFlags));
                }
            }
            if (dict.hasKey(PdfName.FT)) {
                PdfName ftype = (PdfName)dict.get(PdfName.FT);
                if (ftype.equals("Btn")) {
                    if ((fieldFlags & FF_PUSHBUTTON) != 0)
                        fieldType = FT_BUTTON;
                    else if ((fieldFlags & FF_RADIO) != 0)
                        fieldType = FT_RADIO;
                    else
                        fieldType = FT_CHECKBOX;
                } else if (ftype.equals("Tx")) {
                    if ((fieldFlags & FF_PASSWORD) != 0)
                        fieldType = FT_PASSWORD;
                    else if ((fieldFlags & FF_MULTILINE) != 0)
                        fieldType = FT_TEXTAREA;
                    else if ((fieldFlags & FF_COMB) != 0)
                        fieldType = FT_COMB;
                    else if ((fieldFlags & FF_RICHTEXT) != 0)
                        fieldType = FT_RICHTEXT;
                    else if ((fieldFlags & FF_FILESELECT) != 0)
                        fieldType = FT_FILE;
                    else
                        fieldType = FT_TEXT;
                } else if (ftype.equals("Ch")) {
                    if ((fieldFlags & FF_EDIT) != 0)
                        fieldType = FT_COMBO;
                    else
                        fieldType = FT_LIST;
                } else if (ftype.equals("Sig"))
                    fieldType = FT_SIGNATURE;
            } else if (parent != null) 
                fieldType = parent.getFieldType();
            if (dict.hasKey(PdfName.KIDS)) {
                kids = new Vector();
                PdfObject data = getObjectData(dict.get(PdfName.KIDS));
                kids.addAll(((PdfArray)data).getList());
                for (int idx=0; idx < kids.size(); idx++) {
                    AcroFormFieldRef kid = new AcroFormFieldRef((IndirectReference)kids.elementAt(idx), this);
                    kids.setElementAt(kid, idx);
                }
            } else if (dict.hasKey(PdfName.P)) {
            }
            if (dict.hasKey(PdfName.T)) {
                PdfObject name = dict.get(PdfName.T);
                if (name instanceof PdfString) {
                    byte[] cdata = ((PdfString)name).getBytes();
                    if (cdata.length >= 2 && cdata[0] == -2 && cdata[1] == -1)
                        fieldName = new String(cdata, 2, cdata.length-2, "UTF-16BE");
                    else
                        fieldName = new String(cdata);
                }
            }
        }

        protected void setParent(AcroFormFieldRef newParent) {
            parent = newParent;
        }

        public String getFieldName() {
            return fieldName;
        }

        public int getFieldType() {
            return fieldType;
        }

        public int getFieldFlags() {
            return fieldFlags;
        }

        public PdfObject getValue() {
            return dict.get(PdfName.V);
        }

        public boolean matchesReference(IndirectReference ref) {
            return objNum == ref.getNumber() && objGen == ref.getGeneration();
        }

        public void setValue(Object value, PdfFileReader dwriter, int flags) throws IOException, PdfParseException {
            if (fieldType == FT_RADIO || kids == null) { // Set through the field type handler
                Class[] msig = { PdfDictionary.class, Object.class, PdfFileReader.class };
                try {
                    PdfFileReader.m_fhandlers[fieldType].getMethod("skipAppearance", msig).invoke(null, new Object[] { dict, value, dwriter });
                } catch (NoSuchMethodException nme) {
                } catch (IllegalAccessException iae) {
                } catch (InvocationTargetException ite) {
                }
            } else {
                for (int idx=0; idx < kids.size(); idx++) {
                    if (value instanceof Object[]) {
                        if (((Object[])value).length != kids.size())
                            throw new PdfParseException("Number of values provided for field "+fieldName+" mismatches the number of instances of this field");
                        ((AcroFormFieldRef)kids.elementAt(idx)).setValue(((Object[])value)[idx], dwriter, flags);
                    } else {
                        ((AcroFormFieldRef)kids.elementAt(idx)).setValue(value, dwriter, flags);
                    }
                }
                // Transform the selected value into the field entries
                // Once set, the value is modified in-situ
                if (dict.hasKey(PdfName.V)) {
                    PdfObject ref = dict.get(PdfName.V);
                    if (ref instanceof IndirectReference) {
                        markObjectDirty(((IndirectReference)ref).getNumber());
                        ref = getObjectData(ref);
                    }
                    if (ref instanceof PdfString) {
                        if (value instanceof String)
                            ((PdfString)ref).setBytes(toBytes(value.toString()));
                        else if (value instanceof byte[])
                            ((PdfString)ref).setBytes((byte[])value);
                    }
                } else {
                    if (value instanceof String) {
                        PdfString ref = new PdfString(value.toString());
                        dict.add(PdfName.V, ref);
                    }
                }
                markObjectDirty(objNum);
            }
        }

        public Iterator getKidsIterator() {
            return (kids != null) ? kids.iterator() : null;
        }

        @Override
        public int writeTo(D2eByteArrayOutputStream out) throws IOException {
            byte[] data = toBytes(""+objNum+" "+objGen+" R");
            out.write(data);
            return data.length;
        }

        public void writeFdfField() throws IOException {
            if ((fieldFlags & FF_NOEXPORT) != 0) return; // Don't write "no export" fields
            if (!dict.hasKey(PdfName.T)) return; // Don't write anonymous wrappers
            m_d2eformatter.write(toBytes("<<")); 
            PdfName.T.writeTo(m_d2eformatter);
            dict.get(PdfName.T).writeTo(m_d2eformatter);
            if (dict.hasKey(PdfName.V)) {
                PdfName.V.writeTo(m_d2eformatter);
                dict.get(PdfName.V).writeTo(m_d2eformatter);
            } else if (!(kids != null || fieldType == FT_CHECKBOX))
                m_d2eformatter.write(toBytes("/V ()"));
            m_d2eformatter.write(PdfObject.NEWLINE);
            if (kids != null && fieldType != FT_RADIO && !dict.hasKey(PdfName.V)) {
                m_d2eformatter.write(toBytes("/Kids [\n"));
                for (int idx=0; idx < kids.size(); idx++)
                    ((AcroFormFieldRef)kids.elementAt(idx)).writeFdfField();
                m_d2eformatter.write(toBytes("]\n"));
            }
            m_d2eformatter.write(toBytes(">>\n"));
        }  

        public void writeXmlField() throws IOException {
            if ((fieldFlags & FF_NOEXPORT) != 0) return; // Don't write "no export" fields
            if (!dict.hasKey(PdfName.T)) return; // Don't write anonymous wrappers
            m_d2eformatter.write(toBytes("<field name=\"")); 
            m_d2eformatter.write(toBytes(escapeXml(dict.get(PdfName.T).toString())));
            m_d2eformatter.write(toBytes("\">"));
            if (dict.hasKey(PdfName.V)) {
                m_d2eformatter.write(toBytes("<value>"));
                m_d2eformatter.write(toBytes(escapeXml(dict.get(PdfName.V).toString())));
                m_d2eformatter.write(toBytes("</value>"));
            } else if (!(kids != null || fieldType == FT_CHECKBOX))
                m_d2eformatter.write(toBytes("<value/>"));
            if (kids != null && fieldType != FT_RADIO && !dict.hasKey(PdfName.V)) {
                for (int idx=0; idx < kids.size(); idx++)
                    ((AcroFormFieldRef)kids.elementAt(idx)).writeXmlField();
            }
            m_d2eformatter.write(toBytes("</field>\n"));
        }

        public void releaseKids() {
            if (kids != null) {
                for (int idx=0; idx < kids.size(); idx++)
                    ((AcroFormFieldRef)kids.elementAt(idx)).releaseKids();
                kids.clear();
                kids = null;
                deleteObject(new IndirectReference(objNum, objGen));
            }
            dict = null;
        }

        public int getPageNumber() throws IOException, PdfParseException {
            if (pageSequence == 0) {
                IndirectReference ref = (IndirectReference)dict.get(PdfName.P);
                if (ref != null)
                    pageSequence = getPageSequenceNumber(ref.getNumber());
            }
            return pageSequence;
        }

        @Override
        public PdfObject duplicate() {
            return new IndirectReference(objNum, objGen);
        }
    }

    class OffsetEntry {
        public long offset;
        public HashMap entries = null;

        public OffsetEntry() {
            entries = new HashMap<>();
        }
    }

    /**
     * Does runtime flattening of a page
     * @param pageDict the page dictionary to flatten
     * @param flags: if flag & 1 then any non-form field annot will not be flattened.
     * @exception PdfParseException
     */
    public void flattenPage(PdfDictionary pageDict, int flags)
            throws IOException, PdfParseException {
        if (!pageDict.hasKey(PdfName.ANNOTS))
            return;
        // This must run before m_acroform is read below.
        analyzeFormStructure();

        PdfDictionary acroformdr = null;
        if (m_acroform != null && m_acroform.hasKey(PdfName.DR))
            acroformdr = (PdfDictionary) getObjectData(m_acroform.get(PdfName.DR));

        PdfArray contentList = null;
        PdfDictionary buttonFields = null;

        PdfArray annotlist = (PdfArray) getObjectData(pageDict.get(PdfName.ANNOTS));
        if (annotlist == null) //no annotation found in this page, exit.
            return;

        PdfDictionary resource = getResourceDictionary(pageDict);
        // Merging the AcroForm default resources lets appearance streams that rely on them resolve
        // once they become page content.
        if (acroformdr != null)// merge extra acroform DR...
            mergeResources(acroformdr, resource);
        // The page's resource object is changed by the merges, so it is marked for rewriting.
        if (pageDict.get(PdfName.RESOURCES) instanceof IndirectReference)
            markObjectDirty((IndirectReference) pageDict.get(PdfName.RESOURCES));

        PdfDictionary xobjectsdr = new PdfDictionary();
        PdfDictionary xobjects = new PdfDictionary();
        xobjectsdr.add(PdfName.XOBJECT, xobjects);

        PdfObject content = pageDict.get(PdfName.CONTENTS);
        // Contents is normalised into a direct array so the new stream can be appended at the end.
        // A referenced array is inlined and its object deleted. A single referenced stream is
        // wrapped in a new array.
        if (content instanceof IndirectReference) {
            PdfObject indirect = getObjectData(content);
            if (indirect instanceof PdfArray) {
                contentList = (PdfArray) indirect;
                deleteObject((IndirectReference) content);
            } else
                contentList = new PdfArray(content);
            pageDict.add(PdfName.CONTENTS, contentList);
        } else
            if (content instanceof PdfArray)
                contentList = (PdfArray) content;

        List annotations = annotlist.getList();

        PdfStream ncontent = new PdfStream();
        int pagenum = 0;

        for (int i = 0; i < annotations.size(); i++) {
            boolean flattenfields = true;

            IndirectReference annotIR = (IndirectReference) annotations.get(i);
            PdfObject annotation = getObjectData(annotIR);

            if (!(annotation instanceof PdfDictionary)) {
                annotation.writeTo(m_d2eformatter);
                m_d2eformatter.writeTo(System.out);
            }
            PdfDictionary annot = (PdfDictionary) annotation;

            // With bit 1 of flags set, only Widget annotations are flattened.
            if (!((PdfName) annot.get(PdfName.SUBTYPE)).equals(PdfName.WIDGET) && (flags & DF_FIELDS_ONLY) != 0) //not flattening any non form field.
                continue;

            // Only the first annotation's /P page object is marked dirty.
            if (pagenum == 0 && annot.hasKey(PdfName.P)) {
                pagenum = ((IndirectReference) annot.get(PdfName.P)).getNumber();
                markObjectDirty(pagenum);
            }

            // A widget under a parent field is removed from the parent's Kids. The break stops
            // after the first match. The field entry itself is dropped only once the parent has no
            // kids left.
            if (annot.hasKey(PdfName.PARENT)) { //field has ancestry
                flattenfields = false;
                markObjectDirty((IndirectReference) annot.get(PdfName.PARENT));
                PdfDictionary parent = (PdfDictionary) getObjectData(annot.get(PdfName.PARENT));
                PdfArray children = (PdfArray) getObjectData(parent.get(PdfName.KIDS));
                ListIterator li = children.getList().listIterator();
                while (li.hasNext()) {
                    PdfObject obj = (PdfObject) li.next();
                    if (obj instanceof IndirectReference) {
                        if (annotIR.equals(obj))
                            li.remove();
                        else
                            continue;
                    } else
                        if ((obj instanceof AcroFormFieldRef) &&
                                ((AcroFormFieldRef) obj).matchesReference(annotIR))
                            li.remove();
                        else
                            continue;
                    break;
                }
                if (children.getList().size() == 0)
                    flattenfields = true; //all annotation is flattened, remove the form field as well.
            }

//          compile name of this field.
            String fieldname = null;
            StringBuffer longName = new StringBuffer();

            if (annot.hasKey(PdfName.T))
                fieldname = new String(((PdfString) annot.get(PdfName.T)).getBytes());

            PdfDictionary currObj = annot;
            // Builds the full dotted name from the Parent chain, so parent "addr" with kid "city"
            // gives "addr.city". Every ancestor must carry a T string.
            while (currObj.hasKey(PdfName.PARENT)) { // prepend
                currObj = (PdfDictionary) getObjectData(currObj.get(PdfName.PARENT));
                if (longName.length() > 0)
                    longName.insert(0, '.');
                longName.insert(0, new String(((PdfString) currObj.get(PdfName.T)).getBytes()));
            }
            if (fieldname != null && fieldname.length() > 0) { //append 
                if (longName.length() > 0)
                    longName.append('.');
                fieldname = fixName(fieldname);
                longName.append(fieldname);
            }

            // Removing the name here makes a later setFormFieldValue call for this field return
            // without doing anything.
            if (flattenfields && longName.length() > 0)
                m_fields.remove(longName.toString());

            //erase this annotation
            deleteObject(annotIR);

            PdfArray vrect = (PdfArray) getObjectData(annot.get(PdfName.RECT));

            if (!annot.hasKey(PdfName.AP))
                continue;
            PdfObject ap = annot.get(PdfName.AP);

            if (ap instanceof IndirectReference) {
                deleteObject((IndirectReference) ap);
                ap = getObjectData(ap);
            }
            // The appearance state comes from V, falling back to AS.
            PdfObject state = annot.get(PdfName.V);
            if (state == null) //try AS
                state = annot.get(PdfName.AS);

            IndirectReference smode = null;

            if (((PdfDictionary) ap).hasKey(PdfName.N)) {
                PdfObject modes = ((PdfDictionary) ap).get(PdfName.N);
                if (state instanceof PdfName) {
                    if (modes instanceof IndirectReference) {
                        PdfObject modesData = getObjectData(modes);
                        deleteObject((IndirectReference) modes);
                        modes = modesData;
                    }
                    // A name state selects one entry of the N state dictionary. The other states'
                    // streams are deleted. If the state has no entry, every stream is deleted and
                    // smode stays null, so nothing is drawn.
                    if (((PdfDictionary) modes).hasKey((PdfName) state)) {
                        Enumeration keys = ((PdfDictionary) modes).keys();
                        while (keys.hasMoreElements()) {
                            PdfName modename = (PdfName) keys.nextElement();
                            if (!modename.equals(state))
                                deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                        }
                        smode = (IndirectReference) ((PdfDictionary) modes).get((PdfName) state);
                    } else {
                        Enumeration keys = ((PdfDictionary) modes).keys();
                        while (keys.hasMoreElements()) {
                            PdfName modename = (PdfName) keys.nextElement();
                            deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                        }
                    }
                } else
                    if (state == null) {
                        if (modes instanceof IndirectReference) {
                            //there is no state opt for sm
                            //try to find out if it's a Tx, in this case, the box will always be rendered
                            //if it's not Tx, it will be deleted entirely

                            PdfDictionary curr = annot;
                            PdfObject fld = curr.get(PdfName.FT);
                            while (fld == null && curr.hasKey(PdfName.PARENT)) {
                                curr = (PdfDictionary) getObjectData(curr.get(PdfName.PARENT));
                                fld = curr.get(PdfName.FT);
                            }
                            // With no state, a single normal appearance is kept only when the
                            // field type, inherited through Parent if needed, is Tx; otherwise the
                            // stream is deleted and nothing is drawn for this widget.
                            if (fld == null || !fld.toString().equals("Tx")) {
                                PdfObject modesData = getObjectData(modes);
                                deleteObject((IndirectReference) modes);
                                modes = modesData;
                                modes = null;
                            } else
                                smode = (IndirectReference) modes;
                        }
                    } else
                        smode = (IndirectReference) modes;

                if (smode != null) {
                    // A widget with no usable T is named after its appearance object, so object 57
                    // gives fixName("App57-").
                    if (fieldname == null || fieldname.length() == 0)
                        fieldname = fixName("App" + smode.getNumber() + "-"); //special case of empty fieldname, possibly sub-annotation.
                    String xnm = "X+" + fieldname + getPageId();
                    xobjects.add(new PdfName(xnm), smode);

                    // Draws the kept appearance at the lower-left corner of Rect. For Rect [100
                    // 200 300 220] this emits "q 1 0 0 1 100 200 cm /X+... Do Q".
                    ncontent.append(ContentOperator.SAVE_STATE);
                    ncontent.append(PdfObject.toBytes("1 0 0 1 "));
                    ncontent.append(vrect.get(0));
                    ncontent.append(PdfObject.SPACE);
                    ncontent.append(vrect.get(1));
                    ncontent.append(ContentOperator.CONCAT_MATRIX);
                    ncontent.append(new PdfName(xnm));
                    ncontent.append(ContentOperator.DO_XOBJECT);
                    ncontent.append(ContentOperator.RESTORE_STATE);
                    // The stream dictionary gets Type, Subtype and FormType so it can be painted
                    // with Do as a form XObject.
                    PdfDictionary xobj = ((PdfStream) getObjectData(smode)).getDictionary();
                    xobj.add(PdfName.FORMTYPE, new PdfInteger(1));
                    xobj.add(PdfName.TYPE, PdfName.XOBJECT);
                    xobj.add(PdfName.SUBTYPE, PdfName.FORM);
                }
            }
            // Down and rollover appearances are never drawn once the page is flattened. With a
            // name or no state, their per-state streams are deleted. Otherwise only the referenced
            // object is deleted.
            if (((PdfDictionary) ap).hasKey(PdfName.D)) {
                PdfObject modes = ((PdfDictionary) ap).get(PdfName.D);
                if (state instanceof PdfName || state == null) {
                    if (modes instanceof IndirectReference) {
                        PdfObject modesData = getObjectData(modes);
                        deleteObject((IndirectReference) modes);
                        modes = modesData;
                    }
                    Enumeration keys = ((PdfDictionary) modes).keys();
                    while (keys.hasMoreElements()) {
                        PdfName modename = (PdfName) keys.nextElement();
                        deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                    }
                } else
                    if (modes instanceof IndirectReference)
                        deleteObject((IndirectReference) modes);
            }
            if (((PdfDictionary) ap).hasKey(PdfName.R)) {
                PdfObject modes = ((PdfDictionary) ap).get(PdfName.R);
                if (state instanceof PdfName || state == null) {
                    if (modes instanceof IndirectReference) {
                        PdfObject modesData = getObjectData(modes);
                        deleteObject((IndirectReference) modes);
                        modes = modesData;
                    }
                    Enumeration keys = ((PdfDictionary) modes).keys();
                    while (keys.hasMoreElements()) {
                        PdfName modename = (PdfName) keys.nextElement();
                        deleteObject((IndirectReference) ((PdfDictionary) modes).get(modename));
                    }
                } else
                    if (modes instanceof IndirectReference)
                        deleteObject((IndirectReference) modes);
            }
        }
        // annotations is not shortened by the loop, so this holds only for an Annots array that
        // was empty from the start.
        if (annotations.size() == 0) {
            if (pageDict.get(PdfName.ANNOTS) instanceof IndirectReference)
                deleteObject((IndirectReference) pageDict.get(PdfName.ANNOTS));
            else
                pageDict.removeKey(PdfName.ANNOTS);
        }
        // A new content stream is added only when at least one appearance was placed on the page.
        // A page without Contents gets a new array.
        if (xobjects.size() > 0) {//present some new content
            if (contentList == null) {
                pageDict.add(PdfName.CONTENTS, contentList = new PdfArray());
            }
            contentList.add(getReusedObjectEntry(ncontent).toReference());
            mergeResources(xobjectsdr, resource);
        }
        pageDict.removeKey(PdfName.ANNOTS);
    }

    public void flattenPage(int pageNumber, int flags) throws IOException, PdfParseException {
        // The page count is computed on first use.
        if (m_pageCount == 0)
            getPageCount();
        if (pageNumber >= 0 && pageNumber <= m_pageCount)
            flattenPage(getNthPageObject(pageNumber), flags);
    }

    /**
     * Set the value of form field. The field name is splited by dot('.') char.
     * @param fieldName name of the form field
     * @param value value to be set to field.
     * @param flags addtional flags setting for this form field. 0 if no flags needed.
     *        Flags : 0x80 -- parameter replacement, e.g. {PageNum} and {TotalPage} in a String value
     * @throws IOException
     * @throws PdfParseException
     */
    public void setFormFieldValue(String fieldName, Object value, int flags) throws IOException, PdfParseException {
        AcroFormFieldRef field = (AcroFormFieldRef) m_fields.get(fieldName);
        // Unknown field names are ignored.
        if (field == null)
            return;
        // These two are refreshed on every call, so {PageNum} always reflects the page of the
        // field being set.
        m_params.put("{PageNum}", String.valueOf(field.getPageNumber()));
        m_params.put("{TotalPage}", String.valueOf(getPageCount()));
        if ((flags & DF_REPLACE_PARMS) != 0 && (value instanceof String)) {
            REMatch[] ma = m_paramPat.getAllMatches((String) value);
            if (ma.length > 0) {
                // Replaces each {param} with its value. "Page {PageNum} of {TotalPage}" on page 2
                // of 5 becomes "Page 2 of 5". Placeholders not in m_params are dropped.
                String modValue = ((String) value).substring(0, ma[0].getStartIndex());
                String param = ma[0].toString();
                if (m_params.containsKey(param))
                    modValue += m_params.get(param);
                for (int i = 1; i < ma.length; i++) {
                    modValue += ((String) value).substring(ma[i - 1].getEndIndex(), ma[i].getStartIndex());
                    param = ma[i].toString();
                    if (m_params.containsKey(param))
                        modValue += m_params.get(param);
                }
                modValue += ((String) value).substring(ma[ma.length - 1].getEndIndex());
                value = modValue;
            }
        }
        field.setValue(value, this, flags);
    }

    /**
     * Returns the names of form fields matching the pattern. A trailing '#' matches digits and dots match
     * literally. A page number of 0 searches all pages.
     */
    public List getFormFieldsLike(String pattern, int pageNumber) throws IOException, PdfParseException {
        StringBuffer sb = new StringBuffer(pattern);
        // The pattern must not be empty. A trailing '#' becomes "\d+" before the dots are escaped,
        // so "row.#" becomes "row\.\d+".
        if (sb.charAt(sb.length() - 1) == '#') {
            sb.setLength(sb.length() - 1);
            sb.append("\\d+");
        }
        int i = 0;
        while ((i = sb.toString().indexOf(".", i)) >= 0) {
            sb.insert(i, '\\');
            i += 2; // skip the inserted backslash and the dot
        }
        String pat = sb.toString();
        java.util.ArrayList sbl = new java.util.ArrayList();
        try {
            RE p = new RE(pat);
            List fl = pageNumber == 0 ? getFormFields() : getFormFieldsOnPage(pageNumber);
            ListIterator li = fl.listIterator();
            while (li.hasNext()) {
                String fname = (String) li.next();
                if (p.isMatch(fname))
                    sbl.add(fname);
            }
        } catch (REException rex) {}
        return sbl;
    }

    /**
     * Set the value of form fields using a predefined HashMap which mapped fieldnames to their values
     * @param fields a map of String -> Object pairs, the same format for the single-field setFormFieldValue method call
     * @param flags the same flags as for the single-field setFormFieldValue method call
     * @throws IOException
     * @throws PdfParseException
     */
    public void setFormFieldValue(Map fields, int flags) throws IOException, PdfParseException {
        Iterator itr = fields.keySet().iterator();
        while (itr.hasNext()) {
            String fname = (String) itr.next();
            setFormFieldValue(fname, fields.get(fname), flags);
        }
    }

    /**
     * Dump form data to a fdf file.
     * @param originalFileName if not null, written as the /F entry
     * @param os a stream to write contents of this fdf file
     * @throws PdfParseException
     * @throws IOException
     */
    public void exportFormData(String originalFileName, OutputStream os) throws PdfParseException, IOException {
        analyzeFormStructure();
        if (m_acroform == null)
            return;
        // The formatter buffer is shared, so it is cleared before and after each export.
        m_d2eformatter.reset();
        m_d2eformatter.write(FDF_HEADER);

        PdfObject froot = m_acroform.get(PdfName.FIELDS);
        PdfArray fa = null;
        if (froot instanceof IndirectReference)
            fa = (PdfArray) getObjectData(froot);
        else
            fa = (PdfArray) froot;

        for (int i = 0; i < fa.getSize(); i++) {
            // Each Fields entry must be an AcroFormFieldRef.
            AcroFormFieldRef ff = (AcroFormFieldRef) fa.get(i);
            ff.writeFdfField();
        }

        m_d2eformatter.write(FDF_INSERT);
        if (originalFileName != null) {
            m_d2eformatter.write(PdfObject.toBytes("\n/F"));
            (new PdfString(originalFileName)).writeTo(m_d2eformatter);
        }

        // /ID is copied from the newest trailer, which is the top of the stack.
        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        if (trailer.hasKey(PdfName.ID)) {
            m_d2eformatter.write(PdfObject.toBytes("\n/ID"));
            ((PdfArray) trailer.get(PdfName.ID)).writeTo(m_d2eformatter);
        }

        m_d2eformatter.write(FDF_TRAILER);
        m_d2eformatter.flush();
        m_d2eformatter.writeTo(os);
        m_d2eformatter.reset();
        os.flush();
    }

    /** escapes text for use in an XML attribute or element */
    static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public void exportFormDataAsXml(String originalFileName, OutputStream os) throws PdfParseException, IOException {
        analyzeFormStructure();
        if (m_acroform == null)
            return;
        m_d2eformatter.reset();
        m_d2eformatter.write(XFDF_HEADER);
        PdfObject froot = m_acroform.get(PdfName.FIELDS);
        PdfArray fa = null;
        if (froot instanceof IndirectReference)
            fa = (PdfArray) getObjectData(froot);
        else
            fa = (PdfArray) froot;

        for (int i = 0; i < fa.getSize(); i++) {
            AcroFormFieldRef ff = (AcroFormFieldRef) fa.get(i);
            ff.writeXmlField();
        }
        m_d2eformatter.write(XFDF_INSERT);

        if (originalFileName != null) {
            m_d2eformatter.write(PdfObject.toBytes("<f href=\"" + escapeXml(originalFileName) + "\"/>\n"));
        }

        m_d2eformatter.write(XFDF_TRAILER);
        m_d2eformatter.flush();
        m_d2eformatter.writeTo(os);
        m_d2eformatter.reset();
        os.flush();
    }

    public void setDocumentInfo(PdfName infoName, String value) throws IOException, PdfParseException {
        PdfDictionary idict = null;
        // The Info dictionary of the newest trailer is used. A new one is registered as an object
        // when the trailer has none.
        PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
        if (trailer.hasKey(PdfName.INFO))
            idict = (PdfDictionary) getObjectData(trailer.get(PdfName.INFO));
        else {
            idict = new PdfDictionary();
            trailer.add(PdfName.INFO, getReusedObjectEntry(idict).toReference());
        }
        idict.add(infoName, new PdfString(value));
    }

    private final void buildNew() {
        m_catalog = new PdfDictionary();
        m_catalog.add(PdfName.TYPE, PdfName.CATALOG);
        // Sets up an empty document: catalog, Info and a Pages root with no kids and Count 0, all
        // as new objects.
        PdfDictionary trailer = new PdfDictionary();
        IndirectReference infoIR = getReusedObjectEntry(new PdfDictionary()).toReference();
        markObjectDeterred(infoIR.getNumber());
        trailer.add(PdfName.INFO, infoIR);

        IndirectReference catalogIR = getReusedObjectEntry(m_catalog).toReference();
        markObjectDeterred(catalogIR.getNumber());
        trailer.add(PdfName.ROOT, catalogIR);
        m_trailers.push(trailer);
        PdfDictionary pages = new PdfDictionary();
        pages.add(PdfName.KIDS, new PdfArray());
        pages.add(PdfName.TYPE, PdfName.PAGES);
        pages.add(PdfName.COUNT, new PdfInteger(0));
        IndirectReference pagesIR = getReusedObjectEntry(pages).toReference();
        markObjectDeterred(pagesIR.getNumber());
        m_catalog.add(PdfName.PAGES, pagesIR);
    }

    public IndirectReference appendPage(PdfFileReader donor, int pageNum) throws IOException, PdfParseException {
        return appendPage(clonePageFrom(donor, pageNum, null));
    }

    public IndirectReference appendPage(PdfDictionary page) throws IOException, PdfParseException {
        getPageCount(); // counted before the page adds to it, so the increment below keeps it in step
        // append new page to catalog/Pages/Kids OR .../Kids if there exists a 'Kids" var under catalog/Pages/Kids.../Kids
        // we bubble down through the last kids till a page entry is found.
        IndirectReference pp = (IndirectReference) m_catalog.get(PdfName.PAGES);
        PdfDictionary pts = (PdfDictionary) getObjectData(pp);
        PdfDictionary kidsParent = null;
        List kids = null;
        PdfArray pKids = (PdfArray) getObjectData(pts.get(PdfName.KIDS));
        if (pKids.getSize() > 0) {
            IndirectReference flast = (IndirectReference) pKids.get(pKids.getSize() - 1);
            kidsParent = (PdfDictionary) getObjectData(flast);
            // Descends through the last kid of each Pages node and increments Count on every node
            // passed. With root Count 10 whose last kid is a Pages node with Count 4, the two
            // become 11 and 5.
            while (kidsParent.hasKey(PdfName.KIDS)) {
                markObjectDirty(pp); // mark the kids dir as modified also.
                pts.add(PdfName.COUNT, new PdfInteger(((PdfInteger) pts.get(PdfName.COUNT)).getValue() + 1));
                pts = kidsParent;
                pp = flast;
                pKids = (PdfArray) getObjectData(pts.get(PdfName.KIDS));
                // A nested Pages node with empty Kids receives the new page directly.
                if (pKids.getSize() == 0) {
                    kidsParent = null;
                    break;
                }
                flast = (IndirectReference) pKids.get(pKids.getSize() - 1);
                kidsParent = (PdfDictionary) getObjectData(flast);
            }
        }
        if (pts.get(PdfName.KIDS) instanceof IndirectReference)
            markObjectDirty((IndirectReference) pts.get(PdfName.KIDS));//also mark the new parent dir, if a new dir is added
        else {
            if (kidsParent != null)
                markObjectDirty((IndirectReference) kidsParent.get(PdfName.PARENT));
        }
        IndirectReference pnIR = getReusedObjectEntry(page).toReference();
        pKids.add(pnIR);
        fixLinkage(pnIR, page);
        pts.add(PdfName.COUNT, new PdfInteger(((PdfInteger) pts.get(PdfName.COUNT)).getValue() + 1));
        // The page's Parent is the node whose Kids received it, tracked in pp during the descent.
        page.add(PdfName.PARENT, pp);

        m_pageCount++;
        return pnIR;
    }

    public void setCurrentLanguage(int lang) {
        // Keeps the language index below 5 in magnitude, so 7 becomes 2.
        m_lang = lang % 5;
    }

    public int getPageSequenceNumber(int pageRef) throws IOException, PdfParseException {
        PdfDictionary pnode = (PdfDictionary) getObjectData(pageRef);
        // Returns a 1-based position. At each level, earlier siblings add their Count if they are
        // Pages nodes, or 1 if they are pages. Root Kids [pageA, node Count 3, pageB] gives pageB
        // position 5.
        int sum = 1;
        int childNumber = pageRef;
        while (pnode.hasKey(PdfName.PARENT)) {
            PdfDictionary parent = (PdfDictionary) getObjectData(pnode.get(PdfName.PARENT));
            int count = ((PdfInteger) parent.get(PdfName.COUNT)).getValue();
            PdfArray siblings = (PdfArray) getObjectData(parent.get(PdfName.KIDS));
            int size = siblings.getSize();
            for (int i = 0; i < size; i++) {
                IndirectReference ir = (IndirectReference) siblings.get(i);
                if (ir.getNumber() == childNumber)
                    break;
                PdfDictionary sibling = (PdfDictionary) getObjectData(ir);
                if (((PdfName) sibling.get(PdfName.TYPE)).equals(PdfName.PAGES))
                    sum += ((PdfInteger) sibling.get(PdfName.COUNT)).getValue();
                else
                    sum++;
            }
            // Continues the search one level up, this time looking for the parent node's object
            // number.
            childNumber = ((IndirectReference) pnode.get(PdfName.PARENT)).getNumber();
            pnode = parent;
        }
        return sum;
    }

  class ByteSlice
  {
    private int offset = 0;
    private int length = 0;
    private byte[] data;

    public ByteSlice(byte[] source, int start, int len, boolean readline)
    {
      reset(source, start, len, readline);
    }

    public void reset(byte[] source, int start, int len, boolean readline)
    {
      int p;

      data = source;
      offset = start;
      // The length is clipped to the bytes left after start. For example, a 100-byte source with
      // start 90 and len 20 gives length 10.
      length = Math.min(source.length - start, len);

      if (readline)
      {
        for (p = 0;
             p < length && source[offset + p] != '\n' && source[offset + p] != '\r';
             p++);

        // This steps over the first CR or LF so it counts in the length. The next loop swallows
        // further CR and LF bytes, so CRLF or blank lines add to the same slice.
        if (p < length) p++;

        while (p < length && (source[offset + p] == '\n' || source[offset + p] == '\r'))
          p++;

        length = p;
      }
    }

    public char charAt(int index)
    {
      // Reading past the end of the backing array returns char 0 instead of throwing. The check is
      // made against the array, not the slice length.
      if (offset + index >= data.length) return (char) 0;
      byte target = data[offset + index];
      // Java bytes are signed, so adding 256 maps -1 to 255 and gives chars from 0 to 255.
      return (char) (target < 0 ? target + 256 : target);
    }

    public int getLength()
    {
      return length;
    }

    public String toString()
    {
      // The String is built with the platform default charset.
      return new String(data, offset, length);
    }
  }

  /**
   * CacheCleanupTask performs garbage cleanup. It is designed to be called whenever the
   * <code>PdfFileReader</code> discovers that memory cleanup should be performed. This
   * happens periodically as the number of "hits" against the reader exceeds a set
   * threshhold. The goal of this timer task is to free up memory by removing references to
   * object cloning results from xref entries which are candidates for removal. The
   * right candidate list is determined by those xrefs that have maintained their reference
   * count below a level of 4 ("light on access") and which have been marked as not "dirty".
   */
  class CacheCleanupTask extends TimerTask
  {
    // remove references when reaching this number of hits
    private int threshold = 2000;

    /**
     * Constructor
     * @param hits the threshhold to garbage cleanup whenever the reader's hits exceed this
     * level
     */
    public CacheCleanupTask(int hits)
    {
      super();
      threshold = hits;
    }

    /**
     * When the times go off we should look for the current number of hits that are stored
     * in the <code>PdfFileReader</code> object. If this number exceeds our threshold,
     * we start looking for memory gobbling xref entries and clean them up. Each cleanup
     * adjusts the number of hits making that expensive cleanup is only done as often as
     * one would expect.
     */
    public void run()
    {
      // occasionally make sure we're not getting too big... if we find that
      // too many hits have been made, we will scan through looking for xrefs
      // that don't cause this reader too much trouble
      if (m_objAccessCount > threshold)
      {
        XrefEntry thisObj;
        int hits = 0;

        // go through the list and free up unneeded clones
        synchronized (m_xmapping)
        {
          // iterate our references and nullify cached object if it meets the
          // necessary criteria
          Iterator refs = m_xmapping.keySet().iterator();
          // The scan runs while holding the m_xmapping lock. An entry is released only if freeFlag
          // is set, it is not dirty and it has at most 4 references. Dirty entries always keep
          // their cached object.
          while (refs.hasNext())
          {
            // see if we've fallen below minimum XREF value
            thisObj = (XrefEntry) m_xmapping.get(refs.next());

            // got one... perform actions necessary to save cloning ability, but still
            // save our freeFlag and clean up the size of the xref
            // ...we will not dispose XREFs marked to be dirty
            if (thisObj != null && thisObj.freeFlag && !thisObj.dirty && thisObj.refCount <= 4)
            {
              // mark as unused
              thisObj.freeFlag = false;

              // drop the cached object
              thisObj.cachedObject = null;

              // increase our hit count...
              hits += thisObj.refCount;

              // nullify count
              thisObj.resetRefCount();
            }
          }
        }

        // finish off by adjusting the hits down and the threshold up properly
        synchronized (this)
        {
          // The counter update is synchronized on this task, not on the reader or on m_xmapping.
          m_objAccessCount -= hits;

          // The threshold grows by the remaining access count, so later cleanups come less often.
          // For example, with threshold 2000 and 2500 hits of which 300 are released, the count
          // drops to 2200 and the threshold rises to 4200.
          threshold += m_objAccessCount;
        }
      }
    }
  }

  /**
   * Keys removed from a cloned page before it is turned into a form XObject.
   */
  private static Vector m_skippedPageKeys;

  /**
   * Sets a parameter value by name.
   * @param name the name for which this parameter is to be returned/ retrieved
   * @param value the parameter value
   */
  public void setParamValue(String name,
                            String value)
  {
    // create parameter entry with this info
    m_params.put("{" + name + "}", value);
  }

  /**
   * This turns page pageNum of the given reader into a Form XObject stream for this document. The
   * page dictionary becomes the stream dictionary, and the decoded content streams are
   * concatenated as its data.
   */
  public PdfStream createXobjectFromPage(PdfFileReader reader,
                                         int pageNum)
      throws IOException, PdfParseException
  {
    // load the pdf
    PdfDictionary pageObj = reader.getNthPageObject(pageNum);
    PdfDictionary clonedPage = (PdfDictionary) cloneData(pageObj);

    // keep the parent separately
    PdfObject parent = reader.getObjectData(clonedPage.get(PdfName.PARENT));

    // eliminate all the no to be included keys
    for (Enumeration keys = m_skippedPageKeys.elements();
         keys.hasMoreElements(); )
    {
      // Every element of m_skippedPageKeys must be a PdfName, or this cast fails.
      clonedPage.removeKey((PdfName) keys.nextElement());
    }

    // clone into other document
    clonedPage.removeKey(PdfName.CONTENTS);
    clonedPage = (PdfDictionary) cloneDataFrom(reader, clonedPage);

    // create our resulting stream out of the dictionary
    PdfStream resultAppearance = new PdfStream(null, clonedPage, null);

    // determine the bounding box, if the page has none, use the parent's mediabox
    Object bbox = null;
    // Only the direct parent is consulted when the page has no MediaBox of its own.
    if (clonedPage.get(PdfName.MEDIABOX) == null)
    {
      // first check to see if the parent is a stream (this is rare but may happen)
      if (parent instanceof PdfStream)
        clonedPage.add(PdfName.BBOX, ((PdfStream) parent).getDictionary().
            get(PdfName.MEDIABOX));

        // ...or maybe a dictionary after all (more often)
      else if (parent instanceof PdfDictionary)
        clonedPage.add(PdfName.BBOX, ((PdfDictionary) parent).
            get(PdfName.MEDIABOX));

    }
      // ...if this page has it's own mediabox, use that
    else
      clonedPage.add(PdfName.BBOX, clonedPage.get(PdfName.MEDIABOX));

    // create the required dictionary keys
    clonedPage.add(PdfName.TYPE, PdfName.XOBJECT);
    clonedPage.add(PdfName.SUBTYPE, PdfName.FORM);
    // Type XObject, Subtype Form and FormType 1 mark the dictionary as a form XObject. The page's
    // MediaBox is then replaced by BBox.
    clonedPage.add(PdfName.FORMTYPE, new PdfInteger(1));

    // finally eliminate the mediabox, the new bbox is used with
    // the form xforMOBject
    clonedPage.removeKey(PdfName.MEDIABOX);

    // append the content stream
    PdfObject contentObjs = reader.getObjectData(pageObj.get(PdfName.CONTENTS));
    PdfArray contentArray;
    // Contents may be a single stream or an array of streams. A single stream is wrapped so the
    // loop handles both cases.
    if (contentObjs instanceof PdfArray)
      contentArray = (PdfArray) contentObjs;
    else
      contentArray = new PdfArray(contentObjs);

    // append each of the content streams
    for (int n = 0; n < contentArray.getSize(); n++)
    {
      PdfStream contentStream = (PdfStream) reader.getObjectData(contentArray.get(n));
      // Each stream is decoded before its bytes are appended, so all parts of the result share the
      // same unfiltered form.
      PdfParserUtilities.decodeFilters(contentStream);

      // The content streams are joined with no separator between them.
      resultAppearance.append(contentStream.getByteArray());
    }

    // return the results
    return resultAppearance;
  }

  // signature appearance generation
  private PdfStream m_signature = null;

  public PdfStream getSignatureAppearance()
  {
    return m_signature;
  }

  public void setSignatureAppearance(byte[] image,
                                     int mimetype)
      throws IOException, PdfParseException
  {
    // create the temporary pdffilereader
    ImagePdfWriter writer = new ImagePdfWriter();

    // setup the image
    writer.addImage(image, mimetype);

    // setup the signatur stream
    m_signature = createXobjectFromPage(writer.getReader(), 1);
  }

  public void setSignatureAppearance(String fileName,
                                     int mimetype)
      throws IOException, PdfParseException
  {
    // create the temporary pdffilereader
    ImagePdfWriter writer = new ImagePdfWriter();

    // setup the image
    writer.addImageFile(fileName, mimetype);

    // setup the signatur stream
    m_signature = createXobjectFromPage(writer.getReader(), 1);
  }

  // characteristics necessary to setup the user defined font support when
  // filling in a form field. Functions as a key to translate user defined
  // characters into the correct ones in this CMAP.
  private PdfName m_eudcFontName = null;
  private IndirectReference m_eudcFontRef = null;
  private CMapTable m_eudcCmapTable = null;

  /**
   * Fonts are taken from the given reader's pages, while the AcroForm that receives the font
   * belongs to this document. Without an AcroForm nothing changes.
   */
  public void setUserDefinedFont(PdfFileReader reader)
      throws IOException, PdfParseException
  {
    // if this is encrypted (not supported) or it hasn't got an acroform, it's not interesting
    if (reader.isEncrypted()) return;

    PdfDictionary acroForm = getAcroForm();
    if (acroForm == null) return;

    int pageCount = reader.getPageCount();
    PdfDictionary page;

    // used to prevent recursions for ever
    HashSet processed = new HashSet();
    boolean invalid;

    // iterate pages until we've found a page with fonts
    Iterator pages = reader.getPageIterator();
    while (pages.hasNext())
    {
      invalid = false;
      page = (PdfDictionary) reader.getObjectData(
          (IndirectReference) pages.next());

      // find a parent that contains a resources dictionary
      while (!page.hasKey(PdfName.RESOURCES))
      {
        // continue looking back for such a page
        if (page.hasKey(PdfName.PARENT))
        {
          // a page may not be it's own parent!!!
          IndirectReference parent =
              (IndirectReference) page.get(PdfName.PARENT);

          Integer i = new Integer(parent.getNumber());
          if (processed.contains(i))
          {
            invalid = true;
            break;
          }
          else
            page = (PdfDictionary) reader.getObjectData(parent);

          // mark this object as processed
          processed.add(i);
        }
        else
          break;
      }

      // continue fetching if the page was invalid
      if (invalid || !page.hasKey(PdfName.RESOURCES)) continue;

      // get the resources
      PdfObject resources = page.get(PdfName.RESOURCES);
      PdfDictionary resDict;
      if (resources instanceof IndirectReference)
      {
        Integer i = new Integer(((IndirectReference) resources).getNumber());
        if (processed.contains(i)) continue;

        // add to processed list
        processed.add(i);

        resDict = (PdfDictionary) reader.getObjectData(resources);
      }
      else resDict = (PdfDictionary) resources;

      // can we continue?
      if (!resDict.hasKey(PdfName.FONT)) continue;

      // get the fonts
      PdfObject fontsValue = resDict.get(PdfName.FONT);
      if (fontsValue instanceof IndirectReference)
      {
        Integer i = new Integer(((IndirectReference) fontsValue).getNumber());
        if (processed.contains(i)) continue;

        // add to processed list
        processed.add(i);
      }

      PdfDictionary fonts = (PdfDictionary) reader.getObjectData(fontsValue);

      // iterate trough each font to see if we find a type 0 font which contains ToUnicode
      Enumeration keys = fonts.keys();
      while (keys.hasMoreElements())
      {
        // get the font reference and determine if it has a corresponding object
        IndirectReference fontRef = (IndirectReference) fonts.get(
            (PdfName) keys.nextElement());

        // add to processed fonts
        Integer i = new Integer(fontRef.getNumber());
        if (processed.contains(i)) continue;

        // retain
        processed.add(i);

        PdfDictionary font = (PdfDictionary) reader.getObjectData(fontRef);

        // we're really looking for a Type0 font which support UNICODE
        PdfName type = (PdfName) font.get(PdfName.SUBTYPE);
        String basefont = ((PdfName) font.get(PdfName.BASEFONT)).getName();

        // Only a Type0 font qualifies, and it also needs a ToUnicode CMap, an embedded FontFile2
        // in the first descendant font's descriptor, and a CMap entry for U+E000.
        if (type.equals(PdfName.TYPE0))
        {
          // the font must contain a ToUnicode CMAP
          if (!font.hasKey(PdfName.TOUNICODE)) continue;

          // fetch the descentdant font and make sure we've got it's fontfile2 embedded
          PdfDictionary dfont = (PdfDictionary) reader.getObjectData(
              ((PdfArray) reader.getObjectData(font.get(PdfName.DESCENDANTFONTS)))
                  .get(0));

          PdfDictionary fDescr = (PdfDictionary) reader.getObjectData(
              dfont.get(PdfName.FONTDESCRIPTOR));
          if (!fDescr.hasKey(PdfName.FONTFILE2)) continue;

          // fetch the cmap and decode
          PdfStream cmap = (PdfStream) reader.getObjectData(font.get(PdfName.TOUNICODE));
          PdfParserUtilities.decodeFilters(cmap);

          // this is it! read in the CMAP and determine if it supports EUDC
          CMapTable cmapTable = CMapParser.parseBytes(cmap.getByteArray());

          // U+E000 is the first code point of the Unicode Private Use Area. A result of -1 means
          // the CMap does not map it, so the font is skipped.
          if (cmapTable.getCodepoint('\uE000') == -1) continue;

          // create a new font reference in the current PDF document
          PdfObject cfont = cloneDataFrom(reader, font);

          // The cloned font is stored in an xref entry of this document, so it can be referenced
          // from the AcroForm default resources.
          XrefEntry newFontRef = getReusedObjectEntry(cfont);

          // the resources dictionary must exclusively be available in this
          // pdf document as well, make sure we mark it dirty if we reference
          // some of its values!
          PdfObject catalogAcro = m_catalog.get(PdfName.ACROFORM);
          if (catalogAcro instanceof IndirectReference)
            markObjectDirty(((IndirectReference) catalogAcro).getNumber());

          // mark the defaultresources as dirty
          PdfObject acroRes = null;
          PdfDictionary acroResDict;
          if (acroForm.hasKey(PdfName.DR))
          {
            // mark the acroform's default resources dirty
            acroRes = acroForm.get(PdfName.DR);
            if (acroRes instanceof IndirectReference)
              markObjectDirty(((IndirectReference) acroRes).getNumber());

            acroResDict = (PdfDictionary) getObjectData(acroRes);
          }
          else
          {
            // create a new acroresdict
            acroResDict = new PdfDictionary();
            acroForm.add(PdfName.DR, acroResDict);
          }

          // finally fetch or create the actual fonts dictionary...
          PdfObject acroFont = null;
          PdfDictionary acroFontDict;
          if (acroResDict.hasKey(PdfName.FONT))
          {
            // get the fonts
            acroFont = acroResDict.get(PdfName.FONT);
            if (acroFont instanceof IndirectReference)
              markObjectDirty(((IndirectReference) acroFont).getNumber());

            acroFontDict = (PdfDictionary) getObjectData(acroFont);
          }
          else
          {
            // create a new acrofontdict and add it to the resources...
            acroFontDict = new PdfDictionary();
            acroResDict.add(PdfName.FONT, acroFontDict);
          }

          // ok, we can finally insert our EUDC encoding reference into the fonts dictionary
          // first create the key names we'd like to use
          m_eudcFontName = new PdfName(basefont + "-x");
          m_eudcFontRef = newFontRef.toReference();
          m_eudcCmapTable = cmapTable;

          // add our new font to the acroform resource fonts...
          acroFontDict.add(m_eudcFontName, m_eudcFontRef);

          // This leaves only the font loop of the current page. The page loop continues, so a
          // later qualifying page replaces these fields and adds another font entry.
          break;
        }
      }
    }
  }

  public PdfName getUserDefinedFont()
  {
    return m_eudcFontName;
  }

  public IndirectReference getUserDefinedFontReference()
  {
    return m_eudcFontRef;
  }

  public ArrayList translateUserDefinedValue(PdfName fontName,
                                             String value)
  {
    // no string = no result
    if (value == null || value.length() == 0) return null;

    ArrayList result = new ArrayList();

    if (m_eudcCmapTable == null)
    {
      // Without a CMap table, no user defined font was found, so the whole value becomes one
      // segment in the caller's font.
      result.add(new FieldText(fontName, value.toCharArray()));
      return result;
    }

    // the value we're interested in is represented by sequences
    // of font and string with following sequences delimited by
    // the character just before
    char[] chars = value.toCharArray();

    // if the first character is part of the private use area,
    // our first segment will use the user defined font reference
    // (i.e. boolean isEncoded will be set to true)
    boolean isEncoded = (chars[0] >= 0xE000 && chars[0] <= 0xF8FF);

    // special case, value is a single character
    if (chars.length == 1)
    {
      result.add(new FieldText(
          isEncoded ? m_eudcFontName : fontName, isEncoded ? new char[] {(char) m_eudcCmapTable.getCodepoint(chars[0])} : chars));

      return result;
    }
    else
    {
      int currentStart = 0;
      int i;
      char[] copyTo;

      // process array, look for look-forward encoding change
      for (i = 1; currentStart < chars.length;)
      {
        // find the correct next offset
        for (; i < chars.length; i++)
        {
          // conditional to determine if we've found the next start of a segment
          if ((isEncoded && chars[i] >= 0xE000 && chars[i] <= 0xF8FF) ||
              (!isEncoded && (chars[i] < 0xE000 || chars[i] > 0xF8FF)))
            continue;

          // prepare copy up to the next point
          copyTo = new char[i - currentStart];

          if (isEncoded)
          {
            for (int j = 0; j < copyTo.length; j++)
              copyTo[j] = (char) m_eudcCmapTable.getCodepoint(chars[j + currentStart]);
          }
          else
            System.arraycopy(chars, currentStart, copyTo, 0, copyTo.length);

          // ok, this wraps up a segment, add it to the result
          result.add(new FieldText(isEncoded ? m_eudcFontName : fontName, copyTo));

          // set our new start
          currentStart = i;

          // change encoding indicator
          isEncoded = !isEncoded;
        }

        // if we're still left with a bit unread, copy to end
        if (i == chars.length)
        {
          // copy what we've got, user defined characters translated as above
          copyTo = new char[i - currentStart];
          for (int j = 0; j < copyTo.length; j++)
            copyTo[j] = isEncoded ? (char) m_eudcCmapTable.getCodepoint(chars[j + currentStart]) : chars[j + currentStart];

          // add final segment and break out at once
          result.add(new FieldText(isEncoded ? m_eudcFontName : fontName, copyTo));

          break;
        }
      }
    }

    return result;
  }

  /**
   * Export an object as a transfer resource. The transfer resource aggregates
   * all the dependent objects needed to duplicate the object in another
   * <code>PdfFileReader</code> object. The supplied object is stored as the root
   * of a new transfer resource object, together with the objects it refers to.
   * @param obj the object whose dependent data is to be extracted
   * @param name the transfer resource name
   * @param originalName the original name this resource was saved under
   * @return Resource the stored PDF resource
   * @exception java.io.IOException thrown if the information could not be located or the
   * rip couldn't be completed for some reason
   * @exception PdfParseException thrown in case of miscellaneous errors
   */
  public PdfTransferResource exportTransferResource(PdfObject obj,
                                                    String name,
                                                    String originalName)
      throws IOException, PdfParseException
  {
    // the set of object numbers the object depends on
    HashSet requested = new HashSet();

    // collect all references
    traceReferences(requested, obj);

    // create the resources to save with the page
    PdfTransferResource resource = new PdfTransferResource(name);

    // register original name this resource was taken from
    resource.setSourceName(originalName);

    // convenience only: set the save object as the root object
    resource.storeData(PdfName.ROOT, obj);

    // copy all relevant objects to the objects to the saved resource
    for (Iterator i = requested.iterator(); i.hasNext(); )
    {
      Integer key = (Integer) i.next();
      // Each dependent object is stored under its object number as a name, for example object 12
      // under /12, next to the root object under /Root.
      resource.storeData(new PdfName(key.toString()), getObjectData(key.intValue()));
    }

    // ...return the resource reader
    return resource;
  }

  /**
   * Removes encryption from this pdf file reader (if it is encrypted).
   * @exception IOException thrown if the information could not be located or the
   * rip couldn't be completed for some reason
   * @exception PdfParseException thrown in case of miscellaneous errors
   */
  public void removeEncryption()
      throws IOException, PdfParseException
  {
    // if this pdf input isn't encrypted, leave right away
    if (!isEncrypted()) return;

    PdfDictionary trailer = (PdfDictionary) m_trailers.peek();
    // The newest trailer is on top of the stack. It must hold /Encrypt and an /ID array whose
    // first string is passed along with the encryption dictionary to read it.
    m_decryptDict = EncryptionDictionary.readEncryption(
        (PdfDictionary) getObjectData(trailer.get(PdfName.ENCRYPT)),
        ((PdfString) ((PdfArray) trailer.get(PdfName.ID)).get(0)).getBytes());
  }

  /**
   * Maintains translation dictionaries for what objects correspond to which names on
   * a form to form basis.
   */
  private ResourceNamer m_resourceHandler = null;

  /**
   * Adds a file to this file reader by starting out with the catalog, the page tree root,
   * and will recursively append it's childs to the lists of pages of the current builder.
   * @param fileName the file name of the new file to append
   * @param overlays optional overlays to apply to each page
   * @exception IOException thrown if the information could not be located or the
   * rip couldn't be completed for some reason
   * @exception PdfParseException thrown in case of miscellaneous errors
   */
  public void appendFile(String fileName,
                         OverlayProducerBase[] overlays)
      throws IOException, PdfParseException
  {
    // setup reader
    File inputFile = new File(fileName);

    PdfFileReader reader = new PdfFileReader(inputFile);

    // Only the base name is kept. Overlays see it as PdfInfo.m_fileName.
    reader.setFileName(inputFile.getName());

    // just forward to the real append
    appendFile(reader, overlays);
  }

  /**
   * Adds a file to this file reader by starting out with the catalog, the page tree root,
   * and will recursively append it's childs to the lists of pages of the current builder.
   * @param input the input stream from where to input the file to append
   * @param size the size of the input stream
   * @param overlays optional overlays to apply to each page
   * @exception IOException thrown if the information could not be located or the
   * rip couldn't be completed for some reason
   * @exception PdfParseException thrown in case of miscellaneous errors
   */
  public void appendFile(InputStream input,
                         int size,
                         OverlayProducerBase[] overlays)
      throws IOException, PdfParseException
  {
    // setup reader
    PdfFileReader reader = new PdfFileReader(input, size);

    // just forward to the real append
    appendFile(reader, overlays);
  }

  /**
   * Adds a file to this file reader by starting out with the catalog, the page tree root,
   * and will recursively append it's childs to the lists of pages of the current builder.
   * @param reader the reader containing the file to append
   * @param overlays optional overlays to apply to each page
   * @exception IOException thrown if the information could not be located or the
   * rip couldn't be completed for some reason
   * @exception PdfParseException thrown in case of miscellaneous errors
   */
  private final void appendFile(PdfFileReader reader,
                                OverlayProducerBase[] overlays)
      throws IOException, PdfParseException
  {
    // start the reader going
    reader.startReader();

    // get the pages of the source and destination pdfs
    IndirectReference pages = (IndirectReference)
        ((PdfDictionary) reader.getCatalog()).get(PdfName.PAGES);

    IndirectReference outPages = (IndirectReference)
        ((PdfDictionary) getCatalog()).get(PdfName.PAGES);

    PdfDictionary outPageRoot = (PdfDictionary) getObjectData(outPages);

    // get the kids of our page root, creating the array if there is none
    PdfArray kids;
    if (outPageRoot.hasKey(PdfName.KIDS))
    {
      PdfObject kidsValue = outPageRoot.get(PdfName.KIDS);
      if (kidsValue instanceof IndirectReference)
      {
        // An indirect Kids array is a separate object, so it is marked dirty on its own. An inline
        // array changes with the page root, and the page root is marked dirty further down.
        markObjectDirty(((IndirectReference) kidsValue).getNumber());
        kids = (PdfArray) getObjectData(kidsValue);
      }
      else
      {
        kids = (PdfArray) kidsValue;
      }
    }
    else
    {
      // create the kids array
      kids = new PdfArray();
      outPageRoot.add(PdfName.KIDS, kids);
    }

    // ...just get the pages PdfObject as a reference to the inputfile's page
    // root, then clone it's data into this builder object
    PdfObject clonedPages;
    // The result may be an IndirectReference or a direct dictionary. The block after the overlays
    // turns a direct result into a reference before it goes into Kids.
    clonedPages = cloneDataFrom(reader, pages);

    // apply the overlays to each of the appended pages
    if (overlays != null && overlays.length > 0)
    {
      // read in all the pages and find the resource entry for this object
      if (m_resourceHandler == null)
        m_resourceHandler = new ResourceNamer(this);

      // retrieve mapping from old page to the new pages
      Hashtable pageXref = getAssemblyMapping(reader);

      // The pages are mapped through getAssemblyMapping, which runs after cloneDataFrom. Overlays
      // are therefore written to the cloned output pages, never to the input reader's pages.
      Iterator inPages = reader.getPageIterator();
      IndirectReference inPage, outPage;
      int currpage = 0;
      int inputPageCount = reader.getPageCount();
      OverlayProducerBase thisOverlay;
      PageOverlayWriter thisWriter;

      while (inPages.hasNext())
      {
        outPage = (IndirectReference) pageXref.get(
            inPages.next());

        // register the page that this overlay should apply to
        thisWriter = new PageOverlayWriter(this, outPage.getNumber());

        // set resource mapping
        thisWriter.setResources(m_resourceHandler);

        // increment page number (we want this to start with one, not zero)
        currpage++;

        // apply all overlays to the current writer until either we've exhausted
        // or we found multi page overlay...
        int queued = 0;
        for (int i = 0; i < overlays.length; i++)
        {
          // shortcut to overlay
          thisOverlay = overlays[i];

          // Each overlay decides by the 1-based page number and the input page count whether it
          // applies. Overlays that don't apply are neither counted nor flushed.
          if (!thisOverlay.isApplicable(currpage, inputPageCount))
            continue;

          // see if we've got a special driver on our hands (usually a multipager)
          if (thisOverlay.hasPageBehavior())
          {
            // if anything has been cued, flush markup
            if (queued > 0)
              thisWriter.flushContent();
            else
              thisWriter.discardContent();

            // initialize the driver
            thisWriter = thisOverlay.processBehavior(thisWriter);

            // reset queue counter
            queued = 0;
          }

          // if this overlay implements the event listener, we let it handle stuff
          if (thisOverlay.hasEventListener())
          {
            // create the info
            PdfInfo info = new PdfInfo();

            // add current document info to it
            info.m_fileName = reader.getFileName();
            // Overlays that handle events receive positions in both numberings. m_pageCount still
            // holds the page count from before this file, because it is only updated after this
            // block. For example, 5 earlier pages, input page 2 and a 3-page input give output
            // page 7 of 8.
            info.m_currentInputPage = currpage;
            info.m_inputPageCount = inputPageCount;

            // let's assume for now that each input page corresponds to exactly one output page
            info.m_currentOutputPage = m_pageCount + currpage;
            info.m_outputPageCount = m_pageCount + inputPageCount;

            // set the current page
            thisOverlay.setPageHandler(thisWriter);

            // call the event listener
            if (thisOverlay.processEvent(info))
              queued++;
          }
          else
          {
            // add overlay to the current writer
            thisWriter.addOverlay(thisOverlay);

            // make sure we count this one in, so we do what we're supposed to
            // do if we have this page finished and the next needs to be cut off
            queued++;
          }
        }

        // if anything is still queued up, flush the markup now
        if (queued > 0)
          thisWriter.flushContent();
        else
          thisWriter.discardContent();
      }
    }

    // ...in case $PAGE objects where cloned as the action was very short, we
    // need to make sure we have a reference to place into the new page kids
    if (!(clonedPages instanceof IndirectReference))
    {
      // we were given a PdfDictionary, stick this into an unused xref, allowing
      // for cloning this page root later
      XrefEntry clonePages = getReusedObjectEntry(null);

      // just stick the data in place as an uncompressed object
      clonePages.cachedObject = clonedPages;

      // get a reference from this unused xref
      clonedPages = clonePages.toReference();
    }

    // mark the appended page tree deterred
    markObjectDeterred(((IndirectReference) clonedPages).getNumber());

    // add this page subtree to the target page tr ee
    kids.add(clonedPages);

    // now get the root's tree reference, so we can properly update the parental
    // reference for this new page tree
    PdfDictionary outRootDict = (PdfDictionary) getObjectData(clonedPages);
    // The appended subtree root gets the output page root as its Parent, so it joins the output
    // page tree.
    outRootDict.add(PdfName.PARENT, outPages);

    // finally, get the total number of pages as well, and add those to the
    // page root's /Count entry
    PdfInteger intCount = (PdfInteger) outRootDict.get(PdfName.COUNT);
    // Both Count entries must be direct PdfIntegers. An indirect or missing Count fails on the
    // cast or the getValue call.
    PdfInteger intOutCount = (PdfInteger) outPageRoot.get(PdfName.COUNT);

    // place updated count in the page root again
    m_pageCount = intCount.getValue() + intOutCount.getValue();

    // The new root Count is the sum of both trees. For example, 12 existing pages plus 4 appended
    // pages give 16.
    outPageRoot.add(PdfName.COUNT, new PdfInteger(m_pageCount));

    // check if we need to chunk the page tree
    // ...this root is for sure marked dirty, as it is about to change due to the missing
    // new kid!!! We chunk if the root has 10 or more kids!
    int size = kids.getSize();

    // Once the root holds 10 or more kids, they all move under one new intermediate Pages node and
    // the root keeps that node as its only kid. This bounds the root's Kids array across repeated
    // appends. For example, a 10th append leaves the root with /Kids [newNode], and newNode holds
    // the 10 subtrees.
    if (size >= 10)
    {
      // copy the kids array differently this time (put it into a new page root entry, then copy
      // that page to the old /Kids entry!
      PdfArray newKids = (PdfArray) cloneData(kids);

      PdfDictionary newPageRoot = new PdfDictionary();
      newPageRoot.add(PdfName.KIDS, newKids);
      newPageRoot.add(PdfName.TYPE, PdfName.PAGES);
      // The Count is cloned after the root's Count was updated above, so the new node carries the
      // full total and not the old one.
      newPageRoot.add(PdfName.COUNT, cloneData(outPageRoot.get(PdfName.COUNT)));
      newPageRoot.add(PdfName.PARENT, outPages);

      // save this as a new page root, then create a copy of it
      XrefEntry cloneRoot = getReusedObjectEntry(newPageRoot);
      cloneRoot.loaded = true;
      IndirectReference cloneRootRef = cloneRoot.toReference();

      // set the modified flags for all pages along the specified line
      IndirectReference currKid;
      // Every kid must be an IndirectReference, because the cast and the xref lookup below depend
      // on it. Each kid's Parent is redirected to the new node, and its entry is marked dirty so
      // the changed dictionary is written again.
      for (int i = 0; i < size; i++)
      {
        // reset parent of each kid to the new page root and set dirty/not loaded
        currKid = (IndirectReference) kids.get(i);
        ((PdfDictionary) getObjectData(currKid)).add(PdfName.PARENT, cloneRootRef);

        // redo dependent objects of our kids
        markObjectDirty(currKid.getNumber());
        ((XrefEntry) m_xmapping.get(
            new Integer(currKid.getNumber()))).loaded = false;
      }

      // at last replace kids with array consisting of this one new page root reference
      kids.clear();
      // The Kids array is emptied in place, so the root's existing array, inline or indirect,
      // keeps its identity and ends up with a single entry.
      kids.add(cloneRootRef);
    }

    // make the former root dirty as well
    markObjectDirty(outPages.getNumber());

    // merge the document-level structures of the appended file
    mergeBookmarksTree(reader);

    // The bookmarks, JavaScript, articles and attachments are merged only after the page tree has
    // been joined and counted, and before the source reader is disposed.
    mergeJavascripts(reader);

    mergeArticles(reader);

    mergeAttachments(reader);

    // kill everything;
    reader.dispose();
    // This clears only the local variable. The caller's reader was already released by dispose
    // above.
    reader = null;
  }

  /**
   * If progressive output has been requested, this outputstream is used to
   * chunk the PDF as yet untouched bit expensive objects to the output stream.
   */
  private OutputStream m_progressiveOut = null;

  /**
   * Helper allows for saving of previous object attributes while progressive
   * writing is performed.
   */
  class ObjectEntry
  {
    public long offset;
    /**
     * This holds the attributes saved for one object while it is written progressively.
     */
    public HashMap attributes = null;

    public ObjectEntry()
    {
      attributes = new HashMap();
    }
  }

  /**
   * Holds saved object attributes while progressive writing is taking place.
   */
  private ObjectEntry m_progressiveHelper = null;

  /**
   * Sets the name and path of the file to which this reader is writing out
   * the resulting PDF document.
   * @param fileName the name to which the PDF is writing
   * @exception IOException thrown if the information could not be located or the
   * rip couldn't be completed for some reason
   * @exception PdfParseException thrown in case of miscellaneous errors
   */
  public void writeProgressivelyTo(String fileName)
      throws IOException, PdfParseException
  {
    // create the output descriptor
    IoUtility outIO = new IoUtility();

    // Parameter and I/O errors are rethrown as IOException with their message only, and the
    // original exception is not kept as the cause.
    try
    {
      // create the filedef
      FileDef outDef = new FileDef(fileName);

      // create the filedeflist (OUCH)
      FileDefList targets = new FileDefList("");

      // add our file to the list
      targets.addEntry(outDef);

      // create the stream we need
      writeProgressivelyTo(outIO.createOutputStream(targets));
    }
    catch (ParmException e)
    {
      throw new IOException(e.getLocalizedMessage());
    }
    catch (SelverixIOException e)
    {
      throw new IOException(e.getDetails());
    }
  }

  private static Vector m_skippedAnnotKeys;
  private static Class[] m_fhandlers;

  public void writeProgressivelyTo(D2EOutputStream out) throws IOException, PdfParseException
  {
    writeProgressivelyTo((OutputStream) out);
  }

  public void writeProgressivelyTo(OutputStream out) throws IOException, PdfParseException
  {
    // Only one progressive stream may be active at a time. A second call throws until
    // writeProgressivelyFinish has run.
    if (m_progressiveOut == null)
    {
      m_progressiveOut = out;
      m_progressiveHelper = new ObjectEntry();
      out.write(PDF_HEADER);
      // Offsets start after the header bytes, so the first object's xref offset equals
      // PDF_HEADER.length.
      m_progressiveHelper.offset = PDF_HEADER.length;
    }
    else
    {
      throw new IOException("Progressive output stream is already defined.");
    }
  }

  public void writeProgressively() throws IOException, PdfParseException
  {
    if (m_progressiveOut == null)
    {
      throw new IOException("Progressive output stream not defined.");
    }
    Iterator keys = m_xmapping.keySet().iterator();
    while (keys.hasNext())
    {
      Integer key = (Integer) keys.next();
      if (m_xremoved.contains(key))
      {
        continue;
      }
      XrefEntry entry = (XrefEntry) m_xmapping.get(key);
      boolean available = true;
      if (entry.dirty)
      {
        available = entry.freeFlag;
      }
      // Only dirty entries with freeFlag set that are not marked loaded are written here. Entries
      // passed to markObjectDeterred stay in the map until writeProgressivelyFinish.
      if (entry.dirty && available && !entry.loaded)
      {
        m_d2eformatter.write(PdfObject.toBytes("" + entry.objectNumber + " " + entry.generation + " obj\n"));
        // The offset is recorded before the object bytes are counted, so it points at the "N G
        // obj" line. The xref table in writeProgressivelyFinish is built from these offsets.
        m_progressiveHelper.attributes.put(new Integer(entry.objectNumber), new Long(m_progressiveHelper.offset));
        entry.cachedObject.writeTo(m_d2eformatter);
        m_d2eformatter.write(PdfObject.toBytes("\nendobj\n"));

        m_d2eformatter.writeTo(m_progressiveOut);
        m_progressiveOut.flush();
        // The buffer holds only this object because it is reset after every write, so its size is
        // exactly how far the output advanced.
        m_progressiveHelper.offset += m_d2eformatter.size();
        m_d2eformatter.reset();
        // Removing through the key-set iterator drops the entry from m_xmapping, so
        // writeProgressivelyFinish does not write this object a second time.
        keys.remove();
      }
    }
  }

  public void writeProgressivelyFinish() throws IOException, PdfParseException
  {
    if (m_progressiveOut == null)
    {
      throw new IOException("Progressive output stream not defined.");
    }
    setDocumentInfo(PdfName.CREATOR, "PdfMerge tool from Sample Vendor Ltd.");

    //writing objects
    Iterator keys = m_xmapping.keySet().iterator();
    while (keys.hasNext())
    {
      XrefEntry entry = (XrefEntry) m_xmapping.get(keys.next());
      // Removed numbers are skipped, and so are entries with no cached object.
      if (!m_xremoved.contains(new Integer(entry.objectNumber)))
      {
        if (entry == null)
        {
          continue;
        }
        if (entry.cachedObject == null)
        {
          continue;
        }
        m_d2eformatter.write(PdfObject.toBytes("" + entry.objectNumber + " " + entry.generation + " obj\n"));
        m_progressiveHelper.attributes.put(new Integer(entry.objectNumber), new Long(m_progressiveHelper.offset));
        entry.cachedObject.writeTo(m_d2eformatter);
        m_d2eformatter.write(PdfObject.toBytes("\nendobj\n"));

        m_d2eformatter.writeTo(m_progressiveOut);
        m_progressiveOut.flush();
        m_progressiveHelper.offset += m_d2eformatter.size();
        m_d2eformatter.reset();
      }
    }
    // The xref table starts right after the last object, and this value is what startxref reports.
    long xrefOffset = m_progressiveHelper.offset;

    m_d2eformatter.write(PdfObject.toBytes("xref\n"));
    // The subsection covers numbers 0 to m_objectid-1. For example, with m_objectid 5 it reads "0
    // 5" and is followed by five entries.
    m_d2eformatter.write(PdfObject.toBytes("" + 0 + " " + m_objectid));
    m_d2eformatter.write(PdfObject.NEWLINE);
    m_d2eformatter.write(m_d2eformatter.writeLeftPaddedAsciiLong(0, 10, (byte) '0'));
    m_d2eformatter.write(PdfObject.toBytes(" 65535 f \n"));

    int i = 1;
    for (; i < m_objectid; i++)
    {
      // Numbers that were never written in this output get a free entry at offset 0, so the table
      // stays contiguous over 1..m_objectid-1.
      Long offset = (Long) m_progressiveHelper.attributes.get(new Integer(i));
      if (offset == null)
      {
        offset = new Long(0);
      }
      // Each entry is 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space, 'n' (or
      // 'f'), a space and a newline.
      m_d2eformatter.write(m_d2eformatter.writeLeftPaddedAsciiLong(offset.longValue(), 10, (byte) '0'));
      m_d2eformatter.write(' ');
      m_d2eformatter.write(m_d2eformatter.writeLeftPaddedAsciiLong(0, 5, (byte) '0'));
      m_d2eformatter.write(' ');
      m_d2eformatter.write(offset.longValue() == 0 ? 'f' : 'n');
      m_d2eformatter.write(' ');
      m_d2eformatter.write('\n');
    }

    PdfDictionary currTrailer = (PdfDictionary) m_trailers.peek();
    // After the loop i equals m_objectid, so /Size is one more than the highest object number. If
    // m_objectid is 1 or less, i stays 1.
    currTrailer.add(PdfName.SIZE, new PdfInteger(i));

    //writing trailer to the buffer
    m_d2eformatter.write(PdfObject.toBytes("trailer\n"));
    currTrailer.writeTo(m_d2eformatter);
    m_d2eformatter.write(PdfObject.toBytes("\nstartxref\n" + xrefOffset + "\n%%EOF\n"));
    m_d2eformatter.writeTo(m_progressiveOut);
    m_d2eformatter.reset();
    m_progressiveOut.flush();
    // Clearing the stream lets writeProgressivelyTo accept a new one. dispose runs last, after
    // everything is flushed and closed.
    m_progressiveOut.close();
    m_progressiveOut = null;
    m_progressiveHelper = null;
    this.dispose();
  }

  /**
   * Flags the object as loaded so writeProgressively leaves it out and only
   * writeProgressivelyFinish writes it. The number must already be in the xref map.
   */
  public void markObjectDeterred(int number)
  {
    ((XrefEntry) m_xmapping.get(new Integer(number))).loaded = true;
  }

  /**
   * An existing /Outlines value is expected to be an indirect reference. Otherwise a new root with
   * /Count 0 is added as a new object and linked from the catalog. In both cases the root is
   * deferred so children added later are part of the final write.
   */
  public OutlineChildAdder getBookmarkRoot()
  {
    PdfDictionary catalog = (PdfDictionary) getCatalog();
    if (catalog.hasKey(PdfName.OUTLINES))
    {
      IndirectReference root = (IndirectReference) catalog.get(PdfName.OUTLINES);
      markObjectDeterred(root.getNumber());
      return new OutlineChildAdder(this, root.getNumber());
    }
    else
    {
      PdfDictionary root = new PdfDictionary();
      root.add(PdfName.COUNT, new PdfInteger(0));
      XrefEntry entry = getReusedObjectEntry(root);
      catalog.add(PdfName.OUTLINES, entry.toReference());
      markObjectDeterred(entry.objectNumber);
      return new OutlineChildAdder(this, entry.objectNumber);
    }
  }

  public PdfDictionary createNewPage(int width, int height)
  {
    PdfDictionary newPage = new PdfDictionary();
    newPage.add(PdfName.TYPE, PdfName.PAGE);
    // The product is an int, so very large sizes can wrap. For example, 65536 × 65536 wraps to 0,
    // and no MediaBox is added.
    if (width * height != 0)
    { //width or height = 0 == dimensions are ignored
      PdfArray mediaBox = new PdfArray();
      mediaBox.add(PdfInteger.ZERO);
      mediaBox.add(PdfInteger.ZERO);
      mediaBox.add(new PdfInteger(width));
      mediaBox.add(new PdfInteger(height));
      newPage.add(PdfName.MEDIABOX, mediaBox);
    }
    newPage.add(PdfName.RESOURCES, new PdfDictionary());
    newPage.add(PdfName.CONTENTS, new PdfArray());
    return newPage;
  }

  public IndirectReference insertPageBefore(PdfDictionary child) throws IOException, PdfParseException
  {
    int width = 0;
    int height = 0;
    if (child.hasKey(PdfName.MEDIABOX))
    {
      PdfArray array = (PdfArray) getObjectData(child.get(PdfName.MEDIABOX));
      // The size is the box extent truncated to int. For example, [0 0 612.5 792] gives 612 × 792.
      // Only the child's own MediaBox is read, never an inherited one.
      width = (int) (((PdfNumber) array.get(2)).doubleValue() - ((PdfNumber) array.get(0)).doubleValue());
      height = (int) (((PdfNumber) array.get(3)).doubleValue() - ((PdfNumber) array.get(1)).doubleValue());
    }
    return insertPageBefore(child, createNewPage(width, height));
  }

  public IndirectReference insertPageAfter(PdfDictionary child) throws IOException, PdfParseException
  {
    int width = 0;
    int height = 0;
    if (child.hasKey(PdfName.MEDIABOX))
    {
      PdfArray array = (PdfArray) getObjectData(child.get(PdfName.MEDIABOX));
      width = (int) (((PdfNumber) array.get(2)).doubleValue() - ((PdfNumber) array.get(0)).doubleValue());
      height = (int) (((PdfNumber) array.get(3)).doubleValue() - ((PdfNumber) array.get(1)).doubleValue());
    }
    return insertPageAfter(child, createNewPage(width, height));
  }

  public IndirectReference insertPageBefore(PageOverlayWriter overlay) throws IOException, PdfParseException
  {
    return insertPageBefore(overlay.getDictionary());
  }

  public IndirectReference insertPageAfter(PageOverlayWriter overlay) throws IOException, PdfParseException
  {
    return insertPageAfter(overlay.getDictionary());
  }

  public void setFileName(String fileName)
  {
    this.m_fileName = fileName;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  /**
   * XFA packet name -> reference to the packet's stream.
   */
  private Hashtable xfaData = null;

  /**
   * The XFA array alternates packet name and stream reference, and each name's toString becomes
   * the key. When /XFA is missing or is not an array, the map stays empty.
   */
  public void buildXfaData() throws IOException, PdfParseException
  {
    xfaData = new Hashtable();
    if (!m_acroform.hasKey(PdfName.XFA))
    {
      return;
    }
    PdfObject xfaStream = getObjectData(m_acroform.get(PdfName.XFA));
    if (!(xfaStream instanceof PdfArray))
    {
      return;
    }
    PdfArray array = (PdfArray) xfaStream;
    int N = array.getSize();
    for (int n = 0; n < N; n += 2)
    {
      xfaData.put(array.get(n).toString(), array.get(n + 1));
    }
  }

  /**
   * Returns null when there is no XFA array or the packet name is unknown. The packet stream's
   * filters are decoded in place before its bytes are returned.
   */
  public byte[] getXfaDataPacket(String xfaPacketName) throws IOException, PdfParseException
  {
    if (!hasXfa())
    {
      return null;
    }
    if (!xfaData.containsKey(xfaPacketName))
    {
      return null;
    }
    IndirectReference ref = (IndirectReference) xfaData.get(xfaPacketName);
    PdfStream stream = (PdfStream) getObjectData(ref);
    PdfParserUtilities.decodeFilters(stream);
    return stream.getByteArray();
  }

  /**
   * Replaces the packet with a new stream holding the given bytes and marks it dirty and parsed,
   * so the new content is what gets written out.
   */
  public void setXfaDataPacket(String xfaPacketName, byte[] content) throws IOException, PdfParseException
  {
    if (!hasXfa())
    {
      throw new PdfParseException("File doesn't contain XFA.");
    }
    if (!xfaData.containsKey(xfaPacketName))
    {
      throw new PdfParseException("XFA doesn't contain specified key.");
    }
    IndirectReference ref = (IndirectReference) xfaData.get(xfaPacketName);
    PdfStream stream = new PdfStream();
    stream.append(content);
    markObjectDirty(ref);
    markObjectParsed(ref, stream);
  }

  /**
   * Names come out in Hashtable iteration order, which is unspecified.
   */
  public String[] getXfaPacketNames() throws IOException, PdfParseException
  {
    if (!hasXfa())
    {
      return null;
    }
    String[] keys = new String[xfaData.size()];
    Object[] objs = xfaData.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
    {
      keys[i] = (String) objs[i];
    }
    return keys;
  }

  /**
   * Builds xfaData on first use. An /XFA given as a single stream, not an array, makes this return
   * false.
   */
  public boolean hasXfa() throws IOException, PdfParseException
  {
    analyzeFormStructure();
    if (m_acroform == null)
    {
      // There is no interactive form
      return false;
    }
    // The XFA packets were already collected
    if (xfaData != null)
    {
      return true;
    }
    // XFA given as an array of packets: collect them
    if (m_acroform.hasKey(PdfName.XFA) && getObjectData(m_acroform.get(PdfName.XFA)) instanceof PdfArray)
    {
      buildXfaData();
      return true;
    }
    return false;
  }

  /**
   * True only when /Fields resolves to a non-empty array.
   */
  public boolean hasFields() throws IOException, PdfParseException
  {
    analyzeFormStructure();
    if (m_acroform == null)
    {
      // There is no interactive form
      return false;
    }
    if (m_acroform.hasKey(PdfName.FIELDS))
    {
      PdfObject fields = getObjectData(m_acroform.get(PdfName.FIELDS));
      if (fields instanceof PdfArray)
      {
        if (((PdfArray) fields).getSize() > 0)
        {
          return true;
        }
      }
    }
    return false;
  }

  public int addObjectData(PdfObject newdata)
  {
    return getReusedObjectEntry(newdata).objectNumber;
  }

  public void setObjectData(int objectNumber, PdfObject newObject)
  {
    setObjectData(objectNumber, newObject, false);
  }

  /**
   * Unknown object numbers are ignored. The entry is marked dirty with freeFlag set. When loaded
   * is true, writeProgressively skips it and only writeProgressivelyFinish writes it.
   */
  public void setObjectData(int objectNumber, PdfObject newObject, boolean loaded)
  {
    XrefEntry entry = (XrefEntry) m_xmapping.get(new Integer(objectNumber));
    if (entry == null)
    {
      return;
    }
    entry.freeFlag = true;
    entry.cachedObject = newObject;
    entry.incrementRefCount();
    entry.dirty = true;
    entry.loaded = loaded;
  }

  /**
   * Class for holding the temporary structures used during duplicate
   * object deletion. An MD5 digest of the serialized object data is used
   * as the key for comparison.
   */
  class ObjectRegistry
  {
    // Digest -> objectNumber
    private Hashtable byDigest = new Hashtable();
    // objectNumber -> objectNumber
    private Hashtable replacedBy = new Hashtable();
    // Object numbers that were already checked
    private TreeSet sortedKeys = new TreeSet();
    /**
     * Stays null if the MD5 algorithm is unavailable.
     */
    private MessageDigest digest = null;
    /**
     * Reused for every object, so it is reset before each digest.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

    ObjectRegistry()
    {
      try
      {
        digest = MessageDigest.getInstance("MD5");
      }
      catch (Exception ex)
      {
        digest = null;
      }
    }
  }

  /**
   * If a pattern fails to compile, its field is left null.
   */
  static
  {
    RE headerPat = null;
    RE trailerPat = null;
    RE paramPat = null;
    RE namePostfixPat = null;

    try
    {
      headerPat = new RE("%PDF-(\\d\\.\\d)\\b");
      trailerPat = new RE("startxref\\s+(\\d+)\\s+%%EOF");
      paramPat = new RE("{(\\w+)}");
      namePostfixPat = new RE("\\[\\d+\\]");
    }
    catch (REException ex)
    {
    }
    m_headerPat = headerPat;
    m_trailerPat = trailerPat;
    m_paramPat = paramPat;
    m_namePostfixPat = namePostfixPat;

    PDF_HEADER = PdfObject.toBytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
    FDF_HEADER = PdfObject.toBytes("%FDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n" + "1 0 obj\n<<\n/FDF <</Fields [\n");
    FDF_INSERT = PdfObject.toBytes("]\n");
    FDF_TRAILER = PdfObject.toBytes("\n>>\n>>\nendobj\ntrailer\n<</Root 1 0 R>>\n%%EOF");
    XFDF_HEADER = PdfObject.toBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n" + "<fields>\n");
    XFDF_INSERT = PdfObject.toBytes("</fields>\n");
    XFDF_TRAILER = PdfObject.toBytes("\n</xfdf>");

    m_skippedPageKeys = new Vector();
    m_skippedPageKeys.add(new PdfName("Parent"));
    m_skippedPageKeys.add(new PdfName("PieceInfo"));
    m_skippedPageKeys.add(new PdfName("B"));
    m_skippedPageKeys.add(new PdfName("AA"));
    m_skippedPageKeys.add(new PdfName("StructParents"));
    m_skippedPageKeys.add(new PdfName("ID"));
    m_skippedPageKeys.add(new PdfName("Tabs"));
    m_skippedPageKeys.add(new PdfName("Annots"));
    m_skippedPageKeys.add(new PdfName("TemplateInstantiated"));
    m_skippedPageKeys.add(new PdfName("PresSteps"));

    m_skippedAnnotKeys = new Vector();
    m_skippedAnnotKeys.add(new PdfName("P"));
    m_skippedAnnotKeys.add(new PdfName("A"));
    m_skippedAnnotKeys.add(new PdfName("AA"));
    m_skippedAnnotKeys.add(new PdfName("StructParent"));
    m_skippedAnnotKeys.add(new PdfName("OC"));

    // There are twenty slots but thirteen handlers, so the slots after the last handler stay null.
    m_fhandlers = new Class[20];
    int i = 0;
    // ----------------------------------
    // Appearance modifiers
    m_fhandlers[i++] = WidgetAppearance.class;
    m_fhandlers[i++] = TextFieldAppearance.class;
    m_fhandlers[i++] = MaskedTextWriter.class;
    m_fhandlers[i++] = MultilineTextAppearance.class;
    // ----------------------------------
    // Value setters
    m_fhandlers[i++] = TextValueSetter.class;
    m_fhandlers[i++] = ImageValueSetter.class;
    m_fhandlers[i++] = RadioGroupValueSetter.class;
    m_fhandlers[i++] = CheckBoxValueSetter.class;
    m_fhandlers[i++] = ListBoxValueSetter.class;
    m_fhandlers[i++] = DateValueSetter.class;
    m_fhandlers[i++] = SignatureValueSetter.class;
    m_fhandlers[i++] = AppearanceFitter.class;
    m_fhandlers[i++] = SignatureField.class;
  }

  /**
   * Removes duplicate objects.
   */
  public void removeDuplicateObjects() throws IOException, PdfParseException
  {
    if (objReg == null)
    {
      objReg = new ObjectRegistry();
    }
    PdfDictionary currentTrailer = (PdfDictionary) m_trailers.peek();
    checkByData(new Integer(0), currentTrailer);

    Iterator keys = m_xmapping.keySet().iterator();
    while (keys.hasNext())
    {
      XrefEntry entry = (XrefEntry) m_xmapping.get(keys.next());
      if (objReg.sortedKeys.contains(new Integer(entry.objectNumber)) && !entry.dirty)
      {
        // ignore checked objects
        continue;
      }
      // Enforce loading of the object
      checkById(new Integer(entry.objectNumber), true);
    }
    // Dropping 0 lets a later call check the trailer again.
    objReg.sortedKeys.remove(new Integer(0));
  }

  /**
   * Each number is processed once. Pages are never merged by digest; with compareIter they only
   * have their data checked. The first object with a given digest is kept. Later objects with the
   * same digest are recorded in replacedBy against it and deleted.
   */
  private final void checkById(Integer objectNumber, boolean compareIter) throws IOException, PdfParseException
  {
    if (objReg.replacedBy.containsKey(objectNumber) || objReg.sortedKeys.contains(objectNumber))
    {
      return;
    }
    objReg.sortedKeys.add(objectNumber);
    PdfObject obj = getObjectData(objectNumber.intValue());
    // Pages are only checked by their data, never merged by digest
    if (obj instanceof PdfDictionary && ((PdfDictionary) obj).hasKey(PdfName.TYPE))
    {
      PdfName type = (PdfName) ((PdfDictionary) obj).get(PdfName.TYPE);
      if (PdfName.PAGE.equals(type))
      {
        if (compareIter)
        {
          checkByData(objectNumber, obj);
        }
        return;
      }
    }
    objReg.buffer.reset();
    obj.writeDigestBytes(objReg.buffer);
    String key = new String(objReg.digest.digest(objReg.buffer.toByteArray()), "ISO8859_1");
    if (objReg.byDigest.containsKey(key))
    {
      objReg.replacedBy.put(objectNumber, objReg.byDigest.get(key));
      this.deleteObject(new IndirectReference(objectNumber.intValue()));
    }
    else if (compareIter)
    {
      if (checkByData(objectNumber, obj))
      {
        // Object was changed during check, must be recalculated again
        obj = getObjectData(objectNumber.intValue());
        objReg.buffer.reset();
        obj.writeDigestBytes(objReg.buffer);
        key = new String(objReg.digest.digest(objReg.buffer.toByteArray()), "ISO8859_1");
        if (objReg.byDigest.containsKey(key) && !objectNumber.equals(objReg.byDigest.get(key)))
        {
          objReg.replacedBy.put(objectNumber, objReg.byDigest.get(key));
          this.deleteObject(new IndirectReference(objectNumber.intValue()));
        }
        else
        {
          objReg.byDigest.put(key, objectNumber);
        }
      }
      else
      {
        objReg.byDigest.put(key, objectNumber);
      }
    }
    else
    {
      objReg.byDigest.put(key, objectNumber);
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
		// found in replacedBy; true if anything was renumbered.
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
						if(objReg.replacedBy.containsKey(objid)){
							((IndirectReference)content).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
							result = true;
                        } else if(!objReg.sortedKeys.contains(objid)) {
                            // Not yet seen: checkById runs first, and the map is looked up again
                            // afterwards because that call may have added a mapping.
                            checkById(objid,true);
                            if (objReg.replacedBy.containsKey(objid)) {
                                ((IndirectReference)content).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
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
						if(objReg.replacedBy.containsKey(objid)){
							((IndirectReference)content).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
							result = true;
                        } else if(!objReg.sortedKeys.contains(objid)) {
                            checkById(objid,true);
                            if (objReg.replacedBy.containsKey(objid)) {
                                ((IndirectReference)content).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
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
						if(objReg.replacedBy.containsKey(objid)) {
							((IndirectReference)content).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
							result = true;
                        } else if(!objReg.sortedKeys.contains(objid)) {
                            checkById(objid,true);
							if (objReg.replacedBy.containsKey(objid)) {
								((IndirectReference)content).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
								result = true;
                            }
                        }
					} else if (content instanceof PdfArray || content instanceof PdfDictionary) {
						stack.addLast(content);
					}
				}
			} else if(cur instanceof IndirectReference) {
				final Integer objid = new Integer(((IndirectReference)cur).getNumber());
				if(objReg.replacedBy.containsKey(objid)) {
					((IndirectReference)cur).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
					result = true;
                } else if(!objReg.sortedKeys.contains(objid)) {

                   checkById(objid,true);
                   if (objReg.replacedBy.containsKey(objid)) {
					   ((IndirectReference)cur).setNumber(((Integer)objReg.replacedBy.get(objid)).intValue());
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
            final PdfDictionary namesDict = (PdfDictionary) getObjectData(m_catalog.get(PdfName.NAMES));
            if (namesDict.hasKey(PdfName.DESTS) && !PdfNull.NULL.equals(namesDict.get(PdfName.DESTS))) {
                parseNamesTreeNode((PdfDictionary) getObjectData(namesDict.get(PdfName.DESTS)));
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
                        cur.add(PdfName.DEST, (PdfObject) n);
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
                            if (cur.get(PdfName.A) instanceof IndirectReference) {
                                setObjectData(((IndirectReference)cur.get(PdfName.A)).getNumber(),h);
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
            // With no outlines here, the other document's outline root is cloned as a whole, by
            // its reference, so the items' /Parent maps to this same new root.
            int objn=((IndirectReference)cloneDataFrom(reader, reader.m_catalog.get(PdfName.OUTLINES))).getNumber();
            PdfDictionary outlinesDict = (PdfDictionary)getObjectData(objn);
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

            final PdfDictionary[] topBook = reader.getTopLevelBookmarks();
            // The other outline root maps to this one and each item is cloned by its reference
            // (FIRST, then each NEXT), so nested items get the clone of their parent as /Parent.
            getAssemblyMapping(reader).put(reader.m_catalog.get(PdfName.OUTLINES), new IndirectReference(objn));
            PdfObject ref = ((PdfDictionary)reader.getObjectData(reader.m_catalog.get(PdfName.OUTLINES))).get(PdfName.FIRST);

            int count=0;
            for(int i=0; i<topBook.length; ++i) {
                PdfDictionary jBookmark = topBook[i];
                int newbmobjn=((IndirectReference)cloneDataFrom(reader, ref)).getNumber();
                final PdfDictionary newBookmark = (PdfDictionary)getObjectData(newbmobjn);
                ref = jBookmark.get(PdfName.NEXT);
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
                    newBookmark.add(PdfName.PREV,outlinesDict.get(PdfName.LAST));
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

            // An object stream is held decoded once its objects are read, so its bytes are not the
            // stored data and get no signature.
            if ((obj != null) && (obj instanceof PdfStream) && !PdfName.OBJSTM.equals(((PdfStream) obj).getDictionary().get(PdfName.TYPE))) {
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

                sigList.add(new StreamSignature(xrefEntry.objectNumber, xrefEntry.offset + m_initialOffset + xrefEntry.accessCount,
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
