/*
 * Describes one server in the cluster and extends BaseClusterNode with an RSA public key, stored
 * as modulus and exponent, a server type, and a disconnected flag in bit 1 of flags. RPC clients
 * to the node are created on first use and cached; the worker client is created only for worker
 * servers, and both clients are refused while the node is disconnected. Status from the control
 * server and about-information from the node are also fetched on first use and cached. These
 * cached members are transient and simply rebuilt by their getters after deserialization. equals,
 * hashCode and the Option value all use the server ID.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.web.rpc.ServerRpcClients;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class ClusterNode
		extends BaseClusterNode
		implements Option {
	/**
	 * Null until the matching getter first builds it, and null again after deserialization.
	 */
	private transient WorkerServerClient workerServerClient;
	private transient ClusterNodeClient clusterNodeClient;
	private transient ClusterNodeStatus clusterNodeStatus;
	private transient ServerAbout serverAbout;

	private static final long serialVersionUID = 1;

	public ClusterNode(UUID serverID) {
		super(serverID);
	}

	public ClusterNode(UUID serverID, String hostName, ServerType serverType, BigInteger modulus, long publicExponent) {
		super(serverID, hostName, serverType, modulus, publicExponent);
	}

	public ClusterNode(UUID serverID, String hostName, ServerType serverType, PublicKey publicKey)
			throws OMException {
		super(serverID, hostName, serverType);
		// The key is stored only as its modulus and exponent; getPublicKey rebuilds a key object
		// from them.
		setPublicKey(publicKey);
	}

	public void setPublicKey(PublicKey publicKey) throws OMException {
		try {
			RSAPublicKeySpec pub = CryptoKeys.getPublicKeySpec(publicKey);
			setModulus(pub.getModulus());
			// BigInteger.longValue keeps only the low 64 bits, so the exponent must fit in a long
			// to survive the round trip through getPublicKey.
			setPublicExponent(pub.getPublicExponent().longValue());
		} catch (CryptoException e) {
			// Key-spec failures are rethrown as OMException with the original exception attached
			// as the cause.
			throw new OMException(decodedStrings[4], e);
		}
	}

	public PublicKey getPublicKey() throws OMException {
		try {
			// Rebuilt on every call, because no key object is cached.
			return CryptoKeys.createPublicKey(this.modulus, this.publicExponent);
		} catch (CryptoException e) {
			throw new OMException(decodedStrings[5], e);
		}
	}

	public String getPublicKeyAsString() throws OMException {
		try {
			// The catch covers CryptoException from encodePublicKey; a failure inside getPublicKey
			// already arrives as an OMException.
			return CryptoKeys.encodePublicKey(getPublicKey());
		} catch (CryptoException e) {
			throw new OMException(decodedStrings[5], e);
		}
	}

	public String getServerTypeAsString() {
		return BUServer.getTypeName(this.serverType, false);
	}

	public boolean isStandAloneServer() {
		return this.serverType == ServerType.STAND_ALONE_SERVER;
	}

	public boolean isControlServer() {
		return this.serverType == ServerType.CONTROL_SERVER;
	}

	public boolean isWebServer() {
		return this.serverType == ServerType.WEB_SERVER;
	}

	public boolean isWorkerServer() {
		return this.serverType == ServerType.WORKER_SERVER;
	}

	public synchronized WorkerServerClient getWorkerServerClient()
			throws ServerException {
		// Checks the server type, then the disconnected flag, then the cache, so a disconnected
		// node throws even when a client is already cached.
		if (!isWorkerServer()) {
			throw new ServerException(decodedStrings[2] + getHostName() + decodedStrings[3] + ServerType.WORKER_SERVER);
		}

		if (isDisconnected()) {
			throw new ServerException(getFullName() + decodedStrings[1]);
		}

		if (this.workerServerClient != null) {
			return this.workerServerClient;
		}

		// Built once over a secure service for this host name and public key, then reused on later
		// calls.
		this.workerServerClient = ((WorkerServerClient) ServerRpcClients.createSecureService(getHostName(), getPublicKey())
				.getClient(WorkerServerClient.class));

		return this.workerServerClient;
	}

	public synchronized ClusterNodeClient getClusterNodeClient()
			throws ServerException {
		if (isDisconnected()) {
			throw new ServerException(getFullName() + decodedStrings[1]);
		}

		if (this.clusterNodeClient != null) {
			return this.clusterNodeClient;
		}

		// Unlike the worker client, this uses createSecureServiceForKey and is available for every
		// server type.
		this.clusterNodeClient = ((ClusterNodeClient) ServerRpcClients.createSecureServiceForKey(getHostName(), getPublicKey())
				.getClient(ClusterNodeClient.class));

		return this.clusterNodeClient;
	}

	public String getFullName() {
		return getServerTypeAsString() + decodedStrings[0] + getHostName() + "";
	}

	public synchronized void loadClusterNodeStatus() {
		try {
			// On ServerException a new ClusterNodeStatus for this node is used instead, so a
			// failed fetch still leaves a non-null status.
			this.clusterNodeStatus = ControlServerClientFactory.getControlServerClient().getClusterNodeStatus(this)
					.getCopy();
		} catch (ServerException e) {
			this.clusterNodeStatus = new ClusterNodeStatus(this);
		}
	}

	public synchronized ClusterNodeStatus getClusterNodeStatus() {
		if (this.clusterNodeStatus == null) {
			loadClusterNodeStatus();
		}
		return this.clusterNodeStatus;
	}

	public synchronized void loadServerAbout() {
		try {
			this.serverAbout = getClusterNodeClient().getServerAbout();
		} catch (ServerException e) {
			// A failure leaves serverAbout null, so getServerAbout tries again on its next call
			// and returns null if that fetch also fails.
			this.serverAbout = null;
		}
	}

	public synchronized ServerAbout getServerAbout() {
		if (this.serverAbout == null) {
			loadServerAbout();
		}
		return this.serverAbout;
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = true;
		if (obj == null) {
			eq = false;
		} else if (!(ClusterNode.class.isAssignableFrom(obj.getClass()))) {
			eq = false;
		} else {
			ClusterNode cn = (ClusterNode) obj;

			// Equality rests on the server ID alone, compared in a null-safe way; isAssignableFrom
			// also accepts instances of subclasses.
			eq = getServerID() == null ? cn.getServerID() == null : getServerID().equals(cn.getServerID());
		}
		return eq;
	}

	@Override
	public int hashCode() {
		// Matches equals: nodes with equal IDs get equal hashes, and a null ID hashes to 0.
		return this.serverID == null ? 0 : this.serverID.hashCode();
	}

	public boolean isDisconnected() {
		// Bit 1 of flags is the disconnected marker that both client getters check.
		return Util.getBits(this.flags, 1);
	}

	public void setDisconnected(boolean disconnected) {
		this.flags = Util.setBits(this.flags, disconnected, 1);
		setModified(true);
	}

	@Override
	public String getLabel() {
		return getHostName();
	}

	@Override
	public String getValue() {
		return getServerID().toString();
	}

	private static final String[] decodedStrings = decode(new String[] { "", "", "", "", "", "" });

	// XOR-decodes the obfuscated string constants with a five-value cycling key
	private static String[] decode(String[] cipherTexts) {
		// Each string is processed independently, and the key position restarts at 0 for each one.
		String[] strings = new String[cipherTexts.length];

		for (int j = 0; j < cipherTexts.length; j++) {
			char[] c = cipherTexts[j].toCharArray();
			for (int l = 0; l < c.length; l++) {
				int n = 0;
				switch (l % 5) {
					case 0:
						n = 54;
						break;

					case 1:
						n = 89;
						break;

					case 2:
						n = 1;
						break;

					case 3:
						n = 60;
						break;

					default:
						n = 79;
				}
				c[l] = ((char) (c[l] ^ n));
			}
			String k2 = new String(c);
			k2 = k2.intern();
			strings[j] = k2;
		}
		return strings;
	}
}
