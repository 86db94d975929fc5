/*
 * Accepts backup, restore, cleanup, report, maintenance and host tasks, stores each as a TaskRun,
 * and either queues it on this server or forwards it to the worker node that owns the host's
 * storage pool. Local dispatch puts the Task on one of six hand-off queues chosen by task type,
 * where runner threads pick it up. queueTask2 registers the task in runningTasks, takes the host
 * lock and starts it; unregisterTask later removes it, drops the lock and frees a TaskQueue slot.
 * startService must run before work is accepted, and stopService kills tasks within a grace
 * period. The stopping flag and acceptingTasks together gate every new submission.
 */
package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.BaseScheduledTask;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.HostInitTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SendEmailReportForHostTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The constructor is private, so every caller reaches the shared queues, threads and runningTasks
 * map through getInstance.
 */
public class CronManager implements ServerService {

	private static Logger logger = Logger.getLogger(CronManager.class.getName());

	/**
	 * TaskQueueImpl slot counters, one per task type. Capacities are set in the constructor
	 * (backup 20, restore 4, cleanup 4, report 2, maintenance 2, host 3). unregisterTask releases
	 * a slot on the matching counter, and getQueueLoad compares its size against its capacity.
	 */
	private TaskQueue backupQueue, restoreQueue, cleanupQueue, reportQueue, maintenanceQueue, hostQueue;
	/**
	 * Maps a task run ID, boxed as Long, to the Task that queueTask2 started. Entries leave
	 * through unregisterTask, or through queueTask2's finally block when the start does not
	 * complete. Duplicate checks, shutdown kills, cancellation and isTaskRunning all read this
	 * map.
	 */
	private ConcurrentHashMap runningTasks = new ConcurrentHashMap();
	/**
	 * Hand-off queues that carry Task objects from startTaskRun to the runner threads, one per
	 * task type as mapped by getQueue. Cancellation synchronizes on them while it drains and
	 * refills them.
	 */
	private LinkedQueue backupLock, restoreLock, cleanupLock, reportLock, maintenanceLock, hostLock;
	/**
	 * One consumer thread per hand-off queue. Restore and cleanup use TaskQueueThread, which is
	 * also handed the partner queue's slot counter.
	 */
	private TaskRunnerThread backupThread, restoreThread, cleanupThread, reportThread, maintenanceThread, hostThread;
	/**
	 * Scheduler thread. It is created only on local or control servers in startService, and
	 * stopService joins it.
	 */
	private Cron cronThread;
	/**
	 * Written only inside the synchronized startService and stopService. canAcceptTasks reads it
	 * to refuse new work, and stopService uses it to return at once on a repeated call.
	 */
	private boolean stopping = false;
	/**
	 * External on/off switch for new work, set through setAcceptingTasks. canAcceptTasks combines
	 * it with the stopping flag.
	 */
	private AtomicBoolean acceptingTasks = new AtomicBoolean(true);
	/**
	 * Applied to the scheduler thread only when startService creates it, so setDaemonThreads must
	 * be called before startService to have any effect.
	 */
	private boolean daemon = true;
	private static CronManager instance = null;
	/**
	 * Log texts and property keys, read by fixed index throughout the class. The table is filled
	 * once by the static block below.
	 */
	private static final String[] strings;

	static {
		// encoded literals, decoded in order into the string table
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		// strings[i] is built from encoded[i] in the same order. Static initializers run in
		// textual order, so the table is complete before the two static finals below read entries
		// 127 and 128.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/** The setting that sends host init tasks to the worker nodes too (CronPropertyConfig), and its default. */
	static final String HOST_INIT_ON_WORKER_SETTING = strings[127];
	/**
	 * Default value for the property named above. isServerOnlyTask reads the same two table
	 * entries through System.getProperty.
	 */
	static final String HOST_INIT_ON_WORKER_DEFAULT = strings[128];

	/**
	 * Reverses the rotating XOR applied to the string table.
	 */
	private static String decode(String s) {
		// Works on a copy of the characters, so the argument is left unchanged. An empty input
		// returns an empty string.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the character's position modulo 5. For example, position 7
			// gives 7 % 5 = 2, so the third case is used, and positions 0 and 5 share a key.
			switch (i % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 86;
					break;
			}
			// XOR with the same key is its own inverse, so running this method twice over a string
			// gives back the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal table entries share one String instance.
		return new String(chars).intern();
	}
	
	
	/**
	 * The type codes passed here must agree with getQueue, releaseQueueSlot and getQueueByType: 0
	 * backup, 1 restore, 2 report, 3 host, 4 cleanup, 5 maintenance. No thread starts here;
	 * startService calls startThreads.
	 */
	@SuppressWarnings("deprecation")
	private CronManager() {
		// The third argument is the slot capacity. Backup gets 20, restore and cleanup 4 each,
		// report and maintenance 2 each, and host 3.
		backupQueue = createQueue(0, strings[17], 20);
		restoreQueue = createQueue(1, strings[18], 4);
		cleanupQueue = createQueue(4, strings[20], 4);
		reportQueue = createQueue(2, strings[15], 2);
		maintenanceQueue = createQueue(5, strings[16], 2);
		hostQueue = createQueue(3, strings[19], 3);

		

		// The hand-off queues are separate from the TaskQueue counters. The runner thread for a
		// type is given both its lock queue and its TaskQueue.
		backupLock = new LinkedQueue();
		restoreLock = new LinkedQueue();
		cleanupLock = new LinkedQueue();
		reportLock = new LinkedQueue();
		maintenanceLock = new LinkedQueue();
		hostLock = new LinkedQueue();
		
	
	}

	/**
	 * Single construction point for the six slot counters. It always builds a TaskQueueImpl.
	 */
	private TaskQueue createQueue(int taskType, String taskName,
			int taskCapacity) {
		return new TaskQueueImpl(taskType, taskName, taskCapacity);
	}
	
	
	/**
	 * Each block creates a thread only when none exists yet or the previous one has died. A second
	 * call after stopService therefore replaces finished threads and leaves live ones running.
	 * Threads receive the static instance, which is already set because the constructor is
	 * reachable only through getInstance.
	 */
	private synchronized void startThreads() {
		
		// A thread that has already finished cannot be restarted, so a fresh TaskRunnerThread
		// replaces it.
		if ((backupThread == null) || !backupThread.isAlive()) {
			backupThread = new TaskRunnerThread(CronManager.instance, backupLock, backupQueue); 
			backupThread.setName(strings[73]);
			backupThread.start();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[77]);
			}
		}
		
		if ((restoreThread == null) || !restoreThread.isAlive()) {
			// The restore thread is given the cleanup counter, and the cleanup thread the restore
			// counter, both with the same name entry and limit 4. getQueueLoad passes these same
			// values to hasQueueCapacity.
			restoreThread = new TaskQueueThread(CronManager.instance, restoreLock, restoreQueue, cleanupQueue, strings[18], 4);
			restoreThread.setName(strings[70]);
			restoreThread.start();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[75]);
			}
		}
		
		if ((cleanupThread == null) || !cleanupThread.isAlive()) {
			// Mirror of the restore thread: its own lock queue and counter first, then the partner
			// restore counter.
			cleanupThread = new TaskQueueThread(CronManager.instance, cleanupLock, cleanupQueue, restoreQueue, strings[18], 4);
			cleanupThread.setName(strings[71]);
			cleanupThread.start();

			if(logger.isDebugEnabled()) {
				logger.debug(strings[78]);
			}
		}
		
		if ((reportThread == null) || !reportThread.isAlive()) {
			reportThread = new TaskRunnerThread(CronManager.instance, reportLock, reportQueue); 
			reportThread.setName(strings[74]);
			reportThread.start();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[81]);
			}
		}
		
		if ((maintenanceThread == null) || !maintenanceThread.isAlive()) {
			maintenanceThread = new TaskRunnerThread(CronManager.instance, maintenanceLock, maintenanceQueue); 
			maintenanceThread.setName(strings[80]);
			maintenanceThread.start();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[72]);
			}
		}
		
		if ((hostThread == null) || !hostThread.isAlive()) {
			hostThread = new TaskRunnerThread(CronManager.instance, hostLock, hostQueue); 
			hostThread.setName(strings[76]);
			hostThread.start();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[79]);
			}
		}
		
	}

	/**
	 * Lazy creation under the class lock, so concurrent first calls still produce one instance.
	 */
	public synchronized static CronManager getInstance() {
		if (instance == null) {
			instance = new CronManager();
		}
		return instance;
	}
	
	/**
	 * Returns every run stored in the QUEUED state. The store signals "none" with
	 * OMNotFoundException, which becomes an empty Records so startService can addAll without null
	 * checks. Any other OMException reaches the caller.
	 */
	private Records fetchQueuedRuns() throws OMException {
		try {
			// Page bounds 0 to Integer.MAX_VALUE fetch every match in one call.
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.doGetAllByRunState( BaseTaskRun.STATE_QUEUED,0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[50]);
			}
		}
		// Reached only after OMNotFoundException; the successful path returns inside the try.
		return new Records();		
	}
	
	/**
	 * Re-dispatches runs that were still queued when the server last stopped. Each run gets two
	 * warning entries in its log and is handed to runTask, which chooses local or worker dispatch
	 * and skips the duplicate check. The dispatch methods record most failures themselves and
	 * return -1, so the catch below only sees exceptions that escape them.
	 */
	private void resumeTaskRuns(Collection runs) throws OMException {
		for ( Object obj : runs) {
			TaskRun run = (TaskRun) obj;

			// Runs without a host, such as system tasks, get a log line without host name and ID.
			if(run.getHost() == null) {
				logger.warn(strings[2]+
							run.getTask().getTaskType() + 
							strings[14] +
							strings[6] +
							strings[0] + 
							run.getTaskRunID() + "");
			} else {
				logger.warn(strings[4]+
						run.getHost().getHostName() + 
						strings[10] +
						run.getHost().getHostID() +
						strings[3] +
						run.getTask().getTaskType() + 
						strings[14] +
						strings[6] +
						strings[0] + 
						run.getTaskRunID() + "");
			}
			// Both messages go to the run's own persisted log, with the current time and WARN
			// level.
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
				.appendLogMessage(
					run.getTaskRunID(),
					Level.WARN_INT,
					System.currentTimeMillis(),
					strings[7] );

			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
				.appendLogMessage(
					run.getTaskRunID(),
					Level.WARN_INT,
					System.currentTimeMillis(),
					strings[8]);
			try {
				// The run object already exists in the store, so runTask reuses it rather than
				// creating a new TaskRun.
				runTask( run.getTask(),  run);
			} catch (Exception e) {
				if(run.getHost() == null) {
					logger.error(strings[9] +
							run.getTask().getTaskType() + 
							strings[13] +
							strings[0] + 
							run.getTaskRunID() + "");
				} else {
					logger.error(strings[12] +
							run.getHost().getHostName() + 
							strings[10] +
							run.getHost().getHostID() +
							strings[5] +
							run.getTask().getTaskType() + 
							strings[13] +
							strings[0] + 
							run.getTaskRunID() + "");
				}
	
				// Ends the run in ERROR with critical cleanup, so it is not resumed again on the
				// next start.
				failRun(run, run.getTask(), true, BaseTaskRun.STATE_ERROR,
						Level.WARN, strings[11]+
											run.getTaskRunID() + "");

			}
		}
	}


	/**
	 * Same empty-on-not-found pattern as fetchQueuedRuns. The store query is
	 * doGetAllUnfinishedByState with the ERROR state argument.
	 */
	private Records fetchAllUnfinishedRuns() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.doGetAllUnfinishedByState(BaseTaskRun.STATE_ERROR,0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[58]);
			}
		}
		return new Records();
	}
	
	/**
	 * Same pattern, querying doGetAllUnfinishedByState with the CANCELLED state argument.
	 */
	private Records fetchUnfinishedPausedRuns() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.doGetAllUnfinishedByState( BaseTaskRun.STATE_CANCELLED,0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[145]);
			}
		}
		return new Records();		
	}
	
	/**
	 * Runs the store still shows as STARTED. After a restart no local thread owns them, so
	 * startService sends them to abortRuns.
	 */
	private Records fetchRunningRuns() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.doGetAllByRunState( BaseTaskRun.STATE_STARTED,0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[26]);
			}
		}
		return new Records();
	}

	/**
	 * Runs left in INTERRUPTED, the state killTask writes before it signals a task.
	 */
	private Records fetchKillingRuns() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.doGetAllByRunState( BaseTaskRun.STATE_INTERRUPTED,0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[150]);
			}
		}
		return new Records();
	}

	/**
	 * Re-dispatches each leftover run with setRunCleanup(true), so the task performs its cleanup
	 * instead of its normal work. If dispatch throws, the run is only set to ERROR and saved.
	 * Unlike failRun, that path does no critical cleanup and sets no end time or progress.
	 */
	private void abortRuns(Collection runs) throws OMException {
		for (Object obj : runs) {
			TaskRun run = (TaskRun) obj;
			if (run.getHost() == null) {
				logger.warn(strings[89] +
						run.getTask().getTaskType()+
						strings[82] +
						strings[88] +
						strings[0] +
						run.getTaskRunID() + "");
			} else {
				logger.warn(strings[4] +
							run.getHost().getHostName() +
							strings[10] +
							run.getHost().getHostID() +
							strings[83] +
							run.getTask().getTaskType() +
							strings[82] +
							strings[88] +
							strings[0] +
							run.getTaskRunID() + "");
			}
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.appendLogMessage(run.getTaskRunID(),
							Level.WARN_INT,System.currentTimeMillis(),
							strings[85] );
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.appendLogMessage(run.getTaskRunID(),Level.WARN_INT,System.currentTimeMillis(),strings[90]);
			Task task = run.getTask();
			// The flag travels with the Task through runTask, and dispatchToWorker also passes
			// task.isRunCleanup() on to the worker node.
			task.setRunCleanup(true);
			try {
				/*
				 * The task is re-run with the cleanup flag set, so it cleans
				 * up instead of doing its work.
				 */
				runTask(task, run);
			} catch (Exception e) {
				if (run.getHost()== null) {
					logger.error(strings[87] +
							run.getTask().getTaskType() + 
							strings[13] +
							strings[0] +
							run.getTaskRunID() + "");
				} else {
					logger.error(strings[84] +
							 run.getHost().getHostName() +
							strings[10] +
							run.getHost().getHostID() + 
							strings[5] +
							run.getTask().getTaskType() +
							strings[13] +
							strings[0] + 
							run.getTaskRunID() + "");
				}
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
						.appendLogMessage(run.getTaskRunID(),Level.WARN_INT,System.currentTimeMillis(),strings[86]);
				// The state is saved directly, so a failed cleanup shows ERROR rather than one of
				// the states startService collects for abort.
				run.setRunState( BaseTaskRun.STATE_ERROR);
				run.save();

			}
		}
	}
	
	/**
	 * retList is a checklist of the system task classes that must exist. A stored system task
	 * whose task class equals a listed class removes that class and is started if enabled. Classes
	 * left in the list at the end are logged as errors. Because remove compares Class objects by
	 * equality, subclasses do not match.
	 */
	private void startScheduledTasks() {
		// Only exact class matches count. A second stored task of an already removed class finds
		// nothing to remove and is skipped, so at most one scheduled task per listed class is
		// considered.
		ArrayList<Class> retList = new ArrayList<Class>();
		retList.add( SystemQuotaCheckTask.class);
		retList.add( LogCleanupTask.class);
		try {
		Records scheduledTasks = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByFlags( BaseScheduledTask.SYSTEM_TASK, 0, Integer.MAX_VALUE);
			for( Object obj : scheduledTasks) {
				// Stops reading the stored tasks once every expected class has been found.
				if( retList.isEmpty()) {
					break;
				}
				ScheduledTask scheduledTask = (ScheduledTask) obj;
				try {
					// The boolean result of remove doubles as the "first match for this class"
					// test.
					boolean wasScheduled = retList.remove( scheduledTask.getTask().getClass());
					if(wasScheduled) {
						// the task is only started if it is enabled
						if( scheduledTask.isEnabled()) {
							runScheduledTask(scheduledTask);
							logger.info( strings[30] + scheduledTask.getScheduledTaskName());
						} else {
							logger.info( scheduledTask.getScheduledTaskName()+ strings[27] );
						}
					}
				} catch (OMException e) {
					logger.error( strings[31] + scheduledTask.getScheduledTaskName()+ "", e);
				}				
			}
			
		} catch( OMException e) {
			logger.error( strings[29], e);
		} catch( OMNotFoundException e) {
			logger.error( strings[29], e);
		} catch(CronException e) {
			logger.error( strings[29], e);
		}
		// After a failed lookup the list is still full, so every expected class is reported as
		// missing.
		for (Class c : retList) {
			logger.error( strings[28] + c);
		}
	}
	/**
	 * Order matters. Clearing stopping and resetting the global signal come first, then the runner
	 * threads start so that resumed runs have consumers. Leftover runs are then aborted or
	 * resumed, and only after that are the scheduler thread and scheduled system tasks started.
	 * Worker servers stop after starting threads; only local and control servers recover runs and
	 * schedule.
	 */
	public synchronized void startService() throws Exception {
		// Cleared first because canAcceptTasks would otherwise refuse the runs resumed below after
		// an earlier stopService.
		stopping = false;
		if ( BUServer.isLocalServer() || BUServer.isControlServer() || BUServer.isWorkerServer()) {
			// shutdownTasks sets a kill on this global signal, and the reset keeps that kill from
			// reaching tasks of the new start.
			TaskSignal.getGlobalTaskSignal().reset();
			instance.startThreads();
		}

		// Only the control server contacts the worker nodes it finds in the store.
		if ( BUServer.isControlServer()) {
			// if there exists worker nodes then process those worker nodes.
			startWorkerClusterNodes();		
		}
		if ( BUServer.isLocalServer() || BUServer.isControlServer()) {
			/*
			 * Runs left unfinished by the previous start are aborted, runs
			 * that were only queued are resumed.
			 */
			Records runs = new Records();
			Records taskRuns = new Records();
			// Started, interrupted, cancelled-unfinished and error-unfinished runs are merged into
			// one list, and each of them is re-run for cleanup.
			runs.addAll(fetchRunningRuns());
			runs.addAll(fetchKillingRuns());
			runs.addAll(fetchUnfinishedPausedRuns());
			runs.addAll(fetchAllUnfinishedRuns());
			// Only runs still in QUEUED are resumed normally.
			taskRuns.addAll(fetchQueuedRuns());
			
			if(logger.isDebugEnabled()) {
				if(!runs.isEmpty()) {
					logger.debug(strings[166]);
				} else {
					logger.debug(strings[162]);
				}
			}
			
			// Aborts run before resumes, so cleanup of half-done work is queued ahead of pending
			// runs on the same queues.
			abortRuns(runs);
			if(logger.isDebugEnabled()) {
				if(!taskRuns.isEmpty()) {
					logger.debug(strings[161]);
				} else {
					logger.debug(strings[164]);
				}
			}
			
			// Resumed runs pass through runTask with the duplicate check skipped.
			resumeTaskRuns(taskRuns);
			if(logger.isDebugEnabled()) {
				logger.debug(strings[163]);
			}
			// A new scheduler thread is created on every start; any previous one was shut down and
			// joined by stopService.
			cronThread = new Cron(this, 2);
			cronThread.setName(strings[160]);
			cronThread.setDaemon(daemon);
			cronThread.start();
			if(logger.isDebugEnabled()) {
				logger.debug(strings[165]);
			}

			// Runs last, after the scheduler thread exists.
			startScheduledTasks();
		}
	}

	/**
	 * Threads that were never created or have already ended are skipped. The request is a signal
	 * only, and nothing here waits for the thread.
	 */
	private void stopThread(TaskRunnerThread th) {
		if (th != null && th.isAlive()) {
			th.requestStop();
		}
	}
	
	/**
	 * stop/signal threads to stop
	 */
	private void stopThreads() {
		// Runner threads are signalled first so they take no new work, then Cron.releaseAll runs,
		// and the scheduler thread is shut down last.
		stopThread(backupThread);
		stopThread(restoreThread);
		stopThread(cleanupThread);
		stopThread(reportThread);
		stopThread(maintenanceThread);
		stopThread(hostThread);
		Cron.releaseAll();
		stopCronThread();
	}

	/**
	 * Walks a snapshot of the registered tasks from the end. It logs each task that is still alive
	 * and, where the task's signal is not set, logs a second line. It returns whether any task was
	 * alive.
	 */
	private boolean reportAliveTasks() {
		boolean anyAlive = false;

		Task aliveTasks[] = null;

		TaskSignal signal = null;

		aliveTasks = getRunningTasks();
		// Null entries are skipped, because the snapshot array is sized before it is filled.
		for (int i = aliveTasks.length - 1; i >= 0; i--) {
			Task task = aliveTasks[i];
			if (task != null) {
				if (task.isAlive()) {
					anyAlive = true;

					signal = task.getSignal();

					logger.error(strings[125]
							+ task.getTaskName() + strings[122]
							+ task.getTaskRunID() + strings[126]);
					if (signal != null && !signal.isSignalSet()) {
						logger.error(strings[123]
								+ task.getTaskName() + strings[122]
								+ task.getTaskRunID() + strings[124]);
					}
				}

			}

		}
		
		return anyAlive;
	}

	/**
	 * Returns whether any registered task is still alive. With doKill true it also re-sends the
	 * kill to each such task.
	 */
	private boolean killAliveTasks(boolean doKill) {
		boolean anyAlive = false;
		Task aliveTasks[] = null;
		aliveTasks = getRunningTasks();
		for (int i = aliveTasks.length - 1; i >= 0; i--) {
			Task task = aliveTasks[i];
			if (task == null) {
				logger.error(strings[129]);
			} else {
				if (task.isAlive()) {
					anyAlive = true;
					// With doKill false this method only reports, which lets a caller poll without
					// signalling.
					if (doKill) {
						killTask(task);
					}
				}
			}
		}
		return anyAlive;
	}

	/**
	 * Marks the run INTERRUPTED in the store before setting the kill on the task's own signal. A
	 * task without a signal cannot be stopped this way, so it is logged and left alone.
	 */
	private void killTask(Task task) {
		if (task == null) {
			logger.error(strings[156]);
			return;
		}
		TaskSignal signal = null;
		signal = task.getSignal();
		// Returns before touching the run state, so the store keeps the run's current state.
		if(signal == null) {
			logger.error(strings[151]
					+ task.getTaskName()
					+ strings[155] + task.getTaskRunID() + strings[153]);
			return;
		}
		// A failure to update the state is only debug-logged, and the kill is still sent below.
		try {
			/*
			 * Mark the run as killing before the task is signalled.
			 */
			task.getTaskRun().updateRunState( BaseTaskRun.STATE_INTERRUPTED);
		} catch( Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[154] +task.getTaskRunID() +strings[13]);
			}
		}
		// The kill is always set when a signal exists, whether or not the state update succeeded.
		signal.setSigKill(strings[152]);
	}

	/**
	 * Sets the global kill, kills each registered task once, then polls every 5 seconds,
	 * re-killing survivors, until none is alive or the grace period is used up. For example, 12000
	 * ms gives timer values 12000, 7000 and 2000, so three sleeps and up to 15 s. A grace of 0 or
	 * less skips polling.
	 */
	private void shutdownTasks(int waitMSGracePeriod) throws InterruptedException {
		Task aliveTasks[] = null;
		int graceTimer = waitMSGracePeriod;


		// The global signal reaches tasks that check it even if they are missing from
		// runningTasks.
		TaskSignal.getGlobalTaskSignal()
				.setSigKill(strings[152]);
		aliveTasks = getRunningTasks();
		for (int i = aliveTasks.length - 1; i >= 0; i--) {
			killTask(aliveTasks[i]);

		}
		// The timer falls by the full 5000 ms each round, so the last sleep can run past the
		// requested grace.
		while (graceTimer > 0) {
			if (killAliveTasks(true)) {
				Thread.sleep(5000);
				graceTimer = graceTimer - 5000;
			} else {
				break;
			}
		}

		// Logs whatever survived the grace period; the result is not used.
		reportAliveTasks();
	}

	/**
	 * Starts one ClusterNodeWorker thread per worker node listed in the store and returns without
	 * waiting for them. OMNotFoundException means there are no worker nodes and is ignored.
	 */
	public void startWorkerClusterNodes() {
		Vector liveClusterNodes = new Vector();
		/*
		 * Spawn a thread for each node so that the system does not wait on any
		 * one node.
		 */
		try {
			Records clusterNodes =PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(
							ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
			// The threads are started one after another, so a slow node does not hold up the
			// others.
			for (Object obj : clusterNodes) {
				ClusterNode node = (ClusterNode) obj;
				Thread nodeCall = ClusterNodeWorker.createWorker(node,
						liveClusterNodes);
				liveClusterNodes.add(nodeCall);
				nodeCall.start();
			}
		} catch (OMException e) {
			logger.error(strings[32]+
					ServerType.WORKER_SERVER + strings[33], e);
		} catch (OMNotFoundException e) {
		}
	}
	
	/**
	 * Like startWorkerClusterNodes, but it blocks until liveClusterNodes is empty. This method
	 * itself never removes entries from the vector.
	 */
	public void startWorkerClusterNodesAndWait() {
		Vector liveClusterNodes = new Vector();
		
		try {
			Records clusterNodes =PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(
							ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
			for (Object obj : clusterNodes) {
				ClusterNode node = (ClusterNode) obj;
				
				/* unlike startWorkerClusterNodes() the workers are tracked so we can wait for them */
				Thread nodeCall = ClusterNodeWorker.createTrackedWorker(node,
						liveClusterNodes);
				
				liveClusterNodes.add(nodeCall);

				nodeCall.start();
			}
		} catch (OMException e) {
			logger.error(strings[32]+
					ServerType.WORKER_SERVER + strings[33], e);
		} catch (OMNotFoundException e) {
		}
		
		// The loop has no sleep or wait. It ends only when the vector shared with the tracked
		// workers becomes empty.
		while(!liveClusterNodes.isEmpty()) {
			/* Do nothing as we just waiting*/
		}
	}

	/**
	 * Stops the queues and the running tasks, giving the tasks the grace period to end.
	 */
	public synchronized void stopService(int waitMSGracePeriod) {
		// The first call sets stopping and later calls return at once. startService clears the
		// flag again.
		if(this.stopping) {
			return;
		}
		try {
			this.stopping = true;
			// Order: signal the runner threads, then kill tasks within the grace period, then on a
			// control server contact the worker nodes and wait, and finally join the scheduler
			// thread.
			if (BUServer.isLocalServer() || BUServer.isControlServer() || BUServer.isWorkerServer()) {
				stopThreads();
				shutdownTasks(waitMSGracePeriod);
			}
			// Blocks until the tracked worker threads have emptied their vector.
			if(BUServer.isControlServer()) {
				startWorkerClusterNodesAndWait();
			}
			// Joins the scheduler thread that stopCronThread, called from stopThreads, has already
			// asked to shut down. A worker server never creates it.
			if( BUServer.isLocalServer() || BUServer.isControlServer()) {
				if (cronThread != null) {
					cronThread.join();
				}
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * 45000 ms gives nine 5-second polls in shutdownTasks.
	 */
	public void stopWithDefaultTimeout() {
		this.stopService(45000);
	}


	/**
	 * Takes effect for the scheduler thread only when startService next creates it.
	 */
	public void setDaemonThreads(boolean daemon) {
		this.daemon = daemon;
	}

	/**
	 * Safe before startService: with no scheduler thread it does nothing.
	 */
	public void stopCronThread() {
		if( this.cronThread != null) {
			this.cronThread.shutdown();
		}
	}

	/** Wakes the scheduler thread so that it reloads the schedules. */
	public void wakeUpCronThread() {
		// Does nothing when no scheduler thread has been created.
		if( this.cronThread != null) {
			this.cronThread.wakeUp();
		}
	}

	
	/**
	 * Builds a QUEUED run and saves it, recording this node's ID when running as a worker. The
	 * host is refreshed first so the enabled and deleted checks see current data. A run for a
	 * rejected host is still saved, then cancelled, cleaned up, ended, logged and saved again. The
	 * exception makes submitTaskForHost return -1.
	 */
	private TaskRun createTaskRun(Host host, Task task, ScheduledTask scheduledTask, String initatedByMessage) throws Exception {
		TaskRun run = null;
		run = new TaskRun(host, task, task.getTaskDescription(),
				 BaseTaskRun.STATE_QUEUED, strings[57],
				scheduledTask);
		run.setRunBy(initatedByMessage);
		// On a worker server the run records this node's ID from ClusterProperties.
		if( BUServer.isWorkerServer() ) {
			ClusterProperties prop = ClusterProperties.getInstance();
			run.setClusterNodeID( prop.getNodeID());
		}
		if (host != null) {
			// Refreshing before the check avoids acting on stale enabled or deleted flags.
			host.refresh();
			// && binds tighter than ||. A deleted host is always rejected, while a disabled host
			// is rejected unless the task can run for disabled hosts.
			if (!host.isEnabled() && !task.canRunForDisabledHost() || host.isDeleted()) {
				if(logger.isDebugEnabled()) {
					logger.debug(strings[148] + host.getHostName() + 
							strings[64] +
							host.getHostID() +
							strings[147] +
							strings[0] +
							run.getTaskRunID() + "");
				}
				// The first save stores the run, so the cancellation below updates an existing
				// record.
				run.save();
				run.setRunState( BaseTaskRun.STATE_CANCELLED);
				task.doCriticalCleanup();
				run.setTimeEnded();
				run.setProgress(BaseTaskRun.PROGRESS_FINISHED);
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage( run.getTaskRunID(), Level.ERROR_INT, System.currentTimeMillis(), strings[149]);
				run.save();
				// The exception, not a return value, tells submitTaskForHost that no dispatch
				// should follow.
				throw new Exception( strings[146]+ run.getTaskRunID()+"");				
			}
		}
		run.save();
		return run;
	}
	
	/**
	 * Used for runs that already exist in the store (resume, abort, node recovery). It attaches
	 * the run to the task and routes it with the duplicate check skipped.
	 */
	private void runTask(Task task, TaskRun run) throws Exception {

		Host host = run.getHost();


		// Must come before dispatch, because every dispatch path reads the run through
		// task.getTaskRun().
		task.setTaskRun( run);
		// The routing rule is the same as in submitTaskForHost.
		if(!requiresWorkerNode(task, host)) {
			dispatchTask(run, host, task, run.getScheduledTask(), true);
		} else {
			dispatchToWorker(run, host, task,  run.getScheduledTask(), true);
		}
	}
	
	
	/**
	 * True only on a control server, for tasks that are not server-only and either have a host or
	 * are a DeleteHostTask, which dispatchToWorker gives its own host lookup. For example, a
	 * report task with no host on a control server runs locally.
	 */
	private boolean requiresWorkerNode(Task task, Host host) {
		return BUServer.isControlServer() && !isServerOnlyTask(task) && (host != null|| DeleteHostTask.class.isAssignableFrom(task.getClass()));
	}

	/**
	 * && binds tighter than ||, so the property test applies only to HostInitTask. Host email
	 * reports and host log cleanup always stay on this server, and HostInitTask stays only when
	 * the property parses as false. The property is read on every call, with the default taken
	 * from the table.
	 */
	private boolean isServerOnlyTask(Task task) {
		return SendEmailReportForHostTask.class.isAssignableFrom(task.getClass()) || 
			HostLogCleanupTask.class.isAssignableFrom(task.getClass()) ||
			HostInitTask.class.isAssignableFrom(task.getClass()) && !Boolean.parseBoolean( System.getProperty( strings[127], strings[128]));
	}
	/**
	 * Pass on task to execute in its respective queue thread.
	 */

	private long startTaskRun(Host host, Task task, LinkedQueue queue) throws Exception {
		// The host parameter is not read; the run comes from the task. Off worker servers the
		// run's cluster node is cleared, because it executes here.
		if(logger.isDebugEnabled()) {
			logger.debug(strings[171]+ task.getTaskName() +  strings[0]+ task.getTaskRun().getTaskRunID() + "");
		}
	
		TaskRun taskRun = task.getTaskRun();
		// A failure to clear the node is logged as fatal, but queuing continues.
		if( !BUServer.isWorkerServer()) {
			try {
				taskRun.updateClusterNode(null);
			} catch( OMException e) {
				logger.fatal( strings[172]+taskRun.getTaskRunID() + strings[13],e);
			} catch(OMNotFoundException e) {
				logger.fatal( strings[172]+taskRun.getTaskRunID() + strings[13],e);
			}
		}
		// Progress and state are reset, so a run being resumed or re-run for cleanup shows as
		// freshly queued.
		taskRun.updateProgress( BaseTaskRun.NO_PROGRESS_REPORTED);
		taskRun.updateRunState( BaseTaskRun.STATE_QUEUED);
		// Marks the task primary, so unregisterTask later releases its host lock and queue slot.
		task.setSeconaryTask(false);
		if(logger.isDebugEnabled()) {
			logger.debug(strings[173]+ task.getTaskName() + strings[0] + taskRun.getTaskRunID() +"");
		}
		// Holding the queue's monitor keeps the put from interleaving with findQueuedTask's drain
		// and refill, which cancelTaskById runs under the same monitor.
		synchronized (queue) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[170]+ task.getTaskName() +  strings[0]+ taskRun.getTaskRunID() + "");
			}
			queue.put( task);
		}
		if(logger.isDebugEnabled()) {
			logger.debug(strings[174]+ task.getTaskName() + strings[0] + taskRun.getTaskRunID() +"");
		}
		// The ID is returned once the task is on the hand-off queue, before any thread has started
		// it.
		return taskRun.getTaskRunID();
	}

	/**
	 * Queues the task on this server without looking for duplicates.
	 * 
	 * @param task
	 * @return submit state code
	 */

	protected int submitLocal(Task task) {

		// Takes the host lock when the task needs one. The result codes are those of queueTask2.
		return queueTask2(task, false);
	}

	/**
	 * Starts the task immediately through queueTask2, bypassing the hand-off queue. Only when it
	 * started (code 0) is the matching TaskQueue woken.
	 */
	public boolean runTaskNow(Task task) throws CronException {
		int submitState;
		submitState = queueTask2(task, false);
		// 0 is queueTask2's started code. Any other code returns false without waking the queue.
		if(submitState == 0) {
			this.getQueueByType(task.getTaskType()).wakeUp();
		}
		return submitState == 0;

	}

	/**
	 * Runs the task as a secondary task for the given cluster node and waits
	 * for it to end. The host lock is not taken.
	 */
	public TaskRun runSecondaryTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, UUID clusterNodeID)
			throws InterruptedException, OMException {
		// The run is saved with the requesting node's ID before the task starts, so it exists in
		// the store.
		TaskRun run = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, strings[57], scheduledTask);
		run.setRunBy(runBy);
		run.setClusterNodeID(clusterNodeID);
		run.save();
		// Secondary tasks keep their host lock and queue slot, because unregisterTask skips both
		// for them.
		task.setSeconaryTask(true);
		task.setTaskRun(run);
		// skipLock is true, so the host lock held by the primary run is not requested again.
		queueTask2(task, true);
		// Blocks the caller until the task's thread ends.
		task.join();
		return run;
	}

	/**
	 * Registers the task as running and starts it.
	 * 
	 * @param skipLock if true, we do not acquire the lock
	 * @return submit state code
	 */
	private int queueTask2(Task task, boolean skipLock) {
		// Result codes: 0 started, 1 ended because the licence is invalid, 2 host lock held by
		// another run, 3 not accepting tasks, 4 lock lookup failed. Code 3 is decided before
		// anything is touched.
		if(!canAcceptTasks()) {
			return 3;
		}
		Host host = null;
		LicenseChecker checker = LicenseChecker.getInstance();
		boolean success = false;
		TaskRun taskRun = task.getTaskRun();
		
		// An invalid licence only stops the tasks selected by isDeleteOrEmailTask; every other
		// task continues below.
		if(!checker.isValid()) {
			// The run is written as ended with state -1 and progress 100, so it does not stay
			// queued in the store.
			if(isDeleteOrEmailTask(task)) {
				try {
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
								task.getTaskRun().getTaskRunID(),
								50000,
								System.currentTimeMillis(),
								strings[61]);
				taskRun.setRunState(-1);
				taskRun.setTimeEnded();
				taskRun.setProgress(100);
				taskRun.save();
				} catch( ServerException e) {
					logger.error( strings[60]+taskRun.getTaskRunID() + "", e);
				}
				// The finally block is not yet in effect here, so no unregister runs for this
				// path.
				return 1;
			}
		}
		
		try {
			// With skipLock set, or when the task needs no lock, registration follows directly.
			if (!skipLock && task.needsTaskLock()) {
				try {
					// The host is re-read by ID, and the lock is keyed by host ID and run ID, so
					// unregisterTask and recoverNodeRuns can remove that exact lock.
					host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK( task.getTaskRun().getHost().getHostID());
					boolean gainedLock = HostLockManagerClientFactory.getHostLockManagerClient().addLock( host.getHostID(), taskRun.getTaskRunID());
					if (!gainedLock) {
						if(logger.isDebugEnabled()) {
							logger.debug(strings[65]  + host.getHostName() + strings[64] + host.getHostID() + 
									strings[62] +strings[0] + 
									taskRun.getTaskRunID()+"" );
						}
						// Returning here runs the finally block. The task is not yet registered,
						// so unregisterTask finds nothing and no lock or slot is released.
						return 2;
					} 
				} catch (Exception e) {
					if( host != null) {
						logger.error(strings[68] + host.getHostName() + 
								strings[64]  +
								host.getHostID() +
								strings[67] +
								strings[0] +
								taskRun.getTaskRunID()+"", e);
					} else {
						logger.error(strings[66] +
								taskRun.getHostID()+
								strings[67] +
								strings[0] +
								taskRun.getTaskRunID()+"", e);
					}

					// Covers any failure of the lookup or lock call, including a run without a
					// host.
					return 4;

				}
			}
			
			// Registered before start, so the task can find itself and be cancelled as soon as it
			// runs.
			runningTasks.put(new Long(taskRun.getTaskRunID()), task);
			if(logger.isDebugEnabled()) {
				logger.debug( strings[69]+task.getTaskRunID());
			}
			if(logger.isDebugEnabled()) {
				logger.debug(strings[59]
						+ task.getTaskName() + strings[63]
						+ Calendar.getInstance().getTime() + ""
						+ strings[0]
						+ taskRun.getTaskRunID() + "");
			}
			// If start throws, success stays false and the finally block removes the entry. For a
			// primary task that also removes the lock and frees a slot.
			task.start();
			success = true;
			return 0;
			
		} finally {
			/*
			 * Remove the task from the running tasks again if it was not
			 * started.
			 */
			if( !success) {
				// unregisterTask also releases the host lock and queue slot for primary tasks, so
				// a failed start gives back what the registration took.
				unregisterTask( taskRun.getTaskRunID());
			}
		}

	}
	
	/**
	 * Return true for all tasks that are neither delete tasks nor email report tasks
	 * @param task
	 * @return true for all tasks that are neither delete nor email report tasks
	 */
	private boolean isDeleteOrEmailTask(Task task) {
		// Returns true for tasks that are neither a DeleteTask nor a SendEmailReportTask.
		// queueTask2 uses it on the invalid-licence path.
		return !DeleteTask.class.isAssignableFrom(task.getClass()) && !SendEmailReportTask.class.isAssignableFrom( task.getClass());
	}
	
	/**
	 * The task name only appears in the error message for an unknown type.
	 */
	private LinkedQueue getQueueFor( Task task) throws CronException {
		return getQueue(task.getTaskType(), task.getTaskName());
	}
	
	/**
	 * Maps a type code to its hand-off queue: 0 backup, 1 restore, 2 report, 3 host, 4 cleanup, 5
	 * maintenance. Any other code is logged as fatal and throws CronException.
	 */
	private LinkedQueue getQueue(int taskType, String queueName) throws CronException {
		if (taskType == 0) {
			return backupLock;
		} else if (taskType == 1) {
			return restoreLock;
		} else if (taskType == 2) {
			return reportLock;
		} else if (taskType == 5) {
			return maintenanceLock;
		} else if (taskType == 3) {
			return hostLock;
		} else if (taskType == 4 ) {
			return cleanupLock;
		} else {
			// The message carries both the type code and the queue name so a bad type can be
			// traced.
			String failString = strings[158] + taskType
			+ strings[159] + queueName
			+ strings[13];
			logger.fatal(failString);
			throw new CronException(failString);
		}

	}

	/**
	 * Skips the task run if the scheduled task already runs on this server
	 * or has another running task run.
	 * 
	 * @param task
	 * @return true is duplicate task, false otherwise
	 * @throws OMException 
	 */
	public boolean skipIfDuplicate(Host host, Task task, ScheduledTask taskSchedule) throws OMException {
		// The local check runs first, and || skips the store query when it already found a
		// duplicate.
		TaskRun taskRun = task.getTaskRun();
		// A duplicate ends the run CANCELLED without critical cleanup, and the caller returns -1.
		if ( isDuplicateLocal(host, task, taskSchedule) || hasOtherRunningTask(host, task, taskSchedule)) {
			failRun( taskRun, task, false, BaseTaskRun.STATE_CANCELLED, Level.WARN, strings[35]);
			return true;
		}
		return false;
	}

	private boolean hasOtherRunningTask(Host host, Task task, ScheduledTask taskSchedule) throws OMException {
		boolean hasRunningTaskRun = false;
		TaskRun taskRun = task.getTaskRun();
		try {
			// Only whether the call throws matters. A normal return means at least one other run
			// of this schedule exists in the queried state, and the page size of 2 keeps the fetch
			// small.
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByTaskAndRunStateNotSameTaskRun(
					taskSchedule, BaseTaskRun.STATE_QUEUED, taskRun, 0, 2);
			// The returned records are discarded, because the flag is all that is needed.
			hasRunningTaskRun = true;
		} catch (OMNotFoundException e) {
			hasRunningTaskRun = false;
		}
		
		if( hasRunningTaskRun) {
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(taskRun.getTaskRunID(), Level.WARN_INT, System.currentTimeMillis(), strings[49]);			
		}
		
		return hasRunningTaskRun;
	}
	
	/**
	 * Public entry for the duplicate test against tasks registered on this server.
	 */
	@SuppressWarnings("unchecked")
	public boolean isDuplicateLocal( Host host, Task task, ScheduledTask taskSchedule) throws OMException {
		return isDuplicateOnThisServer( host, task, taskSchedule);
	}

	/**
	 * Compares the schedule ID of every registered task with taskSchedule, so taskSchedule must
	 * not be null. In dispatchTask the task being checked is not registered yet, because only
	 * queueTask2 adds entries, so it cannot match itself.
	 */
	@SuppressWarnings("unchecked")
	private boolean isDuplicateOnThisServer( Host host, Task task, ScheduledTask taskSchedule) throws OMException {
		TaskRun taskRun = task.getTaskRun();
		Task localTasks[] = null;
		boolean isDuplicate = false;
		localTasks = getRunningTasks();
		// Tasks without a scheduled task are skipped. The first match writes a warning to the new
		// run's log and stops the scan.
		for (int i = 0; i < localTasks.length; i++) {
			if ( localTasks[i].getTaskRun().getScheduledTask() != null 
					&& localTasks[i].getTaskRun().getScheduledTask().getScheduledTaskID().equals( taskSchedule.getScheduledTaskID())) {
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(taskRun.getTaskRunID(), Level.WARN_INT, System.currentTimeMillis(), strings[157]);
				isDuplicate = true;
				break;
			}
		}

		return isDuplicate;
	}
	
	/**
	 * Asks each worker node known to ClusterMonitor whether the run is a duplicate, stopping at
	 * the first yes. An OMException aborts the whole check, while any other ServerException is
	 * logged and that node counts as not duplicate.
	 */
	private boolean isDuplicateOnWorkers( Host host, Task task, ScheduledTask scheduledTask) throws OMException {
		TaskRun taskRun = task.getTaskRun();
		boolean isDuplicate = false;
		Collection workers = ClusterMonitor.getInstance().getNodes( ServerType.WORKER_SERVER);
		Iterator iter = workers.iterator();
		// The !isDuplicate test ends the loop right after the first positive answer.
		while( iter.hasNext() && !isDuplicate) {
			ClusterNode node = (ClusterNode) iter.next();
			try {
				isDuplicate = node.getWorkerServerClient().isDuplicateTask(taskRun, task, scheduledTask);
				if( logger.isDebugEnabled() ) {
					logger.debug(strings[52] +
							node.getFullName() + strings[54] + isDuplicate);
				}
			} catch(OMException e) {
				// Caught separately so it reaches the caller instead of being logged by the
				// ServerException branch.
				throw e;
			} catch (ServerException e) {
				String errMsgExt = e.getMessage();
				if( errMsgExt == null) {
					errMsgExt = "";
				}
				// A null message is replaced with an empty text before it is appended.
				logger.error( strings[53] + node.getFullName() + strings[51] +  errMsgExt);
			}
			
		}
		
		return isDuplicate;
	}

	/**
	 * failRunWithCause with no Throwable.
	 */
	void failRun(TaskRun taskRun, Task task, boolean criticalCleanup, int newRunState, Level level, String message) {
		 failRunWithCause(taskRun, task, criticalCleanup, newRunState, level, message, null);
	}

	/**
	 * Moves the run to its final state so it no longer shows as queued. State and status message
	 * are set in memory first; if appending to the run log throws OMException, the critical
	 * cleanup, end time and save are all skipped and only an error is logged.
	 */
	private void failRunWithCause(TaskRun taskRun, Task task, boolean criticalCleanup, int newRunState, Level level, String message,
			Throwable e) {
		/*
		 * Move the run to its final state so that it does not stay queued.
		 */
		logger.error(message + strings[0] + taskRun.getTaskRunID() + "", e);
		// The status message is derived from the state just set, so the two always match.
		taskRun.setRunState(newRunState);
		taskRun.setStatusMessage(taskRun.getRunStateString());
		try {
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage( taskRun.getTaskRunID(), level.toInt(), System.currentTimeMillis(), message);
			// Only callers that pass true run the task's critical cleanup. Duplicate skips pass
			// false.
			if (criticalCleanup) {
				task.doCriticalCleanup();
			}

			// End time and finished progress together mark the run as ended.
			taskRun.setTimeEnded();
			taskRun.setProgress(BaseTaskRun.PROGRESS_FINISHED); // meaning this process has ended
			taskRun.save();
		} catch (OMException e1) {
			logger.error(strings[117]+taskRun.getTaskRunID() + "", e1);
			
		}
	}
	
	/**
	 * Dispatches on this server. It looks up the hand-off queue first, so an unknown type fails
	 * before anything else. It then checks acceptance and, for scheduled runs not told to skip,
	 * duplicates, before startTaskRun queues the task. It returns the run ID, or -1 after the run
	 * has been failed or cancelled.
	 */
	public long dispatchTask(TaskRun taskRun, Host host, Task task, ScheduledTask taskSchedule, boolean skipDuplicateCheck) {
		
		if(logger.isDebugEnabled()) {
			logger.debug(strings[134] +
						task.getTaskName() + strings[0] + taskRun.getTaskRunID() + "");
		}
		String logMsg = null;
		LinkedQueue taskQueue = null;
		
		try {
			// An unknown task type ends the run in ERROR with critical cleanup.
			taskQueue = getQueueFor(task);
		} catch (CronException e2) {
			String failString = strings[142] + task.getTaskType();
			failRun(taskRun, task, true, BaseTaskRun.STATE_ERROR,
					Level.ERROR, failString);
			return -1;
		}
		
		// no tasks are queued while stopping or not accepting tasks
		if (!canAcceptTasks()) {
			// A run refused while stopping or switched off ends CANCELLED rather than ERROR.
			logMsg = strings[135];
			failRun(taskRun, task, true, BaseTaskRun.STATE_CANCELLED, Level.ERROR, logMsg);
			return -1;
		}

		// check if duplicate.
		if (taskSchedule != null) {
			// Only scheduled runs have a schedule to compare. runTask and the resume paths pass
			// true and skip this check.
			if( !skipDuplicateCheck) {
					if(logger.isDebugEnabled()) {
						logger.debug(strings[143] + task.getTaskName()
								+ strings[0] + taskRun.getTaskRunID() + "");
					}
				
				try {
					
					if (skipIfDuplicate(host, task, taskSchedule)) {
						// the run was already marked as skipped
						 return -1;
					}
				} catch (Exception e1) {
					// Errors during the check are logged, and dispatch continues as though the run
					// were not a duplicate.
					logger.error(strings[136]+ taskRun.getTaskRunID() + "", e1);
				}
				if(logger.isDebugEnabled()) {
					logger.debug(strings[137]+
							task.getTaskName() + strings[0] + taskRun.getTaskRunID()+"" );
				}
			}
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[140] + taskRun.getTaskRunID() + "");
			}
		}
		try {
			if(logger.isDebugEnabled()) {
				logger.debug( strings[138]+ task.getTaskName() + strings[0] + taskRun.getTaskRunID()+"");
			}
			// Any exception from queuing ends the run in ERROR with critical cleanup and returns
			// -1.
			return startTaskRun(host, task, taskQueue);
		} catch (Exception e) {
			String failString = strings[139]+ task.getName() + 
					strings[141];
				logger.error(failString + strings[0] + taskRun.getTaskRunID() + "", e);
			failRun(taskRun, task, true, BaseTaskRun.STATE_ERROR,
					Level.ERROR, failString);
			return -1;
		}
	
	}
	
	/**
	 * Sends a run to the worker node that owns the host's storage pool. It fails the run when not
	 * on the control server, when the host or node cannot be found, or when the node is down. A
	 * DB-only delete on a disconnected node runs locally instead. It returns the run ID only when
	 * the worker echoes it; other outcomes return -1.
	 */
	@SuppressWarnings("unchecked")
	public long dispatchToWorker(TaskRun taskRun, Host host, Task task,
			ScheduledTask taskSchedule, boolean skipDuplicateCheck) {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[99] + task.getTaskName()	+ strings[0]  + taskRun.getTaskRunID() + "");
		}
		String failString = null;
		/* Only the control server dispatches tasks to worker nodes */
		if( !BUServer.isControlServer()) {
			// Any server other than the control server ends the run in ERROR here.
			failString = strings[106] + BUServer.getServerName( ServerType.CONTROL_SERVER) + 
					strings[108] + strings[95];
			failRun( taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, failString);
			return -1;
		}
		
		/* A delete host task looks up its host by the IDs it carries, including deleted hosts */
		if( DeleteHostTask.class.isAssignableFrom( task.getClass())) {
			// The host ID is rebuilt from its two long halves. The lookup includes deleted hosts,
			// so a delete can still reach a host that is already marked deleted.
			UUID hostID = new UUID( ((DeleteHostTask) task).getHostIDMost(), ((DeleteHostTask) task).getHostIDLeast());
			try {
				// Replaces any host argument, so a DeleteHostTask always uses the host named by
				// its own IDs.
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted( hostID);
			} catch (OMException e) {
				String errmsg = strings[111] +hostID + strings[98] + strings[95];
						failRunWithCause( taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, errmsg, e);
						
				return -1;
			} catch(OMNotFoundException e) {
				String errmsg  = strings[93] + hostID + strings[105] + strings[95];
				failRunWithCause( taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, errmsg, e);
				return -1;
			}
		}
		
		
		/* Tasks without a host are not dispatched to workers */
		
		if( host != null) {
			// The target node is taken from the host's volume storage pool, not from any earlier
			// run.
			ClusterNode clusterNode = host.getVolume().getStoragePool().getClusterNode();
			
			/*DO NOT CONTINUE IF the cluster node is null for this host*/
			if( clusterNode == null) {
				failString = strings[102] + 
						host.getHostName() +
						strings[96] + 
						host.getHostID() +
						"";
				failRun(taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, failString);
				return -1;
			}
			
			// When the node is disconnected and the delete only needs the database, the task is
			// switched to DB-only and run here through dispatchTask, with the same duplicate flag.
			if(DeleteTask.class.isAssignableFrom( task.getClass()) 
					&&  ( (DeleteTask) task).supportsOnlyDeleteFromDB()
					&& clusterNode.isDisconnected()) {
				failString = clusterNode.getFullName()+strings[97]+task.getTaskName()+
				strings[100]+host.getHostName()+strings[94];
				logger.warn(failString+ strings[0] +taskRun.getTaskRunID()+"");
				try {
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
							taskRun.getTaskRunID(), 
							Level.WARN_INT, 
							System.currentTimeMillis(), 
							failString
					);
				} catch( OMException e) {
					logger.error( strings[101]+ taskRun.getTaskRunID() + "", e);
				}
				((DeleteTask) task).setOnlyDeleteFromDB(true);
				// The result of the local dispatch becomes the result of this call.
				return dispatchTask(taskRun, host, task, taskSchedule, skipDuplicateCheck);
			}
			
			// A node that is not up ends the run in ERROR, and the log names the node's status.
			if(!clusterNode.getClusterNodeStatus().isUp() ) {
				failString = clusterNode.getFullName() + 
						strings[114] +
						clusterNode.getClusterNodeStatus().getStatusAsString() + 
						strings[92]+task.getTaskName()+
						strings[100] + host.getHostName() + "";
				failRun(taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, failString);
				return -1;
			}
			String encryptionKey = null;
			// Only TaskForSet tasks carry a passphrase; other tasks send null.
			if( task instanceof TaskForSet) {
				encryptionKey = ((TaskForSet) task).getPassphrase();
			}
			
			try {
				/* record the node on the run before it is queued there */
				try {
					// The node is recorded on the run before the worker call, so a run dispatched
					// there can be found through doGetAllUnfinishedByClusterNode if the call
					// stalls.
					taskRun.updateClusterNode( clusterNode);
				}catch(OMException e) {
					logger.fatal( strings[112]+taskRun.getTaskRunID() +strings[13], e);				
				}
				catch( OMNotFoundException e) {
					logger.fatal( strings[112]+taskRun.getTaskRunID() +strings[13], e);
				}
				// Success means the worker returns this run's ID. Any other value skips this block
				// and falls through to -1 without failRun.
				if( clusterNode.getWorkerServerClient().queueTask(taskRun, host, task, taskSchedule, skipDuplicateCheck, encryptionKey, task.isRunCleanup()) == taskRun.getTaskRunID()) {
					failString = strings[109] + 
						task.getTaskName() + strings[100]+host.getHostName()+strings[91]+
							clusterNode.getFullName()+"";
					logger.info( failString+strings[0]+taskRun.getTaskRunID()+"");
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
							taskRun.getTaskRunID(), 
							Level.INFO_INT, 
							System.currentTimeMillis(), failString);
					try {
						taskRun.updateClusterNode( clusterNode);
						// After re-recording, the node's server ID must equal the run's stored
						// node ID; a mismatch is only logged as fatal.
						if( !clusterNode.getServerID().equals( taskRun.getClusterNodeID())) {
							logger.fatal( strings[103]+clusterNode.getFullName()+ strings[104]+
									taskRun.getTaskRunID()+
									strings[113]);
						}
					}catch(OMException e) {
						logger.fatal( strings[107]+
								clusterNode.getFullName()+
								strings[104]+
								taskRun.getTaskRunID() +
								strings[13], e);
					} catch( OMNotFoundException e) {
						logger.fatal( strings[107]+
								clusterNode.getFullName()+
								strings[104]+
								taskRun.getTaskRunID() +
							strings[13], e);
					}
					return taskRun.getTaskRunID();
				}
			} catch (ServerException e) {
				failString = strings[110]+
						task.getTaskName() + strings[100]+host.getHostName()+strings[91]+
						clusterNode.getFullName()+strings[51]+ExceptionMessages.describe( e);
				failRunWithCause(taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, failString, e);
				return -1;
			}
		} else {
			failString=strings[115]+
					task.getTaskName();
			failRun( taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.ERROR, failString);
			return -1;
		}
		
		// Reached when the worker returned an ID other than this run's.
		return -1;
		
	}
	
	
	/**
	 * Creates and saves the run, attaches it to the task, then routes it with requiresWorkerNode.
	 * A disabled or deleted host, or any other failure while creating the run, returns -1 with no
	 * dispatch.
	 */
	public long submitTaskForHost( Host host, Task task, ScheduledTask scheduledTask, boolean skipDuplicateCheck, String runBy) {
		TaskRun taskRun = null;
		try {
			// A host rejected by createTaskRun has already been cancelled and saved there, so only
			// the error is logged here.
			taskRun = createTaskRun( host, task, scheduledTask, runBy);
			task.setTaskRun(taskRun);
		} catch (Exception e) {
			logger.error( strings[144]+task.getName() + 
					strings[13], e);
			return -1;
		}
		// The same routing test as runTask, applied to a newly created run.
		if (requiresWorkerNode( task, host)){
			return dispatchToWorker(taskRun, host, task, scheduledTask, skipDuplicateCheck);
		}
		return dispatchTask( taskRun, host, task, scheduledTask, skipDuplicateCheck);
	}
	
	/**
	 * Unscheduled task with no host. The duplicate check is never reached because the schedule is
	 * null.
	 */
	public long submitTask( Task task, String runBy) {
		return submitTaskForHost( null, task, (ScheduledTask)null, false, runBy);
	}
	
	/**
	 * Unscheduled task for a host, routed like any other submission.
	 */
	public long submitTaskForHost( Host host, Task task, String runBy) {
		return submitTaskForHost( host, task, (ScheduledTask)null, false, runBy);
	}
	/**
	 * Submit a scheduled task to us. Others should not use this method for non
	 * scheduled tasks!
	 * 
	 * @param scheduledTask
	 * @return the task run ID, or -1 on failure
	 * @throws CronException
	 */

	public long runScheduledTask(ScheduledTask scheduledTask)
			throws CronException {
		try {
			// Uses the schedule's host and cloned task, records the schedule's last editor as
			// runBy, and keeps the duplicate check on. Only OMException from the schedule's
			// getters becomes a CronException.
			return submitTaskForHost( scheduledTask.getHost(), scheduledTask.getClonedTask(), scheduledTask, false, scheduledTask.getLastEditedBy());
		} catch (OMException e) {
			throw new CronException( strings[34], e);
		}

	}

	/**
	 * Same as runScheduledTask, but runBy is the given user.
	 */
	public long runScheduledTaskAs( ScheduledTask scheduledTask, String runningAsUser)
			throws CronException {
		try {
			return submitTaskForHost( scheduledTask.getHost(), scheduledTask.getClonedTask(), scheduledTask, false, runningAsUser);
		} catch (OMException e) {
			throw new CronException( strings[34], e);
		}
	}


	/**
	 * Removes the task from the running tasks and releases its host lock and
	 * queue slot.
	 * 
	 * @param taskRunID
	 *            the task run ID of the task we want to unregister.
	 * @return true if successful, false otherwise
	 */

	public boolean unregisterTask( long taskRunID) {
		Host host = null;

		Task task = null;
		// The removal decides ownership: a second call for the same ID finds nothing and releases
		// nothing twice.
		task = (Task) runningTasks.remove(new Long(taskRunID));
		if (null != task) {
			// Secondary tasks took no lock of their own. The host is looked up including deleted
			// hosts, because the task may have deleted it.
			if(!task.isSeconaryTask() && task.needsTaskLock()) {
				try {
					// Lock release failures are logged only; the slot release below still happens.
					host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted( 
							task.getTaskRun().getHost().getHostID() 
					);

					HostLockManagerClientFactory.getHostLockManagerClient().removeLock( host.getHostID(), taskRunID);

				} catch (Exception e) {
					String errMsg = strings[56] + (( host != null) ? "" + host.getHostName()+ "": "" ) + 
					strings[55] + task.getTaskRun().getHostID().toString() + 
					strings[13] +
					strings[0] + taskRunID+"";
					logger.error(errMsg, e);
				} 
			}
			
			// Only primary tasks give back a queue slot. An unknown task type makes the method
			// return false.
			if(!task.isSeconaryTask()) {
				if( !releaseQueueSlot(task)) { 
					return false;
				}
			}
		}

		// True when a task was registered under this ID and, for a primary task, its slot type was
		// known.
		return task != null ? true : false;
	}

	/**
	 * Releases one slot on the counter for the task's type, using the same code mapping as
	 * getQueueByType. An unknown type is logged as fatal and returns false.
	 */
	private boolean releaseQueueSlot(Task task) {
		int taskType = task.getTaskType();
		if (taskType == 0) {
			backupQueue.release();

			return true;
		}

		if (taskType == 1) {
			restoreQueue.release();
			return true;
		}

		if (taskType == 2) {
			reportQueue.release();
			return true;
		}
		
		if (taskType == 5) {
			maintenanceQueue.release();
			return true;
		}

		if (taskType == 3) {
			hostQueue.release();
			return true;
		}
		
		if (taskType == 4) {
			cleanupQueue.release();
			return true;
		}

		logger.fatal( strings[169]+
						taskType + strings[159] +
						task.getName() + strings[13]);
		return false;
	}

	/**
	 * Maps a type code to its slot counter and throws CronException for unknown codes.
	 */
	private TaskQueue getQueueByType(int taskType) throws CronException {
		if (taskType == 0) {
			return backupQueue;
		}
		if (taskType == 1) {
			return restoreQueue;
		}
		if (taskType == 2) {
			return reportQueue;
		}
		
		if (taskType == 5) {
			return maintenanceQueue;
		}
		
		if (taskType == 3) {
			return hostQueue;
		}
		if (taskType == 4) {
			return cleanupQueue;
		}
		throw new CronException(strings[116]+ taskType + "");
	}
	/**
	 * Gets the list of tasks currently running.
	 * 
	 * @return Task[]
	 */

	public Task[] getRunningTasks() {

		// Copies the map values into a list first, so the array size matches the copied list even
		// if the map changes meanwhile.
		LinkedList linked = new LinkedList();
		for ( Object obj : runningTasks.values()) {
			linked.add(obj);
		}
		// The returned array is a snapshot: later registrations and removals are not reflected,
		// and it is empty when nothing is registered.
		Task theTasks[] = new Task[linked.size()];
		int i = 0;
		for (Iterator iter = linked.iterator(); iter.hasNext(); i++) {
			theTasks[i] = (Task) iter.next();
			
		}

		return theTasks;
	}

	/******************************* CANCEL AN ACTIVE RUNNING TASK *******************/
	
	/**
	 * cancel a task run.
	 * 
	 * @param taskRun
	 *            the task run you wish to cancel.
	 * @param message
	 *            the message given to the task signal and the run log
	 * @param allowKillCallToPropogadeToTaskLevel
	 *            if true the task is killed, otherwise it is stopped
	 * @throws CronException
	 *             when system fails in one way or the other to fetch the
	 *             Task.
	 * @throws OMException 
	 */
	public Task cancelRun( TaskRun taskRun, String message, boolean allowKillCallToPropogadeToTaskLevel) throws CronException, OMException {
		// Delegates with the run's ID, type and name.
		return cancelTaskById( taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), message, allowKillCallToPropogadeToTaskLevel);
	}
	
	/**
	 * Delegates with the task's own ID, type and name.
	 */
	public Task cancelTask( Task task, String message, boolean allowKillCallToPropogadeToTaskLevel) throws CronException, OMException {
		return cancelTaskById( task.getTaskRunID(), task.getTaskType(), task.getTaskName(), message, allowKillCallToPropogadeToTaskLevel);
	}
	
	/**
	 * On the control server a run recorded on a node that is up is cancelled there first, and a
	 * ServerException becomes a CronException. Otherwise, or when the node returns nothing, the
	 * run is taken off the local hand-off queue; failing that, the registered running task is
	 * killed or stopped. Both local steps hold the queue's monitor.
	 */
	public Task cancelTaskById(long taskRunID, int taskType, String taskName, String message, boolean allowKillCallToPropogadeToTaskLevel) throws CronException, OMException {
		Task cancelledTask = null;
		
		/*
		 * On the control server the cancel is passed on to the worker node
		 * the run was dispatched to.
		 */
		if( BUServer.isControlServer()) {
			try {
				TaskRun taskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK( taskRunID);
				// Runs without a node, and runs not found in the store, fall through to the local
				// steps.
				if(taskRun.getClusterNodeID() != null) {
					ClusterNode node = taskRun.getClusterNode();
					// A node that is down is not called, and the cancel is tried locally.
					if(node.getClusterNodeStatus().isUp()) {
						try {
							cancelledTask = node.getWorkerServerClient().cancelTask(taskRunID, taskType, taskName, message, allowKillCallToPropogadeToTaskLevel);
						} catch (ServerException e) {
							throw new CronException( strings[1]+ ((e.getMessage() != null)? e.getMessage(): "")+strings[0]+taskRunID+"", e);
						}
					}
				}
			}catch(OMNotFoundException e) {
			}
		}
		// A task returned by the worker ends the cancel here.
		if(cancelledTask != null) {
			return cancelledTask;
		}
		
		// An unknown task type throws CronException before any local step.
		LinkedQueue queue = getQueue( taskType, taskName);	
		
		// Holding the queue's monitor keeps startTaskRun from adding tasks while findQueuedTask
		// drains and refills this queue.
		synchronized (queue) {
			cancelledTask = cancelLocalTask(taskRunID, taskType, taskName, message);
			if (cancelledTask == null) {
				cancelledTask = cancelFallback(taskRunID, taskType, taskName, message, allowKillCallToPropogadeToTaskLevel);
			}
		}
		return cancelledTask;
	}
	
	protected Task cancelLocalTask(long taskRunID, int taskType, String taskName, String message) throws OMException, CronException {
		// Finds the run among the tasks that are queued but not yet started. A match is failed
		// with run state 4 and critical cleanup, and never reaches a runner thread.
		Task task = findQueuedTask( taskRunID, taskType, taskName);
		if(logger.isDebugEnabled()) {
			if(task != null) {
				logger.debug( strings[168]+taskRunID+"");
			} else {
				logger.debug( strings[167]+taskRunID+"");
			}
		}
		if (task != null) {
			if(logger.isDebugEnabled()) {
				logger.debug(strings[24]+task+strings[23]+strings[0]+taskRunID+"");
			}
			// The run is failed after findQueuedTask has already left it out of the refilled
			// queue.
			failRun(task.getTaskRun(), task, true, 4, Level.ERROR, message);
		}
		return task;
	}
	
	protected Task cancelFallback(long taskRunID, int taskType, String taskName, String message, boolean allowKillCallToPropogadeToTaskLevel) throws OMException{
		Task cancelledTask;
		// Falls back to the registered running task. Subclasses can override this protected
		// method.
		cancelledTask = killRunningTask(taskRunID, message, allowKillCallToPropogadeToTaskLevel);
		return cancelledTask;
	}
	
	/**
	 * Tries every worker node in the store until one returns the cancelled task. Errors from a
	 * node and an empty node list both lead to null.
	 */
	private Task cancelOnAnyWorker(long taskRunID, int taskType, String taskName, String message, boolean allowKillCallToPropogadeToTaskLevel) throws OMException  {
		Task cancelledTask = null;

		Records clusterNodes;
		try {
			clusterNodes = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient()
				.doGetAllByServerType( ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
			for( Object obj : clusterNodes) {
				ClusterNode node = (ClusterNode) obj;
				try {
					cancelledTask = node.getWorkerServerClient().cancelTask(taskRunID, taskType, taskName, message, allowKillCallToPropogadeToTaskLevel);
				} catch (ServerException e) {
				}
				// Stops at the first node that returns a task.
				if( cancelledTask != null ) {
					break;
				}
			}
		} catch (OMNotFoundException e) {
		}
		return cancelledTask;
	}

	/**
	 * Looks the run up in runningTasks. A match is saved as CANCELLED before its signal is set,
	 * with a kill when the flag is true and a stop otherwise. Returns null when no such task is
	 * registered.
	 */
	private Task killRunningTask(long taskRunID, String message, boolean allowKillCallToPropogadeToTaskLevel) throws OMException {
		Task task = getRunningTask(taskRunID);
		if (task != null) {
			if(logger.isDebugEnabled()) {
				logger.debug( strings[24]+task+strings[23]+strings[0]+taskRunID+"");
			}
			// Writing the state before signalling means the store already shows the cancel when
			// the task reacts.
			task.getTaskRun().setRunState(BaseTaskRun.STATE_CANCELLED);
			task.getTaskRun().setStatusMessage(strings[25]);
			task.getTaskRun().save();
			// abortOtherRuns passes false and gets a stop; abortRunsForHost passes true and gets a
			// kill.
			if( allowKillCallToPropogadeToTaskLevel) {
				task.getSignal().setSigKill(message);
			}
			else {
				task.getSignal().setSigStop(message);
			}
		}
		if(logger.isDebugEnabled()) {
			if(task != null) {
				logger.debug(strings[21]+taskRunID+"");
			} else {
				logger.debug(strings[22] +runningTasks+strings[0]+taskRunID+"");
			}
		}
		return task;
	}
	/**
	 * gets the actual running Task, however, null is returned if that Task
	 * DOES NOT exist
	 * 
	 * @param taskRunID
	 *            the taskRunID
	 * @return Task, system may return null if task does not exist.
	 */

	protected Task getRunningTask(long taskRunID) {
		// Returns null when no task is registered under the ID.
		return (Task) runningTasks.get(new Long(taskRunID));
	}

	/**
	 * gets the Task from the queue, however, null is returned if that Task DOES
	 * NOT exist
	 * 
	 * @param taskRunID
	 *            the taskRunID
	 * @param taskType
	 * @param taskName
	 * @return Task, system may return null if task does not exist.
	 */

	protected Task findQueuedTask( long taskRunID, int taskType, String taskName) throws CronException {
		// Drains the whole hand-off queue, then puts back every task except the one with the given
		// run ID, in the original order. For example, queue A, B, C with B matching leaves A, C
		// and returns B. The caller is expected to hold the queue's monitor.
		Task task = null;

		// Throws CronException for an unknown type before the queue is touched.
		LinkedQueue queue = getQueue( taskType, taskName); 
		/*
		* Drain the queue, keep the matching task and put the others
		* back on the queue.
		*/
		int i=0;
		ArrayList list = new ArrayList();
		// The queue is non-blocking here: poll(0) and peek return without waiting.
		while( queue.peek() != null) {
			try {
				// An interrupted poll leaves i unchanged, and the loop tries the same element
				// again.
				list.add( i, queue.poll(0L));
				i++;
			}
			catch( InterruptedException e) {}
		}
		// An interrupted put leaves the element at the head of the list, because the removal comes
		// after it, so it is retried.
		while (list.size() > 0) {
			Task th = (Task) list.get(0);
			try {
				if(logger.isDebugEnabled()) {
				logger.debug( strings[47]+taskRunID
								+strings[48]+th.getTaskRunID()+strings[46] );					
				}
				if (taskRunID == th.getTaskRunID()) {
					task = th;
				} else {
					// Tasks that do not match go back to the end in their original order.
					queue.put( th);
				}
				list.remove(0);
			} catch (InterruptedException e) {
			}
		}
		return task;
	}
	/**
	 * Cancels all unfinished task runs except the given one. If stopTaskNOW
	 * is set, waits until the cancelled runs are no longer running.
	 */

	public long abortOtherRuns( long taskRunID, String message, boolean stopTaskNOW) throws CronException {
		// Not allowed on a worker server.
		if(BUServer.isWorkerServer()) {
			throw new CronException( strings[41]+ ServerType.WORKER_SERVER);
		}
		Task task = null;
		Collection coll = new ArrayList();
		Collection activeRunningTasks = null;
		long counter = 0;
		try {
			// Reads every unfinished run in the store. None found means nothing to cancel, and
			// other store errors become a CronException.
			activeRunningTasks = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinished(0, Integer.MAX_VALUE);
		} catch( OMNotFoundException e) {
			activeRunningTasks = new Records();
		} catch( OMException e) {
			throw new CronException( strings[36], e);
		}

		logger.info(strings[38] + activeRunningTasks.size()
						+ strings[39]);

		for ( Object obj : activeRunningTasks) {
			TaskRun taskRun = (TaskRun) obj;
			
			// the run that asked for the abort is left alone
			if( taskRunID == taskRun.getTaskRunID()) {
				// The run that asked for the abort is left alone.
				continue;
			}

			try {
				// Runs already ended are skipped. The rest are cancelled with a stop rather than a
				// kill, because false is passed.
				if( !taskRun.hasEnded()) {
				
					// The first CronException or OMException from any cancel aborts the rest of
					// the loop and reaches the caller.
					task = cancelTaskById(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), message, false);
				
					// Only runs that still appear as running after the cancel are counted and, if
					// requested, waited on.
					if (task != null && isTaskRunning(taskRun.getTaskRunID())) {
						coll.add(taskRun);
					}
				}
			} catch( CronException e) {
				String errMsg = e.getMessage();
				if( errMsg == null) {
					errMsg = "";
				}
				// The run name and ID go into the error message to show which cancel failed.
				throw new CronException( strings[42] + taskRun.getTaskName()
						+ strings[45] + taskRun.getTaskRunID()
						 +strings[43] + errMsg, e);
			} catch( OMException e) {
				String errMsg = e.getMessage();
				if( errMsg == null) {
					errMsg = "";
				}
				throw new CronException( strings[42] + taskRun.getTaskName()
						+ strings[45] + taskRun.getTaskRunID()
						+ strings[43] + errMsg, e);
			}
		}

		// The count is the number of cancelled runs still running, taken before any waiting.
		counter = coll.size();
		if ( stopTaskNOW) {
			/*
			 * Busy-wait until every cancelled run is no longer running.
			 */
			Collection trackedRuns = new ArrayList();
			logger.info(strings[40]+coll.size()+strings[44]);
			// Re-checks every tracked run on each pass, with no sleep, until all report not
			// running. trackedRuns keeps growing and is removed from coll on each pass.
			while( coll.size() > 0) {
				for ( Object aObj : coll) {
					TaskRun loopRun = (TaskRun) aObj;
					if (!isTaskRunning(loopRun.getTaskRunID())) {
						trackedRuns.add(loopRun);
					}
				}
				// removeAll drops every run already seen as finished.
				coll.removeAll(trackedRuns);
			}
			logger.info(strings[37]);
		}
		return counter;
	};
	
	public long abortRunsForHost(Host host, long taskRunID, String message, boolean stopTaskNOW) throws CronException {
		// Same flow as abortOtherRuns, but over all runs of one host, and the cancel is sent as a
		// kill.
		if(BUServer.isWorkerServer()) {
			throw new CronException( strings[131]+ ServerType.WORKER_SERVER);
		}
		Task task = null;
		Collection coll = new ArrayList();
		Collection activeRunningTasks = null;
		long counter = 0;
		try {
			// doGetAllHost returns every run of the host. The hasEnded check below filters out the
			// finished ones.
			activeRunningTasks = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch( OMNotFoundException e) {
			activeRunningTasks = new Records();
		} catch( OMException e) {
			throw new CronException( strings[36], e);
		}

		logger.info(strings[38] + activeRunningTasks.size()
						+ strings[130] + host.getHostName()+strings[13] );

		for ( Object obj : activeRunningTasks) {
			TaskRun taskRun = (TaskRun) obj;
			
			// the run that asked for the abort is left alone
			if( taskRunID == taskRun.getTaskRunID()) {
				continue;
			}

			try {
				if( !taskRun.hasEnded()) {
				
					// true requests a kill at task level.
					task = cancelTaskById(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), message, true);
				
					if (task != null && isTaskRunning(taskRun.getTaskRunID())) {
						coll.add(taskRun);
					}
				}
			} catch( CronException e) {
				String errMsg = e.getMessage();
				if( errMsg == null) {
					errMsg = "";
				}
				throw new CronException( strings[42] + taskRun.getTaskName()
						+ strings[45] + taskRun.getTaskRunID()
						+strings[100]+host.getHostName()+
						strings[43]+errMsg, e);
			} catch( OMException e) {
				String errMsg = e.getMessage();
				if( errMsg == null) {
					errMsg = "";
				}
				throw new CronException( strings[42] + taskRun.getTaskName()
						+ strings[45] + taskRun.getTaskRunID()
						+ strings[100] +host.getHostName()+
						strings[43] +errMsg, e);
			}
		}

		// Counted before waiting, as in abortOtherRuns.
		counter = coll.size();
		if ( stopTaskNOW) {
			/*
			 * Busy-wait until every cancelled run is no longer running.
			 */
			Collection trackedRuns = new ArrayList();
			logger.info(strings[40]+coll.size()+strings[133]+host.getHostName()+"");
			while( coll.size() > 0) {
				for ( Object aObj : coll) {
					TaskRun loopRun = (TaskRun) aObj;
					if (!isTaskRunning(loopRun.getTaskRunID())) {
						trackedRuns.add(loopRun);
					}
				}
				coll.removeAll(trackedRuns);
			}
			logger.info(strings[132]+host.getHostName()+"");
		}
		return counter;
	};

	/**
	 * Tells whether the task run is still running, asking the worker node
	 * the run was dispatched to when on the control server.
	 */

	public boolean isTaskRunning(long taskRunID) {
		// On the control server, a run recorded on a node asks that node, and a ServerException
		// counts as not running. Runs without a node fall through to the local map.
		if(BUServer.isControlServer()) {
			try {
				TaskRun taskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK( taskRunID);
				ClusterNode taskRunCluster = taskRun.getClusterNode();
				if(taskRunCluster != null) {
					// The answer comes from the node's own running tasks, not from this server's
					// map.
					return taskRunCluster.getWorkerServerClient().isInRunningTasks( taskRunID);
				}
			} catch(ServerException e) {
				return false;
			}
		}
		// Local answer: true only while the run is registered in runningTasks.
		return runningTasks.containsKey(new Long(taskRunID));
	}

	public double getQueueLoad(int taskType) throws CronException {
		// Returns the fraction of slots in use, for example 5 of 20 backup slots gives 0.25. It
		// returns -1 when the queue cannot take work: no restore or cleanup capacity, no limit on
		// other queues, zero capacity, not accepting tasks, or an invalid licence.
		TaskQueue queue = getQueueByType(taskType);
		boolean hasRestoreCleanupCapacity;
		double load = 0;
		/* capacity and length are not atomic, but thats ok! */
			double qLength = queue.size();
			double qCapacity = queue.capacity();
			// Restore checks capacity against the cleanup counter and cleanup against the restore
			// counter, with the same name entry and limit 4 the runner threads receive.
			switch( taskType) {
				case 1:
					hasRestoreCleanupCapacity = queue.hasQueueCapacity( getQueueByType( 4), strings[18], 4);
				break;
				case 4:
					hasRestoreCleanupCapacity = queue.hasQueueCapacity( getQueueByType( 1), strings[18], 4);
				break;
				default:
					hasRestoreCleanupCapacity = queue.hasLimit();
				break;
			}
			// A zero capacity leads to -1, so the division below never divides by zero.
			if (!hasRestoreCleanupCapacity || qCapacity == 0 || !canAcceptTasks() || !LicenseChecker.getInstance().isValid() ) {
				load = -1;
			} else {
				// size and capacity are read separately, so the fraction may mix two moments.
				load = (qLength / qCapacity);
			}

		return load;
	}

	/**
	 * Re-dispatches the unfinished runs of a cluster node that the node no
	 * longer reports as running.
	 * 
	 * @param clusterNode
	 * @return the number of re-dispatched runs, or -1 if the node has no unfinished runs
	 * @throws OMException 
	 */
	public int recoverNodeRuns( ClusterNode clusterNode, boolean treatUnreachableNodeAsLost) throws OMException {
		// Re-dispatches the unfinished runs of a node that the node no longer reports as running.
		// It returns -1 when the store lists no runs for the node, otherwise the count of runs
		// whose runTask call returned normally.
		Collection taskRuns = null;
		int redispatchedCount = 0;
		try {
			taskRuns =PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByClusterNode( 
					clusterNode.getServerID(), 0,Integer.MAX_VALUE
					);
		}
		catch (OMNotFoundException e) {
			/* no reason to proceed if there is no list */
			return -1;
		}

		for ( Object obj : taskRuns) {
			boolean lost = false;
			TaskRun taskRun = (TaskRun) obj;

			/*
			 * A run the node does not report as running is treated as lost.
			 */
			try {
				// A run is lost when the node answers that it is not running it.
				lost = !clusterNode.getWorkerServerClient().isInRunningTasks( taskRun.getTaskRunID());
			} catch ( ServerException e1) {
				// An unreachable node makes the run lost only when the caller asks for that;
				// otherwise the run is left alone.
				if( treatUnreachableNodeAsLost) {
					lost = true;
				}
			}
			// Queued lost runs are simply dispatched again. Runs that had started get their host
			// lock removed and are re-run with the cleanup flag.
			if (lost) {

				Task task = taskRun.getTask();

				/*
				 * Runs that are not queued release their host lock and are
				 * re-run for cleanup.
				 */
				if (!taskRun.isQueued()) {

					// Only runs with a host hold a host lock, and removal failures are logged
					// only.
					if (taskRun.getHost() != null) {
						try {
							HostLockManagerClientFactory.getHostLockManagerClient().removeLock( taskRun.getHost().getHostID(), taskRun.getTaskRunID());

						} catch (CronException e) {
							String errMsg = strings[118]+
								taskRun.getHost().getHostName() +""+
								strings[55]+ 
								taskRun.getHostID().toString() +
								strings[13]+
								strings[0] +taskRun.getTaskRunID()+"";
							logger.error(errMsg, e);
						}

						logger.warn(strings[4] +
								taskRun.getHost().getHostName() +
								strings[10] +
								taskRun.getHost().getHostID() +
								strings[83] + 
								taskRun.getTask().getTaskType() + 
								strings[82] +
								strings[120] +
								clusterNode.getFullName() +
								strings[119] +
								strings[0] +
								taskRun.getTaskRunID() + "");
					} else {
						logger.warn(strings[89] +
								taskRun.getTask().getTaskType() + 
								strings[82] + 
								strings[120] +
								clusterNode.getFullName() +
								strings[119] +
								strings[0]+taskRun.getTaskRunID() + "");
					}
					
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
							taskRun.getTaskRunID(), 
							Level.WARN_INT, 
							System.currentTimeMillis(), strings[121]+
								clusterNode.getFullName() +"");
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(
							taskRun.getTaskRunID(), 
							Level.WARN_INT, 
							System.currentTimeMillis(),
							strings[90]);
					// Set only for runs that had started; queued runs do their normal work.
					task.setRunCleanup( true);
				}
				try {
					// runTask applies requiresWorkerNode again, so on a control server the run can
					// go back to a worker node.
					runTask( task,  taskRun);
					// Counted whenever runTask returns normally, including a dispatch that
					// returned -1 after failing the run.
					redispatchedCount++;
				} catch (Exception e) {

					if (taskRun.getHost() != null) {
						logger.error(strings[84] +
								taskRun.getHost().getHostName() +
								strings[10]+
								taskRun.getHost().getHostID() +
								strings[5] +
								taskRun.getTask().getTaskType() +
								strings[13] +
								strings[0]+
								taskRun.getTaskRunID()+
								"");
					} else {
						logger.error(strings[87] +
								taskRun.getTask().getTaskType() + 
								strings[13]);
					}
					// Ends the run in ERROR with critical cleanup when re-dispatch throws.
					failRun(taskRun, task, true, BaseTaskRun.STATE_ERROR, Level.WARN, strings[86]);

				}
			}
		}
		// Runs that were not lost are not counted.
		return redispatchedCount;
	}
	

	/**
	 * Both gates must be open: not stopping and the accepting switch on.
	 */
	private boolean canAcceptTasks(){
		return !this.stopping && this.isAcceptingTasks();
	}

	/**
	 * Tasks already on a hand-off queue are checked again in queueTask2 and refused with code 3
	 * while this is false.
	 */
	public void setAcceptingTasks( boolean acceptTasks) {
		this.acceptingTasks.set( acceptTasks);
	}
	/**
	 * Reports only the switch. canAcceptTasks also checks the stopping flag.
	 */
	public boolean isAcceptingTasks() {
		return this.acceptingTasks.get();
	}
}
