package com.selverix.d2e.api.pdf;

import com.selverix.d2e.api.barcode.DataMatrixBarcode;
import com.selverix.d2e.api.barcode.LinearBarcode;
import com.selverix.d2e.api.pdf.overlayProducer.BarcodeProducer;
import com.selverix.d2e.api.pdf.overlayProducer.BookmarkProducer;
import com.selverix.d2e.api.pdf.overlayProducer.GraphicOverlayProducer;
import com.selverix.d2e.api.pdf.overlayProducer.ImageProducer;
import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;
import com.selverix.d2e.api.pdf.overlayProducer.TextProducer;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Test driver that merges every PDF named on the command line into one output file and stamps
 * overlays onto the pages.
 */
public class MergeTester  {

	public static final int ORIGINAL_PAGE_COUNT=1;
	public static final int NEW_PAGE_COUNT=2;
	
	static PdfFilenameFilter m_filter = new PdfFilenameFilter();
	
	static public class PdfFilenameFilter implements FilenameFilter
	{
		public boolean accept( File dir,String name)
		{
			// The check ignores case, so ".PDF" is accepted too. The directory argument is not
			// used.
			return (name.toLowerCase().endsWith(".pdf")); 
		}
	}
	
	public static void main(String args[]) throws Exception
	{
		System.out.println("******************************************************************************");
		System.out.println("** PDF Merge Utility Test Program*********************************************");
		System.out.println("**(C) 2006 Example Software Ltd. all rights reserved ************************");
		System.out.println("** This is a test utility and is not intended for production use *************");
		System.out.println("** No warranty provided for the use of this utility in other applications ****");
		System.out.println("******************************************************************************");
		if (args.length < 3){
			System.out.println();
			System.out.println("Usage:");
			System.out.println("MergeTester license_file input_file_or_dir output_file");
			System.out.println("There may be more than one input file or directory");
			System.out.println("If a directory is specified, the application will find all PDF's in that directory");
			System.out.println("The last argument is always the output location and name");
			return;
		}
		
		//create all of the overlay producers
		//any number of the objects below may be overlaid upon a single page
		//create a barcode object
		DocumentPageCounter counter = new DocumentPageCounter();

		DataMatrixBarcode code = new DataMatrixBarcode();
		code.setScale(1.0);
		BarcodeProducer datamatrix = new BarcodeProducer(code);
		datamatrix.setLocation(36,36);
		datamatrix.setRotation(0);
		datamatrix.setPageFilter(PageFilters.isFirstPage);
		
		TextProducer vertical = new TextProducer("Helvetica");
		vertical.setLocation(18,576);
		vertical.setRotation(270);
		vertical.setColor(Color.BLUE);
		vertical.setFontSize(12);
		vertical.setPageFilter(PageFilters.isFirstPage);
		
		TextProducer pagestamp = new TextProducer("Helvetica");
		pagestamp.setRotation(0);
		pagestamp.setColor(Color.BLUE);
		pagestamp.setFontSize(8);
		pagestamp.setPageFilter(PageFilters.isEveryPage);
		// This producer is given no location or text here. DocumentPageCounter sets both on every
		// page.
		pagestamp.registerEventListener(counter);
		

		ImageProducer imagestamp = new ImageProducer("C:\\logo.jpg");
		imagestamp.setLocation(200,400);
		imagestamp.setDpi(100);
		imagestamp.setPageFilter(PageFilters.isFirstPage);
		imagestamp.setPageBehavior(PageBehaviors.doInsertBefore);
		

		TextProducer blankPage = new TextProducer("Times-Bold");
		blankPage.setFontSize(10);
		blankPage.setLocation(100,400);
		blankPage.setText("This page is left blank intentionally.");
		blankPage.setPageBehavior(PageBehaviors.doInsertAfter);
		// This fires only when the last page number is even. For example, a 4-page input gets a
		// page inserted after page 4.
		blankPage.setPageFilter(
			PageFilters.AND(PageFilters.isLastPage,PageFilters.isEvenPage));
			
		BookmarkProducer bookmark = new BookmarkProducer();
		bookmark.setPageFilter(PageFilters.isFirstPage);
		bookmark.registerEventListener(new BookmarkCreator());

		

		// Chain the producers together and set them up for execution	
		final OverlayProducerBase[] producers = new OverlayProducerBase[]{
			datamatrix,
			vertical,
			pagestamp,
			bookmark,
			imagestamp,
			blankPage};
			
		long now = System.currentTimeMillis();

		//first, set up the reader
		//the license file is required as the first argument
		PdfReaderProxy reader = new PdfReaderProxy(args[0]);
		//
		//now, get a file list
		//create an array to hold the file names of all
		//PDFs in the given files and directories
		ArrayList fileList = new ArrayList();
		int i;
		// The first argument is the license file and the last is the output file, so only the
		// arguments in between are inputs.
		for(i=1;i<args.length-1;i++)
		{
			File f=new File(args[i]);
			if (f.isDirectory())
			{
				// This lists only the directory itself, not its subdirectories.
				String[] files = f.list(m_filter);
				for (int j=0;j<files.length;j++)
				{
					fileList.add(new File(f,files[j]).getAbsolutePath());
				}
			}
			else if (m_filter.accept(f,args[i]))
			{
				fileList.add(f.getAbsolutePath());
			}			
		}
		
		//now, run the process...
		int len=fileList.size();
		
		//if the last page is crash, we need to know which file
		//so, we have the try block towards the top of the function
		try
		{
			String examples = null;
			reader.startOutputDocument(args[args.length-1]);
			for(i=0;i<len;i++)
			{
				//
				// -- save the "Examples.pdf" for last
				//
				String current = (String)fileList.get(i);
				// A path ending in "Examples.pdf" is held back and processed last with its own
				// producers. If several paths match, only the last one is kept.
				if (current.length() > 10 && current.endsWith("Examples.pdf")) {
					examples = current;
					continue;
				}

				System.out.println("Processing: "+fileList.get(i));
				// The same producer objects are shared by every input file, so their per-file data
				// must be reset before each append.
				datamatrix.setData((String)fileList.get(i));
				vertical.setText("Original File name: "+fileList.get(i));
				reader.appendFile((String)fileList.get(i),producers);
			}
			
			// 
			// -- Handle the Examples chart 
			// -- this requires passing a barcode to be re-used
			            
			if (examples != null) {
			
				LinearBarcode sampleBarcode = new LinearBarcode();		
				BarcodeProducer barcode = new BarcodeProducer(sampleBarcode);
				barcode.setPageFilter(PageFilters.isFirstPage);
				BarcodeExample observer = new BarcodeExample();
				barcode.registerEventListener(observer);
				// The ids let the shared BarcodeExample listener tell the barcode producer from
				// the title producer.
				barcode.setId(1);
			
				TextProducer exampleTitle = 
					new TextProducer("Helvetica");
				exampleTitle.setFontSize(8);
				exampleTitle.setId(2);
				exampleTitle.registerEventListener(observer);
			
				System.out.println("Processing: " + examples);
				final OverlayProducerBase[] exampleProducers = new OverlayProducerBase[]{
					barcode, 
					exampleTitle};
			
				FileInputStream fis = new FileInputStream(examples);
				reader.appendFile( fis, exampleProducers);
			}
			
			reader.finalizeOutputDocument();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.out.println("An error occurred while processing file: "+(i < len ? fileList.get(i) : args[args.length-1])+"\n"+
				e.getLocalizedMessage());
		}
		System.out.println("Completing output File: "+args[args.length-1]);
		// Elapsed milliseconds converted to seconds, so 2500 ms becomes 2.5.
		float duration = (System.currentTimeMillis() - now)/1000.0f;
		// len includes any held-back Examples file.
		System.out.println("Merge Tester completed " + len + " documents in " + duration + " seconds");
	}
	
	//this produces an event handler implementation to handle the Overlay Producer event
	//we will use this to count pages in our new document and step the page number on the fly
	public static class DocumentPageCounter extends PdfEventListener
	{
		public boolean handleEvent(PdfInfo info,OverlayProducerBase nextProducer)
		{
			try {
				// This class keeps track of pages and require us to update the info before
				// each run of this text producer
				if (nextProducer.getOverlayType() == OverlayProducerBase.TEXT){
					TextProducer producer = (TextProducer) nextProducer;
					
					// Original location of the page and document
					int iPage   = info.m_currentInputPage;
					int iPages  = info.m_inputPageCount;
					int oPage   = info.m_currentOutputPage;
					
					// Set the new location and text
					producer.setLocation(234, 18);
					producer.setText("(Oringinal Document page " + iPage + " of " + iPages + ")");
					producer.processOverlay();
					
					//page numeric label for lower right corner
					producer.setLocation(540,756);
					producer.setText("page "+oPage);
					producer.processOverlay();
				}
			}
			catch (Exception e) {
				//complain
				System.out.println("An Error Occurred: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
			return true;
		}
	}
	

	// pairs of barcode title and sample data, indexed by barcode type
	public static String[] BarcodeNames = {
		"CODE 3 of 9",						"123456789",
		"Extended CODE 3 of 9",	    		"123456789",
		"Interleaved 2 of 5",    			"123456789",
		"Code 1",							"123456789",
		"Codebar",							"123456789",
		"Msi Plessy",	    				"123456789",
		"Universal Product Code 12",		"012345678910",
		"Industrial 2 of 5",				"123456789",
		"Matrix 2 of 5",					"123456789",
		"Code 9 of 3",		    			"123456789",
		"EAN 13",				    		"0123456789101",
		"EAN 8",							"12345678",
		"Universal Product Code 8", 		"012345678910",
		"Code 128",							"123456789",
		"Extended code 9 of 3",				"123456789",
		"USPS Postnet",						
		"555551234",
		"USPS Planet",	    				"1234567489100",
		"UCC 128",							"123456789",
	};

	/**
	 * Draws all 18 entries of BarcodeNames as a grid of 3 columns with up to 7 rows each. Entry n
	 * has its title at n*2 and its data at n*2+1.
	 */
	public static class BarcodeExample extends PdfEventListener
	{
		public boolean handleEvent(PdfInfo info,OverlayProducerBase nextProducer)
		{
			int i, j, index=0, offset=0;
			
			// 
			// -- casting the producer by id number is not strait forward, 
			// -- continue your acquaintance with all the set/get functions 
			//
			GraphicOverlayProducer producer = (GraphicOverlayProducer) nextProducer;
			int id = producer.getId();

			TextProducer left   = null;
			BarcodeProducer file= null;
			LinearBarcode b     = null;
			
			if (id == 1) {
				file = (BarcodeProducer) producer;
				// The producer with id 1 must wrap a LinearBarcode, or this cast fails.
				b = (LinearBarcode) file.getBarcode();
				b.setShowText(true);
			}			
			
			if (id == 2) {
				left = (TextProducer) producer;
				// Titles are drawn 51 points above their barcode. For example, the first row has
				// its barcode at y 576 and its title at 627.
				offset = 51;
			}
			
			for(i=0;i<3;i++)
			{
				// The location is reset for each column because offset() accumulates. Columns
				// start at x 72, 252 and 432.
				if (id == 1)	producer.setLocation(72+180*i,648);
				else			producer.setLocation(72+180*i,648+offset);
				
				for(j=0;j<7;j++)
				{
					// The move happens before drawing, so rows fall at y 576, 504 and so on down
					// to 144.
					producer.offset(0,-72);
					index = 7*i + j;
					// Entries 0 to 17 exist, so the third column holds only 4 entries. This break
					// leaves only the inner loop.
					if (index > 17) break;
					if (id == 1) {
						// The barcode type number is the same as the entry's position in
						// BarcodeNames.
						b.setType  (index);
						file.setData(BarcodeNames[index*2+1]);
					}
					else {
						left.setText(BarcodeNames[index*2]);
					}
					try {
						
						producer.processOverlay();
					}
					catch (Exception e) {
						//complain
						System.out.println("An Error Occurred: "+e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
				// index keeps its value from the inner loop, so this break ends the outer loop
				// after the last entry.
				if (index > 17) break;
			}
			return true;
		}
	}
	
	
	public static class BookmarkCreator extends PdfEventListener
	{
		public boolean handleEvent(PdfInfo info,OverlayProducerBase nextProducer)
		{
			String newText=info.m_fileName+" - "+info.m_inputPageCount+" page(s)";
			((BookmarkProducer)nextProducer).setText(newText);
			try {
				((BookmarkProducer)nextProducer).processOverlay();
			}
			catch (Exception e) {
				//complain
				System.out.println("An Error Occurred: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
			// Returning false suppresses the default action, since the overlay was already
			// processed above.
			return false;
		}
	}
}
