/*
 * Limits a float or int to the range min through max, e.g. clamp(12, 0, 10) returns 10.
 */
package com.oe.luckysdk.utils;

public final class MathUtil {
	
	public static float clamp(final float value, final float min, final float max) {
		return value < min ? min : value > max ? max : value;
	}
	
	public static int clamp(final int value, final int min, final int max) {
		return value < min ? min : value > max ? max : value;
		
	}
}
