/*
 * Lets an object learn its file offset, then write itself again with signature data once the final
 * length is known.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.io.D2EOutputStream;
import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.io.IOException;

public interface SignableObject {
    void writeWithSignature(D2eByteArrayOutputStream baos, D2EOutputStream d2eOut, long length) throws IOException;
    void setFileOffset(long fileOffset);
}
