/*
 * Builds a signature dictionary whose ByteRange and Contents are first written with initial zero
 * values and then written again once the file is complete. The first writeTo records where
 * Contents falls relative to the dictionary start. setFileOffset supplies where the dictionary
 * begins in the file. writeWithSignature then fills the ByteRange from those values and the final
 * length, seeks back and writes the dictionary over its earlier bytes.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.io.D2EOutputStream;
import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeSet;

public class SignatureDictionary extends PdfDictionary implements SignableObject {

    PdfArray byteRange;
    int contentsOffset;
    int contentsLength;
    long fileOffset;
    PdfString contents;

    public SignatureDictionary() {

        add(PdfName.M, new PdfDate());

        byteRange = new PdfArray();
        // entries 1 to 3 are patched when the signature is written.
        byteRange.add(new PaddedNumber(0, 10));
        byteRange.add(new PaddedNumber(0, 10));
        byteRange.add(new PaddedNumber(0, 10));
        byteRange.add(new PaddedNumber(0, 10));

        add(PdfName.BYTERANGE, byteRange);

        contents = new PdfString(new byte[128 + 3], true);

        add(PdfName.CONTENTS, contents);
        add(PdfName.TYPE, new PdfName("Sig"));
        add(PdfName.FILTER, new PdfName("Adobe.PPKLite"));
        add(PdfName.SUBFILTER, new PdfName("adbe.x509.rsa_sha1"));
        add(PdfName.NAMEKEY, new PdfString("Sample Signer"));
        add(PdfName.REASON, new PdfString("Demo purpose"));
    }

    /**
     * The X.509 encoding of the certificate of the signer.
     */
    public void setCertificate(Certificate cert) throws CertificateEncodingException {
        // A CertificateEncodingException from getEncoded passes on to the caller.
        PdfString certString = new PdfString(cert.getEncoded(), true);
        add(PdfName.CERT, certString);
    }

    /**
     * The X.509 encoding of the certificate of the signer.
     */
    public void setCertificate(byte[] cert) {
        add(PdfName.CERT, new PdfString(cert));
    }

    public int writeTo(D2eByteArrayOutputStream outStream) throws IOException {

        outStream.write(BEGIN);
        int nBytes = BEGIN.length;

        // Output the keys in ascending order.
        TreeSet ts = new TreeSet();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            ts.add(e.nextElement());
        }

        // Keys come out in their natural order, so the layout, and with it the Contents offset,
        // matches on both writes as long as the keys and the sizes of their values stay the same.
        Object[] keysArray = ts.toArray();
        Arrays.sort(keysArray);

        for (int i=0; i<keysArray.length; i++) {
            PdfName key = (PdfName) keysArray[i];
            nBytes += key.writeTo(outStream);
            outStream.write(SPACE);
            nBytes += SPACE.length;

            if (key.equals(PdfName.CONTENTS)) {
                // remember where the contents are written for the byte range
                contentsOffset = nBytes;
                // contentsOffset counts bytes from the start of BEGIN. It is relative to the
                // dictionary and becomes a file position only when fileOffset is added.
                contentsLength = get(key).writeTo(outStream);
                nBytes += contentsLength;
            } else {
                nBytes += get(key).writeTo(outStream);
            }
            outStream.write(NEWLINE);
            nBytes += NEWLINE.length;
        }

        outStream.write(END);
        nBytes += END.length;
        return nBytes;
    }

    public void setFileOffset(long dictStartOffset) {
       fileOffset = dictStartOffset;
    }

    /**
     * Needs setFileOffset and an earlier writeTo so the offsets are known. With fileOffset 1000,
     * contentsOffset 200, contentsLength 270 and finalLength 5000, entries 1 to 3 become 1200,
     * 1470 and 3530. The second write must be the same length as the first.
     */
    public void writeWithSignature(D2eByteArrayOutputStream outStream, D2EOutputStream finalStream, long finalLength) throws IOException {
        ((PaddedNumber)  byteRange.get(1)).setValue((int) fileOffset + contentsOffset);
        ((PaddedNumber) byteRange.get(2)).setValue((int) fileOffset + contentsOffset + contentsLength);
        ((PaddedNumber) byteRange.get(3)).setValue((int) finalLength - ((int) fileOffset + contentsOffset + contentsLength));

        finalStream.seekTo(fileOffset);
        this.writeTo(outStream);
        outStream.writeTo(finalStream);
    }
}
