package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.SQLException;

public class SetPeerClientImpl extends PeerClientImpl implements SetPeerClient {

	private static final String[] errorMessages;

	// Decodes the XOR-masked message table
	static {
		String[] decoded = new String[3];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		decode: while (true) {
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] work = buffer;
					int at = position;
					while (true) {
						char c = work[at];
						int mask;
						switch (position % 5) {
							case 0:
								mask = 12;
								break;
							case 1:
								mask = 8;
								break;
							case 2:
								mask = 20;
								break;
							case 3:
								mask = 62;
								break;
							default:
								mask = 24;
								break;
						}
						work[at] = (char) (c ^ mask);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					phase = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
					switch (currentState) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue decode;
						case 1:
							target[index] = value;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				phase = 0;
			}
		}
		errorMessages = decoded;
	}

	
	public SetPeerClientImpl() {
		super();
	}
		
	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doChangeUsage(Set oldSet, long lDiskUsage)
	*/
	@Override
	public int doChangeUsage(Set oldSet, long lDiskUsage)
		throws OMException, OMNotFoundException {
			SetPeer.doChangeUsage(oldSet, lDiskUsage);
			return 0;
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetAllHost(Host whereHostIsObject, int offset, int desiredCount)
	*/
	@Override
	public Records doGetAllHost(Host whereHostIsObject, int offset, int desiredCount)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetAllHost(whereHostIsObject, offset, desiredCount);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetAllHostIncludeDeleted(Host whereHostIsObject, int offset, int desiredCount)
	*/
	@Override
	public Records doGetAllHostIncludeDeleted(Host whereHostIsObject, int offset, int desiredCount)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetAllHostIncludeDeleted(whereHostIsObject, offset, desiredCount);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByDisk(StorageDisk whereDiskIs, int offset, int desiredCount)
	*/
	@Override
	public Records doGetByDisk(StorageDisk whereDiskIs, int offset, int desiredCount)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByDisk(whereDiskIs, offset, desiredCount);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByFlags(int whereIsFlags, int offset,int desiredCount)
	*/
	@Override
	public Records doGetByFlags(int whereIsFlags, int offset, int desiredCount)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByFlags(whereIsFlags, offset, desiredCount);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByNotFlags(int whereNotFlags,int offset,int desiredCount)
	*/
	@Override
	public Records doGetByNotFlags(int whereNotFlags, int offset, int desiredCount)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByNotFlags(whereNotFlags, offset, desiredCount);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByPK(long lSetID, Host whereHostIsObject)
	*/
	@Override
	public Set doGetByPK(long lSetID, Host whereHostIsObject)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByPK(lSetID, whereHostIsObject);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByPKIncludeDeleted (long lSetID, Host whereHostIsObject)
	*/
	@Override
	public Set doGetByPKIncludeDeleted(long lSetID, Host whereHostIsObject)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByPKIncludeDeleted(lSetID, whereHostIsObject);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doLoadUsageAndQuota(Set oldSet)
	*/
	@Override
	public Set doLoadUsageAndQuota(Set oldSet)
		throws OMException, OMNotFoundException {
			return SetPeer.doLoadUsageAndQuota(oldSet);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doSetSetIsDeleted(long lSetID,UUID whereHostUUID,boolean isDeleted)
	*/
	@Override
	public int doSetSetIsDeleted(long lSetID, UUID whereHostUUID, boolean changeIsDeletedTo)
		throws OMException, OMNotFoundException {
			SetPeer.doSetSetIsDeleted(lSetID, whereHostUUID, changeIsDeletedTo);
			return 0;
		}


	@Override
	public BaseObject doSave(BaseObject omBaseObject) throws OMException {
		Set set = (Set)omBaseObject;
		Host parentHost = set.getHost();
		boolean isNew = set.isNew();
		
		//Init variables
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			if (con != null) 
			{
				BaseObject savedObject = Peer.doSave(omBaseObject, con);
				if(isNew)
				{
					parentHost.setHasActiveSet(true);
					parentHost.setLastSetID(set.getSetID());
					Peer.doSave(parentHost);
				}
				con.commit();
				return savedObject;
			} 
			else 
			{
				throw new OMException(errorMessages[0]);
			}
		}	
		catch (SQLException sqle) 
		{
			throw new OMException(errorMessages[1], sqle);
		} 
		finally 
		{
			try {
				if(con != null) con.close();
			} 
			catch (SQLException sqle) 
			{
				throw new OMException(errorMessages[2], sqle);
			}
		}
	}

	
}
