package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.support.PageDataLoader;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.util.HashMap;
import java.util.Map;

/**
 *  Binds one kind of task to the form of a page: checks the form's values and builds the task
 *  from them, and puts a task's options and the page's choices back on the page. The disk safe
 *  and the MySQL instance and backup that a task works on are read and loaded here.
 */
public abstract class TaskUtil {
	public static boolean controlFlag;

	/**
	 *  Creates the task utility of a task type.
	 */
	public interface Factory {
		TaskUtil create(String name, User user, Host host, PageData data, WebRequestContext context);
	}

	/** The task types of the task screen (TaskScreen), each with its utility: one line a type. */
	public static final Map<String, Factory> TYPES = new HashMap<String, Factory>();
	static {
		// The key is the task type name the task screen sends. Each constructor must take
		// Factory's five arguments in the same order.
		TYPES.put("shrink", ShrinkTaskUtil::new);
		TYPES.put("backup", BackupTaskUtil::new);
		TYPES.put("archiveFiles", ArchiveFilesTaskUtil::new);
		TYPES.put("restore", RestoreTaskUtil::new);
		TYPES.put("restoreDB", RestoreDBTaskUtil::new);
		TYPES.put("sendEmailReport", SendEmailReportTaskUtil::new);
		TYPES.put("restoreFiles", RestoreFilesTaskUtil::new);
	}

	protected final String name;
	protected final WebRequestContext context;
	protected final Parameters params;
	protected final Errortable errors;
	protected User user;
	protected Host host;
	protected PageData data;
	protected long setID = -1L;
	protected Set set;
	protected String mysqlInstanceID;
	protected MYSQLInstance mysqlInstance;
	protected long mysqlIncrementalID = -1L;
	protected MYSQLIncremental mysqlIncremental;

	/**
	 *  A task utility of the given name for a user's task on a host, filling a page's data.
	 */
	protected TaskUtil(String name, User user, Host host, PageData data, WebRequestContext context) {
		this.name = name;
		this.user = user;
		this.host = host;
		this.data = data;
		this.context = context;
		// params and errors belong to the request. Errors recorded by any validate step
		// accumulate, and one handleErrors call reports them all.
		this.params = context.getParameters();
		this.errors = context.getErrors();
	}

	public abstract void validateTask(boolean full) throws WebException, WebDisplayErrorException;

	public abstract Task getTask() throws WebException, WebDisplayErrorException;

	public abstract void setTask(Task task);

	public abstract void putTaskOptionsForTask(Task task) throws WebException;

	public abstract void initTemplateForTask() throws WebException;

	public abstract String getTaskOptionTemplateName();

	public abstract void validateTaskIsPossible() throws WebException;

	/**
	 *  The permissions on the host that the user needs for the task.
	 */
	protected abstract int[] getRequiredPermissions();

	/**
	 *  Whether the user holds one of the permissions on the host that the task needs.
	 */
	public boolean isAllowed() {
		// Holding any one of the required permissions is enough.
		return user.hasAnyOfThesePermissionsOnHost(host, getRequiredPermissions());
	}

	/**
	 *  Whether the task must be saved as a scheduled task (rather than only run).
	 */
	public boolean isMustSaveTask() {
		return false;
	}

	/**
	 *  Whether the form offers to save the task by default.
	 */
	protected boolean isDefaultSave() {
		// A task that must be saved is offered saving by default.
		return isMustSaveTask();
	}

	/**
	 *  Puts the options of a new task on the form; a task with no defaults puts none.
	 */
	public void putDefaultTaskOptions() throws WebException {
	}

	/**
	 *  Throws if the form's values have errors.
	 */
	protected void handleErrors() throws WebDisplayErrorException {
		if (!errors.isEmpty()) {
			// Errors left over from earlier steps also trigger this, since the table is never
			// cleared here.
			throw new WebDisplayErrorException(name + ": " + errors.toString());
		}
	}

	/**
	 *  Reads the id of the disk safe; unless optional, a missing one is an error.
	 */
	protected void validateSet(boolean optional) {
		// -1 marks a missing id; any negative id counts as no disk safe.
		setID = params.getLong(PageDataParams.SET, -1L);
		if (setID < 0 && !optional) {
			errors.addError(PageDataParams.SET, "Choose a disk safe");
		}
	}

	protected void validateMYSQLInstance(boolean optional) {
		mysqlInstanceID = params.getString(PageDataParams.MYSQL_INSTANCE, null);
		// Only a missing value is an error. The text is parsed as a UUID only in
		// loadMYSQLInstance, so a malformed id fails at load time.
		if (mysqlInstanceID == null && !optional) {
			errors.addError(PageDataParams.MYSQL_INSTANCE, "Choose a MySQL instance");
		}
	}

	protected void validateMYSQLIncremental(boolean optional) {
		mysqlIncrementalID = params.getLong(PageDataParams.MYSQL_INCREMENTAL, -1L);
		if (mysqlIncrementalID < 0 && !optional) {
			errors.addError(PageDataParams.MYSQL_INCREMENTAL, "Choose a MySQL recovery point");
		}
	}

	protected void loadSet() throws WebException, WebDisplayErrorException {
		set = PageDataLoader.load(context, PageDataParams.SET, setID >= 0,
				() -> PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host));
	}

	protected void loadMYSQLInstance() throws WebException, WebDisplayErrorException {
		mysqlInstance = PageDataLoader.load(context, PageDataParams.MYSQL_INSTANCE, mysqlInstanceID != null,
				() -> PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient()
						.doGetByPK(new UUID(mysqlInstanceID)));
	}

	protected void loadMYSQLIncremental() throws WebException, WebDisplayErrorException {
		mysqlIncremental = PageDataLoader.load(context, PageDataParams.MYSQL_INCREMENTAL, mysqlIncrementalID >= 0,
				() -> PageDataLoader.findMysqlIncremental(mysqlInstance, host, set, mysqlIncrementalID));
	}

	/**
	 *  The client of the worker server that holds the host's disk safes (this server, unless it
	 *  manages a cluster).
	 */
	protected WorkerServerClient getWorkerServerClient() throws WebException {
		// A standalone server holds its own disk safes. A manager or clustered server goes to the
		// cluster node of the host's storage pool.
		if (!BUServer.isManagerServer() && !BUServer.isClusteredServer()) {
			return new WorkerServerClientImpl();
		}
		ClusterNode node = host.getVolume().getStoragePool() == null ? null
				: host.getVolume().getStoragePool().getClusterNode();
		// A host whose volume has no storage pool, or whose pool has no node, has no worker to
		// ask.
		if (node == null) {
			throw new WebException("No " + ServerType.WORKER_SERVER + " holds host " + host.getHostName());
		}
		try {
			return node.getWorkerServerClient();
		} catch (ServerException e) {
			throw new WebException("Cannot reach the " + ServerType.WORKER_SERVER + " of host " + host.getHostName()
					+ ": " + e.getMessage(), e);
		}
	}
}
