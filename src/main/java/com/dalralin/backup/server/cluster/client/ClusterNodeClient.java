package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;

import java.util.Hashtable;

/**
 * The services every cluster node offers (ClusterNodeClientImpl).
 */
public interface ClusterNodeClient {
	/** Answers with the message it is given: the node is reachable and serves calls. */
	String echoTest(String message) throws ServerException;

	/** What the node tells about itself (version, identity, licence). */
	ServerAbout getServerAbout() throws ServerException;

	/**
	 * Stores the licence key the node was activated with and checks the licence again.
	 *
	 * @return the errors by field, empty if the licence is valid
	 */
	Hashtable writeLicenseKey(byte[] licenseKey) throws ServerException;
}
