/*
 * Prints the name and the specification and implementation attributes of the package holding
 * ReadVersionInfo to standard output, one tab-aligned line each.
 */
package com.velnoza;

public class ReadVersionInfo {

	public void print() {
		Package p = ReadVersionInfo.class.getPackage();
        System.out.println("Name:\t\t\t" + p.getName());
        // Each getter returns null when the package was defined without these manifest attributes,
        // such as when run from a classes directory, so that line ends in null.
        System.out.println("Specification-Version:\t" +
        		p.getSpecificationVersion());
        System.out.println("Specification-Title:\t" +
        		p.getSpecificationTitle());
        System.out.println("Implementation-Vendor:\t" +
        		p.getImplementationVendor());
        System.out.println("Implementation-Version:\t" +
        		p.getImplementationVersion());
        System.out.println("Implementation-Title:\t" +
        		p.getImplementationTitle());
    }

    public static void main(String args[]) {
        ReadVersionInfo vi = new ReadVersionInfo();
        vi.print();
    }
}
