package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;

/**
 * Restores the configuration of an MD or LVM volume kept by MdLvmWorker (see
 * RestorePartWorker).
 */
public class RestoreVolumeWorker extends RestorePartWorker {

	public RestoreVolumeWorker(TaskSignal signal, TaskRun run, long setID, Disk disk, int step, RestoreDevices device) {
		super(signal, run, setID, disk, step, device);
	}

	/**
	 * Same restore as for a partition table, but only MD and LVM disks pass; doWork refuses a
	 * partition table disk here.
	 */
	@Override
	protected boolean accepts(Disk disk) {
		return disk.isMD() || disk.isLVM();
	}
}
