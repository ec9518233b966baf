package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.exceptions.SelverixRuntimeException;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.UnsupportedEncodingException;

/**
 * A PdfString whose text is stored as UTF-16BE bytes.
 * 
 */
public class PdfUnicodeString extends PdfString {
    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.ac");

        private final String encoding = "UTF-16BE";

        /**
         * instantiates a PdfUnicodeString holding the given text.
         * 
         * 
         * @param str
         *            the text to use as the string's content.
         */
        public PdfUnicodeString(String str) {
          debugContext.entry();
          setText(str);
          debugContext.exit();
        }

        public PdfUnicodeString(byte[] bytes) {
          setBytes(bytes);
        }
        /**
         * sets this PdfStrings's text as UTF-16BE encoded bytes.
         * 
         * @param text
         *            the text this string represents.
         */
        @Override
        public void setText(String text) {
          // No text is cached, so toString() decodes these bytes as ISO-8859-1 and edgeSpace stays
          // false. For example, "A" is stored as 00 41.
          try {
            setBytes(text.getBytes(encoding));
          }
          catch (UnsupportedEncodingException e) {
            // UTF-16BE is a charset every Java platform must support.
            throw new SelverixRuntimeException(e, "");
          }
        }
}
