/*
 * Backs the set client calls by handing each one to the matching static method on SetPeer and
 * returning what it returns. The two status-style methods always return 0 once the delegate call
 * finishes. doSave adds its own work: it saves the set on an embedded connection, and for a set
 * that was new it also marks the parent host as having an active set and records that set's ID. It
 * then commits. The class shares only the three-entry errorMessages table, which the static block
 * fills before any instance exists.
 */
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

	/**
	 * Three messages that doSave uses: slot 0 when no connection is available, slot 1 when a
	 * SQLException is wrapped, and slot 2 when closing the connection fails.
	 */
	private static final String[] errorMessages;

	// Decodes the XOR-masked message table
	static {
		String[] decoded = new String[3];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		// The state value picks the slot for the next finished string: -1 goes through the default
		// branch to slot 0, state 0 fills slot 1, and state 1 fills slot 2 and leaves the loop, so
		// the slots fill in the order 0, 1, 2.
		int state = -1;
		decode: while (true) {
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			// A one-char input starts in phase 0. Any other input starts in phase 1, which checks
			// whether every char is done. After that the loop alternates one phase-0 step on a
			// single char with one phase-1 check.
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
						// Each char is XORed with one of five masks chosen by its index mod 5. For
						// example, index 7 gives 7 % 5 = 2, so it uses case 2, and index 10 wraps
						// back to case 0.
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
					// Interning makes equal decoded strings share one canonical instance.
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
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doChangeUsage(Set set, long change)
	*/
	@Override
	public int doChangeUsage(Set set, long change)
		throws OMException, OMNotFoundException {
			// The delegate's result is dropped, so the returned 0 carries no status; problems show
			// up only as thrown exceptions.
			SetPeer.doChangeUsage(set, change);
			return 0;
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetAllHost(Host host, int offset, int limit)
	*/
	@Override
	public Records doGetAllHost(Host host, int offset, int limit)
		throws OMException, OMNotFoundException {
			// The offset and limit page values go through unchanged, so any checks on them are
			// done by SetPeer.
			return SetPeer.doGetAllHost(host, offset, limit);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetAllHostIncludeDeleted(Host host, int offset, int limit)
	*/
	@Override
	public Records doGetAllHostIncludeDeleted(Host host, int offset, int limit)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetAllHostIncludeDeleted(host, offset, limit);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByDisk(StorageDisk disk, int offset, int limit)
	*/
	@Override
	public Records doGetByDisk(StorageDisk disk, int offset, int limit)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByDisk(disk, offset, limit);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByFlags(int flags, int offset,int limit)
	*/
	@Override
	public Records doGetByFlags(int flags, int offset, int limit)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByFlags(flags, offset, limit);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByNotFlags(int flags,int offset,int limit)
	*/
	@Override
	public Records doGetByNotFlags(int flags, int offset, int limit)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByNotFlags(flags, offset, limit);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByPK(long setID, Host host)
	*/
	@Override
	public Set doGetByPK(long setID, Host host)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByPK(setID, host);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doGetByPKIncludeDeleted (long setID, Host host)
	*/
	@Override
	public Set doGetByPKIncludeDeleted(long setID, Host host)
		throws OMException, OMNotFoundException {
			return SetPeer.doGetByPKIncludeDeleted(setID, host);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doLoadUsageAndQuota(Set set)
	*/
	@Override
	public Set doLoadUsageAndQuota(Set set)
		throws OMException, OMNotFoundException {
			return SetPeer.doLoadUsageAndQuota(set);
		}

	/**
	* @see com.dalralin.backup.server.om.client.SetPeerClient#doSetSetIsDeleted(long setID,UUID hostID,boolean deleted)
	*/
	@Override
	public int doSetSetIsDeleted(long setID, UUID hostID, boolean deleted)
		throws OMException, OMNotFoundException {
			SetPeer.doSetSetIsDeleted(setID, hostID, deleted);
			return 0;
		}


	@Override
	public BaseObject doSave(BaseObject omBaseObject) throws OMException {
		// Any argument that is not a Set fails here with a ClassCastException before a connection
		// is opened.
		Set set = (Set)omBaseObject;
		Host parentHost = set.getHost();
		// This is read before the save, so the host update below depends on whether the set was
		// new when it was passed in.
		boolean isNew = set.isNew();
		
		//Init variables
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			// If no embedded connection is available, nothing is saved and the method throws
			// OMException with message slot 0.
			if (con != null) 
			{
				BaseObject savedObject = Peer.doSave(omBaseObject, con);
				// Only a newly created set updates its host. Re-saving an existing set leaves the
				// host's active flag and last set ID unchanged.
				if(isNew)
				{
					parentHost.setHasActiveSet(true);
					parentHost.setLastSetID(set.getSetID());
					Peer.doSave(parentHost);
				}
				// The commit runs only after both the set save and any host save have returned
				// without throwing.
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
			// A SQLException from getting, saving or committing is rethrown as OMException, with
			// the original kept as the cause.
			throw new OMException(errorMessages[1], sqle);
		} 
		finally 
		{
			try {
				// This close runs on every path. If it throws, Java discards whatever the try
				// block was about to return or throw, and the caller sees only the OMException
				// built from message slot 2.
				if(con != null) con.close();
			} 
			catch (SQLException sqle) 
			{
				throw new OMException(errorMessages[2], sqle);
			}
		}
	}

	
}
