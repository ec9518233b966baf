package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class provide a simple interface to allow  
 * <ul>
 *  <li>reading a pdf document, </li>
 *  <li>modifying the fields inside,</li>
 *  <li>removing duplicated pages </li>
 *  <li>appending a page</li>
 *  <li>inserting a page in between </li>
 *  <li>and even merging two pdf into one. </li>
 * </ul>
 * 
 */
public class PdfFormEditor {
	PdfFileReader reader = null;
	String filePath = null;
	int flags;
	boolean flatten = false;
	boolean optimize = false;

	ArrayList insertedPages = new ArrayList();
	ArrayList fieldGroups = new ArrayList();
	public static final int MODE_NONE = 0X0000;
	public static final int MODE_ONE = 0X0001;
	public static final int MODE_TWO = 0X0002;
	public static final int MODE_THREE = 0X0003;
	public static final int MODE_FOUR = 0X0004;


	/**
	 * Default Constructor.
	 */
	public PdfFormEditor() {
		super();
	}
	
	/**
	 * Gets the underlying PdfFileReader. 
	 * @return the current reader
	 */
	public PdfFileReader getReader(){
		return reader;
	}
	
	/**
	 * Sets the underlying PdfFileReader. 
	 * @param aReader The new PdfFileReader object
	 */
	public void setReader(PdfFileReader aReader){
		reader = aReader;
	}

	/**
	 * Sets or clears bit 0x0001 of the flags passed to the reader.
	 * 
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit1(boolean b) {
		if (b) {
			flags |= 0X0001;
		} else {
			if ((flags & 0X0001) != 0) {
				flags ^= 0X0001;
			}
		}
	}

	/**
	 * Sets or clears bit 0x0002 of the flags passed to the reader.
	 * 
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit2(boolean b) {
		if (b) {
			flags |= 0X0002;
		} else {
			if ((flags & 0X0002) != 0) {
				flags ^= 0X0002;
			}
		}
	}

	/**
	 * Sets or clears bit 0x0004 of the flags passed to the reader.
	 *  
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit4(boolean b) {
		if (b) {
			flags |= 0X0004;
		} else {
			if ((flags & 0X0004) != 0) {
				flags ^= 0X0004;
			}
		}
	}

	/**
	 * Sets or clears bit 0x0008 of the flags passed to the reader.
	 * 
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit8(boolean b) {
		if (b) {
			flags |= 0X0008;
		} else {
			if ((flags & 0X0008) != 0) {
				flags ^= 0X0008;
			}
		}
	}

	/**
	 * Sets or clears bit 0x0010 of the flags passed to the reader.
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit16(boolean b) {
		if (b) {
			flags |= 0X0010;
		} else {
			if ((flags & 0X0010) != 0) {
				flags ^= 0X0010;
			}
		}
	}

	/**
	 * Sets or clears bit 0x0001 of the flags passed to the reader (same bit as setFlagBit1).
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit1Copy(boolean b) {
		if (b) {
			flags |= 0X0001;
		} else {
			if ((flags & 0X0001) != 0) {
				flags ^= 0X0001;
			}
		}
	}

	/**
	 * Sets or clears bit 0x0080 of the flags passed to the reader.
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit128(boolean b) {
		if (b) {
			flags |= 0X0080;
		} else {
			if ((flags & 0X0080) != 0) {
				flags ^= 0X0080;
			}
		}
	}
	
	/**
	 * Set the 'flatten' mode. When this mode is on, inserting or appending
	 * a page forces a flatten of the touched PDF page.
	 * @param aValue a boolean to set or turn off 'flatten' mode.
	 * 
	 */
	public void setFlatten(boolean aValue){
		flatten = aValue;
	}
	
	/**
	 * Sets or clears bit 0x0040 of the flags passed to the reader.
	 * @param b true to set the bit, false to clear it
	 */
	public void setFlagBit64(boolean b) {
		if (b) {
			flags |= 0X0040;
		} else {
			if ((flags & 0X0040) != 0) {
				flags ^= 0X0040;
			}
		}
	}
	
	
	/**
	 * Specify if cross-reference could be loosen for pdf output.
	 * <li> When this flag is <b>turned on</b>, a call to the method
	 * <pre>
	 * 		reader.looseWeight()
	 * </pre>
	 * is made just before saving to the output.
	 * @param b a boolean to turn on or off the loose weight operation. 
	 * 
	 */
	public void setOptimize(boolean b) {
		optimize = b;
	}

	/**
	 * open a pdf file.
	 * 
	 * @param aPath: the pdf file path. 
	 * @throws an IOException or a PdfParseException
	 */
	public void openFile(String aPath) throws IOException, PdfParseException{
		filePath = aPath; 
		File f = new File(aPath);
		openStream(new BufferedInputStream(new FileInputStream(aPath)), f.length());
	}

	/**
	 * open a pdf file as an input stream.
	 * 
	 * @param is the input stream
	 * @param aSize the size of the pdf data
	 * @throws an IOException or a PdfParseException
	 */
	public void openStream(InputStream is, long aSize) throws IOException, PdfParseException{
		reader = new PdfFileReader(is, aSize);
		reader.startReader();
		reader.analyzeFormStructure();
	}


	/**
	 * save the openned pdf to a file.
	 * 
	 * @param aPath: the pdf file path for the output.
	 * @throws an IOException or a PdfParseException
	 */
	public void saveToFile(String aPath) throws IOException, PdfParseException{
		if(optimize){
			reader.looseWeight();
		}
		reader.writeTo(aPath);
	}

	/**
	 * save the openned pdf to a stream.
	 * 
	 * @param oStream: the output stream for the pdf;
	 * @throws an IOException or a PdfParseException
	 */
	public void saveToStream(OutputStream oStream) throws IOException, PdfParseException{
		if(optimize){
			reader.looseWeight();
		}
		reader.writeTo(oStream);
	}

	/**
	 * close the active pdf. Must be called to free resources.
	 * 
	 */
	public void close(){
		reader.stopReader();
		reader = null;
		filePath = null;
	}

	/**
	 * Check if the current PDF document has a form.
	 * 
	 * @return true if a form is present.
	 */
	public boolean hasForm(){
		return reader.hasAcroForm();
	}

	/**
	 * Modify a field value with a new value, using the current flags.
	 * 
	 * @param aName: the field name to be updated.
	 * @param aValue: the new value.
	 * @throws an IOException or a PdfParseException
	 */
	public void setFieldValue(String aName, Object aValue) throws IOException, PdfParseException {
		reader.setFormFieldValue(aName, aValue, flags);

	}

	/**
	 * Modify several field values at once, using the current flags. The map contains
	 * field name/value pairs. For example,<br>
	 * <br><pre>
	 * myMap.put("sysdate.monthdd", "22");
	 * myMap.put("sysdate.timehh", "11");
	 * ...
	 * myPdf.setFieldValues(myMap)
	 * </pre>
	 * 
	 * @param fieldMap: A valid Map object containing keys and values.
	 * @throws an IOException or a PdfParseException
	 */
	public void setFieldValues(Map fieldMap) throws IOException, PdfParseException {
		reader.setFormFieldValue(fieldMap, flags);
	}

	/**
	 * Currently has no effect.
	 * 
	 * @param aName: the field name.
	 * @param aValue: the value.
	 * @param aFieldFlags: the field flags.
	 */
	public void setFieldValueWithFlags(String aName, Object aValue, int aFieldFlags){
	}

	/**
	 * Currently has no effect.
	 * 
	 * @param aFieldMap: the field name/value map.
	 * @param aFieldFlags: the field flags.
	 */
	public void setFieldValuesWithFlags(Map aFieldMap, int aFieldFlags){
	}

	/**
	 * Get the list of fields of the PDF Form.
	 * @return the java.util.List object returned by the reader.
	 * @exception IOException, PdfParseException
	 */
	public List getFormFields() throws IOException, PdfParseException{
		return reader.getFormFields();
	}

	/**
	 * Get a field value map (field name and value pairs) of the PDF Form.
	 * @return the java.util.Map object returned by the reader.
	 * @exception IOException, PdfParseException
	 */
	public Map getFormValues() throws IOException, PdfParseException{
		return reader.getFormValues();
	}

	/**
	 * Get the number of page of the opened pdf document.
	 * @return an integer, the number of page in the document.
	 * @exception IOException, PdfParseException
	 */
	public int getPageCount() throws IOException, PdfParseException{
		return reader.getPageCount();
	}

	/**
	 * Get the fields on a page.
	 * 
	 * @param aPage: the page from which to get fields.
	 * @return the list of fields on the page.
	 * @exception IOException, PdfParseException
	 */
	public List  getFormFieldsOnPage(int aPage) throws IOException, PdfParseException{
		return  reader.getFormFieldsOnPage(aPage);
	}

	/**
	 * Get a list of fields matching this pattern, with mode MODE_NONE.
	 * @param aPattern: the field name pattern.
	 * @return the list of matching fields
	 * @exception IOException, PdfParseException
	 */
	public List  getFormFieldsLike(String aPattern) throws IOException, PdfParseException{
		return  reader.getFormFieldsLike(aPattern, MODE_NONE);
	}

	/**
	 * Get a list of fields matching this pattern with the given mode.
	 * @param aPattern: the field name pattern.
	 * @param aMode: the matching mode.
	 * @return the list of matching fields
	 * @exception IOException, PdfParseException
	 */
	public List  getFormFieldsLike(String aPattern, int aMode) throws IOException, PdfParseException{
		return  reader.getFormFieldsLike(aPattern, aMode);
	}

	/**
	 * Flatten the form present in the document..
	 * @exception IOException, PdfParseException
	 */
	public void flattenForm() throws IOException, PdfParseException{
		reader.flattenForm();
	}

	/**
	 * Flatten the page depending of the flags (set prior to the operation).
	 * @param aPageNumber a page to flatten.
	 * @exception IOException, PdfParseException
	 */
	public void flattenPage(int aPageNumber) throws IOException, PdfParseException{
		reader.flattenPage(aPageNumber, flags);
	}

	/**
	 * Clone a page of this document with the given field mapping and insert
	 * the copy after the same page.
	 * @param aPage: the page number to be cloned and after which the copy is inserted;
	 * @param aMap: the field mapping;
	 * @exception IOException, PdfParseException
	 */
	public void insertPage(int aPage, Map aMap) throws IOException, PdfParseException{
		insertPage(aPage, aMap, aPage);
	}

	/**
	 * Clone a page of this document with the given field mapping and insert
	 * the copy after the specified page.
	 * @param aSourcePage: the page number to be cloned;
	 * @param aMap: the field mapping;
	 * @param aPage: the page after which the copy is inserted; a negative
	 * value counts from the end of the document, 0 means the source page,
	 * values beyond the last page mean the last page;
	 * @exception IOException, PdfParseException
	 */
	public void insertPage(int aSourcePage, Map aMap, int aPage) throws IOException, PdfParseException{
		int docPages = getPageCount();
		if(aPage < 0){
			aPage = (docPages + aPage) + 1;
			if(aPage < 0){
				aPage = 0;
			}
		}
		if(aPage == 0){
			aPage = aSourcePage;
		} else if(aPage > docPages){
			aPage = docPages;
		}

		insertedPages.add(reader.insertPageAfter(reader.getNthPageObject(aPage), 
				reader.clonePage(aSourcePage, aMap, flags)));
		if(flatten){
			reader.flattenPage(aPage + 1, flags);
		}
	}

	/**
	 * Delete page which are pointing to the same PDF Object in memory.
	 * This method is used after an insert (or an append)
	 * to avoid having duplicated pages in the
	 * doc tree (and also in the file).<br><br>
	 * <pre>
	 * myTargetPdf.setFlatten(true);
	 * myTargetPdf.openFile(...);
	 * myTargetPdf.insertPage(...);
	 * myTargetPdf.commitPages();
	 * myTargetPdf.saveToFile(...);
	 * </pre> 
	 * @exception IOException or PdfParseException
	 */
	public void commitPages() throws IOException, PdfParseException{
		reader.deleteDuplicatedPages(insertedPages);
		insertedPages.clear();
		// force a looseWeight
		setOptimize(true);
	}


	/**
	 * Insert a page taken from another PDF document, with associated mapping to 
	 * fields values, before the specified page.
	 * @param aSrcPdf a PdfFormEditor instance
	 * @param aSrcPage: the source page number to be cloned;
	 * @param anInsertPageNumber: the page before which
	 * the cloned page will be inserted;
	 * @param aMap: the field mapping;
	 * @exception IOException, PdfParseException
	 */
	public void insertPageFrom(PdfFormEditor aSrcPdf, int aSrcPage, int anInsertPageNumber, Map aMap) throws IOException, PdfParseException{

		insertedPages.add(reader.insertPageBefore(reader.getNthPageObject(anInsertPageNumber), 
				reader.clonePageFrom(aSrcPdf.getReader(), aSrcPage, aMap)));
		if(flatten){
			reader.flattenPage(anInsertPageNumber, flags);
		}
	}

	/**
	 * Append a page taken from another PDF document, with associated mapping to 
	 * fields values, at the end of this document.
	 * @param aSrcPdf a PdfFormEditor instance
	 * @param aSrcPage: the source page number to be cloned;
	 * @param aMap: the field mapping;
	 * @exception IOException, PdfParseException
	 */
	public void appendPageFrom(PdfFormEditor aSrcPdf, int aSrcPage, Map aMap) throws IOException, PdfParseException{

		insertedPages.add(reader.appendPage(reader.clonePageFrom(aSrcPdf.getReader(), aSrcPage, aMap)));
		if(flatten){
			reader.flattenPage(reader.getPageCount(), flags);
		}
	}

	/**
	 * Append a page taken from another PDF reader at the end of this document,
	 * without field mapping.
	 * @param aSrcPdf a PdfFileReader instance
	 * @param aSrcPage: the source page number to be appended;
	 * @exception IOException, PdfParseException
	 */
	public void appendPage(PdfFileReader aSrcPdf, int aSrcPage) throws IOException, PdfParseException{

	
		insertedPages.add(reader.appendPage(reader.clonePageFrom(aSrcPdf, aSrcPage, null)));
		if(flatten){
			reader.flattenPage(reader.getPageCount(), flags);
		}
	}

	/**
	 * Append all the pages from another pdf document.
	 * @param aSrcPdf a PdfFormEditor instance
	 * @exception IOException, PdfParseException
	 */

	public void appendAllPages(PdfFormEditor aSrcPdf) throws IOException, PdfParseException{
		int i;
		int pages = aSrcPdf.getPageCount();
		for(i = 1; i <= pages; i++){
			appendPage(aSrcPdf.getReader(), i);
		}
	}

	/**
	* Enable the document encryption. 
	*/
	public void enableEncryption(){
		if(reader != null){
			reader.setEncryption();
		}
	} 
	/**
	* Enable strong document encryption. 
	*/
	public void enableStrongEncryption(){
		if(reader != null){
			reader.useStrongEncryption();
		}
	} 
	/**
	* Specify the user password for the document.
	*/
	public void setUserPassword(String aPwd){
		if(reader != null){
			reader.setUserPassword(aPwd);
		}
	} 
	/**
	* Specify the owner password for this document.
	*/
	public void setOwnerPassword(String aPwd){
		if(reader != null){
			reader.setOwnerPassword(aPwd);
		}
	} 

	/**
	* Permit user to print the document. 
	*/
	public void enablePrint(){
		if(reader != null){
			reader.enablePrint();;
		}
	} 

	/**
	* Permit user to change the document.
	*/
	public void enableChange(){
		if(reader != null){
			reader.enableChange();;
		}
	} 

	/**
	* Permit user to select the document.
	*/
	public void enableSelect(){
		if(reader != null){
			reader.enableSelect();;
		}
	} 

	/**
	* Permit user to add notes/comments.
	*/
	public void enableNotes(){
		if(reader != null){
			reader.enableNotes();;
		}
	} 

	/**
	* Forbid user to fill form.
	*/
	public void disableFormFilling(){
		if(reader != null){
			reader.disableFormFilling();
		}
	} 

	/**
	* Forbid user to use accessibility capabilities.
	*/
	public void disableAccessibility(){
		if(reader != null){
			reader.disableAccessibility();;
		}
	} 

	/**
	* Forbid user to assemble the document.
	*/
	public void disableAssembly() {
		if(reader != null){
			reader.disableAssembly();
		}
	} 

	/**
	* Forbid user to print in high resolution.
	*/
	public void disableHighResPrint() {
		if(reader != null){
			reader.disableHighResPrint();;
		}
	} 


	/**
	 * Export the form fields to a file.
	 * 
	 * @param anExportPath
	 * @throws IOException, PdfParseException
	 */
	public void exportFormData(String anExportPath) throws IOException, PdfParseException {
		// get the data
		FileOutputStream fos = new FileOutputStream(new File(anExportPath));
		reader.exportFormData(filePath, fos);
		fos.close();
	}

	/**
	 * Export the form fields to a xml file
	 * 
	 * @param anExportPath
	 * @throws IOException, PdfParseException
	 */
	public void exportFormDataAsXml(String anExportPath) throws IOException, PdfParseException {
		// get the data
		FileOutputStream fos = new FileOutputStream(new File(anExportPath));
		reader.exportFormDataAsXml(filePath, fos);
		fos.close();
	}

	/**  
	 * This feature allow managing groups of fields (ex.: Ruledline).
	 * Sample code to add and set values
	 * <pre>
	 *  PdfFormEditor pdf = new PdfFormEditor();
	 *  pdf.openFile(pdfFile);
	 *  // add ruledlines 
	 *  int ruledgrp = pdf.addFieldGroup(new String[]{"AA.rule","AB.unit","AC.price"});
	 *  pdf.setFieldGroupValues(ruledgrp, 1, new String[]{"camo","6each","2.95"});
	 *  pdf.setFieldGroupValues(ruledgrp, 2, new String[]{"mplus","5dozen","9.95"});
	 *  ...
	 * </pre>
	 * 
	 * @return: the group id.
	 * @exception IOException, PdfParseException
	 */

	public int addFieldGroup(String[] aSubGroupNameArray) throws IOException, PdfParseException {
		FieldGroup g = new FieldGroup(aSubGroupNameArray);
		fieldGroups.add(g);
		return fieldGroups.indexOf(g);
	}

	/**  
	 * Sets the values of one record of a group of fields. Nothing is set if
	 * fewer values than field names are given or if the index is out of range.
	 * 
	 * @param aGroup: a valid group as returned by a addFieldGroup.
	 * @param anIndex: the record number (1..n) which fields should be updated.
	 * @param aSubGroupValueArray: the list of subField values which should be 
	 * matching the list of fields names of this group.
	 * @exception IOException, PdfParseException
	 */
	public void setFieldGroupValues(int aGroup, int anIndex, String[] aSubGroupValueArray) throws IOException, PdfParseException {
		FieldGroup grp =  (FieldGroup)fieldGroups.get(aGroup);
		if(grp != null){
			grp.setValues(anIndex,aSubGroupValueArray);
		}
	}


	/**  
	 * Gets the field name at a position and record of a group of fields.
	 * 
	 * @param aGroup: a valid group as returned by a addFieldGroup.
	 * @param aPos: the column position (1..n)
	 * @param anIndex: the record number (1..n).
	 */
	public String getFieldGroupValue(int aGroup, int aPos, int anIndex){
		FieldGroup grp =  (FieldGroup)fieldGroups.get(aGroup);
		if(grp != null){
			return grp.getValue(aPos, anIndex);
		} else {
			return null;
		}
	}
	/**
	 * The largest number of fields matched by a name of the specified group.
	 * @param g: a valid group as returned by a addFieldGroup.
	 */
	public int getFieldGroupMax(int g){
		FieldGroup grp =  (FieldGroup)fieldGroups.get(g);
		if(grp != null){
			return  grp.getMaxSize();	
		}
		return -1;
	}
	public int getFieldGroupMin(int g){
		FieldGroup grp =  (FieldGroup)fieldGroups.get(g);
		if(grp != null){
			return  grp.getMinSize();	
		}
		return -1;
	}
	public int getFieldGroupSize(int g){
		FieldGroup grp =  (FieldGroup)fieldGroups.get(g);
		if(grp != null){
			return  grp.getGroupCount();	
		}
		return -1;
	}

	/**
	 * Merge test: appends 261 PDF files, writing progressively
	 * to the output and removing duplicate objects after each file.
	 */
	public static void runMergeTest(String[] args) throws Exception {
		long startTime = System.currentTimeMillis(); 
		PdfFileReader pdf1 = new PdfFileReader();
		pdf1.writeProgressivelyTo("C:\\acmesoft\\d2e-vision\\pdfmerge\\test.pdf");
		for(int i = 1; i <= 261; i++){
			pdf1.appendFile("c:\\temp\\Business Mock-ups Oct 11 Page number Binder Printing-"+ i +".pdf", null);
			pdf1.removeDuplicateObjects();
			pdf1.writeProgressively();
		}
		pdf1.writeProgressivelyFinish();
		float duration = (System.currentTimeMillis() - startTime) / 1000F;
		System.err.println("Merge completed in "+ duration +" seconds");
	}

	class FieldGroup {
		String[] fieldNames = null;
		List[] fieldLists = null;
		int counter = 0;
		int maxSize = 0;
		int minSize = Integer.MAX_VALUE;

		FieldGroup(String[] aFieldNameList) throws IOException, PdfParseException {
			fieldNames = aFieldNameList;
			fieldLists = new List[aFieldNameList.length];
			for(int i = 0; i < aFieldNameList.length; i++){
				fieldLists[i] = reader.getFormFieldsLike(aFieldNameList[i], MODE_NONE);
				int size = fieldLists[i].size();
				if(size > maxSize){
					maxSize = size;
				}
				if(size < minSize){
					minSize = size;
				}
			}
		}

		public int getMaxSize(){
			return maxSize;
		}

		public int getMinSize(){
			return minSize;
		}

		public int getGroupCount(){
			return fieldLists.length;
		}
		public void setValues(int anIndex, String[] aValueArray) throws IOException, PdfParseException{
			String fieldName;

			if(aValueArray.length < fieldLists.length){
				return;
			}

			if(anIndex >= 1 && anIndex <= maxSize){
				for(int i = 0; i < fieldLists.length; i++){
					fieldName = anIndex <= fieldLists[i].size() ? (String)fieldLists[i].get(anIndex - 1) : null;
					if(fieldName != null){
						reader.setFormFieldValue(fieldName, aValueArray[i], flags);
					}
				}
			}
		}

		public String getValue(int aPos, int anIndex){
			return (String)fieldLists[aPos -1].get(anIndex -1);
		}
	}

	/**
	 * Set a parameter value for a field.
	 * @param aFieldName the field name.
	 * @param aValue the value
	 */
	public void setParam(String aFieldName, String aValue){
		reader.setParamValue(aFieldName, aValue);
	}

	/**
	 * Adjust Signature Appearance.
	 * @param aFieldName the field name.
	 * @param aFlags the appearance flags.
	 * @throws IOException, PdfParseException.
	 */
	public void setSignature(String aFieldName, int aFlags) throws IOException, PdfParseException{
		reader.setSignatureAppearance(aFieldName, aFlags);
	}

}
