/*
 * Keeps one process-wide instance that caches open block stores by BlockStoreKey, together with a
 * count of holders per key. openStore reuses a cached store or opens the existing file, and
 * createStore deletes any old file and creates a new one. Both add a holder, and release removes
 * one, closing the store when the count reaches zero. Every public method synchronizes on the
 * instance, so the two maps and the counts change together. One BlockStoreContext is given to
 * every store, so they all share the same per-key locks.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Opens and creates the block stores of device images (one per set and device), shared until the last holder releases them. */
public class BlockStoreManager {
	/**
	 * Created lazily by getInstance.
	 */
	private static BlockStoreManager instance;

	private final BlockStoreContext context = new BlockStoreContext();
	private final Map stores = new HashMap();
	/**
	 * Opens minus releases per key; a key is absent once its store is closed.
	 */
	private final Map holders = new HashMap();

	private BlockStoreManager() {
	}

	public static synchronized BlockStoreManager getInstance() {
		if (instance == null) {
			instance = new BlockStoreManager();
		}
		return instance;
	}

	public synchronized BlockStore openStore(Host host, Set set, StorageDisk disk, BlockStoreKey key)
			throws BlockStoreException, FileLayerException {
		BlockStore store = (BlockStore) stores.get(key);
		if (store == null) {
			File file = storeFile(host, set, disk, key);
			// Opening never creates a file; a missing one is an error.
			if (!file.isFile()) {
				throw new BlockStoreException("There is no block store " + file.getAbsolutePath());
			}
			store = SqliteFileBlockStore.open(file, context);
			stores.put(key, store);
		}
		// Each call adds a holder, even when the store is reused, so each call needs its own
		// release.
		hold(key, 1);
		return store;
	}

	public synchronized BlockStore createStore(Host host, Set set, StorageDisk disk, BlockStoreKey key,
			int minimumBlockRecordCount, SqliteJDBCBlockStore.VacuumMode vacuumMode, EncryptionType encryptionType,
			int blockSize) throws BlockStoreException, FileLayerException {
		// A store that is open is not replaced, so its holders never have the file deleted beneath
		// them.
		if (stores.containsKey(key)) {
			throw new BlockStoreException("The block store " + key + " is open");
		}
		File file = storeFile(host, set, disk, key);
		// An old file is deleted first, so the new store starts from an empty database; if the
		// delete fails, nothing is created.
		if (file.exists() && !file.delete()) {
			throw new BlockStoreException("Cannot replace the block store " + file.getAbsolutePath());
		}
		BlockStore store = SqliteFileBlockStore.create(file, minimumBlockRecordCount, vacuumMode, set.getSetID(),
				key.getDevicePath(), blockSize, encryptionType, context);
		stores.put(key, store);
		hold(key, 1);
		return store;
	}

	/** Hands a store back; the last holder's release closes it. */
	public synchronized void release(BlockStoreKey key, BlockStore store) throws BlockStoreException {
		// Two opens give a count of 2: the first release brings it to 1 and returns, and the
		// second brings it to 0 and closes the store.
		if (hold(key, -1) > 0) {
			return;
		}
		// The entries go before close, so a later openStore reopens the file even if this close
		// throws.
		stores.remove(key);
		holders.remove(key);
		store.close();
	}

	private int hold(BlockStoreKey key, int change) {
		Integer held = (Integer) holders.get(key);
		// A key with no entry counts as 0.
		int count = (held == null ? 0 : held.intValue()) + change;
		holders.put(key, Integer.valueOf(count));
		return count;
	}

	/** The store's file in the set's directory, named after the device. */
	private static File storeFile(Host host, Set set, StorageDisk disk, BlockStoreKey key) throws FileLayerException {
		// Every character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, so "/dev/sda1" gives "blocks-_dev_sda1.db"; a null path gives
		// "blocks-device.db".
		String device = key.getDevicePath() == null ? "device" : key.getDevicePath().replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(PartitionFileLayer.getSetDir(host, set, disk, true), "blocks-" + device + ".db");
	}
}
