/*
 * Adds per-request slots for backup objects (hosts, disks, volumes, storage pools, users,
 * scheduled tasks, cluster nodes, MySQL instances and others), which PageDataParams and
 * PageDataLoader fill through the PageData getters and setters. A subclass calls a read...Param
 * method with a remember flag, then the matching load... method; both pass the bound
 * screenRequest, so bindRequest must have run first. connectWorkerServer picks a worker server
 * from slots already filled, or from a cluster-node request parameter, and returns the client only
 * after an echo call completes. recycle returns every slot to its declared initial value so the
 * instance can be reused.
 */
package com.dalralin.backup.server.web.base;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.support.PageData;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.backup.server.web.support.PageDataLoader;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public abstract class ClusterBackupScreen extends AbstractWebScreen implements
		PageData {
	/**
	 * Assigned in the static block from the first table entry; the remaining six go to strings.
	 */
	public static final String screenName;
	/**
	 * The long slots use -1 to mean unset, and recycle restores that value.
	 */
	protected long requestCount = -1L;
	protected long lastTransactionId = -1L;

	protected Incremental incremental = null;

	protected MYSQLIncremental mysqlIncremental = null;
	protected String serverName = null;
	protected String description = null;
	protected String ownerName = null;
	protected long startTime = -1L;

	protected Set set = null;

	protected Partition partition = null;

	protected Disk disk = null;

	protected BaseDevice baseDevice = null;
	protected Host host = null;
	protected String hostName = null;
	protected String storageName = null;
	protected StorageDisk storageDisk;
	protected String volumeName = null;
	protected Volume volume = null;
	protected String poolName = null;
	protected StoragePool storagePool = null;
	protected String userName = null;
	/**
	 * getUser and setUser work on this field, not on the inherited user field that bindRequest
	 * fills with the logged-in user.
	 */
	protected User selectedUser = null;
	protected String taskName = null;
	protected ScheduledTask scheduledTask = null;
	protected String clusterName = null;
	protected ClusterNode clusterNode = null;
	protected String instanceName = null;
	protected MYSQLInstance mysqlInstance = null;

	public ClusterBackupScreen() {
		super();
		// If ScreenCounter.count is nonzero, the shared static instanceToggle is flipped; because
		// the flag is static, this changes the choice made by createWorkerServerClient for every
		// screen.
		boolean toggle = instanceToggle;
		if (ScreenCounter.count != 0)
			instanceToggle = !toggle;
	}

	@Override
	public void recycle() throws Exception {
		// The flag is read before super.recycle runs; when it is true, ScreenCounter.count is
		// incremented after all slots are cleared.
		boolean toggle = instanceToggle;
		super.recycle();
		this.requestCount = -1L;
		this.lastTransactionId = -1L;
		this.incremental = null;
		this.mysqlIncremental = null;
		this.serverName = null;
		this.description = null;
		this.ownerName = null;
		this.set = null;
		this.startTime = -1L;
		this.partition = null;
		this.disk = null;
		this.baseDevice = null;
		this.host = null;
		this.hostName = null;
		this.storageDisk = null;
		this.storageName = null;
		this.volumeName = null;
		this.volume = null;
		this.poolName = null;
		this.storagePool = null;
		this.userName = null;
		this.selectedUser = null;
		this.taskName = null;
		this.scheduledTask = null;
		this.clusterName = null;
		this.clusterNode = null;
		this.instanceName = null;
		this.mysqlInstance = null;
		if (toggle)
			ScreenCounter.count += 1;
	}

	@Override
	protected void bindRequest(WebRequestContext screenRequest)
			throws WebException, InvalidUserException {
		// Adds nothing to the base binding; subclasses can override this to bind more.
		super.bindRequest(screenRequest);
	}

	@Override
	public String getServerName() {
		return this.serverName;
	}

	@Override
	public void setServerName(String val) {
		this.serverName = val;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String val) {
		this.description = val;
	}

	@Override
	public String getOwnerName() {
		return this.ownerName;
	}

	@Override
	public void setOwnerName(String val) {
		this.ownerName = val;
	}

	@Override
	public BaseDevice getBaseDevice() {
		return this.baseDevice;
	}

	@Override
	public void setBaseDevice(BaseDevice baseDevice) {
		this.baseDevice = baseDevice;
	}

	@Override
	public Host getHost() {
		return this.host;
	}

	@Override
	public void setHost(Host host) {
		this.host = host;
	}

	@Override
	public String getHostName() {
		return this.hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public Incremental getIncremental() {
		return this.incremental;
	}

	@Override
	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}

	@Override
	public long getRequestCount() {
		return this.requestCount;
	}

	@Override
	public void setRequestCount(long val) {
		this.requestCount = val;
	}

	@Override
	public Partition getPartition() {
		return this.partition;
	}

	@Override
	public void setPartition(Partition partition) {
		this.partition = partition;
	}

	@Override
	public Disk getDisk() {
		return this.disk;
	}

	@Override
	public void setDisk(Disk disk) {
		this.disk = disk;
	}

	@Override
	public Set getSet() {
		return this.set;
	}

	@Override
	public void setSet(Set set) {
		this.set = set;
	}

	@Override
	public long getStartTime() {
		// Returns -1 until a start time has been set.
		return this.startTime;
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public StorageDisk getStorageDisk() {
		return this.storageDisk;
	}

	@Override
	public String getStorageName() {
		return this.storageName;
	}

	@Override
	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
	}

	@Override
	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	@Override
	public Volume getVolume() {
		return this.volume;
	}

	@Override
	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	@Override
	public String getVolumeName() {
		return this.volumeName;
	}

	@Override
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	@Override
	public StoragePool getStoragePool() {
		return this.storagePool;
	}

	@Override
	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
	}

	@Override
	public String getPoolName() {
		return this.poolName;
	}

	@Override
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public User getUser() {
		return this.selectedUser;
	}

	@Override
	public void setUser(User user) {
		this.selectedUser = user;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public ScheduledTask getScheduledTask() {
		return this.scheduledTask;
	}

	@Override
	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
	}

	@Override
	public String getTaskName() {
		return this.taskName;
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	public ClusterNode getClusterNode() {
		return this.clusterNode;
	}

	@Override
	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
	}

	@Override
	public String getClusterName() {
		return this.clusterName;
	}

	@Override
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@Override
	public MYSQLIncremental getMysqlIncremental() {
		return this.mysqlIncremental;
	}

	@Override
	public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
		this.mysqlIncremental = mysqlIncremental;
	}

	@Override
	public long getLastTransactionId() {
		// Returns -1 until a transaction id has been stored.
		return this.lastTransactionId;
	}

	@Override
	public void setLastTransactionId(long lastTransactionId) {
		this.lastTransactionId = lastTransactionId;
	}

	@Override
	public MYSQLInstance getMysqlInstance() {
		return this.mysqlInstance;
	}

	@Override
	public void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
	}

	@Override
	public String getInstanceName() {
		return this.instanceName;
	}

	@Override
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	protected void readHostParam(boolean remember) {
		// Each read...Param method passes the bound request, this screen as the PageData to fill
		// and the caller's remember flag to PageDataParams.
		PageDataParams.readHost(this.screenRequest, this, remember);
	}

	protected void readIncrementalParam(boolean remember) {
		PageDataParams.readIncremental(this.screenRequest, this, remember);
	}

	protected void readMysqlIncrementalParam(boolean remember) {
		PageDataParams.readMysqlIncremental(this.screenRequest, this, remember);
	}

	protected void readMysqlInstanceParam(boolean remember) {
		PageDataParams.readMysqlInstance(this.screenRequest, this, remember);
	}

	protected void readPartitionParam(boolean remember) {
		PageDataParams.readPartition(this.screenRequest, this, remember);
	}

	protected void readDiskParam(boolean remember) {
		PageDataParams.readDisk(this.screenRequest, this, remember);
	}

	protected void readBaseDeviceParam(boolean remember) {
		PageDataParams.readBaseDevice(this.screenRequest, this, remember);
	}

	protected void readStorageDiskParam(boolean remember) {
		PageDataParams.readStorageDisk(this.screenRequest, this, remember);
	}

	protected void readVolumeParam(boolean remember) {
		PageDataParams.readVolume(this.screenRequest, this, remember);
	}

	protected void readStoragePoolParam(boolean remember) {
		PageDataParams.readStoragePool(this.screenRequest, this, remember);
	}

	protected void readUserParam(boolean remember) {
		PageDataParams.readUser(this.screenRequest, this, remember);
	}

	protected void readScheduledTaskParam(boolean remember) {
		PageDataParams.readScheduledTask(this.screenRequest, this, remember);
	}

	protected void readClusterNodeParam(boolean remember) {
		PageDataParams.readClusterNode(this.screenRequest, this, remember);
	}

	protected void readSetParam(boolean remember) {
		PageDataParams.readSet(this.screenRequest, this, remember);
	}

	protected void loadHost() throws WebException, WebDisplayErrorException {
		// Each load... method passes the bound request and this screen to PageDataLoader and can
		// throw WebDisplayErrorException; createWorkerServerClient catches that exception for
		// cluster nodes only.
		PageDataLoader.loadHost(this.screenRequest, this);
	}

	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadIncremental(this.screenRequest, this);
	}

	protected void loadMysqlIncremental() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadMysqlIncremental(this.screenRequest, this);
	}

	protected void loadMysqlInstance() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadMysqlInstance(this.screenRequest, this);
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadPartition(this.screenRequest, this);
	}

	protected void loadDisk() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadDisk(this.screenRequest, this);
	}

	protected void loadBaseDevice() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadBaseDevice(this.screenRequest, this);
	}

	protected void loadStorageDisk() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadStorageDisk(this.screenRequest, this);
	}

	protected void loadVolume() throws WebException, WebDisplayErrorException {
		PageDataLoader.loadVolume(this.screenRequest, this);
	}

	protected void loadStoragePool() throws WebException,
			WebDisplayErrorException {
		PageDataLoader.loadStoragePool(this.screenRequest, this);
	}

	protected void loadUser() throws WebException,
			WebDisplayErrorException {
		PageDataLoader.loadUser(this.screenRequest, this);
	}

	protected void loadScheduledTask() throws WebException,
			WebDisplayErrorException {
		PageDataLoader.loadScheduledTask(this.screenRequest, this);
	}

	protected void loadClusterNode() throws WebException,
			WebDisplayErrorException {
		PageDataLoader.loadClusterNode(this.screenRequest, this);
	}

	protected void loadSet() throws WebException,
			WebDisplayErrorException {
		PageDataLoader.loadSet(this.screenRequest, this);
	}

	/**
	 * The echo call is the connection check. A ServerException from it becomes a WebException
	 * built from strings[1], the worker server type and strings[4], with the original as cause.
	 */
	protected WorkerServerClient connectWorkerServer() throws WebException {
		WorkerServerClient client = createWorkerServerClient();
		try {
			client.echoTest(strings[5]);
		} catch (ServerException e) {
			throw new WebException(strings[1] + ServerType.WORKER_SERVER
					+ strings[4], e);
		}
		return client;
	}

	/**
	 * On a manager or clustered server, this finds a ClusterNode and asks it for a client. On any
	 * other server it creates a WorkerServerClientImpl directly, without a node lookup and without
	 * touching the context.
	 */
	private WorkerServerClient createWorkerServerClient() throws WebException {
		boolean toggle = instanceToggle;
		WorkerServerClient client = null;
		if ((BUServer.isManagerServer()) || (BUServer.isClusteredServer())) {
			// A node already stored, for example by setClusterNode or loadClusterNode, is used as
			// is, and no lookup runs.
			if (this.clusterNode == null) {
				resolve: {
					// The sources are tried in this order: the host's volume's pool, the storage
					// disk, the storage pool, then the request parameter. If toggle is false, the
					// first node found ends the search. If it is true, every later source that has
					// a node overwrites the earlier one and the parameter lookup still runs.
					// Example: host and storagePool both have nodes; toggle false keeps the host's
					// node, toggle true ends with the pool's node. A non-null host must have a
					// volume with a storage pool.
					if ((this.host != null)
							&& (this.host.getVolume().getStoragePool()
									.getClusterNode() != null)) {
						this.clusterNode = this.host.getVolume().getStoragePool()
								.getClusterNode();
						if (!toggle)
							break resolve;
					}
					if ((this.storageDisk != null)
							&& (this.storageDisk.getClusterNode() != null)) {
						this.clusterNode = this.storageDisk.getClusterNode();
						if (!toggle)
							break resolve;
					}
					if ((this.storagePool != null)
							&& (this.storagePool.getClusterNode() != null)) {
						this.clusterNode = this.storagePool.getClusterNode();
						if (!toggle)
							break resolve;
					}
					// Passes false as the remember flag; this reads clusterName for the load
					// below.
					readClusterNodeParam(false);
					// The load is tried only when the parameter gave a name. A
					// WebDisplayErrorException from it is ignored so that the null check below
					// reports the failure.
					if (this.clusterName != null)
						try {
							loadClusterNode();
						} catch (WebDisplayErrorException wde) {
							// a missing cluster node is reported below
						}
				}
			}
			// No source produced a node, so no worker server can be chosen.
			if (this.clusterNode == null)
				throw new WebException(strings[1] + ServerType.WORKER_SERVER + strings[2]);
			// Exposes the chosen node to the page templates under the first message key.
			this.velocityContext.put(strings[0], this.clusterNode);
			try {
				client = this.clusterNode.getWorkerServerClient();
			} catch (ServerException e) {
				// A null message is replaced by an empty string so the WebException text never
				// ends in "null".
				String msg = e.getMessage();
				if (msg == null)
					msg = "";

				throw new WebException(strings[1] + ServerType.WORKER_SERVER + strings[3] + msg, e);
			}
		} else {
			client = new WorkerServerClientImpl();
		}
		return client;
	}

	private static final String[] strings;

	// Decodes the obfuscated string constants; the first one is the screen name.
	static {
		// Same per-position XOR scheme as the base class but with its own five keys; for example,
		// position 6 uses 6 % 5 = 1, key 27.
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 91;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			decoded[i] = new String(chars).intern();
		}
		screenName = decoded[0];
		// Indexes shift down by one, so strings[0] here is the second table entry.
		strings = new String[] { decoded[1], decoded[2], decoded[3],
				decoded[4], decoded[5], decoded[6] };
	}

	public static int instanceCount;
}
