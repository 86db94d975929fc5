/*
 * Base class for server tasks that each run on their own thread against a TaskRun record, which
 * holds the run's state, status message, progress and end time. Subclasses supply executeTask and
 * cleanupTask, and run() sequences them: it starts the run, executes, and on error or a set signal
 * (other than kill) resets the signal and runs cleanup. A DirtyException naming a block store key
 * submits a RepairDiskSafeTask through CronManager and then retries the failed step once.
 * setTaskRun must be called before start, and the run always unregisters itself from CronManager
 * when it ends.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.backup.server.cron.CronManager;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.om.BaseScheduledTask;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Task extends Thread implements Serializable , Cloneable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Numeric task kinds; subclasses report one of these from getTaskType.
	 */
	public final static int 
		TYPE_INVALID=-1,
		TYPE_FAST_TASK=0,
		TYPE_BACKUP_TASK=1,
		TYPE_RESTORE_TASK=2,
		TYPE_MAKE_FILE_LIST_TASK=3,
		TYPE_SEED_BACKUP_TASK=4,
		TYPE_RESTORE_FILES_TASK=5;
	
	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = TYPE_FAST_TASK;

	private static Logger logger = Logger.getLogger(Task.class.getName());
	
	/**
	 * Transient fields are not serialized, so a clone made through clone() starts without a run,
	 * id, signal or cleanup flag.
	 */
	protected transient TaskRun run;

	protected transient long taskRunID;
	protected transient TaskSignal signal;
	protected transient boolean runCleanup;
	/**
	 * Not transient, so this flag survives the serialization copy in clone().
	 */
	private boolean isSeconaryTask = false;
	
	public Task(){
		init();
	}
	/**
	 * Resets the per-run fields; clone() calls it too, so a copy is never bound to the original's
	 * run.
	 */
	public void init(){
		this.run = null;
		this.taskRunID = -1;
		this.runCleanup = false;
	}
	/**
	 * Failures to record progress are logged and swallowed, so progress updates never abort the
	 * task.
	 */
	protected void updateProgress(int percentage){
		try {
			run.updateProgress( percentage);
		} catch (OMException e) {
			logger.error( NLS.CANNOT_UPDATE_PROGRESS, e);
		} catch (OMNotFoundException e) {
			logger.error( NLS.CANNOT_UPDATE_PROGRESS, e);
		}
	}
	/**
	 * Save errors are only logged; every state setter below relies on this and never throws on a
	 * failed save.
	 */
	protected void saveTaskRun(){
		try {
			run.save();
		} catch (OMException e) {
			logger.error(NLS.ERROR_SAVING_TASK_RUN, e);
		}
	}
	/**
	 * Clears the end time so a queued rerun does not show the end time of an earlier run.
	 */
	protected void setStateQueued(){
		run.setRunState( TaskRun.STATE_QUEUED);
		run.setStatusMessage( NLS.STATUS_MESSAGE_IN_WORK_QUEUE);
		run.setTimeEnded(null);
		saveTaskRun();
	}	
	protected void setStateError(){
		run.setRunState( TaskRun.STATE_ERROR);
		run.setStatusMessage( NLS.STATUS_MESSAGE_TERMINATED_WITH_ERROR);
		saveTaskRun();
	}
	protected void setStateStarted(){
		run.setRunState( TaskRun.STATE_STARTED);
		run.setStatusMessage( NLS.STATUS_MESSAGE_STARTED);
		run.setTimeEnded(null);
		saveTaskRun();
	}
	protected void setStateFinishedOK(){
		run.setRunState( TaskRun.STATE_FINISHED);
		run.setStatusMessage( NLS.TASK_RUN_FINISHED_OK);
		saveTaskRun();
	}
	/**
	 * Stamps the end time and sets full progress; run() calls it last unless the task was killed.
	 */
	protected void setProgressFinished(){
		run.setTimeEnded();
		run.setProgress( TaskRun.PROGRESS_FINISHED);
		saveTaskRun();
	}
	public void setTaskRun( TaskRun run){
		// Only checked when assertions are enabled: a run may be replaced only while none is set,
		// the current one has id -1, or both ids match.
		assert  ( this.run == null || this.run.getTaskRunID() == -1 || this.run.getTaskRunID() == run.getTaskRunID() )  : this.run.getTaskRunID() + NLS.TASK_RUN_ID_MISMATCH + run.getTaskRunID() ;
		this.run = run;
		this.taskRunID =  this.run.getTaskRunID();
	}
	public void setRunCleanup( boolean on ){
		this.runCleanup = on;
	}
	public boolean isRunCleanup(){
		return this.runCleanup;
	}
	public void run() {
		// Names the thread after the task name and run id to tell task threads apart in logs.
		setName( "" + getTaskName() + "" + taskRunID);
		if(logger.isDebugEnabled())
			logger.debug( NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.TASK_RUNNER_THREAD_STARTED_SUCCESSFULLY );
		
		// every run starts with a fresh signal
		this.signal = new TaskSignal();
		
		try {
			// Without a bound run there is nothing to report to, so it logs and returns; the outer
			// finally still unregisters the id.
			if( this.run == null || this.taskRunID == -1 ){
				logger.fatal( NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.FATAL_ERROR_RUN_IS_NOT_SET );
				return;
			}
			if( run.getHostID() != null ){
				try {
					Host host = run.getHost();
					logger.info( new TaskLog4JMsg( run.getTaskRunID(), NLS.STARTING_TASK_LOG_MESSAGE + run.getTaskName() + NLS.FOR_CLIENT +  host.getHostName() + NLS.CLIENT_ID_EQ + host.getHostID() +""));
				} catch (OMException e) {
					// A host lookup failure ends the run before any work, marking the run as an
					// error.
					fatalError( e);
					return;
				}
			}
			// Cleanup mode runs only cleanup; the run is marked as an error unless a signal is set
			// and the quota was not exceeded.
			if( this.runCleanup ) {
				if (!this.signal.isSignalSet() || signal.isQuotaExceeded() ){
					setStateError();
				}
				tryDoRunCleanup();
			}
			else{
				try {
					if(logger.isDebugEnabled())
						logger.debug( NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.TASK_RUNNER_THREAD_DOING_THE_WORK );
					setStateStarted();
					if(logger.isDebugEnabled())
						logger.debug( NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.TASK_RUNNER_THREAD_EXECUTING_TASK );
					tryExecuteTask();
					
				}
				catch (GlobalTaskSignalInterruptedException e){
					// A global interrupt is copied into this task's signal so the finally block
					// below sees a set signal and runs cleanup.
					logger.error( new TaskLog4JMsg( run.getTaskRunID(), TaskSignal.getGlobalTaskSignal().getMessage() ) );
					TaskSignal.getGlobalTaskSignal().copyTo(signal);
				}
				catch ( UncheckedInterruptedException e){
					logger.error( new TaskLog4JMsg( run.getTaskRunID(), signal.getMessage() ) );
				}

				catch ( InterruptedException e){
					logger.error( new TaskLog4JMsg( run.getTaskRunID(), signal.getMessage() ) );
				}
				catch ( OutOfMemoryError ooe){
					// The stack trace is logged only when the runtime enables full traces; either
					// way the run is marked as an error.
					if ( RuntimeEnvironment.isFullStackTraceEnabled()){
						logger.fatal( new TaskLog4JMsg( run.getTaskRunID(), NLS.OUT_OF_MEMROY_ERROR), ooe);
					}
					else{
						logger.fatal( new TaskLog4JMsg( run.getTaskRunID(), NLS.OUT_OF_MEMROY_ERROR ) );									
					}
					setStateError();
				}
				catch ( Throwable e){
					fatalError( e);					
				}
				finally{
					if(logger.isDebugEnabled())
						logger.debug( NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.TASK_RUNNER_THREAD_IS_ERROR + run.isError() );
					// Cleanup follows an error or any set signal except kill; the signal is reset
					// first so cleanup itself is not interrupted by it, and a quota overrun is
					// recorded as an error.
					if ( run.isError() || signal.isSignalSet() ){
						if (!signal.isKill()){
							if ( signal.isQuotaExceeded() ){
								setStateError();
							}
							signal.reset();
							tryDoRunCleanup();
						}
					}				
				}
			}
		}
		finally{
			// A killed task, or one never bound to a run, skips the finish stamp, but
			// unregistering always happens.
			if (!this.signal.isKill()
				&& this.run != null 
				&&  this.taskRunID != -1	){
				setProgressFinished();
			}
			deleteFromRunQueue(taskRunID);
		}
	}
	/**
	 * On a DirtyException with a block store key, a repair task is submitted for the same host,
	 * scheduled task and runner, and executeTask is run once more; a second DirtyException
	 * propagates to run().
	 */
	private void tryExecuteTask() throws ServerException,InterruptedException{
		try {
			executeTask();			
		} catch (DirtyException e) {
			BlockStoreKey dsid = e.getDiskSafeID();
			if(dsid != null){
				CronManager cm = CronManager.getInstance(); 
				RepairDiskSafeTask repairTask = new RepairDiskSafeTask(dsid.getSetId(),dsid.getDevicePath());
				cm.submitTaskForHost(this.run.getHost(),repairTask, this.run.getScheduledTask(), true, this.run.getRunBy());
				executeTask();
			} else {
				fatalError( e);
			}
		} 

	}
	/**
	 * Mirrors tryExecuteTask for cleanup, but any failure during the repair and retry is logged
	 * rather than thrown, since run() has no handler left at this point.
	 */
	private void tryDoRunCleanup(){
		try {
			doRunCleanup();
		} catch (DirtyException e) {
			try{
				BlockStoreKey dsid = e.getDiskSafeID();
				if(dsid != null){
					CronManager cm = CronManager.getInstance(); 
					RepairDiskSafeTask repairTask = new RepairDiskSafeTask(dsid.getSetId(),dsid.getDevicePath());
					cm.submitTaskForHost(this.run.getHost(),repairTask,this.run.getScheduledTask(), true, this.run.getRunBy());
					doRunCleanup();
				} else {
					fatalError( e);
				}
			}
			catch (Exception e1) {
				logger.fatal(new TaskLog4JMsg(this.run.getTaskRunID(),e1.getMessage()));
			}
		}
	}
	/**
	 * DirtyException is rethrown for the repair path; an interrupt is logged at debug level only,
	 * and anything else marks the run as an error.
	 */
	private void doRunCleanup() throws DirtyException{
		try {
			cleanupTask();
		} catch (DirtyException e) {
			throw e;
		} catch (InterruptedException e) {
			if(logger.isDebugEnabled())
				logger.debug( NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.TASK_RUNNER_THREAD_STARTED_3 + taskRunID + NLS.TASK_RUNNER_THREAD_STARTED_4 +signal + "" , e);
		}
		catch ( Throwable e){
			fatalError( e);
		}
	}
	private void deleteFromRunQueue( long taskRunID ) {
		if(logger.isDebugEnabled()){
			logger.debug( Task.NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + Task.NLS.TASK_RUNNER_THREAD_REMOVING_FROM_RUN_Q);
		}
		CronManager.getInstance().unregisterTask(taskRunID);
		if(logger.isDebugEnabled())
			logger.debug( Task.NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + Task.NLS.TASK_RUNNER_THREAD_REMOVED_FROM_RUN_Q);
	}
	/**
	 * Returns the task run of this task.
	 */
	public TaskRun getTaskRun(){
		return this.run;
	}
	public long getTaskRunID(){
		return this.taskRunID;
	}
	/**
	 * Creates a signal lazily for callers that ask before the thread runs; run() replaces it with
	 * a new one when it starts.
	 */
	public synchronized TaskSignal getSignal(){
		if( this.signal == null){
			this.signal = new TaskSignal();
		}
		return this.signal;
	}
	protected abstract TaskRun executeTask() throws ServerException, InterruptedException;
	protected abstract TaskRun cleanupTask() throws ServerException, InterruptedException;
	public void doCriticalCleanup() { }
	@Override
	public abstract String toString();
	public abstract String getTaskName();	
	public abstract String getTaskDescription();
	public abstract String getClassName();
	public abstract int getTaskType();
	public abstract boolean needsTaskLock();
	/**
	 * The sub-task inherits this run's scheduled task, runner and cluster node from
	 * CronManager.runSecondaryTask.
	 */
	protected TaskRun runSecondaryTask( Host client, Task task ) throws OMException, InterruptedException{
		CronManager dm = CronManager.getInstance();
		TaskRun taskRun = dm.runSecondaryTask(client, task, this.run.getScheduledTask(), this.run.getRunBy(),this.run.getClusterNodeID() );
		if (logger.isDebugEnabled())
			logger.debug(NLS.TASK_RUNNER_THREAD_STARTED_2 + taskRunID + NLS.TASK_STARTED_SUBTASK_1 +getTaskName() + NLS.TASK_STARTED_SUBTASK_2 + task.getTaskName()+ NLS.TASK_STARTED_SUBTASK_3 + taskRun.getTaskRunID() +"" );
		return taskRun;
	}
	/**
	 * Logs at fatal level with the summarized message and full throwable, then marks the run as an
	 * error; the run must already be set.
	 */
	protected void fatalError( Throwable t){
		logger.fatal( new TaskLog4JMsg( run.getTaskRunID(), NLS.TASK_FATAL_ERROR + getUsefulMessage( t ) ), t);
		setStateError();
	}
	/**
	 * Same outcome as fatalError but logged at error level, for expected server failures.
	 */
	protected void taskError( ServerException e ){
		logger.error( new TaskLog4JMsg( run.getTaskRunID(), getUsefulMessage( e )), e);
		setStateError();
	}
	protected String getMessage( Throwable e ){
		return getMessage( e, NLS.TASK_GENERAL_ERROR );
	}
	/**
	 * Prefixes the formatted exception text with the given base string.
	 */
	protected String getMessage( Throwable e, String base ){
		return base + ExceptionMessages.format( e );
	}
	protected String getUsefulMessage( Throwable t ){
		return ExceptionMessages.summarize( t );
	}
	/** A copy through a serialization round trip: Thread.clone() always fails, and the copy is a new, unstarted thread. */
	public Object clone() throws CloneNotSupportedException{
		try {
			Task copy = (Task) BaseScheduledTask.deserialize( BaseScheduledTask.serialize( this));
			// Resets the per-run fields on the deserialized copy.
			copy.init();
			return copy;
		} catch (OMException e) {
			throw (CloneNotSupportedException) new CloneNotSupportedException( e.getMessage()).initCause( e);
		}
	}
	public abstract int[] getRequiredPermissions();
	public final boolean isSeconaryTask() { return isSeconaryTask; }
	public final void setSeconaryTask(boolean isSeconaryTask) { this.isSeconaryTask = isSeconaryTask;}
	public boolean isSystemTask(){ return false;}
	public boolean isDeletableTask(){ return true;}
	/**
	 * Tasks without an API form throw by default; subclasses override to expose one.
	 */
	public Map toMapForApi(){throw new UnsupportedOperationException(NLS.NO_API + getTaskName() +NLS.NO_API_1);}
	public boolean canRunForDisabledHost(){ return false;}

	// strings are stored masked with a repeating five-value XOR key
	private static String decode( String masked ){
		char[] chars = masked.toCharArray();
		for( int i = 0; i < chars.length; i++ ){
			int key;
			switch( i % 5 ){
				case 0: key = 32; break;
				case 1: key = 105; break;
				case 2: key = 45; break;
				case 3: key = 126; break;
				default: key = 125; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	//--------------------------------------------------------------------------
	// NLS STRINGS
	//--------------------------------------------------------------------------
	private static class NLS{
		static final String TASK_RUNNER_THREAD_STARTED_4 = decode(""), TASK_RUNNER_THREAD_STARTED_3 = decode(""), TASK_RUNNER_THREAD_STARTED_2 = decode(""),
		TASK_STARTED_SUBTASK_2 = decode(""), TASK_STARTED_SUBTASK_3 = decode(""), TASK_STARTED_SUBTASK_1 = decode(""),
		TASK_GENERAL_ERROR = decode(""), STATUS_MESSAGE_STARTED = decode(""), NO_API_1 = decode(""), NO_API = decode(""),
		ERROR_SAVING_TASK_RUN = decode(""), TASK_FATAL_ERROR = decode(""), STATUS_MESSAGE_IN_WORK_QUEUE = decode(""), CANNOT_UPDATE_PROGRESS = decode(""),
		TASK_RUNNER_THREAD_EXECUTING_TASK = decode(""), TASK_RUNNER_THREAD_STARTED_SUCCESSFULLY = decode(""), TASK_RUNNER_THREAD_DOING_THE_WORK = decode(""), TASK_RUNNER_THREAD_IS_ERROR = decode(""),
		STARTING_TASK_LOG_MESSAGE = decode(""), FOR_CLIENT = decode(""), FATAL_ERROR_RUN_IS_NOT_SET = decode(""), CLIENT_ID_EQ = decode(""),
		OUT_OF_MEMROY_ERROR = decode(""), STATUS_MESSAGE_TERMINATED_WITH_ERROR = decode(""), TASK_RUNNER_THREAD_REMOVING_FROM_RUN_Q = decode(""), TASK_RUNNER_THREAD_REMOVED_FROM_RUN_Q = decode(""),
		TASK_RUN_ID_MISMATCH = decode(""), TASK_RUN_FINISHED_OK = decode("");
	}
}
