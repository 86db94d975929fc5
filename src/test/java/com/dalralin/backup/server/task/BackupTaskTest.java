package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.IncrementalFileListWorker;
import com.dalralin.util.ServerException;

import org.junit.Test;

public class BackupTaskTest {
	@Test
	public void fileListIsMadeOnlyWhenAskedFor() throws Exception {
		BackupTask task = new BackupTask(null, null);
		// The task needs a run with a host before file lists can be generated.
		task.setTaskRun(new TaskRun(new Host(null, "agent1", -1, new Quota(-1L)), task, "backup", 0, ""));
		// a partition's new recovery point, stored: the backup worker leaves it in the group
		IncrementalGroup group = new IncrementalGroup(4L);
		// The subclass sets the protected device field directly, as the backup worker would.
		group.addIncremental(new Incremental(9L) {
			{
				device = new Partition("/dev/sdb1");
				setIncrementalFinished(true);
			}
		});
		// Without setGenerateFileList(true) this returns without running a worker, even though
		// there is no database.
		task.generateFileLists(3L, group);

		task.setGenerateFileList(true);
		try {
			task.generateFileLists(3L, group);
			fail("no file list worker ran");
		} catch (ServerException e) {
			// without the database the worker stops at loading the disk safe
			assertEquals(IncrementalFileListWorker.class.getName(), e.getStackTrace()[0].getClassName());
		}
	}
}
