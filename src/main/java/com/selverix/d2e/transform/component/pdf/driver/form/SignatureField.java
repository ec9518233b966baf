/*
 * Builds the appearance of a PDF signature widget. It attaches a new signature dictionary,
 * optionally carrying an X.509 certificate, as the field value. It then rewrites or creates the
 * widget's normal appearance stream so that the stream invokes a layered FRM form xobject. Shared
 * blank, unknown and invalid xobjects are kept in the AcroForm DR XObject dictionary, so one call
 * creates them and later calls find them there. The n2 layer places a scaled signature template
 * and a line of text in the DA font, and the FRM stream draws layers n0 to n4 in that order. Every
 * object is registered and every indirect value is resolved through the PdfFileReader.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.SignatureDictionary;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities;
import com.selverix.d2e.transform.component.pdf.driver.XrefEntry;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Only static members are shown here, and skipAppearance does all its work through its arguments
 * and these shared constants.
 */
public abstract class SignatureField extends WidgetAppearance
{
   /**
    * Within this class it is used only to log a certificate parse failure in skipAppearance.
    */
   public static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.form.SignatureFieldHandler.setFieldValue");

   static PdfName frmName = new PdfName("FRM");            // the name of the front appearance xobject
   /**
    * These three keys index the DR XObject dictionary. skipAppearance looks them up first and
    * builds a stream only for a key that is absent.
    */
   static PdfName invalidKey = new PdfName("DSx");      // Acrobat Reader's Invalid Signature Reason icon
   static PdfName unknownKey = new PdfName("DSy");      // Acrobat Reader's Unknown Signature Reason icon
   static PdfName blankKey = new PdfName("DSz");      // blank xobject

   /**
    * Keys n0 to n4 name the five entries of the FRM resources. The block at the end of
    * skipAppearance draws them in ascending order, so later layers paint over earlier ones.
    */
   static PdfName state0Key = new PdfName("n0");   // appearance layer n0 of the FRM xobject
   static PdfName state1Key = new PdfName("n1");   // appearance layer n1 of the FRM xobject
   static PdfName state2Key = new PdfName("n2");   // appearance layer n2 of the FRM xobject
   static PdfName state3Key = new PdfName("n3");   // appearance layer n3 of the FRM xobject
   static PdfName state4Key = new PdfName("n4");   // appearance layer n4 of the FRM xobject

   /**
    * Holds six operands with a trailing space, so the operator appended right after it (always cm
    * here) stays a separate token.
    */
   static byte [] identityMatrix = PdfObject.toBytes("1 0 0 1 0 0 ");

   /**
    * Appended as raw bytes into a form with a 100 by 100 BBox, so any edit must stay valid
    * content-stream syntax.
    */
   static String unknownAppearanceStream =
      "% DSUnknown q 1 G 1 g 0.1 0 0 0.1 9 0 cm 0 J 0 j 4 M []0 d 1 i 0 g 313 292 m "+
      "313 404 325 453 432 529 c 478 561 504 597 504 645 c 504 736 440 760 391 760 c "+
      "286 760 271 681 265 626 c 265 625 l 100 625 l 100 828 253 898 381 898 c 451 "+
      "898 679 878 679 650 c 679 555 628 499 538 435 c 488 399 467 376 467 292 c 313 "+
      "292 l h 308 214 170 -164 re f 0.44 G 1.2 w 1 1 0.4 rg 287 318 m 287 430 299 "+
      "479 406 555 c 451 587 478 623 478 671 c 478 762 414 786 365 786 c 260 786 245 "+
      "707 239 652 c 239 651 l 74 651 l 74 854 227 924 355 924 c 425 924 653 904 653 "+
      "676 c 653 581 602 525 512 461 c 462 425 441 402 441 318 c 287 318 l h 282 240 "+
      "170 -164 re B Q";

   /**
    * Used the same way as the unknown icon: raw bytes inside a 100 by 100 form created only when
    * DR lacks the invalid key.
    */
   static String invalidAppearanceStream =
      "% DSInvalid q 0.1 0 0 0.1 5 0 cm 0 J 0 j 4 M []0 d 1 i 1 G 0 g 69 181 m 92 205 "+
      "310 447 343 486 c 291 542 126 730 99 763 c 242 894 l 282 842 417 668 468 607 c "+
      "501 646 668 845 708 895 c 843 768 l 810 735 604 527 576 492 c 614 451 822 221 "+
      "851 187 c 710 52 l 677 92 486 330 451 370 c 431 347 217 75 197 49 c 69 181 l f "+
      "0.44 G 1 0 0 rg 1.2 w 50 232 m 73 257 292 498 325 537 c 273 594 108 782 80 814 "+
      "c 224 945 l 264 893 398 719 450 658 c 483 697 650 896 690 946 c 825 820 l 791 "+
      "786 585 578 557 544 c 595 502 803 272 832 239 c 691 103 l 659 143 467 381 433 "+
      "421 c 413 398 198 126 178 101 c 50 232 l B Q";

   /**
    * The certificate may be an InputStream, which is parsed as X.509, or a byte array, which is
    * passed on unchanged. Any other value, null included, leaves the signature dictionary without
    * a certificate. The widget must carry a four-number Rect, and the reader must supply an
    * AcroForm and a signature appearance template.
    */
   public static void skipAppearance(PdfDictionary widgetAnnot, Object certificate, PdfFileReader fileReader)
      throws IOException, PdfParseException
   {
      DebugContext dc = debugContext;

      SignatureDictionary sigDict = new SignatureDictionary();

      // A CertificateException is logged rather than rethrown, so the field is still built, just
      // without a certificate.
      if (certificate instanceof InputStream) {
         try {
            sigDict.setCertificate(
               CertificateFactory.
               getInstance("X.509").
               generateCertificate((InputStream) certificate));
         }
         catch (CertificateException ce) {
            dc.exception(ce);
         }
      }
      else if (certificate instanceof byte[]) {
         sigDict.setCertificate((byte[]) certificate);
      }

      // The xref entry obtained for the new signature dictionary supplies the indirect reference
      // stored as the field value V.
      XrefEntry e = fileReader.getReusedObjectEntry(sigDict);
      widgetAnnot.add(PdfName.V, e.toReference());

      // The signature dictionary is also handed to the reader's second pass, after its reference
      // is already placed in V.
      fileReader.addForSecondPass(sigDict);

      PdfStream stream = null;
      PdfDictionary streamDict = null;
      {
         // An existing normal appearance keeps its object and dictionary, but its content is
         // cleared and rebuilt below.
         if (widgetAnnot.hasKey(PdfName.AP)) {
            PdfDictionary appearance = (PdfDictionary)
               fileReader.getObjectData(widgetAnnot.get(PdfName.AP));
            if (appearance.hasKey(PdfName.N)) {
               stream = (PdfStream) fileReader.getObjectData(appearance.get(PdfName.N));
               streamDict = stream.getDictionary();
               // The old Length entry is dropped because the content it described is discarded by
               // the reset that follows.
               streamDict.removeKey(PdfName.LENGTH);
               stream.reset();
            }
         }
         // Reached when there is no AP or the AP lacks N. A fresh AP dictionary holding only N is
         // added, pointing at a newly registered stream.
         if (stream == null) {
            stream = new PdfStream();
            e = fileReader.getReusedObjectEntry(stream);
            PdfDictionary appearance = new PdfDictionary();
            appearance.add(PdfName.N, e.toReference());
            widgetAnnot.add(PdfName.AP, appearance);
            streamDict = stream.getDictionary();
         }
      }

      PdfDictionary resources = null;
      {
         // The Resources entry is resolved through the reader, and a null result means the entry
         // is absent, so a new direct dictionary is attached.
         resources = (PdfDictionary)fileReader.getObjectData(streamDict.get(PdfName.RESOURCES));
         if (resources == null) {
            resources = new PdfDictionary();
            streamDict.add(PdfName.RESOURCES, resources);
         }
      }

      PdfDictionary appFormResource = null;
      PdfStream appFormStream = null;
      {
         // Both branches leave appFormStream pointing at the FRM stream listed under XObject,
         // whether it was found or just created and registered.
         if (!resources.hasKey(PdfName.XOBJECT)) {
            appFormResource = new PdfDictionary();
            appFormStream = new PdfStream();
            resources.add(PdfName.XOBJECT, appFormResource);
            appFormResource.add(frmName, fileReader.getReusedObjectEntry(appFormStream).toReference());
         }
         else {
            // This branch casts the XObject entry directly, so it expects a direct dictionary
            // rather than an indirect reference.
            PdfDictionary pd =
               (PdfDictionary)resources.get(PdfName.XOBJECT);
            if (pd.hasKey(frmName)){
               appFormStream = (PdfStream) fileReader.getObjectData(pd.get(frmName));
               appFormStream.reset();
            }
            else {
               appFormStream = new PdfStream();
               pd.add(frmName, fileReader.getReusedObjectEntry(appFormStream).toReference());
            }
         }
      }

      // Width and height come from the Rect corners: for example, Rect [100 200 300 260] gives
      // width 200 and height 60.
      PdfArray rect = (PdfArray)fileReader.getObjectData(widgetAnnot.get(PdfName.RECT));
      double width = ((PdfNumber)rect.get(2)).doubleValue()-((PdfNumber)rect.get(0)).doubleValue();
      double height = ((PdfNumber)rect.get(3)).doubleValue()-((PdfNumber)rect.get(1)).doubleValue();

      // fill rect stream with identity matrix, invocation of front appearance
      stream.append(identityMatrix);
      // The normal appearance becomes exactly "1 0 0 1 0 0 cm /FRM Do", replacing any earlier
      // content.
      stream.append(ContentOperator.CONCAT_MATRIX);
      stream.append(frmName);
      stream.append(ContentOperator.DO_XOBJECT);

      // This bbox is shared by the normal appearance, the blank xobject, the n2 layer and the FRM
      // xobject, all sized to the field.
      PdfArray bbox = new PdfArray();
      bbox.add(new PdfInteger(0));
      bbox.add(new PdfInteger(0));
      bbox.add(new PdfReal(width));
      bbox.add(new PdfReal(height));
      // With the Rect example this is [0 0 200 60]. The same array object is later placed in three
      // more dictionaries, so changing it changes all of them.
      streamDict.add(PdfName.BBOX, bbox);

      IndirectReference invalidRef = null;
      IndirectReference unknownRef = null;
      IndirectReference blankRef = null;
      IndirectReference signatureRef = null;

      PdfDictionary acroForm = null;

      // make sure the AcroForm has a DR dictionary and set the signature flags
      acroForm = fileReader.getAcroForm();
      // SigFlags 3 sets the SignaturesExist and AppendOnly bits defined by the PDF specification,
      // overwriting any earlier value.
      if (!acroForm.hasKey(PdfName.DR)) { acroForm.add(PdfName.DR, new PdfDictionary()); }
      acroForm.add(new PdfName("SigFlags"), new PdfInteger(3));
      PdfDictionary dr = (PdfDictionary)fileReader.getObjectData(acroForm.get(PdfName.DR));
      PdfDictionary res = null;
      {
         // Missing keys leave these references null, which tells the next block to create that
         // xobject.
         if (dr.hasKey(PdfName.XOBJECT)) {
            res = (PdfDictionary)fileReader.getObjectData(dr.get(PdfName.XOBJECT));
            invalidRef = (IndirectReference)res.get(invalidKey);
            unknownRef = (IndirectReference)res.get(unknownKey);
            blankRef = (IndirectReference)res.get(blankKey);
         }
         else {
            res = new PdfDictionary();
            dr.add(PdfName.XOBJECT, res);
         }
      }

      {
         // create the missing blank, invalid and unknown xobjects
         if (blankRef == null) {
            // create blank xobject
            PdfStream blankStream = new PdfStream();
            // The blank form holds only a comment line, so it paints nothing but still spans the
            // field bbox.
            blankRef = fileReader.getReusedObjectEntry(blankStream).toReference();
            PdfDictionary pd = blankStream.getDictionary();
            pd.add(PdfName.BBOX, bbox);
            pd.add(PdfName.TYPE, PdfName.XOBJECT);
            pd.add(PdfName.SUBTYPE, PdfName.FORM);
            pd.add(PdfName.FORMTYPE, new PdfInteger(1));
            blankStream.append(PdfObject.toBytes("%DSBlank\n"));
            res.add(blankKey, blankRef);
         }
         // Built and stored in DR only when absent. Because DR is shared by the AcroForm, later
         // signature fields reuse the same object.
         if (invalidRef == null) {
            PdfStream stream1 = new PdfStream();
            invalidRef = fileReader.getReusedObjectEntry(stream1).toReference();
            stream1.append(PdfObject.toBytes(invalidAppearanceStream));
            PdfDictionary pd = stream1.getDictionary();
            PdfArray rc = new PdfArray();          // create a 100x100 stream
            rc.add(new PdfInteger(0));
            rc.add(new PdfInteger(0));
            rc.add(new PdfInteger(100));
            rc.add(new PdfInteger(100));
            pd.add(PdfName.BBOX, rc);
            pd.add(PdfName.TYPE, PdfName.XOBJECT);
            pd.add(PdfName.SUBTYPE, PdfName.FORM);
            pd.add(PdfName.FORMTYPE, new PdfInteger(1));
            res.add(invalidKey, invalidRef);
         }
         // Same pattern as the invalid icon. This reference becomes layer n1 of the FRM.
         if (unknownRef == null) {
            PdfStream stream2 = new PdfStream();
            unknownRef = fileReader.getReusedObjectEntry(stream2).toReference();
            stream2.append(PdfObject.toBytes(unknownAppearanceStream));
            PdfDictionary pd = stream2.getDictionary();
            PdfArray rc = new PdfArray();          // create a 100x100 stream
            rc.add(new PdfInteger(0));
            rc.add(new PdfInteger(0));
            rc.add(new PdfInteger(100));
            rc.add(new PdfInteger(100));
            pd.add(PdfName.BBOX, rc);
            pd.add(PdfName.TYPE, PdfName.XOBJECT);
            pd.add(PdfName.SUBTYPE, PdfName.FORM);
            pd.add(PdfName.FORMTYPE, new PdfInteger(1));
            res.add(unknownKey, unknownRef);
         }
      }

      // create the signature appearance (layer n2)
      PdfStream stream2 = new PdfStream();
      // This stream becomes layer n2, and its dictionary marks it as a form xobject sized to the
      // field.
      PdfDictionary layerDict = stream2.getDictionary();

      layerDict.add(PdfName.TYPE, PdfName.XOBJECT);
      layerDict.add(PdfName.SUBTYPE, PdfName.FORM);
      layerDict.add(PdfName.FORMTYPE, new PdfInteger(1));
      layerDict.add(PdfName.BBOX, bbox);

      // Focus content is appended first, so the template and text added below are drawn over it.
      appendFocusAppearance(widgetAnnot, stream2, fileReader);

      // default signature field appearance
      PdfStream stream3 = (PdfStream)fileReader.cloneData(fileReader.getSignatureAppearance());
      // The template returned by getSignatureAppearance goes through cloneData and gets its own
      // xref entry before it is referenced.
      e = fileReader.getReusedObjectEntry(stream3);

      // resources of the signature appearance
      PdfDictionary resources2 = new PdfDictionary();
      PdfDictionary xobject = new PdfDictionary();
      PdfDictionary fonts = new PdfDictionary();
      resources2.add(PdfName.XOBJECT, xobject);
      resources2.add(PdfName.FONT, fonts);
      layerDict.add(PdfName.RESOURCES, resources2);
      xobject.add(PdfName.FORM, e.toReference());

      // The template BBox is resolved through the reader, because it may be stored as an indirect
      // reference.
      PdfArray bbox2 = (PdfArray)fileReader.getObjectData(stream3.getDictionary().get(PdfName.BBOX));
      double templateWidth = ((PdfNumber)bbox2.get(2)).doubleValue() - ((PdfNumber)bbox2.get(0)).doubleValue(); // signature width (from template)
      double templateHeight = ((PdfNumber)bbox2.get(3)).doubleValue() - ((PdfNumber)bbox2.get(1)).doubleValue(); // signature height (from template)
      double scale = 1.0;

      // scale template down to fit the field with a 2 point margin
      double innerHeight = height - 4;
      double innerWidth = width - 4;
      // The scale only shrinks the template and never enlarges it. With a 196 by 56 inner area and
      // a 300 by 100 template, scale = min(56/100, 196/300) = 0.56.
      if ((templateHeight > innerHeight) || (templateWidth > innerWidth)) scale = Math.min(innerHeight / templateHeight, innerWidth / templateWidth);

      stream2.append(ContentOperator.SAVE_STATE);
      stream2.append(scale);
      stream2.append(0);
      stream2.append(0);
      stream2.append(scale);
      // Continuing that example, x = (196 - 168) / 2 + 2 = 16 and y = (56 - 56) / 2 + 2 = 2, so
      // the template sits inside the 2 point margin.
      stream2.append((innerWidth - scale * templateWidth) / 2 + 2); // center horizontally
      stream2.append((innerHeight - scale * templateHeight) / 2 + 2); // center vertically
      stream2.append(ContentOperator.CONCAT_MATRIX);
      stream2.append(PdfName.FORM);
      stream2.append(ContentOperator.DO_XOBJECT);
      stream2.append(ContentOperator.RESTORE_STATE);

      // load default font context
      PdfString da = (PdfString)widgetAnnot.get(PdfName.DA);
      PdfNumber fontHeight = null;
      PdfName fontName = null;

      // DA is taken from the widget first, then from the AcroForm, and only then from the built-in
      // default.
      if ((da == null) && (acroForm.hasKey(PdfName.DA))) { da = (PdfString)acroForm.get(PdfName.DA); }

      // The default sets fontName directly, so the DA parsing loop below is skipped.
      if (da == null) { // if default appearance entry is missing
         fontName = new PdfName("Helv");
         fontHeight = new PdfInteger(10);
         da = new PdfString("/Helv 10 Tf 0 g");
      }

      if (fontName == null) {
         byte [] appearance = da.getBytes();
         int [] textPointer = {0};
         for (;;) {
            // textPointer is a one-element array so parseObject can advance it between calls. The
            // loop stops at the first Tf operation or when parsing returns null.
            ContentOperation prop = (ContentOperation)PdfParserUtilities.parseObject(appearance, textPointer, 1); // parse the pdf object from the text
            if (prop == null) { break; }
            if (prop.getOperator().equals("Tf")) {
               fontName = (PdfName)prop.getOperand(0);
               fontHeight = (PdfNumber)prop.getOperand(1);
               break;
            }
         }
      }

      // take the font from DR or from the field resources
      if (dr.hasKey(PdfName.FONT)){
         // DR fonts take priority. If DR has a Font dictionary, the field's own resources are not
         // consulted even when DR lacks this font name.
         PdfDictionary fd = (PdfDictionary)fileReader.getObjectData(dr.get(PdfName.FONT));
         if (fd.hasKey(fontName)) {
            fonts.add(fontName, fd.get(fontName));
         }
      }
      else if (resources.hasKey(PdfName.FONT)) {
         // Only reached when DR has no Font entry at all.
         PdfDictionary fd = (PdfDictionary)fileReader.getObjectData(resources.get(PdfName.FONT));
         if (fd.hasKey(fontName)) {
            fonts.add(fontName, fd.get(fontName));
         }
      }

      // If no font was found under that name, a new Type1 Helvetica font is registered under the
      // same name, so the Tf below always refers to an entry in these resources.
      if (!fonts.hasKey(fontName)) {
         PdfDictionary fd = new PdfDictionary();
         fd.add(PdfName.TYPE, PdfName.FONT);
         fd.add(PdfName.SUBTYPE, PdfName.TYPE1);
         fd.add(PdfName.BASEFONT, new PdfName("Helvetica"));
        fonts.add(fontName, fileReader.getReusedObjectEntry(fd).toReference());
      }

      if (fontHeight instanceof PdfInteger) {
         PdfInteger fi = (PdfInteger) fontHeight;
         // A size of 0 in DA means auto size: with innerHeight 56 the text height becomes 56 /
         // 1.5, about 37.33.
         if (fi.getValue() == 0) {
            fontHeight = new PdfReal(innerHeight / 1.5); // auto size
         }
      }

      // draw the text with the selected font
      stream2.append(ContentOperator.BEGIN_TEXT);
      // The text matrix is "1 0 0 1 20 y Tm" with y = innerHeight - fontHeight - 2. In the
      // auto-size example y = 56 - 37.33 - 2, about 16.67.
      stream2.append(1);
      stream2.append(0);
      stream2.append(0);
      stream2.append(1);
      stream2.append(0 + 20);
      stream2.append(innerHeight - fontHeight.doubleValue() - 2d);
      stream2.append(ContentOperator.SET_TEXT_MATRIX);
      stream2.append(PdfObject.SPACE);
      stream2.append(fontName);
      stream2.append(PdfObject.SPACE);
      stream2.append(fontHeight);
      stream2.append(PdfObject.SPACE);
      stream2.append(ContentOperator.SET_FONT); // add Tf operator

      stream2.append(0);
      stream2.append(ContentOperator.SET_GRAY_FILL);
      // Shows the fixed string in black fill (0 g) inside the BT/ET pair.
      stream2.append(new PdfString("Acme"));
      stream2.append(ContentOperator.SHOW_TEXT);
      stream2.append(ContentOperator.END_TEXT);

      // Hidden content is appended after the text, so it is the last thing drawn in layer n2.
      appendHidden(widgetAnnot, stream2, fileReader);

      // Layer n2 is registered only after its content and resources are complete, and its
      // reference is used as n2 below.
      signatureRef = fileReader.getReusedObjectEntry(stream2).toReference();
      // The FRM dictionary is filled the same way whether the stream was found or created, so
      // earlier keys are replaced by these entries.
      PdfDictionary pd = appFormStream.getDictionary();

      // set up the FRM xobject
      pd.add(PdfName.TYPE, PdfName.XOBJECT);
      pd.add(PdfName.SUBTYPE, PdfName.FORM);
      pd.add(PdfName.FORMTYPE, new PdfInteger(1));
      pd.add(PdfName.BBOX, bbox); // field bounding box, as its n2 layer
      PdfDictionary xobject2 = new PdfDictionary();

      PdfDictionary resources3 = new PdfDictionary();
      resources3.add(PdfName.XOBJECT, xobject2);
      pd.add(PdfName.RESOURCES, resources3);

      // Layers n0, n3 and n4 share the single blank xobject. The invalid icon is kept in DR but is
      // not one of these five layers.
      xobject2.add(state0Key, blankRef); // blank
      xobject2.add(state1Key, unknownRef); // unknown
      xobject2.add(state2Key, signatureRef); // signature appearance
      xobject2.add(state3Key, blankRef); // blank
      xobject2.add(state4Key, blankRef); // blank

      {
         // draw all layers
         appFormStream.reset();

         // Each layer is drawn inside its own q/Q pair with an identity cm, so no graphics state
         // carries over from one layer to the next.
         appFormStream.append(ContentOperator.SAVE_STATE);
         appFormStream.append(identityMatrix);
         appFormStream.append(ContentOperator.CONCAT_MATRIX);
         appFormStream.append(state0Key);
         appFormStream.append(ContentOperator.DO_XOBJECT);
         appFormStream.append(ContentOperator.RESTORE_STATE);

         appFormStream.append(ContentOperator.SAVE_STATE);
         appFormStream.append(identityMatrix);
         appFormStream.append(ContentOperator.CONCAT_MATRIX);
         appFormStream.append(state1Key);
         appFormStream.append(ContentOperator.DO_XOBJECT);
         appFormStream.append(ContentOperator.RESTORE_STATE);

         appFormStream.append(ContentOperator.SAVE_STATE);
         appFormStream.append(identityMatrix);
         appFormStream.append(ContentOperator.CONCAT_MATRIX);
         appFormStream.append(state2Key);
         appFormStream.append(ContentOperator.DO_XOBJECT);
         appFormStream.append(ContentOperator.RESTORE_STATE);

         appFormStream.append(ContentOperator.SAVE_STATE);
         appFormStream.append(identityMatrix);
         appFormStream.append(ContentOperator.CONCAT_MATRIX);
         appFormStream.append(state3Key);
         appFormStream.append(ContentOperator.DO_XOBJECT);
         appFormStream.append(ContentOperator.RESTORE_STATE);

         appFormStream.append(ContentOperator.SAVE_STATE);
         appFormStream.append(identityMatrix);
         appFormStream.append(ContentOperator.CONCAT_MATRIX);
         appFormStream.append(state4Key);
         appFormStream.append(ContentOperator.DO_XOBJECT);
         appFormStream.append(ContentOperator.RESTORE_STATE);
      }
   }
}
