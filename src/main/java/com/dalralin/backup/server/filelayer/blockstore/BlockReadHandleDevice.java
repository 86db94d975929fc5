/*
 * Shows a block store handle as a BlockDevice by cutting a byte range into pieces that each lie
 * within one block, reading that block through the handle and copying the slice needed. Store
 * errors come out as IOException from read and as IllegalStateException from getBlockCount.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.volume.BlockDevice;

import java.io.IOException;

/** The device image of a block store handle, read at any byte position; blocks never written read as zeros. */
public class BlockReadHandleDevice implements BlockDevice {
	private final BlockReadHandle handle;

	public BlockReadHandleDevice(BlockReadHandle handle) {
		this.handle = handle;
	}

	public int getBlockSize() {
		return handle.getBlockSize();
	}

	public long getBlockCount() {
		try {
			return handle.getBlockCount();
		} catch (BlockStoreException e) {
			// getBlockCount throws no checked exception here, so the store error is wrapped
			// unchecked.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void read(long position, byte[] buffer, int offset, int length) throws IOException {
		int blockSize = getBlockSize();
		// A zero block size would divide by zero below.
		if (blockSize <= 0) {
			throw new IOException("The block store has no block size");
		}
		int done = 0;
		while (done < length) {
			long at = position + done;
			// With block size 4096, position 5000 and length 8000, the passes read block 1 from
			// offset 904 (3192 bytes), block 2 whole (4096) and block 3 from 0 (712).
			long blockId = at / blockSize;
			int inBlock = (int) (at % blockSize);
			int n = Math.min(length - done, blockSize - inBlock);
			byte[] data;
			try {
				data = handle.readBlock(blockId);
			} catch (BlockStoreException e) {
				throw new IOException("Cannot read block " + blockId + ": " + e.getMessage(), e);
			}
			for (int i = 0; i < n; i++) {
				int from = inBlock + i;
				// Bytes past the end of a short block, or of a block that is null, read as zero.
				buffer[offset + done + i] = data != null && from < data.length ? data[from] : 0;
			}
			done += n;
		}
	}
}
