package com.selverix.d2e.transform.component.pdf.driver;
import com.selverix.d2e.io.D2EOutputStream;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.driver.form.ImageValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.SignatureField;
import com.selverix.d2e.transform.component.pdf.driver.form.TextFieldAppearance;
import com.selverix.d2e.transform.component.pdf.driver.form.MultilineTextAppearance;
import com.selverix.d2e.transform.component.pdf.driver.form.WidgetAppearance;
import com.selverix.d2e.transform.component.pdf.driver.form.TextValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.RadioGroupValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.CheckBoxValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.ListBoxValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.DateValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.SignatureValueSetter;
import com.selverix.d2e.transform.component.pdf.driver.form.AppearanceFitter;
import com.selverix.d2e.transform.component.pdf.driver.form.MaskedTextWriter;
import com.selverix.d2e.transform.component.pdf.driver.reader.OutlineChildAdder;
import com.selverix.d2e.transform.component.pdf.driver.reader.PageOverlayWriter;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.D2eByteArrayOutputStream;

import gnu.regexp.RE;
import gnu.regexp.REException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PdfFileReader
{
  private static RE m_headerPat;
  private static RE m_trailerPat;
  private static RE m_paramPat;
  private static RE m_namePostfixPat;

  private static byte[] PDF_HEADER;
  private static byte[] FDF_HEADER;
  private static byte[] FDF_INSERT;
  private static byte[] FDF_TRAILER;
  private static byte[] XFDF_HEADER;
  private static byte[] XFDF_INSERT;
  private static byte[] XFDF_TRAILER;

  /**
   * map <objectId, Xref entry>
   */
  private final TreeMap m_xmapping = new TreeMap();
  private final TreeSet m_xremoved = new TreeSet();
  private Stack m_trailers = new Stack();
  private int m_objectid = 1;
  private String m_fileName = "";
  private PdfDictionary m_acroform = null;
  private D2eByteArrayOutputStream m_d2eformatter = new D2eByteArrayOutputStream("");

  private static Vector m_skippedPageKeys;
  private static Vector m_skippedAnnotKeys;
  private static Class[] m_fhandlers;

  private OutputStream m_progressiveOut = null;
  private ObjectEntry m_progressiveHelper = null;

  class ObjectEntry
  {
    public long offset;
    public HashMap attributes = null;

    public ObjectEntry()
    {
      this.attributes = new HashMap();
    }
  }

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
    D2eByteArrayOutputStream m_d2eformatter = this.m_d2eformatter;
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
      // Numbers that were never written in this output get offset 0, so the table stays contiguous
      // over 1..m_objectid-1.
      Long offset = (Long) m_progressiveHelper.attributes.get(new Integer(i));
      if (offset == null)
      {
        offset = new Long(0);
      }
      // Each entry is 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space, 'n', a
      // space and a newline.
      m_d2eformatter.write(m_d2eformatter.writeLeftPaddedAsciiLong(offset.longValue(), 10, (byte) '0'));
      m_d2eformatter.write(' ');
      m_d2eformatter.write(m_d2eformatter.writeLeftPaddedAsciiLong(0, 5, (byte) '0'));
      m_d2eformatter.write(' ');
      m_d2eformatter.write('n');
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
    return ((XrefEntry) getReusedObjectEntry(newdata)).objectNumber;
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
    private Hashtable byNameMap = new Hashtable();
    // objectNumber -> objectNumber
    private Hashtable byHashMap = new Hashtable();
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

  private ObjectRegistry objReg = null;
  private Hashtable namedDests;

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
    m_skippedPageKeys.add(new PdfName("A"));
    m_skippedPageKeys.add(new PdfName("AA"));
    m_skippedPageKeys.add(new PdfName("StructParent"));
    m_skippedPageKeys.add(new PdfName("OC"));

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
   * same digest are recorded in byHashMap against it and deleted.
   */
  private final void checkById(Integer objectNumber, boolean compareIter) throws IOException, PdfParseException
  {
    if (objReg.byHashMap.containsKey(objectNumber) || objReg.sortedKeys.contains(objectNumber))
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
    String key = new String(objReg.digest.digest(objReg.buffer.toByteArray()));
    if (objReg.byNameMap.containsKey(key))
    {
      objReg.byHashMap.put(objectNumber, objReg.byNameMap.get(key));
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
        key = new String(objReg.digest.digest(objReg.buffer.toByteArray()));
        if (objReg.byNameMap.containsKey(key) && !objectNumber.equals(objReg.byNameMap.get(key)))
        {
          objReg.byHashMap.put(objectNumber, objReg.byNameMap.get(key));
          this.deleteObject(new IndirectReference(objectNumber.intValue()));
        }
        else
        {
          objReg.byNameMap.put(key, objectNumber);
        }
      }
      else
      {
        objReg.byNameMap.put(key, objectNumber);
      }
    }
    else
    {
      objReg.byNameMap.put(key, objectNumber);
    }
  }

}
