/*
 * Builds FILE records, boot sectors and index entries by hand in little-endian byte arrays and
 * parses them with the node readers. A BlockLayout supplies the cluster geometry and a fake block
 * source in which each byte holds its own cluster number, so a read through the data runs shows
 * which cluster it reached. FileContentStream wraps the built bytes as one run for the record and
 * index readers. log4j warnings from BlockLayout are captured to check the boot sector checksum.
 */
package com.dalralin.backup.server.fs.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FsException;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class NtfsStructuresTest {

	private static final long MTIME = 129067776000000000L; // 2010-01-01 in 100 ns units since 1601

	private static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	// ---- boot sector ----

	private static List<String> parseLogged(byte[] sector) {
		final List<String> warnings = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				warnings.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is attached only while the sector is parsed and is removed in finally, so
		// warnings from other tests are not collected.
		Logger log = Logger.getLogger(BlockLayout.class.getName());
		log.addAppender(appender);
		try {
			BlockLayout layout = new BlockLayout();
			layout.setReader(new BinaryReader());
			layout.parse(sector, 0);
		} catch (FsException e) {
			// the OEM name is read with the first commit's hidden charset name
		} finally {
			log.removeAppender(appender);
		}
		return warnings;
	}

	@Test
	public void bootSectorChecksumOfTheFirstTwentyWords() {
		byte[] sector = new byte[512];
		ByteBuffer b = le(sector);
		b.put(3, (byte) 'N').putShort(11, (short) 512).put(13, (byte) 8).putLong(48, 4).put(64, (byte) -10);
		int sum = 0;
		for (int i = 0; i < 20; i++) {
			// The checksum is the sum of the 20 little-endian ints in bytes 0 to 79, wrapping as
			// Java int addition does, and it is stored at 80.
			sum += b.getInt(4 * i);
		}
		b.putInt(80, sum);
		assertTrue(parseLogged(sector).isEmpty());
		b.putInt(80, sum + 1);
		// A wrong checksum logs one warning whose text is the computed sum in hex.
		assertEquals(Collections.singletonList(Integer.toHexString(sum)), parseLogged(sector));
	}

	// ---- file record ----

	private static BlockLayout layout() {
		BlockLayout layout = new BlockLayout();
		layout.setBytesPerSector(512);
		layout.setSectorsPerCluster(8);
		layout.setDriveNumber(-10); // 1024-byte records
		// Each byte the fake source returns is its absolute position divided by 4096, the 512 × 8
		// cluster size, so any byte from cluster 16 reads as 16.
		layout.setBlockRange((position, buffer, offset, length) -> {
			for (int i = 0; i < length; i++) {
				buffer[offset + i] = (byte) ((position + i) / 4096);
			}
		});
		return layout;
	}

	/** A FILE record with a standard information and a non-resident data attribute. */
	private static byte[] fileRecord() {
		byte[] r = new byte[1024];
		ByteBuffer b = le(r);
		b.put("FILE".getBytes(StandardCharsets.US_ASCII), 0, 4);
		// The update sequence sits at 48 with count 3: the sequence number and one entry for each
		// of the two 512-byte sectors. The first attribute starts at 56, and the record flags at
		// 22 are 1.
		b.putShort(4, (short) 48).putShort(6, (short) 3).putShort(20, (short) 56).putShort(22, (short) 1);
		// standard information: resident, 48 bytes of value at 24
		b.putInt(56, 0x10).putInt(60, 72).putShort(66, (short) 0x18).putShort(70, (short) 0);
		// The value is 48 bytes at offset 24 in the attribute, and the attribute is 72 bytes long,
		// so the next one starts at 56 + 72 = 128.
		b.putInt(72, 48).putShort(76, (short) 24);
		b.putLong(80, MTIME - 1).putLong(88, MTIME).putLong(96, MTIME).putLong(104, MTIME).putInt(112, 0x20);
		// data: non-resident, 10000 bytes in 2 clusters from cluster 16 and a hole of 1 cluster
		b.putInt(128, 0x80).putInt(132, 72).put(136, (byte) 1).putShort(138, (short) 0x40).putShort(142, (short) 1);
		// Last VCN 2 means three clusters, so the allocated size is 3 × 4096 = 12288 while the
		// data and initialized sizes are 10000; the run list starts 64 bytes into the attribute,
		// at 192.
		b.putLong(152, 2).putShort(160, (short) 64).putLong(168, 12288).putLong(176, 10000).putLong(184, 10000);
		// Header 0x11 means one length byte and one offset byte, giving 2 clusters at cluster 16;
		// header 0x01 has no offset byte, giving a hole of 1 cluster; the zero at 197 ends the
		// list.
		b.put(192, (byte) 0x11).put(193, (byte) 2).put(194, (byte) 16).put(195, (byte) 0x01).put(196, (byte) 1);
		b.putInt(200, 0xFFFFFFFF);
		// update sequence: the number 0x0A0B ends each sector, the values it replaced are kept at 50 and 52
		b.putShort(48, (short) 0x0A0B);
		b.putShort(50, b.getShort(510)).putShort(52, (short) 0x7766);
		// The sequence number overwrites the last two bytes of both sectors; reading the record
		// must put 0x7766 back at 1022.
		b.putShort(510, (short) 0x0A0B).putShort(1022, (short) 0x0A0B);
		return r;
	}

	private static EntryAttributes read(byte[] record) throws Exception {
		EntryAttributes entry = new EntryAttributes(layout(), 4096, 42);
		entry.setReader(new BinaryReader());
		entry.setStream(new FileContentStream(4096, Collections.singletonList(new FileContentStream.Run(record))));
		return entry;
	}

	@Test
	public void fileRecordReadWithItsFixUpsAndAttributes() throws Exception {
		EntryAttributes entry = read(fileRecord());
		assertEquals(0x7766, le(entry.getBuffer()).getShort(1022));
		assertEquals(1, entry.getRecord().getFlags());

		FileAttributes attributes = new FileAttributes(entry);
		assertEquals(MTIME, attributes.getWriteTime());
		// MTIME converted to seconds since 1970: (129067776000000000 - 116444736000000000) / 10^7
		// = 1262304000.
		assertEquals(1262304000L, attributes.getModTime());
		// Only the type bits are compared; 0x8000 is the regular-file type.
		assertEquals(0x8000, attributes.getAttributes() & 0xF000);
		assertEquals(10000, attributes.getFileSize());
		assertEquals(42, attributes.getInodeNumber());

		AttributeRecord data = entry.findAttribute(0x80, "");
		Iterator runs = data.getBlockSource().iterator();
		assertEquals(16, ((FileContentStream.Run) runs.next()).getFirst());
		assertEquals(-1, ((FileContentStream.Run) runs.next()).getFirst());
		assertEquals(1, data.getSecondarySource().size());
		FileContentStream content = data.getBlockSource();
		// Offset 0 lies in cluster 16, so the fake source returns 16; offset 8192 lies in the
		// third cluster, the hole, which reads as 0.
		assertEquals(16, content.read());
		content.seek(8192);
		assertEquals(0, content.read());
		assertNull(entry.findAttribute(0x30, ""));
	}

	@Test
	public void fileRecordWithABrokenFixUpIsRefused() throws Exception {
		byte[] record = fileRecord();
		// Byte 1022 no longer matches the low byte of the sequence number 0x0A0B, so the second
		// sector reads as torn.
		record[1022] = 0;
		try {
			read(record);
			fail("a torn record was read");
		} catch (FsException expected) {
		}
	}

	// ---- index entries ----

	/** An index entry for file record 42 named note, padded to 96 bytes. */
	private static byte[] indexEntry() {
		byte[] e = new byte[96];
		ByteBuffer b = le(e);
		// The first long is a file reference: record number 42 in the low 48 bits and sequence 3
		// in the top 16. The key length is 74: a 66-byte name header plus 4 UTF-16 characters of 2
		// bytes each.
		b.putLong(0, 0x000300000000002AL).putShort(8, (short) 96).putShort(10, (short) 74);
		b.put(16 + 64, (byte) 4).put(16 + 65, (byte) 1);
		System.arraycopy("note".getBytes(StandardCharsets.UTF_16LE), 0, e, 16 + 66, 8);
		return e;
	}

	@Test
	public void indexEntryHeadersFromBytesAndFromAStream() throws Exception {
		RecordHeader fromBytes = new RecordHeader();
		fromBytes.setContext(new BinaryReader());
		fromBytes.readFromBytes(indexEntry(), 0);
		assertEquals(42, fromBytes.getAddress());
		assertEquals("note", fromBytes.getExtended().getKey());
		assertEquals(1, fromBytes.getExtended().getKind());
		assertTrue(fromBytes.isConsistent());

		ByteArrayInputStream in = new ByteArrayInputStream(indexEntry());
		RecordHeader fromStream = new RecordHeader();
		fromStream.setContext(new BinaryReader());
		fromStream.readFromStream(in);
		assertEquals(42, fromStream.getAddress());
		assertEquals(74, fromStream.getExtended().getSize());
		// Reading from the stream consumes the whole 96-byte entry, padding included.
		assertEquals(0, in.available());

		// an index root: its header, the entry, then the last entry
		byte[] root = new byte[32 + 96 + 16];
		ByteBuffer b = le(root);
		// Entries start 16 bytes after the node header at 16, so at 32, and the node ends 128
		// bytes in, at 144; the flag byte at 28 is read back as 1.
		b.putInt(0, 0x30).putInt(8, 4096).putInt(16, 16).putInt(20, 16 + 96 + 16).put(28, (byte) 1);
		System.arraycopy(indexEntry(), 0, root, 32, 96);
		// The closing 16-byte entry has no key and is not counted among the records.
		b.putShort(32 + 96 + 8, (short) 16).putShort(32 + 96 + 12, (short) RecordHeader.FLAG_NO_EXTENDED);
		RecordSet set = new RecordSet();
		set.setReader(new BinaryReader());
		set.setSource(new FileContentStream(4096, Collections.singletonList(new FileContentStream.Run(root))));
		assertEquals(1, set.getRecords().size());
		assertEquals(1, set.getInfo().getFlags());
		assertEquals(4096, set.getRecordSize());
		assertNotNull(((RecordHeader) set.getRecords().iterator().next()).getExtended());
	}

	@Test
	public void indexEntryWithAnExtraSizeIsConsistent() throws Exception {
		byte[] e = new byte[104];
		System.arraycopy(indexEntry(), 0, e, 0, 96);
		// The long at 16 + 74 = 90 runs to 98, past the end of the 96-byte entry, so the entry
		// length is raised to 104.
		le(e).putShort(8, (short) 104).putShort(12, (short) RecordHeader.FLAG_EXTRA_SIZE).putLong(16 + 74, 5);
		RecordHeader header = new RecordHeader();
		header.setContext(new BinaryReader());
		header.readFromBytes(e, 0);
		assertEquals(5, header.getExtraSize());
		assertTrue(header.isConsistent());
	}

	/**
	 * Five bytes are fewer than the 16-byte entry header; the timeout stops a read that never ends
	 * from hanging the test run.
	 */
	@Test(timeout = 5000, expected = FsException.class)
	public void recordHeaderStreamEndingEarlyIsAnError() throws Exception {
		RecordHeader header = new RecordHeader();
		header.setContext(new BinaryReader());
		header.readFromStream(new ByteArrayInputStream(new byte[5]));
	}
}
