/*
 * Loads the chosen set and incremental through the peer clients, refuses one that is unfinished or
 * partly deleted, and picks the agent host to restore onto. It then reads every record of the
 * image file that PartTableWorker wrote and streams them to the agent in a single message. The
 * message names the target and source devices, the record size and count, then each record's flags
 * and data, the same shape the backup received. The agent's one answer decides success, and the
 * socket, reader and data file are closed whatever happens.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.part.ImageReader;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Restores the partition table of a disk: the records kept by PartTableWorker
 * for the chosen incremental are sent to the agent, which writes them to the
 * target disk.
 */
public class RestorePartWorker extends TaskWorker {
	private static Logger log = Logger.getLogger(RestorePartWorker.class.getName());

	/**
	 * Id of the disk safe the incremental is loaded from, looked up for the task's own host.
	 */
	protected long setID;
	protected Disk disk;
	/**
	 * Used only in the log line, to number this step of the restore.
	 */
	protected int step;
	protected RestoreDevices device;
	/**
	 * When true the task's own host receives the restore and the two alternate fields are ignored;
	 * setAltHost changes this and has to be called before doWork.
	 */
	protected boolean toSameHost = true;
	protected UUID altHostID;
	protected String altHostName;

	public RestorePartWorker(TaskSignal signal, TaskRun run, long setID, Disk disk, int step, RestoreDevices device) {
		super(signal, run);
		this.setID = setID;
		this.disk = disk;
		this.step = step;
		this.device = device;
	}

	/**
	 * With toSameHost false, a host id wins over a name; a name alone gives a host built on the
	 * spot, and neither makes doWork fail.
	 */
	public void setAltHost(boolean toSameHost, UUID altHostID, String altHostName) {
		this.toSameHost = toSameHost;
		this.altHostID = altHostID;
		this.altHostName = altHostName;
	}

	/**
	 * The override point RestoreVolumeWorker uses to accept MD and LVM devices instead of
	 * partition tables.
	 */
	protected boolean accepts(Disk disk) {
		return disk.isPartTableType();
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		if (!accepts(disk)) {
			throw new ServerException("Device " + disk.getDevicePath() + " has the wrong type " + disk.getDeviceType());
		}
		Host localHost = run.getHost();
		Set set;
		Incremental incremental;
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, localHost);
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetByPK(device.getIncrementalID(), set, disk);
		} catch (OMNotFoundException e) {
			throw new ServerException("Incremental " + device.getIncrementalID() + " of " + device.getFromDev()
					+ " not found in set " + setID, e);
		}
		// Both states are refused before any file is opened or connection made.
		if (!incremental.isIncrementalFinished() || incremental.isPartiallyDeleted()) {
			throw new ServerException("Incremental " + incremental.getIncrementalID() + " of "
					+ device.getFromDev() + " can not be restored");
		}

		Host agentHost = localHost;
		boolean agentHostCreated = false;
		if (!toSameHost) {
			if (altHostID != null) {
				try {
					agentHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(altHostID);
				} catch (OMNotFoundException e) {
					throw new ServerException("Host " + altHostID + " not found", e);
				}
			} else if (altHostName != null) {
				// Built from the name alone and not saved here; agentHostCreated passes that fact
				// on to AgentSocket.
				agentHost = new Host(null, altHostName, -1, new Quota(-1L));
				agentHostCreated = true;
			} else {
				throw new ServerException("No target host given");
			}
		}
		log.info(new TaskLog4JMsg(run.getTaskRunID(), "Step " + step + ": restoring the layout of "
				+ device.getFromDev() + " to " + device.getToDev() + " on " + agentHost.getHostName()));

		// The image is read from the local host's set directory, whichever host receives the
		// restore.
		File dir = PartitionFileLayer.getSetDir(localHost, set, set.getStorageDisk(), false);
		DataFile file = new DataFile(new File(dir, incremental.getFileName() + disk.getFileSuffix()), "r", true);
		ImageReader reader = null;
		AgentSocket socket = null;
		try {
			reader = new ImageReader(file);
			// reload runs before the record size and slot count are read from the reader.
			reader.reload();
			int recordSize = (int) reader.getDataCapacity();
			long count = reader.getSlotCount();
			try {
				socket = new AgentSocket(run.getTask(), agentHost, true, agentHostCreated);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			AgentProtocol prot = new AgentProtocol(socket);
			prot.reset();
			prot.writeInt(NetProtocol.CODE_66);
			prot.writeInt(disk.getDeviceType());
			prot.writeString(device.getToDev());
			prot.writeString(device.getFromDev());
			// Size and count go ahead of the records so the agent knows how many records, and how
			// long each, follow.
			prot.writeLong(recordSize);
			prot.writeLong(count);
			SectorBuffer record = new SectorBuffer(recordSize);
			// Records go in slot order 0 to count-1, the same order PartTableWorker wrote them,
			// each as its flags then its data.
			for (long i = 0; i < count; i++) {
				signal.checkInterrupt();
				reader.readRecord(i, record);
				prot.writeLong(record.getFlags());
				prot.writeBytes(record.getData());
			}
			prot.send();
			try {
				prot.receive();
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			// the agent answers OK or failure, as to the other restore messages
			prot.expectLongOr(NetProtocol.CODE_2, NetProtocol.CODE_3, "The agent could not restore "
					+ device.getToDev());
		} finally {
			// socket is still null if the image could not be opened or the connection failed, so
			// it is closed only when it was made.
			if (socket != null) {
				socket.disconnect();
			}
			if (reader != null) {
				reader.resetState();
			}
			file.close();
		}
	}
}
