/*
 * Represents a storage disk path with a usage figure and a quota limit, and serves as a quota
 * resource identified only by its path. Because of that, equals, hashCode and getIdentifier all
 * use just the path. Usage and limit are reloaded and changed through the storage disk peer
 * client, and the local diskUsage is kept in step after each change. Display helpers format usage,
 * limit and utilization, treating an unlimited limit as a special case. Native volume details are
 * looked up lazily and cached.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import org.apache.commons.lang.StringEscapeUtils;

public class StorageDisk extends BaseStorageDisk implements Option, QuotaResource {
    private static final long serialVersionUID = 1L;

	public static final String LIMITED_RESOURCE_TYPE = decode("");

	/**
	 * Filled by the first getNativeDisk call; being transient, it is null again after
	 * deserialization and is looked up anew.
	 */
	transient private NativeDisk vol;

	protected StorageDisk(UUID storageDiskID) {
		super(storageDiskID);
	}

	public StorageDisk(String path) {
		super(path);
	}

	public StorageDisk(String path, Quota limit) {
		super(path, limit);
	}

    public String getDiskUsageString(){
    	return Quota.getFriendlyDiskString(diskUsage);
    }

    public String getLimitString(){
    	if( limit.isUnlimited() ){
    		return strings[1];
    	}
    	return limit.getFriendlyDiskString();
    }

    public String getUtilizationString(){
    	DiskUtil du = new DiskUtil();
    	if( limit.isUnlimited() ){
    		return strings[0];
    	}
    	return du.getUtilizationString(limit.getQuota(),diskUsage);
    }

    /**
     * -1 signals an unlimited limit; otherwise the value DiskUtil derives from the quota and
     * diskUsage.
     */
    public double getUtilization(){
    	DiskUtil du = new DiskUtil();
    	if( limit.isUnlimited() ){
    		return -1;
    	}
    	return du.getUtilization(limit.getQuota(),diskUsage);
    }

    public String getEscapedPath(){
    	// Escapes the path for use inside a JavaScript string literal.
    	return StringEscapeUtils.escapeJavaScript(path);
    }

	@Override
	public String getValue() {
		return this.storageDiskID.toString();
	}

	@Override
	public String getLabel() {
		return this.path;
	}

	@Override
	public Quota getQuota() {
		return getLimit();
	}

	@Override
	public long getUsage() {
		return getDiskUsage();
	}
	@Override
	public void loadUsageAndQuota() throws ServerException {
		// Copies both usage and limit from the freshly loaded copy returned by the peer client.
		StorageDisk sd = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doLoadUsageAndQuota(this);
		setDiskUsage(sd.getDiskUsage());
		setLimit(sd.getLimit());
	}
	@Override
	public void updateUsage(long deltaBytes) throws ServerException {
		// Zero deltas skip the remote call; the local diskUsage is adjusted only after the remote
		// change returns.
		if (deltaBytes != 0) {
			PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doChangeUsage(this, deltaBytes);
			setDiskUsage(diskUsage + deltaBytes);
		}
	}

	@Override
	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier() {
		return getPath();
	}

	@Override
	public String getFriendlyName() {
		return this.getType() + strings[2] + this.getPath() + "";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof StorageDisk)) {
			return false;
		}
		StorageDisk o = (StorageDisk)obj;
		
		if (!getPath().equals(o.getPath())) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}


    /**
     * Both native errors and a missing volume become OMException, and vol stays null, so a later
     * call tries again.
     */
    public NativeDisk getNativeDisk() throws OMException {
		if (vol == null) {
	    	try {
				vol = NativeDisk.getVolume(getPath());
			}
			catch (NativeException ne) {
				throw new OMException(ne);
			}
			catch (VolumeNotFoundException vnfe) {
				throw new OMException(vnfe);
			}
		}			
    	return vol;
    }    
    
    public NativeDiskInfo getNativeDiskInfo(WorkerServerClient workerClient) {
    	// Any exception from the worker is swallowed and a default NativeDiskInfo is returned
    	// instead.
    	try {
			return workerClient.getNativeDiskInfo(getPath());
		}
		catch (Exception exception) {
		}
		return new NativeDiskInfo();
    }
    
    public long getFreeSpace() throws OMException {
    	// Goes through the lazy volume lookup, so it throws OMException when no volume is found
    	// for the path.
    	return getNativeDisk().getFreeBytes();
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
					key = 4;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 16;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

}
