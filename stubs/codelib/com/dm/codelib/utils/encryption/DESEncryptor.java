// Replaces the maker's utility library com.dm.codelib (not served by any registry). A stand-in
// that decodes nothing: it gives its argument back as it is.
package com.dm.codelib.utils.encryption;

public class DESEncryptor {
	public static String getDec(String str) {
		return str;
	}
}
