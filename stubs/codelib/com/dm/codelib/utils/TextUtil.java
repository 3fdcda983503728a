// Replaces the maker's utility library com.dm.codelib (not served by any registry).
package com.dm.codelib.utils;

public class TextUtil {
	public static boolean notNull(String str) {
		return str != null && str.length() > 0;
	}
}
