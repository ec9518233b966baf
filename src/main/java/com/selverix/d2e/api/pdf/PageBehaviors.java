package com.selverix.d2e.api.pdf;

import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.reader.PageOverlayWriter;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;

/**
 * Shared stateless behaviors that add a page next to the current page.
 */
public abstract class PageBehaviors
{
	public static InsertBefore doInsertBefore = new InsertBefore();
	public static InsertAfter doInsertAfter = new InsertAfter();
	
	//purely abstract base class to accomodate the available insertion types
	public static abstract class PageBehavior
	{
		public abstract PageOverlayWriter performChange(PageOverlayWriter currentPage) throws IOException, PdfParseException;
	}
	
	public static class InsertBefore extends PageBehavior
	{
		/**
		 * Returns a writer for the newly inserted page rather than the page that was passed in, so
		 * later overlays go onto the new page.
		 */
		public PageOverlayWriter performChange(PageOverlayWriter powArg) throws IOException, PdfParseException
		{
			PdfFileReader reader = powArg.getReader();
			//grab the current page, then insert before
			//this will be used as the next page
			//now, aquire a ref to the option page
			IndirectReference newPage = reader.insertPageBefore(powArg);
			//create a page overlay writer to process the new page
			return new PageOverlayWriter(reader,newPage.getNumber());
		}
	}
	
	public static class InsertAfter extends PageBehavior
	{
		/**
		 * Same as InsertBefore, except that the new page follows the current one.
		 */
		public PageOverlayWriter performChange(PageOverlayWriter powArg) throws IOException, PdfParseException
		{
			PdfFileReader reader = powArg.getReader();
			//grab the current page, then insert after
			//this will be used as the next page
			//now, aquire a ref to the option page
			IndirectReference newPage=reader.insertPageAfter(powArg);
			//create a page overlay writer to process the new page
			return new PageOverlayWriter(reader,newPage.getNumber());
		}
	}
}
