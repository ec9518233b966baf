package com.selverix.d2e.util.bookmark;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * One outline entry and its children in order. Page numbers count from 1 (0 when unknown); area and
 * pageSize are in 1/1000 pt with y counted from the top. fitMode is 0 for Fit, 1 for a horizontal
 * fit, 2 for a vertical fit and 3 for an area; setFitBoundingBox marks the bounding-box variants.
 */
public class OutlineBookmark {

	private String m_title;
	private int m_page;
	private Rectangle m_area;
	private Point m_pageSize;
	private int m_x;
	private float m_zoom;
	private int m_fitMode;
	private boolean m_fitBoundingBox = false;
	private Vector m_children = new Vector();

	public OutlineBookmark(String title, int page, Rectangle area, Point pageSize, int x, float zoom, int fitMode) {
		m_title = title;
		m_page = page;
		m_area = area;
		m_pageSize = pageSize;
		m_x = x;
		m_zoom = zoom;
		m_fitMode = fitMode;
	}

	public void addChild(OutlineBookmark child) {
		m_children.addElement(child);
	}

	public void setFitBoundingBox(boolean fitBoundingBox) {
		m_fitBoundingBox = fitBoundingBox;
	}
}
