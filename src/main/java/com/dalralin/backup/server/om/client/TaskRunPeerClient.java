/*
 * Declares the task-run queries, the log-message reads and writes, and the bulk removal, all
 * reached through PeerClientFactory.getTaskRunPeerClient alongside PeerClient's save and delete.
 * Most list queries are paged by offset and limit.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Queries on the task runs and their log messages, as run on the control server.
 */
public interface TaskRunPeerClient extends PeerClient {
	TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException;

	/**
	 * The result is a Task from the task package rather than an object-model type; on cluster
	 * nodes it still travels back through the factory's proxy.
	 */
	Task doGetTaskForTaskRun(BaseTaskRun run) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByRunState(int runState, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUnfinished(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByState(int runState, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun run, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int limit) throws OMException, OMNotFoundException;

	/**
	 * The two log-message reads take the run's numeric id and no offset or limit, unlike the other
	 * Records queries here.
	 */
	Records doGetTaskLogMsgs(long taskRunID) throws OMException;

	Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean newestFirst) throws OMException;

	/**
	 * In the local implementation the int result is 0 whenever the call returns normally.
	 */
	int appendLogMessage(long taskRunID, int level, long time, String msg) throws OMException;

	int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException;
}
