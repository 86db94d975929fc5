package com.dalralin.backup.server.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named text values (the metadata of a file) kept in insertion order, and serialised for the
 * agent as: the number of entries (4 bytes), then per entry the key's length (4 bytes), the key,
 * the value's length (4 bytes) and the value, all little-endian, text in UTF-8.
 */
public class KeyValueMap {
	public static boolean breakFlag;

	private final Map values = new LinkedHashMap();

	public KeyValueMap() {
	}

	public void put(String key, String value) {
		// null is stored as "", so every value serialises as text.
		values.put(key, value != null ? value : "");
	}

	public int serializedLength() {
		int length = 4;
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// 8 is the two 4-byte lengths of an entry. Key "ab" with value "é" takes 8 + 2 + 2 =
			// 12 bytes, since "é" is 2 bytes in UTF-8.
			length += 8 + bytes(e.getKey()).length + bytes(e.getValue()).length;
		}
		return length;
	}

	/** Writes the entries into buffer from offset; returns the offset after them. */
	public int serialize(ByteBuffer buffer, int offset) {
		// The duplicate shares the caller's bytes but leaves its position and byte order alone.
		// From offset, the buffer needs serializedLength() bytes free, else put throws
		// BufferOverflowException.
		ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		out.position(offset);
		out.putInt(values.size());
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			byte[] key = bytes(e.getKey());
			byte[] value = bytes(e.getValue());
			out.putInt(key.length).put(key).putInt(value.length).put(value);
		}
		return out.position();
	}

	private static byte[] bytes(Object text) {
		return ((String) text).getBytes(StandardCharsets.UTF_8);
	}
}
