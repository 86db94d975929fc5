/*
 * Keeps one process-wide factory that owns a single local implementation of each peer-client
 * interface, all built with the factory. Every getter passes its interface class and local object
 * to choose, which checks BUServer's role on each call. Stand-alone and control servers get the
 * shared local object, while other nodes get a new dynamic proxy. That proxy forwards each method,
 * by reflection, to the client ServerRpcClients builds for the same interface, so callers code
 * against one interface either way.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.ServerRpcClients;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands out the peer clients of the object model. On a stand-alone or control server each getter
 * gives the local client, which runs on this server's database. Each getter makes its choice in
 * {@link #choose}, where the other cluster nodes get a client of the control server's XML-RPC handler
 * of the same interface.
 */
public class PeerClientFactory {
	/**
	 * Set by the first call to getPeerClientFactory and returned by every later call.
	 */
	private static PeerClientFactory instance;

	/**
	 * These local objects are built with every factory, even on nodes where choose hands out
	 * proxies, and every caller on the local path receives the same instance.
	 */
	private final PeerClient peerClient = new PeerClientImpl();
	private final BaseDevicePeerClient baseDevicePeerClient = new BaseDevicePeerClientImpl();
	private final ClusterNodePeerClient clusterNodePeerClient = new ClusterNodePeerClientImpl();
	private final DiskPeerClient diskPeerClient = new DiskPeerClientImpl();
	private final HostPeerClient hostPeerClient = new HostPeerClientImpl();
	private final IncrementalPeerClient incrementalPeerClient = new IncrementalPeerClientImpl();
	private final MYSQLIncrementalPeerClient mysqlIncrementalPeerClient = new MYSQLIncrementalPeerClientImpl();
	private final MYSQLInstancePeerClient mysqlInstancePeerClient = new MYSQLInstancePeerClientImpl();
	private final OMDataFilePeerClient omDataFilePeerClient = new OMDataFilePeerClientImpl();
	private final PartitionPeerClient partitionPeerClient = new PartitionPeerClientImpl();
	private final ScheduledTaskPeerClient scheduledTaskPeerClient = new ScheduledTaskPeerClientImpl();
	private final SetPeerClient setPeerClient = new SetPeerClientImpl();
	private final StorageDiskPeerClient storageDiskPeerClient = new StorageDiskPeerClientImpl();
	private final StoragePoolPeerClient storagePoolPeerClient = new StoragePoolPeerClientImpl();
	private final TaskRunPeerClient taskRunPeerClient = new TaskRunPeerClientImpl();
	private final UserHostPermissionsPeerClient userHostPermissionsPeerClient = new UserHostPermissionsPeerClientImpl();
	private final UserPeerClient userPeerClient = new UserPeerClientImpl();
	private final UserUserPermissionsPeerClient userUserPermissionsPeerClient = new UserUserPermissionsPeerClientImpl();
	private final UserVolumePermissionsPeerClient userVolumePermissionsPeerClient = new UserVolumePermissionsPeerClientImpl();
	private final VolumePeerClient volumePeerClient = new VolumePeerClientImpl();

	/**
	 * Protected, so subclasses can exist, but only getPeerClientFactory ever stores an instance in
	 * the singleton field.
	 */
	protected PeerClientFactory() {
	}

	/**
	 * Synchronized so that two threads making the first call at once cannot each create a factory
	 * and end up holding different local clients.
	 */
	public static synchronized PeerClientFactory getPeerClientFactory() {
		if (instance == null) {
			instance = new PeerClientFactory();
		}
		return instance;
	}

	/** The client of the interface for this server: the local one on a stand-alone or control server. */
	protected <T extends PeerClient> T choose(final Class<T> type, T local) {
		// The role is checked on every call rather than cached, so the choice follows what
		// BUServer reports at that moment; the local branch returns the shared field object
		// itself.
		if (BUServer.isLocalServer() || BUServer.isControlServer()) {
			return local;
		}
		// another cluster node: the control server's handler of the interface, over XML-RPC on each call
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			// Runs for every method called on the proxy, including equals, hashCode and toString,
			// which a proxy also routes through its handler.
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				try {
					// A new RPC client is fetched for every call, and the interface's own Method
					// is invoked on it, so that client must implement the interface or invoke
					// throws IllegalArgumentException. For example, doGetByPK on a UserPeerClient
					// proxy becomes the same call on the RPC client for UserPeerClient.
					return method.invoke(ServerRpcClients.createOmService().getClient(type), args);
				} catch (InvocationTargetException e) {
					// Rethrowing the cause keeps the caller's exception types, so an
					// OMNotFoundException thrown by the RPC client reaches the caller as itself.
					// If the checked InvocationTargetException escaped instead, the proxy would
					// wrap it in UndeclaredThrowableException.
					throw e.getCause();
				}
			}
		}));
	}

	/**
	 * On cluster nodes this proxy carries only the two PeerClient methods.
	 */
	public PeerClient getPeerClient() {
		return choose(PeerClient.class, peerClient);
	}

	public BaseDevicePeerClient getBaseDevicePeerClient() {
		return choose(BaseDevicePeerClient.class, baseDevicePeerClient);
	}

	public ClusterNodePeerClient getClusterNodePeerClient() {
		return choose(ClusterNodePeerClient.class, clusterNodePeerClient);
	}

	public DiskPeerClient getDiskPeerClient() {
		return choose(DiskPeerClient.class, diskPeerClient);
	}

	public HostPeerClient getHostPeerClient() {
		return choose(HostPeerClient.class, hostPeerClient);
	}

	public IncrementalPeerClient getIncrementalPeerClient() {
		return choose(IncrementalPeerClient.class, incrementalPeerClient);
	}

	public MYSQLIncrementalPeerClient getMYSQLIncrementalPeerClient() {
		return choose(MYSQLIncrementalPeerClient.class, mysqlIncrementalPeerClient);
	}

	public MYSQLInstancePeerClient getMYSQLInstancePeerClient() {
		return choose(MYSQLInstancePeerClient.class, mysqlInstancePeerClient);
	}

	public OMDataFilePeerClient getOmDataFilePeerClient() {
		return choose(OMDataFilePeerClient.class, omDataFilePeerClient);
	}

	public PartitionPeerClient getPartitionPeerClient() {
		return choose(PartitionPeerClient.class, partitionPeerClient);
	}

	public ScheduledTaskPeerClient getScheduledTaskPeerClient() {
		return choose(ScheduledTaskPeerClient.class, scheduledTaskPeerClient);
	}

	public SetPeerClient getSetPeerClient() {
		return choose(SetPeerClient.class, setPeerClient);
	}

	public StorageDiskPeerClient getStorageDiskPeerClient() {
		return choose(StorageDiskPeerClient.class, storageDiskPeerClient);
	}

	public StoragePoolPeerClient getStoragePoolPeerClient() {
		return choose(StoragePoolPeerClient.class, storagePoolPeerClient);
	}

	public TaskRunPeerClient getTaskRunPeerClient() {
		return choose(TaskRunPeerClient.class, taskRunPeerClient);
	}

	public UserHostPermissionsPeerClient getUserHostPermissionsPeerClient() {
		return choose(UserHostPermissionsPeerClient.class, userHostPermissionsPeerClient);
	}

	public UserPeerClient getUserPeerClient() {
		return choose(UserPeerClient.class, userPeerClient);
	}

	public UserUserPermissionsPeerClient getUserUserPermissionsPeerClient() {
		return choose(UserUserPermissionsPeerClient.class, userUserPermissionsPeerClient);
	}

	public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient() {
		return choose(UserVolumePermissionsPeerClient.class, userVolumePermissionsPeerClient);
	}

	public VolumePeerClient getVolumePeerClient() {
		return choose(VolumePeerClient.class, volumePeerClient);
	}
}
