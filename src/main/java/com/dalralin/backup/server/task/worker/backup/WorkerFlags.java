package com.dalralin.backup.server.task.worker.backup;

/**
 * Switches of the backup workers.
 */
public class WorkerFlags {

	// when set the worker loops stop after one pass; nothing sets it
	public static boolean SINGLE_PASS = false;
}
