/*
 * Holds PDF objects keyed by PdfName in one map, alongside a box array and a subtype that starts
 * as TRUETYPE. storeData, containsData and retrieveData share that map, and storing under an
 * existing name replaces the earlier object.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.resource.IResource;

import java.util.HashMap;

/**
 * A resource holding PDF objects stored by name, together with a page box
 * and a subtype.
 */

public class PdfTransferResource implements IResource {
	String m_sourceName = null;
	String m_name;
	HashMap m_map = new HashMap();
	PdfArray m_box;
	PdfName m_subType = PdfName.TRUETYPE;

	public PdfTransferResource(String name) {
		m_name = name;
	}

	public void setBox(PdfArray box) {
		m_box = box;
	}

	/**
	 * Reads box entry 2 (entry 3 for Y) and scales it by 1000, truncating toward zero: 612.5 gives
	 * 612500. setBox must come first, or m_box is null.
	 */
	public int getPageSizeX() {
		PdfNumber f = (PdfNumber)m_box.get(2);
		return (int)(f.doubleValue() * 1000);
	}
	public int getPageSizeY() {
		PdfNumber f = (PdfNumber)m_box.get(3);
		return (int)(f.doubleValue() * 1000);
	}

	public String getCachableName() {
		return m_name;
	}

	public String getSourceName() {
		return m_sourceName;
	}

	public void setSourceName(String s) {
		m_sourceName = s;
	}

	public void storeData(PdfName name, PdfObject content) {
		m_map.put(name, content);
	}

	public boolean containsData(PdfName name) {
		return m_map.containsKey(name);
	}

	public PdfObject retrieveData(PdfName name) {
		return (PdfObject)m_map.get(name);
	}

	public int getSize() {
		return m_map.size();
	}

	public void setSubType(PdfName name) {
		m_subType = name;
	}

	public PdfName getSubType() {
		return m_subType;
	}
}
