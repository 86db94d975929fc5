/*
 * Persistent link between one MySQL instance and the incremental that holds its data, with a flags
 * word; the public constructor chains to the no-argument one, which creates the peer, before
 * filling both references.
 */
package com.dalralin.backup.server.om;

/**
 * The part of an incremental that holds the data of one MySQL instance.
 */
public class BaseMYSQLIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;

	public MYSQLIncrementalPeer peer;
	protected MYSQLInstance mysqlInstance;
	protected Incremental incremental;
	protected int flags;

	protected BaseMYSQLIncremental() {
		this.peer = new MYSQLIncrementalPeer();
	}

	public BaseMYSQLIncremental(MYSQLInstance mysqlInstance, Incremental incremental) {
		this();
		this.mysqlInstance = mysqlInstance;
		this.incremental = incremental;
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return mysqlInstance + " " + incremental;
	}

	public MYSQLInstance getMysqlInstance() {
		return mysqlInstance;
	}

	public Incremental getIncremental() {
		return incremental;
	}

	public void setFlags(int flags) {
		// Replaces the whole flags word and marks the object modified.
		this.flags = flags;
		setModified(true);
	}
}
