/*
 * Calls served by the control server. ControlServerClientFactory hands out the local
 * implementation on a stand-alone or control server, and an XML-RPC client of the control server
 * on any other node, so there each call crosses the network and can fail with ServerException. The
 * methods cover work run for a user on a host, the control server's public key and allowed
 * addresses, node status, and system defaults and settings.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;
import java.util.Hashtable;

/**
 * The services of the control server (ControlServerClientImpl): tasks run on the control server,
 * its keys and settings, and the status of the cluster nodes.
 */
public interface ControlServerClient {
	TaskRun echoTest(User user, Host host) throws ServerException;

	TaskRun GetPartitionsList(User user, Host host) throws ServerException;

	TaskRun GetDeviceList(User user, Host host) throws ServerException;

	long spawnAsyncGetDeviceList(User user, Host host) throws ServerException;

	/**
	 * Same call as the overload above, with the extra alt_host argument.
	 */
	long spawnAsyncGetDeviceList(User user, Host host, String alt_host) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException;

	/**
	 * Same call as the overload above, with the extra alt_host argument.
	 */
	long spawnAsyncGetPartitionsList(User user, Host host, String alt_host) throws ServerException;

	TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance) throws ServerException;

	CPUser authorizeCPUser(CPUser cpuser, String password) throws ServerException;

	int sendServerAllowListToAgent(Host host) throws ServerException;

	/**
	 * Same call as the overload above, with a worker server's id added.
	 */
	int sendServerAllowListToAgent(Host host, UUID workerServerId) throws ServerException;

	PublicKey getControlServerPublicKey() throws ServerException;

	String getControlServerServerAllowIP() throws ServerException;

	/**
	 * The same key as getControlServerPublicKey, returned as text.
	 */
	String getControlServerPublicKeyAsString() throws ServerException;

	int testNativeDiskAccess(String directory) throws ServerException;

	/**
	 * ClusterMonitor.getNodeStatus answers for a node the monitor has not called yet with a fresh
	 * status rather than null.
	 */
	ClusterNodeStatus getClusterNodeStatus(ClusterNode clusterNode) throws ServerException;

	int getSystemDefaultRemotePort() throws ServerException;

	int getSystemDefaultTimeout() throws ServerException;

	String getWebServerURL() throws ServerException;

	Hashtable updateControlServerServerAllowIP(String clientServerAllowIP) throws ServerException;

	Hashtable updateWebServerHostName(String webServerHostName) throws ServerException;

	Hashtable updateControlServerClusterServerAllowIP(String clusterNodeServerAllowIP) throws ServerException;

	boolean requiredPropertiesMustBeSet() throws ServerException;

	/**
	 * Unlike the other methods, this one can also throw OMNotFoundException.
	 */
	ConfigOption getConfigOption(String key, String subkey) throws ServerException, OMNotFoundException;

	double getMinMaxFreeSpace() throws ServerException;

	double getDefaultMaxFreeSpace() throws ServerException;
}
