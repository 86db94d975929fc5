/*
 * Copies chosen paths from a host's backed-up partitions into an archive. doWork first calls
 * collectPaths, which loads the host's partitions and files each include, exclude and ignore path
 * under the partition with the deepest matching mount point, then loadIncrementals, which picks
 * one incremental per partition. It then takes batches of partitions not yet completed, opens a
 * FileSystemHandle for each and walks every queued path with backupPath. backupPath recurses into
 * expanded directories and writes each resolved entry to the archive. A path that does not resolve
 * on its own partition is queued under the partition that owns it, so a later batch may pick it
 * up.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * ArchiveFilesWorker selects an incremental for each partition and writes
 * the selected paths from the backup set into an archive.
 * 
 *
 */
public class ArchiveFilesWorker extends TaskWorker {
	
	/**
	 * Shared log4j logger; logMessage writes through it, tagged with the task run ID when a run is
	 * present.
	 */
	private static Logger log = Logger.getLogger(ArchiveFilesWorker.class.getName());
	
	/**
	 * Host whose partitions hold the files.
	 */
	protected Host host;
	/**
	 * Backup set to read files from.
	 */
	protected Set backupSet;
	/**
	 * Incremental to work off of.
	 */
	protected Incremental currentIncremental;
	/**
	 * Passphrase of an encrypted disk safe.
	 */
	protected String passphrase;
	
	/**
	 * Archive output to write files into.
	 */
	protected FileArchiveOutputStreamWrapper archive;
	
	/**
	 * Set to true to use the last finished incremental of each partition in the set.
	 */
	protected Boolean lastSetOnly;
	/**
	 * Only read and written through getCheckOnly and setCheckOnly; the archive steps below never
	 * consult it.
	 */
	protected Boolean checkOnly;
	/**
	 * List of paths to include.
	 */
	protected List includePaths = null;
	/**
	 * List of paths to exclude.
	 */
	protected List excludePaths = null;
	/**
	 * List of paths to ignore.
	 */
	protected List ignorePaths = null;
	/**
	 * Partition to list of paths.
	 */
	protected transient Map pathsByPartition = new HashMap();
	/**
	 * Partition to its mount point split into segments.
	 */
	protected transient Map mountSegments = new HashMap();
	/**
	 * Partitions that have been backed up already.
	 */
	protected transient java.util.Set completedPartitions = new HashSet();
	
	/**
	 * Incremental selected for each partition.
	 */
	protected transient Map incrementalsByPartition = new HashMap();
	
	/**
	 * Paths whose directory contents are expanded recursively.
	 */
	protected transient List expandedPaths = new ArrayList();
	
	/**
	 * Leaves the archive null, so setArchive must be called before doWork, because backupPath
	 * writes every resolved entry through it.
	 */
	public ArchiveFilesWorker(TaskSignal signal, TaskRun taskRun, Host host, Set backupSet, Incremental currentIncremental){
		this(signal, taskRun, host, backupSet, currentIncremental, null);
	}
	
	public ArchiveFilesWorker(TaskSignal signal, TaskRun taskRun, Host host, Set backupSet, Incremental currentIncremental, FileArchiveOutputStreamWrapper archive){
		super(signal, taskRun);
		this.host = host;
		this.backupSet = backupSet;
		this.currentIncremental = currentIncremental;
		this.archive = archive;
	}
	

	/**
	 * Without a signal or task run, checkCancelled does nothing and logMessage logs plain messages
	 * with no run ID.
	 */
	public ArchiveFilesWorker(Host host, Set backupSet, Incremental currentIncremental, FileArchiveOutputStreamWrapper archive){
		this(null, null, host, backupSet, currentIncremental, archive);
	}

	public Host getHost() {
		return host;
	}
	
	public void setHost(Host host) {
		this.host = host;
	}
	
	/**
	 * Despite its name, returns the passphrase field, which backupPartition hands to each
	 * FileSystemHandle through setPath.
	 */
	public String getBasePath() {
		return passphrase;
	}
	
	public void setBasePath(String passphrase) {
		this.passphrase = passphrase;
	}
	
	public Set getBackupSet(){
		return backupSet;
	}
	
	public void setBackupSet(Set backupSet){
		this.backupSet = backupSet;
	}
	
	public Incremental getCurrentIncremental(){
		return currentIncremental;
	}
	
	public void setCurrentIncremental(Incremental currentIncremental){
		this.currentIncremental = currentIncremental;
	}
	
	public Boolean getCheckOnly() {
		return checkOnly;
	}
	
	public void setCheckOnly(Boolean checkOnly){
		this.checkOnly = checkOnly;
	}
	
	public List getIncludePaths(){
		return includePaths;
	}
	
	public List getExcludePaths(){
		return excludePaths;
	}
	
	public List getIgnorePaths(){
		return ignorePaths;
	}
	
	public Boolean getLastSetOnly() {
		return lastSetOnly;
	}
	
	public void setLastSetOnly(Boolean lastSetOnly){
		this.lastSetOnly = lastSetOnly;
	}
	
	public void setArchive(FileArchiveOutputStreamWrapper archive) {
		this.archive = archive;
	}
	
	/**
	 * Must be called with non-null lists before doWork, since collectPaths iterates all three
	 * lists and getLatestIncrementalTime refuses to run while any is null.
	 */
	public void setPathLists(List includePaths, List excludePaths, List ignorePaths) throws ServerException {
		this.includePaths = includePaths;
		this.excludePaths = excludePaths;
		this.ignorePaths = ignorePaths;
	}
	
	/**
	 * Scans the incrementals chosen per partition and keeps the newest creation time.
	 * Date.compareTo returns 1 only when the candidate is later. An empty map returns null.
	 * Example: with incrementals created at 10:00 and 12:00, the result is 12:00.
	 */
	public Date getLatestIncrementalTime() throws ServerException {
		int breakFlag = TaskWorker.breakFlag;
		
		if ((this.includePaths == null) || (this.excludePaths == null) || (this.ignorePaths == null)) {
			throw new ServerException(strings[9]);
		}
		
		Date latestTime = null;
		for (Incremental i : (Collection<Incremental>) incrementalsByPartition.values()) {
			if ((latestTime == null) || (i.getTimeIncrementalCreated().compareTo(latestTime) == 1)) {
				latestTime = i.getTimeIncrementalCreated();
			}
			if (breakFlag != 0) {
				break;
			}
		}
		
		return latestTime;
	}
	
	/**
	 * Groups every partition that is not yet completed by how many mount segments it has, then
	 * flattens the groups into one list. Because HashMap key order is not fixed, the batch is not
	 * sorted by depth. Partitions skipped by loadPartitions never appear here.
	 */
	protected List nextPartitionBatch(){
		int breakFlag = TaskWorker.breakFlag;
		List partitionBatch = new ArrayList();
		Map partitionsByDepth = new HashMap();
		for (Partition partition : (java.util.Set<Partition>) mountSegments.keySet()) {
			if (completedPartitions.contains(partition)) {
				continue;
			}
			int depth = ((String[]) mountSegments.get(partition)).length;
			if (partitionsByDepth.get(Integer.valueOf(depth)) == null) {
				partitionsByDepth.put(Integer.valueOf(depth), new HashSet());
			}
			((java.util.Set) partitionsByDepth.get(Integer.valueOf(depth))).add(partition);
			
			if (breakFlag != 0) {
				break;
			}
		}
		for (Integer depth : (java.util.Set<Integer>) partitionsByDepth.keySet()) {
			partitionBatch.addAll((Collection) partitionsByDepth.get(depth));
			if (breakFlag != 0) {
				break;
			}
		}
		return partitionBatch;
	}
	
	/**
	 * The order of steps matters: collectPaths must fill mountSegments and pathsByPartition before
	 * loadIncrementals reads them. lastSetOnly must be set first, because unboxing a null Boolean
	 * here throws NullPointerException.
	 */
	@Override
	public void doWork() throws ServerException, InterruptedException {
		int breakFlag = TaskWorker.breakFlag;
		
		collectPaths();
		loadIncrementals();
		
		// completedPartitions is transient, so after deserialization it may be null and is
		// recreated here.
		if (completedPartitions == null) {
			completedPartitions = new HashSet();
		}
		
		
		List partitions = nextPartitionBatch();

		if (lastSetOnly) {
			logMessage(strings[0]);
		}


		// Loops until a batch comes back empty. A partition is marked completed right after
		// backupPartition returns, so it is never picked again, even if backupPath later queues
		// more paths for it.
		while (!partitions.isEmpty()) {
			for (Partition partition : (List<Partition>) partitions) {
				backupPartition(partition);
				completedPartitions.add(partition);
				if (breakFlag != 0) {
					break;
				}
			}
			partitions = nextPartitionBatch();
			if (breakFlag != 0) {
				break;
			}
		}
	}
	
	/**
	 * Lets the task signal abort the work by throwing InterruptedException; without a signal this
	 * is a no-op.
	 */
	protected void checkCancelled() throws InterruptedException {
		if (this.signal != null) {
			this.signal.checkInterrupt();
		}
	}
	
	/**
	 * With a task run, the message is logged tagged with the run ID; it is also logged untagged
	 * when there is no run or when TaskWorker.breakFlag is nonzero.
	 */
	protected void logMessage(String message) {
		if (this.run != null) {
			log.info(new TaskLog4JMsg(this.run.getTaskRunID(), message));
			if (TaskWorker.breakFlag == 0) {
				return;
			}
		}
		log.info(message);
	}
	
	/**
	 * With lastSetOnly, each partition uses its own last finished incremental in the backup set;
	 * otherwise it uses the incremental tied to currentIncremental, as found by
	 * getBaseIncremental.
	 */
	protected Incremental selectIncremental(Partition partition) throws ServerException {
		if (lastSetOnly.booleanValue()) {
			return getLastFinishedIncremental(partition);
		}
		return getBaseIncremental(partition, currentIncremental);
	}
	
	/**
	 * Partitions with no queued paths return before any handle is opened. The handle reads the
	 * incremental chosen for this partition. An open failure is logged and rethrown, which stops
	 * doWork.
	 */
	protected void backupPartition(Partition partition) throws ServerException, InterruptedException {
		int breakFlag = TaskWorker.breakFlag;
		checkCancelled();
		if ((pathsByPartition.get(partition) == null) || (((List) pathsByPartition.get(partition)).isEmpty())) {
			return;
		}
		
		logMessage(strings[7] + partition.getDevicePath());

		FileSystemHandle fsHandle = null;
		Incremental backupFrom = (Incremental) incrementalsByPartition.get(partition);
		checkCancelled();
		try{
			fsHandle = new FileSystemHandle(this.host, this.backupSet, partition, backupFrom);
			if (passphrase != null) {
				fsHandle.setPath(passphrase);
			}
			fsHandle.open();
		} catch(ServerException ex) {
			log.error(strings[8], ex);
			throw ex;
		}
		
		for (String path : (List<String>) pathsByPartition.get(partition)) {
			checkCancelled();
			
			logMessage(strings[6] + path);

			// The remote path is the path relative to the partition. Example: if the mount point
			// after the strings[4] replacement is /home, the path /home/user/a becomes /user/a.
			// String.replace removes every occurrence of the mount point, not only the leading
			// one. A partition with an empty mount point uses the path unchanged.
			String remotePath = null;
			if (!partition.getDeviceMountPoint().equals("")) {
				remotePath = path.replace(partition.getDeviceMountPoint().replaceAll(strings[4], ""), "");
			} else {
				remotePath = path;
			}

			String formattedPath = normalizePath(path);
			String formattedOffset = normalizePath(remotePath);
			

			// Failures for one path are logged and the loop moves on, so one bad path does not
			// stop the rest of the partition.
			try{
				backupPath(formattedOffset, formattedPath, fsHandle);
			} catch(ServerException ex){
				log.error(ex.getMessage(), ex);
			}

			if (breakFlag != 0) {
				break;
			}
		}

		// The handle is closed only after every path has been processed.
		fsHandle.close();
	}
	
	/**
	 * A path matching the strings[14] pattern loses its first two characters; the prefix and
	 * suffix tests below then trim one character from each end.
	 */
	protected String normalizePath(String path) {
		if (path.matches(strings[14])) {
			path = path.substring(2, path.length());
		}

		if (path.startsWith("")) {
			path = path.substring(1, path.length());
		}

		if (path.endsWith("")) {
			path = path.substring(0, path.length() - 1);
		}
		
		return path;
	}
	
	/**
	 * Picks a reader by file type: directory, regular file, or the metadata reader for the third
	 * type code. Any other type returns null, and that null is still passed to archive.write.
	 */
	protected Entry createArchiveEntry(Inode in, FileSystemHandle fsh) throws ServerException {
		switch (FileModes.getFileType(in)) {
		case 16384: 
			return fsh.getDirectory(in);
		case 32768: 
			return fsh.getFile(in);
		case 40960: 
			return fsh.getMetadata(in);
		}
		return null;
	}
	
	/**
	 * path is the offset inside the open file system and locates the inode; realPath is the full
	 * host path used as the archive name and as the key for expansion.
	 */
	protected void backupPath(String path, String realPath, FileSystemHandle fsh) throws ServerException, InterruptedException {
		int breakFlag = TaskWorker.breakFlag;
		if (path.equals("")) {
			path = "";
		}

		InodePointer resolvePtr = fsh.resolvePath(path);
		checkCancelled();
		
		// An unresolved path may lie on another mounted partition. It is queued under the
		// partition whose mount point matches most deeply, and that partition's incremental is
		// selected the first time it is seen. If no partition matches, or the match is the one
		// already open, the path is reported missing by throwing.
		if (resolvePtr == null) {
			if (!realPath.startsWith("")) {
				realPath = "" + realPath;
			}

			Partition realPartition = findPartitionForPath(realPath);
			if ((realPartition == null) || (realPartition.equals(fsh.getPartition()))) {
				throw new ServerException(strings[2] + realPath);
			}
			if (pathsByPartition.get(realPartition) == null) {
				pathsByPartition.put(realPartition, new ArrayList());
				incrementalsByPartition.put(realPartition, selectIncremental(realPartition));
			}
			((List) pathsByPartition.get(realPartition)).add(realPath);
			return;
		}
		
		checkCancelled();

		Inode rootIn = fsh.toHandle(resolvePtr);
		int fileType = FileModes.getFileType(rootIn);
		FileContentStream fcs = null;

		boolean isDirectory = false;
		if (fileType == 16384) {
			isDirectory = true;
		}
		
		// Only directories whose real path is in expandedPaths are walked. The include paths are
		// seeded in collectPaths, and each child is added around its recursive call, so the walk
		// goes all the way down beneath an included directory. Exclude and ignore paths are never
		// added, so only their own entry is written.
		if ((isDirectory)
				&& (this.expandedPaths.contains(realPath))) {
			Directory df = fsh.getDirectory(rootIn);

			for (String dfName : (java.util.Set<String>) df.getEntries().keySet()) {
				// Skips two entry names, the second taken from strings[1], so a directory does not
				// recurse into itself or its parent.
				if ((dfName.equals("")) || (dfName.equals(strings[1]))) { continue;
				}
				String fileName = "";
				// At the partition root the offset is empty, so the child offset is just the entry
				// name; otherwise it is joined onto the parent offset.
				if (path.equals("")) {
					fileName = dfName;
				} else {
					fileName = path + "" + dfName;
				}

				String fileRealName = realPath + "" + dfName;
				
				this.expandedPaths.add(fileRealName);
				backupPath(fileName, fileRealName, fsh);
				this.expandedPaths.remove(fileRealName);
				
				if (breakFlag != 0) {
					break;
				}

			}

		}
		
		// Entries are written after their children, so a directory's own record follows its
		// contents in the archive.
		checkCancelled();

		if ((!isDirectory) || (isDirectory)) {
			// Only regular files get a content stream; every other type is written with a null
			// stream.
			if (fileType == 32768) {
				fcs = fsh.getDataOf(rootIn);
			}

			Entry entry = createArchiveEntry(rootIn, fsh);

			this.archive.write(realPath, rootIn, entry, fcs);
		}

	}


	/**
	 * Partitions must be loaded first, because addPath resolves each path against mountSegments.
	 * Only include paths are marked for expansion, and they are stored normalized to match the
	 * realPath that backupPartition passes to backupPath.
	 */
	protected void collectPaths() throws ServerException {
		int breakFlag = TaskWorker.breakFlag;
		loadPartitions();
		if (this.pathsByPartition == null) {
			this.pathsByPartition = new HashMap();
		}
		
		if (this.expandedPaths == null) {
			this.expandedPaths = new ArrayList();
		}
		
		for (String inclPath : (List<String>) this.includePaths) {
			addPath(inclPath);
			this.expandedPaths.add(normalizePath(inclPath));
			if (breakFlag != 0) {
				break;
			}
		}
		for (String exclPath : (List<String>) this.excludePaths) {
			addPath(exclPath);
			if (breakFlag != 0) {
				break;
			}
		}
		for (String ignorePath : (List<String>) this.ignorePaths) {
			addPath(ignorePath);
			if (breakFlag != 0) {
				break;
			}
		}
	}
	
	/**
	 * Selects an incremental for every partition that has queued paths; a lookup failure throws
	 * and aborts doWork before any archiving starts.
	 */
	protected void loadIncrementals()
			throws ServerException {
		int breakFlag = TaskWorker.breakFlag;
		for (Partition partition : (java.util.Set<Partition>) this.pathsByPartition.keySet()) {
			this.incrementalsByPartition.put(partition, selectIncremental(partition));
			if (breakFlag != 0) {
				break;
			}
		}
	}

	/**
	 * Fetches every partition of the host in one page from 0 to Integer.MAX_VALUE. A general
	 * lookup failure and a not-found result become ServerExceptions with different messages.
	 */
	protected void loadPartitions() throws ServerException {
		int breakFlag = TaskWorker.breakFlag;
		if (this.mountSegments == null) {
			this.mountSegments = new HashMap();
		}

		Records partitions = null;
		try {
			partitions = PeerClientFactory.getPeerClientFactory()
					.getPartitionPeerClient()
					.doGetAllHost(this.host,
							0,
							Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new ServerException(strings[5], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[3]);
		}

		// The map is always rebuilt, so partitions from an earlier call do not linger.
		this.mountSegments = new HashMap();
		for (Partition p : (Iterable<Partition>) partitions) {
			// Partitions whose mount point is empty after the strings[4] replacement are skipped,
			// so they can never own a path. The rest are trimmed at the end and split into
			// segments, and the segment count is the depth that nextPartitionBatch and
			// findPartitionForPath compare.
			String partFix = p.getDeviceMountPoint().replaceAll(strings[4], "");

			if (partFix.equals("")) {
				continue;
			}

			if (partFix.endsWith("")) {
				partFix = partFix.substring(0, partFix.length() - 1);
			}

			this.mountSegments.put(p, partFix.split(""));

			if (breakFlag != 0) {
				break;
			}
		}
	}

	/**
	 * Returns the partition whose cleaned mount point prefixes the path and that has the most
	 * segments, so a nested mount wins over one that encloses it. When depths tie, the first in
	 * map order wins; if nothing matches, the result is null.
	 */
	protected Partition findPartitionForPath(String path) {
		int breakFlag = TaskWorker.breakFlag;
		Partition partition = null;
		int depth = 0;

		for (Partition p : (java.util.Set<Partition>) this.mountSegments.keySet()) {
			if ((path.startsWith(p.getDeviceMountPoint().replaceAll(strings[4], "")))
					&& (((String[]) this.mountSegments.get(p)).length > depth)) {
				depth = ((String[]) this.mountSegments.get(p)).length;
				partition = p;
			}
			if (breakFlag != 0) {
				break;
			}
		}

		return partition;
	}
	
	/**
	 * Throws when no partition owns the path. Duplicate paths are kept, so a path listed twice is
	 * processed twice.
	 */
	protected void addPath(String path) throws ServerException {
		Partition partition = findPartitionForPath(path);
		if (partition == null) {
			throw new ServerException(strings[13] + path);
		}

		if (this.pathsByPartition.get(partition) == null) {
			this.pathsByPartition.put(partition, new ArrayList());
		}

		((List) this.pathsByPartition.get(partition)).add(path);
	}
	
	/**
	 * Asks the incremental peer client for the last finished incremental of this partition within
	 * the backup set; a not-found result and other lookup errors become distinct ServerExceptions
	 * naming the device path.
	 */
	protected Incremental getLastFinishedIncremental(Partition partition)
			throws ServerException {
		Incremental incremental = null;

		try {
			incremental = PeerClientFactory
					.getPeerClientFactory()
					.getIncrementalPeerClient()
					.doGetLastFinishedSetPartition(this.backupSet,
							partition);
		} catch (OMException e) {
			throw new ServerException(strings[16]
					+ partition.getDevicePath() + "", e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[15]

					+ partition.getDevicePath() + strings[17]);
		}

		return incremental;
	}

	/**
	 * If the given incremental already belongs to this partition it is used as is; otherwise the
	 * peer client looks up the incremental of this partition in the set whose base is the given
	 * incremental's ID.
	 */
	protected Incremental getBaseIncremental(Partition partition, Incremental incremental)
			throws ServerException {
		if (incremental.getDevice().equals(partition)) {
			return incremental;
		}

		Incremental baseIncremental = null;

		try {
			baseIncremental = PeerClientFactory
					.getPeerClientFactory()
					.getIncrementalPeerClient()
					.doGetBySetBaseDeviceIncrementalID(this.backupSet,
							partition,
							incremental.getIncrementalID());
		} catch (OMException e) {
			throw new ServerException(
					strings[12], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[11]
					+ incremental.getIncrementalID()
					+ strings[10]
					+ partition.getDevicePath() + "");
		}

		return baseIncremental;
	}
	
	private static final String[] strings;
	static
	{
		// Fills the 18 slots in order through a small state machine. The state starts at -1, so
		// the default case stores slot 0 and moves to state 0. Each later state stores the current
		// slot and sets up the next one, until state 16 stores slot 17 and leaves the loop. Each
		// result is interned.
		String[] decrypted = new String[18];
		String[] out = decrypted;
		int outIdx = 0;
		String data = "";
		int state = -1;
		decode:
		while (true)
		{
			int last = state;
			char[] cipherChars = data.toCharArray();
			int size = cipherChars.length;
			// each character is XORed with a repeating five-value key
			for (int i = 0; i < size; i++)
			{
				int key;
				switch (i % 5)
				{
				case 0:
					key = 30;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 75;
					break;
				}
				cipherChars[i] = (char) (cipherChars[i] ^ key);
			}
			String result = new String(cipherChars).intern();
			switch (last)
			{
			case 0: 
				out[outIdx] = result;
				out = decrypted;outIdx = 2;data = "";
				state = 1;
				break;
			case 1: 
				out[outIdx] = result;
				out = decrypted;outIdx = 3;data = "";
				state = 2;
				break;
			case 2: 
				out[outIdx] = result;
				out = decrypted;outIdx = 4;data = "";
				state = 3;
				break;
			case 3: 
				out[outIdx] = result;
				out = decrypted;outIdx = 5;data = "";
				state = 4;
				break;
			case 4: 
				out[outIdx] = result;
				out = decrypted;outIdx = 6;data = "";
				state = 5;
				break;
			case 5: 
				out[outIdx] = result;
				out = decrypted;outIdx = 7;data = "";
				state = 6;
				break;
			case 6: 
				out[outIdx] = result;
				out = decrypted;outIdx = 8;data = "";
				state = 7;
				break;
			case 7: 
				out[outIdx] = result;
				out = decrypted;outIdx = 9;data = "";
				state = 8;
				break;
			case 8: 
				out[outIdx] = result;
				out = decrypted;outIdx = 10;data = "";
				state = 9;
				break;
			case 9: 
				out[outIdx] = result;
				out = decrypted;outIdx = 11;data = "";
				state = 10;
				break;
			case 10: 
				out[outIdx] = result;
				out = decrypted;outIdx = 12;data = "";
				state = 11;
				break;
			case 11: 
				out[outIdx] = result;
				out = decrypted;outIdx = 13;data = "";
				state = 12;
				break;
			case 12: 
				out[outIdx] = result;
				out = decrypted;outIdx = 14;data = "";
				state = 13;
				break;
			case 13: 
				out[outIdx] = result;
				out = decrypted;outIdx = 15;data = "";
				state = 14;
				break;
			case 14: 
				out[outIdx] = result;
				out = decrypted;outIdx = 16;data = "";
				state = 15;
				break;
			case 15: 
				out[outIdx] = result;
				out = decrypted;outIdx = 17;data = "";
				state = 16;
				break;
			case 16: 
				out[outIdx] = result;
				break decode;
			default: 
				out[outIdx] = result;
				out = decrypted;outIdx = 1;data = "";
				state = 0;
				break;
			}
		}
		strings = decrypted;
	}
}
