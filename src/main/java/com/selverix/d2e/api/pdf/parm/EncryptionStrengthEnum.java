package com.selverix.d2e.api.pdf.parm;

/**
 * The strength of the output encryption; NONE leaves the output unencrypted.
 */
public enum EncryptionStrengthEnum {
	NONE, VALUE_40_BIT, VALUE_128_BIT
}
