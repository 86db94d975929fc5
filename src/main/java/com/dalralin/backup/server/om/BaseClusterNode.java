/*
 * Holds one cluster server's record: an id, host name, role, RSA key parts and a flags word. The
 * constructors chain down to the id-only form, which also creates the peer. Every setter marks the
 * object modified, and BaseObject.save clears that mark after saving. getPeer hands the peer to
 * BaseObject for saving and reloading.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;

/**
 * A server of the cluster: its id, host name, role and RSA public key.
 */
public class BaseClusterNode extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getPeer and created in the id-only constructor, which both other constructors
	 * reach through this(...), so every instance has one.
	 */
	public ClusterNodePeer peer;
	protected UUID serverID;
	protected String hostName;
	protected ServerType serverType;
	protected BigInteger modulus;
	/**
	 * Kept with modulus as the two parts of the node's public key; they stay 0 and null when a
	 * shorter constructor is used.
	 */
	protected long publicExponent;
	protected int flags;

	public BaseClusterNode(UUID serverID) {
		this.peer = new ClusterNodePeer();
		this.serverID = serverID;
	}

	public BaseClusterNode(UUID serverID, String hostName, ServerType serverType) {
		this(serverID);
		this.hostName = hostName;
		this.serverType = serverType;
	}

	public BaseClusterNode(UUID serverID, String hostName, ServerType serverType, BigInteger modulus,
			long publicExponent) {
		this(serverID, hostName, serverType);
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return serverType + " " + hostName + " (" + serverID + ")";
	}

	public UUID getServerID() {
		return serverID;
	}

	public void setServerID(UUID serverID) {
		this.serverID = serverID;
		setModified(true);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
		setModified(true);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}
