/*
 * Asks a host's agent, through a worker, for its disks and partitions, then makes the stored Disk
 * and Partition records match that report. executeTask runs the worker and then hands it to
 * processWorkerResult. processWorkerResult loads every stored device for the host and takes each
 * reported path out of that list while creating or updating its record. It then deletes the
 * leftovers that have no backups. An optional altHostname, set before execution, is passed on to
 * the worker.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(GetPartitionsListTask.class.getName());
	/**
	 * Message fragments used, by index, to build the texts of log entries and exceptions.
	 */
	private static final String[] strings = {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};
	public static final String NAME = "";
	public static final String DESCRIPTION = "";
	public static final int TYPE = TYPE_FAST_TASK;
	public static final int REQUIRED_PERMISSIONS[] = { 0 };
	/**
	 * Never null once a constructor has run; handed unchanged to the worker as the paths to
	 * examine.
	 */
	protected Vector diskDevicePaths;
	protected String altHostname;
	
	public GetPartitionsListTask() {
		this(null);
	}
	
	/**
	 * A null argument becomes an empty Vector, so the worker always receives a list.
	 */
	public GetPartitionsListTask(Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
		if(this.diskDevicePaths == null) {
			this.diskDevicePaths = new Vector();
		}
	}
	
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		try {
			GetPartitionsListWorker worker = new GetPartitionsListWorker(getSignal(), run, run.getHost(), diskDevicePaths);
			if(altHostname != null) {
				worker.setAltHostName(altHostname);
			}

			// Checked once before the agent call and again before any record is touched, so an
			// interrupt in between leaves the stored devices unchanged.
			getSignal().checkInterrupt();
			try {
				worker.doWork();
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[10]));
			} catch(DirtyException e) {
				taskError(e);
				throw e;
			} catch(ServerException e) {
				taskError(e);
				// A failing worker call ends the run here, before any records change and without
				// reaching the final state check.
				return run;
			}
			
			getSignal().checkInterrupt();
			
			try {
				processWorkerResult(worker);
			}  catch(ServerException e) {
				throw e;
			}
		} catch(ServerException e) {
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
			logger.error(strings[11], e);
			setStateError();
		} 
		
		// The run is marked finished OK only if nothing earlier left it in the error state.
		if(run.getRunState() != TaskRun.STATE_ERROR) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[12]));
		}

		return run;
	}

	/**
	 * Nothing is held between steps, so cleanup returns the run as it is.
	 */
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(NAME);
		return buffer.toString();
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getClassName() {
		return GetPartitionsListTask.class.getName();
	}

	public int getTaskType() {
		return TYPE;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	
	public String getAltHostname() {
		return altHostname;
	}

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
	
	/**
	 * Gathers all stored disks and then all partitions for the host into one list, over the range
	 * 0 to Integer.MAX_VALUE. A not-found result from either query just contributes nothing, so a
	 * host with no devices yields an empty list rather than an error.
	 */
	protected Records getDeviceList(Host host) throws ServerException {
		Records diskAll = null;
		Records partitionAll = null;
		Records rs = new Records();
		
		try {
			diskAll = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch(OMNotFoundException e) {;}
		
		try {
			partitionAll = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch(OMNotFoundException e) {;}
			
		if(diskAll != null) {
			rs.addAll(diskAll);
		}
		
		if(partitionAll != null) {
			rs.addAll(partitionAll);
		}
		
		return rs;
	}
	
	protected void processWorkerResult(GetPartitionsListWorker worker) throws ServerException {
		Host host = worker.getHost();
		Records deviceList = getDeviceList(host);
		
		for(Iterator i = worker.getDevices().iterator(); i.hasNext(); ) {
			GetPartitionsListData d = (GetPartitionsListData)i.next();
			
			// Each reported path leaves the working list before it is saved, so after the loop the
			// list holds only stored devices the agent no longer reports.
			removeFromDeviceList(deviceList, d.getDevicePath());
			
			if(d.isEntireDisk()) {
				// For agents whose reported protocol version is below 65542, the disk type is
				// replaced by BaseDevice.PART_TABLE_TYPE instead of the reported type.
				if(worker.getAgentProtVersion() >= 65542L) {
					addDisk(host, d.getDevicePath(), d.getMajor(), d.getMinor(), d.getSizeInBlocks(), d.getType(), d.isEnabled());	
				} else {
					addDisk(host, d.getDevicePath(), d.getMajor(), d.getMinor(), d.getSizeInBlocks(), BaseDevice.PART_TABLE_TYPE, d.isEnabled());
				}
			} else {
				//partitions of unknown type are not saved
				if(d.getType() == Partition.UNKNOWN_FS_TYPE) {
					logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[13] + d.getDevicePath() + strings[14]));
					continue;
				}
				
				addPartition(host, d.getDevicePath(), d.getMountPoint(), d.getParentDiskPath(), d.isMounted(), d.getMajor(), d.getMinor(), d.getSizeInBlocks(), d.getType(), d.isEnabled());
			}
		}
		
		//Delete any that didn't have a backup attached
		removeDevices(deviceList);
	}
	
	/**
	 * Checks the type first, so an invalid type throws before any lookup. An existing disk gets
	 * its type and size set only where they differ, which makes isModified reflect a real change;
	 * it is logged and saved either way. If no disk is found, a new Disk is created from the path,
	 * host, type and enabled flag.
	 */
	private void addDisk(Host host, String diskPath, long major, long minor, long sizeInBlocks, int type, Boolean enabled) throws ServerException {
		//Validate disk type
		if(!(Disk.isValidDisk(type))) {
			throw new ServerException(strings[19] + type + strings[3]);
		}
		
		try {
			Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(diskPath, host);
			if(disk.getDeviceType() != type) {
				disk.setDeviceType(type);
			}
			if(disk.getSize() != sizeInBlocks) {
				disk.setSize(sizeInBlocks);
			}
			if(disk.isModified()) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[8] + diskPath + strings[2]));
			} else {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[22] + diskPath + strings[5]));
			}
			disk.save();
		} catch(OMNotFoundException e) { 
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[17] + diskPath + strings[21]));
			Disk disk = new Disk(diskPath, host, type, enabled);
			try {
				disk.save();
			} catch(OMException e1) {
				throw new ServerException(strings[20] + diskPath + strings[3], e1);
			}
		} catch(OMException e) {
			// Any other failure during the lookup or the save is wrapped as a ServerException.
			throw new ServerException(strings[18], e);
		} catch(NullPointerException e) {			
			if(logger.isDebugEnabled()) {
				logger.debug(strings[1]);
			}
		}
	}
	
	/**
	 * Removes only the first device whose path matches and stops there, so the iterator is not
	 * advanced after the removal. For example, with [/dev/sda, /dev/sda1] and path /dev/sda1, the
	 * list becomes [/dev/sda]; a duplicate path would leave its second entry in place.
	 */
	private void removeFromDeviceList(Records deviceList, String devicePath) {
		for(Iterator i = deviceList.iterator(); i.hasNext(); ) {
			BaseDevice d = (BaseDevice)i.next();
			
			if(d.getDevicePath().equals(devicePath)) {
				deviceList.remove(d);
				break;
			}
		}
	}
	
	/**
	 * Deletes each remaining device only if it has no backups in any set. A failed delete is
	 * logged and the loop moves on to the next device.
	 */
	private void removeDevices(Records deviceList) {
		for(Iterator i =deviceList.iterator(); i.hasNext(); ) {
			BaseDevice d = (BaseDevice)i.next();
			try {
				if(!(d.hasBackupsInAnySet())) {
					PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(d);
				}
			} catch(OMException e){
				logger.error(strings[15] + d.getDevicePath() + strings[16], e);
			}
		}
	}

	/**
	 * Updates an existing partition field by field, each only when it differs, and always forces
	 * its device type to BaseDevice.PARTITION_TYPE. If none exists, it creates one; mounted only
	 * affects the log text.
	 */
	private void addPartition(Host host, String devicePath, String mountPoint, String parentDiskPath, boolean mounted, long major, long minor, long sizeInBlocks, int fsType, boolean enabled) throws ServerException {
		logger.info(devicePath + strings[0] + fsType);
		try {
			Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath, host); 
			// Null-aware comparison: a stored null with a reported null leaves the mount point
			// alone, while a stored null with a reported non-null sets it.
			if(partition.getDeviceMountPoint() == null ? mountPoint != null : !(partition.getDeviceMountPoint().equals(mountPoint))) {
				partition.setDeviceMountPoint(mountPoint);
			}
			if(partition.getFSType() != fsType) {
				partition.setFSType(fsType);
			}
			if(partition.getParentDevicePath() == null) {
				partition.setParentDevicePath(parentDiskPath);
			} else if(!partition.getParentDevicePath().equals(parentDiskPath)) {
				partition.setParentDevicePath(parentDiskPath);
			}
			if(partition.getSize() != sizeInBlocks) {
				partition.setSize(sizeInBlocks);
			}
			if(partition.getDeviceType() != BaseDevice.PARTITION_TYPE) {
				partition.setDeviceType(BaseDevice.PARTITION_TYPE);
			}
			
			if(partition.isModified()) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[8] + devicePath + strings[2]));
			} else {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[8] + devicePath + strings[5]));
			}
			partition.save();
		} catch(OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[6] + devicePath + "" + (mounted ? "" : strings[7])));
			// The enabled flag and size are not constructor arguments here, so they are set on the
			// new partition before its first save.
			Partition partition = new Partition(devicePath, host, parentDiskPath, fsType, mountPoint);
			partition.setEnabled(enabled);
			partition.setSize(sizeInBlocks);
			
			try {
				partition.save();
			} catch(OMException e1) {
				throw new ServerException(strings[9] + devicePath + strings[3], e1);
			}
		} catch(OMException e) {
			throw new ServerException(strings[4], e);
		} catch(NullPointerException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[1]);
			}
		} 
	}

}
