/*
 * Builds the file list for one finished incremental of a backup set by walking the incremental's
 * file system tree and writing one record per inode. doWork looks up the set, partition and
 * incremental, checks that the incremental is ready, and clears its file-list flag. It then calls
 * createFileList and sets the flag again only if that returns. createFileList opens the partition
 * layer, caches, scanner handle and file system accessor, then starts the recursion.
 * backupDirectory and backupInode call each other to write records depth first, and every resource
 * is closed in reverse order at the end.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BlockLogger;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.encryption.EncryptionHelper;
import com.dalralin.backup.server.filelayer.freelist.BlockWriter;
import com.dalralin.backup.server.filelayer.list.FileList;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.ListSymLink;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.Metadata;
import com.dalralin.backup.server.fs.request.FileSystemRequest;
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
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CipherSpec;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Task worker for one incremental. Lookups and resources are held in fields so the recursive
 * helpers can reach them without passing them around.
 */
public class IncrementalFileListWorker extends TaskWorker {
	/**
	 * Assigned inside the static initializer, after the message table is built.
	 */
	private static Logger logger;

	/**
	 * Identifiers given to the constructor; doWork turns them into the matching objects.
	 */
	protected long incrementalId;
	protected long setId;
	protected String partitionName;
	protected String encryptionPassword;
	protected File workDir;
	protected Host host;
	protected Set set;
	protected Partition partition;
	protected Incremental incremental;
	/**
	 * These four fields are created in createFileList and closed in its finally block, each only
	 * if it is non-null.
	 */
	protected BlockReader inodeCache;
	protected BlockWriter dataCache;
	protected ChangeMapFile fileLayerHandle;
	protected FileList fileList;
	protected FileSystem fileSystem;
	/**
	 * One ListFile is reused for every non-directory, non-symlink inode; copyFromInode overwrites
	 * it before each write.
	 */
	protected ListFile listFile;
	/**
	 * Reset to zero before the traversal and raised once per inode visited by backupInode,
	 * including directories whose entries failed to load; it is logged after the flag is saved.
	 */
	protected long inodeCount;
	/**
	 * Created in doWork, passed to fileList.create, and released in doWork's finally block.
	 */
	protected QuotaTracker quota;

	/**
	 * Message fragments used in logs and exceptions, looked up by position.
	 */
	private static final String[] messages;

	static {
		// Runs once when the class loads, so the table is ready before any worker logs.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "" };
		// The loop reads encoded[index] for all 52 positions, so the encoded table must have at
		// least 52 entries.
		String[] decoded = new String[52];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		messages = decoded;
		logger = Logger.getLogger(IncrementalFileListWorker.class.getName());
	}

	// Message texts are stored XOR-encoded with a rotating five value key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			// The key depends on the character position modulo 5; for example position 7 gives 7 %
			// 5 = 2, so key 62 is used.
			switch (pos % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 12;
				break;
			default:
				key = 105;
				break;
			}
			// XOR with the same key reverses itself, so applying this routine twice gives back the
			// input.
			chars[pos] = (char) (chars[pos] ^ key);
		}
		// Interning returns the canonical String instance for equal texts.
		return new String(chars).intern();
	}

	
	/**
	 * Only stores the identifiers; no lookup or I/O happens until doWork.
	 */
	public IncrementalFileListWorker(TaskSignal signal, TaskRun run, long incrementalId, long setId, String partitionName,String encryptionPassword) {
		super(signal, run);
		this.incrementalId = incrementalId;
		this.setId = setId;
		this.partitionName = partitionName;
		this.encryptionPassword = encryptionPassword;
	}


	@Override
	public void doWork() throws ServerException, InterruptedException {
		try {

			host = run.getHost();

			// Validate that the set exists.
			try {
				// The set is needed before anything else, because the quota tracker and the
				// working directory are both derived from it.
				set = PeerClientFactory.getPeerClientFactory()
						.getSetPeerClient().doGetByPK(setId, host);
			} catch (OMException e) {
				ServerException ex = new ServerException(messages[37], e);
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
				throw ex;
			} catch (OMNotFoundException e) {
				ServerException ex = new ServerException(messages[41] + setId + messages[47], e);
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
				throw ex;
			}

			// Handle quota for this worker.
			quota = new QuotaTracker(signal, set);

			// Check for cancellation before starting work
			signal.checkInterrupt();

			// Verify the set's working directory.
			try {
				workDir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
			} catch (FileLayerException e) {
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), messages[42] + setId + messages[5]));
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
				throw e;
			}

			// Validate that the partition exists.
			try {
				partition = PeerClientFactory.getPeerClientFactory()
						.getPartitionPeerClient().doGetByPK(partitionName, host);
			} catch (OMException e) {
				throw new ServerException(messages[34] + partitionName + messages[5], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(messages[43] + partitionName + messages[47], e);
			}

			// Validate that the incremental exists
			try {
				incremental = PeerClientFactory.getPeerClientFactory()
						.getIncrementalPeerClient()
						.doGetByPK(incrementalId, set, partition);
			} catch (OMException e) {
				throw new ServerException(messages[38] + incrementalId + messages[48]
						+ setId + messages[5], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(messages[36] + incrementalId + messages[48]
						+ setId + messages[47], e);
			}

			// Validate that this incremental is cleared for file list
			// generation.
			if (!incremental.isIncrementalFinished()) {
				// Generation is refused until the incremental is finished, so the tree is never
				// walked while it can still change.
				throw new ServerException(
						messages[36] + incrementalId + messages[19]
								+ setId + messages[51] + partitionName + messages[35]
								);
			}

			if (incremental.isPartiallyDeleted()) {
				throw new ServerException(messages[36] + incrementalId
						+ messages[19]
						+ setId + messages[51] + partitionName + messages[39]
								);
			}

			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					messages[46] + setId + messages[13]
							+ partition.getDevicePath() + messages[40]
									+ incrementalId + messages[5]));

			// Clear the file list flag if it is already set.
			if (incremental.isFileListCreated()) {
				try {
					// Clearing and saving the flag first means a run that fails later leaves the
					// incremental marked as having no file list instead of an old one.
					incremental.setFileListCreated(false);
					incremental.save();
				} catch (OMException e) {
					throw new ServerException(messages[44]
							+ incrementalId + messages[48] + setId + messages[5], e);
				}
			}

			// Before we start generating the file list, check the thread
			// interrupt flag.
			signal.checkInterrupt();

			// Generate the file list
			createFileList();

			// Before we finalize the file list generation , check the
			// interrupt flag.
			signal.checkInterrupt();

			// Update the incremental to reflect the successfully completed
			// file list.
			try {
				// Reached only if createFileList returned without throwing, so the flag is set
				// only after a complete traversal.
				incremental.setFileListCreated(true);
				incremental.save();
			} catch (OMException e) {
				throw new ServerException(messages[44]
						+ incrementalId + messages[48] + setId + messages[5], e);
			}

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[33]
					+ inodeCount + messages[45] + setId + messages[13]
							+ partition.getDevicePath() + messages[40]
									+ incrementalId + messages[5]));

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[50] + setId
					+ messages[13] + partition.getDevicePath() + messages[40]
							+ incrementalId + messages[5]));

		} catch (ServerException e) {
			// ServerException is caught only to add a debug line; it is rethrown unchanged.
			if (logger.isDebugEnabled()) {
				logger.debug(messages[49]);
			}
			throw e;
		} finally {
			// Quota may still be null if the set lookup failed, so it is released only when it was
			// created.
			if (quota != null) {
				quota.release();
			}
		}

	}

	/**
	 * Owns every resource used during generation. The finally block closes the accessor, both
	 * caches, the scanner handle, the file list, the output file and the partition layer, and
	 * catches errors from each close so one failure does not skip the rest.
	 */
	private void createFileList() throws ServerException, InterruptedException {
		FileSystemRequest accessor = null;
		DataFile file = null;
		File f;

		// Instantiate a file layer for the given partition.
		PartitionFileLayer partitionLayer = FileLayerFactory.getInstance().openFileLayer(host, set, partition, true);
		try {

			// Resolve the file list file
			try {
				// The output file lives in the set's working directory and is named after the
				// incremental's file name plus a fixed suffix.
				f = new File(workDir, incremental.getFileName() + messages[23]);
			} catch (NullPointerException e) {
				throw new ServerException(messages[20], e);
			}

			// Remove any existing file list file
			deleteExistingFile(f);

			// Construct the file list writer
			file = new DataFile(f, messages[30], false);

			// Instantiate our block caches
			inodeCache = new BlockReader(partitionLayer);
			// The inode cache reads through the partition layer and the data cache writes through
			// it; both are handed to the accessor below.
			dataCache = new BlockWriter(partitionLayer);

			// Open a raw block reader for the given incremental
			fileLayerHandle = partitionLayer.getScanner().acquire(incremental
					);

			// Initialize the file list
			fileList = new FileList(file);

			// Block statistics are turned on only when debug is enabled, which is also the only
			// case where they are printed at the end of this method.
			if (logger.isDebugEnabled()) {
				// Collect block statistics for the debug output below.
				dataCache.enableStatistics();

				inodeCache.flush();

			}

			try {
			    // Position the writer at the start of the file
				file.seek(0);
			} catch (IOException e) {
				// The IOException is replaced by a FileLayerException that does not carry the
				// original cause.
				throw new FileLayerException(messages[31]);
			}

			// Check for cancellation before starting work
			signal.checkInterrupt();
			try {
				// The header is written with the set and incremental IDs, and the quota tracker is
				// passed in.
				fileList.create(set.getSetID(), incremental
						.getIncrementalID(), quota);
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			// Check for cancellation before starting work
			signal.checkInterrupt();

			// An encrypted set needs a cipher spec built from the password; any failure there,
			// including a null password, becomes a ServerException.
			if (set.isUsingEncryption()) {
				try {
					CipherSpec cipherSpec = EncryptionHelper
							.buildCipherSpec(set, encryptionPassword
									.toCharArray());
					accessor = new FileSystemRequest(fileLayerHandle, inodeCache,
							dataCache, cipherSpec);
				} catch (Exception e) {
					throw new ServerException(messages[32], e);
				}
			} else {
				try {
					accessor = new FileSystemRequest(fileLayerHandle, inodeCache,
							dataCache);
				} catch (InvalidArgumentException e) {
					throw new ServerException(e);
				}
			}

			try {
				// The partition's file system is bound to the accessor before the root can be
				// read.
				fileSystem = partition.getFileSystem();
				fileSystem.openNode(accessor);
			} catch (Exception e) {
				throw new ServerException(messages[18] + incrementalId
						+ messages[26] + setId + messages[13]
								+ partitionName + messages[5], e);
			}

			// Read the root directory meta data.
			InodePointer rootPointer;
			Inode rootInode;
			DirectoryEntries directoryEntries;
			// Reads the root pointer, resolves it to an inode, and loads its directory entries; an
			// IOException at any step stops generation.
			try {
				rootPointer = fileSystem.getRoot();
				rootInode = fileSystem.toHandle(rootPointer);
				directoryEntries = (DirectoryEntries) fileSystem
						.getEntry(rootInode);
			} catch (IOException e) {
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
				throw new ServerException(messages[25] + incrementalId + messages[19] + setId + messages[13]
						+ partitionName + messages[5], e);
			}

			listFile = new ListFile();

			// Check for cancellation before starting work
			signal.checkInterrupt();

			// Run the recursive backup method.
			inodeCount = 0;
			// The root is visited with the partition name as its path and with bootStrap set, so
			// its entries are also registered as the file system's root entries.
			backupDirectory(partitionName, directoryEntries, rootInode,
					rootPointer, true);

			// Output final debug information.
			if (logger.isDebugEnabled()) {
				logger.debug(new TaskLog4JMsg(run.getTaskRunID(), messages[22] + dataCache.describe() + messages[5]));
				BlockLogger.logBlocks(
						dataCache.getBlocks(), logger, 25);

				logger.debug(new TaskLog4JMsg(run.getTaskRunID(), messages[15] + inodeCache.describe() + messages[5]));
				BlockLogger.logBlocks(
						inodeCache.getBlocks(), logger, 25);

				logger.debug(messages[16] + fileLayerHandle.getBytesRead() + messages[5]);

			}

		} finally {

			// The accessor is closed first because it wraps the caches and the scanner handle that
			// are closed after it.
			if (accessor != null) {
				try {
					accessor.close();
				} catch (IOException e) {
					logger.error(messages[29], e);
				}
				accessor = null;
			}
			if (inodeCache != null) {
				try {
					inodeCache.close();
				}  catch (Throwable e) {
					logger.error(messages[21], e);
				}
			}

			if (dataCache != null) {
				try {
					dataCache.close();
				} catch (Throwable e) {
					logger.error(messages[27], e);
				}
			}

			// The handle is given back to the same scanner that acquired it.
			if (fileLayerHandle != null && partitionLayer != null) {
				try {
					partitionLayer.getScanner().release(fileLayerHandle);
				} catch (Throwable e) {
					logger.error(
							messages[24],
							e);
				}
			}

			if (fileList != null) {
				try {
					fileList.close();
				}  catch (Throwable e) {
					logger.error(messages[28], e);
				}
			}

			try {
				if (file != null) {
					file.close();
				}
			} catch (Throwable e) {
				logger.error(messages[17], e);
			}

			if (partitionLayer != null) {
				try {
					FileLayerFactory.getInstance().release(partitionLayer);
				} catch (Throwable e) {
					logger.error(messages[14],
							e);
				}
			}
		}
	}

	/**
	 * Writes one inode and returns the file-list offset of its record. For a directory this is the
	 * offset of the directory record, found by recursing into it. The offset stays -1 when the
	 * directory's entries raise FsException, which is only logged, while an IOException aborts the
	 * whole run.
	 */
	private long backupInode(String path, Inode inode, InodePointer pointer)
			throws ServerException, InterruptedException {
		ListFile lfs = null;
		long offset = -1;

		// Check for cancellation before starting work
		signal.checkInterrupt();

		int fileMode = FileModes.typeOf(inode);
		// 16384 is the directory mode (S_IFDIR)
		if (fileMode == 16384) {
			try {
				if (logger.isTraceEnabled()) {
					logger.trace(messages[12] + path + messages[5]);
				}

				offset = backupDirectory(path, (DirectoryEntries) fileSystem
						.getEntry(inode
								), inode, pointer);
			} catch (FsException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), messages[11] + path + messages[1]
						+ pointer.describe() + messages[7] + e.getMessage()));

			} catch (IOException e) {
				throw new ServerException(messages[11] + path + messages[1]
						+ pointer.describe() + messages[7] + e.getMessage(), e);
			}
		} else {
			// 40960 is the symbolic link mode (S_IFLNK)
			if (fileMode == 40960) {
				// A symlink gets its own ListSymLink, filled from the inode plus the attributes of
				// the entry's metadata; a missing entry is an error.
				Metadata metadata = null;
				ListSymLink link = new ListSymLink();
				try {
					metadata = (Metadata) fileSystem.getEntry(inode);
				} catch (Exception e) {
					throw new ServerException(messages[10] + path + messages[5], e);
				}

				if (metadata == null) {
					throw new ServerException(messages[10] + path + messages[5],
							new NullPointerException());
				}

				link.copyFromInode(path, inode, pointer, metadata.getAttributes());
				lfs = link;

			} else {
				lfs = listFile;
				lfs.copyFromInode(FileModes.typeOf(inode), path, inode, pointer);
			}

			// Non-directory records are written here; directory records are written inside
			// backupDirectory.
			offset = fileList.writeFile(lfs);
		}
		inodeCount++;
		return offset;
	}

	/**
	 * Used for nested directories, so only the root call sets bootStrap.
	 */
	private long backupDirectory(String path, DirectoryEntries directoryEntries,
			Inode inode, InodePointer pointer) throws ServerException,
			InterruptedException {
		return backupDirectory(path, directoryEntries, inode, pointer, false);
	}

	/**
	 * Writes the directory record first and returns its offset. It then visits each child in turn,
	 * writing the child's subtree before appending the child's offset to this directory. For
	 * example, a directory with three entries is written with count 3, followed by three appended
	 * offsets.
	 */
	private long backupDirectory(String path, DirectoryEntries directoryEntries,
			Inode inode, InodePointer pointer, boolean bootStrap)
			throws ServerException, InterruptedException {

		long directoryOffset = -1;
		long offset = -1;
		InodePointer inodePointer = null;
		Inode childInode = null;
		boolean isException = false;
		Map dirEnts = null;

		// Check for cancellation before starting work
		signal.checkInterrupt();

		// With bootStrap true, the entries map is passed to the file system before any child is
		// resolved.
		dirEnts = directoryEntries.getEntries();
		if (bootStrap) {
			fileSystem.setRootEntries(dirEnts);
		}

		// Keys are copied into a list, so children are visited in the map's key iteration order.
		List files = new Vector();
		files.addAll(dirEnts.keySet());

		ListDirectory listDirectory = new ListDirectory();
		listDirectory.copyFromInode(path, inode, pointer, files.size());

		directoryOffset = fileList.writeFile(listDirectory);
		// Children are visited only when the path differs from the empty string and from
		// messages[3]; otherwise only the directory record itself is written.
		if (!path.equals("") && !path.equals(messages[3])) {
			for (Object firstName : files) {

				String firstPath = (String) firstName;

				// Reset for each child so values from the previous iteration cannot leak into this
				// one.
				inodePointer = null;
				isException = false;

				try {
					inodePointer = (InodePointer) dirEnts.get(firstPath);
					if (logger.isTraceEnabled()) {
						logger.trace(messages[4] + firstPath
								+ messages[9] + inodePointer.describe() + messages[5]);
					}
					if (inodePointer == null) {
						throw new ServerException(messages[2] + firstPath
								+ messages[5]);
					}

					childInode = fileSystem.toHandle(inodePointer);
					if (childInode == null) {
						throw new ServerException(messages[2] + firstPath
								+ messages[6] + inodePointer.describe() + messages[5]);
					}

				} catch (FsException e) {
					logger.warn(new TaskLog4JMsg(run.getTaskRunID(), messages[8] + path + messages[1]
							+ pointer.describe() + messages[7] + e.getMessage()));
					isException = true;

				} catch (IOException e) {
					throw new ServerException(messages[8] + path
							+ messages[6] + pointer.describe() + messages[7]
							+ e.getMessage() + "", e);
				}

				if (!isException) {
					offset = backupInode(firstPath, childInode, inodePointer);
				} else {
					// Written in place of a child offset when the child could not be resolved.
					offset = 4294967295L;
				}

				// Each child's offset is appended after that child has been written, which keeps
				// the directory's offsets in the same order as its entries.
				fileList.writeNextInodeOffset(listDirectory, offset);
			}
		}
		return directoryOffset;
	}



	/**
	 * Removes a leftover file list before a new one is written, using a separate quota tracker
	 * opened with a third argument of true.
	 */
	public void deleteExistingFile(File f) throws ServerException {
		QuotaTracker quotaHandle = null;
		try {
			if (f.exists()) {
				quotaHandle = new QuotaTracker(signal, set, true);
				// The length is read before deleting, because it cannot be read once the file is
				// gone.
				long fileLen = f.length();
				if (!f.delete()) {
					throw new ServerException(messages[0]
							+ f.getAbsolutePath());
				}
				// The deleted file's length is passed to the tracker; for example a 4096-byte old
				// list leads to consume(4096). If deletion fails, this line is skipped, but the
				// tracker is still released.
				quotaHandle.consume(fileLen);
			}
		} finally {
			if (quotaHandle != null) {
				quotaHandle.release();
			}
		}
	}
}
