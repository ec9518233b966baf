package com.selverix.d2e.examples.pdfapi;

import com.selverix.d2e.api.barcode.DataMatrixBarcode;
import com.selverix.d2e.api.barcode.LinearBarcode;
import com.selverix.d2e.api.pdf.PageBehaviors;
import com.selverix.d2e.api.pdf.PageFilters;
import com.selverix.d2e.api.pdf.PdfEventListener;
import com.selverix.d2e.api.pdf.PdfInfo;
import com.selverix.d2e.api.pdf.PdfReaderProxy;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reads a properties file, stamps overlays onto every PDF found in the input, merges them into one
 * output and can append a page of barcode samples.
 */
public class MergeTester {
    public static final int ORIGINAL_PAGE_COUNT = 1;
    public static final int NEW_PAGE_COUNT = 2;

    static PdfFilenameFilter m_filter = new PdfFilenameFilter();

    public static class PdfFilenameFilter implements FilenameFilter {
	/**
	 * Only the name's suffix is checked, case-insensitively, so "A.PDF" passes; the directory
	 * argument is ignored.
	 */
	public boolean accept(File dir, String name){ return name.toLowerCase().endsWith(".pdf"); }
    }
    
    public static void main(String[] args) throws Exception{
	//Display Header for program
	System.out.println("******************************************************************************");
	System.out.println("** PDF Merge Utility Test Program*********************************************");
	System.out.println("**(C) 2008 Acme Widgets Ltd all rights reserved ******************************");
	System.out.println("** This is a test utility and is not intended for production use *************");
	System.out.println("** No warranty provided for the use of this utility in other applications ****");
	System.out.println("******************************************************************************");
	
	String license = null;
	String input   = null;
	String output  = null;
	String barcodeTemplate = null;
	
	//Reading input paramters
	String sampleImage = null;
	
	// The single argument is the properties file; license, input and output are required keys,
	// while sampleImage and barcodeTemplate are optional.
	if (args.length != 1) {
	    showUsage();
	    System.exit(1);
	}
	try{
	    FileInputStream is = new FileInputStream(args[0]);
	    Properties properties = new Properties();
	    properties.load(is);
	    is.close();
	    
	    license = properties.getProperty("license");
	    if(license == null){
		System.out.println("License must be specified in the input properties file: " + args[0]);
		showUsage();
		System.exit(1);
	    }
	    
	    input = properties.getProperty("input");
	    if(input == null){
		System.out.println("Input directory must be specified in the input properties file: " + args[0]);
		showUsage();
		System.exit(1);
	    }
	    
	    output = properties.getProperty("output");
	    if(output == null){
		System.out.println("Output file must be specified in the input properties file: " + args[0]);
		showUsage();
		System.exit(1);
	    }
	    sampleImage = properties.getProperty("sampleImage");
	    
	    barcodeTemplate = properties.getProperty("barcodeTemplate");
	}
	catch(IOException e){
	    System.out.println(e.getLocalizedMessage());
	    showUsage();
	    System.exit(1);
	}
	//Create page counter overlay
	DocumentPageCounter documentPageCounter = new DocumentPageCounter();
	
	//Create DataMatrix Barcode
	DataMatrixBarcode dmb = new DataMatrixBarcode();
	dmb.setScale(1.0);
	//Setup DataMatrix Overlays
	BarcodeProducer bcp = new BarcodeProducer(dmb);
	bcp.setLocation(36, 36);
	bcp.setRotation(0);
	bcp.setPageFilter(PageFilters.isFirstPage); //Only add the DataMatrix Barcode to the first page of the document
	
	//Setup Text Overlay to write the filename onto the output documents
	TextProducer tp = new TextProducer("Helvetica");
	tp.setLocation(18, 576);
	tp.setRotation(270);
	tp.setColor(Color.BLUE);
	tp.setFontSize(12);
	tp.setPageFilter(PageFilters.isFirstPage); //Only add the filename to the first page of every document.
	
	//Setup Text Overlay to write page numbers on every page in output document
	TextProducer pageNum = new TextProducer("Helvetica");
	pageNum.setRotation(0);
	pageNum.setColor(Color.BLUE);
	pageNum.setFontSize(8);
	pageNum.setPageFilter(PageFilters.isEveryPage); //Show page number on every page on the output document
	// No text or location is set here because the listener sets both for each page.
	pageNum.registerEventListener(documentPageCounter); //Uses custom callback to add text of the form "page #", where '#' is the output page number.
	
	//
	//Optional Image Overlay to position an image on the first page of every document.
	//
	ImageProducer imageOverlay = null;
	if(sampleImage != null){
	    imageOverlay = new ImageProducer(sampleImage);
	    imageOverlay.setLocation(54, 720);
	    imageOverlay.setDpi(100);
	    imageOverlay.setPageFilter(PageFilters.isFirstPage);
	}
	
	//
	//Text Overlay to write a statment about pages intentionally being left blank
	//
	
	//Create Text Overlay that inserts a page reading "This page is left blank intentionally." after the last page when it is an even page
	TextProducer blankPageTp = new TextProducer("Times-Bold");
	blankPageTp.setFontSize(10);
	blankPageTp.setLocation(100,400);
	blankPageTp.setText("This page is left blank intentionally.");
	blankPageTp.setPageBehavior(PageBehaviors.doInsertAfter);
	// Both filters must match, so a page is added only after a last page that is even; a 4-page
	// document gets a fifth page.
	blankPageTp.setPageFilter(PageFilters.AND(PageFilters.isLastPage,PageFilters.isEvenPage));
	
	//Callback to generate a bookmark for each document
	BookmarkCreator bookmarkCreator = new BookmarkCreator();
	
	//Create bookmark producer
	BookmarkProducer booker = new BookmarkProducer();
	booker.setPageFilter(PageFilters.isFirstPage); //Only bookmark the first page of each document
	booker.registerEventListener(bookmarkCreator);
	
	
	//Create overlay list and convert to array overlays
	ArrayList<OverlayProducerBase> overlayList = new ArrayList<OverlayProducerBase>();
	// The image overlay is added only when configured, so the array holds five or six producers.
	overlayList.add(bcp);
	overlayList.add(tp);
	overlayList.add(pageNum);
	overlayList.add(booker);
	overlayList.add(blankPageTp);
	if(imageOverlay != null)
	    overlayList.add(imageOverlay);
	
	OverlayProducerBase[] overlays = new OverlayProducerBase[overlayList.size()];
	for(int i = 0; i < overlays.length; i++ ){
	    overlays[i] = overlayList.get(i);
	}
	
	long timeStart = System.currentTimeMillis();
	//Instantiate PdfReaderProxy - From this point it the API is very simple to use - 
	//All you need to do is start the document, then call appendFile() as many times 
	//as you need and finalize the document.
	PdfReaderProxy reader = new PdfReaderProxy(license);
	ArrayList<String> files = new ArrayList<String>();
	
	File f = new File(input);
	
	//Filter out any non PDF files
	if(f.isDirectory()){
	    String arr[] = f.list(m_filter);
	    for(int i = 0; i < arr.length; i++){
		File f2 = new File(f , arr[i]);
		files.add(f2.getAbsolutePath());
	    }
	}
	else{
	    // A single file is kept only if its name ends in ".pdf"; otherwise the list is empty and
	    // the output is still started and finalized with nothing appended.
	    if(m_filter.accept(f,input))
		files.add(f.getAbsolutePath());
	}
	// Declared outside the try so the catch block can report which file was being appended.
	int currentFileIndex = 0;
	int filesSize = files.size();
	try{
	    reader.startOutputDocument(output);
	    // File.list gives no guaranteed order, so the merge order follows what the file system
	    // returns.
	    for(currentFileIndex = 0; currentFileIndex < filesSize; currentFileIndex++){
		String sfile = files.get(currentFileIndex);
		System.out.println("Processing: " + sfile);
		// The same producers are reused for every file, so the data and text must be reset before
		// each append to show the current path.
		bcp.setData(files.get(currentFileIndex));
		tp.setText("Original File name: " + files.get(currentFileIndex)); 
		reader.appendFile(files.get(currentFileIndex), overlays);
	    }
	    
	    //Optionally add barcode file to output document
	    if(barcodeTemplate != null){
		LinearBarcode lb = new LinearBarcode();
		BarcodeProducer bcp2 = new BarcodeProducer(lb);
		bcp2.setPageFilter(PageFilters.isFirstPage);
		BarcodeExample barcodeExample = new BarcodeExample();
		bcp2.registerEventListener(barcodeExample);
		// The ids tell BarcodeExample which of its two registered producers called it.
		bcp2.setId(1);
		
		TextProducer tp2 = new TextProducer("Helvetica");
		tp2.setFontSize(8);
		tp2.setId(2);
		tp2.registerEventListener(barcodeExample);
		
		System.out.println("Processing: " + barcodeTemplate);
		
		OverlayProducerBase[] barcodeProducers = new OverlayProducerBase[]{
			bcp2, tp2
		};
		reader.appendFile(new FileInputStream(barcodeTemplate), barcodeProducers);
	    }
	    
	    //Finalize output document
	    reader.finalizeOutputDocument();
	    
	}
	catch(Throwable t){
	    t.printStackTrace();
	    //The index is past the list when the failure happens after all input files were appended
	    String failedFile = currentFileIndex < filesSize ? files.get(currentFileIndex) : output;
	    System.out.println("An error occurred while processing file: " + failedFile + "\n" + t.getLocalizedMessage());
	}
	// Printed even when the catch block above ran.
	System.out.println("Completing output File: " + output);
	long elapsedMillis = System.currentTimeMillis() - timeStart;
	// For example, 2500 ms becomes 2.5 seconds.
	float elapsedSeconds = elapsedMillis/1000.0f;
	System.out.println("Merge Tester completed " + filesSize + " documents in "  + elapsedSeconds + " seconds");
	
    }
    
    public static void showUsage(){
	System.out.println();
	System.out.println("Usage:");
	System.out.println("MergeTester propertyFile");
	System.out.println("The property File must contain the following entires:");
	System.out.println("license='location of licnese file'");
	System.out.println("input='location of pdf files to merge'");
	System.out.println("output='output file for merged results'");
	System.out.println("The property File may optionally contain the following entires:");
	System.out.println("sampleImage='location of an image to stamp onto the output'");
	System.out.println("barcodeTemplate='location of a PDF file to stamp barcodes onto'");
	
    }
    
    /**
     * Draws two labels per page by moving and re-processing the same text producer.
     */
    public static class DocumentPageCounter extends PdfEventListener{
	public boolean handleEvent(PdfInfo pdfInfo, OverlayProducerBase overlay){
	    try{
		// The cast below relies on this type check; other overlay types are left untouched.
		if(overlay.getOverlayType() == OverlayProducerBase.TEXT){ //make sure overlay type
		    TextProducer xtp = (TextProducer) overlay;
		    int inputPageIndex  = pdfInfo.m_currentInputPage;	//Current page of master document
		    int inputPageCount  = pdfInfo.m_inputPageCount;		//Current total number of pages in master document
		    int outputPageIndex = pdfInfo.m_currentOutputPage;	//Current page in output document	
		    String text = null;
		    
		    //Create text Document page  (input_page_number) of (input_page_total)
		    xtp.setLocation(234, 18);
		    text = "(Oringinal Document page " + inputPageIndex + " of " + inputPageCount + ")";
		    xtp.setText(text);
		    // Each label must be processed before the next setLocation and setText overwrite it.
		    xtp.processOverlay();
		    
		    //Create text page (current_output_page_number)
		    xtp.setLocation(540,756);
		    text = "page " + outputPageIndex;
		    xtp.setText(text);
		    xtp.processOverlay();
		    
		}
	    }
	    catch(Exception e){ 
		System.out.println("An Error Occurred: " + e.getLocalizedMessage());
		e.printStackTrace();
	    }
	    return true;
	}
    }
    
    /**
     * Pairs of name and sample data: type t uses the name at index 2t and the data at 2t+1, so the
     * 18 pairs cover types 0 to 17, e.g. type 6 gives "Universal Product Code 12".
     */
    public static String []  BarcodeNames = new String[]{
	"CODE 3 of 9", "123456789",
	"Extended CODE 3 of 9", "123456789",
	"Interleaved 2 of 5", "123456789",
	"Code 1", "123456789",
	"Codebar", "123456789",
	"Msi Plessy", "123456789",
	"Universal Product Code 12", "012345678910",
	"Industrial 2 of 5", "123456789",
	"Matrix 2 of 5", "123456789",
	"Code 9 of 3", "123456789",
	"EAN 13", "0123456789101",
	"EAN 8", "12345678",
	"Universal Product Code 8", "012345678910",
	"Code 128", "123456789",
	"Extended code 9 of 3", "123456789",
	"USPS Postnet", "555551234",
	"USPS Planet", "1234567489100",
	"UCC 128", "123456789"
    };
    
    /**
     * Lays out the 18 sample types in 3 columns of up to 7 rows; id 1 must be the barcode producer
     * and id 2 the text producer, as set in main.
     */
    public static class BarcodeExample extends PdfEventListener{
	public boolean handleEvent(PdfInfo pdfInfo, OverlayProducerBase overlay){
	    LinearBarcode lb = null;
	    
	    GraphicOverlayProducer gol = (GraphicOverlayProducer) overlay;
	    int id = gol.getId();
	    BarcodeProducer bcp1  = null;
	    TextProducer tp1 = null;
	    
	    int yOff = 0;
	    int type = 0;
	    if(id == 1){
		bcp1 = (BarcodeProducer) gol;
		lb = (LinearBarcode) bcp1.getBarcode();
		lb.setShowText(true);
	    }
	    if(id == 2){
		tp1 = (TextProducer) gol;
		// Labels sit 51 points above the barcode in the same row.
		yOff = 51;
	    }
	    
	    for(int i = 0; i < 3; i++){
		if(id == 1)
		    gol.setLocation(72 + (180 * i), 648);
		else
		    gol.setLocation(72 + (180 * i), 648 + yOff);
		for(int j = 0; j < 7; j++){
		    // The offset comes before drawing, so the first barcode row is at y 576 and each row
		    // is 72 lower.
		    gol.offset(0, -72);
		    type = (i * 7) + j;
		    // The third column holds only types 14 to 17; on reaching 18 the inner loop stops
		    // without drawing.
		    if(type > 17) break;
		    if(id == 1){
			lb.setType(type);
			bcp1.setData(BarcodeNames[(type * 2) + 1]);
		    }
		    else{
			tp1.setText(BarcodeNames[type * 2]);
		    }
		    try{
			gol.processOverlay();
		    }
		    catch(Exception e){ 
			System.out.println("An Error Occurred: " + e.getLocalizedMessage());
			e.printStackTrace();
		    }
		}
		// Stops the outer loop once all 18 types are drawn.
		if(type > 17) break;
	    }
	    return true;
	}
    }
    
    public static class BookmarkCreator extends PdfEventListener{
	public boolean handleEvent(PdfInfo pdfInfo, OverlayProducerBase overlay){
	    // Produces text such as "a.pdf - 3 page(s)".
	    String text = pdfInfo.m_fileName + " - " + pdfInfo.m_inputPageCount + " page(s)";
	    ((BookmarkProducer) overlay).setText(text);
	    try{((BookmarkProducer) overlay).processOverlay();}
	    catch(Exception e){ 
		System.out.println("An Error Occurred: " + e.getLocalizedMessage());
		e.printStackTrace();
	    }
	    return false;
	}
    }
}
