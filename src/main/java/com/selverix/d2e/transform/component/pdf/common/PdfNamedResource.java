/*
 * Marks a transfer resource by its reference, adding nothing to PdfTransferResource.
 */
package com.selverix.d2e.transform.component.pdf.common;

public class PdfNamedResource extends PdfTransferResource {

    public PdfNamedResource(String reference) {
        super(reference);
    }

}
