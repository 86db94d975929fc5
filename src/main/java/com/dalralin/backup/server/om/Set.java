/*
 * Represents a backup set owned by a host and serves as a quota resource whose usage is tracked
 * remotely. Usage is loaded and changed through the set peer client, and after each successful
 * change the local diskUsage is adjusted to match. Free-space defaults come from the control
 * server, with fixed fallbacks when that call fails. Identity is the set ID together with the
 * host, shared by equals, hashCode and getIdentifier.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Option;

public class Set extends BaseSet implements Option, QuotaResource {
    private static final long serialVersionUID = 1L;

    public static final String SET_LABEL = decode("");

	public static final String LIMITED_RESOURCE_TYPE = decode("");
	
	public static final String ENCRYPTION_TYPE_NONE_STRING = decode("");
	public static final String DISK_USAGE_UNKNOWN_STRING = decode("");
	public static final String ENCRYPTION_TYPE_BLOWFISH_STRING = decode("");

	/**
	 * Falls back to 0.00 when the control server call throws ServerException.
	 */
	public static double getMinMaxFreeSpace() {
		try {
			return ControlServerClientFactory.getControlServerClient().getMinMaxFreeSpace();
		}
		catch (ServerException e) {
			return 0.00;
		}
	}
	
	/**
	 * Falls back to 0.05 when the control server call throws ServerException.
	 */
	public static double getDefaultMaxFreeSpace() {
		try {
			return ControlServerClientFactory.getControlServerClient().getDefaultMaxFreeSpace();
		}
		catch (ServerException e) {
			return 0.05;
		}
	}

	protected Set(long setID) {
		super(setID);
		init();
	}

    public Set(Host host, int compressionType, int compressionLevel, int encryptionType, int encryptionKeySize) {
    	super(host, compressionType, compressionLevel, encryptionType, encryptionKeySize);
    }
        
    private void init(){
    	
    }
    	
	public boolean isUnlimitedFreeSpace() {
		// -1 is the marker for no free-space cap.
		if (maxFreeSpace == -1)
			return true;
		else
			return false;
	}
    
    public boolean isTheActiveSet(){
    	// Needs host to be non-null.
    	if(host.getActiveSetID() == setID ){
    		return true;
    	}    	
    	return false;
    }

    public int getIncrementalCount() throws OMException {
    	int count = 0;
    	try {
    		// Asks for one record from offset 0 only to read the total count; a not-found result
    		// leaves the count at zero.
    		count = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSet(this, 0, 1).getTotalRecordsAvailable();
    	}
    	catch (OMNotFoundException onfe) {
    		// no incrementals in this set
    	}
    	return count;
    }

    public String getDiskUsageString(){
    	if( diskUsage != -1 ){
    		return Quota.getFriendlyDiskString(diskUsage);
    	}
    	return DISK_USAGE_UNKNOWN_STRING;
    }
    public String getEncryptionTypeString(){
    	// Only type 1 gets the Blowfish label; every other code shows the none label.
    	if(this.encryptionType == 1){
    		return ENCRYPTION_TYPE_BLOWFISH_STRING;
    	}

    	return ENCRYPTION_TYPE_NONE_STRING;
    }

    public boolean isUsingEncryption(){
    	// Any nonzero encryptionType counts as encrypted, and the compression check below follows
    	// the same rule.
    	if(encryptionType==0){
    		return false;
    	}
    	return true;
    }

	public boolean isUsingCompression(){
    	if(compressionType==0){
    		return false;
    	}
    	return true;
    }

	@Override
	public String getValue() {
		return Long.toString(setID);
	}

	@Override
	public String getLabel() {
		return LIMITED_RESOURCE_TYPE + Long.toString(setID);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Set)) {
			return false;
		}
		Set o = (Set)obj;
		
		if (o.getSetID() != this.getSetID()) {
			return false;
		}

		// Calls getHost() on this object, so the host must be set here.
		if (!this.getHost().equals(o.getHost())) {
			return false;
		}		
		
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same two values equals compares, so equal sets hash alike.
		return new Long(getSetID() + getHost().hashCode()).hashCode();
	}

	@Override
	public long getUsage() {
		return getDiskUsage();
	}

	@Override
	public Quota getQuota() {
		return new Quota(-1L);
	}
	
	@Override
	public void loadUsageAndQuota() throws ServerException {
		setDiskUsage(PeerClientFactory.getPeerClientFactory().getSetPeerClient().doLoadUsageAndQuota(this).getDiskUsage());
	}
	
	@Override
	public void updateUsage(long deltaBytes) throws ServerException {
		// Zero deltas skip the remote call; otherwise the local value changes only after the
		// remote change returns, e.g. 1000 bytes plus a delta of -200 leaves 800.
		if (deltaBytes != 0) {
			PeerClientFactory.getPeerClientFactory().getSetPeerClient().doChangeUsage(this, deltaBytes);
			setDiskUsage(diskUsage + deltaBytes);
		}
	}

	@Override
	public String getType() {
		return Set.LIMITED_RESOURCE_TYPE;
	}
	
	@Override
	public Object getIdentifier() {
		// Set ID and host ID joined by a space, e.g. set 3 gives "3 " followed by the host ID.
		return getSetID() + " " + this.getHost().getHostID().toString();
	}

	@Override
	public String getFriendlyName() {
		return strings[1] + this.host.getHostName() + strings[2] + Set.LIMITED_RESOURCE_TYPE + strings[0] + getSetID() + "";
	}

	// Strings are stored XOR-encoded and decoded when the class is loaded
	private static final String[] strings
	        = new String[] {
	        decode(""),
	        decode(""),
	        decode("")
	};

	/**
	 * XORs each character with one of five keys picked by its position modulo 5 and interns the
	 * result.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 60;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

    public Object[] toArray(){
        // Order: ID, host ID, compression level, encryption type, disk usage, creation time in the
        // shared date format.
        return new Object[]{setID,this.host.getHostID().toString(),this.compressionLevel,this.encryptionType,this.diskUsage,DateFormats.getDateFormat().format(this.timeSetCreated)};
    }

}
