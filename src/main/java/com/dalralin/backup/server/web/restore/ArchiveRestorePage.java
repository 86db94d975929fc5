/*
 * Streams a restore archive straight into the HTTP response over a two-step transaction. On step 0
 * it marks a forward transaction and moves to step 1. On step 1 it reads and checks host, set,
 * partition and incremental parameters, the session's checked file list and the requested
 * directory and file ids, then asks the worker server for the paths to archive. After the restore
 * permission check, it builds the chosen archive stream, injects the validated input options into
 * it and lets an ArchiveFilesWorker write the files through it. Errors are gathered on the shared
 * errors object and checked between phases.
 */
package com.dalralin.backup.server.web.restore;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.archive.ArchiveTypeFactory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.worker.ArchiveFilesWorker;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.InputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.backup.server.web.base.ClusterBackupScreen;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArchiveRestorePage extends ClusterBackupScreen {

	private static Logger log = Logger.getLogger(ArchiveRestorePage.class
			.getName());

	/**
	 * Key passed to Transaction.get to find this page's transaction; returned by
	 * getTransactionType.
	 */
	public static final String transactionType;

	/**
	 * Messages, parameter names and header texts, used by index throughout this class.
	 */
	private static final String[] strings;

	// Strings are stored XOR-encoded and decoded once at class load.
	static {
		transactionType = decode("");
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each char is XORed with one of five fixed keys chosen by its index modulo 5, so applying the
	 * routine twice returns the input; interning lets equal results share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 58;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	protected Boolean skipExisting;

	protected Boolean overwriteExisting;

	/**
	 * Passed to the worker server when the checked list is resolved into paths.
	 */
	protected String passphrase;

	protected String targetPath;

	protected FileArchiveType archiveType;

	/**
	 * Whole directories to archive; handed to the worker with archiveSomeDirs and archiveFiles, in
	 * that order.
	 */
	protected List archiveFullDirs;

	protected List archiveSomeDirs;

	protected List archiveFiles;

	/**
	 * Maps an option's parameter name to its validated value; each key must name a field declared
	 * on the stream class, since openArchive sets fields by key.
	 */
	protected Map inputOptionValues;

	protected CheckedFileList checkedFileList;

	protected String dirIds;

	protected String fileIds;

	/**
	 * Parallel to dirStates: entry i of dirStates is parsed from entry i here, and the same holds
	 * for the file arrays.
	 */
	protected String[] dirIdParts;

	protected String[] fileIdParts;

	protected Long dirStates[];

	protected Long fileStates[];

	/**
	 * Opened on responseOutputStream in openArchive and closed in the finally of
	 * createWorkerServerClient.
	 */
	protected FileArchiveOutputStreamWrapper archiveOutputStream;

	protected OutputStream responseOutputStream;

	protected String downloadFileName;

	/**
	 * Step 0 prepares the forward, step 1 builds the download, and any other step fails; a
	 * WebDisplayErrorException only flags validation errors on the request rather than
	 * propagating.
	 */
	@Override
	public void processRequest(WebRequestContext screenRequest)
			throws WebException, InvalidUserException {
		try {
			bindRequest(screenRequest);
			transaction = Transaction.get(screenRequest, getTransactionType());
			switch (transaction.getStep()) {
			case 0:
				advanceStep();
				break;
			case 1:
				createWorkerServerClient();
				break;
			default:
				throw new WebException(strings[17]);
			}
		} catch (WebDisplayErrorException ex) {
			screenRequest.setValidationErrors(true);
		}
	}

	protected void advanceStep() throws WebException,
			WebDisplayErrorException {
		this.screenRequest.setForwardToggleTransaction(strings[7]);
		// Moving to step 1 makes the next request for this transaction build the archive.
		this.transaction.update(this.screenRequest, 1);
	}

	protected void createWorkerServerClient() throws WebException,
			WebDisplayErrorException {
		// Clears the forward settings, including the transaction set by advanceStep.
		screenRequest.setForwardToToggleType(false);
		screenRequest.setForwardToToggleStepId(null);
		screenRequest.setForwardToToggleAreaId(null);
		screenRequest.setForwardToggleTransaction(null);
		readHostParam(true);
		readSetParam(false);
		readPartitionParam(false);
		readIncrementalParam(false);
		loadCheckedFileList();
		loadDirFileIds();
		// Parameter errors stop the request here, before any server lookup.
		checkErrors();
		try {
			// Host, set, partition and incremental must be loaded first, since the id parsing and
			// path lookup below use them; server failures surface as WebException.
			loadHost();
			loadSet();
			loadPartition();
			loadIncremental();
			splitPathIds();
			parseIdStates();
			addDirStates();
			// Runs after addDirStates so the worker server sees the list with this request's ids
			// merged in.
			loadArchivePaths();
		} catch (ServerException ex) {
			throw new WebException(ex);
		}
		checkErrors();
		// Needs the host loaded above.
		checkRestoreAccess();
		loadArchiveType();
		// Must follow loadArchiveType; if the type failed to load, no options are read.
		loadInputOptions();
		loadDownloadFileName();
		checkErrors();

		// The outer try makes the finally close the archive stream whatever the worker or headers
		// do.
		try {
			try {
				this.responseOutputStream = screenRequest.getResponse()
						.getOutputStream();
			} catch (IOException ex) {
				throw new WebException(strings[22]);
			}
			try {
				openArchive();
			} catch (ServerException ex) {
				throw new WebException(ex);
			}
			screenRequest.getResponse().setContentType(archiveOutputStream.getMIMEType());
			// The header value is a fixed prefix followed by the requested download file name.
			screenRequest.getResponse().setHeader(
					strings[21],
					strings[19] + downloadFileName);
			// The worker writes the chosen files into the archive stream, which writes on to the
			// response.
			ArchiveFilesWorker w = new ArchiveFilesWorker(this.host, this.set,
					this.incremental, archiveOutputStream);
			w.setLastSetOnly(false);
			try {
				w.setPathLists(archiveFullDirs, archiveSomeDirs, archiveFiles);
				w.doWork();
			} catch (ServerException e) {
				throw new WebException(strings[18], e);
			} catch (InterruptedException e) {
				// An interrupt is swallowed; the finally still closes the archive.
				;
			}

		} finally {
			// Null when the response stream or the archive stream could not be set up.
			if (archiveOutputStream != null) {
				try {
					archiveOutputStream.close();
				} catch (IOException ex) {
					// Thrown from the finally, this replaces any exception already leaving the
					// try.
					throw new WebException(strings[20], ex);
				}
			}

		}
	}

	@Override
	public String getTransactionType() {
		return transactionType;
	}

	protected void loadArchiveType() {
		Integer id = this.requestParams.getInteger(strings[1]);
		try {
			// On failure archiveType stays null and the error is recorded under the same parameter
			// name.
			this.archiveType = ArchiveTypeFactory.fileArchiveTypeOf(id);
		} catch (ServerException ex) {
			this.errors.addError(strings[1], strings[2]);
		}
	}

	protected void loadInputOptions() {
		// The map is always replaced, so a request without a type leaves it empty rather than
		// holding old values.
		this.inputOptionValues = new HashMap();
		if (this.archiveType == null)
			return;
		for (Iterator iter = this.archiveType.getInputOptions().iterator(); iter
				.hasNext();) {
			InputOption inputOption = (InputOption) iter
					.next();
			try {
				// The raw request value is validated, with null when absent; an option that fails
				// is recorded as an error and kept out of the map.
				Object val = inputOption.validate(this.requestParams.getString(
						inputOption.getParamName(), null));
				this.inputOptionValues.put(inputOption.getParamName(), val);
			} catch (UIInputValidationException ex) {
				this.errors
						.addError(inputOption.getParamName(), ex.getLocalizedMessage());
			}
		}
	}

	protected void loadCheckedFileList() {
		Parameters p = user.getSessionParams();
		// The list lives in the session, so checked entries carry across requests; it is created
		// when missing and reset when isSameList says it belongs to another start time, request
		// count or server.
		this.checkedFileList = (CheckedFileList) p.getObject(strings[0]);
		if (this.checkedFileList == null) {
			this.checkedFileList = new CheckedFileList(this.startTime,
					this.requestCount, this.serverName);
			p.setObject(strings[0], this.checkedFileList);
			return;
		}
		if (!this.checkedFileList.isSameList(this.startTime,
				this.requestCount, this.serverName))
			this.checkedFileList.reset(this.startTime, this.requestCount,
					this.serverName);
	}

	protected void loadDirFileIds() throws WebDisplayErrorException {
		this.dirIds = this.screenRequest.getParameters().getString(strings[10]);
		this.fileIds = this.screenRequest.getParameters().getString(strings[13]);
		// Either list alone is enough; only both missing is an error.
		if ((this.dirIds == null) && (this.fileIds == null)) {
			this.errors.addError(strings[12], strings[16]);
		}
		if (log.isDebugEnabled()) {
			if (this.dirIds != null)
				log
						.debug(strings[15]
								+ this.dirIds + strings[14]);
			if (this.fileIds != null)
				log
						.debug(strings[11]
								+ this.fileIds + strings[14]);
		}
	}

	protected void loadDownloadFileName() throws WebDisplayErrorException {
		this.downloadFileName = this.screenRequest.getParameters().getString(strings[9]);
		// Whitespace-only names are rejected like missing ones.
		if ((this.downloadFileName == null)
				|| (this.downloadFileName.trim().equals(""))) {
			this.errors.addError(strings[9], strings[8]);
		}
	}

	protected void splitPathIds() {
		// Either id list may be absent; treat a missing one as empty.
		this.dirIdParts = this.dirIds == null ? new String[0] : StringUtils.split(this.dirIds, "");
		this.fileIdParts = this.fileIds == null ? new String[0] : StringUtils.split(this.fileIds, "");
	}

	protected void parseIdStates() throws WebException,
			WebDisplayErrorException {
		// Sized from the split parts so indexes line up; one bad id aborts the whole request.
		this.dirStates = new Long[this.dirIdParts.length];
		this.fileStates = new Long[this.fileIdParts.length];
		try {
			for (int i = 0; i < this.dirIdParts.length; i++) {
				String piece = this.dirIdParts[i];
				this.dirStates[i] = IncrementalDeviceSpec
						.parseId(piece);
			}
			for (int i = 0; i < this.fileIdParts.length; i++) {
				String piece = this.fileIdParts[i];
				this.fileStates[i] = IncrementalDeviceSpec
						.parseId(piece);
			}
		} catch (IllegalArgumentException ex) {
			throw new WebException(strings[23], ex);
		}
	}

	protected void addDirStates() throws WebException {
		// Merges the parsed directory and file states into the session list used by
		// loadArchivePaths.
		this.checkedFileList.addDirStates(this.dirStates, this.fileStates);
		if (log.isDebugEnabled()) {
			log.debug(strings[5] + this.checkedFileList);
			log.debug(strings[6]
					+ this.checkedFileList.dirStatesToString());
		}
	}

	protected void loadArchivePaths() throws ServerException {
		CheckedFileListPaths cflp = connectWorkerServer().getCheckedFileListPaths(this.host,
				this.set, this.partition, this.incremental, this.passphrase,
				this.checkedFileList);

		this.archiveFullDirs = cflp.getArchiveFullDirs();
		this.archiveSomeDirs = cflp.getArchiveSomeDirs();
		this.archiveFiles = cflp.getArchiveFiles();
	}

	protected void openArchive() throws ServerException {
		Class archiveStreamClass = this.archiveType.getOutputStreamClass();
		try {
			// The stream class must have a public no-argument constructor; any reflection failure
			// below becomes a RuntimeException.
			Constructor c = archiveStreamClass.getConstructor(new Class[0]);
			this.archiveOutputStream = ((FileArchiveOutputStreamWrapper) archiveStreamClass
					.cast(c.newInstance(new Object[0])));

			// Each validated input option is injected into the stream field of the same name.
			for (Iterator iter = this.inputOptionValues.keySet().iterator(); iter
					.hasNext();) {
				String fieldName = (String) iter.next();
				// getDeclaredField finds only fields declared on this class itself, not inherited
				// ones.
				Field f = archiveStreamClass.getDeclaredField(fieldName);
				f.setAccessible(true);
				f.set(this.archiveOutputStream,
						this.inputOptionValues.get(fieldName));
			}
			// Opened only after every option is set, so the stream starts with its options in
			// place.
			this.archiveOutputStream.open(this.responseOutputStream);
		} catch (SecurityException ex) {
			throw new RuntimeException(ex);
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalArgumentException ex) {
			throw new RuntimeException(ex);
		} catch (InstantiationException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex);
		} catch (NoSuchFieldException ex) {
			throw new RuntimeException(ex);
		}
	}

	protected void checkRestoreAccess() throws ACLException {
		if (!this.user.canRestoreHostFiles(host)) {
			// Records a form error and also throws, so the caller gets both.
			this.errors.addError(strings[4], strings[3]);
			throw new ACLException(strings[3]);
		}
	}

	@Override
	protected boolean allowsCpuUser() {
		return true;
	}

}
