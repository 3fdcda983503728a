// Replaces the maker's utility library com.dm.codelib (not served by any registry).
package com.dm.codelib.utils;

import java.util.Random;

public class MathUtil {
	private static final Random RANDOM = new Random();

	/** True with a chance of percent in a hundred. */
	public static boolean getWin(int percent) {
		return RANDOM.nextInt(100) < percent;
	}
}
