package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.om.Records;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Cron extends Thread {
	private class CronShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public CronShutdownException(String message) {
			super(message);
		}
	}
	private static Logger logger = Logger.getLogger(Cron.class.getName());

	private boolean running = true;

	// the scheduler threads that releaseAll() stops
	private static final Vector<Cron> instances = new Vector<Cron>();

	private static final int NO_TASK_ID = -99;

	private CronManager dispatcher;

	private int intervalSeconds;

	private CronEntry[] entries;

	private boolean notified;

	// the time of the last scheduled poll entry
	private long lastTimeMillis = -1;

	public Cron(CronManager dispatcher, int interval) {

		this.dispatcher = dispatcher;
		// interval is in minutes. Convert to seconds
		this.intervalSeconds = interval * 60;
		// a new scheduler runs, also after an earlier one was shut down
		running = true;
		instances.add(this);
	}

	@Override
	public void run() {
		logger.info(strings[33]);
		try {
			int nextIndex = 0;
			notified = true;
			try {
				// on the first run, call loadTasks to create initial entries
				loadTasks();

			} catch (Throwable t) {

				logger.error(strings[32], t);

				// fall back to a single poll entry
				scheduleNext();
				nextIndex = 0;
			}
			// exceptions are caught inside the loop so they don't kill the
			// thread
			while (running) {
				try {
					CronEntry currentEntry = entries[nextIndex];
					if (logger.isDebugEnabled()) {
						logger.debug(strings[26] + nextIndex + strings[31] + ((currentEntry.getTask() != null) ? currentEntry.getTask().getTaskName() : strings[30]));
					}
					long currentTime = System.currentTimeMillis();
					long sleepTime = currentEntry.getTime() - currentTime;
					if (sleepTime > 0) {
						try {
							synchronized (this) {

								if (notified) {
									checkRunning();
									if (logger.isDebugEnabled()) {
										logger.debug(strings[27] + sleepTime);
									}
									wait(sleepTime);
								}
								if (!notified) {
									notified = true;
									throw new InterruptedException();
								}
								notified = true;
							} // sync
						} catch (InterruptedException ie) {
							// woken up early: reload the schedule
							if (logger.isDebugEnabled()) {
								logger.debug(strings[25]);
							}
							loadTasks();
							nextIndex = 0;
							continue;
						}
					}// </sleepTime>
					nextIndex++;
					if (currentEntry.getIndex() == Cron.NO_TASK_ID) {
						// poll entry reached: reload the schedule
						loadTasks();
						nextIndex = 0;
						continue;
					}
					// the interval is reached so time to process the task
					processTask(currentEntry.getTask());
				} catch (CronShutdownException cse) {
					continue;
				} catch (Throwable t) {
					logger.fatal(strings[32], t);
					// fall back to a single poll entry
					scheduleNext();
					nextIndex = 0;
				}
			}
		} catch(Throwable t) {
			// a shutdown while still running is unexpected
			if(running) {
				logger.fatal(strings[28]);
			} else {
				logger.info(strings[29]);
			}
			throw t;
		}
		if (running) {
			logger.fatal(strings[28]);
		} else {
			logger.info(strings[29]);
		}

	}

	private void loadTasks() {
		// Check to see if we need to shutdown
		checkRunning();

		// Gets the tasks that should run in the future
		ScheduledTask[] tasksToLoad = loadEnabledTasks();
		// If no tasks were loaded, then nothing to schedule, so only
		// schedule the next poll.
		if (ArrayUtils.isEmpty(tasksToLoad)) {
			scheduleNext();
		} else {
			// Schedule the next task to run
			scheduleTasks(tasksToLoad);
		}

	}

	private void processTask(final ScheduledTask task) throws CronException {

		if ((task.getHost() != null) && ( !task.getHost().getVolume().isScheduleAllowed(task))) {
			try {
				Task t = task.getClonedTask();
				TaskRun run = new TaskRun(task.getHost(), t, t.getTaskDescription(), BaseTaskRun.STATE_QUEUED, strings[11], task);
				run.setRunBy(task.getLastEditedBy());
				if (BUServer.isClustered()) {
					run.setClusterNodeID(ClusterProperties.getInstance().getNodeID());
				}
				run.save();
				run.setRunState(BaseTaskRun.STATE_ERROR);
				t.doCriticalCleanup();
				run.setTimeEnded();
				run.setProgress(BaseTaskRun.PROGRESS_FINISHED);
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), Level.ERROR_INT, System.currentTimeMillis(), strings[6] + task.getRecurrenceTypeAsString() + strings[7] + task.getHost().getVolume().getVolumeName() + "");
				run.save();
			} catch (OMException e2) {
				logger.error(strings[10] + task.getRecurrenceTypeAsString() + strings[12] + task.getHost().getVolume().getVolumeName() + "", e2);
			}
			try {
				task.setEnabled(false);
				task.save();

				logger.warn(strings[8] + task.getScheduledTaskName() + strings[5] + task.getRecurrenceTypeAsString() + strings[12] + task.getHost().getVolume().getVolumeName() + "");
			} catch (OMException e) {
				logger.error(strings[3] + task.getScheduledTaskName() + strings[5] + task.getRecurrenceTypeAsString() + strings[12] + task.getHost().getVolume().getVolumeName() + "", e);
			}
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(strings[4] + task.getTaskName());
		}

		// the recurrence check was already performed
		dispatcher.runScheduledTask(task);

		if (logger.isDebugEnabled()) {
			logger.debug(strings[9] + task.getTaskName());
		}
	}

	public synchronized void wakeUp() {
		notified = false;
		notifyAll();
	}

	public static void shutdown() {
		synchronized (instances) {
			for (Cron cron : instances) {
				cron.running = false;
			}
		}
	}

	/** Stops every scheduler thread: clears the running flag and wakes each one from its wait. */
	public static void releaseAll() {
		synchronized (instances) {
			for (Cron cron : instances) {
				cron.running = false;
				cron.wakeUp();
			}
			instances.clear();
		}
	}

	private static final String[] strings;

	static {
		// message texts are stored XOR-encoded
		String[] s = new String[34];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		s[4] = decode("");
		s[5] = decode("");
		s[6] = decode("");
		s[7] = decode("");
		s[8] = decode("");
		s[9] = decode("");
		s[10] = decode("");
		s[11] = decode("");
		s[12] = decode("");
		s[13] = decode("");
		s[14] = decode("");
		s[15] = decode("");
		s[16] = decode("");
		s[17] = decode("");
		s[18] = decode("");
		s[19] = decode("");
		s[20] = decode("");
		s[21] = decode("");
		s[22] = decode("");
		s[23] = decode("");
		s[24] = decode("");
		s[25] = decode("");
		s[26] = decode("");
		s[27] = decode("");
		s[28] = decode("");
		s[29] = decode("");
		s[30] = decode("");
		s[31] = decode("");
		s[32] = decode("");
		s[33] = decode("");

		strings = s;
		logger = Logger.getLogger(Cron.class.getName());
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 56;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private void checkRunning() throws CronShutdownException {
		if ( !running) {
			throw new CronShutdownException(strings[24]);
		}
	}

	private void scheduleNext() {
		Calendar nextTime = Calendar.getInstance();
		com.dalralin.util.time.CalendarUtil.normalize(nextTime);
		nextTime.add(Calendar.SECOND, intervalSeconds);

		entries = new CronEntry[] { createIdleEntry(nextTime) };
		
	}

	private CronEntry createIdleEntry(Calendar nextTime) {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[17] + DateFormat.getDateTimeInstance().format(nextTime.getTime()));
		}
		lastTimeMillis = nextTime.getTimeInMillis();
		
		return createEntry(nextTime, null, Cron.NO_TASK_ID);

	}

	private CronEntry createEntry(Calendar time, ScheduledTask task, int index) {
		CronEntry entry = new CronEntry();
		entry.setIndex(index);
		entry.setTime(time.getTime().getTime());
		entry.setTask(task);
		return entry;
	}

	private ScheduledTask[] loadEnabledTasks() {
		ScheduledTask[] tasksToLoad = null;
		try {
			// Get the Tasks that are enabled
			Records tasksFromDB = ScheduledTaskPeer.doGetAllEnabled(0, Integer.MAX_VALUE);
			
			tasksToLoad = new ScheduledTask[tasksFromDB.getTotalRecordsAvailable()];
			Iterator iterator = tasksFromDB.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				ScheduledTask stask = (ScheduledTask) iterator.next();
				tasksToLoad[i] = stask;
				i++;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("" + tasksToLoad.length + strings[1]);
			}

		} catch (OMNotFoundException e1) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[0]);
			}
		} catch (OMException e1) {
			logger.fatal(strings[2], e1);
		}
		return tasksToLoad;
	}

	private int computeDrift(Calendar date) {
		// Compute drift.
		if (logger.isDebugEnabled()) {
			logger.debug(strings[15] + new Date(lastTimeMillis) + strings[16] + date.getTime() + "");
		}
		// compute drift from clock
		long drift = 0;
		if (lastTimeMillis > 0) {
			drift = date.getTimeInMillis() - lastTimeMillis;
		}

		int steps = 0;
		// blow away the drift and stored to time if we missed by more than the
		// interval
		if (Math.abs(drift) > (intervalSeconds * 1000)) {
			logger.warn(strings[14]);

		} else if (drift > 0) {
			// woke up late - go back to the time the entry was due and schedule the missed seconds too
			date.setTimeInMillis(lastTimeMillis);
			/* compute number of extra tasks to run */
			steps = (int) Math.ceil(drift / 1000);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[13] + steps);
		}
		return steps;
	}

	private void scheduleTasks(ScheduledTask[] tasksToSchedule) {
		Vector<CronEntry> entriesToRun = new Vector<CronEntry>();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis());

		int steps = computeDrift(time);

		// load entries until scheduled interval is reached
		for (int interval = 0; interval < (intervalSeconds + steps); interval++) {

			for (int i = 0; i < tasksToSchedule.length; i++) {
				checkRunning();
				ScheduledTask task = tasksToSchedule[i];
				// to enhance performance, a bulk load is created. However,
				// schedule information changes might not be found until the
				// schedule reloads
				try {
					if ((task.getHost() == null) || ((!task.getHost().isDeleted()) && task.getHost().isEnabled())) {
						if (task.getRecurrence().isInRecurrence(time)) {
							entriesToRun.add(createEntry(time, task, i));
							if (logger.isDebugEnabled()) {
								logger.debug(strings[18] + task.getTaskName() + strings[22] + task.getRecurrence().getFrequencyString() + strings[19]);
							}
						}
					}
				} catch (Exception e) {
					// log and skip this task
					logger.error(strings[23] + task.getScheduledTaskName() + strings[20] + task.getScheduledTaskID() + strings[21], e);
				}
			}
			// advance one second
			time.add(Calendar.SECOND, 1);
		}// end interval

		// add the next run time

		entriesToRun.add(createIdleEntry(time));

		// finally, compile the vector into the entries[] for actual cron
		// scheduling
		entries = new CronEntry[entriesToRun.size()];
		for (int i = 0; i < entriesToRun.size(); i++) {
			checkRunning();
			entries[i] = entriesToRun.get(i);
		}// end for i
	}// end scheduleTasks

}
