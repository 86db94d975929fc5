package com.dalralin.backup.server.om;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.fallback.FallbackFileSystem;
import com.dalralin.backup.server.fs.node.NodeFileSystem;
import com.dalralin.backup.server.fs.ntfs.NtfsFileSystem;
import com.dalralin.backup.server.om.client.PeerClientFactory;

/**
 * A partition of a host: its file system type, mount point and the disk it lies on.
 */
public class Partition extends BaseDevice {
	private static final long serialVersionUID = 1L;

	/**
	 * Unknown type selects the fallback file system. Swap type is excluded from backup.
	 */
	public static final int UNKNOWN_FS_TYPE = 0;
	public static final int SWAP_FS_TYPE = 5;

	public PartitionPeer peer;
	protected String parentDevicePath;
	protected String deviceMountPoint;
	protected int fsType;

	/**
	 * Shell with only a path: no host, no parent, unknown type.
	 */
	public Partition(String devicePath) {
		this(devicePath, null, null, UNKNOWN_FS_TYPE, null);
	}

	public Partition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint) {
		super(devicePath, host, PARTITION_TYPE);
		this.peer = new PartitionPeer();
		this.parentDevicePath = parentDevicePath;
		this.fsType = fsType;
		this.deviceMountPoint = deviceMountPoint;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	public String getParentDevicePath() {
		return parentDevicePath;
	}

	public void setParentDevicePath(String parentDevicePath) {
		this.parentDevicePath = parentDevicePath;
		setModified(true);
	}

	public String getDeviceMountPoint() {
		return deviceMountPoint;
	}

	public void setDeviceMountPoint(String deviceMountPoint) {
		this.deviceMountPoint = deviceMountPoint;
		setModified(true);
	}

	public int getFSType() {
		return fsType;
	}

	public void setFSType(int fsType) {
		this.fsType = fsType;
		setModified(true);
	}

	public boolean hasDeviceMountPoint() {
		// An empty mount point counts as none.
		return deviceMountPoint != null && deviceMountPoint.length() > 0;
	}

	/** Swap partitions hold no files to back up. */
	public boolean isBackupable() {
		return fsType != SWAP_FS_TYPE;
	}

	/**
	 * A new, unopened file system to read this partition's data: the fallback one for an unknown
	 * type, NTFS on a Windows host, the node file system otherwise.
	 */
	public FileSystem getFileSystem() {
		// Unknown type is checked first, so a partition of unknown type on a Windows host still
		// gets the fallback. A null host gets the node file system.
		if (isUnknownUnsupportedType()) {
			return new FallbackFileSystem();
		} else if (host != null && host.isWindowsHost()) {
			return new NtfsFileSystem();
		}
		return new NodeFileSystem();
	}

	public boolean isUnknownUnsupportedType() {
		return fsType == UNKNOWN_FS_TYPE;
	}

	/** The newest incremental of this partition in the set. */
	public Incremental getLastIncrementalForSet(Set set) throws OMException, OMNotFoundException {
		return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(set, this);
	}
}
