package com.selverix.d2e.util.compress.parm;

/**
 * Flate parameters: the predictor applied to the data, or null for none.
 */
public class FlateCompressionParm extends DataCompressionParm {
	private DataFilterParm m_filter;

	public void setFilter(DataFilterParm filter) {
		m_filter = filter;
	}

	public DataFilterParm getFilter() {
		return m_filter;
	}
}
