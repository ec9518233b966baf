/*
 * Turns font names and image sources into named PDF resources. For each one it builds a Type1 font
 * dictionary or an image XObject stream and hands it to the file reader to get an object number.
 * getResourceName and getObjectNumber dispatch on whether the key is a String or an ImageSource.
 * registerFont and registerImage cache each result in the entries map under that key, so a
 * repeated key returns the same name and object number. Fonts and images share one counter, so
 * names run XFNT0, XIMG1, XFNT2 in registration order.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfBoolean;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.XrefEntry;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.color.ColorPalette;
import com.selverix.d2e.util.compress.CcittFilter;
import com.selverix.d2e.util.compress.CompressionFilter;
import com.selverix.d2e.util.compress.CompressionType;
import com.selverix.d2e.util.compress.ImageCompressor;
import com.selverix.d2e.util.compress.parm.DataFilterParm;
import com.selverix.d2e.util.compress.parm.FlateCompressionParm;
import com.selverix.d2e.util.compress.parm.PredictorEnum;
import com.selverix.d2e.util.image.ImageSource;
import com.selverix.d2e.util.image.IndexedImage;
import com.selverix.d2e.util.image.InvertibleImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ResourceNamer {
	
	PdfFileReader fileReader;
	/**
	 * Raw map keyed by a font name String or an ImageSource, holding ResourceEntry values; lookups
	 * depend on the key's equals and hashCode.
	 */
	HashMap entries;
	
	/**
	 * Pairs the name handed to callers with the object number the file reader assigned to the
	 * written object.
	 */
	class ResourceEntry {
		public PdfName name;
		public int objectNumber;
	}
	
	/**
	 * Shared suffix for both XFNT and XIMG names, so each registration uses a different number.
	 */
	int resourceCount = 0;
	
	public ResourceNamer(PdfFileReader fileReader) {
		this.fileReader = fileReader;
		entries = new HashMap();
	}
	
	/**
	 * Keys of any other type throw here and are never cached.
	 */
	public PdfName getResourceName(Object obj) throws IOException, PdfParseException {
		if (obj instanceof String) {
			return registerFont((String)obj);
		} else if (obj instanceof ImageSource) {
			return registerImage((ImageSource)obj);
		}
		throw new PdfParseException("Unrecognized object type.");
	}
	
	final PdfName registerFont(String name) throws IOException, PdfParseException {
		if (entries.containsKey(name)) {
			return ((ResourceEntry)entries.get(name)).name;
		}
		
		// The name is taken from the counter before the reader is called, and the count is raised
		// at once.
		PdfName resourceName = new PdfName("XFNT" + resourceCount);
		resourceCount++;
		
		PdfDictionary fontDict = new PdfDictionary();
		fontDict.add(PdfName.TYPE, PdfName.FONT);
		fontDict.add(PdfName.SUBTYPE, PdfName.TYPE1);
		fontDict.add(PdfName.BASEFONT, new PdfName(name));
		fontDict.add(PdfName.ENCODING, PdfName.WINANSIENCODING);
		
		// The object number from this entry is what getObjectNumber later returns for the same
		// font name.
		XrefEntry xrefEntry = fileReader.getReusedObjectEntry(fontDict);
		ResourceEntry resourceEntry = new ResourceEntry();
		resourceEntry.objectNumber = xrefEntry.objectNumber;
		resourceEntry.name = resourceName;
		
		entries.put(name, resourceEntry);
		
		return resourceName;
	}
	
	final PdfName registerImage(ImageSource image) throws IOException, PdfParseException {
		if (entries.containsKey(image)) {
			return ((ResourceEntry)entries.get(image)).name;
		}
		
		// The counter is read here but only raised after the stream is fully built, so if anything
		// throws in between, the next registration reuses this number.
		PdfName resourceName = new PdfName("XIMG" + resourceCount);
		
		PdfStream imageStream = new PdfStream();
		PdfDictionary dict = imageStream.getDictionary();
		dict.add(PdfName.TYPE, PdfName.XOBJECT);
		dict.add(PdfName.SUBTYPE, PdfName.IMAGE);
		dict.add(PdfName.WIDTH, new PdfInteger(image.getWidth()));
		dict.add(PdfName.HEIGHT, new PdfInteger(image.getHeight()));
		
		int bitsPerComponent = image.getBitsPerComponent();
		// A 24-bit source is written with 8 bits per component, one per RGB channel.
		if (bitsPerComponent == 24) {
			bitsPerComponent = 8;
		}
		dict.add(PdfName.BITSPERCOMPONENT, new PdfInteger(bitsPerComponent));
		
		// Zero is also returned when the image reports no filters; then no Filter key is added and
		// the compressed data is still appended.
		if (applyFilters(image, dict) == 0) {//0 indicates success
			imageStream.append(image.getCompressedData());
		} else {
			imageStream.append(image.getRawData());
			
			// On failure both keys are dropped so that the raw bytes are not described as encoded.
			dict.removeKey(PdfName.FILTER);
			dict.removeKey(PdfName.DECODEPARMS);
		}
		
		// Types without a case, such as 3, get no ColorSpace entry.
		switch(image.getType()) {
		case 2: // RGB
			dict.add(PdfName.COLORSPACE, PdfName.DEVICERGB);
			break;
		case 5: // gray
			dict.add(PdfName.COLORSPACE, PdfName.DEVICEGRAY);
			break;
		case 0: // bitonal
			dict.add(PdfName.IMAGEMASK, PdfBoolean.TRUE);
			PdfArray decodeArray = new PdfArray();
			
			boolean isCcitt = false;
			// applyFilters stores Filter only as an array. After a failure the key has been
			// removed, so filters is null and the mask is treated as not CCITT.
			PdfArray filters = (PdfArray) dict.get(PdfName.FILTER);
			if (filters != null) {
				if (filters.contains(PdfName.CCITTFAXDECODE) || filters.contains(PdfName.CCF)) {
					isCcitt = true;
				}
			}
			
			// A type-0 source that is not an InvertibleImage fails here with ClassCastException.
			boolean inverted = ((InvertibleImage)image).isInverted();
			
			//CCITT-encoded masks use the opposite decode polarity
			if (isCcitt) {
				// CCITT data that is not inverted gets [0 1], while plain data that is not
				// inverted gets [1 0]; inversion swaps each case.
				if (inverted == false) {
					decodeArray.add(PdfInteger.ZERO);
					decodeArray.add(PdfInteger.ONE);
				} else {
					decodeArray.add(PdfInteger.ONE);
					decodeArray.add(PdfInteger.ZERO);
				}
			} else {
				if (inverted == true) {
					decodeArray.add(PdfInteger.ZERO);
					decodeArray.add(PdfInteger.ONE);
				} else {
					decodeArray.add(PdfInteger.ONE);
					decodeArray.add(PdfInteger.ZERO);
				}
			}
			
			dict.add(PdfName.DECODE, decodeArray);
			break;
		case 1: // indexed
			// Builds [/Indexed /DeviceRGB hival table], where hival is the highest palette index;
			// for example, a 256-colour palette gives 255.
			PdfArray paletteArray = new PdfArray(PdfName.INDEXED);
			paletteArray.add(PdfName.DEVICERGB);
			ColorPalette palette = ((IndexedImage)image).getPalette();
			paletteArray.add(new PdfInteger(palette.getColorCount()-1));
			paletteArray.add(new PdfString(palette.getColorTable()));
			dict.add(PdfName.COLORSPACE, paletteArray);
			
			// A colour-key mask is added only when the image has no separate mask. A transparent
			// index of 3 gives Mask [3 3]; a negative index adds nothing.
			if (image.getMask() == null) {
				PdfArray maskArray = new PdfArray();
				int transparentColor = ((IndexedImage)image).getPalette().getTransparentIndex();
				if (transparentColor >= 0) {
					PdfInteger transInt = new PdfInteger(transparentColor);
					maskArray.add(transInt);
					maskArray.add(transInt);
					dict.add(PdfName.MASK, maskArray);
				}
			}
			break;
		case 4: // CMYK
			dict.add(PdfName.COLORSPACE, PdfName.DEVICECMYK);
			break;
		}
		
		resourceCount++;
		XrefEntry xrefEntry = fileReader.getReusedObjectEntry(imageStream);
		ResourceEntry resourceEntry = new ResourceEntry();
		resourceEntry.name = resourceName;
		resourceEntry.objectNumber = xrefEntry.objectNumber;
		entries.put(image, resourceEntry);
		
		return resourceName;
	}
	
	/**
	 * Unknown keys are registered on first use. Unsupported types throw from getResourceName
	 * before the map lookup can fail.
	 */
	public int getObjectNumber(Object obj) throws IOException, PdfParseException {
		if (entries.containsKey(obj) == false) {
			//register the object first
			getResourceName(obj);
		}
		return ((ResourceEntry)entries.get(obj)).objectNumber;
	}
	
	/**
	 * 
	 * @return 0 for success
	 * -1 for fail
	 */
	protected int applyFilters(ImageSource image, PdfDictionary dict) {
		CompressionFilter[] filters = image.getFilters();		
		
		// With no filters the dictionary is left untouched.
		if (filters == null || filters.length == 0) { return 0; }
		
		// Get filters and decoderParms from the dictionary
		PdfArray dictFilters = null;
		PdfArray dictDecodeParms = null;
		
		int filterArrayIdx;
		
		// Get or create the filter array
		if (dict.hasKey(PdfName.FILTER)) { 
			// A single existing filter is wrapped in an array so that new names can follow it.
			// filterArrayIdx counts the entries that were there before this call, so a rollback
			// trims back to that count.
			PdfObject filterObj = dict.get(PdfName.FILTER);
			if (filterObj instanceof PdfArray) {
				dictFilters = (PdfArray)filterObj;
				filterArrayIdx = dictFilters.getSize();
				
			} else {
				dictFilters = new PdfArray(filterObj);
				dict.add(PdfName.FILTER, dictFilters);
				filterArrayIdx = 0;
			}
		} else {
			dictFilters = new PdfArray();
			dict.add(PdfName.FILTER, dictFilters);
			filterArrayIdx = 0;
		}
		
		// Get or create the decode parms array
		if (dict.hasKey(PdfName.DECODEPARMS)) {
			// The rollback trims this array to the same count as the filter array. This relies on
			// both arrays staying parallel, since every branch below appends exactly one parameter
			// per filter name.
			PdfObject decodeObj = dict.get(PdfName.DECODEPARMS);
			if (decodeObj instanceof PdfArray) {
			dictDecodeParms = (PdfArray)decodeObj;
			} else {
				dictDecodeParms = new PdfArray(decodeObj);
				dict.add(PdfName.DECODEPARMS, dictDecodeParms);
			}
		} else { 
			dictDecodeParms = new PdfArray();
			dict.add(PdfName.DECODEPARMS, dictDecodeParms);
		}
		
		for (int f = 0; f < filters.length; f++) {
			
			CompressionType type = filters[f].getCompressionType();
			
			if (type == ImageCompressor.FLATE_COMPRESSION) {
				dictFilters.add(PdfName.FLATEDECODE);
				
				// Flate filters are expected to carry a FlateCompressionParm.
				FlateCompressionParm fParm = (FlateCompressionParm) filters[f].getParm();
				if (fParm == null) {
					dictDecodeParms.add(PdfNull.NULL);
				} else {
					DataFilterParm dfParm = fParm.getFilter();
					// Returns without trimming the arrays, but registerImage drops both keys on
					// any nonzero result.
					if (dfParm.getPredictorPresent() == false) {
						return -1; 
					} else {
						// When columns is zero, no parameter dictionary is written and the slot is
						// null.
						if (dfParm != null && dfParm.getColumns() != 0) {
							PdfDictionary flateParm = new PdfDictionary();
							flateParm.add(PdfName.COLUMNS, new PdfInteger(dfParm.getColumns()));
							
							// TIFFNONE maps to Predictor 1, TIFFHORIZ to 2, and ADAPTIVE to 15
							// with Colors and BitsPerComponent; any other predictor gets only
							// Columns.
							PredictorEnum predictor = dfParm.getPredictor();
							if (predictor == PredictorEnum.TIFFNONE) {
								flateParm.add(PdfName.PREDICTOR, new PdfInteger(1));
							} else if (predictor == PredictorEnum.TIFFHORIZ) {
								flateParm.add(PdfName.PREDICTOR, new PdfInteger(2));
							} else if (predictor == PredictorEnum.ADAPTIVE) {
								flateParm.add(PdfName.COLORS, new PdfInteger(dfParm.getColors()));
								flateParm.add(PdfName.BITSPERCOMPONENT, new PdfInteger(dfParm.getBitsPerComponent()));
								flateParm.add(PdfName.PREDICTOR, new PdfInteger(15));
							}
							
							dictDecodeParms.add(flateParm);
						} else {
							dictDecodeParms.add(PdfNull.NULL);
						}	
					}
				}
			} else if (type == ImageCompressor.DCTDECODE_COMPRESSION) {
				dictFilters.add(PdfName.DCTDECODEFILTER);
				dictDecodeParms.add(PdfNull.NULL);
				
			} else if (type == ImageCompressor.LZW_COMPRESSION) {
				dictFilters.add(PdfName.LZWDECODE);
				dictDecodeParms.add(PdfNull.NULL);
			} else if (type == ImageCompressor.RL_COMPRESSION) {
				dictFilters.add(PdfName.RUNLENGTHDECODE);
				dictDecodeParms.add(PdfNull.NULL);
			} else if (type == ImageCompressor.GROUP32D_COMPRESSION) {
				// Will NOT write out CCITT3data
				return -1;
			} else if (type == ImageCompressor.GROUP4_COMPRESSION || type == ImageCompressor.GROUP31D_COMPRESSION) {
					PdfDictionary fParm = new PdfDictionary();
					int width = image.getWidth();
					
					// A width of 100 leaves a remainder of 4, so byte-aligned data is refused,
					// while a width of 96 passes.
					if (width % 8 != 0) {
						if ( ((CcittFilter)filters[f]).isEncodedByteAlign() ) {
							return -1;
						}
					}
					
					// In CCITTFaxDecode, K -1 means pure two-dimensional Group 4 and K 0 means
					// one-dimensional Group 3.
					int k = -1;
					
					if (type == ImageCompressor.GROUP31D_COMPRESSION) {
						if ( ((CcittFilter)filters[f]).isEncodedByteAlign() ) {
							fParm.add(PdfName.ENCODEDBYTEALIGN, PdfBoolean.TRUE);
						}
						k = 0;
					}
					fParm.add(PdfName.K, new PdfInteger(k));
					fParm.add(PdfName.COLUMNS, new PdfInteger(width));
					
					dictFilters.add(PdfName.CCITTFAXDECODE);					
					dictDecodeParms.add(fParm);
					
				} else if (type == ImageCompressor.ASCII85_COMPRESSION) {
					dictFilters.add(PdfName.ASCII85DECODE);
					dictDecodeParms.add(PdfNull.NULL);
				} else if (type == ImageCompressor.ASCIIHEX_COMPRESSION) {
					dictFilters.add(PdfName.ASCIIHEXDECODE);
					dictDecodeParms.add(PdfNull.NULL);
				} else {
					//before exiting, remove the filters that were added
					List filterList = dictFilters.getList();
					// Removes only the entries appended during this call.
					while (filterList.size() > filterArrayIdx) {
						filterList.remove(filterArrayIdx);
					}
					List decodeList = dictDecodeParms.getList();
					while (decodeList.size() > filterArrayIdx) {
						decodeList.remove(filterArrayIdx);
					}
					return -1;
				}
		}
		
		return 0;
	}

}
