/*
 * Holds the predictor values as plain fields with no checks. A new object starts at the PDF
 * defaults: no predictor, one column, one colour, 8 bits. FlateFilter reads the predictor,
 * colours, bits and columns from it.
 */
package com.selverix.d2e.util.compress.parm;

/**
 * The predictor entries of a DecodeParms dictionary (Predictor, Columns, Colors,
 * BitsPerComponent), with the PDF defaults, and whether they are known.
 */
public class DataFilterParm {
	private int m_columns = 1;
	private PredictorEnum m_predictor = PredictorEnum.NONE;
	private int m_bitsPerComponent = 8;
	private int m_colors = 1;
	/**
	 * Records whether a Predictor entry was given, apart from its value, which defaults to NONE.
	 */
	private boolean m_predictorPresent = false;

	public void setColumns(int columns) {
		m_columns = columns;
	}

	public int getColumns() {
		return m_columns;
	}

	public void setPredictor(PredictorEnum predictor) {
		m_predictor = predictor;
	}

	public PredictorEnum getPredictor() {
		return m_predictor;
	}

	public void setBitsPerComponent(int bitsPerComponent) {
		m_bitsPerComponent = bitsPerComponent;
	}

	public int getBitsPerComponent() {
		return m_bitsPerComponent;
	}

	public void setColors(int colors) {
		m_colors = colors;
	}

	public int getColors() {
		return m_colors;
	}

	public void setPredictorPresent(boolean predictorPresent) {
		m_predictorPresent = predictorPresent;
	}

	public boolean getPredictorPresent() {
		return m_predictorPresent;
	}
}
