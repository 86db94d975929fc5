package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of every persistent object: tracks whether it is new (not yet inserted) and whether it was
 * modified since it was loaded or saved, and saves or reloads itself through its {@link Peer}.
 */
public abstract class BaseObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both start true: a freshly built object has not been stored yet.
	 */
	private boolean isNew = true;
	private boolean modified = true;

	protected abstract Peer getPeer();

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/** Inserts or updates this object through the peer client of this server. */
	public synchronized void save() throws OMException {
		PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		// The flags are cleared only after doSave returns. If it throws, they keep their values
		// and a later save tries again.
		setNew(false);
		setModified(false);
	}

	/** Reloads this object's row by its primary key. */
	public void refresh() throws OMException, OMNotFoundException {
		Peer peer = getPeer();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			// The row is selected by the primary key that psSetPK binds from this object.
			ps = Peer.prepareSelectStatement(connection, peer.getSELECT_PK_STATEMENT());
			peer.psSetPK(this, ps);
			Peer._doSelect(this, ps);
		} catch (SQLException e) {
			throw new OMException("Cannot reload " + getClass().getName(), e);
		} finally {
			// The statement is closed before its connection, and each only if it was opened.
			if (ps != null) {
				Peer.closePreparedStmt(ps);
			}
			if (connection != null) {
				Peer.closeConnection(connection);
			}
		}
	}
}
