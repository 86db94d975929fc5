/*
 * Caches one ChangeMapFile per incremental for a single partition layer and counts how many
 * holders each one has. acquire looks up or creates the entry under a lock on the map, opens it
 * when required, and increments its generation counter. release decrements that counter and saves
 * and closes the file when it reaches zero or when forced. shutdown marks the cache closed, so
 * later acquires fail, then saves and closes every cached entry.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import common.util.concurrent.sync.state.flags.Flag;

import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.UtilException;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FileLayerCache {
	/**
	 * Filled by the static block with decode applied to each encoded entry, in the same order.
	 */
	private static final String[] messages;

	static {
		// Messages are stored XOR-encoded and decoded once at class load.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "" };
		messages = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			messages[index] = decode(encoded[index]);
		}
	}

	private static Logger log = Logger.getLogger(FileLayerCache.class
			.getName());

	private PartitionFileLayer layer;
	/**
	 * Maps incremental IDs to their ChangeMapFile. It also serves as the lock for every change to
	 * entries and to generation counts.
	 */
	private HashMap entries;
	private Flag closed = new Flag(false);

	/**
	 * XORs each character with one of five masks, chosen by its index modulo 5, and interns the
	 * result; an empty input returns an empty string.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 114;
				break;
			case 1:
				mask = 67;
				break;
			case 2:
				mask = 59;
				break;
			case 3:
				mask = 51;
				break;
			default:
				mask = 40;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * In debug mode, stack frame 2 (normally the direct caller of this constructor) must be
	 * PartitionFileLayer, or an IllegalAccessError is thrown.
	 */
	public FileLayerCache(PartitionFileLayer layer) {
		if (RuntimeEnvironment.isDebugMode()) {
			StackTraceElement[] elements = Thread.currentThread()
					.getStackTrace();
			if (!elements[2].getClassName().equals(
					PartitionFileLayer.class.getName())) {
				throw new IllegalAccessError(messages[0]
						+ elements[2].getClassName());
			}
		}
		this.layer = layer;
		this.entries = new HashMap();
	}

	/**
	 * Builds a change map from the given buffer under the entries lock, so no acquire or release
	 * for the same incremental can run in between.
	 */
	public ChangeMapFile write(Incremental incremental, long blockCount,
			byte[] buffer, int bufferLength, QuotaTracker tracker)
			throws FileLayerException, DirtyException, UtilException {

		ChangeMapFile result = null;
		synchronized (entries) {
			// Passing false skips the finished check and the open, since initializeFromBytes loads
			// the data itself.
			result = acquire(incremental, false);
			boolean success = false;
			try {
				result.initializeFromBytes(
						PartitionFileLayer.getIncrementalFile(incremental,
								incremental.getHost()),
						incremental.getSet().getSetID(), blockCount, buffer,
						bufferLength, tracker);
				success = true;
			} finally {
				// If initialization throws, the file is saved and closed before the exception
				// propagates; a failure while closing is only logged.
				if (!success) {
					try {
						result.saveAndClose();
					} catch (FileLayerException e) {
						log.error(messages[1]
								+ layer.getIdentity() + messages[2]
								+ incremental.getIncrementalID()
								+ "", e);
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.warn(messages[3]
					+ layer.getIdentity() + messages[2]
					+ incremental.getIncrementalID()
					+ "");
		}
		return result;
	}

	public ChangeMapFile acquire(Incremental incremental)
			throws FileLayerException, DirtyException {
		return acquire(incremental, true);
	}

	private ChangeMapFile acquire(Incremental incremental, boolean mandatory)
			throws FileLayerException, DirtyException {

		// Checked before taking the lock, so a shutdown that has started stops new acquires.
		if (closed.isSet()) {
			throw new FileLayerException(messages[7]
					+ layer.getIdentity() + messages[5]);
		}

		ChangeMapFile result = null;
		// Rejects an incremental whose host, set and partition key does not match this layer's
		// identity.
		checkKey(createKey(incremental));
		synchronized (entries) {
			result = (ChangeMapFile) entries.get(incremental.getIncrementalID());
			if (result == null) {
				result = new ChangeMapFile(layer.getIdentity(),
						incremental.getIncrementalID());
			}

			// Only the public acquire requires a loaded file, and only a finished incremental may
			// be opened from disk.
			if ((mandatory) && (!result.isLoaded())) {
				if (!incremental.isIncrementalFinished()) {
					throw new FileLayerException(messages[8]
							+ layer.getIdentity() + messages[2]
							+ incremental.getIncrementalID() + "");
				}
				boolean success = false;
				try {
					result.open(PartitionFileLayer
							.getIncrementalFile(incremental,
									incremental.getHost()));
					success = true;
				} finally {
					if (!success) {
						try {
							result.saveAndClose();
						} catch (FileLayerException e) {
							log.error(messages[1]
									+ layer.getIdentity() + messages[2]
									+ incremental.getIncrementalID()
									+ "", e);
						}
					}
				}

			}

			entries.put(incremental.getIncrementalID(), result);
			// Each acquire adds one holder; every acquire needs a matching release so the count
			// can return to zero.
			result.generation.incrementAndGet();
			
			if (log.isDebugEnabled()) {
				log.warn(messages[6]
						+ layer.getIdentity() + messages[2]
						+ incremental.getIncrementalID()
						+ "");
			}
		}
		return result;
	}

	public void release(ChangeMapFile bitmap) throws FileLayerException {
		release(bitmap, false);
	}

	public void release(ChangeMapFile bitmap, boolean force)
			throws FileLayerException {
		checkKey(bitmap.getOwner());

		synchronized (entries) {
			bitmap.generation.decrementAndGet();

			// For example, two acquires set the count to 2, the first release leaves 1, and the
			// second removes and closes the file.
			if ((force) || (bitmap.generation.get() == 0)) {
				entries.remove(new Long(bitmap.getLayerOffset()));
				bitmap.saveAndClose();
			}
			
			if (log.isDebugEnabled()) {
				log.warn(messages[13]
						+ layer.getIdentity() + messages[2]
						+ bitmap.getLayerOffset()
						+ "");
			}
		}
	}

	public void checkKey(BlockStoreKey key)
			throws FileLayerException {
		// Compares by equals, so a null key throws here instead of passing.
		if (!layer.getIdentity().equals(key)) {
			throw new FileLayerException(messages[10]
					+ layer.getIdentity()
					+ messages[9] + key);
		}
	}
	
	/**
	 * Throws when the incremental is null or its device is not a partition, which makes the cast
	 * below sound.
	 */
	public static BlockStoreKey createKey(Incremental incremental)
			throws FileLayerException {
		if (incremental == null) {
			throw new FileLayerException(messages[11]);
		}
		if (!incremental.getDevice().isPartition()) {
			throw new FileLayerException(messages[12]);
		}
		return new BlockStoreKey(incremental.getHost(),
				incremental.getSet(), (Partition) incremental.getDevice());
	}
	/**
	 * Uses the same caller check as the constructor.
	 */
	public void shutdown() {
		boolean DEBUG = BlockFilter.stopAfterFirst;
		if (RuntimeEnvironment.isDebugMode()) {
			StackTraceElement[] elements = Thread.currentThread()
					.getStackTrace();
			if (!elements[2].getClassName().equals(
					PartitionFileLayer.class.getName())) {
				throw new IllegalAccessError(messages[0]
						+ elements[2].getClassName());
			}
		}

		closed.set(true);

		synchronized (entries) {
			Iterator itr = entries.values().iterator();
			while (itr.hasNext()) {
				ChangeMapFile entry = (ChangeMapFile) itr.next();
				try {
					entry.saveAndClose();
				} catch (Throwable e) {
					log.error(
							messages[4]
									+ layer.getIdentity() + messages[2]
									+ entry.getLayerOffset()
									+ "", e);
				}
				// When BlockFilter.stopAfterFirst is set, only the first entry is closed.
				if (DEBUG) {
					break;
				}
			}
		} // synchronized
	}
}
