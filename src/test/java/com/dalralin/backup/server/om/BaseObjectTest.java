/*
 * Follows the new and modified flags of a StoragePool through construction, Peer.markObjectSaved
 * and a setter. It also checks that doSave returns an unmodified object unchanged without touching
 * its null connection.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseObjectTest {
	@Test
	public void newObjectIsNewAndModifiedUntilSaved() {
		StoragePool pool = new StoragePool("pool");
		assertTrue(pool.isNew() && pool.isModified());

		Peer.markObjectSaved(pool);
		assertFalse(pool.isNew() || pool.isModified());

		// A change after saving sets modified again but does not make the object new.
		pool.setStoragePoolName("other");
		assertTrue(pool.isModified());
		assertFalse(pool.isNew());
	}

	@Test
	public void savingAnUnmodifiedObjectWritesNothing() throws OMException {
		StoragePool pool = new StoragePool("pool");
		Peer.markObjectSaved(pool);
		// no connection is needed: an unmodified object is neither inserted nor updated
		assertSame(pool, Peer.doSave(pool, null));
		assertFalse(pool.isModified());
	}
}
