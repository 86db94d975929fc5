package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

/**
 * The base of the service-provider API handlers. A new handler serves each request, as the user the
 * request was authorized as; it loads the objects a call names into its fields.
 */
public class BaseApi {
	public static int counter;
	public static int controlFlag;

	protected User user;
	protected User targetUser;
	protected Host host;
	protected Volume volume;
	protected StoragePool storagePool;
	protected Set diskSafe;

	/** Loads the user the request was authorized as; RpcServiceProviderApiServlet calls it per request. */
	void loadUser(String username) throws ServerException {
		try {
			user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
		} catch (OMNotFoundException e) {
			throw new ServerException("No user " + username, e);
		}
	}

	/** Loads the host by its id, or else by its host name, and the volume it is in. */
	protected void loadHost(String hostIdOrName) throws ServerException {
		try {
			// A value that parses as a UUID is taken only as an id. If no host has that id, the
			// name is not tried and the call fails.
			try {
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(new UUID(hostIdOrName));
			} catch (UUIDFormatException e) {
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostIdOrName);
			}
		} catch (OMNotFoundException e) {
			throw new ServerException("No host " + hostIdOrName, e);
		}
		// The volume always follows the loaded host and replaces any volume loaded before.
		volume = host.getVolume();
	}

	/** Loads the volume by its id, or else by its name. */
	protected void loadVolume(String volumeIdOrName) throws ServerException {
		try {
			try {
				// As for hosts, a value that parses as a UUID is never tried as a volume name.
				volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByPK(
						new UUID(volumeIdOrName));
			} catch (UUIDFormatException e) {
				volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(
						volumeIdOrName);
			}
		} catch (OMNotFoundException e) {
			throw new ServerException("No volume " + volumeIdOrName, e);
		}
	}

	protected void loadStoragePool(String storagePoolId) throws ServerException {
		try {
			storagePool = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(
					new UUID(storagePoolId));
		} catch (UUIDFormatException e) {
			throw new ServerException("Not a storage pool id: " + storagePoolId);
		} catch (OMNotFoundException e) {
			throw new ServerException("No storage pool " + storagePoolId, e);
		}
	}

	/** Loads the host, then its disk safe of the given id. */
	protected void loadDiskSafe(String hostId, long diskSafeId) throws ServerException {
		// The disk safe is looked up under this host, so its id must belong to that host.
		loadHost(hostId);
		try {
			diskSafe = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(diskSafeId, host);
		} catch (OMNotFoundException e) {
			throw new ServerException("No disk safe " + diskSafeId + " on host " + hostId, e);
		}
	}

	protected void loadDiskSafe(String hostId, double diskSafeId) throws ServerException {
		// The fraction is cut off: 12.9 loads disk safe 12.
		loadDiskSafe(hostId, (long) diskSafeId);
	}

	protected void loadTargetUser(String userId) throws ServerException {
		targetUser = getUserByID(userId);
	}

	protected User getUserByID(String userId) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByPK(new UUID(userId));
		} catch (UUIDFormatException e) {
			throw new ServerException("Not a user id: " + userId);
		} catch (OMNotFoundException e) {
			throw new ServerException("No user " + userId, e);
		}
	}

	protected String getMessage(Throwable t) {
		return ExceptionMessages.getMessage(t);
	}

	/**
	 * The worker server of the host's storage pool on a cluster (the one that holds its disk safes), the
	 * local one otherwise.
	 */
	protected WorkerServerClient getWorkerServerClient() throws ServerException {
		// A server that is neither a manager nor clustered does the disk safe work itself.
		if (!BUServer.isManagerServer() && !BUServer.isClusteredServer()) {
			return new WorkerServerClientImpl();
		}
		// A missing host, volume, pool or node all end in the ServerException below.
		StoragePool pool = host == null || host.getVolume() == null ? null : host.getVolume().getStoragePool();
		ClusterNode node = pool == null ? null : pool.getClusterNode();
		if (node == null) {
			// With no host loaded, the message names an empty host.
			throw new ServerException("No worker server holds the disk safes of host "
					+ (host == null ? "" : host.getHostName()));
		}
		return node.getWorkerServerClient();
	}
}
