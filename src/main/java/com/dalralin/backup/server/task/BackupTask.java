/*
 * Runs a host's backup as a task. It checks that the host and its active set are ready and opens a
 * new incremental group. Whole disks are backed up through a secondary task and partitions through
 * a worker. Then, if the run is not in the error state, it trims, shrinks and verifies through
 * further secondary tasks. Device paths come from the configured lists or, when all active devices
 * are wanted, are reloaded from the peer clients before each phase. The reported task type depends
 * on a cached check of whether every partition already has a finished base, and a separate cleanup
 * path runs disk and partition workers in turn.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.backup.MySQLBackupWorker;
import com.dalralin.backup.server.task.worker.standard.DiskBackupWorker;
import com.dalralin.backup.server.task.worker.IncrementalBackupWorker;
import com.dalralin.backup.server.task.worker.IncrementalFileListWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Serializable so a configured task can be stored; the passphrase field is transient and is not
 * kept with it.
 */
public class BackupTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BackupTask.class.getName());
	public static final String NAME;
	public static final String DESCRIPTION;
	
	public static final int[] REQUIRED_PERMISSIONS;
	
	/**
	 * Raw Vectors of String device paths; the constructor and setters turn null into an empty
	 * Vector, and the load methods may replace them wholesale.
	 */
	protected Vector partitionDevicePaths;
	protected Vector diskDevicePaths;
	/**
	 * When true, the load methods discard the configured paths and use every enabled device of the
	 * host instead.
	 */
	protected boolean backupAllActiveDevices;
	/**
	 * Gates generateFileLists; when false no file list worker runs even if partitions were backed
	 * up.
	 */
	protected boolean generateFileList;
	/** The disk safe's passphrase for the file lists of an encrypted disk safe. */
	protected transient String passphrase;
	protected boolean runVerify = false;
	/**
	 * Stored inverted: isRunDefrag returns its negation, so the default false means the shrink
	 * step runs.
	 */
	protected boolean skipDefrag = false;
	/**
	 * Zero or below is turned into -1 by init; whether a value means unlimited is decided by
	 * EnforceMaxIncrementalsTask.isUnlimitedIncrementals.
	 */
	protected int maxIncrementals;
	
	/**
	 * Cache for allHaveSeed: once a check finishes, the stored answer is returned without asking
	 * the peer clients again until init clears both flags.
	 */
	protected boolean hasCheckedAllHaveSeed = false;
	protected boolean allHaveSeed = false;

	/**
	 * Log and error texts looked up by index throughout the class; index 20 is also read as a
	 * system property name that picks the partition worker.
	 */
	private static final String[] STRINGS;
	
	static  {
		NAME = decode("");
		DESCRIPTION = decode("");
		STRINGS = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
		};
		REQUIRED_PERMISSIONS = new int[]{4, 8};
	}

	// Reverses the XOR encoding of the embedded strings
	private static String decode(String encoded) {
		char[] _chArr = encoded.toCharArray();
		// The key character cycles every five positions, so index 7 uses the same key as index 2;
		// the result is interned so equal texts share one instance.
		for (int _i = 0; _i < _chArr.length; _i++) {
			char _chr = _chArr[_i];
			int _switch = _i % 5;
			switch (_switch) {
				case 0:  _chr ^= 'A';break;
				case 1:  _chr ^= '@';break;
				case 2:  _chr ^= '.';break;
				case 3:  _chr ^= 't';break;
				default: _chr ^= 'H';break;
			}
			_chArr[_i] = _chr;
		}
		return new String(_chArr).intern();
	}

	@Override
	public void init()
	{		
		// Clearing the seed cache makes a reused task recompute its type for the new run; a
		// non-positive maximum such as 0 becomes -1.
		super.init();
		hasCheckedAllHaveSeed = false;
		allHaveSeed = false;
		
		if(maxIncrementals <=0){
			maxIncrementals = -1; 
		}
	}
	
	/**
	 * Null lists become empty Vectors so later loops and isEmpty checks need no null guard; file
	 * lists, verify and all-devices start off and the maximum starts at -1.
	 */
	public BackupTask(Vector diskDevicePaths, Vector partitionDevicePaths) {
		
		 this.partitionDevicePaths = partitionDevicePaths;
		 if(this.partitionDevicePaths == null){
			 this.partitionDevicePaths = new Vector();
		 }
		 
		 this.diskDevicePaths = diskDevicePaths;
		 if(this.diskDevicePaths == null){
			 this.diskDevicePaths = new Vector();
		 }
		 
		 this.generateFileList = false;
		 this.runVerify = false;
		 this.backupAllActiveDevices = false;
		 this.maxIncrementals = -1;
	}
	
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public void setProgressFinished() {
		super.setProgressFinished();
		
		// Records the run's host, end time, state and ID as the host's last backup; any failure,
		// even an Error, is only logged so finishing is not disturbed.
		try {
			PeerClientFactory.getPeerClientFactory()
				.getHostPeerClient()
				.doUpdateLastBackupTaskFields(
						run.getHostID(), 
						run.getTimeEnded(), 
						run.getRunState(), 
						run.getTaskRunID());
		} catch (Throwable e) {
			logger.error(STRINGS[33], e);
		}
	}

	public int getTaskType() {
		// Starts as a seed backup and becomes a regular backup only when every partition has a
		// finished base; if the check throws, the type becomes TYPE_INVALID.
		int type = TYPE_SEED_BACKUP_TASK;
		
		try {
			if(allHaveSeed()){
				type = TYPE_BACKUP_TASK;
			}
		} catch (ServerException e) {
			String msg = e.getMessage();
			if(msg == null){
				msg = "";
			}
			logger.fatal(new TaskLog4JMsg(taskRunID, STRINGS[37] + msg), e);
			logger.fatal(e);
			type = TYPE_INVALID;
		}

		if(logger.isDebugEnabled()){
			logger.warn(new TaskLog4JMsg(taskRunID, STRINGS[38] + type));
		}

		return type;

	}
	
	/**
	 * Returns true when each partition to back up has a finished base device in the active set.
	 * The flag starts true and is cleared by any partition whose base lookup is not found, so
	 * paths A (with base) and B (without) give false. A path unknown for the host is only logged
	 * and leaves the flag alone, and an empty list gives true. A null run throws before the cache
	 * is marked, so a later call checks again.
	 */
	protected boolean allHaveSeed() throws ServerException{
		if(hasCheckedAllHaveSeed)
			return allHaveSeed;
		
		allHaveSeed = true;
		
		if(run == null){
			throw new ServerException(STRINGS[36]);
		}
		
		Partition p = null;
		
		Host h = run.getHost();
		loadPartitionDevicePaths();
		
		for(Object objPath : partitionDevicePaths){
			String path = (String)objPath;
			
			try {
				p = PeerClientFactory.getPeerClientFactory()
					.getPartitionPeerClient()
					.doGetByPK(path, h);
				
				try{
					PeerClientFactory.getPeerClientFactory()
						.getIncrementalPeerClient()
						.doGetLastFinishedSetBaseDevice(h.getActiveSet(), p);
				}catch(OMNotFoundException me){
					allHaveSeed = false;
				}
			} catch (OMNotFoundException e) {
				logger.warn(new StringBuilder().append(STRINGS[34]).append(path).append(STRINGS[35]).toString());
			}
		}
		
		hasCheckedAllHaveSeed = true;

		return allHaveSeed;
	}

	protected void loadPartitionDevicePaths() throws ServerException
	{
		// Only in all-devices mode is the list replaced, with every enabled partition path of the
		// host from offset 0 and no practical limit; lookup failures become a ServerException.
		if(backupAllActiveDevices){
			try {
				partitionDevicePaths = PeerClientFactory.getPeerClientFactory()
						.getPartitionPeerClient()
						.doGetPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new ServerException(STRINGS[27], e);
			}
		}

		// A null list, whether configured or fetched, becomes an empty Vector so callers can
		// iterate safely.
		if(partitionDevicePaths == null){
			partitionDevicePaths = new Vector();
		}
	}

	protected void loadDiskDevicePaths()  throws ServerException
	{
		// Same rule as loadPartitionDevicePaths, applied to whole-disk paths through the disk peer
		// client.
		if(backupAllActiveDevices){
			try {
				diskDevicePaths = PeerClientFactory.getPeerClientFactory()
						.getDiskPeerClient()
						.doGetPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new ServerException(STRINGS[39], e);
			}
		}

		if(diskDevicePaths == null){
			diskDevicePaths = new Vector();
		}
	}

	public boolean needsTaskLock() {
		return true;
	}
	
	public String getClassName(){
		return BackupTask.class.getName();
	}
	
	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}
	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		if(partitionDevicePaths == null){
			partitionDevicePaths = new Vector();
		}
		this.partitionDevicePaths = partitionDevicePaths;
	}
	
	public boolean isBackupAllActiveDevices() {
		return backupAllActiveDevices;
	}
	
	
	public void setBackupAllActiveDevices(boolean backupAllActiveDevices) {
		this.backupAllActiveDevices = backupAllActiveDevices;
	}
	

	/**
	 * Runs disk cleanup, then partition cleanup, checking for interruption before each. A
	 * ServerException in the disk phase sets the error state and returns before partitions are
	 * touched. In the partition phase a DirtyException sets error and is rethrown, while a
	 * ServerException sets error and the run is still returned.
	 */
	protected TaskRun cleanupTask() throws DirtyException, ServerException, InterruptedException {
		if(logger.isDebugEnabled()){
			logger.debug(STRINGS[32]);
		}
		TaskWorker worker;
		
		updateProgress(TaskRun.PROGRESS_UNKNOWN);
		
		signal.checkInterrupt();
		
		try {
			loadDiskDevicePaths(); 
			
			new DiskBackupWorker(getSignal(), run, diskDevicePaths).doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[29]));
		} catch (ServerException ex) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[28] + ex.getMessage()));
			if(logger.isDebugEnabled()){
				logger.debug(STRINGS[28], ex);
			}
			setStateError();
			return run;
		}
		
		signal.checkInterrupt();
		
		try {
			loadPartitionDevicePaths();
			
			if(System.getProperties().getProperty(STRINGS[20]) != null)
			{
				worker = new com.dalralin.backup.server.task.worker.cleanup.PartitionCleanupWorker(getSignal(), run, partitionDevicePaths);
			}else{
				worker = new com.dalralin.backup.server.task.worker.cleanup.PartitionCleanupWorker(getSignal(), run, partitionDevicePaths);
			}
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[30]));
		} catch(DirtyException ex){
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[31] + ex.getMessage()));
			logger.error(STRINGS[31], ex);
			setStateError();
			throw ex;
		}catch (ServerException ex) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[31] + ex.getMessage()));
			logger.error(STRINGS[31], ex);
			setStateError();
		}
		return run;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		TaskWorker worker;
		Host h = run.getHost();
		
		// The host must have finished init before any group is opened.
		if(!h.isHostInitDone()){
			throw new ServerException(STRINGS[7]);
		}
		
		Set s; //The active set for thos host
		IncrementalGroup group;
		try {
			s = run.getHost().getActiveSet();
			try {
				group = PeerClientFactory.getPeerClientFactory().
							getIncrementalPeerClient()
							.startNewIncrementalGroup(s);
			} catch (OMException e) {
				throw new ServerException(STRINGS[1], e);
			}
			    
			// An encrypted set may only be backed up once its encryption setup is finished.
			if( s.isUsingEncryption() &&!s.isEncryptInitDoneFinished() ){
				throw new ServerException(STRINGS[2]);
			}
			    
		} catch (OMException e) {
			throw new ServerException(STRINGS[16], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(STRINGS[9], e);
		}
		
	    Task secondary;
		updateProgress(0);
		
		logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[6]));
		
		getSignal().checkInterrupt();
		
		// Both lists are reloaded here so an all-devices task works on the host's current devices.
		loadDiskDevicePaths();
		loadPartitionDevicePaths();
		
		if(diskDevicePaths== null || diskDevicePaths.isEmpty()){
			logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[0]));
		}else{
			logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[13]));
			// Disks go through a secondary task that shares this incremental group, so disk and
			// partition recovery points of this run belong together.
			secondary = new PartBackupTask(diskDevicePaths, group);
			runSecondaryTask(run.getHost(), secondary);
			logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[17]));
		}

		if(partitionDevicePaths== null || partitionDevicePaths.isEmpty()){
			logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[5]));
		}else{
			logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[10]));
			// The choice rests only on whether the system property named by STRINGS[20] is set:
			// set gives the MySQL worker, unset the incremental worker.
			if(System.getProperties().getProperty(STRINGS[20]) != null)
			{
				worker = new MySQLBackupWorker(getSignal(), run, partitionDevicePaths,group);
			}else{
				worker = new IncrementalBackupWorker(getSignal(), run, partitionDevicePaths,group);
			}
			
			getSignal().checkInterrupt();
			
			// A DirtyException is passed to taskError and propagates; a ServerException is passed
			// to taskError and the method goes on to the state check below.
			try {
				
				worker.doWork();
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[3]));
				// File lists are made only after the partition worker returns normally.
				generateFileLists(s.getSetID(), group);
			} catch (DirtyException ex) {
					taskError(ex);
				throw ex;
			} catch (ServerException ex) {
					taskError(ex);
			}
		}
		
		getSignal().checkInterrupt();
		
		// Trimming, shrinking and verifying run only when the run is not in the error state;
		// otherwise only the closing log line follows.
		if(run.getRunState() != TaskRun.STATE_ERROR){
			
			if(!isUnlimitedIncrementals()){
				logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[18]));
				// A secondary task trims the active set to maxIncrementals; it is skipped when the
				// maximum counts as unlimited.
				secondary = new EnforceMaxIncrementalsTask(run.getHost().getActiveSet(), maxIncrementals);
				runSecondaryTask(run.getHost(), secondary);
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[15]));
			}else{
				logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[19]));
			}
			
			getSignal().checkInterrupt();
			
			if(isRunDefrag()){
				logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[12]));
				secondary = new ShrinkTask(run.getHost().getActiveSet());
				runSecondaryTask(run.getHost(), secondary);
				logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[14]));
			}
			
			getSignal().checkInterrupt();
			
			if(runVerify){
				logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[8]));
				// Verification covers the active set's last recovery point for the same partition
				// list just backed up.
				VerifyDiskSafeTask vTask = new VerifyDiskSafeTask(run.getHost().getActiveSet().getSetID());
				vTask.setPartitionDevicePaths(partitionDevicePaths);
				vTask.setVerifyLastIncremental(true);
				runSecondaryTask(run.getHost(), vTask);
				logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[11]));
			}
			
			// Any warning bit in the run state turns the final result into error; a state without
			// STATE_WARN ANDs to 0 and finishes OK.
			if( (this.run.getRunState()  & TaskRun.STATE_WARN) > 0){
				setStateError();
			}else{
				setStateFinishedOK();
			}
		}
		logger.info( new TaskLog4JMsg(run.getTaskRunID(), STRINGS[4]));
		return run;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isGenerateFileList() {
		return generateFileList;
	}

	public void setGenerateFileList(boolean generateFileList) {
		this.generateFileList = generateFileList;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	/**
	 * When a file list is asked for, makes the file list of each partition's new recovery point
	 * of the group.
	 */
	protected void generateFileLists(long setID, IncrementalGroup group) throws ServerException, InterruptedException {
		// Only finished recovery points of partitions get a file list; disks and unfinished ones
		// are skipped, and interruption is checked before each list. The passphrase is null unless
		// setPassphrase was called.
		if (!generateFileList) {
			return;
		}
		for (Incremental incremental : group.getIncrementals()) {
			if (incremental.getDevice().isPartition() && incremental.isIncrementalFinished()) {
				getSignal().checkInterrupt();
				new IncrementalFileListWorker(getSignal(), run, incremental.getIncrementalID(), setID,
						incremental.getDevice().getDevicePath(), passphrase).doWork();
			}
		}
	}

	public boolean isRunVerify() {
		return runVerify;
	}

	public void setRunVerify(boolean runVerify) {
		this.runVerify = runVerify;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}

	public void setDiskDevicePaths(Vector diskDevicePaths) {
		if(diskDevicePaths == null){
			diskDevicePaths = new Vector();
		}
		this.diskDevicePaths = diskDevicePaths;
	}

	public int getMaxIncrementals() {
		return maxIncrementals;
	}

	public void setMaxIncrementals(int maxIncrementals) {
		this.maxIncrementals = maxIncrementals;
	}
	
	/**
	 * Delegates so the rule for an unlimited maximum, such as -1 from init, lives in one place.
	 */
	public boolean isUnlimitedIncrementals(){
		return EnforceMaxIncrementalsTask.isUnlimitedIncrementals(maxIncrementals);
	}

	public boolean isRunDefrag() {
		return !skipDefrag;
	}

	public void setRunDefrag(boolean runDefrag) {
		// Stored as the negation, so runDefrag true keeps skipDefrag false.
		this.skipDefrag = !runDefrag;
	}
	
	/**
	 * Builds the API view of the settings keyed by texts from STRINGS; the path lists are copied
	 * into new arrays by toArray, so callers do not get the Vectors themselves.
	 */
	public Map toMapForApi(){
		Map m = new HashMap();
		m.put(STRINGS[26], new Integer(getMaxIncrementals()));
		m.put(STRINGS[21], new Boolean(isRunVerify()));
		m.put(STRINGS[22], new Boolean(isRunDefrag()));
		m.put(STRINGS[25], new Boolean(isBackupAllActiveDevices()));
		m.put(STRINGS[23], getDiskDevicePaths().toArray());
		m.put(STRINGS[24], getPartitionDevicePaths().toArray());
		return m;
	}
}
