/*
 * Runs task-run queries and log-message operations on this server. Each method forwards to the
 * static method of TaskRunPeer with the same name and the same argument order. Query methods
 * return the peer's object or Records as is. The two write methods, appendLogMessage and
 * doRemoveAllFromScheduledTask, return 0 after the peer call. Nothing here catches, validates or
 * caches, so every precondition and not-found case is settled in TaskRunPeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The local TaskRunPeerClient: runs each query through its peer (void results are returned as 0 for XML-RPC).
 */
public class TaskRunPeerClientImpl extends PeerClientImpl implements TaskRunPeerClient {
	@Override
	public TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByPK(taskRunID);
	}

	@Override
	public Task doGetTaskForTaskRun(BaseTaskRun run) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetTaskForTaskRun(run);
	}

	@Override
	public TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByScheduledTask(task);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllHost(host, offset, limit);
	}

	@Override
	public Records doGetAllByRunState(int runState, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByRunState(runState, offset, limit);
	}

	@Override
	public Records doGetAllUnfinished(int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinished(offset, limit);
	}

	@Override
	public Records doGetAllUnfinishedByState(int runState, int offset, int limit) throws OMException, OMNotFoundException {
		// runState is forwarded as a bare int; no check here keeps it to known states.
		return TaskRunPeer.doGetAllUnfinishedByState(runState, offset, limit);
	}

	@Override
	public Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int limit) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByClusterNode(clusterNodeID, offset, limit);
	}

	@Override
	public Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun run, int offset, int limit) throws OMException, OMNotFoundException {
		// Arguments keep their declared order; runState, offset and limit are all ints, so a
		// swapped pair would compile and reach the peer unnoticed.
		return TaskRunPeer.doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, run, offset, limit);
	}

	@Override
	public Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int limit) throws OMException, OMNotFoundException {
		// The filter object is passed on as it is; nothing here reads or validates it.
		return TaskRunPeer.doGetByTaskRunFilter(filter, offset, limit);
	}

	@Override
	public Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgs(taskRunID);
	}

	@Override
	public Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean newestFirst) throws OMException {
		// levels and newestFirst are handed over as given; what an empty or null levels array
		// means is up to the peer.
		return TaskRunPeer.doGetTaskLogMsgsByLevels(taskRunID, levels, newestFirst);
	}

	@Override
	public int appendLogMessage(long taskRunID, int level, long time, String msg) throws OMException {
		TaskRunPeer.appendLogMessage(taskRunID, level, time, msg);
		// 0 only tells the caller that the peer call returned without throwing.
		return 0;
	}

	@Override
	public int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
		TaskRunPeer.doRemoveAllFromScheduledTask(task);
		// As with appendLogMessage, a normal return always gives 0, and any OMException from the
		// peer propagates.
		return 0;
	}
}
