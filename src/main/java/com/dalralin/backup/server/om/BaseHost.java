/*
 * Persistent record of a protected machine. The protected constructor fills defaults: unknown
 * type, enabled, Quota(-1L), and -1 set and task-run ids. Every public constructor reaches it
 * after generating a fresh UUID, and the label-taking forms first turn a type label into a host
 * type. State bits share one flags word, and each setter marks the object modified, the flag
 * setters through setFlag and setFlags.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

import java.math.BigInteger;
import java.util.Date;

/**
 * A protected machine: its name, type, volume, quota and usage, state flags, public key and the
 * outcome of its last backup.
 */
public class BaseHost extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Each state constant is a distinct bit, so several can be set at once in flags.
	 */
	public static final int ENABLED = 1;
	public static final int HAS_ACTIVE_SET = 2;
	public static final int HOST_INIT_DONE = 4;
	public static final int DELETED = 8;
	public static final int CONTROL_PANEL_MODULE_ENABLED = 32;
	public static final int MYSQL_BACKUP_MODULE_ENABLED = 64;
	public static final int ARCHIVING_MODULE_ENABLED = 128;

	public static final int UNKNOWN_HOST_TYPE = -1;
	public static final int LINUX_HOST_TYPE = 0;
	public static final int WINDOWS_HOST_TYPE = 1;
	/** The former type of Linux hosts with a control panel; converted at start to Linux plus a flag. */
	public static final int LINUX_CONTROL_PANEL_HOST_TYPE = 2;

	public HostPeer peer;
	protected UUID hostID;
	/**
	 * Set only by the constructors; this class has no setter for it.
	 */
	protected Volume volume;
	protected String hostName;
	protected String description;
	protected int hostType;
	protected int flags;
	protected Quota quota;
	/**
	 * The constructors take an int that is widened into this long.
	 */
	protected long diskUsage;
	protected long lastSetID;
	protected BigInteger modulus;
	protected long publicExponent;
	protected Date lastBackupTaskFinishTime;
	protected int lastBackupTaskFinishState;
	protected long lastBackupTaskTaskRunID;
	protected int remotePort;
	protected int timeout;

	/**
	 * Takes the id as given; the public constructors pass a newly generated one.
	 */
	protected BaseHost(UUID hostID) {
		this.peer = new HostPeer();
		this.hostID = hostID;
		this.hostType = UNKNOWN_HOST_TYPE;
		this.flags = ENABLED;
		// Every host starts with a quota object, which the public constructors then replace with
		// the one passed in.
		this.quota = new Quota(-1L);
		this.lastSetID = -1L;
		this.lastBackupTaskTaskRunID = -1L;
	}

	public BaseHost(Volume volume, String hostName, int hostType, int diskUsage, Quota quota) {
		this(new UUIDGenerator().generate());
		this.volume = volume;
		this.hostName = hostName;
		// The description starts out as the host name.
		this.description = hostName;
		this.hostType = hostType;
		this.diskUsage = diskUsage;
		this.quota = quota;
	}

	public BaseHost(Volume volume, String hostName, int hostType, int diskUsage, Quota quota, String hostTypeLabel) {
		// The label is consulted only when hostType is negative: (-1, Windows label) gives
		// WINDOWS_HOST_TYPE, while (0, Windows label) stays LINUX_HOST_TYPE.
		this(volume, hostName, hostType < 0 ? labelToHostType(hostTypeLabel) : hostType, diskUsage, quota);
	}

	public BaseHost(Volume volume, String hostName, int diskUsage, Quota quota) {
		this(volume, hostName, UNKNOWN_HOST_TYPE, diskUsage, quota);
	}

	public BaseHost(Volume volume, String hostName, int diskUsage, Quota quota, String hostTypeLabel) {
		// Here the label always decides; a null or unmatched label leaves the type
		// UNKNOWN_HOST_TYPE.
		this(volume, hostName, labelToHostType(hostTypeLabel), diskUsage, quota);
	}

	/** True for the host types that can be added: Linux and Windows. */
	public static boolean isHostTypeValid(int hostType) {
		// LINUX_CONTROL_PANEL_HOST_TYPE and UNKNOWN_HOST_TYPE both fail this check.
		return hostType == LINUX_HOST_TYPE || hostType == WINDOWS_HOST_TYPE;
	}

	private static int labelToHostType(String label) {
		// Null is checked first so equals is never called on it; the later comparisons against the
		// two label constants of Host are exact and case-sensitive.
		if (label == null) {
			return UNKNOWN_HOST_TYPE;
		} else if (label.equals(Host.WINDOWS_HOST_TYPE_LABEL)) {
			return WINDOWS_HOST_TYPE;
		} else if (label.equals(Host.LINUX_HOST_TYPE_LABEL)) {
			return LINUX_HOST_TYPE;
		}
		return UNKNOWN_HOST_TYPE;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return hostName + " (" + hostID + ")";
	}

	public UUID getHostID() {
		return hostID;
	}

	protected void setHostID(UUID hostID) {
		// Does not mark the object modified, unlike the public setters.
		this.hostID = hostID;
	}

	public Volume getVolume() {
		return volume;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public int getHostType() {
		return hostType;
	}

	public void setHostType(int hostType) {
		this.hostType = hostType;
		setModified(true);
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	private void setFlag(int mask, boolean on) {
		// Goes through setFlags rather than assigning the field, so a flag change marks the object
		// modified.
		setFlags(Util.setBits(flags, on, mask));
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled) {
		setFlag(ENABLED, enabled);
	}

	public boolean hasActiveSet() {
		return Util.getBits(flags, HAS_ACTIVE_SET);
	}

	public void setHasActiveSet(boolean hasActiveSet) {
		setFlag(HAS_ACTIVE_SET, hasActiveSet);
	}

	public boolean isHostInitDone() {
		return Util.getBits(flags, HOST_INIT_DONE);
	}

	public void setHostInitDone(boolean done) {
		setFlag(HOST_INIT_DONE, done);
	}

	public boolean isDeleted() {
		return Util.getBits(flags, DELETED);
	}

	public void setDeleted(boolean deleted) {
		setFlag(DELETED, deleted);
	}

	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(flags, CONTROL_PANEL_MODULE_ENABLED);
	}

	public void setControlPanelModuleEnabled(boolean enabled) {
		setFlag(CONTROL_PANEL_MODULE_ENABLED, enabled);
	}

	public boolean isMySQLBackupModuleEnabled() {
		return Util.getBits(flags, MYSQL_BACKUP_MODULE_ENABLED);
	}

	public void setMySQLBackupModuleEnabled(boolean enabled) {
		setFlag(MYSQL_BACKUP_MODULE_ENABLED, enabled);
	}

	public boolean isArchivingModuleEnabled() {
		return Util.getBits(flags, ARCHIVING_MODULE_ENABLED);
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	/** The id of the set that the host backs up to, or -1 when it has no active set. */
	public long getActiveSetID() {
		// Example: with lastSetID 42 and HAS_ACTIVE_SET clear this returns -1; once the flag is
		// set it returns 42.
		return hasActiveSet() ? lastSetID : -1L;
	}

	public void setLastSetID(long lastSetID) {
		// Does not touch HAS_ACTIVE_SET; getActiveSetID reports this id only while that flag is
		// set.
		this.lastSetID = lastSetID;
		setModified(true);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public Date getLastBackupTaskFinishTime() {
		return lastBackupTaskFinishTime;
	}

	public int getLastBackupTaskFinishState() {
		return lastBackupTaskFinishState;
	}

	public long getLastBackupTaskTaskRunID() {
		return lastBackupTaskTaskRunID;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
		setModified(true);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
		setModified(true);
	}
}
