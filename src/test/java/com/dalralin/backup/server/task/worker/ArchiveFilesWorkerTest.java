/*
 * Checks that when a path chosen on the root partition actually lies under another partition's
 * mount point, the archive worker files the path under that other partition and records that
 * partition's recovery point.
 */
package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;

import java.util.Collections;

import org.junit.Test;

public class ArchiveFilesWorkerTest {
	@Test
	public void aPathOfAnotherPartitionGetsThatPartitionsRecoveryPoint() throws Exception {
		Host host = new Host(null, "agent1", -1, new Quota(-1L));
		Partition root = new Partition("/dev/sda1", host, "/dev/sda", 3, "/");
		final Partition data = new Partition("/dev/sdb1", host, "/dev/sdb", 3, "/data");
		// The instance initializer sets the protected device field, so this recovery point belongs
		// to the /data partition.
		Incremental point = new Incremental(9L) {
			{
				device = data;
			}
		};
		ArchiveFilesWorker worker = new ArchiveFilesWorker(host, null, point, null);
		worker.setLastSetOnly(false);
		// Mount points as segment arrays: only the empty segment for /, the empty segment then
		// data for /data, so /data/x shares the longer prefix with /data.
		worker.mountSegments.put(root, new String[] { "" });
		worker.mountSegments.put(data, new String[] { "", "data" });
		// only the root partition had paths chosen; the path is not on it but on /data
		FileSystemHandle onRoot = new FileSystemHandle(host, null, root, null) {
			// Returns null for every path, so nothing is found on the root file system.
			public InodePointer resolvePath(String path) {
				return null;
			}
		};
		worker.backupPath("data/x", "/data/x", onRoot);
		// The path is kept in full, and the recovery point is the very instance given to the
		// constructor.
		assertEquals(Collections.singletonList("/data/x"), worker.pathsByPartition.get(data));
		assertSame(point, worker.incrementalsByPartition.get(data));
	}
}
