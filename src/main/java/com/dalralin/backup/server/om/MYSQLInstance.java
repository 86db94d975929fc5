/*
 * Holds one MySQL server's connection settings, credentials, directories and override flags, and
 * creates its own MYSQLInstancePeer for database work. Each setter writes one field and calls
 * setModified(true). The three override bits go through setFlag, Util.setBits and Util.getBits in
 * the same way as the rights of BaseUser. toArray gives the form the API returns.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

/**
 * A MySQL server on a host whose data is backed up: how to reach it (socket or TCP port), its
 * credentials, and where its data lives.
 */
public class MYSQLInstance extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * These are distinct powers of two, one bit of flags each, which the user-override accessors
	 * below set and test.
	 */
	public static final int USER_OVERRIDE_MYSQL_DATA_DIR = 1;
	public static final int USER_OVERRIDE_INNODB_DATA_DIR = 2;
	public static final int USER_OVERRIDE_INNODB_LOG_DIR = 4;

	public MYSQLInstancePeer peer;
	protected UUID mysqlInstanceID;
	protected Host host;
	protected Partition partition;
	protected String mysqlSocket;
	protected int socketType;
	protected int mysqlPort;
	protected String mysqlUser;
	protected String mysqlPass;
	protected String description;
	protected String mysqlDataDir;
	protected String innoDataDir;
	protected String innoLogDir;
	protected int flags;

	/**
	 * Sets only the peer and the id; every other field stays null or 0 until filled in.
	 */
	protected MYSQLInstance(UUID mysqlInstanceID) {
		this.peer = new MYSQLInstancePeer();
		this.mysqlInstanceID = mysqlInstanceID;
	}

	public MYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort, String mysqlUser,
			String mysqlPass, String description) {
		// New instances get a generated id, while partition, the directories and flags are left
		// unset.
		this(new UUIDGenerator().generate());
		this.host = host;
		this.mysqlSocket = mysqlSocket;
		this.socketType = socketType;
		this.mysqlPort = mysqlPort;
		this.mysqlUser = mysqlUser;
		this.mysqlPass = mysqlPass;
		this.description = description;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return description + " (" + mysqlInstanceID + ")";
	}

	/** The instance as the API returns it (without the password). */
	public Object[] toArray() {
		// Returns seven values in fixed order: instance id, host id, description, socket type,
		// socket, port and user. Partition, directories and flags are not included, and host must
		// not be null.
		return new Object[] { mysqlInstanceID.toString(), host.getHostID().toString(), description,
				new Integer(socketType), mysqlSocket, new Integer(mysqlPort), mysqlUser };
	}

	public UUID getMysqlInstanceID() {
		return mysqlInstanceID;
	}

	public Host getHost() {
		return host;
	}

	/** The partition that holds the data directory, or null before it is known. */
	public Partition getPartition() {
		return partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}

	public String getMysqlSocket() {
		return mysqlSocket;
	}

	public void setMysqlSocket(String mysqlSocket) {
		this.mysqlSocket = mysqlSocket;
		setModified(true);
	}

	/**
	 * Socket type and host have no setter in this class; the public constructor sets them.
	 */
	public int getSocketType() {
		return socketType;
	}

	public int getMysqlPort() {
		return mysqlPort;
	}

	public void setMysqlPort(int mysqlPort) {
		this.mysqlPort = mysqlPort;
		setModified(true);
	}

	public String getMysqlUser() {
		return mysqlUser;
	}

	public void setMysqlUser(String mysqlUser) {
		this.mysqlUser = mysqlUser;
		setModified(true);
	}

	public String getMysqlPass() {
		return mysqlPass;
	}

	public void setMysqlPass(String mysqlPass) {
		this.mysqlPass = mysqlPass;
		setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public String getMysqlDataDir() {
		return mysqlDataDir;
	}

	public void setMysqlDataDir(String mysqlDataDir) {
		this.mysqlDataDir = mysqlDataDir;
		setModified(true);
	}

	public String getInnoDataDir() {
		return innoDataDir;
	}

	public void setInnoDataDir(String innoDataDir) {
		this.innoDataDir = innoDataDir;
		setModified(true);
	}

	public String getInnoLogDir() {
		return innoLogDir;
	}

	public void setInnoLogDir(String innoLogDir) {
		this.innoLogDir = innoLogDir;
		setModified(true);
	}

	/**
	 * The three override setters share this, so each bit change also marks the object modified.
	 */
	private void setFlag(int mask, boolean on) {
		this.flags = Util.setBits(flags, on, mask);
		setModified(true);
	}

	public boolean isUserOverrideMySQLDataDir() {
		return Util.getBits(flags, USER_OVERRIDE_MYSQL_DATA_DIR);
	}

	public void setUserOverrideMySQLDataDir(boolean override) {
		setFlag(USER_OVERRIDE_MYSQL_DATA_DIR, override);
	}

	public boolean isUserOverrideInnoDBDataDir() {
		return Util.getBits(flags, USER_OVERRIDE_INNODB_DATA_DIR);
	}

	public void setUserOverrideInnoDBDataDir(boolean override) {
		setFlag(USER_OVERRIDE_INNODB_DATA_DIR, override);
	}

	public boolean isUserOverrideInnoDBLogDir() {
		return Util.getBits(flags, USER_OVERRIDE_INNODB_LOG_DIR);
	}

	public void setUserOverrideInnoDBLogDir(boolean override) {
		setFlag(USER_OVERRIDE_INNODB_LOG_DIR, override);
	}
}
