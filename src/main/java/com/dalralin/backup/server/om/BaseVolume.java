/*
 * Holds the stored settings of a backup volume: its ID, name, storage pool, quota, disk usage,
 * per-platform host limits, add-on limits and a bit field of flags. Every public setter marks the
 * object modified, while the constructors and the protected setVolumeID do not. The peer created
 * in init is what getPeer hands to the base class. The flag accessors read and write single bits
 * of flags through Util, and the schedule-frequency bits record prohibitions, so each allow method
 * returns the negation of its bit.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

public class BaseVolume
		extends BaseObject {
	/**
	 * Sentinel that the constructor assigns to both host limits; the two add-on limits also start
	 * at -1, written as a literal.
	 */
	public static final int UNLIMITED_HOSTS = -1;

	private static final long serialVersionUID = 1;
	/**
	 * Public and reassigned by init; getPeer returns whichever VolumePeer init created last.
	 */
	public VolumePeer peer;
	protected UUID volumeID;
	protected String volumeName;
	protected Quota quota;
	protected long diskUsage;
	protected int maxLinuxTypeHosts;
	protected int maxWindowsTypeHosts;
	protected int maxCdpForMySqlAddons;
	protected int maxArchivingAddons;
	protected StoragePool storagePool;
	/**
	 * Bit field tested against the constants below; no constructor assigns it, so it starts at 0.
	 */
	protected int flags;

	/**
	 * Each flag constant is a distinct power of two, so all of them can be held in flags at once;
	 * 1 is an enable bit and 2 to 32 are forbid bits.
	 */
	public static final int CONTROL_PANEL_MODULE_ENABLED = 1;

	public static final int FORBID_MINUTELY_FREQ = 2;
	public static final int FORBID_HOURLY_FREQ = 4;
	public static final int FORBID_DAILY_FREQ = 8;
	public static final int FORBID_WEEKLY_FREQ = 16;
	public static final int FORBID_MONTHLY_FREQ = 32;

	/**
	 * Sets the defaults that the public constructors then override. A null volumeID makes a new
	 * UUID, so each volume built through the public constructors gets a fresh ID.
	 */
	protected BaseVolume(UUID volumeID) {
		init();

		if (volumeID != null) {
			this.volumeID = volumeID;
		} else {
			this.volumeID = new UUIDGenerator().generate();
		}

		this.volumeName = decodedStrings;
		this.diskUsage = 0L;
		this.quota = new Quota(-1L);
		this.maxLinuxTypeHosts = UNLIMITED_HOSTS;
		this.maxWindowsTypeHosts = UNLIMITED_HOSTS;
		this.maxCdpForMySqlAddons = -1;
		this.maxArchivingAddons = -1;
		this.storagePool = null;
	}

	public BaseVolume(StoragePool storagePool, String volumeName) {
		// Delegating with null generates the ID and sets the defaults. init then runs a second
		// time, so the peer made by the delegated constructor is replaced by a new VolumePeer.
		this(null);

		init();
		this.storagePool = storagePool;
		this.volumeName = volumeName;
	}

	public BaseVolume(StoragePool storagePool, String volumeName, Quota quota) {
		// The chained constructors set ID, pool and name first; only then is the default quota
		// replaced by the given one.
		this(storagePool, volumeName);
		this.quota = quota;
	}

	private void init() {
		this.peer = new VolumePeer();
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		// Appends the fields in a fixed order, starting with the volume ID and ending with the
		// pool ID.
		StringBuffer buf = new StringBuffer(this.volumeID.toString());
		buf.append("");
		buf.append(this.volumeName);
		buf.append("");
		buf.append(this.quota);
		buf.append("");
		buf.append(this.diskUsage);
		buf.append("");
		buf.append(this.maxLinuxTypeHosts);
		buf.append("");
		buf.append(this.maxWindowsTypeHosts);
		buf.append("");
		buf.append(this.maxCdpForMySqlAddons);
		buf.append("");
		buf.append(this.maxArchivingAddons);
		buf.append("");
		// Reads the pool's ID, so toString needs storagePool to be non-null, which the protected
		// constructor alone does not provide.
		buf.append(this.storagePool.getStoragePoolID());
		return buf.toString();
	}

	public Quota getQuota() {
		return this.quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
		setModified(true);
	}

	public long getDiskUsage() {
		return this.diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public String getVolumeName() {
		return this.volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
		setModified(true);
	}

	public UUID getVolumeID() {
		return this.volumeID;
	}

	/**
	 * Unlike the public setters, this does not call setModified.
	 */
	protected void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}

	public StoragePool getStoragePool() {
		return this.storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	public int getMaxLinuxTypeHosts() {
		return this.maxLinuxTypeHosts;
	}

	public void setMaxLinuxTypeHosts(int maxLinuxTypeHosts) {
		this.maxLinuxTypeHosts = maxLinuxTypeHosts;
		setModified(true);
	}

	public int getMaxWindowsTypeHosts() {
		return this.maxWindowsTypeHosts;
	}

	public void setMaxWindowsTypeHosts(int maxWindowsTypeHosts) {
		this.maxWindowsTypeHosts = maxWindowsTypeHosts;
		setModified(true);
	}

	public int getMaxCdpForMySqlAddons() {
		return this.maxCdpForMySqlAddons;
	}

	public void setMaxCdpForMySqlAddons(int maxCdpForMySqlAddons) {
		this.maxCdpForMySqlAddons = maxCdpForMySqlAddons;
		setModified(true);
	}

	public int getMaxArchivingAddons() {
		return this.maxArchivingAddons;
	}

	public void setMaxArchivingAddons(int maxArchivingAddons) {
		this.maxArchivingAddons = maxArchivingAddons;
		setModified(true);
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(this.flags, CONTROL_PANEL_MODULE_ENABLED);
	}

	public void setControlPanelModuleEnabled(boolean enabled) {
		this.flags = Util.setBits(this.flags, enabled, CONTROL_PANEL_MODULE_ENABLED);
		setModified(true);
	}

	public boolean allowMinutelyFrequency() {
		return !Util.getBits(this.flags, FORBID_MINUTELY_FREQ);
	}

	public void setAllowMinutelyFrequency(boolean allow) {
		// Passes the negation of allow because the stored bit means forbidden: allowing a
		// frequency clears its bit and forbidding it sets the bit.
		this.flags = Util.setBits(this.flags, !allow, FORBID_MINUTELY_FREQ);
		setModified(true);
	}

	public boolean allowHourlyFrequency() {
		return !Util.getBits(this.flags, FORBID_HOURLY_FREQ);
	}

	public void setAllowHourlyFrequency(boolean allow) {
		this.flags = Util.setBits(this.flags, !allow, FORBID_HOURLY_FREQ);
		setModified(true);
	}

	public boolean allowDailyFrequency() {
		return !Util.getBits(this.flags, FORBID_DAILY_FREQ);
	}

	public void setAllowDailyFrequency(boolean allow) {
		this.flags = Util.setBits(this.flags, !allow, FORBID_DAILY_FREQ);
		setModified(true);
	}

	public boolean allowWeeklyFrequency() {
		return !Util.getBits(this.flags, FORBID_WEEKLY_FREQ);
	}

	public void setAllowWeeklyFrequency(boolean allow) {
		this.flags = Util.setBits(this.flags, !allow, FORBID_WEEKLY_FREQ);
		setModified(true);
	}

	public boolean allowMonthlyFrequency() {
		return !Util.getBits(this.flags, FORBID_MONTHLY_FREQ);
	}

	public void setAllowMonthlyFrequency(boolean allow) {
		this.flags = Util.setBits(this.flags, !allow, FORBID_MONTHLY_FREQ);
		setModified(true);
	}

	/**
	 * Static fields are initialised before any instance exists, so this value is ready when a
	 * constructor copies it into volumeName.
	 */
	private static final String decodedStrings = decode("");

	// XOR-decodes an obfuscated string constant with a five-value cycling key
	private static String decode(String cipherText) {
		char[] c = cipherText.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int n;
			switch (i % 5) {
			case 0:
				n = 12;
				break;
			case 1:
				n = 106;
				break;
			case 2:
				n = 49;
				break;
			case 3:
				n = 77;
				break;
			default:
				n = 26;
				break;
			}
			c[i] = (char) (c[i] ^ n);
		}
		// Interning makes equal results share one String instance.
		return new String(c).intern();
	}
}
