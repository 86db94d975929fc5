package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.util.ServerException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Conversions between the values XML-RPC carries and the ones the API works with.
 */
public final class TypeUtil {
	private TypeUtil() {
	}

	/** An array XML-RPC can send (it has no int[]). */
	public static Object[] toObjectArray(int[] values) {
		// Gives Integer objects. Null in gives null out.
		return ArrayUtils.toObject(values);
	}

	/** The whole numbers of an XML-RPC array, which may come as ints, doubles or strings; null stays null. */
	public static int[] toIntArray(Object[] values) throws ServerException {
		if (values == null) {
			return null;
		}
		int[] ints = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			try {
				// A Number is accepted only if it has no fraction and fits an int. 3.0 gives 3.
				// 3.5, NaN and 1e10 are refused, because 1e10 becomes Integer.MAX_VALUE as an int
				// and no longer equals its double.
				if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue()) {
					ints[i] = ((Number) value).intValue();
				} else if (value instanceof String) {
					// The string is trimmed first, so " 7 " gives 7. "7.0" is refused.
					ints[i] = Integer.parseInt(((String) value).trim());
				} else {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				// A null element is neither a Number nor a String, so it ends up here as "null".
				throw new ServerException("Not a whole number: " + value);
			}
		}
		return ints;
	}
}
