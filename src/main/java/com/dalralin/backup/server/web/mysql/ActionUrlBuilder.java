package com.dalralin.backup.server.web.mysql;

/**
 *  The identifier of a node of a MySQL backup tree: the MySQL instance, the disk safe, the
 *  recovery point, the database and the table it stands for (-1 where none), joined by ':'.
 */
public class ActionUrlBuilder {
	public static final char SEPARATOR = ':';

	private String instanceId;
	private long setId;
	private long subIndex;
	private long databaseIndex;
	private long tableIndex;

	public void setParams(String instanceId, long setId, long subIndex, long databaseIndex, long tableIndex) {
		this.instanceId = instanceId;
		this.setId = setId;
		this.subIndex = subIndex;
		this.databaseIndex = databaseIndex;
		this.tableIndex = tableIndex;
	}

	/**
	 * Example: instance "db1", disk safe 7, recovery point 3, database 0 and no table give
	 * "db1:7:3:0:-1". StateIdentifierParser.parse splits this on ':', so an instance id that holds
	 * ':' gives more than five parts and cannot be read back.
	 */
	public String getUrl() {
		return instanceId + SEPARATOR + setId + SEPARATOR + subIndex + SEPARATOR + databaseIndex + SEPARATOR
				+ tableIndex;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public long getSetId() {
		return setId;
	}

	/** The recovery point (incremental) id. */
	public long getSubIndex() {
		return subIndex;
	}

	/** The index of the database in the backup's manifest. */
	public long getDatabaseIndex() {
		return databaseIndex;
	}

	/** The index of the table in its database. */
	public long getTableIndex() {
		return tableIndex;
	}
}
