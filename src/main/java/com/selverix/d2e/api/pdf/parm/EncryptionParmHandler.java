/*
 * Collects one encryption request in a mutable holder: the strength, the owner and user passwords,
 * and a permission set for each strength. Both sets are kept side by side, and nothing here ties
 * either one to the strength or requires it to be set.
 */
package com.selverix.d2e.api.pdf.parm;

import com.selverix.d2e.api.pdf.parm.Encryption.Options128BitParm;
import com.selverix.d2e.api.pdf.parm.Encryption.Options40BitParm;

/**
 * Holds the encryption parameters: strength, passwords and the permissions of the chosen strength.
 */
public class EncryptionParmHandler {
	/**
	 * Starts at NONE, so a new handler asks for no encryption.
	 */
	private EncryptionStrengthEnum m_encryptionStrength = EncryptionStrengthEnum.NONE;
	/**
	 * Both passwords start as empty strings rather than null, and their setters store any value,
	 * null included.
	 */
	private String m_ownerPassword = "";
	private String m_userPassword = "";
	/**
	 * Both permission sets stay null until set, and the getters return the stored object itself,
	 * so later changes to it show through.
	 */
	private Options40BitParm m_options40BitParm;
	private Options128BitParm m_options128BitParm;

	public EncryptionStrengthEnum getEncryptionStrength() {
		return m_encryptionStrength;
	}

	public void setEncryptionStrength(EncryptionStrengthEnum encryptionStrength) {
		m_encryptionStrength = encryptionStrength;
	}

	public String getOwnerPassword() {
		return m_ownerPassword;
	}

	public void setOwnerPassword(String ownerPassword) {
		m_ownerPassword = ownerPassword;
	}

	public String getUserPassword() {
		return m_userPassword;
	}

	public void setUserPassword(String userPassword) {
		m_userPassword = userPassword;
	}

	public Options40BitParm getOptions40BitParm() {
		return m_options40BitParm;
	}

	public void setOptions40BitParm(Options40BitParm options40BitParm) {
		m_options40BitParm = options40BitParm;
	}

	public Options128BitParm getOptions128BitParm() {
		return m_options128BitParm;
	}

	public void setOptions128BitParm(Options128BitParm options128BitParm) {
		m_options128BitParm = options128BitParm;
	}
}
