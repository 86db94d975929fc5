/*
 * Tests two paths of BackupTask: file lists are made only when the generate flag is set, and a
 * DirtyException from the task body ends the run in the error state after cleanup. The first test
 * needs no database, because where the worker fails shows that it ran. The second fakes saving
 * through PeerClientFactory so the run state can be stored.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.task.worker.IncrementalFileListWorker;
import com.dalralin.util.ServerException;

import java.lang.reflect.Field;

import org.junit.Test;

public class BackupTaskTest {
	@Test
	public void fileListIsMadeOnlyWhenAskedFor() throws Exception {
		BackupTask task = new BackupTask(null, null);
		task.setTaskRun(new TaskRun(new Host(null, "agent1", -1, new Quota(-1L)), task, "backup", 0, ""));
		// a partition's new recovery point, stored: the backup worker leaves it in the group
		IncrementalGroup group = new IncrementalGroup(4L);
		// The instance initializer sets the protected device field and marks the incremental
		// finished, as a stored recovery point would be.
		group.addIncremental(new Incremental(9L) {
			{
				device = new Partition("/dev/sdb1");
				setIncrementalFinished(true);
			}
		});
		// The flag is off by default, so this call must return without starting a worker.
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

	@Test
	public void aDirtyStoreWithoutDiskSafeEndsTheRunInErrorAndCleansUp() throws Exception {
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new PeerClientFactory() {
			public PeerClient getPeerClient() {
				return new PeerClientImpl() {
					// Returning the object unchanged lets saves of the run state succeed without a
					// database.
					public BaseObject doSave(BaseObject object) {
						return object;
					}
				};
			}
		});
		final boolean[] cleaned = { false };
		BackupTask task = new BackupTask(null, null) {
			protected TaskRun executeTask() throws ServerException {
				throw new DirtyException("dirty");
			}

			protected TaskRun cleanupTask() {
				cleaned[0] = true;
				return run;
			}
		};
		task.setTaskRun(new TaskRun(5L) {
		});
		try {
			// run() has to handle the DirtyException itself; if the exception escaped, the test
			// would fail before reaching the asserts.
			task.run();
		} finally {
			instance.set(null, null);
		}
		assertEquals(TaskRun.STATE_ERROR, task.getTaskRun().getRunState());
		assertTrue(cleaned[0]);
	}
}
