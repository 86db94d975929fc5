/*
 * Holds one fixed-layout metadata record and the readers tied to it. readFrom checks that the
 * array holds a full record from the given offset and may flip the byte-order flag on the
 * BinaryReader given through setAttributes. It then copies 32-bit and 16-bit fields, a 12-byte
 * owner tag and two 16-byte digests from fixed offsets into the fields. The record is accepted
 * only if the owner tag starts with one of three prefixes and the version lies in 0 to 2.
 * setAttributes must precede readFrom whenever the version short can exceed 255, since the flip
 * dereferences the reader. Most other members are plain accessors.
 */
package com.dalralin.backup.server.fs.records;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Node2;
import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.StreamSource;
import com.dalralin.backup.server.fs.node.NodeFileSystem;
import com.dalralin.backup.server.web.screens.ScreenCounters;

public class FileRecord implements Node2 {
	protected long deviceId;
	protected long inode;
	protected long linkCount;
	protected long size;
	protected long accessTime;
	protected long modifyTime;
	protected long changeTime;
	protected long createTime;
	protected long blockSize;
	protected long blockCount;
	protected long checksum;
	protected int uid;
	protected int gid;
	protected int mode;
	protected int flags;
	protected byte[] ownerBytes;
	protected long offset;
	protected int major;
	protected int minor;
	protected int version;
	protected int revision;
	protected long extentStart;
	protected long extentLength;
	protected byte[] digestA;
	protected byte[] digestB;
	private BinaryReader reader;
	private StreamSource stream;
	/**
	 * Strings used by readFrom: index 3 for a short buffer, index 4 as the owner charset name,
	 * indices 1, 2 and 5 as owner prefixes, 6 and 7 to prefix version and owner errors, and 0 for
	 * the wrapped failure.
	 */
	private static final String[] strings;
	
	static {
		final String[] decoded = new String[8];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		strings = decoded;
	}
	
	// Restores an encoded string constant by XOR-ing each char with a repeating five-value mask.
	private static String decode(final String encoded) {
		// Same XOR scheme with its own mask sequence; index 9 uses mask 14 since 9 % 5 is 4.
		final char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 87;
				break;
			case 1:
				mask = 67;
				break;
			case 2:
				mask = 72;
				break;
			case 3:
				mask = 88;
				break;
			default:
				mask = 14;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
	public void setAttributes(final BinaryReader reader) {
		this.reader = reader;
	}
	
	public BinaryReader getAttributes() {
		return this.reader;
	}
	
	public StreamSource getStream() {
		return this.stream;
	}
	
	public void setStream(final StreamSource stream) {
		this.stream = stream;
	}
	
	@Override
	public int getType() {
		return 204;
	}
	
	/**
	 * Narrowing cast: a block size above Integer.MAX_VALUE keeps only its low 32 bits and can come
	 * out negative.
	 */
	@Override
	public int getSectorSize() {
		return (int) this.blockSize;
	}
	
	public long getDeviceId() {
		return this.deviceId;
	}
	
	public void setDeviceId(final long deviceId) {
		this.deviceId = deviceId;
	}
	
	public long getInode() {
		return this.inode;
	}
	
	public void setInode(final long inode) {
		this.inode = inode;
	}
	
	public long getLinkCount() {
		return this.linkCount;
	}
	
	public void setLinkCount(final long linkCount) {
		this.linkCount = linkCount;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public void setSize(final long size) {
		this.size = size;
	}
	
	public long getAccessTime() {
		return this.accessTime;
	}
	
	public void setAccessTime(final long lastAccessTime) {
		this.accessTime = lastAccessTime;
	}
	
	public long getModifyTime() {
		return this.modifyTime;
	}
	
	public void setModifyTime(final long lastModifiedTime) {
		this.modifyTime = lastModifiedTime;
	}
	
	public long getChangeTime() {
		return this.changeTime;
	}
	
	public void setChangeTime(final long lastChangedTime) {
		this.changeTime = lastChangedTime;
	}
	
	public long getCreateTime() {
		return this.createTime;
	}
	
	public void setCreateTime(final long createTime) {
		this.createTime = createTime;
	}
	
	public long getBlockSize() {
		return this.blockSize;
	}
	
	public void setBlockSize(final long blockSize) {
		this.blockSize = blockSize;
	}
	
	public long getBlockCount() {
		return this.blockCount;
	}
	
	public void setBlockCount(final long blockCount) {
		this.blockCount = blockCount;
	}
	
	public long getChecksum() {
		return this.checksum;
	}
	
	public void setChecksum(final long checksum) {
		this.checksum = checksum;
	}
	
	public int getUid() {
		return this.uid;
	}
	
	public void setUid(final int uid) {
		this.uid = uid;
	}
	
	public int getGid() {
		return this.gid;
	}
	
	public void setGid(final int gid) {
		this.gid = gid;
	}
	
	public int getMode() {
		return this.mode;
	}
	
	public void setMode(final int mode) {
		this.mode = mode;
	}
	
	public int getFlags() {
		return this.flags;
	}
	
	public void setFlags(final int flags) {
		this.flags = flags;
	}
	
	/**
	 * Returns the live array, not a copy, so a caller that modifies it changes this record's owner
	 * tag.
	 */
	public byte[] getOwnerBytes() {
		return this.ownerBytes;
	}
	
	public void setOwnerBytes(final byte[] ownerBytes) {
		this.ownerBytes = ownerBytes;
	}
	
	public long getOffset() {
		return this.offset;
	}
	
	public void setOffset(final long offset) {
		this.offset = offset;
	}
	
	public int getMajor() {
		return this.major;
	}
	
	public void setMajor(final int major) {
		this.major = major;
	}
	
	public int getMinor() {
		return this.minor;
	}
	
	public void setMinor(final int minor) {
		this.minor = minor;
	}
	
	public int getVersion() {
		return this.version;
	}
	
	public void setVersion(final int version) {
		this.version = version;
	}
	
	public int getRevision() {
		return this.revision;
	}
	
	public void setRevision(final int revision) {
		this.revision = revision;
	}
	
	public long getExtentStart() {
		return this.extentStart;
	}
	
	public void setExtentStart(final long extentStart) {
		this.extentStart = extentStart;
	}
	
	public long getExtentLength() {
		return this.extentLength;
	}
	
	public void setExtentLength(final long extentLength) {
		this.extentLength = extentLength;
	}
	
	public byte[] getDigestA() {
		return this.digestA;
	}
	
	public void setDigestA(final byte[] digestA) {
		this.digestA = digestA;
	}
	
	public byte[] getDigestB() {
		return this.digestB;
	}
	
	public void setDigestB(final byte[] digestB) {
		this.digestB = digestB;
	}
	
	@Override
	public void readFrom(final byte[] data, final int offset) throws FsException {
		final int flag = Config.flag;
		// The fields read below run from offset + 0 up to offset + 115, the last digest byte,
		// while this check uses NodeFileSystem.RECORD_SIZE.
		if (data.length < offset + NodeFileSystem.RECORD_SIZE) {
			throw new FsException(FileRecord.strings[3]);
		}
		// A version field above 255 means the reader's byte order has to be flipped.
		if (BinaryReader.readShort(data, offset + 72) > 255) {
			// Toggles rather than sets, so a second readFrom on the same reader flips it back if
			// the short again reads above 255.
			this.reader.setSwapped(!this.reader.isSwapped());
		}
		// Offsets 0 to 40 hold eleven consecutive 4-byte ints; for example, size sits at offset +
		// 12 and blockCount at offset + 36.
		this.setDeviceId(BinaryReader.readInt(data, offset + 0));
		this.setInode(BinaryReader.readInt(data, offset + 4));
		this.setLinkCount(BinaryReader.readInt(data, offset + 8));
		this.setSize(BinaryReader.readInt(data, offset + 12));
		this.setAccessTime(BinaryReader.readInt(data, offset + 16));
		this.setModifyTime(BinaryReader.readInt(data, offset + 20));
		this.setChangeTime(BinaryReader.readInt(data, offset + 24));
		this.setCreateTime(BinaryReader.readInt(data, offset + 28));
		this.setBlockSize(BinaryReader.readInt(data, offset + 32));
		this.setBlockCount(BinaryReader.readInt(data, offset + 36));
		this.setChecksum(BinaryReader.readInt(data, offset + 40));
		// Four 2-byte shorts follow at 44, 46, 48 and 50, then the 12-byte owner tag fills 52 to
		// 63.
		this.setUid(BinaryReader.readShort(data, offset + 44));
		this.setGid(BinaryReader.readShort(data, offset + 46));
		this.setMode(BinaryReader.readShort(data, offset + 48));
		this.setFlags(BinaryReader.readShort(data, offset + 50));
		// New arrays are made on each call, so arrays handed out by earlier getter calls keep
		// their old contents.
		this.ownerBytes = new byte[12];
		System.arraycopy(data, offset + 52, this.ownerBytes, 0, 12);
		this.setOffset(BinaryReader.readInt(data, offset + 64));
		this.setMajor(BinaryReader.readShort(data, offset + 68));
		this.setMinor(BinaryReader.readShort(data, offset + 70));
		this.setVersion(BinaryReader.readShort(data, offset + 72));
		this.setRevision(BinaryReader.readShort(data, offset + 74));
		this.setExtentStart(BinaryReader.readInt(data, offset + 76));
		this.setExtentLength(BinaryReader.readInt(data, offset + 80));
		// Two 16-byte digests fill 84 to 99 and 100 to 115, the end of the parsed layout.
		this.digestA = new byte[16];
		System.arraycopy(data, offset + 84, this.digestA, 0, 16);
		this.digestB = new byte[16];
		System.arraycopy(data, offset + 100, this.digestB, 0, 16);
		try {
			// The owner and version checks run after every field is assigned, so a rejected record
			// still leaves this object holding the new values.
			final String owner = new String(this.ownerBytes, FileRecord.strings[4]);
			if (!owner.startsWith(FileRecord.strings[2]) && !owner.startsWith(FileRecord.strings[1]) && !owner.startsWith(FileRecord.strings[5])) {
				throw new FsException(String.valueOf(FileRecord.strings[7]) + owner);
			}
			// Only 0, 1 and 2 are accepted; a version of 3 or -1 fails.
			if (this.version > 2 || this.version < 0) {
				throw new FsException(String.valueOf(FileRecord.strings[6]) + this.version);
			}
		}
		catch (Exception e) {
			final FsException ex = new FsException(FileRecord.strings[0]);
			ex.initCause(e);
			throw ex;
		}
		if (flag != 0) {
			ScreenCounters.count++;
		}
	}
}
