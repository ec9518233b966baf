package com.selverix.d2e.examples.pdfapi;

import com.selverix.d2e.api.pdf.PdfReaderProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Merges PDFs from the command line without overlays.
 */
public class PdfMerge {
    static com.selverix.d2e.api.pdf.MergeTester.PdfFilenameFilter m_filter = new com.selverix.d2e.api.pdf.MergeTester.PdfFilenameFilter();
    private String m_license = null;
    
    public static void main(String[] args) {
	try{
	    // Arguments in order: license file, output file, input directory or single PDF.
	    if (args.length != 3){
		throw new Exception("Invalid argument count \nUsage: PdfMerge licenseFile outputFile inputDir");
	    }
	    
	    //Filter out any non PDF files
	    ArrayList<String> sFiles = new ArrayList<String>();
	    File f = new File(args[2]);
	    if(f.isDirectory()){
		String arr[] = f.list(m_filter);
		for(int i = 0; i < arr.length; i++){
		    File f2 = new File(f , arr[i]);
		    sFiles.add(f2.getAbsolutePath());
		}
	    }
	    else{
		if(m_filter.accept(f,args[2]))
		    sFiles.add(f.getAbsolutePath());
	    }
	    
	    PdfMerge merger = new PdfMerge(args[0]);
	    String [] inputFiles = new String[sFiles.size()];
	    // Copies into a String array because toArray() returns Object[].
	    System.arraycopy(sFiles.toArray(), 0, inputFiles, 0, sFiles.size());
	    long timeStart = System.currentTimeMillis();
	    // Passes true as removeDuplicates for every input.
	    merger.doMerge(inputFiles, args[1], true);
	    long timeStop = System.currentTimeMillis();
	    System.out.println("Merged " + sFiles.size() + "files in " + (timeStop - timeStart) + "ms");
	}
	catch(Exception ex){
	    ex.printStackTrace();
	}
    }
    
    public PdfMerge(String license){
	this.m_license = license;
    }
    
    /**
     * Starts the output, appends the inputs in array order and finalizes; an empty array appends
     * nothing.
     */
    public void doMerge(String[] inputFiles, String outputFileName, boolean removeDuplicates) throws IOException{
	
	int numFiles = inputFiles.length;
	
	//Instantiate PdfReaderProxy - From this point it the API is very simple to use - 
	//All you need to do is start the document, then call appendFile() as many times 
	//as you need and finalize the document.
	PdfReaderProxy reader = new PdfReaderProxy(m_license);
	
	reader.startOutputDocument(outputFileName);
	for(int i = 0; i < numFiles; i++){
	    reader.appendFile(inputFiles[i], removeDuplicates);
	}
	reader.finalizeOutputDocument();
	
    }

}
