/*
 * Holds a mutable key made of a host UUID, a set id and a device path, with equality and hashing
 * over all three fields so it can key hashed collections. A key is built from raw values, copied
 * from another key, or taken from Host, Set and Partition objects. setValues and copyFrom
 * overwrite the fields in place, which changes the hash code, so a key must not be changed while
 * it sits in a hashed collection. toString joins the fields with entries of a string table built
 * at class load.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** The key for a set of blocks: host id, set id and device path.
 */
public class BlockStoreKey {
	/**
	 * Built once when the class loads; toString reads entries 0 and 1.
	 */
	private static final String[] strings = decode(new String[] { "", "" });
		
	protected UUID hostId;
	protected long setId;
	protected String devicePath;
	
	/** Removes the XOR mask from the message strings. */
	private static String[] decode(String[] masked) {
		String[] result = new String[masked.length];
		for (int i = 0; i < masked.length; i++) {
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				// The mask cycles over five values by position, e.g. j=7 gives 7 % 5 = 2 and mask
				// 91; XOR undoes itself, so one pass restores each string.
				switch (j % 5) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 89;
					break;
				default:
					mask = 80;
					break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			result[i] = new String(chars).intern();
		}
		return result;
	}
	
	public BlockStoreKey(UUID hostId, long setId, String devicePath)
	{
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}
	
	public BlockStoreKey(BlockStoreKey blockStoreKey)
	{
		this(blockStoreKey.hostId, blockStoreKey.setId, blockStoreKey.devicePath);
	}
	
	public BlockStoreKey(Host host, Set set, Partition partition)
	{
		// host, set and partition must be non-null, since each is dereferenced here.
		this(host.getHostID(), set.getSetID(), partition.getDevicePath());
	}
	
	public void setValues(UUID hostId, long setId, String devicePath)
	{
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}
	
	public void copyFrom(BlockStoreKey blockStoreKey)
	{
		setValues(blockStoreKey.hostId, blockStoreKey.setId, blockStoreKey.devicePath);
	}
	
	public String getDevicePath() {
		return devicePath;
	}
	
	public UUID getHostId() {
		return hostId;
	}
	
	public long getSetId() {
		return setId;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		// isAssignableFrom also accepts subclass instances, so a subclass with the same three
		// fields compares equal.
		if(obj != null && BlockStoreKey.class.isAssignableFrom(obj.getClass())) {
			BlockStoreKey rhs = (BlockStoreKey)obj;
			result = new EqualsBuilder()
					.append(hostId, rhs.hostId)
					.append(setId, rhs.setId)
					.append(devicePath,rhs.devicePath)
					.isEquals();
		}
		return result;			
	}
	
	/**
	 * Builds the hash code from the hostId hash code, setId and devicePath.
	 * @return Int Code
	 * @see org.apache.commons.lang.builder.HashCodeBuilder#toHashCode()
	 */
	@Override
	public int hashCode() {
		// hostId must be non-null because hashCode is called on it directly, while EqualsBuilder
		// in equals accepts null fields.
		return new HashCodeBuilder()
					.append(hostId.hashCode())
					.append(setId)
					.append(devicePath)
					.toHashCode();
	}
	
	/** Output as hostId setId devicePath */
	@Override
	public String toString()
	{
		StringBuffer sb	= new StringBuffer();
		sb.append(strings[1]);
		sb.append(hostId);
		sb.append(strings[0]);
		sb.append(setId);
		sb.append(strings[0]);
		sb.append(devicePath);
		sb.append("");
		return sb.toString();		
	}
}
