/*
 * Extracts embedded font programs from a PDF into a directory, and can also extract JPEG images.
 * It is driven from the command line. extractFonts parses the arguments and loads the document
 * through PdfDocumentReader. It then walks the pages from the start page, climbing /Parent links
 * until it reaches a dictionary that carries /Resources, and saves each font file and DCT image
 * listed there. A single set of object numbers, shared across all pages, stops a parent node,
 * resource dictionary, font dictionary, font, font file or XObject from being processed twice.
 * writeLittleEndianInt builds the PFB segment headers, and outputFile confines font file names to
 * the output directory.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.io.IoUtility;
import com.selverix.d2e.parm.FileDef;
import com.selverix.d2e.parm.FileDefList;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class tries to extract fonts from a PDF.
 * <p>
 * In order to extract fonts from the pages of a PDF, we have follow a path
 * through it's object structure: Starting from a page object, we check the
 * /Resources object for /Font names. Each of these names must be resolved
 * indirectly in order to get the Font descriptor object. If there's a Font
 * descriptor, we can check the various Font* keys for Type-1 or TrueType fonts.
 * <p>
 * The document structure is thus walked page-by-page. Fonts already extracted
 * are recognized by their indirect reference number to avoid duplicate
 * extraction of the same font more than once.
 */

public class FontExtractor {
	/**
	 * args[0] is the PDF path and args[1] the output directory; any further arguments are options.
	 * With fewer than two arguments it prints usage and exits with status 0.
	 */
	public static void extractFonts(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println(
					"The program tries to extract embedded Type1/TrueType/Type1C fonts and Jpeg images from a given PDF file.");
			System.out.println("Usage: ExtractFont <pdffile> <dir> [/I] [/S=<start>] [/E=<end>]");
			System.out.println("<pdffile>  PDF file name");
			System.out.println("<dir>      Directory to store extracted fonts");
			System.out.println("/I         Extract images as well (only Jpeg supported)");
			System.out.println("/S=<start> Starting page, use negative numbers to count backwards");
			System.out.println("/E=<end>   Ending page");
			System.exit(0);
		}
		String pdfFile = args[0];
		String outputDir = args[1];
		HashMap options = new HashMap();
		String key;
		String value;
		int idx;
		// Only arguments starting with '/' count as options. For "/S=5" both "S" -> "5" and "S=5"
		// -> TRUE are stored. A bare "/I" stores "I" -> TRUE, which is all the image check needs.
		for (int i = 2; i < args.length; ++i) {
			if (args[i].charAt(0) != '/')
				continue;
			idx = args[i].indexOf('=');
			if (idx > 0) {
				key = args[i].substring(1, idx).toUpperCase();
				value = args[i].substring(idx + 1);
				options.put(key, value);
			}
			options.put(args[i].substring(1).toUpperCase(), Boolean.TRUE);
		}

		IoUtility ioUtility = new IoUtility();
		FileDefList flist = new FileDefList();
		FileDef fdef = new FileDef(pdfFile);
		flist.addEntry(fdef);
		// The file list holds the single PDF, and the reader below consumes the resulting stream.
		D2EInputStream dis = ioUtility.createInputStream(flist, "{nocrlf}");

		PdfDocumentReader pr = new PdfDocumentReader(dis);
		pr.loadDocument();

		// Encrypted documents are rejected outright, and the program exits with status 0.
		if (pr.isEncrypted()) {
			System.out.println("File encrypted. Cannot proceed.");
			System.exit(0);
		}
		int maxPage = pr.getPageCount();
		int startPage = 1;
		// endPage 0 means no upper bound, because the loop condition accepts any endPage <= 0.
		int endPage = 0;
		if (options.containsKey("S")) {
			startPage = Integer.parseInt((String) options.get("S"));
			// A negative start counts back from the end: with maxPage 10, /S=-2 gives 10 + 1 - 2 =
			// 9. /E is handled the same way.
			if (startPage < 0)
				startPage = maxPage + 1 + startPage;
		}
		if (options.containsKey("E")) {
			endPage = Integer.parseInt((String) options.get("E"));
			if (endPage < 0)
				endPage = maxPage + 1 + endPage;
		}
		Iterator pageIterator = pr.getPageIterator(startPage);
		// pagecount starts at startPage and is used only for progress messages and image file
		// names.
		int pagecount = startPage;
		// Holds the indirect object numbers already handled. Because it is shared by every page, a
		// font or image used on many pages is written only once.
		HashSet seenRes = new HashSet();
		for (; pageIterator.hasNext() && (endPage <= 0 || pagecount <= endPage); ++pagecount) {
			System.out.println("Checking page " + pagecount + " of " + maxPage);
			PdfDictionary page = (PdfDictionary) pageIterator.next();

			// check if we already have a /Resources dict in the pagetree
			// we also need to keep track of where we get those resources
			boolean alreadyHaveSeen = false;
			// Climbs to the nearest ancestor with /Resources, recording each parent's number. If a
			// parent was already recorded, an earlier page has handled that inherited resource
			// set, so this page is skipped.
			while (!page.hasKey(PdfName.RESOURCES) && page.hasKey(PdfName.PARENT)) {
				IndirectReference iref = (IndirectReference) page.get(PdfName.PARENT);
				Integer intRef = new Integer(iref.getNumber());
				if (seenRes.contains(intRef)) {
					alreadyHaveSeen = true;
					break;
				}
				page = (PdfDictionary) pr.resolve(iref);
				seenRes.add(intRef);
			}
			if (alreadyHaveSeen) {
				continue;
			}
			PdfObject resObject = null;

			// A page that has no /Resources anywhere up its chain has nothing to extract.
			if (!page.hasKey(PdfName.RESOURCES))
				continue;

			//
			// the /Resources dictionary may be an indirect object
			//
			PdfDictionary res = null;
			resObject = page.get(PdfName.RESOURCES);
			// Only indirect resource dictionaries can be recognised again by number. A direct
			// dictionary is processed every time it appears.
			if (resObject instanceof IndirectReference) {
				IndirectReference resRef = (IndirectReference) resObject;
				Integer intRef = new Integer(resRef.getNumber());
				if (seenRes.contains(intRef))
					continue;
				seenRes.add(intRef);
				res = (PdfDictionary) pr.resolve(resObject);
			}
			else {
				res = (PdfDictionary) resObject;
			}

			//
			// first try to extract the Fonts
			//
			if (res.hasKey(PdfName.FONT)) {
				// If the /Font dictionary was already seen, the continue leaves this page, so its
				// images are not checked either.
				resObject = res.get(PdfName.FONT);
				if (resObject instanceof IndirectReference) {
					IndirectReference resRef = (IndirectReference) resObject;
					Integer intRef = new Integer(resRef.getNumber());
					if (seenRes.contains(intRef))
						continue;
					seenRes.add(intRef);
				}
				PdfDictionary fonts = (PdfDictionary) pr.resolve(resObject);
				Enumeration fontNames = fonts.keys();
				while (fontNames.hasMoreElements()) {
					PdfName fontName = (PdfName) fontNames.nextElement();
					// Each font entry is cast to an indirect reference, so the dedupe below works
					// on font object numbers.
					IndirectReference fontRef = (IndirectReference) fonts.get(fontName);
					Integer intRef = new Integer(fontRef.getNumber());
					if (seenRes.contains(intRef))
						continue;
					seenRes.add(intRef);
					PdfDictionary font = (PdfDictionary) pr.resolve(fontRef);
					PdfName subtype = (PdfName) font.get(PdfName.SUBTYPE);
					PdfName basefont = (PdfName) font.get(PdfName.BASEFONT);
					String basefontName = basefont.getName();
					System.out.print("Analyzing font " + basefontName);
					// Type1 fonts are written as .pfb from /FontFile, or as .cff from /FontFile3.
					// Otherwise the font is reported as not embedded.
					if (subtype.equals(PdfName.TYPE1)) {
						PdfObject fontDescriptorObject = font.get(PdfName.FONTDESCRIPTOR);
						// A Type1 font without a descriptor is treated as one of the built-in
						// fonts and skipped.
						if (!font.hasKey(PdfName.FONTDESCRIPTOR)) {
							System.out.println(" - looks like a built-in Type-1 font");
							continue;
						}
						PdfDictionary fontDescriptor = (PdfDictionary) pr.resolve(fontDescriptorObject);
						if (fontDescriptor.hasKey(PdfName.FONTFILE)) {
							IndirectReference iref = (IndirectReference) fontDescriptor.get(PdfName.FONTFILE);
							intRef = new Integer(iref.getNumber());
							if (seenRes.contains(intRef))
								continue;
							seenRes.add(intRef);
							PdfName font_name = (PdfName) fontDescriptor.get(PdfName.FONTNAME);
							String fontFileName = font_name.getName();
							// A subset font carries a tag before '+', so "ABCDEF+Helvetica"
							// becomes "Helvetica (subset ABCDEF).pfb".
							int idx2 = fontFileName.indexOf('+');
							if (idx2 >= 0)
								fontFileName = fontFileName.substring(idx2 + 1) + " (subset " + fontFileName.substring(0, idx2) + ")";
							fontFileName += ".pfb";
							File outFile = outputFile(outputDir, fontFileName);
							FileOutputStream fos = new FileOutputStream(outFile);
							PdfStream fontStream = (PdfStream) pr.resolve(iref);
							// Filters are decoded before getByteArray, so the file receives the
							// plain font program rather than, for example, Flate-compressed data.
							PdfParserUtilities.decodeFilters(fontStream);
							PdfDictionary streamDictionary = fontStream.getDictionary();
							// Length1, Length2 and Length3 are the sizes of the clear-text,
							// encrypted binary and trailing portions of the decoded Type 1
							// program. They are laid out back to back in pfb.
							int length1 = ((PdfInteger) pr.resolve(streamDictionary.get(PdfName.LENGTH1))).getValue();
							int length2 = ((PdfInteger) pr.resolve(streamDictionary.get(PdfName.LENGTH2))).getValue();
							int length3 = ((PdfInteger) pr.resolve(streamDictionary.get(PdfName.LENGTH3))).getValue();
							byte[] pfb = fontStream.getByteArray();
							// Each PFB segment starts with byte 0x80 (written as -128) and a type:
							// 1 for ASCII, 2 for binary. A 4-byte little-endian length follows.
							// For length1 1500 the header is 80 01 DC 05 00 00.
							fos.write(-128);
							fos.write(1);
							writeLittleEndianInt(fos, length1);
							fos.write(pfb, 0, length1);
							fos.write(-128);
							fos.write(2);
							writeLittleEndianInt(fos, length2);
							fos.write(pfb, length1, length2);
							fos.write(-128);
							fos.write(1);
							writeLittleEndianInt(fos, length3);
							fos.write(pfb, length1 + length2, length3);
							// Type 3 marks end of file and carries no length.
							fos.write(-128);
							fos.write(3);
							fos.flush();
							fos.close();
							System.out.println(" - Type-1 font saved to " + outFile.getAbsolutePath());
						} else {
							if (fontDescriptor.hasKey(PdfName.FONTFILE3)) {
								IndirectReference iref = (IndirectReference) fontDescriptor.get(PdfName.FONTFILE3);
								intRef = new Integer(iref.getNumber());
								if (seenRes.contains(intRef))
									continue;
								seenRes.add(intRef);
								PdfName font_name = (PdfName) fontDescriptor.get(PdfName.FONTNAME);
								String fontFileName = font_name.getName();
								int idx2 = fontFileName.indexOf('+');
								if (idx2 >= 0)
									fontFileName = fontFileName.substring(idx2 + 1) + " (subset " + fontFileName.substring(0, idx2) + ")";
								// The FontFile3 stream is written as-is after filter decoding,
								// with no segment headers.
								fontFileName += ".cff";
								File outFile = outputFile(outputDir, fontFileName);
								FileOutputStream fos = new FileOutputStream(outFile);
								PdfStream fontStream = (PdfStream) pr.resolve(iref);
								PdfParserUtilities.decodeFilters(fontStream);
								byte[] cff = fontStream.getByteArray();
								fos.write(cff);
								fos.flush();
								fos.close();
								System.out.println(" - Type-1C font saved to " + outFile.getAbsolutePath());
							} else {
								System.out.println(" - Type-1 font not embedded");
							}
						}
						continue;
					}
					if (subtype.equals(PdfName.TRUETYPE)) {
						PdfObject fontDescriptorObject = font.get(PdfName.FONTDESCRIPTOR);
						PdfDictionary fontDescriptor = (PdfDictionary) pr.resolve(fontDescriptorObject);
						// Unlike the Type1 path, a TrueType font whose descriptor resolves to null
						// is reported as not embedded rather than dereferenced.
						if (fontDescriptor != null && fontDescriptor.hasKey(PdfName.FONTFILE2)) {
							IndirectReference fontFileRef = (IndirectReference) fontDescriptor.get(PdfName.FONTFILE2);
							intRef = new Integer(fontFileRef.getNumber());
							if (seenRes.contains(intRef))
								continue;
							seenRes.add(intRef);
							PdfName font_name = (PdfName) fontDescriptor.get(PdfName.FONTNAME);
							String fontFileName = font_name.getName();
							int idx2 = fontFileName.indexOf('+');
							if (idx2 >= 0)
								fontFileName = fontFileName.substring(idx2 + 1) + " (subset " + fontFileName.substring(0, idx2) + ")";
							fontFileName += ".ttf";
							File outFile = outputFile(outputDir, fontFileName);
							FileOutputStream fos = new FileOutputStream(outFile);
							PdfStream fontStream = (PdfStream) pr.resolve(fontFileRef);
							PdfParserUtilities.decodeFilters(fontStream);
							PdfDictionary streamDictionary = fontStream.getDictionary();
							int length1 = ((PdfInteger) pr.resolve(streamDictionary.get(PdfName.LENGTH1))).getValue();
							byte[] pfb = fontStream.getByteArray();
							fos.write(pfb);
							fos.flush();
							fos.close();
							System.out.println(" - TrueType font saved to " + outFile.getAbsolutePath());
						} else {
							System.out.println(" - TrueType font not embedded");
						}
						continue;
					}
					// A Type0 font has no descriptor of its own. The first entry of
					// /DescendantFonts is resolved and its /FontDescriptor used. Only a /FontFile2
					// program is extracted from it.
					if (subtype.equals(PdfName.TYPE0)) {
						PdfObject fontDescriptorObject = font.get(PdfName.DESCENDANTFONTS);
						fontDescriptorObject = pr.resolve(fontDescriptorObject);
						PdfArray pa = (PdfArray) fontDescriptorObject;
						fontDescriptorObject = pr.resolve(pa.get(0));
						PdfDictionary pd = (PdfDictionary) fontDescriptorObject;
						fontDescriptorObject = pd.get(PdfName.FONTDESCRIPTOR);
						PdfDictionary fontDescriptor = (PdfDictionary) pr.resolve(fontDescriptorObject);
						if (fontDescriptor.hasKey(PdfName.FONTFILE2)) {
							IndirectReference fontFileRef = (IndirectReference) fontDescriptor.get(PdfName.FONTFILE2);
							intRef = new Integer(fontFileRef.getNumber());
							if (seenRes.contains(intRef))
								continue;
							seenRes.add(intRef);
							PdfName font_name = (PdfName) fontDescriptor.get(PdfName.FONTNAME);
							String fontFileName = font_name.getName();
							int idx2 = fontFileName.indexOf('+');
							if (idx2 >= 0)
								fontFileName = fontFileName.substring(idx2 + 1) + " (subset " + fontFileName.substring(0, idx2) + ")";
							fontFileName += ".ttf";
							File outFile = outputFile(outputDir, fontFileName);
							FileOutputStream fos = new FileOutputStream(outFile);
							PdfStream fontStream = (PdfStream) pr.resolve(fontFileRef);
							PdfParserUtilities.decodeFilters(fontStream);
							PdfDictionary streamDictionary = fontStream.getDictionary();
							int tmp = ((PdfInteger) pr.resolve(streamDictionary.get(PdfName.LENGTH1))).getValue();
							byte[] pfb = fontStream.getByteArray();
							fos.write(pfb);
							fos.flush();
							fos.close();
							System.out.println(" - CJK TrueType font saved to " + outFile.getAbsolutePath());
						} else {
							System.out.println(" - TrueType font not embedded");
						}
						continue;
					}
					//
					// other font type
					//
					System.out.println(" - unsupported font type " + subtype.getName());
				}
			}
			//
			// extract images if requested
			//
			if (options.containsKey("I") && res.hasKey(PdfName.XOBJECT)) {
				// The /XObject dictionary is deduplicated by number in the same way as /Font.
				resObject = res.get(PdfName.XOBJECT);
				if (resObject instanceof IndirectReference) {
					IndirectReference resRef = (IndirectReference) resObject;
					Integer intRef = new Integer(resRef.getNumber());
					if (seenRes.contains(intRef))
						continue;
					seenRes.add(intRef);
				}
				PdfDictionary xrefs = (PdfDictionary) pr.resolve(resObject);
				Enumeration xnames = xrefs.keys();
				while (xnames.hasMoreElements()) {
					PdfName xname = (PdfName) xnames.nextElement();
					IndirectReference iref = (IndirectReference) xrefs.get(xname);
					Integer intRef = new Integer(iref.getNumber());
					if (seenRes.contains(intRef))
						continue;
					seenRes.add(intRef);
					PdfStream xobj = (PdfStream) pr.resolve(iref);
					PdfDictionary xdict = xobj.getDictionary();
					// Form XObjects and any other non-image subtypes are skipped, but their
					// numbers stay recorded.
					if (!((PdfName) xdict.get(PdfName.SUBTYPE)).equals(PdfName.IMAGE))
						continue;
					PdfObject filter = xdict.get(PdfName.FILTER);
					int width = ((PdfInteger) xdict.get(PdfName.WIDTH)).getValue();
					int height = ((PdfInteger) xdict.get(PdfName.HEIGHT)).getValue();
					// Only images whose /Filter is the single name /DCTDecode are saved, under a
					// name built from the page number, object number and size. All other images
					// are skipped.
					if (filter instanceof PdfName && ((PdfName) filter).equals(PdfName.DCTDECODEFILTER)) {
						// For page 3, object 42 and a 640 by 480 image the file is "Page 3 object
						// 42 640x480.jpg". The object number keeps names unique within a page.
						String imgname = "Page " + pagecount + " object " + iref.getNumber() + " " + width + "x" + height + ".jpg";
						File outFile = new File(outputDir, imgname);
						FileOutputStream fos = new FileOutputStream(outFile);
						xobj = (PdfStream) pr.resolve(iref);
						// Unlike the font streams, decodeFilters is not applied here, so the bytes
						// written are the stream's data as stored.
						fos.write(xobj.getByteArray());
						fos.flush();
						fos.close();
						System.out.println("Image saved to " + outFile.getAbsolutePath());
					}
				}
			}
		}
		System.out.println("Done.");

		// The reader is closed only after every requested page has been processed.
		pr.close();
	}

	/**
	 * Writes the int as a 4 byte little endian num to the OutputStream
	 * 
	 * @param out
	 *            The OutputStream to write to
	 * @param num
	 *            The number to write
	 * @throws IOException
	 */
	public static void writeLittleEndianInt(OutputStream out, int num) throws IOException {
		// Emits the lowest byte first by repeated modulo and division: 1500 gives 220, 5, 0, 0.
		for (int jj = 0; jj < 4; jj++) {
			out.write((byte) (num % 256));
			num /= 256;
		}
	}

	/**
	 * Builds the output file for the given name and makes sure it resolves to
	 * a file directly inside the output directory
	 */
	private static File outputFile(String outputDir, String name) throws IOException {
		// The output directory is canonicalised and compared with the canonical parent of the
		// target. Any name containing a path separator or ".." that leaves the directory, such as
		// "a/b.pfb" or "../x.pfb", throws IOException instead of being written.
		File base = new File(outputDir, ".").getCanonicalFile();
		File file = new File(outputDir, name);
		if (!base.equals(file.getCanonicalFile().getParentFile()))
			throw new IOException("Invalid output file name " + name);
		return file;
	}

}
