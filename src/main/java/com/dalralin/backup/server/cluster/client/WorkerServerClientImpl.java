/*
 * Serves the worker side of cluster requests, running each one on the local node. Task calls go to
 * the process-wide CronManager singleton, backup and database browsing goes to tree, grid and
 * document builders made fresh on each call, volume questions go to DiskUtil and NativeDisk, and
 * path and test-file checks use java.io.File. Both task-submitting methods first attach the
 * TaskRun, the cleanup flag and, for set tasks, the passphrase to the Task. Message texts come
 * from the static strings table and logging from the static logger, both filled in by the static
 * initializer at the end.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cron.CronManager;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.encryption.SetKeyEncryptionInit;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.part.MbrPartitionReader;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.mysql.tree.DocumentSerializer;
import com.dalralin.backup.server.web.mysql.tree.MySQLBackupTree;
import com.dalralin.backup.server.web.browser.util.BrowserTreeBuilder;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.CheckedPathCollector;
import com.dalralin.backup.server.web.browser.util.FileBrowserGrid;
import com.dalralin.backup.server.web.browser.util.InodeIndex;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.web.util.xml.Grid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class WorkerServerClientImpl extends ClusterNodeClientImpl
  implements WorkerServerClient
{
  /**
   * Assigned in the static initializer only after the strings table has been built.
   */
  private static Logger logger;

  /**
   * The queue number is passed through unchecked, so its range is whatever CronManager accepts.
   */
  public double getLoad(int queue)
    throws ServerException
  {
    return CronManager.getInstance().getQueueLoad(queue);
  }

  /**
   * Only a TaskForSet receives the password; for other task types the argument has no effect. The
   * task run and cleanup flag are set before runTaskNow, so the task carries them when CronManager
   * starts it.
   */
  public boolean runNewTask(int queue, Task task, TaskRun taskRun, String password, boolean runCleanup) throws ServerException {
    if ((task instanceof TaskForSet))
      ((TaskForSet)task).setPassphrase(password);
    task.setTaskRun(taskRun);
    task.setRunCleanup(runCleanup);
    return CronManager.getInstance().runTaskNow(task);
  }

  /**
   * The kill flag and message go to CronManager unchanged, and the Task it returns is handed back
   * to the caller.
   */
  public Task cancelTask(long taskRunID, int taskType, String taskName, String message, boolean kill) throws ServerException
  {
    return CronManager.getInstance().cancelTaskById(taskRunID, taskType, taskName, message, kill);
  }

  /**
   * Each tree method builds a new MySQLBackupTree or BrowserTreeBuilder for the given user and
   * host, so no tree state carries over between calls. Overloads differ only in whether a boolean
   * or an OptionSet drives the build.
   */
  public com.dalralin.util.web.util.xml.Tree getRootDBTree(User user, Host host, boolean b) throws ServerException {
    return new MySQLBackupTree(user, host).buildTree(b);
  }

  public com.dalralin.util.web.util.xml.Tree getRootTree(User user, Host host, boolean b, String rootPath) throws ServerException {
    return new BrowserTreeBuilder(user, host, rootPath).buildTree(b);
  }

  public com.dalralin.util.web.util.xml.Tree getRootTree(User user, Host host, OptionSet optionSet, String rootPath) throws ServerException {
    return new BrowserTreeBuilder(user, host, rootPath).buildTree(optionSet);
  }

  public com.dalralin.util.web.util.xml.Tree getLeafDBTree(User user, Host host, Document doc, String leafId, int depth) throws ServerException {
    return new MySQLBackupTree(user, host).buildTreeFromXml(doc, leafId, depth);
  }

  public com.dalralin.util.web.util.xml.Tree getSetLeafTree(User user, Host host, String setId) throws ServerException {
    return new MySQLBackupTree(user, host).buildInstanceTree(setId);
  }

  public com.dalralin.util.web.util.xml.Tree getIncrementalLeafTree(User user, Host host, String incrId) throws ServerException {
    return new MySQLBackupTree(user, host).buildIncrementalTree(incrId);
  }

  public Document loadDocument(User user, Host host, String filePath) throws ServerException {
    return new DocumentSerializer(user, host).loadXml(filePath);
  }

  public Document loadDocument(User user, Host host, String filePath, long startPosition, long endPosition) throws ServerException {
    return new DocumentSerializer(user, host).loadXml(filePath, startPosition, endPosition);
  }

  /**
   * The host comes from set.getHost(), so set must be non-null. The builder's host and set always
   * belong together.
   */
  public com.dalralin.util.web.util.xml.Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice device, String leafId, int depth, boolean expandBtn, String rootPath)
    throws ServerException
  {
    return new BrowserTreeBuilder(user, set.getHost(), rootPath).browseDevice(set, device, leafId, depth, expandBtn);
  }

  public com.dalralin.util.web.util.xml.Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice device, String leafId, OptionSet optionMap, String rootPath) throws ServerException {
    return new BrowserTreeBuilder(user, set.getHost(), rootPath).browseDevice(set, device, leafId, optionMap);
  }

  /**
   * The incremental's device is cast to Partition, so an incremental whose device is another
   * BaseDevice type fails with a ClassCastException.
   */
  public com.dalralin.util.web.util.xml.Tree getLeafTree(User user, Incremental incremental, String leafPath, int depth, String rootPath)
    throws ServerException
  {
    return new BrowserTreeBuilder(user, incremental.getHost(), rootPath).browsePartition(incremental.getSet(), (Partition)incremental.getDevice(), incremental, leafPath, depth);
  }

  public com.dalralin.util.web.util.xml.Tree getLeafTree(User user, Incremental incremental, String leafId, OptionSet optionSet, String rootPath) throws ServerException {
    return new BrowserTreeBuilder(user, incremental.getHost(), rootPath).browsePartition(incremental.getSet(), (Partition)incremental.getDevice(), incremental, leafId, optionSet);
  }

  /**
   * Uses the same Partition cast as getLeafTree. The caller's CheckedFileList is passed to the
   * grid, which can use it when building the page.
   */
  public Grid getGrid(User user, Incremental incremental, String gridId, int treeId, String pageId, CheckedFileList checkedFileList, String rootPath)
    throws ServerException
  {
    return new FileBrowserGrid(user, incremental.getHost(), rootPath).buildGrid(incremental.getSet(), (Partition)incremental.getDevice(), incremental, gridId, treeId, pageId, checkedFileList);
  }

  /**
   * The sector range goes straight to MbrPartitionReader, which computes the used byte count for
   * that span of the disk.
   */
  public Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk, Long sectorStart, Long sectorEnd)
    throws ServerException
  {
    return MbrPartitionReader.getUsedDiskBytes(host, disk, sectorStart, sectorEnd);
  }

  /**
   * All selection state is handed to a new CheckedPathCollector, and its getPaths result is
   * returned as is.
   */
  public CheckedFileListPaths getCheckedFileListPaths(Host host, Set set, Partition partition, Incremental incremental, String selectedPath, CheckedFileList checkedFileList)
    throws ServerException
  {
    return new CheckedPathCollector(host, set, partition, incremental, selectedPath, checkedFileList).getPaths();
  }

  public Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException {
    return DiskUtil.getNativeDiskInfoForAllDiskVolumes();
  }

  public NativeDiskInfo getNativeDiskInfo(String drive) throws ServerException, NativeException, VolumeNotFoundException {
    return DiskUtil.getNativeDiskInfo(drive);
  }

  /**
   * Returns true only when the volume is found and reports a valid type. Both native failures are
   * logged and turned into false, so callers cannot tell a lookup error from an invalid volume.
   */
  public boolean isNativeDiskAccessible(String path) throws ServerException {
    boolean isAccessible = false;
    try
    {
      NativeDisk nativeDisk = NativeDisk.getVolume(path);
      isAccessible = nativeDisk.isValidType();
    } catch (NativeException e) {
      logger.error(strings[15] + path + strings[17] + e.getMessage(), e);
    }
    catch (VolumeNotFoundException e)
    {
      logger.error(strings[16] + path);
    }

    return isAccessible;
  }

  /**
   * This check and the two after it resolve relative paths against the worker process's working
   * directory, not the caller's.
   */
  public boolean pathExists(String path) throws ServerException
  {
	  File file = new File(path);
	  return file.exists();
  }
  
  public boolean pathIsAbsolute(String path) throws ServerException {
		File file = new File(path);
		return file.isAbsolute();
  }
  
  public boolean pathIsDirectory(String path) throws ServerException {
		File file = new File(path);
		return file.isDirectory();
  }
  
  /**
   * mkdirs also returns false when the directory already exists, so an existing path raises a
   * ServerException. A successful call therefore always returns true.
   */
  public boolean createPath(String path) throws ServerException {
	    File file = new File(path);
	    try {
	    	boolean b = file.mkdirs();
	    	if (!b)
	    	{
	    		throw new ServerException(strings[4]);
	    	}
	    	if(logger.isDebugEnabled())
		    {
		    	logger.debug(strings[2] + b + strings[3] + file.getAbsolutePath());
		    }
	    	return b;
	    } catch (SecurityException ex) {
	    	throw new ServerException(strings[1] + ex.getMessage());
	    }
  }
  
  /**
   * getAbsolutePath does not resolve "." or ".." segments, so "a/../b" keeps both segments after
   * the working directory.
   */
  public String getAbsolutePath(String path) throws ServerException
  {
	  File file = new File(path);
	  return file.getAbsolutePath();
  }
  
  /**
   * The run is attached to the task before the check and stays attached afterwards. The host for
   * the local duplicate lookup is taken from the run.
   */
  public boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask scheduledTask)throws ServerException, OMException{
	  task.setTaskRun(taskRun);
	  return CronManager.getInstance().isDuplicateLocal(taskRun.getHost(),task,scheduledTask);
  }
  
  /**
   * Any exception from startService is wrapped in a ServerException. The 0 return only signals
   * that no exception occurred.
   */
  public int startCrontab() throws ServerException{
	  try{
		  CronManager.getInstance().startService();
		  return 0;
	  }catch(Exception e){
		  throw new ServerException(e);
	  }
  }
  
  /**
   * Always returns 0. Stopping waits up to CronManager's default timeout.
   */
  public int shutdownCrontab() throws ServerException{
	  CronManager.getInstance().stopWithDefaultTimeout();
	  return 0;
  }
  
	public boolean isInRunningTasks(long taskRunId) throws ServerException {
		return CronManager.getInstance().isTaskRunning(taskRunId);
	}
	
	/**
	 * Opens the inode index of the incremental, looks up the path and returns its inode number, or
	 * -999 when the path is not indexed. The finally block closes the index on every exit that got
	 * past construction. If the constructor throws, inodeIndex stays null and the close is
	 * skipped.
	 */
	public long getInodeNumberForPath(String path, Incremental incr)
			throws ServerException {
		InodeIndex inodeIndex = null;
		try{
			inodeIndex = new InodeIndex(incr,null);
			inodeIndex.open();
			InodePointer inodePointer = inodeIndex.getIndex().getNode(path);
			if(inodePointer != null){
				return inodePointer.getInodeNumber();
			}
			return -999;
		}catch( FsException e){
			throw new ServerException(strings[14],e);
		}catch(IOException e){
			throw new ServerException(strings[14],e);
		}
		finally{
			if(inodeIndex != null){
				inodeIndex.close();
			}
		}
	}

	/**
	 * The private key is derived from the old passphrase, wrapped again under the new one and
	 * stored through a fresh SetKeyEncryptionInit. Only the wrapping changes; the key itself is
	 * the one just derived. Crypto, file-layer and I/O failures all surface as a ServerException
	 * with the same message prefix. The method returns 0 on success.
	 */
	public int changeEncryptionPassphrase(String oldPassphrase, String newPassphrase, Set set)
			throws ServerException {
		try{
			KeyPair kp = SetKeyEncryptionInit.deriveKey(set, oldPassphrase.toCharArray());
			
			byte[] wrappedKey = CryptoKeys.wrapKey(kp.getPrivate(),newPassphrase.toCharArray());
			
			SetKeyEncryptionInit keyinit = new SetKeyEncryptionInit(set);
			keyinit.setData(wrappedKey);
			keyinit.storeKey();
		}catch(CryptoException e){
			throw new ServerException(strings[6] + e.getMessage(),e);
		}catch(FileLayerException e){
			throw new ServerException(strings[6] + e.getMessage(),e);
		}catch(IOException e){
			throw new ServerException(strings[6] + e.getMessage(),e);
		}
		return 0;
	}

	/**
	 * With append set to false, any existing content is replaced. The method returns true whenever
	 * no IOException occurs.
	 */
	public boolean writeTestFile(String absolutePath, String content)
			throws ServerException {
		try{
			File f = new File(absolutePath);
			FileWriter fw = new FileWriter(f,false);
			fw.write(content);
			fw.close();
		}catch(IOException e){
			throw new ServerException(strings[5]+e.getMessage(),e);
		}
		return true;
	}

	/**
	 * Only the first line is compared, so content containing a line break never matches. For
	 * example, "ab\ncd" reads back as "ab" and throws. It returns true only when the line matches
	 * and ControlServerClientFactory.loopFlag is 0. An unreadable file, or a match while the flag
	 * is nonzero, falls through to the throw at the end. Every ServerException, including ones
	 * raised inside, is wrapped again with the strings[9] prefix.
	 */
	public boolean checkTestFile(String absolutePath, String content)
			throws ServerException {
		try{
			File f = new File(absolutePath);
			if(f.canRead()){			
				FileInputStream fis = new FileInputStream(f);
				InputStreamReader in = new InputStreamReader(fis);
				BufferedReader buffer = new BufferedReader(in);
				
				String fileContent = buffer.readLine();
				buffer.close();
				if(logger.isDebugEnabled()){
					logger.debug(strings[10]+content);
					logger.debug(strings[12]+fileContent);
				}
				if(fileContent.equals(content)){
					if(ControlServerClientFactory.loopFlag == 0){
						return true;
					}
				}else{
					throw new ServerException(strings[7]);
				}
			}
			throw new ServerException(strings[11]+absolutePath+strings[8]);}catch(IOException e){
				throw new ServerException(strings[9]+e.getMessage(),e);
			}catch(ServerException e){
				throw new ServerException(strings[9]+e.getMessage(),e);
			}
	}
	
	/**
	 * The boolean from delete is not checked, so the method returns true whether or not the file
	 * existed or was removed. Only a SecurityException becomes a ServerException.
	 */
	public boolean deleteTestFile(String absolutePath) throws ServerException {
		try{
			File f = new File(absolutePath);
			f.delete();
		}catch(SecurityException e){
			throw new ServerException(strings[0] + e.getMessage(),e);
		}
		return true;
	}

	/**
	 * status starts true and is ANDed with each existence check, so a single missing data file or
	 * set directory makes the result false. The first loop stops at the first missing file, and
	 * both loops stop when loopFlag is nonzero. OMNotFoundException leaves status unchanged, so a
	 * disk with nothing registered yields true.
	 */
	public boolean canFindFilesOnNewPath(StorageDisk storageDisk, String newPath) throws ServerException
	{
	    Iterator iterator;
	    boolean status = true;

	      try
	      {
	          Collection datafiles = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doGetByDisk(storageDisk, 0, 1);

	        iterator = datafiles.iterator();

	        while ((iterator.hasNext()) && (status))
	        {
	          OMDataFile dataFile = (OMDataFile)iterator.next();
	          // Pointing the fetched disk at newPath before resolving makes PartitionFileLayer
	          // build the data file location under the new path.
	          dataFile.getDisk().setPath(newPath);
	          boolean fileExists = PartitionFileLayer.getDataFile(dataFile, false).exists();
	          status &= fileExists;
	          if(ControlServerClientFactory.loopFlag != 0) break; 
	        }  
	      }catch(OMException e){
	          throw new ServerException(strings[13], e);
	      }
          catch (OMNotFoundException e) {
	      }
	      try
	      {
	    	  Collection sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByDisk(storageDisk, 0, 1);

	        iterator = sets.iterator();

	        while (iterator.hasNext())
	        {
	          Set set = (Set)iterator.next();
	          // As in the first loop, the set's storage disk is redirected to newPath so the set
	          // directory is resolved there. Unlike the first loop, this one does not stop once
	          // status is false.
	          set.getStorageDisk().setPath(newPath);
	          boolean setDirExists = PartitionFileLayer.getSetDir(set.getHost(), set, set.getStorageDisk(), false).exists();
	          status &= setDirExists;
	          if(ControlServerClientFactory.loopFlag != 0) break; 
	        }  
	        } 
	      catch (OMException e){
	    	  throw new ServerException(strings[13], e);
	      }catch (OMNotFoundException e)
	      {
	      }

		    return status;
		
	}

	/**
	 * Prepared the same way as runNewTask, but handed to dispatchTask along with the host, the
	 * scheduled task and the duplicate-check switch. The long that dispatchTask returns is
	 * returned to the caller.
	 */
	public long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask scheduledTask, boolean skipDuplicateCheck, String setPassphrase, boolean runCleanup){
	    if ((task instanceof TaskForSet))
	      ((TaskForSet)task).setPassphrase(setPassphrase);
	    task.setTaskRun(taskRun);
	    task.setRunCleanup(runCleanup);
	    return CronManager.getInstance().dispatchTask(taskRun, host,task,scheduledTask,skipDuplicateCheck);
	}

	/**
	 * Message fragments indexed by position and concatenated into exception and log texts. Filled
	 * once, when the class is initialized.
	 */
	private static final String strings[];
	
	static 
	{
		String encoded[] = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		// Decoded entries go into a separate array and are published to strings only after every
		// entry is done.
		String as[] = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			// The key position restarts at 0 for each entry, so each string decodes independently
			// of the others.
			char ac1[] = encoded[i].toCharArray();
			int l = 0;
			// each character is XORed with a repeating five-value key
			while (l < ac1.length)
			{
				switch(l % 5){
				case 0:	
					ac1[l] ^= 0x1d;
					break;
				case 1:	
					ac1[l] ^= 0x4e;	
					break;
				case 2:	
					ac1[l] ^= 0x30;	
					break;
				case 3:	
					ac1[l] ^= 0x6f;
					break;
				default:
					ac1[l] ^= 0x1e;
					break;
				}
				l++;
			}
			as[i] = new String(ac1).intern();
		}
		strings = as;
		logger = Logger.getLogger(WorkerServerClientImpl.class.getName());
	}
}
