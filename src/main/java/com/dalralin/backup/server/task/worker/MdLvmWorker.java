package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;

/**
 * Backs up the configuration of an MD (software RAID) or LVM volume: the agent
 * sends it in records, kept like a partition table (see PartTableWorker).
 */
public class MdLvmWorker extends PartTableWorker {

	public MdLvmWorker(TaskSignal signal, TaskRun run, Disk disk, IncrementalGroup incrementalGroup) {
		super(signal, run, disk, incrementalGroup);
	}

	/**
	 * MD and LVM devices pass this type check instead of partition tables; everything else is
	 * inherited unchanged.
	 */
	@Override
	protected boolean accepts(Disk disk) {
		return disk.isMD() || disk.isLVM();
	}
}
