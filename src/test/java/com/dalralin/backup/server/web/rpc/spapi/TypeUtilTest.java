/*
 * Checks TypeUtil's conversions between int arrays and the Object arrays that XML-RPC carries:
 * ints are boxed one by one, while reading back accepts Integer, a whole Double or a numeric
 * String, gives null for a null array and refuses other values with a ServerException.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import org.junit.Test;

public class TypeUtilTest {

	@Test
	public void intArraysBecomeArraysXmlRpcCanSend() {
		assertArrayEquals(new Object[] { 1, 3, 5 }, TypeUtil.toObjectArray(new int[] { 1, 3, 5 }));
		assertArrayEquals(new Object[0], TypeUtil.toObjectArray(new int[0]));
	}

	@Test
	public void wholeNumbersAreReadFromIntsDoublesAndStringsAndNothingElse() throws Exception {
		// 30.0 is read as 30 and " 7" as 7, so spaces around a number are allowed.
		assertArrayEquals(new int[] { 2, 30, 7 }, TypeUtil.toIntArray(new Object[] { 2, 30.0, " 7" }));
		assertNull(TypeUtil.toIntArray(null));
		for (Object bad : new Object[] { 1.5, "seven", Boolean.TRUE, null }) {
			try {
				TypeUtil.toIntArray(new Object[] { bad });
				fail("accepted " + bad);
			} catch (ServerException e) {
				// refused
			}
		}
	}
}
