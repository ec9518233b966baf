package com.selverix.d2e.api.pdf;

import com.selverix.d2e.api.pdf.overlayProducer.OverlayProducerBase;

/** This class presents  generic EventHandler implementation interface definition.
 *     It may be registered as a call back using the registerEventListener method.
 *     It will passed a pointer to the producers to obtain additional information about 
 *     the current run state by way of arguments to its handleEvent function
 * 	
 *     The return value determines whether the default action should occur
 * 
 * 	   e.g., to disable stamping text on all odd pages of a document 
 * 	   implement an event listener and register it with the producer...
 * 	
 *     class OddPageChecker extends PdfEventListener
 *     {
 * 	      public boolean handleEvent(PdfInfo info, OverlayProducerBase producer)
 *		  {
 *		      info.m_currentOutputPage will now contain the output page number for the active producer
 *		      info.m_currentInputPage  will now contain the input page number for the active producer
 *		      // <-- do something based on the page number
 *		      ...
 *		      // <-- do something based on the document page counts
 *		      // <-- info.m_outputPageCount will contain the page count of the output
 *		      // <-- info.m_inputPageCount will contain the page count of document 
 *	          // <-- being read in
 *		      ...
 *		      
 *		      return false;
 *		   }
 *
 *     }
 */

public class PdfEventListener
{
	//the return value is indicating whether you want the default behavior to take place or not.
	//if you return true, the default behavior will occur
	//if you return false, this insertion/(etc) will not occur
	
	public boolean handleEvent(PdfInfo info,OverlayProducerBase producer)	{return false;}
}
