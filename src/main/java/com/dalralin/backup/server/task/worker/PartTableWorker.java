/*
 * Checks the disk type, then creates and saves a new unfinished incremental for the disk in the
 * host's active set. It asks the agent for the disk's layout records and writes each one into a
 * fresh image file in the set directory. The request carries the device type and path; the reply
 * gives the record size, a byte size and the record count, followed by each record's flags and
 * data in order. The incremental is marked finished and saved again only after every record is
 * written, so an earlier failure leaves it unfinished, the state DiskBackupWorker later removes
 * with its image file. The quota tracker and agent socket are released on every path out.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.part.ImageReader;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Backs up the layout of a disk: the agent sends the records that describe it
 * (for a partition table its boot and table sectors with their positions) and
 * they are kept as a new incremental of the disk, in an image file in the set
 * directory (read back by MbrPartitionReader and RestorePartWorker).
 */
public class PartTableWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(PartTableWorker.class.getName());

	protected Disk disk;
	protected IncrementalGroup incrementalGroup;

	public PartTableWorker(TaskSignal signal, TaskRun run, Disk disk, IncrementalGroup incrementalGroup) {
		super(signal, run);
		this.disk = disk;
		this.incrementalGroup = incrementalGroup;
	}

	/**
	 * This is the type check doWork runs first; it rejects any disk for which this returns false
	 * before looking up the set or contacting the agent.
	 */
	protected boolean accepts(Disk disk) {
		return disk.isPartTableType();
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		if (!accepts(disk)) {
			throw new ServerException("Device " + disk.getDevicePath() + " has the wrong type " + disk.getDeviceType());
		}
		Host host = run.getHost();
		Set set;
		try {
			set = host.getActiveSet();
		} catch (OMNotFoundException e) {
			throw new ServerException("No active set for " + host.getHostName(), e);
		}
		signal.checkInterrupt();

		// The incremental is saved before any data arrives so that it has an id and file name for
		// the image; its finished flag stays unset until all records are kept.
		Incremental incremental = new Incremental(set, disk, incrementalGroup);
		incremental.setScheduledTask(run.getScheduledTask());
		incremental.save();
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Backing up the layout of " + disk.getDevicePath()
				+ " as incremental " + incremental.getIncrementalID()));

		AgentSocket socket;
		try {
			socket = new AgentSocket(run.getTask(), host);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		QuotaTracker quota = new QuotaTracker(signal, set);
		try {
			AgentProtocol prot = new AgentProtocol(socket);
			prot.reset();
			prot.writeInt(NetProtocol.CODE_64);
			prot.writeInt(disk.getDeviceType());
			prot.writeString(disk.getDevicePath());
			prot.send();
			try {
				prot.receive();
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			prot.expectLong(NetProtocol.CODE_65);
			int recordSize = (int) prot.readLong();
			long sizeBytes = prot.readLong();
			long count = prot.readLong();
			// recordSize is the low 32 bits of the long sent, so the check runs on the truncated
			// value; a zero count is allowed and gives an image with no records.
			if (recordSize <= 0 || count < 0) {
				throw new ServerException("Invalid layout of " + disk.getDevicePath() + ": " + count + " records of "
						+ recordSize + " bytes");
			}
			signal.checkInterrupt();

			File dir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
			// An older file of the same name is removed first so the new image never keeps records
			// from an earlier attempt at this incremental.
			File image = new File(dir, incremental.getFileName() + disk.getFileSuffix());
			if (image.exists() && !image.delete()) {
				throw new ServerException("Could not delete " + image.getAbsolutePath());
			}
			DataFile file = new DataFile(image, "rw", false);
			ImageReader writer = null;
			try {
				writer = new ImageReader(file);
				// The byte size goes in as whole KiB, rounded down: 1,000,000 bytes gives 976.
				writer.open(sizeBytes / 1024L, count, recordSize, count, quota);
				// One buffer of recordSize bytes is reused for every record instead of one per
				// record.
				SectorBuffer record = new SectorBuffer(recordSize);
				for (long i = 0; i < count; i++) {
					signal.checkInterrupt();
					// each record comes as its flags and its data
					record.setFlags((int) prot.readLong());
					prot.readFully(record.getData());
					writer.writeRecord(i, record, quota);
				}
			} catch (UtilException e) {
				throw new ServerException(e);
			} finally {
				// writer is null only if the ImageReader constructor failed; the data file is
				// closed either way.
				if (writer != null) {
					writer.resetState();
				}
				file.close();
			}
			incremental.setIncrementalFinished(true);
			incremental.save();
			log.info(new TaskLog4JMsg(run.getTaskRunID(), "Kept " + count + " layout records of "
					+ disk.getDevicePath()));
		} finally {
			// Runs after success and after every failure, so neither the quota tracker nor the
			// agent connection outlives the task.
			quota.release();
			socket.disconnect();
		}
	}
}
