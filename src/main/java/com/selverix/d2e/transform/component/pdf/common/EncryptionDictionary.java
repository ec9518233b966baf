/*
 * Builds and reads the /Encrypt dictionary of the PDF standard security handler, in a 40-bit (V 1,
 * R 2) and a 128-bit (V 2, R 3) variant, and derives per-object keys from it. To write, a caller
 * sets passwords, strength and permission bits, then calls buildEntries with the file ID, which
 * adds O, U and P and fills encryptionKey; computeObjectKey depends on that key. To read,
 * readEncryption rebuilds the key from an existing dictionary and accepts it only when the
 * recomputed U prefix matches, while create copies strength and permissions so a fresh dictionary
 * can be built. MD5 comes from java.security.MessageDigest and RC4 from StringUtil.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.StringUtil;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encryption Dictionary 
 *
 */
public class EncryptionDictionary extends PdfDictionary  {

    private static final DebugContext log = Debug.getDC("com.selverix.d2e.transform.component.pdf.generator.PdfEncryptionDictionary");
    
    /**
     * When true, buildEntries produces 16-byte keys and V 2/R 3 entries; otherwise it produces
     * 5-byte keys and V 1/R 2.
     */
    boolean use128Bit = false; // 40 bit by default
    /**
     * An empty owner password makes buildEntries derive O from the user password instead.
     */
    String ownerPassword = "";
    String userPassword = "";
    /**
     * Null until buildEntries or readEncryption sets it; 5 bytes for 40-bit and 16 bytes for
     * 128-bit.
     */
    byte[] encryptionKey;
    /**
     * Bits 0x04 through 0x20 start clear and all higher bits start set, so 0x100, 0x200, 0x400 and
     * 0x800 are allowed by default; the low two bits are clear as well.
     */
    int permissions = 0xFFFFFFC0; // print, change, select and notes denied

    public EncryptionDictionary() {
        super(ENCRYPT);
        log.entry();
    	
        add(PdfName.FILTER, PdfName.STANDARD);
        
    }
    
    /**
     * Must run after the password, strength and permission setters, because O, U and P are
     * computed from their values at this moment; setter calls made afterwards do not update
     * entries already added.
     */
    public void buildEntries(byte[] fileID) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] ownerKey;
        byte[] userKey;

        MessageDigest md5 = MessageDigest.getInstance("MD5");

        byte[] ownerPassword40; // padded password
        byte[] userPassword40; // padded password
        byte[] combined40;
        byte[] encryptionKey40;

        // Example: an owner password "abc" becomes its three ISO-8859-1 bytes followed by the
        // first 29 padding bytes.
        byte[] encodedPassword = padPassword(ownerPassword.length() > 0 ? ownerPassword : userPassword);
        System.arraycopy(encodedPassword, 0, ownerPassword40 = new byte[32], 0, 32);

        encodedPassword = padPassword(userPassword);
        System.arraycopy(encodedPassword, 0, userPassword40 = new byte[32], 0, 32);

        if (use128Bit) {
            byte[] inputBytes = new byte[32];
            System.arraycopy(ownerPassword40, 0, inputBytes = new byte[32], 0, 32);
            // The first digest turns the 32 padded bytes into 16, and the remaining iterations
            // rehash those 16 bytes, for 51 MD5 passes in total.
            for (int i = 1; i < 52; i++)
                inputBytes = md5.digest(inputBytes);

            System.arraycopy(userPassword40, 0, combined40 = new byte[32], 0, 32);

            encryptionKey40 = new byte[16];

            // The first RC4 pass uses the hashed owner bytes as key over the padded user password.
            // Passes i = 1 to 19 then use each key byte XORed with i, e.g. a key byte 0x3A becomes
            // 0x3B for i = 1 and 0x38 for i = 2.
            StringUtil.RC4(inputBytes, combined40);
            for (int i = 1; i < 20; i++) {
                for (int j = 0; j < 16; j++)
                    encryptionKey40[j] = (byte)(inputBytes[j] ^ i);
                StringUtil.RC4(encryptionKey40, combined40);
            }
            // ownerKey keeps this array even though combined40 is reassigned below, so O receives
            // these 32 bytes.
            ownerKey = combined40;

            // The file key hashes the padded user password, O, the four little-endian P bytes and
            // the file ID, then rehashes the 16-byte result 50 more times.
            md5.reset();
            md5.update(userPassword40);
            md5.update(ownerKey);
            md5.update(intToBytes(permissions));
            md5.update(fileID);
            byte[] base = md5.digest();
            for (int i = 1; i < 51; i++)
                base = md5.digest(base);

            encryptionKey = new byte[16];
            System.arraycopy(base, 0, encryptionKey, 0, 16);

            // U starts as MD5 of the padding and the file ID, then gets the same 20-pass RC4
            // treatment, this time keyed from encryptionKey.
            md5.reset();
            md5.update(padding);
            md5.update(fileID);
            combined40 = md5.digest();

            StringUtil.RC4(encryptionKey, combined40);

            for (int i = 1; i < 20; i++) {
                for (int j = 0; j < 16; j++)
                    encryptionKey40[j] = (byte) (encryptionKey[j] ^ i);
                StringUtil.RC4(encryptionKey40, combined40);
            }
            // Only the first 16 bytes of U carry the result and the last 16 stay zero;
            // readEncryption compares just those first 16.
            userKey = new byte[32];
            System.arraycopy(combined40, 0, userKey, 0, 16);

            add(PdfName.LENGTH, new PdfInteger(128));
            add(PdfName.V, new PdfInteger(2));
            add(PdfName.R, new PdfInteger(3));
        } else {
            // For 40-bit, the key for O is the first 5 bytes of one MD5 over the padded owner
            // password, applied with RC4 to a copy of the padded user password.
            encryptionKey40 = new byte[5];
            System.arraycopy(md5.digest(ownerPassword40), 0, encryptionKey40, 0, 5);
            ownerKey = new byte[32];
            System.arraycopy(userPassword40, 0, ownerKey, 0, 32);
            StringUtil.RC4(encryptionKey40, ownerKey);

            // The file key is the first 5 bytes of MD5 over the padded user password, O,
            // little-endian P and the file ID. U is then RC4 of the 32 padding bytes under that
            // key.
            encryptionKey = new byte[5];

            md5.reset();
            md5.update(userPassword40);
            md5.update(ownerKey);
            md5.update(intToBytes(permissions));
            md5.update(fileID);
            System.arraycopy(md5.digest(), 0, encryptionKey, 0, 5);
            userKey = new byte[32];
            System.arraycopy(padding, 0, userKey, 0, 32);
            StringUtil.RC4(encryptionKey, userKey);

            add(PdfName.LENGTH, new PdfInteger(40));
            add(PdfName.V, new PdfInteger(1));
            add(PdfName.R, new PdfInteger(2));
        }

        add(PdfName.O, new PdfString(ownerKey));
        add(PdfName.U, new PdfString(userKey));
        add(PdfName.P, new PdfInteger(permissions));
    }
    
    /**
     * Converts an int to  bytes. The int is put
     * into the byte array in standard <i>little endian</i> order
     * bytes.
     * @return               the bytes
     */
    static byte[] intToBytes(int intVal) {
        // Example: 0xFFFFFFC0 becomes C0 FF FF FF. This is the form in which P enters every MD5
        // input in this class.
        byte[] temp = new byte[4];
        int val = intVal;

        temp[3] = (byte)((val >> 24) & 0xff);
        temp[2] = (byte)((val >> 16) & 0xff) ;
        temp[1] = (byte)((val >> 8) & 0xff) ;
        temp[0] = (byte)(val & 0xff);
        return temp;
    }

    public void setOwnerPassword(String s) { ownerPassword = s; }

    public void setUserPassword(String s) { userPassword = s; }
    
    /** Use 128-bit encryption */
    public void enable128Bit() {use128Bit = true; }

    /** Allow printing */
    public void allowPrint() {setPermission(0x04); }
    /** Prevent printing */
    public void denyPrint() {clearPermission(0x04); }
    /** Allow changes to the document */
    public void allowChange() {setPermission(0x08); }
    /** Deny changes to the document */
    public void denyChange() {clearPermission(0x08); }
    /** Allow select/copy */
    public void allowSelect() {setPermission(0x10); }
    /** Deny select/copy */
    public void denySelect() {clearPermission(0x10); }
    /** Allow notes */
    public void allowNotes() {setPermission(0x20); }
    /** Deny notes */
    public void denyNotes() {clearPermission(0x20); }
    /** Allow form fill in */
    public void allowFormFill() {setPermission(0x100); }
    /** Deny form fill in */
    public void denyFormFill() {clearPermission(0x100); }
    /** Allow accessibility */
    public void allowAccessibility() {setPermission(0x200); }
    /** Deny accessibility */
    public void denyAccessibility() {clearPermission(0x200); }
    /** Allow assembly of document */
    public void allowAssembly() {setPermission(0x400); }
    /** Deny assembly of document */
    public void denyAssembly() {clearPermission(0x400); }
    /** Allow high-resolution printing */
    public void allowHiRes() {setPermission(0x800); }
    /** Deny high-resolution printing */
    public void denyHiRes() {clearPermission(0x800); }

    /**
     * XOR runs only when the bit is set, so it can only clear. For example, denyPrint turns
     * 0xFFFFFFC4 into 0xFFFFFFC0 and leaves 0xFFFFFFC0 as it is.
     */
    private final void clearPermission(int nFlag) {
        if ((permissions & nFlag) == nFlag)
            permissions = permissions ^ nFlag;
    }

    /**
     * Example: allowPrint on the default 0xFFFFFFC0 gives 0xFFFFFFC4.
     */
    private final void setPermission(int nFlag) {
        permissions |= nFlag;
    }

    public String toString() {
        return ownerPassword;
    }
    
    /**
     * Used to fill out short passwords in padPassword, to seed U in the 40-bit write path, and as
     * the first hash input and U check data in readEncryption.
     */
    private static final byte[] padding = new byte[] {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75,
        (byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56,
        (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6,
        (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C,
        (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
    };
    
    /**
     * Always returns 32 bytes. Passwords of 32 bytes or more are cut to their first 32 bytes, and
     * a shorter password of n bytes is followed by the first 32 - n padding bytes.
     */
    private final byte[] padPassword(String password) throws UnsupportedEncodingException {
        byte[] bytes = password.getBytes("ISO-8859-1");
        byte[] pswd = new byte[32];
        int pad = Math.min(32, bytes.length);
        System.arraycopy(bytes, 0, pswd, 0, pad);
        if (pad < 32)
            System.arraycopy(padding, 0, pswd, pad, 32 - pad);
        return pswd;
    }
	
	/**
	 * The ISO 32000-1 algorithm for computing object keys adds the 
	 * object number and the generation number to the encryption key.
	 * Here, we supply 0 for the current (only) generation number.
	 * 
	 */
	public byte[] computeObjectKey(int objectNumber) {
		// The key is hashed with the low three little-endian bytes of the object number and the
		// low two bytes of generation 0. For example, object 300 (0x12C) contributes 2C 01 00 and
		// then 00 00.
		byte[] objectNumberParts = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(encryptionKey);
            objectNumberParts = intToBytes(objectNumber);
            md5.update(objectNumberParts[0]);
            md5.update(objectNumberParts[1]);
            md5.update(objectNumberParts[2]);
            objectNumberParts = intToBytes(0); // 0 is the only generation number
            md5.update(objectNumberParts[0]);
            md5.update(objectNumberParts[1]);
            byte[] digest = md5.digest();
            // The 128-bit variant returns the whole 16-byte digest. The 40-bit variant returns the
            // first 10 bytes, which is the 5-byte file key length plus 5.
            if (use128Bit) {
            	return digest;
            }
            else {
            	byte[] key = new byte[10]; // 40 bit
            	System.arraycopy(digest, 0, key, 0, 10);
            	return key;
            }
        } catch (NoSuchAlgorithmException e) {
            // Callers get null rather than an exception when MD5 is unavailable.
            return null;
        }
}

    public boolean isEncryptable() {
    	return false; // encrypting encryption objects does not make sense
    }


    /**
     * Copies only strength and permissions from an existing dictionary, leaving O, U and the key
     * for buildEntries to compute with the given passwords. P is cast to PdfInteger as read, and
     * any Length other than 128, or no Length at all, keeps 40-bit.
     */
    public static EncryptionDictionary create(PdfDictionary encrypt, String ownerPw, String userPw) {
    	EncryptionDictionary encDict = new EncryptionDictionary();
		encDict.setOwnerPassword(ownerPw);
		encDict.setUserPassword(userPw);
    	if (encrypt.hasKey(PdfName.LENGTH)) {
    		int length = ((PdfInteger)encrypt.get(PdfName.LENGTH)).getValue();
    		if (length == 128)
    			encDict.enable128Bit();
    	}
    	encDict.permissions = ((PdfInteger)encrypt.get(PdfName.P)).getValue();

    	// The summary is built only when level 5 is enabled, and it is written at level 9.
    	if (log.isEnabled(5)) {
    		StringBuffer s = new StringBuffer();
    		s.append("Encryption Strength: ");
    		if (encDict.use128Bit) {
    			s.append("128 bit, ");
    		}
    		else {
    			s.append("40 bit, ");
    		}
    		s.append("Permissions: ");
    		s.append(permissionsToString(encDict.permissions));
    		log.log(9,s.toString());
    	}
    	
    	return encDict;
    }
    
    /**
     * Reports each permission bit as true when it is set. For example, the default 0xFFFFFFC0
     * shows Print, Change, Select and Notes as false and the four higher flags as true.
     */
    private static String permissionsToString(int permissions) {
    	StringBuffer s = new StringBuffer();
    	s.append("Print=");
		if ((permissions & 0x04) == 0x04)
			s.append("true");
		else s.append("false");
		s.append(", Change=");
		if ((permissions & 0x08) == 0x08)
			s.append("true");
		else s.append("false");
		s.append(", Select=");
		if ((permissions & 0x10) == 0x10)
			s.append("true");
		else s.append("false");
		s.append(", Notes=");
		if ((permissions & 0x20) == 0x20)
			s.append("true");
		else s.append("false");
		s.append(", Form Fill-in=");
		if ((permissions & 0x100) == 0x100)
			s.append("true");
		else s.append("false");
		s.append(", Acessibility=");
		if ((permissions & 0x200) == 0x200)
			s.append("true");
		else s.append("false");
		s.append(", Assemble=");
		if ((permissions & 0x400) == 0x400)
			s.append("true");
		else s.append("false");
		s.append(", Hi-res=");
		if ((permissions & 0x800) == 0x800)
			s.append("true");
		else s.append("false");
		return s.toString();
    }
    
    /**
     * Recovers the file key from an existing dictionary without any password argument: it hashes
     * the 32 padding bytes, then O, little-endian P and the file ID. Filter, V, R, P, O and U are
     * cast as read. Returns null when MD5 is missing, the filter is not Standard, V/R is neither
     * 1/2 nor 2/3, or the recomputed U prefix differs.
     */
    public static EncryptionDictionary readEncryption(PdfDictionary encrypt, byte[] fileID) {
    	EncryptionDictionary encDict = new EncryptionDictionary();

        byte[] base;
        byte[] combined40;
        int v,r;

        MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		if (!((PdfName)encrypt.get(PdfName.FILTER)).equals(PdfName.STANDARD))
			return null;
		v = ((PdfInteger)encrypt.get(PdfName.V)).getValue();
		r = ((PdfInteger)encrypt.get(PdfName.R)).getValue();
		boolean use128Bit = false;
		if (v==1 && r==2) {
			use128Bit = false;
		}
		else if (v==2 && r==3) {
			use128Bit = true;
		}
		else return null;
		int permissions = ((PdfInteger)encrypt.get(PdfName.P)).getValue();
		encDict.permissions = permissions;
		encDict.use128Bit = use128Bit;

        md5.update(padding);
        md5.update(((PdfString)encrypt.get(PdfName.O)).getBytes());
        md5.update(intToBytes(encDict.permissions));
        md5.update(fileID);
        byte[] digest = md5.digest();

		// For 128-bit, the 16-byte digest is rehashed 50 times and all 16 bytes become the key. U
		// is then checked by applying the same 20 RC4 passes used in buildEntries to MD5 of the
		// padding and the file ID.
		if (use128Bit) {
	        md5.reset();
	        base = digest;
	        for (int i = 1; i < 51; i++) {
	            base = md5.digest(base);
	        }

	        // base.length is 16 here, since every MD5 digest is 16 bytes.
	        encDict.encryptionKey = new byte[base.length];
	        System.arraycopy(base, 0, encDict.encryptionKey, 0, base.length);

	        md5.reset();
	        md5.update(padding);
	        md5.update(fileID);
	        base = md5.digest();
	        StringUtil.RC4(encDict.encryptionKey, base);

	        combined40 = new byte[16];
	        for (int i = 1; i < 20; i++) {
	            for (int j = 0; j < 16; j++)
	                combined40[j] = (byte)(encDict.encryptionKey[j] ^ i);
	            StringUtil.RC4(combined40, base);
	        }
	        // Only the first 16 bytes of U are compared, matching the 16 meaningful bytes that
	        // buildEntries writes in the 128-bit case.
	        if (prefixEquals(base, ((PdfString)encrypt.get(PdfName.U)).getBytes(), 16) == false)
	        	return null;
		}
		else {
			// 40 bit encryption
	        encDict.encryptionKey = new byte[5];
	        // For 40-bit, the key is the first 5 digest bytes. The check runs RC4 over a copy of
	        // the padding, so the shared padding array is left unchanged.
	        System.arraycopy(digest, 0, encDict.encryptionKey, 0, 5);

	        combined40 = new byte[padding.length];
	        System.arraycopy(padding, 0, combined40, 0, combined40.length);

	        StringUtil.RC4(encDict.encryptionKey, combined40);

	        if (prefixEquals(combined40, ((PdfString)encrypt.get(PdfName.U)).getBytes(), 16) == false)
	        	return null;
		}
    	return encDict;
    }
    
    /**
     * Returns false at the first differing byte. If no difference is found first, an array shorter
     * than prefixLength raises ArrayIndexOutOfBoundsException.
     */
    private static boolean prefixEquals(byte[] str1, byte[] str2, int prefixLength) {
        for (int i = 0; i < prefixLength; i++)
            if (str1[i] != str2[i])
                return false;
        return true;
    }
}
