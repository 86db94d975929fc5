/*
 * Writes one record with flags into a new image file, saves it, and reloads the file read-only to
 * check that the header and the record come back as written.
 */
package com.dalralin.backup.server.filelayer.part;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An image file written and reloaded: its header and records read back as written. */
public class ImageReaderTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void headerAndRecordReadBackAfterReload() throws Exception {
		File f = new File(dir.getRoot(), "image");
		DataFile file = new DataFile(f, "rw", false);
		QuotaTracker quota = new QuotaTracker(null, null);
		ImageReader image = new ImageReader(file);
		// The reload asserts two records and a data capacity of 16, which matches the 16-byte
		// SectorBuffer used for each record.
		image.open(64L, 2L, 16L, 2L, quota);
		SectorBuffer record = new SectorBuffer(16);
		Arrays.fill(record.getData(), (byte) 7);
		record.setFlags(5);
		// Index 1 is the second of the two records; the flags value 5 is stored along with the
		// data.
		image.writeRecord(1L, record, quota);
		// After the save the header is not dirty, and the reload checks this before it reads the
		// record.
		image.save();
		file.close();

		ImageReader reloaded = new ImageReader(new DataFile(f, "r", true));
		reloaded.reload();
		// the dirty field is the 2 bytes before the length field
		assertFalse(reloaded.isDirty());
		assertEquals(2L, reloaded.getRecordCount());
		assertEquals(16L, reloaded.getDataCapacity());
		SectorBuffer back = new SectorBuffer(16);
		reloaded.readRecord(1L, back);
		assertEquals(5, back.getFlags());
		assertArrayEquals(record.getData(), back.getData());
	}
}
