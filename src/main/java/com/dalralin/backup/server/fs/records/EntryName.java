/*
 * Turns the raw content of a file entry into a name string. The constructor drains the entry's
 * content into memory through copyStream and converts the bytes to a String using the charset
 * named by the static constant. It then cuts the result at the first NUL character. The name, a
 * fixed type code and an empty link target are served through the metadata interface, and the
 * source file's content and stream stay reachable.
 */
package com.dalralin.backup.server.fs.records;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Metadata;
import com.dalralin.backup.server.fs.File2;
import com.dalralin.backup.server.fs.FileContentStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EntryName implements Metadata {
	private File2 source;
	private String name;
	private static final String decoded;
	
	static {
		decoded = decode("");
	}
	
	// Restores an encoded string constant by XOR-ing each char with a repeating five-value mask.
	private static String decode(final String encoded) {
		// XOR is its own inverse, so applying the same mask sequence twice returns the input; the
		// char at index 7 uses mask 110 because 7 % 5 is 2.
		final char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 71;
				break;
			case 1:
				mask = 43;
				break;
			case 2:
				mask = 110;
				break;
			case 3:
				mask = 82;
				break;
			default:
				mask = 95;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
	public EntryName(final EntryFile file) throws IOException, FsException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		this.source = file;
		// copyStream closes both the content stream and the buffer once the copy ends, and the
		// whole content is held in memory before conversion.
		this.copyStream(file.getContent(), bout);
		try {
			this.name = new String(bout.toByteArray(), EntryName.decoded);
			// Only a NUL after the first character truncates: bytes "ab\0\0" give "ab", while a
			// NUL at index 0 leaves the whole string, padding included.
			final int ndx = this.name.indexOf(0);
			if (ndx > 0) {
				this.name = this.name.substring(0, ndx);
			}
		}
		catch (Exception e) {
			// Any failure here, including an unknown charset name, is rethrown as FsException with
			// the original exception kept as its cause.
			final FsException ex = new FsException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	private void copyStream(final InputStream istream, final OutputStream ostream) throws IOException {
		final int flag = Config.flag;
		final byte[] buffer = new byte[8192];
		int bytes_read;
		do {
			bytes_read = istream.read(buffer, 0, buffer.length);
			if (bytes_read == -1 && flag == 0) {
				break;
			}
			ostream.write(buffer, 0, bytes_read);
			ostream.flush();
		} while (flag == 0);
		istream.close();
		ostream.close();
	}
	
	public int getType() {
		return 1;
	}
	
	@Override
	public String getLinkTarget() {
		return "";
	}
	
	public FileContentStream getSourceAttributes() {
		return this.source.getContent();
	}
	
	public FileContentStream getSourceStream() {
		return this.source.getStream();
	}
}
