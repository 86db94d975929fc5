package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Fixed-width little-endian integers in byte arrays (byte 1, short 2, int 4, long 8 bytes), hex text,
 * quiet closing and command-line checks. The put/get and write/read names are the same operations;
 * write* return the number of bytes written.
 */
// Little-endian: ChangeMapFile 419-431/497-510 lays a 4-byte count over the first half of an 8-byte count at offset 20, which agree only if the low-order byte comes first.
public final class ByteFormat {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteFormat() {
	}

	/**
	 * Only the low width bytes of value are kept. Worked: putInt with 0x01020304 writes 04 03 02
	 * 01; putShort with 0x12345 writes 45 23.
	 */
	private static void put(byte[] bytes, int offset, long value, int width) throws UtilException {
		check(bytes, offset, width);
		for (int i = 0; i < width; i++) {
			bytes[offset + i] = (byte) (value >>> (8 * i));
		}
	}

	private static long get(byte[] bytes, int offset, int width) throws UtilException {
		check(bytes, offset, width);
		long value = 0L;
		// Walks from the last byte back to rebuild the value; & 0xFF stops sign extension. Bytes
		// 04 03 02 01 read as 0x01020304.
		for (int i = width - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xFFL);
		}
		return value;
	}

	private static void check(byte[] bytes, int offset, int width) throws UtilException {
		if (bytes == null) {
			throw new UtilException("No buffer");
		}
		// Written as offset > length - width so that offset + width cannot overflow. A buffer
		// shorter than width is always rejected. With an 8-byte buffer and width 4, offsets 0 to 4
		// pass.
		if (offset < 0 || offset > bytes.length - width) {
			throw new UtilException("Cannot access " + width + " bytes at offset " + offset
					+ " of a " + bytes.length + "-byte buffer");
		}
	}

	public static void putShort(byte[] bytes, int offset, long value) throws UtilException {
		put(bytes, offset, value, 2);
	}

	public static void putInt(byte[] bytes, int offset, long value) throws UtilException {
		put(bytes, offset, value, 4);
	}

	public static void putLong(byte[] bytes, int offset, long value) throws UtilException {
		put(bytes, offset, value, 8);
	}

	public static void putBoolean(byte[] bytes, int offset, boolean value) throws UtilException {
		put(bytes, offset, value ? 1 : 0, 1);
	}

	/**
	 * Writes the same bytes as putInt; signedness only matters when reading.
	 */
	public static void putUnsignedInt(byte[] bytes, int offset, long value) throws UtilException {
		putInt(bytes, offset, value);
	}

	public static void putFill(byte[] bytes, int offset, long value) throws UtilException {
		putShort(bytes, offset, value);
	}

	public static int getShort(byte[] bytes, int offset) throws UtilException {
		// The short cast sign-extends: bytes ff ff give -1, while getUnsignedShort gives 65535.
		return (short) get(bytes, offset, 2);
	}

	public static int getUnsignedShort(byte[] bytes, int offset) throws UtilException {
		return (int) get(bytes, offset, 2);
	}

	public static int getInt(byte[] bytes, int offset) throws UtilException {
		// Keeps the low 32 bits signed: ff ff ff ff gives -1, while getUnsignedInt gives
		// 4294967295.
		return (int) get(bytes, offset, 4);
	}

	public static long getUnsignedInt(byte[] bytes, int offset) throws UtilException {
		return get(bytes, offset, 4);
	}

	public static long getLong(byte[] bytes, int offset) throws UtilException {
		return get(bytes, offset, 8);
	}

	public static boolean getBoolean(byte[] bytes, int offset) throws UtilException {
		return get(bytes, offset, 1) != 0;
	}

	public static int writeByte(byte[] bytes, int offset, long value) throws UtilException {
		put(bytes, offset, value, 1); return 1;
	}

	public static int writeShort(byte[] bytes, int offset, long value) throws UtilException {
		putShort(bytes, offset, value); return 2;
	}

	public static int writeInt(byte[] bytes, int offset, long value) throws UtilException {
		putInt(bytes, offset, value); return 4;
	}

	public static int writeLong(byte[] bytes, int offset, long value) throws UtilException {
		putLong(bytes, offset, value); return 8;
	}

	public static int writeCount(byte[] bytes, int offset, long value) throws UtilException {
		return writeShort(bytes, offset, value);
	}

	public static int writeValue(byte[] bytes, int offset, long value) throws UtilException {
		return writeLong(bytes, offset, value);
	}

	/** One unsigned byte. */
	public static int readByte(byte[] bytes, int offset) throws UtilException {
		return (int) get(bytes, offset, 1);
	}

	public static int readInt(byte[] bytes, int offset) throws UtilException {
		return getInt(bytes, offset);
	}

	public static long readLong(byte[] bytes, int offset) throws UtilException {
		return getLong(bytes, offset);
	}

	public static int readCount(byte[] bytes, int offset) throws UtilException {
		return readByte(bytes, offset);
	}

	public static int readIndex(byte[] bytes, int offset) throws UtilException {
		return getUnsignedShort(bytes, offset);
	}

	public static int readFlags(byte[] bytes, int offset) throws UtilException {
		return readInt(bytes, offset);
	}

	/** Lower-case hex digits, two per byte; "null" for a null array. */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// High nibble first: byte 0xa5 gives "a5". The & 0xF drops the sign bits that >>
			// copies in from a negative byte.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	public static String toHexString(byte[] bytes) {
		return toHex(bytes);
	}

	/** Closes the stream if there is one, ignoring any error. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		// Only IOException is swallowed; a runtime exception from close still propagates.
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do: the caller has finished with the stream
		}
	}

	public static void close(Closeable closeable) {
		closeQuietly(closeable);
	}

	/**
	 * Checks a parsed command line: at least one of the required options must be given, and each
	 * option of requiredArgOptions that is given must carry a value. The options given are then
	 * copied into the system properties (name = long option name, or short name; value = the
	 * option's value, or "true"), where the program reads them. On failure the usage is printed,
	 * with syntax as the command-line syntax, and a UtilException is thrown.
	 */
	public static void verifyCommandLine(CommandLine command, Options options, String[] requiredOptions,
			String[] requiredArgOptions, String syntax) throws UtilException {
		String problem = null;
		// A null or empty list means no option is required. The loop stops at the first required
		// option given.
		boolean hasRequired = requiredOptions == null || requiredOptions.length == 0;
		for (int i = 0; !hasRequired && i < requiredOptions.length; i++) {
			hasRequired = command.hasOption(requiredOptions[i]);
		}
		if (!hasRequired) {
			problem = "One of these options is required: " + join(requiredOptions);
		}
		// Checked only if the first check passed. Only options actually given are checked, and a
		// value of blanks counts as none.
		for (int i = 0; problem == null && requiredArgOptions != null && i < requiredArgOptions.length; i++) {
			String name = requiredArgOptions[i];
			if (command.hasOption(name)) {
				String value = command.getOptionValue(name);
				if (value == null || value.trim().length() == 0) {
					problem = "Option " + name + " needs a value";
				}
			}
		}
		if (problem != null) {
			String usage = syntax == null || syntax.trim().length() == 0 ? "[options] args" : syntax;
			new HelpFormatter().printHelp(usage, options);
			throw new UtilException(problem);
		}
		// Properties are set only after every check passes; a failed check sets none.
		Option[] given = command.getOptions();
		for (int i = 0; i < given.length; i++) {
			String name = given[i].getLongOpt() != null ? given[i].getLongOpt() : given[i].getOpt();
			String value = given[i].getValue();
			// Worked: "--threads 4" sets threads=4. A flag "-v" with no long name sets v=true.
			// getValue gives only the option's first value.
			System.setProperty(name, value != null ? value : "true");
		}
	}

	private static String join(String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(names[i]);
		}
		return sb.toString();
	}
}
