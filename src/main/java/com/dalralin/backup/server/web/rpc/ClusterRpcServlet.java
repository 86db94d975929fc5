/*
 * Serves XML-RPC over HTTP for the cluster, choosing which handler implementations to expose from
 * the node's roles as BUServer reports them when the mapping is built. Each handler is registered
 * under its interface's fully qualified name, so clients reach a service by that interface name.
 * The echo handler is registered for every role, and the mapping carries one static-credentials
 * authenticator. POST requests pass to the inherited XML-RPC processing after optional debug
 * logging. GET returns a fixed body with status 200, and faults are written as a response
 * assembled by hand.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ClusterNodeClientImpl;
import com.dalralin.backup.server.cluster.client.ControlServerClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientImpl;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.cron.client.CrontabClient;
import com.dalralin.backup.server.cron.client.CrontabClientImpl;
import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientImpl;
import com.dalralin.backup.server.keycheck.client.KeyCheckClient;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientImpl;
import com.dalralin.backup.server.om.client.BaseDevicePeerClient;
import com.dalralin.backup.server.om.client.BaseDevicePeerClientImpl;
import com.dalralin.backup.server.om.client.ClusterNodePeerClient;
import com.dalralin.backup.server.om.client.ClusterNodePeerClientImpl;
import com.dalralin.backup.server.om.client.DiskPeerClient;
import com.dalralin.backup.server.om.client.DiskPeerClientImpl;
import com.dalralin.backup.server.om.client.HostPeerClient;
import com.dalralin.backup.server.om.client.HostPeerClientImpl;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.IncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClient;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClient;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClientImpl;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PartitionPeerClient;
import com.dalralin.backup.server.om.client.PartitionPeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClient;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClientImpl;
import com.dalralin.backup.server.om.client.SetPeerClient;
import com.dalralin.backup.server.om.client.SetPeerClientImpl;
import com.dalralin.backup.server.om.client.StorageDiskPeerClient;
import com.dalralin.backup.server.om.client.StorageDiskPeerClientImpl;
import com.dalralin.backup.server.om.client.StoragePoolPeerClient;
import com.dalralin.backup.server.om.client.StoragePoolPeerClientImpl;
import com.dalralin.backup.server.om.client.TaskRunPeerClient;
import com.dalralin.backup.server.om.client.TaskRunPeerClientImpl;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.VolumePeerClient;
import com.dalralin.backup.server.om.client.VolumePeerClientImpl;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.backup.server.web.rpc.test.EchoImpl;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.xmlrpc.RpcHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

public class ClusterRpcServlet extends RpcServlet{

	private static Logger logger;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Replaces the default type factory with a RecordsTypeFactory, so value conversion for every
	 * handler registered below goes through it.
	 */
	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new RecordsTypeFactory(server);
	}
	
	/**
	 * Returning true enables the Apache XML-RPC vendor extensions, such as nil values and extra
	 * types, for this server; clients that send or expect such values need extensions enabled too.
	 */
	@Override
	protected boolean isEnabledForExtensions() {
		return true;
	}
	
	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping()
			throws XmlRpcException {
		// The role checks run only when this method is called, so the registered handlers reflect
		// the node's roles at that moment.
		RpcHandlerMapping handlerMapping = new RpcHandlerMapping();
		
		// Registered whatever the node's role, so any node answers at least this service.
		handlerMapping.registerHandler(Echo.class.getName(), EchoImpl.class);
		// Only a control server exposes the object peer clients together with key checking,
		// crontab, host locks and control-server calls.
		if(BUServer.isControlServer()){
			handlerMapping.registerHandler(PeerClient.class.getName(), PeerClientImpl.class);
			handlerMapping.registerHandler(DiskPeerClient.class.getName(), DiskPeerClientImpl.class);
			handlerMapping.registerHandler(BaseDevicePeerClient.class.getName(), BaseDevicePeerClientImpl.class);
			handlerMapping.registerHandler(HostPeerClient.class.getName(), HostPeerClientImpl.class);
			handlerMapping.registerHandler(IncrementalPeerClient.class.getName(), IncrementalPeerClientImpl.class);
			handlerMapping.registerHandler(OMDataFilePeerClient.class.getName(), OMDataFilePeerClientImpl.class);
			handlerMapping.registerHandler(PartitionPeerClient.class.getName(), PartitionPeerClientImpl.class);
			handlerMapping.registerHandler(ScheduledTaskPeerClient.class.getName(), ScheduledTaskPeerClientImpl.class);
			handlerMapping.registerHandler(SetPeerClient.class.getName(), SetPeerClientImpl.class);
			handlerMapping.registerHandler(StorageDiskPeerClient.class.getName(), StorageDiskPeerClientImpl.class);
			handlerMapping.registerHandler(StoragePoolPeerClient.class.getName(), StoragePoolPeerClientImpl.class);
			handlerMapping.registerHandler(TaskRunPeerClient.class.getName(), TaskRunPeerClientImpl.class);
			handlerMapping.registerHandler(UserHostPermissionsPeerClient.class.getName(), UserHostPermissionsPeerClientImpl.class);
			handlerMapping.registerHandler(UserPeerClient.class.getName(), UserPeerClientImpl.class);
			handlerMapping.registerHandler(UserUserPermissionsPeerClient.class.getName(), UserUserPermissionsPeerClientImpl.class);
			handlerMapping.registerHandler(UserVolumePermissionsPeerClient.class.getName(), UserVolumePermissionsPeerClientImpl.class);
			handlerMapping.registerHandler(VolumePeerClient.class.getName(), VolumePeerClientImpl.class);
			handlerMapping.registerHandler(ClusterNodePeerClient.class.getName(), ClusterNodePeerClientImpl.class);

			handlerMapping.registerHandler(MYSQLInstancePeerClient.class.getName(), MYSQLInstancePeerClientImpl.class);
			handlerMapping.registerHandler(MYSQLIncrementalPeerClient.class.getName(), MYSQLIncrementalPeerClientImpl.class);
			
			handlerMapping.registerHandler(KeyCheckClient.class.getName(), KeyCheckClientImpl.class);
			handlerMapping.registerHandler(CrontabClient.class.getName(), CrontabClientImpl.class);
			handlerMapping.registerHandler(HostLockManagerClient.class.getName(), HostLockManagerClientImpl.class);
			handlerMapping.registerHandler(ControlServerClient.class.getName(), ControlServerClientImpl.class);
		}
		
		// The role checks are independent, so a node that is both control and worker server
		// registers both groups.
		if(BUServer.isWorkerServer()){
			handlerMapping.registerHandler(WorkerServerClient.class.getName(), WorkerServerClientImpl.class);
			
		}
		
		// A worker registers the cluster-node handler whether or not isClusterNode is true, and a
		// node matching both checks registers it once.
		if(BUServer.isClusterNode() || BUServer.isWorkerServer())
			handlerMapping.registerHandler(ClusterNodeClient.class.getName(), ClusterNodeClientImpl.class);
		
		// This one authenticator covers every handler in this mapping.
		handlerMapping.setAuthenticationHandler(new StaticCredentialsAuthenticator());
		return handlerMapping;
	}
	
	
	/**
	 * Logs only the request object at debug level and leaves the body unread, so the inherited
	 * processing still receives the full XML-RPC payload.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		if(logger.isDebugEnabled()){
			logger.debug(responseStrings[22] + request);
		}
		super.doPost(request, response);
	}
	/**
	 * Does no XML-RPC work and does not call super; every GET gets status 200 and the same fixed
	 * body.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().write(responseStrings[0]);
	}
	
	/**
	 * Takes as many bytes as the stream reports available in one read and logs them as text in the
	 * platform default charset. It then calls reset on the stream returned by getInputStream, so
	 * that the body can be read again.
	 */
	protected void logRequest(HttpServletRequest request) throws IOException{
		InputStream is = request.getInputStream();
		byte[] buf = new byte[is.available()];
		is.read(buf);
		logger.debug(responseStrings[21] + (new String(buf)));
		request.getInputStream().reset();
	}
	
	/**
	 * Builds the fault body by appending constant fragments in a fixed order around the
	 * exception's code and message, instead of passing the fault to a library serializer.
	 */
	protected void sendXmlRpcException(HttpServletResponse pResponse,
            XmlRpcException pException) throws IOException {
		
		boolean respool = ServerRpcClients.sharedConfig;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(responseStrings[9]);
		buffer.append(responseStrings[4]);
		buffer.append(responseStrings[8]);
		buffer.append(responseStrings[3]);
		buffer.append(responseStrings[5]);
		buffer.append(responseStrings[10]);
		buffer.append(responseStrings[7]);
		// The numeric fault code here and the exception message two lines later are the only parts
		// that vary between faults.
		buffer.append(responseStrings[2]).append(pException.code).append(responseStrings[17]);
		buffer.append(responseStrings[12]);
		buffer.append(responseStrings[10]);
		buffer.append(responseStrings[16]);
		buffer.append(responseStrings[15]).append(pException.getMessage()).append(responseStrings[20]);
		buffer.append(responseStrings[12]);
		buffer.append(responseStrings[6]);
		buffer.append(responseStrings[14]);
		buffer.append(responseStrings[19]);
		buffer.append(responseStrings[11]);
		
		// Length, content type and the extra header are set before the writer is used, because
		// headers cannot change once the response is committed.
		pResponse.setContentLength(buffer.length());
		pResponse.setContentType(responseStrings[13]);
		pResponse.setHeader(responseStrings[18], responseStrings[1]);
		pResponse.getWriter().write(buffer.toString());
		
		// When the shared-config flag from ServerRpcClients was set on entry, each fault sent adds
		// one to ScreenCounter.count.
		if(respool){
			ScreenCounter.count++;
		}
		
	}
	
	// Reverses the XOR obfuscation of the class's string constants.
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		int clearIndex = 0;
		while(clearIndex < chars.length){
			int keyId;
			switch(clearIndex % 5){
				case 0:{
					keyId = 65;
					break;
				}
				case 1:{
					keyId = 98;
					break;
				}
				case 2:{
					keyId = 116;
					break;
				}
				case 3:{
					keyId = 56;
					break;
				}
				default:{
					keyId = 71;
				}
			}
			chars[clearIndex] = (char)(chars[clearIndex] ^ keyId);
			clearIndex++;
		}
		return (new String(chars)).intern();
	}
	
	/**
	 * Filled once by the static block below during class initialization, before any request
	 * reaches the servlet; indices used elsewhere run from 0 to 22.
	 */
	private static final String[] responseStrings = new String[23];
	static {
		responseStrings[0] = decode("");
		responseStrings[1] = decode("");
		responseStrings[2] = decode("");
		responseStrings[3] = decode("");
		responseStrings[4] = decode("");
		responseStrings[5] = decode("");
		responseStrings[6] = decode("");
		responseStrings[7] = decode("");
		responseStrings[8] = decode("");
		responseStrings[9] = decode("");
		responseStrings[10] = decode("");
		responseStrings[11] = decode("");
		responseStrings[12] = decode("");
		responseStrings[13] = decode("");
		responseStrings[14] = decode("");
		responseStrings[15] = decode("");
		responseStrings[16] = decode("");
		responseStrings[17] = decode("");
		responseStrings[18] = decode("");
		responseStrings[19] = decode("");
		responseStrings[20] = decode("");
		responseStrings[21] = decode("");
		responseStrings[22] = decode("");
		// Set during class initialization, so the logger is ready before doPost or logRequest
		// first uses it.
		logger = Logger.getLogger(ClusterRpcServlet.class.getName());
	}
}
