/*
 * Runs a task that copies selected files and directories from a host's disk safe into an archive
 * written to a chosen destination. executeTask takes the host from the run, and the host's active
 * disk safe when the latest recovery point is wanted, then sets up an ArchiveFilesWorker with the
 * three path lists. The destination stream opens first, and the archive stream opens on top of it.
 * Each stream is built by reflection from its type's output-stream class, and each option-map
 * entry is written into the field of the same name. The worker writes into the archive, and a
 * finally block closes the archive and then the destination.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.archive.DestinationOutputStreamWrapper;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.ArchiveFilesWorker;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveFilesTask extends Task implements Serializable, TaskForSet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(RestoreFilesTask.class
			.getName());

	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = 5;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	protected Host host = null;
	protected Set diskSafe = null;
	protected Incremental incremental = null;

	protected Boolean useLatestRecoveryPoint = null;
	protected Boolean useRecoveryPointDate = null;
	protected FileArchiveType archiveType = null;
	protected DestinationType destinationType = null;
	/**
	 * encrypted starts as false, while the other Boolean options start as null;
	 * useRecoveryPointDate and useLatestRecoveryPoint are unboxed in executeTask, so both must be
	 * set before it runs.
	 */
	protected Boolean encrypted = false;
	protected String passphrase = null;

	// selected file/directories to move from disk safe to destination
	protected List archiveFullDirs = null;
	protected List archiveSomeDirs = null;
	protected List archiveFiles = null;

	/**
	 * Each key in both option maps must name a field declared directly on the matching wrapper
	 * class, because keys are looked up with getDeclaredField, and each value must be assignable
	 * to that field.
	 */
	protected Map archiveOptions = null;
	protected Map destinationOptions = null;

	// executed task instance variables
	protected transient FileArchiveOutputStreamWrapper archOS = null;
	protected transient OutputStream destOS = null;
	protected transient String fullFilePath = null;

	protected transient List archiveFullCleanedPaths = new ArrayList();

	/**
	 * Set in executeTask before the destination opens, because openDestinationOutputStream passes
	 * it on as the source date.
	 */
	protected transient Date filenameDate = null;

	/**
	 * Holds the value given to setPassphrase and returned by getPassphrase; being transient, it is
	 * not serialized with the task.
	 */
	protected transient String realPassphrase = null;

	@Override
	public String getClassName() {
		return ArchiveFilesTask.class.getName();
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		return null;
	}

	@Override
	public String toString() {
		return NAME;
	}

	public FileArchiveType getArchiveType() {
		return archiveType;
	}

	public void setArchiveType(FileArchiveType archiveType) {
		this.archiveType = archiveType;
	}

	public DestinationType getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(DestinationType destinationType) {
		this.destinationType = destinationType;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public String getPassphrase() {
		return realPassphrase;
	}

	@Override
	public void setPassphrase(String passphrase) {
		this.realPassphrase = passphrase;
	}

	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	public void setArchiveFullDirs(List archiveFullDirs) {
		this.archiveFullDirs = archiveFullDirs;
	}

	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	public void setArchiveSomeDirs(List archiveSomeDirs) {
		this.archiveSomeDirs = archiveSomeDirs;
	}

	public List getArchiveFiles() {
		return archiveFiles;
	}

	public void setArchiveFiles(List archiveFiles) {
		this.archiveFiles = archiveFiles;
	}

	public Map getArchiveOptions() {
		return archiveOptions;
	}

	public void setArchiveOptions(Map archiveOptions) {
		this.archiveOptions = archiveOptions;
	}

	public Map getDestinationOptions() {
		return destinationOptions;
	}

	public void setDestinationOptions(Map destinationOptions) {
		this.destinationOptions = destinationOptions;
	}

	public Boolean getUseLatestRecoveryPoint() {
		return useLatestRecoveryPoint;
	}

	public void setUseLatestRecoveryPoint(Boolean useLatestRecoveryPoint) {
		this.useLatestRecoveryPoint = useLatestRecoveryPoint;
	}

	public Incremental getRecoveryPoint() {
		return incremental;
	}

	public void setRecoveryPoint(Incremental recoveryPoint) {
		this.incremental = recoveryPoint;
	}

	public Set getDiskSafe() {
		return diskSafe;
	}

	public void setDiskSafe(Set diskSafe) {
		this.diskSafe = diskSafe;
	}

	public Boolean getUseRecoveryPointDate() {
		return useRecoveryPointDate;
	}

	public void setUseRecoveryPointDate(Boolean useRecoveryPointDate) {
		this.useRecoveryPointDate = useRecoveryPointDate;
	}

	@Override
	protected TaskRun executeTask() throws ServerException,
			InterruptedException {
		// setHost must run before setDiskSafe, which reads the host's active set.
		setHost();
		setDiskSafe();

		if (logger.isDebugEnabled()) {
			logger.debug(decode("") + host.getHostID());
			logger.debug(decode("") + diskSafe.getSetID());
			logger.debug(decode("") + archiveType);
			logger.debug(decode("") + destinationType);
			logger.debug(decode("") + encrypted);
		}

		try {
			// prepare the worker that reads the selected files from the disk safe
			final ArchiveFilesWorker archFilesWorker = new ArchiveFilesWorker(
					signal, run, host, diskSafe, incremental);

			archFilesWorker.setBasePath(realPassphrase);
			archFilesWorker.setLastSetOnly(useLatestRecoveryPoint);
			archFilesWorker.setPathLists(archiveFullDirs, archiveSomeDirs, archiveFiles);

			// date used for the archive file name
			filenameDate = (useRecoveryPointDate.booleanValue() ? archFilesWorker
					.getLatestIncrementalTime() : Calendar.getInstance().getTime());

			// The destination must open before the archive, because openArchiveOutputStream passes
			// destOS to archOS.open; the worker gets archOS only after both streams are open.
			openDestinationOutputStream();
			openArchiveOutputStream();
			archFilesWorker.setArchive(archOS);

			archFilesWorker.doWork();
		} catch (ServerException e) {
			// A ServerException from the worker or from stream setup is rethrown as a new
			// ServerException whose message is a fixed prefix followed by the original localized
			// message.
			throw new ServerException(decode("")
					+ e.getLocalizedMessage());
		} finally {
			// The archive closes before the destination, so anything it writes while closing still
			// reaches a destination stream that is open.
			if (archOS != null)
				try {
					archOS.close();
				} catch (IOException e) {
					throw new ServerException(decode(""), e);
				}
			if (destOS != null)
				try {
					destOS.close();
				} catch (IOException e) {
					throw new ServerException(decode(""), e);
				}
		}

		// Reached only when the work and both closes succeed.
		setStateFinishedOK();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), decode("")));
		return run;
	}

	/*
	 * Instantiates the destination wrapper class of the destination type and
	 * sets each destination option on the field of the same name.
	 */
	protected void openDestinationOutputStream() throws ServerException {

		// The class must have a public no-argument constructor, because getConstructor() is called
		// with no parameter types.
		final Class clz = destinationType.getOutputStreamClass();
		try {
			final DestinationOutputStreamWrapper dos = (DestinationOutputStreamWrapper) clz
					.getConstructor().newInstance();

			// set each option on the field of the same name
			final Iterator keyIter = destinationOptions.keySet().iterator();
			while (keyIter.hasNext()) {

				final String key = (String) keyIter.next();
				// setAccessible lets private fields be written; a key with no matching declared
				// field raises NoSuchFieldException, and inherited fields are not found.
				final Field f = clz.getDeclaredField(key);
				f.setAccessible(true);
				f.set(dos, destinationOptions.get(key));
			}

			// set the source date of the archive
			dos.setSourceDate(filenameDate);
			// The returned stream is kept in destOS, so the finally block in executeTask can close
			// it.
			destOS = dos.open();
		} catch (SecurityException e) {
			// Reflection failures, such as a missing constructor or field, a value of the wrong
			// type, or a constructor that throws, are wrapped in unchecked exceptions; they skip
			// executeTask's ServerException handler, but its finally block still runs.
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * The archive stream writes into the destination stream, so it is opened
	 * after it.
	 */
	protected void openArchiveOutputStream() throws ServerException {
		final Class clz = archiveType.getOutputStreamClass();
		try {
			// Built the same way as the destination wrapper, but cast through clz.cast before
			// being stored in archOS.
			archOS = (FileArchiveOutputStreamWrapper) clz.cast(clz
					.getConstructor().newInstance());

			// iterate and add all options
			final Iterator keyIter = archiveOptions.keySet().iterator();
			while (keyIter.hasNext()) {
				final String key = (String) keyIter.next();
				final Field f = clz.getDeclaredField(key);
				f.setAccessible(true);
				f.set(archOS, archiveOptions.get(key));
			}
			// destOS must already hold the open destination stream here, which the order of calls
			// in executeTask ensures.
			archOS.open(destOS);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long getSetID() {
		// task is not tied to a single set
		return -1;
	}

	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	/**
	 * A host set here is replaced when executeTask calls setHost(), which always takes the host
	 * from the run.
	 */
	public void setHost(Host host) {
		this.host = host;
	}

	protected void setHost() throws ServerException {
		// run must already be set, because the host comes from it.
		host = run.getHost();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),
				decode("") + host.getHostName() + decode("")));
	}

	protected void setDiskSafe() throws ServerException {
		// with the latest recovery point, the host's active disk safe is used
		if (useLatestRecoveryPoint) {
			// When the flag is false, the disk safe from setDiskSafe(Set) is kept; when it is true
			// and the host has no active set, the task fails before any stream opens.
			if (!host.hasActiveSet()) {
				throw new ServerException(decode(""));

			}
			diskSafe = host.getActiveSet();
		}
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// XORs each character with a key picked by its index modulo 5 and interns the result, so
		// equal outputs share one String instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 44;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 88;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
