package com.selverix.d2e.api.barcode;

import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.Symbol;

/**
 * An ECC 200 Data Matrix symbol.
 */
public class DataMatrixBarcode extends BaseBarcode {

	/** set the factor the module width is multiplied by */
	public void setScale(double scale) {
		m_scale = scale;
	}

	Symbol createSymbol(String data) {
		DataMatrix symbol = new DataMatrix();
		symbol.setContent(data);
		return symbol;
	}
}
