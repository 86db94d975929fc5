package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The MySQL dumps taken with a partition backup (see MySQLBackupWorker).
 */
public class MySQLDumper {
	private static Logger log = Logger.getLogger(MySQLDumper.class.getName());

	public static class DumpSender {

		/**
		 * Settles the dump of a MySQL incremental whose dump the agent did not
		 * complete: the partial dump files are removed from the set directory,
		 * their space is given back, and the incremental is saved without the
		 * dump flag.
		 */
		public static void send(TaskSignal signal, TaskRun run, Set set, File setDir, MYSQLIncremental incremental,
				QuotaTracker quota) throws ServerException, InterruptedException {
			// Every regular file whose name starts with this prefix counts as part of the dump, so
			// the prefix must not match the files of other incrementals.
			String prefix = incremental.getFileName();
			File[] files = setDir.listFiles();
			// listFiles gives null when the directory cannot be listed; then nothing is deleted,
			// but the incremental is still saved.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					signal.checkInterrupt();
					if (!files[i].isFile() || !files[i].getName().startsWith(prefix)) {
						continue;
					}
					long length = files[i].length();
					if (!files[i].delete()) {
						throw new ServerException("Could not delete " + files[i].getAbsolutePath());
					}
					// Space is credited only after a delete succeeds. A failed delete stops the
					// loop, and earlier deletions stay credited.
					quota.recordFreed(length);
				}
			}
			incremental.save();
			log.warn(new TaskLog4JMsg(run.getTaskRunID(), "MySQL dump of set " + set.getSetID() + " not complete, status "
					+ incremental.getStatus()));
		}
	}
}
