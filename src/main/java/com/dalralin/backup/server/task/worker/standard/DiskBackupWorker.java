/*
 * For each given disk path in the host's active set, looks up the disk and its last incremental. A
 * finished incremental is left alone; an unfinished one has its image file deleted, the freed
 * bytes recorded, and its record deleted. Paths with no disk or no incremental are skipped, and
 * only the last incremental of each disk is examined.
 */
package com.dalralin.backup.server.task.worker.standard;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Cleans up the disk layout backups (partition tables, MD and LVM) of an
 * interrupted backup: an unfinished last incremental of a disk is deleted with
 * its image file.
 */
public class DiskBackupWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(DiskBackupWorker.class.getName());

	protected Vector diskDevicePaths;

	public DiskBackupWorker(TaskSignal signal, TaskRun run, Vector diskDevicePaths) {
		super(signal, run);
		this.diskDevicePaths = diskDevicePaths;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set;
		try {
			set = host.getActiveSet();
		} catch (OMNotFoundException e) {
			throw new ServerException("No active set for " + host.getHostName(), e);
		}
		File dir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		int deleted = 0;
		try {
			for (Iterator i = diskDevicePaths.iterator(); i.hasNext();) {
				String path = (String) i.next();
				signal.checkInterrupt();
				Disk disk;
				Incremental last;
				try {
					disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(path, host);
					last = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
							.doGetLastSetBaseDevice(set, disk);
				} catch (OMNotFoundException e) {
					// An unknown disk or one without incrementals leaves nothing to clean.
					continue;
				}
				if (last.isIncrementalFinished()) {
					continue;
				}
				// Only these device kinds have an image named from the incremental's file name and
				// the disk suffix, as PartTableWorker writes it; other disks just lose the record.
				if (disk.isPartTableType() || disk.isMD() || disk.isLVM()) {
					File image = new File(dir, last.getFileName() + disk.getFileSuffix());
					if (image.exists()) {
						// The size must be read before the delete for the quota credit to be
						// right.
						long length = image.length();
						if (!image.delete()) {
							throw new ServerException("Could not delete " + image.getAbsolutePath());
						}
						quota.recordFreed(length);
					}
				}
				PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(last);
				// Counts deleted records for the closing log line only.
				deleted++;
			}
		} finally {
			// Runs even when a delete fails or the task is interrupted.
			quota.finish();
		}
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Removed " + deleted + " unfinished disk incrementals"));
	}
}
