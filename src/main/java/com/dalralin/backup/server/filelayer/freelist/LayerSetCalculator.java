package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CryptoKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The geometry of data pages and the placement of blocks. A data file has a block size
 * (pageSize) and a number of full-size block slots per page (slotCount); a page holds
 * slotCount * pageSize bytes of data, cut into blocks of one size class: the block size halved
 * again and again down to MIN_BLOCK_SIZE.
 */
public class LayerSetCalculator {
	/**
	 * Halving stops here, e.g. 4096 gives five classes: 4096, 2048, 1024, 512 and 256.
	 */
	public static final int MIN_BLOCK_SIZE = 256;
	public static final int DEFAULT_BLOCK_SIZE = 4096;
	public static final int DEFAULT_SLOT_COUNT = 16;
	/** Slots per page stay below the link markers 65534 and 65535. */
	public static final int MAX_SLOTS = 65533;

	private LayerSetCalculator() {
	}

	/** Spreads fsBlocks chosen blocks evenly over freeBlocks free blocks; the result is in ascending order. */
	public static int[] selectBlocks(int freeBlocks, int fsBlocks) throws InvalidArgumentException {
		// Zero chosen blocks gives an empty array; choosing more than are free is refused.
		if (freeBlocks < 0 || fsBlocks < 0 || fsBlocks > freeBlocks) {
			throw new InvalidArgumentException("Cannot choose " + fsBlocks + " blocks from " + freeBlocks + " free blocks");
		}
		int[] selected = new int[fsBlocks];
		for (int i = 0; i < fsBlocks; i++) {
			// Multiplied as long so i * freeBlocks cannot overflow. E.g. 4 from 10 gives 0, 2, 5,
			// 7. The step is at least 1, so no index repeats.
			selected[i] = (int) ((long) i * freeBlocks / fsBlocks);
		}
		return selected;
	}

	/** Maps each selected free block to the file-system block placed in it. */
	public static Map mapBlocks(int freeBlocks, int fsBlocks, int[] selected) throws InvalidArgumentException {
		// Each value in the map is the position of its block in selected.
		if (selected == null || selected.length != fsBlocks) {
			throw new InvalidArgumentException("The selection does not hold " + fsBlocks + " blocks");
		}
		Map map = new HashMap();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] < 0 || selected[i] >= freeBlocks) {
				throw new InvalidArgumentException("Block " + selected[i] + " is not one of the " + freeBlocks + " free blocks");
			}
			// put returns the earlier value, so a repeated block shows up here.
			if (map.put(Integer.valueOf(selected[i]), Integer.valueOf(i)) != null) {
				throw new InvalidArgumentException("Block " + selected[i] + " is selected twice");
			}
		}
		return map;
	}

	/** The size classes of a data file, smallest first. */
	public static int[] getSetSizes(int pageSize, int slotCount) throws InvalidArgumentException {
		check(slotCount, pageSize);
		List sizes = new ArrayList();
		// Added at the front, so the result ascends. Halving rounds down, e.g. 5000 gives 312,
		// 625, 1250, 2500, 5000.
		for (int size = pageSize; size >= MIN_BLOCK_SIZE; size /= 2) {
			sizes.add(0, Integer.valueOf(size));
		}
		int[] result = new int[sizes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) sizes.get(i)).intValue();
		}
		return result;
	}

	/** Bytes of block data in one page. */
	public static int computeCapacity(int slotCount, int pageSize) throws InvalidArgumentException {
		check(slotCount, pageSize);
		// E.g. 16 slots of 4096 bytes give 65536 bytes per page.
		return slotCount * pageSize;
	}

	/**
	 * Same as computeCapacity, but takes the arguments in the other order.
	 */
	public static int getFullBlockSize(int pageSize, int slotCount) throws InvalidArgumentException {
		return computeCapacity(slotCount, pageSize);
	}

	/** For each size class, the number of blocks a page of that class holds. */
	public static Map buildPageIndex(int slotCount, int pageSize) throws InvalidArgumentException {
		int capacity = computeCapacity(slotCount, pageSize);
		int[] sizes = getSetSizes(pageSize, slotCount);
		Map index = new HashMap();
		for (int i = 0; i < sizes.length; i++) {
			// E.g. capacity 65536 gives 256 blocks of 256 and 16 of 4096. MAX_SLOTS bites only
			// when capacity / size exceeds 65533.
			index.put(Integer.valueOf(sizes[i]), Integer.valueOf(Math.min(MAX_SLOTS, capacity / sizes[i])));
		}
		return index;
	}

	/** The most blocks a page holds (in the smallest size class). */
	public static int computeEntriesPerPage(int slotCount, int pageSize) throws InvalidArgumentException {
		int capacity = computeCapacity(slotCount, pageSize);
		// Index 0 is the smallest class, which gives the most blocks.
		return Math.min(MAX_SLOTS, capacity / getSetSizes(pageSize, slotCount)[0]);
	}

	/** Bytes a page takes in the file: its header, a link per slot and the data, for the largest slot table. */
	public static int computePageByteSize(int slotCount, int pageSize) throws InvalidArgumentException {
		int entries = computeEntriesPerPage(slotCount, pageSize);
		// The slot table is sized for the smallest class, so a page can change class without
		// moving its data.
		return FreeListFileLayer.computeTableSize(entries) + computeCapacity(slotCount, pageSize);
	}

	/** The size classes of the default block size, for blocks stored with the given compression and encryption. */
	public static int[] getSizeClasses(int compressionType, int encryptionType) throws InvalidArgumentException {
		int blockSize = getBlockSize(encryptionType);
		// Uncompressed blocks are always full size, so they need one class only.
		if (compressionType == 0) {
			return new int[] { blockSize };
		}
		return getSetSizes(blockSize, DEFAULT_SLOT_COUNT);
	}

	/** For each of the given size classes, the number of blocks in a page of the default geometry. */
	public static List getSlotCounts(int compressionType, int encryptionType, int[] sizes) throws InvalidArgumentException {
		// Capacity uses the same block size as the classes, so counts and classes match.
		int capacity = computeCapacity(DEFAULT_SLOT_COUNT, getBlockSize(encryptionType));
		List counts = new ArrayList();
		for (int i = 0; i < sizes.length; i++) {
			// Guards the division below.
			if (sizes[i] <= 0) {
				throw new InvalidArgumentException("Bad size class " + sizes[i]);
			}
			counts.add(Integer.valueOf(Math.min(MAX_SLOTS, capacity / sizes[i])));
		}
		return counts;
	}

	/** The default block size, grown by the cipher's overhead when blocks are encrypted. */
	public static int getBlockSize(int encryptionType) {
		// Every nonzero encryption type gets the same overhead.
		return encryptionType != 0 ? DEFAULT_BLOCK_SIZE + CryptoKeys.getOverhead(1) : DEFAULT_BLOCK_SIZE;
	}

	private static void check(int slotCount, int pageSize) throws InvalidArgumentException {
		// Below MIN_BLOCK_SIZE there would be no size class at all.
		if (slotCount <= 0 || pageSize < MIN_BLOCK_SIZE) {
			throw new InvalidArgumentException("Bad data geometry: " + slotCount + " slots of " + pageSize + " bytes");
		}
	}
}
