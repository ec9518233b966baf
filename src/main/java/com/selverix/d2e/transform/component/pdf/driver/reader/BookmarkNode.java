/*
 * Wraps one outline item dictionary and builds OutlineBookmark objects from an outline tree on
 * demand. getNext and getFirstChild resolve the item's Next and First references on first use and
 * cache the resulting node. buildBookmark calls load, which reads the title and a destination from
 * Dest or from a GoTo action, and then recurses into the first child and along its Next chain.
 * resolveDestination converts an explicit destination array into the bookmark, scaling PDF units
 * by 1000 into integers. The debug contexts are static and shared by every node.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.bookmark.OutlineBookmark;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public class BookmarkNode {
    /**
     * Each getNext call is bracketed by entry and exit on siblingContext, and each getFirstChild
     * call on childContext; resolution failures are reported to the matching context.
     */
    public static final DebugContext siblingContext;
    public static final DebugContext childContext;

    private PdfDictionary dictionary = null;
    private BookmarkNode next = null;
    private BookmarkNode first = null;
    /**
     * Filled in by load, and passed to the bookmark only when resolveDestination builds a new one.
     */
    private String title = "";
    private OutlineBookmark bookmark = null;
    /**
     * Set by buildBookmark after load, so a second buildBookmark call returns the same bookmark
     * without adding the children again.
     */
    private boolean loaded = false;
    private PdfDocumentReader reader = null;

    static {
        siblingContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.reader.BookmarkIterator.getSibling");
        childContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.reader.BookmarkIterator.getChild");
    }

    public BookmarkNode(PdfDictionary dict, PdfDocumentReader reader)
        throws IOException, PdfParseException {

        dictionary = dict;
        this.reader = reader;
    }

    /**
     * Returns null when there is no dictionary or no Next entry. A resolved sibling is cached in
     * next; if resolving or casting throws, the Next key is removed from the dictionary, so later
     * calls return null without trying again.
     */
    public BookmarkNode getNext() {
        siblingContext.entry();
        if ((next == null) && (dictionary == null)) {
            siblingContext.exit();
            return next;
        }
        else if ((next == null) && dictionary.hasKey(PdfName.NEXT)) {
            try {
                PdfDictionary d = (PdfDictionary) reader.resolve(dictionary.get(PdfName.NEXT));
                next = new BookmarkNode(d, reader);
            } catch (Exception e) {
                next = null;
                dictionary.removeKey(PdfName.NEXT);
                siblingContext.exception(e);
            }
        }

        siblingContext.exit();
        return next;
    }

    /**
     * Works like getNext on the First entry: the node is cached after the first successful
     * resolution, and the key is dropped if resolving or casting to a dictionary fails.
     */
    public BookmarkNode getFirstChild() {
        childContext.entry();
        if ((first == null) && (dictionary == null)) {
            childContext.exit();
            return first;
        }
        else if ((first == null) && dictionary.hasKey(PdfName.FIRST)) {
            try {
                PdfDictionary d = (PdfDictionary) reader.resolve(dictionary.get(PdfName.FIRST));
                first = new BookmarkNode(d, reader);
            } catch (Exception e) {
                first = null;
                dictionary.removeKey(PdfName.FIRST);
                childContext.exception(e);
            }
        }

        childContext.exit();
        return first;
    }

    public void load(PdfDocumentReader pdfreader) throws IOException, PdfParseException {
        if (loaded) return;

        if (bookmark == null) {
            // A placeholder with an empty title and page 0 keeps bookmark non-null, so
            // buildBookmark can add children even when no destination is recognized; the title
            // read below does not reach this placeholder.
            bookmark = new OutlineBookmark("", 0, null, null, 0, 1.0f, 0);
        }

        // no dictionary, nothing more to load
        if (dictionary == null) return;

        if (dictionary.hasKey(PdfName.TITLE)) {
            PdfString title2 = (PdfString) pdfreader.resolve(dictionary.get(PdfName.TITLE));
            // A title that starts with the byte order mark FE FF is UTF-16BE; other titles are
            // read one byte a character.
            byte[] cdata = title2.getBytes();
            // As signed Java bytes, FE and FF are -2 and -1.
            if (cdata.length >= 2 && cdata[0] == -2 && cdata[1] == -1)
                title = new String(cdata, 2, cdata.length - 2, "UTF-16BE");
            else
                title = title2.toString();
        }

        // Dest takes precedence over A. A destination that is not an array is treated as a name
        // and looked up with getNamedDestination, and resolveDestination returns at once if that
        // lookup gives null.
        if (dictionary.hasKey(PdfName.DEST)) {
            PdfObject dest = pdfreader.resolve(dictionary.get(PdfName.DEST));
            if (dest instanceof PdfArray) {
                resolveDestination((PdfArray) dest, pdfreader);
            } else {
                resolveDestination(pdfreader.getNamedDestination(dest.toString()), pdfreader);
            }
        } else if (dictionary.hasKey(PdfName.A)) {
            PdfObject action = pdfreader.resolve(dictionary.get(PdfName.A));
            // Only GoTo actions are followed; any other action, or an A entry that is not a
            // dictionary, leaves the placeholder bookmark.
            if ((action instanceof PdfDictionary) && (PdfName.GOTO.equals(((PdfDictionary) action).get(PdfName.S)))) {
                PdfObject dest = pdfreader.resolve(((PdfDictionary) action).get(PdfName.D));
                if (dest instanceof PdfArray) {
                    resolveDestination((PdfArray) dest, pdfreader);
                } else {
                    resolveDestination(pdfreader.getNamedDestination(dest.toString()), pdfreader);
                }
            }
        }
    }

    private final void resolveDestination(PdfArray dest, PdfDocumentReader pdfreader)
        throws IOException, PdfParseException {

        if (dest == null) return;

        // These defaults, 612 by 792 units, are used when the page has no MediaBox of its own;
        // like every coordinate here they are stored multiplied by 1000.
        Point pagesize = new Point(612000, 792000);
        Rectangle mediabox = new Rectangle(0, 0, 612000, 792000);
        PdfName type = null;
        Rectangle area = null;

        PdfObject p = dest.get(0);
        // A first element that is not a reference, such as a plain page number, leaves the
        // bookmark unchanged.
        if (!(p instanceof IndirectReference)) return;

        IndirectReference r = (IndirectReference) p;
        int pagenum = pdfreader.getPageNumber(r.getNumber());
        // A negative page number from the lookup is clamped to 0.
        pagenum = pagenum < 0 ? 0 : pagenum;
        PdfDictionary ppd = (PdfDictionary) pdfreader.getObject(r.getNumber());
        // Only a MediaBox on the page dictionary itself is read. For [0 0 595 842] the box gets
        // origin 0,0 and size 595000 by 842000, and pagesize takes the same size.
        if (ppd.hasKey(PdfName.MEDIABOX)) {
            PdfArray boxa = (PdfArray) pdfreader.resolve(ppd.get(PdfName.MEDIABOX));
            int width = (int) ((((PdfNumber) boxa.get(2)).doubleValue() - ((PdfNumber) boxa.get(0)).doubleValue()) * 1000);
            int height = (int) ((((PdfNumber) boxa.get(3)).doubleValue() - ((PdfNumber) boxa.get(1)).doubleValue()) * 1000);
            mediabox = new Rectangle((int) (((PdfNumber) boxa.get(0)).doubleValue() * 1000), (int) (((PdfNumber) boxa.get(1)).doubleValue() * 1000), width, height);
            pagesize = new Point(width, height);
        }

        // The second element must be a name; a name that matches no branch below leaves the
        // bookmark as it was.
        type = (PdfName) dest.get(1);

        if (type.equals(PdfName.FIT)) {
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 0);
        } else if (type.equals(PdfName.FITR)) {
            int left = (int) (((PdfNumber) dest.get(2)).doubleValue() * 1000);
            int top = (int) (((PdfNumber) dest.get(3)).doubleValue() * 1000);
            int right = (int) (((PdfNumber) dest.get(4)).doubleValue() * 1000);
            int bottom = (int) (((PdfNumber) dest.get(5)).doubleValue() * 1000);
            // Entries 2 to 5 are used in order, and y is measured down from the media box top:
            // with media box 0 0 612000 792000 and entries 72 100 300 700, area is x 72000, y
            // 792000 − 700000 = 92000, width 228000, height 600000.
            area = new Rectangle(left, mediabox.y + mediabox.height - bottom, right - left, bottom - top);
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 3);

        } else if (type.equals(PdfName.FITB)) {
            area = mediabox;
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 3);
            // FitB has no coordinates, so the whole media box becomes the area and the bookmark is
            // flagged to fit the bounding box.
            bookmark.setFitBoundingBox(true);

        } else if (type.equals(PdfName.XYZ)) {
            int left = 0;
            int top = 0;
            float zoom = 1.0f;

            // Absent or non-number entries, such as null, keep the defaults left 0, top 0 and zoom
            // 1.0; a zoom of 0 is also mapped to 1.0.
            if ((dest.getSize() > 2) && (dest.get(2) instanceof PdfNumber)) {
                left = (int) (((PdfNumber) dest.get(2)).doubleValue() * 1000);
            }

            if ((dest.getSize() > 3) && (dest.get(3) instanceof PdfNumber)) {
                top = (int) (((PdfNumber) dest.get(3)).doubleValue() * 1000);
            }

            if ((dest.getSize() > 4) && (dest.get(4) instanceof PdfNumber)) {
                zoom = (float) ((PdfNumber) dest.get(4)).doubleValue();
                zoom = zoom == 0.0f ? 1.0f : zoom;
            }

            // The area runs from left to the media box's right edge, and from its bottom up to
            // height − top: for left 50 and top 700 on a 612 by 792 box this gives 50000, 0,
            // 562000, 92000.
            area = new Rectangle(left, mediabox.y, mediabox.width - left, mediabox.height + mediabox.y - top);
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, zoom, 3);
        } else if (type.equals(PdfName.FITH)) {
            int top = (int) (((PdfNumber) dest.get(2)).doubleValue() * 1000);
            // FitH and FitBH keep the full width and cut the height at top, which gives the same
            // area as XYZ with left 0.
            area = new Rectangle(0, mediabox.y, mediabox.width, mediabox.height + mediabox.y - top);
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 1);
        } else if (type.equals(PdfName.FITV)) {
            int left = (int) (((PdfNumber) dest.get(2)).doubleValue() * 1000);
            // FitV and FitBV start at left and keep the full height; no top entry is read.
            area = new Rectangle(left, mediabox.y, mediabox.width - left, mediabox.height + mediabox.y);
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 2);
        } else if (type.equals(PdfName.FITBH)) {
            int top = (int) (((PdfNumber) dest.get(2)).doubleValue() * 1000);
            area = new Rectangle(0, mediabox.y, mediabox.width, mediabox.height + mediabox.y - top);
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 1);
            bookmark.setFitBoundingBox(true);

        } else if (type.equals(PdfName.FITBV)) {
            int left = (int) (((PdfNumber) dest.get(2)).doubleValue() * 1000);
            area = new Rectangle(left, mediabox.y, mediabox.width - left, mediabox.height + mediabox.y);
            bookmark = new OutlineBookmark(title, pagenum, area, pagesize, 0, 1.0f, 2);
            bookmark.setFitBoundingBox(true);
        }
    }

    public PdfDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Builds depth first: this node's bookmark, then its first child's subtree, then each
     * following sibling's subtree in Next order, with each one added as a child of this bookmark.
     */
    public OutlineBookmark buildBookmark(PdfDocumentReader pdfreader) throws IOException, PdfParseException {
        if (loaded) return bookmark;

        load(pdfreader);
        loaded = true;

        BookmarkNode child;
        BookmarkNode n = getFirstChild();
        if (n != null) {
            bookmark.addChild(n.buildBookmark(pdfreader));
            // first is the field cached by the getFirstChild call above, so it is the same node as
            // n.
            child = first.getNext();
            while (child != null) {
                bookmark.addChild(child.buildBookmark(pdfreader));
                child = child.getNext();
            }
        }

        return bookmark;
    }
}
