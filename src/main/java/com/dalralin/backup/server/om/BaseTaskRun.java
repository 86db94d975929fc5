package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 *  Tracks a single run of a {@link Task}, optionally for a host and
 *     a scheduled task.
 */
public class BaseTaskRun extends BaseObject {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BaseTaskRun.class.getName());
	

	//  --------------------
	//  CLASS CONSTANTS
	//  --------------------

	/**
	 *  This constant is used to indicate that no progress has been reported
	 */
	public static final int NO_PROGRESS_REPORTED = -1;
	
	/**
	 * This constant is used to indicate that the progress is unknown
	 */
	public static final int PROGRESS_UNKNOWN = -99;
	
	/**
	 *  This constant is used to indicate that this object has been run to
	 *     completion
	 */
	public static final int PROGRESS_FINISHED = 100;

	/**
	 *  This constant is used to indicate that this object has been started
	 */
	public static final int STATE_STARTED = 0;

	/**
	 *  This constants indicates that this object has run to completion
	 */
	public static final int STATE_FINISHED = 1;

	/**
	 *  Indicates the backup is currently queued to run
	 */
	public static final int STATE_QUEUED = 2;
	
	
	/**
	 *  This constant is used to indicate that this object has run and an error
	 *     has occurred.
	 */
	public static final int STATE_ERROR = -1;


	/**
	 *  The state indicating this object has been cancelled
	 */
	public static final int STATE_CANCELLED = 4;
	
	/**
	 *  indicates the task run exited due to incoming stop
	 */
	public static final int STATE_INTERRUPTED = 8;
	
	/**
	 *  Indicates the Task Run finished with warning messages
	 */
	public static final int STATE_WARN = 16;

	// string table, decoded once at class load
	private static final String[] STRINGS = new String[5];

	static {
		STRINGS[0] = decode("");
		STRINGS[1] = decode("");
		STRINGS[2] = decode("");
		STRINGS[3] = decode("");
		STRINGS[4] = decode("");
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 56;
				break;
			case 1:
				mask = 43;
				break;
			case 2:
				mask = 76;
				break;
			case 3:
				mask = 74;
				break;
			default:
				mask = 44;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}


	//  --------------------
	//  INSTANCE VARIABLES
	//  --------------------
	
	// peer instance
	public TaskRunPeer peer;
	
	// primary key
	protected long taskRunID;

	protected Host host;
	protected ScheduledTask scheduledTask;

	protected String taskName;
	protected String taskDescription;
	protected int runState;
	protected String statusMessage;
	protected int progress;
	protected java.util.Date timeStarted;
	protected java.util.Date timeEnded;
	protected Records logMsgs;
	
	protected UUID hostID;
	protected UUID scheduledTaskID;
	protected boolean hasScheduledTask;
	protected boolean hasHost;
	
	protected UUID clusterNodeID;
	protected ClusterNode clusterNode;
	protected boolean hasClusterNode;

	protected Task task;
	
	protected String runBy;

	
	
	
	
	
	//  --------------------
	//  CONSTRUCTORS
	//  --------------------


	/**
	 * Creates a new BaseTaskRun instance.
	 *
	 * @param id a long of the id value for this instance 
	 */
	protected BaseTaskRun(long id) {
		this.init();
		this.taskRunID = id;
	}

	/**
	 * Create a new BaseTaskRun instance.
	 *
	 * @param host an instance of com.dalralin.backup.server.om.Host for this object to reference
	 * @param task an instance of com.dalralin.backup.server.task.Task for this object to reference.
	 * @param taskDescription a String of the taskDescription value for this object
	 * @param runState an int of the runState value for this object
	 * @param msg a String of the msg value for this object
	 * @param parent the ScheduledTask that started this run, or null
	 */
	public BaseTaskRun(Host host, Task task, String taskDescription, int runState, String msg, ScheduledTask parent) {
		this.init();
		
		this.taskRunID = -1;
		this.host = host;
		this.task = task;
		this.taskName = this.task.getTaskName();
		this.taskDescription = taskDescription;
		this.runState = runState;
		this.statusMessage = msg;
		this.progress = NO_PROGRESS_REPORTED;
		this.timeStarted = new java.util.Date();
		this.timeEnded = null;
		this.scheduledTask = parent;
		
		if(this.host != null) {
			this.hostID = this.host.getHostID();
			this.hasHost = true;
		} else {
			this.hostID = null;
			this.hasHost = false;
		}
		
		if(this.scheduledTask != null) {
			this.hasScheduledTask = true;
			this.scheduledTaskID = this.scheduledTask.getScheduledTaskID();
		} else {
			this.hasScheduledTask = false;
		}
	}
	
	public BaseTaskRun(Host host, Task task, String taskDescription, int runState, String msg) {
		this(host, task, taskDescription, runState, msg, null);
	}
	
	public BaseTaskRun(Task task, String taskDescription, int runState, String msg) {
		this( null, task, taskDescription, runState, msg, null);
	}
	

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	private void init() {
		this.peer = new TaskRunPeer();
		this.logMsgs = null;
	}


	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(Long.toString(this.taskRunID));
		buf.append("");
		if (this.host != null) {
			buf.append(this.host.toString());
		}

		buf.append("");
		if (this.scheduledTask != null) {
			buf.append(this.scheduledTask.toString());
		}

		buf.append("");
		buf.append(this.taskName);
		

		buf.append("");
		buf.append(this.taskDescription);
		
		buf.append("");
		buf.append(Integer.toString(this.runState));

		buf.append("");
		buf.append(this.statusMessage);

		buf.append("");
		buf.append(Integer.toString(this.progress));

		buf.append("");
		buf.append(this.timeStarted.toString());

		if (this.timeEnded != null) {
			buf.append("");
			buf.append(this.timeEnded.toString());
		}

		return buf.toString();
	}



	/**
	 * Obtain the Host related to this object, or null if none is found.
	 *
	 * @return com.dalralin.backup.server.om.Host
	 */
	public Host getHost() throws OMException {
		if(this.host == null && this.hostID != null){
			try {
				setHost(PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(this.hostID));
			} catch (OMNotFoundException e) {
				throw new OMException(STRINGS[4], e);
			}
		}
		return this.host;
	}

	/**
	 * Assign the host related to this object.
	 *
	 * @param arg com.dalralin.backup.server.om.Host
	 */
	public void setHost(Host arg) {
		this.host = arg;
		if(this.host != null) {
			this.hostID = this.host.getHostID();
			this.hasHost = true;
		} else {
			this.hostID = null;
			this.hasHost = false;
		}

		this.setModified(true);

		return;
	}
	
	public void setHostID(UUID hostID) {
		if(hostID != null) {
			this.hostID = hostID;
			this.hasHost = true;
		} else {
			hasHost = false;
		}
		 
		this.host=null;
	}



	/**
	 * Obtain the progress related to this object.
	 *
	 * @return int
	 */
	public int getProgress() {
		return this.progress;
	}

	/**
	 * Assign the progress related to this object.
	 *
	 * @param progress an int value to set on this object
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		this.setModified(true);

		return;
	}



	/**
	 * Obtain the runState related to this object.
	 *
	 * @return int
	 */
	public int getRunState() {
		return this.runState;
	}

	/**
	 * Assign the runState related to this object.
	 *
	 * @param runState an int value to set on this object
	 */
	public void setRunState(int runState) {
		this.runState = runState;
		this.setModified(true);

		return;
	}


	/**
	 * the ScheduledTask of which started this TaskRun If the TaskRun was ran by the scheduler
	 * @return the scheduledTask
	 */
	public ScheduledTask getScheduledTask() throws OMException {
		if(this.scheduledTask == null && hasScheduledTask && scheduledTaskID != null) {
			try {
				setScheduledTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(scheduledTaskID));
			} catch (OMNotFoundException e) {
				throw new OMException(STRINGS[0], e);
			}
		}
		return scheduledTask;
	}

	/**
	 * @param scheduledTask the scheduledTask to set
	 */
	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;

		if(this.scheduledTask != null) {
			this.scheduledTaskID = this.scheduledTask.getScheduledTaskID();
			this.hasScheduledTask = true;
		} else {
			this.scheduledTaskID = null;
			this.hasScheduledTask = false;
		}

		this.setModified(true);

		return;
	}

	protected void setTask(Task task) {
		this.task = task;
	 
	}

	public Task getTask() throws OMException  {
		if(this.task == null) {
			try {
				this.task = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskForTaskRun(this);
			} catch (OMNotFoundException e) {
				throw new OMException(STRINGS[2],e);
			}
		}
		 
		return this.task;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		this.setModified(true);

		return;
	}
	
	public String getTaskDescription() {
		return taskDescription;
	}
	
	
	protected void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}

	public String getTaskName() {
		return taskName;
	}

	protected void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	protected void setTaskRunID(long taskRunID) {
		this.taskRunID = taskRunID;
	}

	public java.util.Date getTimeEnded() { 
		return timeEnded;
	}

	public void setTimeEnded(java.util.Date timeEnded) {
		this.timeEnded = timeEnded;
		this.setModified(true);
	}

	public java.util.Date getTimeStarted() {
		return timeStarted;
	}

	protected void setTimeStarted(java.util.Date timeStarted) {
		this.timeStarted = timeStarted;
		this.setModified(true);
	}
	

	public Records getLogMsgs() throws OMException {
		if(logMsgs == null)
			logMsgs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgs(taskRunID);
		 
		return logMsgs;
	}
	

	public UUID getHostID() {
		return hostID;
	}
	

	/**
	 * The user that started or is running the task
	 * @return the user name
	 */
	public String getRunBy() {
		return runBy;
	}

	/**
	 * The user that started or is running the task
	 * @param runBy the user name
	 */
	public void setRunBy(String runBy) {
		this.runBy = runBy;
		setModified(true);
	}
	
	@Override
	public synchronized void save() throws OMException {
		BaseTaskRun btr = (BaseTaskRun) PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		
		assert (this.isNew() || (this.taskRunID == btr.getTaskRunID())) : (this.taskRunID + STRINGS[1] + btr.getTaskRunID());
		this.setTaskRunID(btr.getTaskRunID());
		
		this.setNew(false);
		this.setModified(false);
		
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		this.hasScheduledTask = (scheduledTaskID != null);
		this.scheduledTask = null;
		this.setModified(true);
	}

	public ClusterNode getClusterNode() throws OMException {
		if(clusterNode == null && this.clusterNodeID != null) {
			try {
				setClusterNode(PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetByPK(this.clusterNodeID));
			} catch (OMNotFoundException e) {
				throw new OMException(ServerType.WORKER_SERVER+STRINGS[3],e);
			}
		}
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		if(clusterNode != null) {
			this.clusterNodeID = clusterNode.getServerID();
			this.hasClusterNode = true;
		} else {
			this.clusterNodeID = null;
			this.hasClusterNode = false;
		}
		
		this.clusterNode = clusterNode;
		this.setModified(true);
	}
	
	public void setClusterNodeID(UUID clusterNodeID) {
		this.clusterNodeID = clusterNodeID;
		this.hasClusterNode = (clusterNodeID != null);
		this.clusterNode = null;
		this.setModified(true);
	}


	public UUID getClusterNodeID() {
		return this.clusterNodeID;
	}

	
	
	
}
