package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The file name key of an index entry: 66 bytes of parent, times, sizes and
 * flags, the name length in characters, the name space, then the UTF-16 name.
 */
public class ExtendedHeader {

	private static final int NAME_OFFSET = 66;

	private BinaryReader context;

	private int size;

	private int kind;

	private String key;

	public void setContext(BinaryReader context) {
		this.context = context;
	}

	public void readFromBytes(byte[] buffer, int index) throws FsException {
		// The fixed part is checked first so that bytes 64 and 65 exist before they are read.
		if (buffer.length < index + NAME_OFFSET) {
			throw new FsException("file name key cut short");
		}
		int length = context.readUInt8(buffer, index + 64);
		this.kind = context.readUInt8(buffer, index + 65);
		// Byte 64 counts UTF-16 characters: a 5-character name makes the key 66 + 10 = 76 bytes.
		this.size = NAME_OFFSET + 2 * length;
		if (buffer.length < index + size) {
			throw new FsException("file name key cut short");
		}
		this.key = new String(buffer, index + NAME_OFFSET, 2 * length, StandardCharsets.UTF_16LE);
	}

	public void readFromStream(InputStream stream) throws FsException, IOException {
		// readNBytes returns fewer bytes at end of stream, so a short head throws here.
		byte[] head = stream.readNBytes(NAME_OFFSET);
		if (head.length < NAME_OFFSET) {
			throw new FsException("file name key cut short");
		}
		// A cut-short name makes all shorter than size, e.g. 72 of 76 bytes, so readFromBytes
		// throws.
		byte[] name = stream.readNBytes(2 * context.readUInt8(head, 64));
		byte[] all = new byte[NAME_OFFSET + name.length];
		System.arraycopy(head, 0, all, 0, NAME_OFFSET);
		System.arraycopy(name, 0, all, NAME_OFFSET, name.length);
		readFromBytes(all, 0);
	}

	public int getSize() {
		return size;
	}

	/** The name spaces are POSIX (0), Win32 (1), DOS (2) and Win32 and DOS (3). */
	public boolean isValid() {
		// setContext must come before either read, which reads through context.
		return kind <= 3 && key != null && !key.isEmpty();
	}

	public int getKind() {
		return kind;
	}

	public String getKey() {
		return key;
	}
}
