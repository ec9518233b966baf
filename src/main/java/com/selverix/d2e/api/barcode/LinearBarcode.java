package com.selverix.d2e.api.barcode;

import uk.org.okapibarcode.backend.Codabar;
import uk.org.okapibarcode.backend.Code11;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code3Of9Extended;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.MsiPlessey;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Upc;

/**
 * A one-dimensional barcode. The type numbers are: 0 Code 39, 1 Code 39 extended, 2 Interleaved
 * 2 of 5, 3 Code 11, 4 Codabar, 5 MSI Plessey, 6 UPC-A, 7 Industrial 2 of 5, 8 Matrix 2 of 5,
 * 9 Code 93, 10 EAN-13, 11 EAN-8, 12 UPC-E, 13 Code 128, 14 Code 93 extended, 15 POSTNET,
 * 16 PLANET, 17 UCC/GS1-128.
 */
public class LinearBarcode extends BaseBarcode {
	int m_type = 0;
	boolean m_showText = false;

	/** set the symbology by its type number */
	public void setType(int type) {
		m_type = type;
	}

	/** show the human-readable text under the bars */
	public void setShowText(boolean showText) {
		m_showText = showText;
	}

	Symbol createSymbol(String data) {
		Symbol symbol;
		switch (m_type) {
		case 0: symbol = new Code3Of9(); break;
		case 1: symbol = new Code3Of9Extended(); break;
		case 2: symbol = new Code2Of5(Code2Of5.ToFMode.INTERLEAVED); break;
		case 3: symbol = new Code11(); break;
		case 4:
			symbol = new Codabar();
			// start and stop characters are added where the data has none
			if ("ABCD".indexOf(data.charAt(0)) < 0)
				data = "A" + data + "A";
			break;
		case 5: symbol = new MsiPlessey(); break;
		// the check digit is always computed, so a given one is dropped
		case 6: symbol = new Upc(Upc.Mode.UPCA); data = digits(data, 11); break;
		case 7: symbol = new Code2Of5(Code2Of5.ToFMode.INDUSTRIAL); break;
		case 8: symbol = new Code2Of5(Code2Of5.ToFMode.MATRIX); break;
		case 9: symbol = new Code93(); break;
		case 10: symbol = new Ean(Ean.Mode.EAN13); data = digits(data, 12); break;
		case 11: symbol = new Ean(Ean.Mode.EAN8); data = digits(data, 7); break;
		case 12: symbol = new Upc(Upc.Mode.UPCE); data = digits(data, 7); break;
		case 13: symbol = new Code128(); break;
		// Code 93 encodes the full ASCII set with its shift characters
		case 14: symbol = new Code93(); break;
		case 15: symbol = new Postnet(Postnet.Mode.POSTNET); break;
		case 16: symbol = new Postnet(Postnet.Mode.PLANET); break;
		case 17:
			symbol = new Code128();
			// bracketed application identifiers are GS1 data, anything else just follows FNC1
			if (data.startsWith("["))
				symbol.setDataType(Symbol.DataType.GS1);
			else
				data = "\\<FNC1>" + data;
			break;
		default:
			throw new IllegalArgumentException("Unknown barcode type " + m_type);
		}
		// the quiet zone on either side also holds the outer digits of UPC and EAN
		symbol.setQuietZoneHorizontal(10);
		if (m_height > 0)
			symbol.setBarHeight(Math.max(1, (int) Math.round(m_height / (m_width * m_scale))));
		if (!m_showText)
			symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
		symbol.setContent(data);
		return symbol;
	}

	/** the first count characters of the data, or all of them if it is shorter */
	static String digits(String data, int count) {
		return data.length() > count ? data.substring(0, count) : data;
	}
}
