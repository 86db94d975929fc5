/*
 * Streams one finished incremental of a backup set from local storage to a remote agent. doWork
 * resolves the target host and then loads the set, its storage directory, the partition and the
 * incremental in that order, because each lookup needs the results of the ones before it; it then
 * wraps them in a FileSystemHandle. runTransfer opens that handle and an agent connection,
 * performs the handshake, and walks the tree from the root through processDirectory, which hands
 * each selected entry to sendFile. It then reads the agent's acknowledgements and error responses.
 * Each entry sent gets a sequence number that stays in pendingRequests with its path until the
 * agent answers for it.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.net.AgentAdapter;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * All per-run state lives in instance fields, so an instance serves one doWork call at a time. The
 * configure and set methods are only read inside doWork, so they take effect only when called
 * before it.
 */
public class BackupFileWorker extends TaskWorker {

	// --------------- BEGIN STATICS
	/**
	 * Message texts are stored encoded and decoded once when the class is
	 * loaded.
	 */
	private static final String[] MESSAGES = decodeMessages(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "" });

	private static Logger log = Logger.getLogger(BackupFileWorker.class
			.getName());

	// --------------- BEGIN CONSTANTS
	/**
	 * Initial size of the buffer used to read file data.
	 */
	public static final int bufferSize = 16 * 256;

	/**
	 * Maximum number of file data bytes sent in one chunk.
	 */
	public static final int chunkSize = 32768;

	// --------------- BEGIN MEMBERS
	protected long incrementalId;
	/**
	 * setId, incrementalId and deviceName come from the checked file list in the constructor and
	 * stay 0 or null when no list is given.
	 */
	protected long setId;
	protected String deviceName;
	protected File storageFile;
	protected Host localHost;
	protected Set set;
	protected Partition partition;
	protected Incremental incremental;
	protected FileSystemHandle fileSystem = null;
	protected AgentSocket agentSocket;
	protected AgentProtocol agentWriter;
	protected boolean prependBasePath;
	protected String basePath;

	/**
	 * whether the local host is the transfer target
	 */
	protected boolean useLocalHost;

	/**
	 * When the target is not the local host, a non-null hostUuid takes precedence over hostName in
	 * resolveTargetHost.
	 */
	protected UUID hostUuid;
	protected String hostName;

	protected Host targetHost;
	/**
	 * True only when resolveTargetHost built the target Host from a name instead of loading it.
	 * The value is passed on to the AgentSocket constructor.
	 */
	protected boolean targetHostCreated;
	protected boolean allowCompression;
	protected boolean allowSparse = false;
	/**
	 * Set through setRootPath and passed to fileSystem.setPath in doWork, only when non-null.
	 */
	protected String passphrase;
	/**
	 * Counts file data bytes only. Metadata and symbolic link targets are not added.
	 */
	protected long bytesTransferred;
	/**
	 * Incremented once for every entry passed to sendFile, directories included. It is the key
	 * that the agent's acknowledgements and errors refer back to.
	 */
	protected long sequenceCounter = 0;
	protected boolean logEnabled = false;
	protected boolean defaultEnabled = false;
	/**
	 * 0 means no limit in logTransfer. The value is read from the control server in the
	 * constructor and falls back to 100.
	 */
	protected int maxLogCount = 0;
	protected int logCount = 0;

	/**
	 * Counts transfer log lines skipped after maxLogCount was reached. runTransfer reports the
	 * total at the end.
	 */
	protected int suppressedLogCount = 0;

	/**
	 * Non-null only while sendFile waits in getDataOf for a file's data to open.
	 */
	private KeepAliveThread keepAliveThread = null;

	// correlates outstanding requests with their file paths so that we can log
	// filenames upon receiving file committed msgs.
	protected TreeMap pendingRequests = null;
	/**
	 * The last exception logged by logError, used to skip repeats of the same error.
	 */
	protected Exception lastError = null;

	/**
	 * A buffer used to read chunks of file data.
	 */
	private byte[] readBuffer = new byte[bufferSize];

	/**
	 * These are the files which may need to be backed up during execution of
	 * the current task
	 */
	protected CheckedFileList checkedFiles = null;

	/**
	 * True only when the JVM system property named by MESSAGES[73] is "true". All agent writes are
	 * then skipped and no connection is made.
	 */
	protected final boolean agentIoDisabled;
	/**
	 * Failure counters for directory metadata and file data. processDirectory stops counting at
	 * 429496729; the matching limit flag is set once that value is reached.
	 */
	public double metadataErrorCount = 0.0d;
	public double dataErrorCount = 0.0d;
	public boolean dataErrorLimitReached = false;
	public boolean metadataErrorLimitReached = false;

	/**
	 * Keeps indexes stable: the result has the same length and order as the input.
	 */
	private static String[] decodeMessages(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decodeMessage(encoded[i]);
		}
		return decoded;
	}

	/**
	 * Each character is XORed with one of five fixed keys, picked by its index modulo 5. Because
	 * XOR with the same key restores the original, the same routine reverses itself.
	 */
	private static String decodeMessage(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 108;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Create a new backup file worker for the given checked file list. The
	 * target host and path options are expected to be configured before the
	 * work is run.
	 * 
	 * @param signal
	 * @param run
	 * @param checkedFiles
	 */
	public BackupFileWorker(TaskSignal signal, TaskRun run,
			CheckedFileList checkedFiles) {
		super(signal, run);
		this.checkedFiles = checkedFiles;

		// With a null list the ids keep their default 0. runTransfer dereferences checkedFiles, so
		// that form needs a list supplied some other way before running.
		if (this.checkedFiles != null) {
			this.setId = this.checkedFiles.getSetID();
			this.incrementalId = this.checkedFiles.getIncrementalID();
			this.deviceName = this.checkedFiles.getDevice();
		}

		this.prependBasePath = true;
		this.useLocalHost = true;
		this.allowCompression = false;
		this.allowSparse = false;
		this.targetHostCreated = false;
		// Read once per worker, so changing the property later does not affect an existing
		// instance.
		this.agentIoDisabled = Boolean.getBoolean(MESSAGES[73]);
		// These calls contact the control server while the object is being constructed.
		this.logEnabled = readLogEnabledOption();
		this.defaultEnabled = isEnabledByDefault();
		this.maxLogCount = readMaxLogCount();
		this.pendingRequests = new TreeMap();
	}

	public BackupFileWorker(TaskSignal signal, TaskRun run) {
		this(signal, run, null);
	}

	/**
	 * Boolean.parseBoolean yields false for anything other than "true" in any case. A
	 * ServerException from the control server also gives false.
	 */
	private boolean readLogEnabledOption() {
		try {
			return Boolean.parseBoolean(ControlServerClientFactory
					.getControlServerClient()
					.getConfigOption(MESSAGES[18], MESSAGES[40]).getValue());
		} catch (ServerException e) {
			log.error(MESSAGES[41]);
			return false;
		}
	}

	private boolean isEnabledByDefault() {
		return true;
	}

	/**
	 * If the control server call fails, the method falls back to a limit of 100 transfer log
	 * lines.
	 */
	private int readMaxLogCount() {
		try {
			return Integer.parseInt(ControlServerClientFactory
					.getControlServerClient()
					.getConfigOption(MESSAGES[18], MESSAGES[20]).getValue());
		} catch (ServerException e) {
			log.error(MESSAGES[19]);
			return 100;
		}
	}

	/**
	 * Sets localHost from the task run and picks targetHost. With useLocalHost the target is the
	 * local host. Otherwise a known UUID is loaded through the host peer client, and with no UUID
	 * a new Host is built from hostName alone. With neither UUID nor name the method throws.
	 */
	protected void resolveTargetHost() throws ServerException {

		// load local host
		this.localHost = this.run.getHost();

		if (this.useLocalHost) {
			this.targetHost = this.localHost;
		}
		if (!this.useLocalHost || TaskWorker.breakFlag != 0) {

			if (this.hostUuid == null) {
				if (this.hostName != null) {
					// The -1 values and the Quota(-1L) are what this name-only Host is built with;
					// targetHostCreated records that it was not loaded.
					this.targetHost = new Host(null, this.hostName, -1,
							new Quota(-1L));
					this.targetHostCreated = true;
				}
				if (this.hostName == null || TaskWorker.breakFlag != 0) {
					throw new ServerException(MESSAGES[32]);
				}
			} else {
				// load the target host
				try {
					// Not-found and lookup failures both become ServerExceptions that carry the
					// UUID, each with its own message.
					this.targetHost = PeerClientFactory.getPeerClientFactory()
							.getHostPeerClient().doGetByPK(this.hostUuid);
				} catch (OMException e) {
					throw new ServerException(MESSAGES[31] + this.hostUuid
							+ MESSAGES[13], e);
				} catch (OMNotFoundException e) {
					throw new ServerException(MESSAGES[36] + this.hostUuid
							+ MESSAGES[34], e);
				}
			}
		}
		// Needs a non-null targetHost, which every path that does not throw guarantees.
		log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[35]
				+ this.localHost.getHostName() + MESSAGES[33]
				+ this.targetHost.getHostName() + MESSAGES[13]));
	}

	/**
	 * Needs localHost, so it must run after resolveTargetHost. Both lookup failures are logged
	 * under the task run id before being rethrown.
	 */
	protected void loadSet() throws ServerException {
		try {
			this.set = PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(this.setId, this.localHost);
		} catch (OMException e) {
			ServerException se = new ServerException(MESSAGES[39], e);
			log.error(new TaskLog4JMsg(this.run.getTaskRunID(), se.getMessage()));
			throw se;
		} catch (OMNotFoundException e) {
			ServerException se = new ServerException(MESSAGES[38]
					+ this.setId + MESSAGES[24], e);
			log.error(new TaskLog4JMsg(this.run.getTaskRunID(), se.getMessage()));
			throw se;
		}
		log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[37]
				+ this.setId + MESSAGES[14] + this.incrementalId
				+ MESSAGES[13]));
	}

	/**
	 * Needs set from loadSet. A FileLayerException is logged with the set id and its own message,
	 * then rethrown unchanged.
	 */
	protected void openFileSystem() throws ServerException {
		// locate the set's directory on its storage disk
		try {
			this.storageFile = PartitionFileLayer.getSetDir(this.localHost,
					this.set, this.set.getStorageDisk(), true);
		} catch (FileLayerException e) {
			log.error(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[74]
					+ this.setId + MESSAGES[13]));
			log.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
			throw e;
		}
	}

	/**
	 * The partition is found by the device name from the checked list on the local host.
	 */
	protected void loadPartition() throws ServerException {
		try {
			this.partition = PeerClientFactory.getPeerClientFactory()
					.getPartitionPeerClient()
					.doGetByPK(this.deviceName, this.localHost);
		} catch (OMException e) {
			throw new ServerException(MESSAGES[30] + this.deviceName
					+ MESSAGES[13], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(MESSAGES[29] + this.deviceName
					+ MESSAGES[24], e);
		}
	}

	/**
	 * Needs both set and partition, so it must follow loadSet and loadPartition.
	 */
	protected void loadIncremental() throws ServerException {
		try {
			this.incremental = PeerClientFactory.getPeerClientFactory()
					.getIncrementalPeerClient()
					.doGetByPK(this.incrementalId, this.set, this.partition);
		} catch (OMException e) {
			throw new ServerException(MESSAGES[27] + this.incrementalId
					+ MESSAGES[28] + this.setId + MESSAGES[13], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(MESSAGES[23] + this.incrementalId
					+ MESSAGES[28] + this.setId + MESSAGES[24], e);
		}

		// Only incrementals that are finished and not partially deleted may be transferred; either
		// case aborts doWork before any connection is made.
		if (!this.incremental.isIncrementalFinished()) {
			throw new ServerException(MESSAGES[23] + this.incrementalId
					+ MESSAGES[26] + this.setId + MESSAGES[21]
					+ this.deviceName + MESSAGES[25]);
		}

		if (this.incremental.isPartiallyDeleted()) {
			throw new ServerException(MESSAGES[23] + this.incrementalId
					+ MESSAGES[26] + this.setId + MESSAGES[21]
					+ this.deviceName + MESSAGES[22]);
		}

	}

	/**
	 * Resolves the hosts, the set, the partition and the incremental, opens
	 * the file system handle and runs the transfer to the agent.
	 * 
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	@Override
	public void doWork() throws ServerException, InterruptedException {
		// Reset so that a reused worker does not carry the flag over from an earlier run.
		this.targetHostCreated = false;
		try {
			this.resolveTargetHost();
			this.loadSet();
			this.openFileSystem();
			this.loadPartition();
			this.loadIncremental();
			// Built only after all four model objects have loaded; runTransfer opens and closes
			// it.
			this.fileSystem = new FileSystemHandle(this.localHost, this.set,
					this.partition, this.incremental);

			if (this.passphrase != null) {
				this.fileSystem.setPath(this.passphrase);
			}

			// Interrupt checks before and after the transfer let a cancelled task stop without
			// logging success.
			this.signal.checkInterrupt();
			this.runTransfer();

			log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[17]
					+ this.setId + MESSAGES[14] + this.incrementalId
					+ MESSAGES[13]));

			this.signal.checkInterrupt();
		} catch (ServerException e) {
			if (log.isDebugEnabled()) {
				log.debug(MESSAGES[16]);
			}
			throw e;
		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug(MESSAGES[15]);
			}
			throw e;
		}
	}

	/**
	 * These send helpers do nothing when agentIoDisabled is true, so protocol code can call them
	 * unconditionally.
	 */
	private void sendBytes(byte[] bytes) throws ServerException {
		if (this.agentIoDisabled) {
			return;
		} else {
			assert (this.agentSocket != null);
			this.agentSocket.writeFully(ByteBuffer.wrap(bytes));
		}
	}

	/**
	 * Takes a long so that command values above Integer.MAX_VALUE, such as 3790073327, can be
	 * passed without a cast. Their encoding is left to AgentSocket.writeInt.
	 */
	private void sendInt(long i) throws ServerException {
		if (this.agentIoDisabled) {
			return;
		} else {
			assert (this.agentSocket != null);
			this.agentSocket.writeInt(i);
		}
	}

	/**
	 * Sequence numbers go out through writeLong, unlike the command values.
	 */
	private void sendSequence(long i) throws ServerException {
		if (this.agentIoDisabled) {
			return;
		} else {
			assert (this.agentSocket != null);
			this.agentSocket.writeLong(i);
		}
	}

	private void sendShort(int i) throws ServerException {
		if (this.agentIoDisabled) {
			return;
		} else {
			assert (this.agentSocket != null);
			this.agentSocket.writeShort(i);
		}
	}

	/**
	 * Opens the file system, connects to the agent, performs the handshake,
	 * sends every checked entry and then reads the agent's acknowledgements
	 * until the backup is complete. Afterwards the transfer size and speed are
	 * logged.
	 * 
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	private void runTransfer() throws ServerException, InterruptedException {
		// The timing starts before the connection and handshake, so the logged speed includes
		// their cost.
		long beginTx = System.currentTimeMillis();
		this.bytesTransferred = 0;
		if (this.agentIoDisabled) {
			log.warn(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[65]));
		}
		try {
			// With nothing checked, the method neither opens the file system nor connects; it only
			// logs, then still logs zero bytes transferred.
			if (!this.checkedFiles.hasAnyChecked()) {
				log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[68]));
			} else {
				this.fileSystem.open();
				if (!this.agentIoDisabled) {
					try {
						this.agentSocket = new AgentSocket(this.run.getTask(),
								this.targetHost, false, this.targetHostCreated);
					} catch (CryptoException e) {
						throw new ServerException(e);
					}
					this.agentWriter = new AgentProtocol(this.agentSocket);
					if (TaskWorker.breakFlag != 0) {
						this.agentSocket = null;
					}
				} else {
					this.agentSocket = null;
				}
				// Order on the wire: handshake, the value 3790073327, every entry from the root
				// walk, then 3790073328.
				this.signal.checkInterrupt();
				this.performHandshake();
				this.signal.checkInterrupt();
				this.sendInt(3790073327L);

				this.processRootDirectory();
				this.sendInt(3790073328L);

				/* read the agent's responses until the backup is complete */
				if (!this.agentIoDisabled
						&& this.agentSocket.supportsVersion(65540L)) {
					long cmd = -1L;
					// 3790073337 is handled as an acknowledgement and 3790073336 as an error
					// response. The loop ends on 3790073334, and any other value aborts the
					// transfer.
					while ((cmd = this.agentSocket.readResponse()) != 3790073334L) {
						if (cmd == 3790073337L) {
							processAcknowledgement();
							if (TaskWorker.breakFlag == 0) {
								continue;
							}
						}
						if (cmd == 3790073336L) {
							processErrorResponse();
							if (TaskWorker.breakFlag == 0) {
								continue;
							}
						}
						throw new ServerException(MESSAGES[62] + cmd + "");
					}
				}
				// Reports how many transfer log lines logTransfer skipped once maxLogCount was
				// reached.
				if (this.suppressedLogCount > 0) {
					log.warn(new TaskLog4JMsg(this.run.getTaskRunID(),
							MESSAGES[63] + this.suppressedLogCount
									+ MESSAGES[69] + this.maxLogCount + ""));
					if (TaskWorker.breakFlag != 0) {
						log.info(new TaskLog4JMsg(this.run.getTaskRunID(),
								MESSAGES[68]));
					}
				}
			}
		} finally {
			// Runs on success and on failure alike. Errors while closing the file system are only
			// logged, so they cannot replace an exception already in flight.
			if (this.agentSocket != null) {
				this.agentSocket.disconnect();
			}
			if (this.fileSystem != null) {
				try {
					this.fileSystem.close();
				} catch (Throwable e) {
					log.error(MESSAGES[66], e);
				}
			}
		}
		long completeTx = System.currentTimeMillis();
		long time = completeTx - beginTx;
		log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[64]
				+ Quota.getFriendlyString(this.bytesTransferred)
				+ MESSAGES[70]));
		// The value is bytes per second: for example, 10485760 bytes in 2000 ms gives 10485760 /
		// 2.0 = 5242880.
		double bytesPerSecond = this.bytesTransferred / ((double) time / 1000);
		log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[67]
				+ Quota.getFriendlyBPSString(bytesPerSecond)));
	}

	/**
	 * Compares two stack traces element by element. Class names, file names
	 * and method names are only compared where both sides have one.
	 * 
	 * @param a
	 * @param b
	 * @return true if both are null or all elements match
	 */
	private boolean sameStackTrace(StackTraceElement[] a, StackTraceElement[] b) {
		// Two null traces count as equal, and a null on one side only does not. Null elements must
		// match position by position.
		if ((a == null && b != null) || (b == null && a != null)) {
			return false;
		} else if (a == null && b == null) {
			return true;
		}

		if (a.length != b.length) {
			return false;
		}

		for (int i = 0; i < a.length; i++) {
			StackTraceElement m = a[i];
			StackTraceElement n = b[i];

			if ((m == null && n != null) || (n == null && m != null)) {
				return false;
			} else if (m != null && n != null) {
				String className = m.getClassName();
				String nClassName = n.getClassName();
				if ((className != null && nClassName != null)
						&& !className.equals(nClassName)) {
					return false;
				}

				String fileName = m.getFileName();
				String nFileName = n.getFileName();
				if ((fileName != null && nFileName != null)
						&& !fileName.equals(nFileName)) {
					return false;
				}

				// Line numbers are always compared. A negative value, such as an unknown or native
				// line, must match exactly.
				if (m.getLineNumber() != n.getLineNumber()) {
					return false;
				}

				String methodName = m.getMethodName();
				String nMethodName = n.getMethodName();
				// When both method names are present, the whole elements are compared with
				// StackTraceElement.equals.
				if ((methodName != null && nMethodName != null)
						&& !m.equals(n)) {
					return false;
				}
			}
			if (TaskWorker.breakFlag != 0) {
				break;
			}
		}
		return true;

	}

	/**
	 * Verifies that two errors are (probably) the same error: same class, same
	 * stack trace and the same causes.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	private boolean sameError(Throwable a, Throwable b) {
		// Recurses down the cause chains, so two errors match only if both chains have the same
		// length and match at every level. For example, an IOException caused by an EOFException
		// does not match a lone IOException.
		if ((a == null && b != null) || (b == null && a != null)) {
			return false;
		} else if (a == null && b == null) {
			return true;
		}

		/* classes must match */
		Class ac = a.getClass();
		Class bc = b.getClass();
		if (!ac.equals(bc)) {
			return false;
		}

		if (!this.sameStackTrace(a.getStackTrace(), b.getStackTrace())) {
			return false;
		}

		Throwable ac2 = a.getCause();
		Throwable bc2 = b.getCause();
		return this.sameError(ac2, bc2);
	}

	/**
	 * Logs the message with the error unless the error matches the last
	 * logged error, then remembers it as the last error.
	 * 
	 * @param msg
	 * @param e
	 */
	protected void logError(String msg, Exception e) {
		// Only consecutive repeats are suppressed. For example, errors A, A, B, A produce three
		// log entries, because B replaces lastError.
		if (!this.sameError(e, this.lastError)) {
			StringBuilder sb = new StringBuilder();
			sb.append(msg);
			sb.append(MESSAGES[12]);
			sb.append(ExceptionMessages.describe(e));
			log.error(
					new TaskLog4JMsg(this.run.getTaskRunID(), sb.toString()), e);
			this.lastError = e;
		}
	}

	/**
	 * Sends the root directory and every checked entry below it.
	 * 
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	protected void processRootDirectory() throws ServerException,
			InterruptedException {
		// Root inode load failures carry the inode number, incremental, set and device, and abort
		// the walk. Failures deeper in the tree are logged and skipped instead.
		Inode dirNode = null;
		try {
			dirNode = this.fileSystem.toHandle(this.fileSystem.getRoot());
		} catch (Exception e) {
			throw new ServerException(MESSAGES[77]
					+ this.fileSystem.getRoot().getNumber() + MESSAGES[75]
					+ this.incrementalId + MESSAGES[26] + this.setId
					+ MESSAGES[76] + this.deviceName + MESSAGES[13], e);
		}
		// The root is passed with usePath true, so its state comes from the ROOT_VALUE entry and
		// its checked directory is looked up under ROOT_VALUE.
		this.processDirectory(this.fileSystem.getRoot(), "", dirNode,
				this.checkedFiles.getDirState(CheckedFileList.ROOT_VALUE), true);
	}

	/**
	 * if the directory state is "all" or the checked directory has the file
	 * (or all of its files) checked then return true.
	 * 
	 * @param fileName
	 * @param dirState
	 * @param checkedDir
	 * @return
	 */
	protected boolean isEntryChecked(String fileName, int dirState,
			CheckedDirectory checkedDir) {
		// A CHECKED_FULL parent state selects every entry. Otherwise the entry must be covered by
		// the parent's CheckedDirectory, and with no CheckedDirectory nothing is selected.
		if (dirState == CheckedFileList.CHECKED_FULL) {
			return true;
		} else if (checkedDir != null) {
			if (checkedDir.isAllFilesChecked()) {
				return true;
			} else if (checkedDir.isFileChecked(fileName)) {
				return true;
			} else {
				return false;
			}
		} else {
			/* checked dir is null */
			return false;
		}

	}

	/**
	 * if the parent state is "all" or the directory's own state is not "none"
	 * then return true.
	 */
	protected boolean isDirectoryChecked(int dirState, long dirID) {
		// dirID is the subdirectory's own inode number. Any state of its own other than
		// CHECKED_NONE, such as a partial selection, lets the walk descend into it.
		if (dirState == CheckedFileList.CHECKED_FULL) {
			return true;
		} else if (this.checkedFiles.getDirState(dirID) == CheckedFileList.CHECKED_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the directory itself and then every checked entry in it,
	 * descending into subdirectories. Errors on single entries are logged and
	 * the walk goes on.
	 * 
	 * @param ip
	 * @param path
	 * @param dirNode
	 * @param dirState
	 * @param usePath
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	protected void processDirectory(InodePointer ip, String path,
			Inode dirNode, int dirState, boolean usePath)
			throws ServerException, InterruptedException {
		// A subdirectory below a fully checked parent inherits CHECKED_FULL. Otherwise its own
		// state is looked up by inode number.
		int state = dirState;
		// the root and everything below a fully checked directory keep the
		// given state
		if ((dirState != CheckedFileList.CHECKED_FULL && !usePath) || TaskWorker.breakFlag != 0) {
			state = this.checkedFiles.getDirState(ip.getNumber());
		}

		// An unselected directory is neither sent nor listed.
		if (state == CheckedFileList.CHECKED_NONE) {
			return;
		}

		CheckedDirectory checkedDir = null;
		// The per-file selection is only needed when the directory is not fully checked.
		if (state != CheckedFileList.CHECKED_FULL) {
			if (usePath) {
				/* the root directory is listed under -1 */
				checkedDir = this.checkedFiles.getDirectory(CheckedFileList.ROOT_VALUE);
			} else {
				checkedDir = this.checkedFiles.getDirectory(ip.getNumber());
			}
		}

		this.signal.checkInterrupt();

		Map<String, InodePointer> map = null;
		// A directory that cannot be listed is logged and skipped entirely, including its own
		// metadata.
		try {
			DirectoryEntries entries = this.fileSystem
					.getDirectory(dirNode);
			
			// set the root dir on the first iteration
			if (usePath){
				// Only the root call does this, so the handle knows the root listing before any
				// entry below it is sent.
				this.fileSystem.setRootDirectory(entries);
			}
			
			map = entries.getEntries();
		} catch (Exception e) {
			String msg = MESSAGES[11] + path + MESSAGES[4];
			msg += MESSAGES[6];
			this.logError(msg, e);
			return;
		}

		/* send up the folder info */
		try {
			// Sent before its children. If this fails, the children are skipped as well.
			this.sendFile(dirNode, path);
		} catch (Exception e) {
			// The first 50 metadata failures are each logged. Later ones are logged only when the
			// count is a multiple of 5000. For example, the failure seen with a count of 50 is
			// silent and raises it to 51, while the one seen at 5000 is logged. Counting stops at
			// 429496729, and the limit message is logged once.
			boolean belowLimit = metadataErrorCount < 50;
			if (belowLimit) {
				String msg = MESSAGES[10] + path + MESSAGES[2];
				this.logError(msg, e);
				metadataErrorCount++;
			}
			if (!belowLimit || TaskWorker.breakFlag != 0) {
				if (metadataErrorCount < 429496729.0
						&& metadataErrorCount >= 50) {
					if (metadataErrorCount % 5000 == 0) {
						String msg = MESSAGES[3];
						this.logError(msg, e);
					}
					metadataErrorCount++;
				}
			}

			if (metadataErrorCount >= 429496729.0
					&& !metadataErrorLimitReached) {
				String msg = MESSAGES[5];
				this.logError(msg, e);
				metadataErrorLimitReached = true;
			}

			return;
		}

		this.signal.checkInterrupt();

		// Entries are visited in the key order of the map returned by DirectoryEntries.getEntries.
		for (String currentFile : map.keySet()) {
			this.signal.checkInterrupt();

			// Empty names are skipped, as are names equal to MESSAGES[8].
			if (currentFile.equals("")) {
                continue;
            }
			
			if (currentFile.equals(MESSAGES[8])) {
				if (BackupFileWorker.breakFlag == 0) {
                    continue;
                }
			}

			StringBuilder sb = new StringBuilder();
			sb.append(path);
			sb.append(currentFile);
			String filePath = sb.toString();

			// filePath is the parent path with the entry name appended directly.
			InodePointer currentIP = map.get(currentFile);

			Inode currentNode = null;
			try {
				currentNode = this.fileSystem.toHandle(currentIP);
			} catch (Exception e) {
				String msg = MESSAGES[0] + filePath + MESSAGES[4];
				msg += MESSAGES[6];
				this.logError(msg, e);
				if (TaskWorker.breakFlag == 0) {
                    continue;
                }
			}

			// A failed inode load is logged and the entry skipped, so currentNode is non-null from
			// here on.
			int type = FileModes.getType(currentNode);

			// 16384: directory
			boolean entryChecked = type != 16384
					&& this.isEntryChecked(currentFile, state,
							checkedDir);
			// Unselected files are skipped. An unselected directory is still entered if
			// isDirectoryChecked finds its own state is not CHECKED_NONE.
			if (!entryChecked) {
				if (type != 16384 && TaskWorker.breakFlag == 0) {
					continue;
				}
				if (!this.isDirectoryChecked(state,
						currentIP.getNumber())
						&& TaskWorker.breakFlag == 0) {
					continue;
				}
			}

			// Files are sent here. Directories are left unsent so that the recursive call sends
			// them with their own path.
			boolean sent = false;
			if (type != 16384) {
				try {
					this.sendFile(currentNode, filePath);
					sent = true;
				} catch (Exception e) {
					// Same thresholds as the metadata failures above, but counted in
					// dataErrorCount. After a failure the walk continues with the next entry.
					boolean belowLimit = dataErrorCount < 50;
					if (belowLimit) {
						String msg = MESSAGES[7] + filePath + MESSAGES[2];
						this.logError(msg, e);
						dataErrorCount++;
					}
					if (!belowLimit || TaskWorker.breakFlag != 0) {
						if (dataErrorCount < 429496729.0
								&& dataErrorCount >= 50) {
							if (dataErrorCount % 5000 == 0) {
								String msg = MESSAGES[1];
								this.logError(msg, e);
							}
							dataErrorCount++;
						}
					}

					if (dataErrorCount >= 429496729.0
							&& !dataErrorLimitReached) {
						dataErrorLimitReached = true;
						String msg = MESSAGES[9];
						this.logError(msg, e);
					}
					if (BackupFileWorker.breakFlag == 0) {
                        continue;
                    }
				}
			}

			// directories are processed recursively
			if (!sent) {
				// The recursive call uses the entry's inode pointer, so the subdirectory's state
				// can be looked up by its number.
				StringBuilder temp2 = new StringBuilder(filePath);
				temp2.append("");
				this.processDirectory(currentIP, temp2.toString(),
						currentNode, state, false);
			}

			if (BackupFileWorker.breakFlag != 0) {
				break;
			}
		}
	}

	/**
	 * Handles an acknowledgement from the agent: the pending request is
	 * removed and its path is logged as transferred.
	 */
	private void processAcknowledgement() throws ServerException {
		// Removing the entry frees the path. An unknown or repeated sequence number finds nothing
		// and is not logged.
		long idx = agentSocket.readLong();
		String sig = (String) this.pendingRequests.remove(Long.valueOf(idx));
		if (sig != null) {
			logTransfer(sig);
		}
	}

	/**
	 * Returns the sequence number named in the error, so callers can tell whether it refers to the
	 * file being sent.
	 */
	private long processErrorResponse() throws ServerException {
		long idx = agentSocket.readLong();
		String msg = agentSocket.readString();
		String path = (String) this.pendingRequests.remove(Long.valueOf(idx));
		// An error for a sequence that is no longer pending is read and dropped without a warning.
		if (path != null) {
			/* only warn about requests that were still pending */
			log.warn(new TaskLog4JMsg(this.run.getTaskRunID(), msg));
		}
		return idx;
	}

	/**
	 * Reads until length bytes arrive or the stream reports end. Fewer bytes, even zero, come back
	 * at end of stream. For example, a request for 32768 bytes with 1000 left returns a 1000-byte
	 * buffer.
	 */
	private ByteBuffer readChunk(int length, FileContentStream in)
			throws IOException {
		int remaining = length;
		int offset = 0;
		// The buffer only ever grows, so a later smaller request reuses the larger array.
		if (this.readBuffer.length < length) {
			this.readBuffer = new byte[length];
		}
		while (remaining > 0) {
			int read = in.read(this.readBuffer, offset, remaining);
			if (read == -1 && BackupFileWorker.breakFlag == 0) {
				break;
			} else {
				offset += read;
				remaining -= read;
			}
			if (BackupFileWorker.breakFlag != 0) {
				break;
			}
		}
		// Position 0 and limit offset, so remaining() equals the number of bytes actually read.
		return ByteBuffer.wrap(this.readBuffer, 0, offset);
	}

	/**
	 * Called for each acknowledgement. With maxLogCount 100 and 150 acknowledgements, 100 lines
	 * are logged and suppressedLogCount ends at 50. A maxLogCount of 0 logs every transfer.
	 */
	private void logTransfer(String path) {
		int logCountCpy;
		if (!logEnabled) {
			return;
		}
		if (maxLogCount == 0 || logCount < maxLogCount) {
			StringBuilder sb = new StringBuilder();
			sb.append(MESSAGES[72]);
			// With prependBasePath only the transferred path is logged. Otherwise basePath is
			// written in front of it.
			if (this.prependBasePath) {
				sb.append(path);
				if (BackupFileWorker.breakFlag != 0) {
					sb.append(this.basePath);
					sb.append(path);
				}
			} else {
				sb.append(this.basePath);
				sb.append(path);
			}
			sb.append(MESSAGES[71]);
			log.info(new TaskLog4JMsg(this.run.getTaskRunID(), sb.toString()));
			++logCount;
			if (BackupFileWorker.breakFlag == 0) {
                return;
            }
		}
		
		logCountCpy = logCount;
		
		if (logCountCpy >= maxLogCount) {
			++suppressedLogCount;
		}
	}

	/**
	 * Writes the value 3790071289 to the agent about every 10 seconds while the main thread is
	 * blocked opening a file's data, so the connection sees traffic.
	 */
	private class KeepAliveThread extends Thread {

		private AgentSocket socket;
		private boolean stopRequested;

		public KeepAliveThread(AgentSocket socket) {
			this.socket = socket;
			this.stopRequested = false;
		}

		/**
		 * run holds this object's monitor, but wait releases it, so requestStop and the notify in
		 * stopKeepAlive can get in. An interrupt only ends the current wait early. A failed write
		 * ends the thread.
		 */
		@Override
		public synchronized void run() {
			boolean keepGoing = true;

			while (keepGoing) {
				try {
					this.wait(10000);
				} catch (InterruptedException e) {
				}

				keepGoing = !this.stopRequested;
				if (keepGoing) {
					try {
						this.socket.writeInt(3790071289L);
					} catch (ServerException e) {
						keepGoing = false;
					}
				}
				if (BackupFileWorker.breakFlag != 0) {
                    break;
                }
			}
		}

		/**
		 * Synchronized so that the flag change is seen by run when it wakes from wait.
		 */
		public synchronized void requestStop() {
			this.stopRequested = true;
		}
	}

	/**
	 * The thread writes on the same AgentSocket as the main thread, which is why it only runs
	 * while the main thread is not writing.
	 */
	private void startKeepAlive() {
		this.keepAliveThread = new KeepAliveThread(this.agentSocket);
		this.keepAliveThread.start();
	}

	private void stopKeepAlive() {
		if (this.keepAliveThread != null) {
			// notify must be called while holding the thread's monitor. It wakes the wait at once
			// instead of after up to 10 seconds.
			synchronized (this.keepAliveThread) {
				this.keepAliveThread.requestStop();
				this.keepAliveThread.notify();
			}

			/* wait for the thread to die on it's own */
			try {
				// Joining before returning ensures no keep-alive write can interleave with the
				// chunk writes that follow. An interrupt while waiting ends the join early.
				this.keepAliveThread.join();
			} catch (InterruptedException e) {
			}

			this.keepAliveThread = null;
		}
	}

	/**
	 * Handles only the responses already readable without blocking. It returns the sequence of the
	 * last error response read, or -1 when there was none. Any unexpected response value throws.
	 */
	private long drainAcknowledgements() throws ServerException {
		long last = -1;
		while (this.agentSocket.isReadable()) {
			long cmd = this.agentSocket.readResponse();
			if (cmd == 3790073337L) {
				this.processAcknowledgement();
				if (TaskWorker.breakFlag == 0) {
					continue;
				}
			}
			if (cmd == 3790073336L) {
				last = processErrorResponse();
				if (TaskWorker.breakFlag == 0) {
					continue;
				}
			}
			throw new ServerException(MESSAGES[55] + cmd + "");
		}
		return last;
	}

	/**
	 * Sends one entry to the agent: its metadata and, for a regular file, its
	 * data in chunks or, for a symbolic link, its target.
	 * 
	 * @param iNode
	 * @param path
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	private void sendFile(Inode iNode, String path) throws ServerException,
			InterruptedException {
		// This check is outside the try, so an interrupt here propagates unwrapped.
		this.signal.checkInterrupt();

		this.sequenceCounter++;

		if (log.isDebugEnabled()) {
			log.debug(MESSAGES[46] + path);
		}

		FileContentStream fileStream = null;

		try {
			// Every 1000th entry, pending responses are read so that they do not pile up unread
			// during long walks.
			if (this.sequenceCounter % 1000 == 0) {
				drainAcknowledgements();
			}

			int type = FileModes.getType(iNode);

			if (!this.agentIoDisabled) {
				// The opening value for an entry is written straight to the socket, guarded by its
				// own check.
				this.agentSocket.writeInt(3790073329L);
			}

			/* collect the metadata of this Inode */
			KeyValueMap metadata = new KeyValueMap();
			// The visitor fills the map with the entry's metadata for the given path. Its length
			// goes out first, then the serialized bytes.
			MetadataVisitor visitor = new MetadataVisitor(path, metadata,
					this.fileSystem);
			iNode.accept(visitor);

			int serializedLength = metadata.serializedLength();
			this.sendInt(serializedLength);
			ByteBuffer buffer = ByteBuffer.wrap(new byte[serializedLength]);

			/* ensure that we're writing to offset 0 */
			metadata.serialize(buffer, 0);

			if (!this.agentIoDisabled) {
				this.agentSocket.writeFully(buffer);
			}

			// The entry is registered in pendingRequests only after its metadata has been written.
			sendInt(3790073331L);
			sendSequence(this.sequenceCounter);
			this.pendingRequests.put(Long.valueOf(this.sequenceCounter), path);

			boolean rejectedByAgent = false;
			long erroredSequence = -1;

			// 32768: regular file
			if (type == 32768) {
				long bytesSent = 0;
				long tx = 0;
				// Responses are drained every 3200 chunks, that is 3200 × 32768 = 104857600 bytes
				// of a single file.
				long longBuffers = 3200;
				long remaining = iNode.getSize();
				// Empty files send no data chunks and never open their content stream.
				if (remaining > 0) {
					/* keep the agent connection alive while the data is opened */
					this.startKeepAlive();
					// The keep-alive thread is stopped even when getDataOf throws.
					try {
						fileStream = this.fileSystem.getDataOf(iNode);
					} finally {
						this.stopKeepAlive();
					}
				}
				while (remaining > 0) {
					this.signal.checkInterrupt();

					++tx;
					if (tx % longBuffers == 0) {
						erroredSequence = this.drainAcknowledgements();
						/* the agent reported an error for this file */
						if (erroredSequence == this.sequenceCounter) {
							// An error from the agent for this very file stops its data. The size
							// check below is skipped, because the short count is expected.
							rejectedByAgent = true;
							if (TaskWorker.breakFlag == 0) {
								break;
							}
						}
					}

					// For example, a 100000-byte file goes out as chunks of 32768, 32768, 32768
					// and 1696 bytes.
					ByteBuffer buf = this.readChunk(
							(int) (Math.min(remaining, chunkSize)), fileStream);
					int iolen = buf.remaining();
					if (log.isDebugEnabled()) {
						log.debug(MESSAGES[52] + iolen + MESSAGES[42] + path
								+ "");
					}
					// A zero-byte read means the stream ended before iNode.getSize() bytes. The
					// loop stops, and the size check below then fails the entry.
					if (iolen <= 0) {
						String frmt = MESSAGES[45] + remaining + MESSAGES[50]
								+ readBuffer.length + MESSAGES[43] + chunkSize
								+ MESSAGES[53] + iolen;
						log.warn(new TaskLog4JMsg(this.run.getTaskRunID(), frmt));
						if (TaskWorker.breakFlag == 0) {
							break;
						}
					}
					// Each chunk is framed as the value 3790073335, the entry's sequence number
					// and the byte count, followed by the bytes.
					this.sendInt(3790073335L);
					this.sendSequence(this.sequenceCounter);
					this.sendInt(iolen);

					if (!this.agentIoDisabled) {
						this.agentSocket.writeFully(buf);
					}

					bytesSent += iolen;
					remaining -= iolen;
					if (BackupFileWorker.breakFlag != 0) {
						break;
					}
				}
				// Counted even when the entry then fails the size check.
				this.bytesTransferred += bytesSent;

				// A mismatch turns into the ServerException that processDirectory counts as a data
				// error.
				if (!rejectedByAgent && bytesSent != iNode.getSize()) {
					throw new ServerException(MESSAGES[47] + path
							+ MESSAGES[51] + bytesSent + MESSAGES[49]
							+ iNode.getSize() + "");
				}
			}
			// 40960: symbolic link
			if (type == 40960) {
				// For a symbolic link the metadata value from the file system is sent as raw
				// bytes, with no length written before it.
				this.sendBytes(this.fileSystem.getMetadata(iNode).getValue()
						.getBytes(MESSAGES[54]));
			}

			// Both closing values are written for every entry type, directories included.
			this.sendInt(3790073332L);
			this.sendInt(3790073330L);
		} catch (UncheckedInterruptedException e) {
			log.warn(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[44]
					+ path + MESSAGES[13]).toString());
			// UncheckedInterruptedException passes through after a warning. Every other failure is
			// wrapped in a ServerException naming the path.
			throw e;
		} catch (Exception e) {
			throw new ServerException(MESSAGES[48] + path + MESSAGES[13], e);
		}
	}

	/**
	 * Sends the setup data to the agent and checks its reply.
	 * 
	 * @throws ServerException
	 */
	private void performHandshake() throws ServerException {
		// The log line is written even when agent I/O is disabled, and the handshake then ends
		// there.
		log.info(new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[60]
				+ this.set.getSetID() + MESSAGES[14]
				+ this.incremental.getIncrementalID() + MESSAGES[58]
				+ this.incremental.getTimeIncrementalCreated() + MESSAGES[13]));

		if (this.agentIoDisabled) {
			return;
		}
		// The setup data is buffered in agentWriter and goes out in one send. The reply is read
		// with receive before any field of it is checked.
		this.sendSetupData();
		this.agentWriter.send();
		try {
			this.agentWriter.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		// verify that we're dealing with an agent of the expected platform
		if (this.agentWriter.readInt() != 4) {
			throw new ServerException(MESSAGES[59]);
		}

		// Two specific reply values each end the handshake with their own message. Any value other
		// than 3790071281 is also refused.
		long ack = this.agentWriter.readInt();
		if (ack == 3790071286L) {
			throw new ServerException(MESSAGES[56]);
		} else if (ack == 3790071280L) {
			throw new ServerException(MESSAGES[61]);
		} else if (ack != 3790071281L) {
			throw new ServerException(MESSAGES[57] + ack + MESSAGES[13]);
		}
	}

	/**
	 * Writes the parameters of this backup that open the handshake.
	 */
	protected void sendSetupData() throws ServerException {
		// The order of the writes below is the layout of the setup message, so it must not change.
		this.agentWriter.reset();
		this.agentWriter.writeInt(this.getProtocolCommand());
		this.agentWriter.writeInt(this.set.getSetID());
		this.agentWriter.writeInt(this.incremental.getIncrementalID());
		this.agentWriter.writeInt(this.partition.getFSType());
		this.agentWriter.writeBoolean(this.prependBasePath);
		// A base path is sent only when prependBasePath is false and a path is set. Otherwise a
		// length of 0 goes in its place.
		if (this.prependBasePath == false && this.basePath != null) {
			this.agentWriter.writeInt(this.basePath.getBytes().length);
			this.agentWriter.writeBytes(this.basePath.getBytes());
			if (BackupFileWorker.breakFlag != 0) {
				this.agentWriter.writeInt(0L);
			}
		} else {
			this.agentWriter.writeInt(0L);
		}

		// The device path and the creation time go out length-first, followed by their bytes.
		this.agentWriter
				.writeInt(this.incremental.getDevice().getDevicePath().getBytes().length);
		this.agentWriter.writeBytes(this.incremental.getDevice()
				.getDevicePath().getBytes());
		this.agentWriter.writeInt(this.incremental.getTimeIncrementalCreated()
				.toString().length());
		this.agentWriter.writeBytes(this.incremental
				.getTimeIncrementalCreated().toString().getBytes());
		// The chunk size, the sparse flag and the compression flag close the setup message.
		this.agentWriter.writeInt(BackupFileWorker.chunkSize);
		this.agentWriter.writeBoolean(this.allowSparse);
		this.agentWriter.writeBoolean(this.allowCompression);
	}

	/**
	 * First field of the setup message. Being protected and non-final, it can be overridden by a
	 * subclass to send a different command.
	 */
	protected long getProtocolCommand() {
		return 3790073326L;
	}

	// -------------- GETTERS AND SETTERS FOLLOW
	public UUID getHostUuid() {
		return hostUuid;
	}

	public void setHostUuid(UUID hostID) {
		this.hostUuid = hostID;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isUseLocalHost() {
		return useLocalHost;
	}

	public void setUseLocalHost(boolean useLocalHost) {
		this.useLocalHost = useLocalHost;
	}

	/**
	 * Sets all three target-host inputs at once. resolveTargetHost reads them in doWork.
	 */
	public void configureHost(boolean isTargetingLocalHost,
			UUID targetHostUuid, String targetHostName) {
		this.setUseLocalHost(isTargetingLocalHost);
		this.setHostUuid(targetHostUuid);
		this.setHostName(targetHostName);
	}

	/**
	 * Stored as passphrase and applied to the file system handle in doWork.
	 */
	public void setRootPath(String passphrase) {
		this.passphrase = passphrase;
	}

	public boolean isAllowSparse() {
		return allowSparse;
	}

	public void setAllowSparse(boolean allowSparse) {
		this.allowSparse = allowSparse;
	}

	/**
	 * Sets the sparse flag, which goes out in the setup data, together with the root path.
	 */
	public void configureRootPath(boolean isSparseEnabled, String passphrase) {
		this.setAllowSparse(isSparseEnabled);
		this.setRootPath(passphrase);
	}

	public boolean isAllowCompression() {
		return allowCompression;
	}

	public void setAllowCompression(boolean allowCompression) {
		this.allowCompression = allowCompression;
	}

	public boolean isPrependBasePath() {
		return prependBasePath;
	}

	public void setPrependBasePath(boolean prefixShown) {
		this.prependBasePath = prefixShown;
	}

	/**
	 * Both values affect the setup message and the paths shown in transfer log lines.
	 */
	public void configureBasePath(boolean basePathShown, String basePath) {
		this.setPrependBasePath(basePathShown);
		this.setBasePath(basePath);
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * The local class adds nothing, so the instance behaves exactly as an AgentAdapter.
	 */
	private AgentAdapter createAgentAdapter() {
		class WorkerAgentAdapter extends AgentAdapter {
		}
		return new WorkerAgentAdapter();
	}
}
