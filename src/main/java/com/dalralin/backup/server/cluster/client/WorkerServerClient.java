/*
 * Calls a worker node serves on top of the node calls it inherits (echoTest, getServerAbout and
 * writeLicenseKey), so ClusterMonitor's echo check also works on a worker. The methods fall into
 * three groups: the worker's task queues and crontab, trees, grids and documents for browsing
 * stored sets and incrementals, and checks on the worker's own disks and paths. Each takes only
 * the user, host, set or incremental it needs, so the caller must resolve these before the call.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.util.Collection;

import org.w3c.dom.Document;

/**
 * The services of a worker node (WorkerServerClientImpl): its task queues, the browsing of the disk
 * safes it stores, and its disks and paths.
 */
public interface WorkerServerClient extends ClusterNodeClient {
	/**
	 * Takes the queue by its int number.
	 */
	double getLoad(int queue) throws ServerException;

	boolean runNewTask(int queue, Task task, TaskRun taskRun, String password, boolean runCleanup) throws ServerException;

	/**
	 * Unlike runNewTask, this call also takes the host, the scheduled task and the set passphrase,
	 * and returns a long instead of a boolean.
	 */
	long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean skipDuplicateCheck,
			String setPassphrase, boolean runCleanup) throws ServerException;

	/**
	 * Names the run by its id, and also passes its task type and name.
	 */
	Task cancelTask(long taskRunID, int taskType, String taskName, String message, boolean kill) throws ServerException;

	/**
	 * Can also throw OMException, besides ServerException.
	 */
	boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask scheduledTask) throws ServerException, OMException;

	boolean isInRunningTasks(long taskRunId) throws ServerException;

	int startCrontab() throws ServerException;

	int shutdownCrontab() throws ServerException;

	Tree getRootDBTree(User user, Host host, boolean b) throws ServerException;

	/**
	 * These two overloads differ only in a boolean flag versus an OptionSet.
	 */
	Tree getRootTree(User user, Host host, boolean b, String rootPath) throws ServerException;

	Tree getRootTree(User user, Host host, OptionSet optionSet, String rootPath) throws ServerException;

	Tree getLeafDBTree(User user, Host host, Document doc, String leafId, int depth) throws ServerException;

	Tree getSetLeafTree(User user, Host host, String setId) throws ServerException;

	Tree getIncrementalLeafTree(User user, Host host, String incrId) throws ServerException;

	Document loadDocument(User user, Host host, String filePath) throws ServerException;

	/**
	 * Same call as the overload above, limited to the part between startPosition and endPosition.
	 */
	Document loadDocument(User user, Host host, String filePath, long startPosition, long endPosition) throws ServerException;

	Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice device, String leafId, int depth, boolean expandBtn,
			String rootPath) throws ServerException;

	/**
	 * Same as the overload above, with an OptionSet in place of the depth and expand flag.
	 */
	Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice device, String leafId, OptionSet optionMap,
			String rootPath) throws ServerException;

	Tree getLeafTree(User user, Incremental incremental, String leafPath, int depth, String rootPath) throws ServerException;

	/**
	 * Same as the overload above, with an OptionSet in place of the depth.
	 */
	Tree getLeafTree(User user, Incremental incremental, String leafId, OptionSet optionSet, String rootPath) throws ServerException;

	Grid getGrid(User user, Incremental incremental, String gridId, int treeId, String pageId, CheckedFileList checkedFileList,
			String rootPath) throws ServerException;

	/**
	 * The sector bounds are boxed Longs.
	 */
	Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk, Long sectorStart, Long sectorEnd) throws ServerException;

	CheckedFileListPaths getCheckedFileListPaths(Host host, Set set, Partition partition, Incremental incremental,
			String selectedPath, CheckedFileList checkedFileList) throws ServerException;

	long getInodeNumberForPath(String path, Incremental incr) throws ServerException;

	int changeEncryptionPassphrase(String oldPassphrase, String newPassphrase, Set set) throws ServerException;

	/**
	 * Returns a raw Collection, and can also throw NativeException.
	 */
	Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException;

	/**
	 * Can also throw VolumeNotFoundException.
	 */
	NativeDiskInfo getNativeDiskInfo(String drive) throws ServerException, NativeException, VolumeNotFoundException;

	boolean isNativeDiskAccessible(String path) throws ServerException;

	boolean pathExists(String path) throws ServerException;

	boolean pathIsAbsolute(String path) throws ServerException;

	boolean pathIsDirectory(String path) throws ServerException;

	boolean createPath(String path) throws ServerException;

	String getAbsolutePath(String path) throws ServerException;

	/**
	 * The three test-file methods take an absolute path; writeTestFile and checkTestFile also take
	 * the content.
	 */
	boolean writeTestFile(String absolutePath, String content) throws ServerException;

	boolean checkTestFile(String absolutePath, String content) throws ServerException;

	boolean deleteTestFile(String absolutePath) throws ServerException;

	boolean canFindFilesOnNewPath(StorageDisk storageDisk, String newPath) throws ServerException;
}
