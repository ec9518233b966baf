package com.selverix.d2e.api.pdf.parm;

/**
 * This class is used to manage the encryption parameters.
 */
public class EncryptionParm extends EncryptionParmHandler {

}
