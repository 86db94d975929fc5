/*
 * Asks a backup agent, in one request and reply, for the disks and partitions under the given
 * device paths, and turns each entry of the reply into a GetPartitionsListData in devices. After
 * that pass, each partition entry of type 1 gets its parent disk's type, looked up by path. Any
 * loop stops early once the shared TaskWorker.breakFlag is non-zero.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListWorker extends TaskWorker implements
		Serializable {
	static final long serialVersionUID = 1L;

	private static Logger logger;
	static {
		logger = Logger.getLogger(GetPartitionsListWorker.class.getName());
	}

	protected Host host;
	protected Vector diskDevicePaths;
	/**
	 * Results build up here across calls, since doWork adds to this list and never clears it.
	 */
	protected Vector devices = new Vector();
	protected long agentProtVersion;
	protected String altHostName = null;
	
	public GetPartitionsListWorker(TaskSignal signal, TaskRun run,
			Host host, Vector diskDevicePaths ) {
		super(signal, run);
		this.host = host;
		this.diskDevicePaths = diskDevicePaths; 
	}

	public void doWork() throws ServerException, InterruptedException {
		Host agentSocketHost = null;
		// When altHostName is set, the connection goes to a Host that has only that name, while
		// this.host still supplies the host type for each result.
		if (altHostName != null){
			agentSocketHost = new Host(null,altHostName,-1,null);
		}else{
			agentSocketHost = this.host;
		}
		
		AgentSocket agentSocket;
		AgentProtocol prot;
		try {
			
			agentSocket = new AgentSocket(run.getTask(), agentSocketHost, true, false);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		agentSocket.requireVersion(0x10002L);

		// The agent's version decides how entries are read below: only agents at 0x10006 or above
		// send the disk ID, alias and validated fields.
		agentProtVersion = agentSocket.getProtocolVersion();
		prot = new AgentProtocol(agentSocket);
		prot.reset();
		// The request is this header value, then the path count, then each path as its byte length
		// followed by its bytes in the platform default charset.
		prot.writeInt(0xe1e7eeeeL);

		prot.writeInt(diskDevicePaths.size());
		for(int i=0;i<diskDevicePaths.size();i++){
			String devicePath = (String) diskDevicePaths.get(i);
			prot.writeInt( devicePath.getBytes().length );
			prot.writeBytes( devicePath.getBytes() );
			
			if(breakFlag != 0){
				break;
			}
		}
		prot.send();
		try {
			prot.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		// The reply is parsed after the socket is closed, from the data that receive already
		// fetched.
		agentSocket.disconnect();
		agentSocket = null;
		prot.expectLong(0xe1e7eeefL);

		long count = prot.readLong();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "" + count + strings));

		Map parentTypes = new HashMap();
		
		// alias and diskID keep their values from the previous entry unless read again
		String alias=null, diskID=null;
		// Each entry is read in a fixed order: path, isDisk, isReq, begin and end address, block
		// size and type. The order must match what the agent writes.
		for (long i = 0; i < count; i++) {
			String path;
			long blockSize, beginAddress, endAddress;
			boolean isDisk, isReq;
			int type;
			boolean validated;
			
			path = prot.readString();
			isDisk = prot.readBoolean();
			isReq = prot.readBoolean();
			beginAddress = prot.readLong();
			endAddress = prot.readLong();
			blockSize = prot.readLong();
			type = (int) prot.readLong();

			if (isDisk) {
				// Types are recorded only for disks, keyed by path, so that the parent lookup
				// below can find them.
				parentTypes.put(path, type);
			}
			if(agentProtVersion >= 0x10006L ){
				diskID = prot.readString();
				alias = prot.readString();
				validated = prot.readBoolean();
			}else{
				
				// With an older agent, diskID stays null, validated is always true, and each
				// partition takes the alias of the last disk read before it.
				if(isDisk){
					alias = path;
				}
				validated = true;
			}
			
			
			// The block size is scaled by 1024 before it is stored, so a value of 4 from the agent
			// becomes 4096.
			GetPartitionsListData data = new GetPartitionsListData(path, alias, diskID, isDisk, isReq, validated, blockSize * 1024L,type,beginAddress,endAddress,this.host.getHostType());
			devices.add(data);
			
			if(breakFlag != 0){
				break;
			}
		}
		Iterator devItr = devices.iterator();
		while (devItr.hasNext()){
			GetPartitionsListData data = (GetPartitionsListData) devItr.next();
			if (data.getType() == 1) {
				Integer parentType = (Integer) parentTypes.get(data
						.getParentDiskPath());
				data.setParentType(parentType);
			}
			if(breakFlag != 0){
				break;
			}
		}
	}

	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}

	public String getAltHostName() {
		return altHostName;
	}

	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}

	public void setDiskDevicePaths(Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
	}

	public Vector getDevices() {
		return devices;
	}

	public long getAgentProtVersion() {
		return agentProtVersion;
	}
	
	public Host getHost() {
		return host;
	}
	private static final String strings;
	static {
		strings = "".intern();
	}
}
