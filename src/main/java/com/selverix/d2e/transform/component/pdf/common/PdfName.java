package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.transform.component.pdf.driver.PdfDocumentReader;
import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class represents a PDF Name. <b>PdfNames are not encryptable</b>.
 * Immutable.
 * <p>
 * The following is quoted from the PDF Specification Reference 3.2.4: "...it is
 * possible to access the corresponding attribute value in a dictionary, or to
 * test for the presence in the dictionary of an attribute with that name. Name
 * objects are written preceded by a slash <I> /</i>, for example: <p> <i>
 * /Name1 /ASomewhatLongerName /A;Name_With;Various_+Characters > </i> </p> "
 * </p>
 */
public class PdfName extends PdfObject implements Comparable {
	private static final DebugContext m_dc = Debug
			.getDC(PdfName.class.getName());

	/**
	 * List of all the shared PDFName objects retrieved by the static method
	 */
	private static Hashtable ALL_SHARED = new Hashtable();

	/**
	 * The following is a list of all the shared PdfNames (using PdfName. for
	 * them is more readable than using the name string
	 **/
	public static final PdfName A = PdfName.newSharedInstance("A");
	public static final PdfName A85 = PdfName.newSharedInstance("A85");
	public static final PdfName AA = PdfName.newSharedInstance("AA");
	public static final PdfName AHX = PdfName.newSharedInstance("AHx");
	public static final PdfName AIS = PdfName.newSharedInstance("AIS");
	public static final PdfName ALT = PdfName.newSharedInstance("Alt");
	public static final PdfName ALTERNATE = PdfName.newSharedInstance("Alternate");
	public static final PdfName AP = PdfName.newSharedInstance("AP");
	public static final PdfName ACTION = PdfName.newSharedInstance("Action");
	public static final PdfName ACROFORM = PdfName.newSharedInstance("AcroForm");
	public static final PdfName ANNOT = PdfName.newSharedInstance("Annot");
	public static final PdfName ANNOTS = PdfName.newSharedInstance("Annots");
	public static final PdfName ARTBOX = PdfName.newSharedInstance("ArtBox");
	public static final PdfName ARTIFACT = PdfName.newSharedInstance("Artifact");
	public static final PdfName AS = PdfName.newSharedInstance("AS");
	public static final PdfName ASCENT = PdfName.newSharedInstance("Ascent");
	public static final PdfName ASCII85DECODE = PdfName.newSharedInstance(
			"ASCII85Decode");
	public static final PdfName ASCIIHEXDECODE = PdfName
			.newSharedInstance("ASCIIHexDecode");
	public static final PdfName AUTHOR = PdfName.newSharedInstance("Author");
	public static final PdfName AVGWIDTH = PdfName.newSharedInstance("AvgWidth");

	public static final PdfName B = PdfName.newSharedInstance("B");
	public static final PdfName BACKGROUND = PdfName
			.newSharedInstance("Background");
	public static final PdfName BASEENCODING = PdfName
			.newSharedInstance("BaseEncoding");
	public static final PdfName BASEFONT = PdfName.newSharedInstance("BaseFont");
	public static final PdfName BBOX = PdfName.newSharedInstance("BBox");
	public static final PdfName BC = PdfName.newSharedInstance("BC");
	public static final PdfName BG = PdfName.newSharedInstance("BG");
	public static final PdfName BITSPERCOMPONENT = PdfName
			.newSharedInstance("BitsPerComponent");
	public static final PdfName BITSPERSAMPLE = PdfName
			.newSharedInstance("BitsPerSample");
	public static final PdfName BLACKISONE = PdfName
			.newSharedInstance("BlackIs1");
	public static final PdfName BLACKPOINT = PdfName
			.newSharedInstance("BlackPoint");
	public static final PdfName BM = PdfName.newSharedInstance("BM");
	public static final PdfName BORDER = PdfName.newSharedInstance("Border");
	public static final PdfName BOUNDS = PdfName.newSharedInstance("Bounds");
	public static final PdfName BPC = PdfName.newSharedInstance("BPC");
	public static final PdfName BS = PdfName.newSharedInstance("BS");
	public static final PdfName BYTERANGE = PdfName.newSharedInstance("ByteRange");

	public static final PdfName C = PdfName.newSharedInstance("C");
	public static final PdfName ca = PdfName
			.newSharedInstance("ca");
	public static final PdfName CA = PdfName
			.newSharedInstance("CA");
	public static final PdfName CALGRAY = PdfName.newSharedInstance("CalGray");
	public static final PdfName CALRGB = PdfName.newSharedInstance("CalRGB");
	public static final PdfName CAPHEIGHT = PdfName
			.newSharedInstance("CapHeight");
	public static final PdfName CATALOG = PdfName.newSharedInstance("Catalog");
	public static final PdfName CCF = PdfName.newSharedInstance("CCF");
	public static final PdfName CERT = PdfName.newSharedInstance("Cert");
	public static final PdfName CHARSET = PdfName.newSharedInstance("CharSet");
	public static final PdfName CHARPROCS = PdfName.newSharedInstance(
			"CharProcs");
	public static final PdfName CCITTFAXDECODE = PdfName.newSharedInstance(
			"CCITTFaxDecode");
	public static final PdfName CIDSYSTEMINFO = PdfName.newSharedInstance(
			"CIDSystemInfo");
	public static final PdfName CIDFONTTYPE0 = PdfName.newSharedInstance(
			"CIDFontType0");
	public static final PdfName CIDFONTTYPE0C = PdfName.newSharedInstance(
			"CIDFontType0C");
	public static final PdfName CIDTOGIDMAP = PdfName.newSharedInstance(
			"CIDToGIDMap");
	public static final PdfName CLASSMAP = PdfName.newSharedInstance("ClassMap");
	public static final PdfName CMAP = PdfName.newSharedInstance("CMap");
	public static final PdfName CMAPNAME = PdfName.newSharedInstance("CMapName");
	public static final PdfName CMYK = PdfName.newSharedInstance("CMYK");
	public static final PdfName COLORS = PdfName.newSharedInstance("Colors");
	public static final PdfName COLORSPACE = PdfName.newSharedInstance(
			"ColorSpace");
	public static final PdfName COLORTRANSFORM = PdfName.newSharedInstance(
			"ColorTransform");
	public static final PdfName COLUMNS = PdfName.newSharedInstance("Columns");
	public static final PdfName CONTENTS = PdfName.newSharedInstance("Contents");
	public static final PdfName COORDS = PdfName.newSharedInstance("Coords");
	public static final PdfName COUNT = PdfName.newSharedInstance("Count");
	public static final PdfName CREATIONDATE = PdfName
			.newSharedInstance("CreationDate");
	public static final PdfName CREATOR = PdfName.newSharedInstance("Creator");
	public static final PdfName CROPBOX = PdfName.newSharedInstance("CropBox");
	public static final PdfName CROPRECT = PdfName.newSharedInstance("CropRect");
	public static final PdfName CROPFIXED = PdfName.newSharedInstance(
			"CropFixed");
	public static final PdfName CS = PdfName.newSharedInstance("CS");

	public static final PdfName DECODEPARMS = PdfName.newSharedInstance(
			"DecodeParms");
	public static final PdfName D = PdfName.newSharedInstance("D");
	public static final PdfName DA = PdfName.newSharedInstance("DA");
	public static final PdfName DCT = PdfName.newSharedInstance("DCT");
	public static final PdfName DCTDECODEFILTER = PdfName.newSharedInstance(
			"DCTDecode");
	public static final PdfName DECODE = PdfName.newSharedInstance("Decode");
	public static final PdfName DESCENDANTFONTS = PdfName.newSharedInstance(
			"DescendantFonts");
	public static final PdfName DESCENT = PdfName.newSharedInstance("Descent");
	public static final PdfName DEST = PdfName.newSharedInstance("Dest");
	public static final PdfName DESTS = PdfName.newSharedInstance("Dests");
	public static final PdfName DIFFERENCES = PdfName.newSharedInstance(
			"Differences");
	public static final PdfName DEVICECMYK = PdfName.newSharedInstance(
			"DeviceCMYK");
	public static final PdfName DEVICEGRAY = PdfName.newSharedInstance(
			"DeviceGray");
	public static final PdfName DEVICERGB = PdfName
			.newSharedInstance("DeviceRGB");
	public static final PdfName DEVICEN = PdfName
			.newSharedInstance("DeviceN");
	public static final PdfName DIV = PdfName.newSharedInstance("Div");
	public static final PdfName DOCUMENT = PdfName.newSharedInstance("Document");
	public static final PdfName DOMAIN = PdfName.newSharedInstance("Domain");
	public static final PdfName DC = PdfName.newSharedInstance("DC");
	public static final PdfName DP = PdfName.newSharedInstance("DP");
	public static final PdfName DR = PdfName.newSharedInstance("DR");
	public static final PdfName DW = PdfName.newSharedInstance("DW");
	public static final PdfName DW2 = PdfName.newSharedInstance("DW2");

	public static final PdfName E = PdfName.newSharedInstance("E");
	public static final PdfName EARLYCHANGE = PdfName.newSharedInstance(
			"EarlyChange");
	public static final PdfName ENCODE = PdfName.newSharedInstance("Encode");
	public static final PdfName ENCODEDBYTEALIGN = PdfName.newSharedInstance(
			"EncodedByteAlign");
	public static final PdfName ENCODING = PdfName.newSharedInstance("Encoding");
	public static final PdfName ENCRYPT = PdfName.newSharedInstance("Encrypt");
	public static final PdfName ENDOFBLOCK = PdfName.newSharedInstance(
			"EndOfBlock");
	public static final PdfName ENDOFLINE = PdfName.newSharedInstance(
			"EndOfLine");
	public static final PdfName EXTEND = PdfName.newSharedInstance("Extend");
	public static final PdfName EXTGSTATE = PdfName.newSharedInstance("ExtGState");

	public static final PdfName F = PdfName.newSharedInstance("F");
	public static final PdfName FF = PdfName.newSharedInstance("Ff");
	public static final PdfName FIELDS = PdfName.newSharedInstance("Fields");
	public static final PdfName FIGURE = PdfName.newSharedInstance("Figure");
	public static final PdfName FILTER = PdfName.newSharedInstance("Filter");
	public static final PdfName FIRST = PdfName.newSharedInstance("First");
	public static final PdfName FIRSTCHAR = PdfName.newSharedInstance(
			"FirstChar");
	public static final PdfName FIT = PdfName.newSharedInstance("Fit");
	public static final PdfName FITB = PdfName.newSharedInstance("FitB");
	public static final PdfName FITBH = PdfName.newSharedInstance("FitBH");
	public static final PdfName FITBV = PdfName.newSharedInstance("FitBV");
	public static final PdfName FITH = PdfName.newSharedInstance("FitH");
	public static final PdfName FITV = PdfName.newSharedInstance("FitV");
	public static final PdfName FITR = PdfName.newSharedInstance("FitR");
	public static final PdfName FL = PdfName.newSharedInstance("Fl");
	public static final PdfName FLAGS = PdfName.newSharedInstance("Flags");
	public static final PdfName FLATEDECODE = PdfName.newSharedInstance(
			"FlateDecode");
	public static final PdfName FONT = PdfName.newSharedInstance("Font");
	public static final PdfName FONTBBOX = PdfName.newSharedInstance("FontBBox");
	public static final PdfName FONTFILE = PdfName.newSharedInstance("FontFile");
	public static final PdfName FONTFILE2 = PdfName.newSharedInstance(
			"FontFile2");
	public static final PdfName FONTFILE3 = PdfName.newSharedInstance(
			"FontFile3");
	public static final PdfName FONTMATRIX = PdfName.newSharedInstance(
			"FontMatrix");
	public static final PdfName FONTNAME = PdfName.newSharedInstance("FontName");
	public static final PdfName FONTDESCRIPTOR = PdfName.newSharedInstance(
			"FontDescriptor");
	public static final PdfName FORM = PdfName.newSharedInstance("Form");
	public static final PdfName FORMTYPE = PdfName.newSharedInstance("FormType");
	public static final PdfName FT = PdfName.newSharedInstance("FT");
	public static final PdfName FULLSCREEN = PdfName.newSharedInstance(
			"FullScreen");
	public static final PdfName FUNCTION = PdfName.newSharedInstance("Function");
	public static final PdfName FUNCTIONS = PdfName
			.newSharedInstance("Functions");
	public static final PdfName FUNCTIONTYPE = PdfName.newSharedInstance(
			"FunctionType");

	public static final PdfName G = PdfName.newSharedInstance("G");
	public static final PdfName GOTO = PdfName.newSharedInstance("GoTo");
	public static final PdfName GRAY = PdfName.newSharedInstance("Gray");
	public static final PdfName GAMMA = PdfName.newSharedInstance("Gamma");

	public static final PdfName H = PdfName.newSharedInstance("H");
	public static final PdfName HEADERS = PdfName.newSharedInstance("Headers");
	public static final PdfName HEIGHT = PdfName.newSharedInstance("Height");

	public static final PdfName I = PdfName.newSharedInstance("I");
	public static final PdfName ICCBASED = PdfName.newSharedInstance("ICCBased");
	public static final PdfName ID = PdfName.newSharedInstance("ID");
	public static final PdfName IDTREE = PdfName.newSharedInstance("IDTree");
	public static final PdfName IM = PdfName.newSharedInstance("IM");
	public static final PdfName IMAGE = PdfName.newSharedInstance("Image");
	public static final PdfName IMAGEB = PdfName.newSharedInstance("ImageB");
	public static final PdfName IMAGEC = PdfName.newSharedInstance("ImageC");
	public static final PdfName IMAGEMASK = PdfName.newSharedInstance(
			"ImageMask");
	public static final PdfName INFO = PdfName.newSharedInstance("Info");
	public static final PdfName INDEX = PdfName.newSharedInstance("Index");
	public static final PdfName INDEXED = PdfName.newSharedInstance("Indexed");
	public static final PdfName ITALICANGLE = PdfName.newSharedInstance(
			"ItalicAngle");

	public static final PdfName JAVASCRIPT = PdfName.newSharedInstance(
			"JavaScript");
	public static final PdfName JBIG2DECODE = PdfName.newSharedInstance(
			"JBIG2Decode");
	public static final PdfName JBIG2GLOBALS = PdfName.newSharedInstance(
			"JBIG2Globals");
	public static final PdfName JPXDECODEFILTER = PdfName.newSharedInstance(
			"JPXDecode");
	public static final PdfName JS = PdfName.newSharedInstance("JS");

	public static final PdfName K = PdfName.newSharedInstance("K");
	public static final PdfName KEYWORDS = PdfName.newSharedInstance("Keywords");
	public static final PdfName KIDS = PdfName.newSharedInstance("Kids");

	public static final PdfName L = PdfName.newSharedInstance("L");
	public static final PdfName LAB = PdfName.newSharedInstance("Lab");
	public static final PdfName LANG = PdfName.newSharedInstance("Lang");
	public static final PdfName LAST = PdfName.newSharedInstance("Last");
	public static final PdfName LASTCHAR = PdfName.newSharedInstance("LastChar");
	public static final PdfName LAUNCH = PdfName.newSharedInstance("Launch");
	public static final PdfName LAYOUT = PdfName.newSharedInstance("Layout");
	public static final PdfName LC = PdfName.newSharedInstance("LC");
	public static final PdfName LENGTH = PdfName.newSharedInstance("Length");
	public static final PdfName LENGTH1 = PdfName.newSharedInstance("Length1");
	public static final PdfName LENGTH2 = PdfName.newSharedInstance("Length2");
	public static final PdfName LENGTH3 = PdfName.newSharedInstance("Length3");
	public static final PdfName LINK = PdfName.newSharedInstance("Link");
	public static final PdfName LINEARIZED = PdfName.newSharedInstance(
			"Linearized");
	public static final PdfName LJ = PdfName.newSharedInstance("LJ");
	public static final PdfName LW = PdfName.newSharedInstance("LW");
	public static final PdfName LZW = PdfName.newSharedInstance("LZW");
	public static final PdfName LZWDECODE = PdfName.newSharedInstance(
			"LZWDecode");

	public static final PdfName M = PdfName.newSharedInstance("M");
	public static final PdfName MACROMANENCODING = PdfName.newSharedInstance(
			"MacRomanEncoding");
	public static final PdfName MACEXPERTENCODING = PdfName.newSharedInstance(
			"MacExpertEncoding");
	public static final PdfName MASK = PdfName.newSharedInstance("Mask");
	public static final PdfName MATRIX = PdfName.newSharedInstance("Matrix");
	public static final PdfName MAXLEN = PdfName.newSharedInstance("MaxLen");
	public static final PdfName MAXWIDTH = PdfName.newSharedInstance("MaxWidth");
	public static final PdfName MCID = PdfName.newSharedInstance("MCID");
	public static final PdfName MEDIABOX = PdfName.newSharedInstance("MediaBox");
	public static final PdfName METADATA = PdfName.newSharedInstance("Metadata");
	public static final PdfName MISSINGWIDTH = PdfName.newSharedInstance(
			"MissingWidth");
	public static final PdfName MK = PdfName.newSharedInstance("MK");
	public static final PdfName ML = PdfName.newSharedInstance("ML");
	public static final PdfName MODDATE = PdfName.newSharedInstance("ModDate");

	public static final PdfName NAMEKEY = PdfName.newSharedInstance("Name");
	public static final PdfName NAMES = PdfName.newSharedInstance("Names");
	public static final PdfName NEWWINDOW = PdfName.newSharedInstance(
			"NewWindow");
	public static final PdfName N = PdfName.newSharedInstance("N");
	public static final PdfName NEEDSRENDERING = PdfName.newSharedInstance(
			"NeedsRendering");
	public static final PdfName NEXT = PdfName.newSharedInstance("Next");
	public static final PdfName NUMS = PdfName.newSharedInstance("Nums");

	public static final PdfName O = PdfName.newSharedInstance("O");
	public static final PdfName OBJ = PdfName.newSharedInstance("Obj");
	public static final PdfName OBJR = PdfName.newSharedInstance("OBJR");
	public static final PdfName OBJSTM = PdfName.newSharedInstance("ObjStm");
	public static final PdfName OPENACTION = PdfName.newSharedInstance(
			"OpenAction");
	public static final PdfName OPENTYPE = PdfName.newSharedInstance(
			"OpenType");
	public static final PdfName OPI = PdfName.newSharedInstance("OPI");
	public static final PdfName OPT = PdfName.newSharedInstance("Opt");
	public static final PdfName ORDERING = PdfName.newSharedInstance("Ordering");
	public static final PdfName OUTLINES = PdfName.newSharedInstance("Outlines");

	public static final PdfName P = PdfName.newSharedInstance("P");
	public static final PdfName PAGE = PdfName.newSharedInstance("Page");
	public static final PdfName PAGELABELS = PdfName.newSharedInstance(
			"PageLabels");
	public static final PdfName PAGEMODE = PdfName.newSharedInstance("PageMode");
	public static final PdfName PAGES = PdfName.newSharedInstance("Pages");
	public static final PdfName PAINTTYPE = PdfName.newSharedInstance(
			"PaintType");
	public static final PdfName PANOSE = PdfName.newSharedInstance("Panose");
	public static final PdfName PARENT = PdfName.newSharedInstance("Parent");
	public static final PdfName PARENTTREE = PdfName.newSharedInstance(
			"ParentTree");
	public static final PdfName PATTERN = PdfName.newSharedInstance("Pattern");
	public static final PdfName PATTERNTYPE = PdfName.newSharedInstance(
			"PatternType");
	public static final PdfName PERMS = PdfName.newSharedInstance("Perms");
	public static final PdfName PG = PdfName.newSharedInstance("Pg");
	public static final PdfName PIECEINFO = PdfName.newSharedInstance(
			"PieceInfo");
	public static final PdfName PDF = PdfName.newSharedInstance("PDF");
	public static final PdfName PREDICTOR = PdfName.newSharedInstance(
			"Predictor");
	public static final PdfName PREV = PdfName.newSharedInstance("Prev");
	public static final PdfName PROCSET = PdfName.newSharedInstance("ProcSet");
	public static final PdfName PRODUCER = PdfName.newSharedInstance(
			"Producer");
	public static final PdfName PS = PdfName.newSharedInstance("PS");

	public static final PdfName Q = PdfName.newSharedInstance("Q");

	public static final PdfName R = PdfName.newSharedInstance("R");
	public static final PdfName RL = PdfName.newSharedInstance("RL");
	public static final PdfName RANGE = PdfName.newSharedInstance("Range");
	public static final PdfName REASON = PdfName.newSharedInstance("Reason");
	public static final PdfName RECT = PdfName.newSharedInstance("Rect");
	public static final PdfName REGISTRY = PdfName.newSharedInstance("Registry");
	public static final PdfName RESOURCES = PdfName.newSharedInstance(
			"Resources");
	public static final PdfName RGB = PdfName.newSharedInstance("RGB");
	public static final PdfName ROLEMAP = PdfName.newSharedInstance("RoleMap");
	public static final PdfName ROOT = PdfName.newSharedInstance("Root");
	public static final PdfName ROTATE = PdfName.newSharedInstance("Rotate");
	public static final PdfName ROWS = PdfName.newSharedInstance("Rows");
	public static final PdfName RUNLENGTHDECODE = PdfName.newSharedInstance(
			"RunLengthDecode");

	public static final PdfName S = PdfName.newSharedInstance("S");
	public static final PdfName SCOPE = PdfName.newSharedInstance("Scope");
	public static final PdfName SE = PdfName.newSharedInstance("SE");
	public static final PdfName SECT = PdfName.newSharedInstance("Sect");
	public static final PdfName SEPARATION = PdfName.newSharedInstance(
			"Separation");
	public static final PdfName SHADING = PdfName.newSharedInstance("Shading");
	public static final PdfName SHADINGTYPE = PdfName.newSharedInstance(
			"ShadingType");
	public static final PdfName SIZE = PdfName.newSharedInstance("Size");
	public static final PdfName SMASK = PdfName.newSharedInstance("SMask");
	public static final PdfName SPAN = PdfName.newSharedInstance("Span");
	public static final PdfName STANDARD = PdfName.newSharedInstance("Standard");
	public static final PdfName SUBJECT = PdfName.newSharedInstance("Subject");
	public static final PdfName SUBTYPE = PdfName.newSharedInstance("Subtype");
	public static final PdfName STANDARDENCODING = PdfName.newSharedInstance(
			"StandardEncoding");
	public static final PdfName STEMV = PdfName.newSharedInstance("StemV");
	public static final PdfName STM = PdfName.newSharedInstance("Stm");
	public static final PdfName STRUCTTREEROOT = PdfName.newSharedInstance(
			"StructTreeRoot");
	public static final PdfName STRUCTELEM = PdfName.newSharedInstance(
			"StructElem");
	public static final PdfName STRUCTPARENT = PdfName.newSharedInstance(
			"StructParent");
	public static final PdfName STRUCTPARENTS = PdfName.newSharedInstance(
			"StructParents");
	public static final PdfName STYLE = PdfName.newSharedInstance("Style");
	public static final PdfName SUBFILTER = PdfName.newSharedInstance(
			"SubFilter");
	public static final PdfName SUMMARY = PdfName.newSharedInstance("Summary");
	public static final PdfName SUPPLEMENT = PdfName
			.newSharedInstance("Supplement");

	public static final PdfName T = PdfName.newSharedInstance("T");
	public static final PdfName TABLE = PdfName.newSharedInstance("Table");
	public static final PdfName TABS = PdfName.newSharedInstance("Tabs");
	public static final PdfName TD = PdfName.newSharedInstance("TD");
	public static final PdfName TEXT = PdfName.newSharedInstance("Text");
	public static final PdfName TH = PdfName.newSharedInstance("TH");
	public static final PdfName THREAD = PdfName.newSharedInstance("Thread");
	public static final PdfName TILINGTYPE = PdfName.newSharedInstance(
			"TilingType");
	public static final PdfName TITLE = PdfName.newSharedInstance("Title");
	public static final PdfName TOC = PdfName.newSharedInstance("TOC");
	public static final PdfName TOUNICODE = PdfName
			.newSharedInstance("ToUnicode");
	public static final PdfName TR = PdfName.newSharedInstance("TR");
	public static final PdfName TRAILER = PdfName.newSharedInstance("Trailer");
	public static final PdfName TRAPPED = PdfName.newSharedInstance("Trapped");
	public static final PdfName TRIMBOX = PdfName.newSharedInstance("TrimBox");
	public static final PdfName TRUETYPE = PdfName.newSharedInstance(
			"TrueType");
	public static final PdfName TYPE = PdfName.newSharedInstance("Type");
	public static final PdfName TYPE0 = PdfName.newSharedInstance("Type0");
	public static final PdfName TYPE1 = PdfName.newSharedInstance("Type1");
	public static final PdfName TYPE1C = PdfName
			.newSharedInstance("Type1C");
	public static final PdfName TYPE3 = PdfName.newSharedInstance("Type3");
	public static final PdfName TX = PdfName.newSharedInstance("Tx");

	public static final PdfName U = PdfName.newSharedInstance("U");
	public static final PdfName URI = PdfName.newSharedInstance("URI");
	public static final PdfName USECMAP = PdfName.newSharedInstance("UseCMap");
	public static final PdfName USENONE = PdfName.newSharedInstance("UseNone");
	public static final PdfName USEOUTLINES = PdfName.newSharedInstance(
			"UseOutlines");
	public static final PdfName USETHUMBS = PdfName.newSharedInstance(
			"UseThumbs");

	public static final PdfName V = PdfName.newSharedInstance("V");
	public static final PdfName W = PdfName.newSharedInstance("W");
	public static final PdfName W2 = PdfName.newSharedInstance("W2");
	public static final PdfName WIDTH = PdfName.newSharedInstance("Width");
	public static final PdfName WIDTHS = PdfName.newSharedInstance("Widths");
	public static final PdfName WIDGET = PdfName.newSharedInstance("Widget");
	public static final PdfName WINANSIENCODING = PdfName.newSharedInstance(
			"WinAnsiEncoding");
	public static final PdfName WHITEPOINT = PdfName.newSharedInstance(
			"WhitePoint");
	public static final PdfName WMODE = PdfName.newSharedInstance("WMode");

	public static final PdfName XFA = PdfName.newSharedInstance("XFA");
	public static final PdfName XHEIGHT = PdfName.newSharedInstance("XHeight");
	public static final PdfName XML = PdfName.newSharedInstance("XML");
	public static final PdfName XOBJECT = PdfName.newSharedInstance("XObject");
	public static final PdfName XREF = PdfName.newSharedInstance("XRef");
	public static final PdfName XREFSTM = PdfName.newSharedInstance("XRefStm");
	public static final PdfName XSTEP = PdfName.newSharedInstance("XStep");
	public static final PdfName XUID = PdfName.newSharedInstance("XUID");
	public static final PdfName XYZ = PdfName.newSharedInstance("XYZ");

	public static final PdfName YSTEP = PdfName.newSharedInstance("YStep");

	public static final PdfName OPI13 = PdfName.newSharedInstance("1.3");
	public static final PdfName DISPLAYDOCTITLE = PdfName
			.newSharedInstance("DisplayDocTitle");
	public static final PdfName VIEWERPREFERENCES = PdfName
			.newSharedInstance("ViewerPreferences");

	// Empty string as a name
	public final static PdfName NULL_STRING = PdfName.newSharedInstance("");

	public final static PdfName COLLECTION = PdfName.newSharedInstance(
			"Collection");
	public final static PdfName EmbeddedFiles = PdfName.newSharedInstance(
			"EmbeddedFiles");
	public final static PdfName EF = PdfName.newSharedInstance("EF");

	// Keeps the PDF initial matrix
	public static final PdfName SELVERIX_INIT_MATRIX = PdfName
			.newSharedInstance("SELVERIX_INIT_MATRIX");

	// Pagination
	public static final PdfName PAGINATION = PdfName.newSharedInstance(
			"Pagination");
	public static final PdfName HEADER = PdfName.newSharedInstance("Header");
	public static final PdfName FOOTER = PdfName.newSharedInstance("Footer");
	public static final PdfName COLSPAN = PdfName.newSharedInstance("ColSpan");
	public static final PdfName ROWSPAN = PdfName.newSharedInstance("RowSpan");

	/**
	 * Get thread-safe shared instance of an PdfName object, or create a new
	 * instance if one is not yet defined.
	 * 
	 * @param str
	 *            - representation of name in string format
	 */
	public static PdfName newSharedInstance(String str) {
		synchronized (ALL_SHARED) {
			// Attempt to retrieve the PDFName by its name.
			PdfName name = (PdfName) ALL_SHARED.get(str);
			// If the name is not found, then construct a new PdfName
			if (name == null) {
				name = new PdfName(str);
				ALL_SHARED.put(str, name);
			}

			return name;
		}
	}

	/**
	 * Logical name of PDFName. "Immutable"
	 */
	private final String m_name;
	/**
	 * The encoded name bytes, written after the <i>/</i> prefix in writeTo
	 */
	private final byte[] m_value;
	/**
	 * PdfNames are assumed to be immutable so they may cache their hash code
	 */
	private final int m_hashCode;

	// "/" cached as a byte array
	private static final byte[] PREFIX = PdfObject.toBytes("/");

	/**
	 * Constructor for class.
	 * 
	 * @param str
	 *            logical name of the PdfName. This string represents an entity
	 * @exception java.lang.NullPointerException -
	 *                if the logical name is null
	 */
	public PdfName(String str) {
		super(TYPE_NAME);

		m_dc.entry();

		m_name = str;

		// The following is quoted from the PDF Specification Reference 3.2.4:
		// "Regular characters are those other than white space, delimiter
		// characters
		// (see Table 3.1), or the NUMBER SIGN character (23h). Any character
		// except
		// null (character code 0) may be included in a name by writing its
		// 2-digit hexadecimal code, preceded by the NUMBER SIGN."

		// By this assumption,
		// 1. The PDFName must not contain a null character, one would assume
		// this means any "unicode null" character
		// 2. The PDFName is case-sensitive

		char[] chars = str.toCharArray();
		StringBuffer name = new StringBuffer();

		// Change any unexpected characters, e.g. non-ascii, to their
		// hexadecimal value.
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\u0000') {
				// Null characters are written as underscores
				name.append("_");
			} else if (Character.isJavaIdentifierPart(chars[i])) {
				name.append(chars[i]);
			} else if (chars[i] == '-' || chars[i] == '+' || chars[i] == ','
					|| chars[i] == '.' || chars[i] == '#') {
				name.append(chars[i]);
			} else {
				// Replace the char with its hexadecimal value
				String hexValue = Integer.toHexString(chars[i]);
				if (hexValue.length() == 1)
					name.append("#0");
				else
					name.append('#');

				name.append(hexValue);
			}
		}

		m_value = toBytes(name.toString());
		// PDFNames are immutable so may cache their hashCode
		m_hashCode = m_name.hashCode();

		if (m_dc.isEnabled(9))
			m_dc.log(9, toString());

		m_dc.exit();
	}

	/**
	 * Returns the logical name of the PdfName.
	 * 
	 * @return The PDFName's logical name
	 */
	final public String getName() {
		return m_name;
	}

	/**
	 * Returns the logical name of the PdfName
	 * 
	 * @return The PdfName's logical name
	 */
	@Override
	final public String toString() {
		return m_name;
	}

	/**
	 * Writes the PdfName, preceded by <i>/</i>, to the stream.
	 * 
	 * @param bytes
	 *            stream to which the PdfName is written
	 * @throws java.io.IOException
	 * @return How many bytes were serialized
	 */
	@Override
	public int writeTo(D2eByteArrayOutputStream bytes) throws java.io.IOException {
		bytes.write(PREFIX);
		bytes.write(m_value);
		return m_value.length + 1;
	}

	/**
	 * Compares to PdfName objects given the name(s), not the name object
	 * 
	 * @param aName
	 *            an object which is expected to be a PdfName
	 * @exception java.lang.ClassCastException
	 */
	final public int compareTo(Object aName) throws ClassCastException {
		return m_name.compareToIgnoreCase(((PdfName) aName).m_name);
	}

	/**
	 * Returns the stored hashcode
	 * 
	 * @return hashcode
	 */
	@Override
	public int hashCode() {
		return m_hashCode;
	}

	/**
	 * Determines if two PdfName objects are equal. Two PdfName object are equal
	 * if the name part of each is equal. A String equal to the name is also
	 * considered equal.
	 * 
	 * @param obj -
	 *            Object to be compared
	 * @return true if the two PdfNames are equal
	 */
	@Override
	public boolean equals(Object obj) {
		return this.equals(obj, null);
	}

	@Override
	public boolean equals(Object obj, PdfDocumentReader pdf) {
		boolean ret = false;
		if (obj == this) {
			ret = true;
		} else if (obj instanceof String) {
			if (m_name.equals(obj))
				ret = true;
		} else if (obj instanceof PdfName) {
			if (m_name.equals(((PdfName) obj).getName()))
				ret = true;
		}
		return ret;
	}

	/**
	 * PDFName objects can't be encrypted
	 */
	@Override
	public boolean isEncryptable() {
		return false;
	}

	/**
	 * Creates and returns a duplicate of this PdfObject. The Returned object is
	 * guaranteed to be exactly the same type as the original object, but will
	 * not be linked up as a child to the original.
	 * 
	 * @return the new duplicate of this Object
	 * @see com.selverix.d2e.transform.component.pdf.common.PdfObject#duplicate
	 */
	@Override
	public PdfObject duplicate() {
		return new PdfName(m_name);
	}

	/**
	 * Used for writing the binary representation of this PdfName to be digested
	 * for creating a digital signature.
	 * 
	 * @param o
	 *            stream to which the digest bytes are written
	 * @exception IOException
	 */
	@Override
	public void writeDigestBytes(ByteArrayOutputStream o) throws IOException {
		super.writeDigestBytes(o);
		writeInt32(o, m_value.length);
		o.write(m_value);
	}
}
