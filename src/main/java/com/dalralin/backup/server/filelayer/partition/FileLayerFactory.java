package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.filelayer.freelist.LayerSetCalculator;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out the partition stores (disk safes of one partition) to the workers. A store is shared
 * by every worker that holds it and closed when the last one releases it. Only the backup path
 * (createFileLayer) creates a store, and only one that was never created: its data-file lookup finds none.
 */
public class FileLayerFactory {
	private static Logger log = Logger.getLogger(FileLayerFactory.class.getName());
	/** Pages a data file takes before a new data file is appended. */
	public static final int DEFAULT_CHUNK_PAGES = 16384;

	/**
	 * Created lazily; getInstance is synchronized, so only one is ever made.
	 */
	private static FileLayerFactory instance;

	/**
	 * Key is BlockStoreKey, value is PartitionFileLayer. Guarded by this object's lock: every
	 * method that touches it is synchronized.
	 */
	private final Map layers = new HashMap();

	private FileLayerFactory() {
	}

	public static synchronized FileLayerFactory getInstance() {
		if (instance == null) {
			instance = new FileLayerFactory();
		}
		return instance;
	}

	/** The store of the partition's disk safe, opened (or created, if it never was) when open is set. */
	public PartitionFileLayer createFileLayer(Host host, Set set, Partition partition, boolean open)
			throws FileLayerException, DirtyException {
		return leaseFileLayer(host, set, partition, open, true);
	}

	/** The store of the partition's disk safe, opened when open is set; fails when there is none. */
	public PartitionFileLayer openFileLayer(Host host, Set set, Partition partition, boolean open)
			throws FileLayerException, DirtyException {
		return leaseFileLayer(host, set, partition, open, false);
	}

	private synchronized PartitionFileLayer leaseFileLayer(Host host, Set set, Partition partition, boolean open,
			boolean create) throws FileLayerException, DirtyException {
		BlockStoreKey key = new BlockStoreKey(host, set, partition);
		PartitionFileLayer layer = (PartitionFileLayer) layers.get(key);
		if (layer == null) {
			layer = new PartitionFileLayer(host, set, partition);
			layers.put(key, layer);
		}
		// Counted before opening, so a failed open can be undone by release. When it is the last
		// hold, release drops the store and closes it.
		layer.refCount.incrementAndGet();
		// Opened only once; another holder may already have done it. With open false, the store
		// may come back unopened.
		if (open && !layer.isInitialized()) {
			try {
				openOrCreate(layer, create);
			} catch (FileLayerException e) {
				// Undoes the count taken above. Otherwise the store would stay in the map with a
				// hold nobody releases.
				release(layer);
				throw e;
			} catch (DirtyException e) {
				release(layer);
				throw e;
			}
		}
		return layer;
	}

	private void openOrCreate(PartitionFileLayer layer, boolean create) throws FileLayerException, DirtyException {
		try {
			layer.open();
		} catch (FileLayerException e) {
			// only "not found" from the data-file lookup means the store was never created
			if (!create || !(e.getCause() instanceof OMNotFoundException)) {
				throw e;
			}
			log.info("Creating the partition store " + layer.getIdentity());
			try {
				// Block size comes from the set's encryption type; the geometry is the default.
				layer.create(LayerSetCalculator.getBlockSize(layer.getSet().getEncryptionType()),
						DEFAULT_CHUNK_PAGES, null, LayerSetCalculator.DEFAULT_SLOT_COUNT, false, null);
			} catch (InvalidArgumentException e2) {
				throw new FileLayerException(e2.getMessage(), e2);
			}
		}
	}

	/** Hands a store back; the last release closes it. */
	public synchronized void release(PartitionFileLayer layer) throws FileLayerException {
		// Other holders remain, so the store stays open and mapped.
		if (layer.refCount.decrementAndGet() > 0) {
			return;
		}
		// Removed before closing, so a later lease builds a new store even if close throws.
		layers.remove(layer.getIdentity());
		if (layer.isInitialized()) {
			layer.close();
		}
	}

	/** Closes every store still open (server stop). */
	public synchronized void shutdown() {
		// Copied so the map can be cleared first. A failing close is logged and the other stores
		// still close.
		List open = new ArrayList(layers.values());
		layers.clear();
		for (Iterator i = open.iterator(); i.hasNext();) {
			PartitionFileLayer layer = (PartitionFileLayer) i.next();
			try {
				if (layer.isInitialized()) {
					layer.close();
				}
			} catch (FileLayerException e) {
				log.error("Cannot close the partition store " + layer.getIdentity(), e);
			}
		}
	}
}
