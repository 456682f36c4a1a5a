/*
 * Reads and writes Double values in a String-keyed object map, treating a null map, null key or
 * non-Double value as absent.
 */
package com.oe.luckysdk.utils;

import java.util.Map;

public class DoubleMapUtil {
	private static final String TAG = DoubleMapUtil.class.getSimpleName();

	/**
	 * Returns defaultValue unless the stored value is exactly a Double, so a stored Integer 5
	 * yields defaultValue.
	 */
	public final static double getDouble(Double defaultValue, String key, Map<String, Object> map) {
		return map != null && map.containsKey(key)
				? (map.get(key) instanceof Double ? (Double) map.get(key) : defaultValue)
				: defaultValue;
		
	}
	
	public final static void putDouble(Double value, String key, Map<String, Object> map) {
		if (map != null && key != null)
			map.put(key, value);
	}
}
