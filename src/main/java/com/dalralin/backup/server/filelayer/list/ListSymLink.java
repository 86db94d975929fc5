/*
 * Stores a symbolic link's target after the common file-list entry: write appends the byte length
 * of the UTF-8 target in symLinkDestLengthBytes bytes and then the bytes, and read takes the same
 * two fields back after readListFile.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.DataReader;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;

/** A symbolic link of a file list: the entry, then the length of the target (symLinkDestLengthBytes bytes) and the UTF-8 target. */
public class ListSymLink extends ListFile {
	private static final String CHARSET = "UTF-8";

	private String destination;

	public ListSymLink() {
	}

	public void copyFromInode(String name, Inode inode, InodePointer pointer, String destination) {
		copyFromInode(40960, name, inode, pointer);
		// A null target is kept as the empty string, so write and the width check never see null.
		this.destination = destination != null ? destination : "";
		// Four bytes per char is taken as the most UTF-8 can need, so a target of up to 16383
		// chars (16383 × 4 = 65532) keeps the default width and a longer one gets the long width.
		this.symLinkDestLengthBytes = this.destination.length() * 4 <= 0xFFFF ? DEFAULT_SYM_LINK_DEST_LENGTH_BYTES
				: LONG_SYM_LINK_DEST_LENGTH_BYTES;
	}

	@Override
	protected long write(BufferedFileWriter writer) throws FileLayerException {
		long location = super.write(writer);
		try {
			byte[] bytes = destination.getBytes(CHARSET);
			// The length written is the UTF-8 byte count, not the char count, so read can take
			// exactly that many bytes.
			writer.write(bytes.length, symLinkDestLengthBytes);
			for (int i = 0; i < bytes.length; i++) {
				writer.writeByte(bytes[i]);
			}
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the link " + name, e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException("Cannot write the link " + name, e);
		}
		return location;
	}

	protected static ListSymLink read(DataReader reader, long offset) throws FileLayerException {
		ListSymLink link = new ListSymLink();
		link.readListFile(reader, offset, 40960);
		try {
			// The length field is cast to int, and readString then reads exactly that many bytes.
			int length = (int) reader.read(link.symLinkDestLengthBytes);
			link.destination = reader.readString(length, CHARSET);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the link at " + offset, e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException("Cannot read the link at " + offset, e);
		}
		return link;
	}
}
