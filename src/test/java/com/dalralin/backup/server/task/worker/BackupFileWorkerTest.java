/*
 * Checks that the metadata error count belongs to each worker, so fifty failed sends by one worker
 * do not raise the count of the next worker.
 */
package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.fallback.FallbackFileSystem;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.RestoreFilesTask;
import com.dalralin.backup.server.task.TaskSignal;

import org.junit.Test;

public class BackupFileWorkerTest {
	/** A worker on an empty file system with no agent connected, so every send fails. */
	private static BackupFileWorker worker() {
		BackupFileWorker worker = new BackupFileWorker(new TaskSignal(), new TaskRun(new RestoreFilesTask(null), "restore", 0, ""));
		worker.fileSystem = new FileSystemHandle(null, null, null, null) {
			{
				// An empty fallback file system gives a root directory to send without any real
				// device.
				fileSystem = new FallbackFileSystem();
			}
		};
		return worker;
	}

	private static void sendRoot(BackupFileWorker worker) throws Exception {
		// Sends the root directory as fully checked; with no agent connected the send fails and
		// adds one metadata error.
		worker.processDirectory(worker.fileSystem.getRoot(), "", worker.fileSystem.toHandle(worker.fileSystem.getRoot()),
				CheckedFileList.CHECKED_FULL, true);
	}

	@Test
	public void theErrorsOfAnEarlierWorkerDoNotCountAgainstTheNextOne() throws Exception {
		BackupFileWorker first = worker();
		for (int i = 0; i < 50; i++) {
			sendRoot(first);
		}
		// The third argument is the delta for comparing as doubles; zero demands exactly 50.
		assertEquals(50, first.metadataErrorCount, 0);

		BackupFileWorker next = worker();
		sendRoot(next);
		// A fresh worker counts only its own single failure.
		assertEquals(1, next.metadataErrorCount, 0);
	}
}
