package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.api.pdf.PdfInfo;
import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;
import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.io.IoUtility;
import com.selverix.d2e.parm.FileDef;
import com.selverix.d2e.parm.FileDefList;
import com.selverix.d2e.parm.ParmException;
import com.selverix.d2e.transform.component.pdf.common.EncryptionDictionary;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.PdfTransferResource;
import com.selverix.d2e.transform.component.pdf.common.font.CMapParser;
import com.selverix.d2e.transform.component.pdf.common.font.CMapTable;
import com.selverix.d2e.transform.component.pdf.driver.form.FieldText;
import com.selverix.d2e.transform.component.pdf.driver.reader.PageOverlayWriter;
import com.selverix.d2e.transform.component.pdf.driver.reader.ResourceNamer;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PdfFileReader {

  // contains parameter value
  //    Key: parameter name, Value: parameter value
  private HashMap m_params = new HashMap();

  // map maintaining all the file objects (xrefs) of the pdf document
  private final TreeMap m_xmapping = new TreeMap();

  // A collection of all trailers, the most current is on top
  private Stack m_trailers = new Stack();

  // A count of the pages
  private int m_pageCount = 0;

  // the file name from which the input is read
  private String m_fileName = "";

  // the catalog of the pdf document
  private PdfDictionary m_catalog = null;

  // the encryption dictionary
  private EncryptionDictionary m_decryptDict = null;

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
             p < length && source[p] != '\n' && source[p] != '\r';
             p++);

        // This steps over the first CR or LF so it counts in the length. The next loop swallows
        // further CR and LF bytes, so CRLF or blank lines add to the same slice.
        p++;

        while (p < length && (source[p] == '\n' || source[p] == '\r'))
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
   * ObjectRegistry keeps objects by name and by hash value, with an MD5 digest and a
   * buffer to compute those hashes.
   */
  class ObjectRegistry
  {
    // name to object mapping
    private Hashtable byNameMap = new Hashtable();

    // the hash value to used object mapping
    private Hashtable byHashMap = new Hashtable();

    // used to retain keys that have been found
    private TreeSet sortedKeys = new TreeSet();

    private MessageDigest digest = null;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

    ObjectRegistry()
    {
      try
      {
        // If MD5 is unavailable, the exception is ignored and digest stays null.
        digest = MessageDigest.getInstance("MD5");
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Sets a parameter value by name.
   * @param name the name for which this parameter is to be returned/ retrieved
   * @param value the parameter value
   */
  public void setParamValue(String name,
                            String value)
  {
    // create parameter entry with this info
    m_params.put(name, value);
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
      page = (PdfDictionary) getObjectData(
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
          m_eudcCmapTable = CMapParser.parseBytes(cmap.getByteArray());

          // U+E000 is the first code point of the Unicode Private Use Area. A result of -1 means
          // the CMap does not map it, so the font is skipped. The table field has already been
          // overwritten at this point.
          if (m_eudcCmapTable.getCodepoint('\uE000') == -1) continue;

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

            acroResDict = (PdfDictionary) reader.getObjectData(acroRes);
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

            acroFontDict = (PdfDictionary) reader.getObjectData(acroFont);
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
          isEncoded ? m_eudcFontName : fontName, chars));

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
          if (!(isEncoded && chars[i] >= 0xE000 && chars[i] <= 0xF8FF) &&
              !(!isEncoded && (chars[i] < 0xE000 || chars[i] > 0xF8FF)))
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
          // copy what we've got
          copyTo = new char[i - currentStart];
          System.arraycopy(chars, currentStart, copyTo, 0, copyTo.length);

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
    Object newRoot = null;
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
            (IndirectReference) inPages.next());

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

}
