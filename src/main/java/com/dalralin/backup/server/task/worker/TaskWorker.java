/*
 * Base type for task work. It holds the TaskSignal and TaskRun, leaves doWork to each subclass,
 * and gives a progress helper. breakFlag is static, so setting it affects every worker in the
 * process.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public abstract class TaskWorker {
	private static Logger logger;
	static {
		logger = Logger.getLogger(TaskWorker.class.getName());
	}

	// non-zero makes worker loops stop early
	public static int breakFlag = 0;

	protected TaskSignal signal;
	protected TaskRun run;

	public TaskWorker(TaskSignal signal, TaskRun run) {
		this.signal = signal;
		this.run = run;
	}

	public abstract void doWork() throws ServerException, InterruptedException;

	protected void reportProgress(int percentComplete) {
		try {
			// Failures are logged and not rethrown, so a failed progress update never stops the
			// work.
			run.updateProgress(percentComplete);

		} catch (OMException e) {
			logger.error(string, e);

		} catch (OMNotFoundException e) {
			logger.error(string, e);

		}
	}
	private static final String string;
	static {
		string = "".intern();
	}
}
