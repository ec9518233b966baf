/*
 * Gates construction of a PDF reader on a license check whose key names, digest algorithm name,
 * required value and error messages are all taken from stringTable by index. Each constructor runs
 * checkLicense once and stores its result in licensed; the stream and file constructors call
 * startReader only after the check returns. checkLicense returns true through the class-loading
 * bypass. Otherwise it reads a properties file, hashes the values in sorted-key order and compares
 * the hex digest (built by toHex and hexDigit) with the stored signature, then checks for a
 * component entry and the expiry date. Each failed check throws an exception.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class LicensedPdfFileReader extends PdfFileReader {
	Properties properties = null;
	boolean licensed = false;
	/**
	 * Shared placeholder value for pidList; only whether a key is present is ever tested.
	 */
	Object marker = new Object();


	/**
	 * While true, checkLicense returns true as soon as either named class can be loaded; main
	 * clears it to force the file-based checks.
	 */
	private boolean bypassEnabled = true;
	/**
	 * Entries are turned into Strings with the platform default charset at each use and looked up
	 * by position, so reordering entries changes every lookup.
	 */
	private byte[][] stringTable = new byte[][]{
		new byte[]{0x43, 0x6F, 0x6D, 0x70, 0x6F, 0x6E, 0x65, 0x6E, 0x74, 0x73},
		new byte[]{0x43, 0x6F, 0x6E, 0x66, 0x69, 0x67, 0x49, 0x64},   
		new byte[]{0x43, 0x75, 0x73, 0x74, 0x6F, 0x6D, 0x65, 0x72},
		new byte[]{0x45, 0x76, 0x61, 0x6C},   
		new byte[]{0x45, 0x78, 0x70, 0x69, 0x72, 0x65, 0x64, 0x61, 0x74, 0x65, 0x2E, 0x44, 0x61, 0x79},
		new byte[]{0x45, 0x78, 0x70, 0x69, 0x72, 0x65, 0x64, 0x61, 0x74, 0x65, 0x2E, 0x4D, 0x6F, 0x6E, 0x74, 0x68},
		new byte[]{0x45, 0x78, 0x70, 0x69, 0x72, 0x65, 0x64, 0x61, 0x74, 0x65, 0x2E, 0x59, 0x65, 0x61, 0x72},
		new byte[]{0x50, 0x72, 0x6F, 0x64, 0x75, 0x63, 0x74},    //7
		new byte[]{0x43, 0x68, 0x65, 0x63, 0x6B, 0x73, 0x75, 0x6D},  //8
		new byte[]{0x4C, 0x69, 0x63, 0x65, 0x6E, 0x73, 0x65, 0x20, 0x66, 0x69, 0x6C, 0x65, 0x20, 0x6D, 
							0x75, 0x73, 0x74, 0x20, 0x62, 0x65, 0x20, 0x70, 0x72, 0x6F, 0x76, 0x69, 0x64, 0x65, 0x64}, //9
		new byte[]{0x53, 0x48, 0x41},   
		new byte[]{0x58, 0x50, 0x44, 0x46, 0x4D},     //11
		new byte[]{0x43,0x6F,0x6D,0x70,0x6F,0x6E,0x65,0x6E,0x74,0x20,0x6E,0x6F,
						 0x74,0x20,0x6C,0x69,0x63,0x65,0x6E,0x73,0x65,0x64},  //12
    new byte[]{0x4C, 0x69, 0x63, 0x65, 0x6E, 0x73, 0x65, 0x20, 0x45, 0x78, 0x70, 0x69, 0x72, 0x65, 0x64},
    new byte[]{0x49, 0x6E, 0x76, 0x61, 0x6C, 0x69, 0x64, 0x20, 0x4C, 0x69, 0x63, 0x65, 0x6E, 0x73, 0x65},
    new byte[]{0x4D, 0x69, 0x73, 0x73, 0x69, 0x6E, 0x67, 0x20, 0x4C, 0x69, 0x62, 0x72, 0x61, 0x72, 0x79, 0x3A, 0x20, 0x6A, 0x61, 0x76, 0x61, 0x2E, 0x73, 0x65, 0x63, 0x75, 0x72, 0x69, 0x74, 0x79}};


	/**
	 * Entry point: checks the given license file and prints the string table.
	 */

  public static void main(String[] args) {
		String licenseFile = null;

		LicensedPdfFileReader pdf = null;
     	if(args.length > 0){
        	licenseFile = args[0];
      }
    	try{
        pdf = new LicensedPdfFileReader(licenseFile);
        // The constructor's own check has already run with the bypass on; clearing the flag only
        // affects the explicit call that follows.
        pdf.bypassEnabled = false;
        pdf.checkLicense(licenseFile);
      } catch(Exception e){
        System.out.println(e.getLocalizedMessage());
      }
      for(int b = 0; b < pdf.stringTable.length; b++){
        String line = new String(pdf.stringTable[b]);
        System.out.println(line);
      }
	}

	/**
	 * Instance initializers run after super(), so properties is still null and licensed false
	 * here, and the check always runs; a failed check throws out of the constructor.
	 */
	public LicensedPdfFileReader(String licenseFile) throws Exception {
		super();
		if(properties == null && !licensed){
			licensed = checkLicense(licenseFile);
		}
	}

	public LicensedPdfFileReader(InputStream iStream, int fileSize,
	String licenseFile) throws Exception {
		super(iStream, fileSize);
		if(properties == null && !licensed){
			licensed = checkLicense(licenseFile);
		}
		// Reached only if checkLicense returned without throwing.
		startReader();
	}
	public LicensedPdfFileReader(File file, String licenseFile) throws Exception {
		super(file);
		if(properties == null && !licensed){
			licensed = checkLicense(licenseFile);
		}
		startReader();
	}

	/**
	 * Returns true only through the bypass; otherwise it throws with a stringTable message or
	 * returns false once every check passes.
	 */
	private final boolean checkLicense(String licenseFile) throws Exception {
			if(bypassEnabled){
				try{
					// Class.forName throws for an absent class rather than returning null, so the
					// catch handles the missing case.
					if((Class.forName("com.selverix.d2e.D2eProcess")) != null){
						return true;
					}
				} catch(Throwable ex){
				}
				try{
					if((Class.forName("com.selverix.infoweb.util.jcmd.PDFmerger")) != null){
						return true;
					}
				} catch(Throwable ex){
				}
			}
			if(licenseFile == null){
				//
				// Get a string from the string table
				throw new Exception(new String(stringTable[9]));
			}
			FileInputStream fis = new FileInputStream(licenseFile);
			properties = new Properties();
			properties.load(fis);
			fis.close();
			
			FileInputStream ikst = null;
			String signature = null;
			int expDay = 0;
			int expMonth = 0;
			int expYear = 0;
			
			try{
				// 
				// Get a string from the string table
				MessageDigest md = MessageDigest.getInstance(new String(stringTable[10]));
				StringBuffer buffer = new StringBuffer();
				// Copying into a TreeMap sorts the keys, so the digest input does not depend on
				// Properties hash order; keys b=2 and a=1 give the buffer "12".
				Set keys = new TreeMap(properties).keySet();
				Iterator iter = keys.iterator();
				HashMap pidList = new HashMap();
				while(iter.hasNext()){
					String key = (String)iter.next();
					// 
					// Get a string from the string table
					if(key.equalsIgnoreCase(new String(stringTable[8]))){
						signature = properties.getProperty(key);
					} else {
						// Every value except the signature feeds the hash, including dates and
						// component entries, so changing any of them changes the digest.
						buffer.append((String)properties.get(key));
					}
					// 
					// Get a string from the string table
					if(key.equalsIgnoreCase(new String(stringTable[4]))){
						String pdt = properties.getProperty(key);
						// A non-numeric date throws NumberFormatException, which the
						// NoSuchAlgorithmException handler does not catch.
						expDay = Integer.parseInt(pdt);
					} else if(key.equalsIgnoreCase(new String(stringTable[5]))){
						String pdt = properties.getProperty(key);
						expMonth = Integer.parseInt(pdt);
					} else if(key.equalsIgnoreCase(new String(stringTable[6]))){
						String pdt = properties.getProperty(key);
						expYear = Integer.parseInt(pdt);
						// 
						// Get a string from the string table
					} else if(key.indexOf(new String(stringTable[0])) == 0){
						pidList.put(properties.get(key), marker);	
					}
				}
				
				// The digest input uses default-charset bytes, and the hex comparison ignores
				// case.
				if(!signature.equalsIgnoreCase(toHex(md.digest(buffer.toString().getBytes())))){
						// 
						// Get a string from the string table
					throw new Exception(new String(stringTable[14]));
				}
				// 
				// Get a string from the string table
				if(pidList.get(new String(stringTable[11])) == null){
					// 
					// Get a string from the string table
					throw new Exception(new String(stringTable[12]));
				}
				// 
				// check expDate
				Calendar exp = Calendar.getInstance(Locale.US);
				// Calendar months are zero-based, so a file month of 3 sets Calendar.MARCH; set
				// changes only the date, so exp keeps the clock time from getInstance.
				exp.set(expYear, expMonth -1, expDay);
				Calendar today = Calendar.getInstance(Locale.US);
				long tl = today.getTime().getTime();
				long ms = exp.getTime().getTime();
				
				if((ms - tl) < 0){	
					// 
					// Get a string from the string table
					throw new Exception(new String(stringTable[13]));
				}
				return false;
			} catch(NoSuchAlgorithmException ex){
				// 
				// Get a string from the string table
				throw new Exception(new String(stringTable[15]));
			}
	}

	private final String toHex(byte b){
		StringBuffer buf = new StringBuffer();;
    // The byte is sign-extended to int before the shift, and masking with 0x0F keeps one nibble;
    // (byte)0xA3 gives "a3".
    buf.append(hexDigit((b >>> 4) & 0x0F));
    buf.append(hexDigit(b & 0x0F));
    return buf.toString();
	}

  private final String toHex(byte [] bs){
	  StringBuffer buf = new StringBuffer();
	  int i;
	  // Appends two characters per byte, with no separators.
	  for(i = 0; i < bs.length; i++){
	    buf.append(toHex(bs[i]));
	  }
	  return buf.toString();
	}

	/**
	 * Expects 0 to 15; 10 to 15 map to lowercase 'a' to 'f'.
	 */
	private final char hexDigit(int i){
	  if(0 <= i && i <= 9){
	  	return (char)('0' + i);
		}
	  return (char)('a' + (i - 10));
	}


	
}
