/*
 * A storage pool whose equality and hash code depend only on its ID, so an ID-only pool, as
 * StorageDiskPeer builds for a missing row, equals the loaded one.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

/**
 * A storage pool.
 */
public class StoragePool extends BaseStoragePool {
	private static final long serialVersionUID = 1L;

	public StoragePool(UUID storagePoolID) {
		super(storagePoolID);
	}

	public StoragePool(String storagePoolName) {
		// Creating a pool by name generates a new ID for it.
		super(new UUIDGenerator().generate());
		this.storagePoolName = storagePoolName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StoragePool)) {
			return false;
		}
		UUID other = ((StoragePool) o).getStoragePoolID();
		return storagePoolID == null ? other == null : storagePoolID.equals(other);
	}

	@Override
	public int hashCode() {
		return storagePoolID == null ? 0 : storagePoolID.hashCode();
	}
}
