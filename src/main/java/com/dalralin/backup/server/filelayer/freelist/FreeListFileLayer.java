/*
 * Manages one page of a paged file as a fixed array of equal-size blocks, each with an 8-byte link
 * entry, and hands out slots first from a never-used range and then from a singly linked free
 * list. A page begins with a 22-byte header holding the magic value, dirty byte, page index, block
 * size and count, an available count and the two list heads; the link table follows, then the
 * blocks. open or reset must run before any block call, because they bind the page, read or write
 * the header and size the buffers. writeBlock allocates a slot and stores data, while readBlock
 * and freeBlock go through the slot's link; save writes the counters and, when held in memory, the
 * link table back to the file. The static PagedFileLayer.singlePass flag makes many methods also
 * take a second path that goes straight to the file.
 */
package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DataPage;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitmap.BlockFilter;
import com.dalralin.backup.server.filelayer.index.RecordPointer;
import com.dalralin.backup.server.filelayer.io.RandomAccessStream;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Every public method except the static helpers, the validity checks, resetCounters and close is
 * synchronized on the instance, because they share one set of scratch buffers and one scratch
 * Link.
 */
public class FreeListFileLayer extends AbstractFileLayer {
    private static Logger log;

    public static final int HEADER_SIZE = 18;
    /**
     * Blocks smaller than this go through the buffered dataIo stream, and this is also the
     * smallest buffer that stream gets.
     */
    public static final int SMALL_BLOCK_LIMIT = 4096;
    /**
     * Buffer size of tableIo, the stream that reads and writes single links on disk.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Compared with the first four header bytes in readHeader and written there by writeHeader.
     */
    private static final long MAGIC_NUMBER = 4041733108L;
    /**
     * Header byte offsets from baseOffset: dirty state at 4, a second byte at 5, page index at 6,
     * block size at 10, block count at 14, the three counters at 16, 18 and 20, and the link table
     * from 22 on.
     */
    private static final int OFFSET_FLAG = 4;
    private static final int OFFSET_DIRTY = 5;
    private static final int OFFSET_PAGE_INDEX = 6;
    private static final int OFFSET_BLOCK_SIZE = 10;
    private static final int OFFSET_BLOCK_COUNT = 14;
    private static final int OFFSET_ALLOCATED = 16;
    private static final int OFFSET_PENDING_HEAD = 18;
    private static final int OFFSET_FREE_HEAD = 20;
    private static final int OFFSET_TABLE = 22;

    /**
     * Bytes per block, read from header offset 10 or set by reset; configure sets it to -1 until
     * one of those runs.
     */
    private int blockSize;
    private int blockCount;
    /**
     * Size of the link table, 8 bytes per slot times blockCount, as computed by allocateBuffers.
     */
    private int tableBytes;
    private int headerSize;
    private int fileVersion;
    /**
     * Both this and firstBlockOffset come to 22 plus tableBytes, but only firstBlockOffset is used
     * to place blocks.
     */
    private int dataOffset;
    private int firstBlockOffset;
    /**
     * One Link reused by every block operation. writeBlock marks and rewrites whatever link
     * allocateBlock left in it: the popped slot's link when the slot came from the free list,
     * otherwise what the previous call left there.
     */
    private Link scratchBlock;
    /**
     * Kept from the last readHeader so that isMagicValid and isSizeValid can answer without
     * reading the file again.
     */
    private long storedMagic;
    private long storedPageIndex;
    /**
     * When true, the link table is held in tableData and written out by save; configure sets it
     * false, and then links are read and written one at a time through tableIo.
     */
    private boolean hasBlockTable;
    private byte[] tableData;
    private ByteBuffer tableBuffer;
    /**
     * Buffer for one 8-byte link on disk, wrapped by linkBuffer.
     */
    private byte[] linkBytes;
    private ByteBuffer linkBuffer;
    /**
     * Holds one block's bytes; blockDataBuffer wraps it for every block read and write.
     */
    private byte[] blockData;
    private ByteBuffer blockDataBuffer;
    private int flags;
    private PagedFileLayer parentFile;
    private byte[] headerData;
    private ByteBuffer headerBuffer;
    /**
     * tableIo serves single links and large-block reads; dataIo, created only for small blocks,
     * serves their block data.
     */
    private RandomAccessStream tableIo;
    private RandomAccessStream dataIo;
    /**
     * Set to blockCount by reset, lowered by one in each allocateBlock and raised by one in each
     * freeBlock, so it counts the slots still available; isFull and isEmpty compare it with
     * blockCount and zero.
     */
    private int allocatedCount;
    /**
     * First slot of the range pendingHead to blockCount-1 that has never been handed out, or
     * Link.END once that range is used up; slots in this range are not on the free list.
     */
    private int pendingHead;
    /**
     * Head of the free list, which is chained through each free slot's link.next; Link.END when
     * the list is empty.
     */
    private int freeHead;
    /**
     * Filled by the static initializer; the numeric indices used in exception and log texts refer
     * to this array.
     */
    private static final String[] messages;

    public FreeListFileLayer() throws FileLayerException {
        super();
    }

    @Override
    public synchronized void open(FileLayer layer, DataPage dataPage) throws FileLayerException, DirtyException {
        // The cast requires the parent to be a PagedFileLayer, or ClassCastException is thrown. It
        // is assigned before the open check because save and setDeferred, reached just below, use
        // it.
        this.parentFile = (PagedFileLayer) layer;
        if (this.isOpen()) {
            // Reopening the page that is already open does nothing; switching to another page
            // saves the old page's pending changes first.
            if (this.page.equals(dataPage)) {
                return;
            }

            if (this.isDirty()) {
                this.save();
            }
        }

        // The page must belong to the parent's data file, or a FileLayerException is thrown before
        // any field changes.
        this.verifyInt(this.parentFile.getDataFileId(), dataPage.getFileNumber());
        this.page = dataPage;
        this.file = this.parentFile.getFile();
        // baseOffset is the page's start in the file, and every header, link and block position is
        // added to it.
        this.baseOffset = this.parentFile.getPageOffset(dataPage.getIndex());
        this.tableIo = new RandomAccessStream(this.file, BUFFER_SIZE);
        // The order matters: readHeader fills blockSize and blockCount, which allocateBuffers
        // needs to size the arrays. flushTable must come after allocateBuffers, because
        // allocateBuffers zero-fills tableData before the table is read into it.
        this.readHeader();
        this.allocateBuffers();
        if (this.hasBlockTable) {
            this.flushTable();
        }

        this.setReady(true);
    }

    /**
     * Formats the given page as an empty array of count blocks of size bytes, starting at offset
     * in the layer's file, and replaces whatever page this instance had open.
     */
    public synchronized void reset(DataPage dataPage, PagedFileLayer layer, long offset, int size, int count) throws FileLayerException {
        // The flag is read once, so the counter step at the end follows the flag's value on entry.
        boolean singlePass = PagedFileLayer.singlePass;
        // Changes to the page open before are saved before its fields are overwritten.
        if (this.isModified()) {
            this.save();
        }

        this.verifyInt(layer.getDataFileId(), dataPage.getFileNumber());
        // Buffers left from the previous page are cleared; allocateBuffers below makes new ones if
        // the size or count changed.
        if (this.blockData != null) {
            Arrays.fill(this.blockData, (byte) 0);
        }

        if (this.linkBytes != null) {
            Arrays.fill(this.linkBytes, (byte) 0);
        }

        if (this.tableData != null) {
            Arrays.fill(this.tableData, (byte) 0);
        }

        this.scratchBlock.reset();
        this.parentFile = layer;
        this.page = dataPage;
        this.file = layer.getFile();
        this.baseOffset = offset;
        this.blockSize = size;
        this.blockCount = count;
        this.capacity = this.page.getCapacity();
        // Marks the instance modified, so the next save writes the counters and the table; this
        // also sets the parent's syncOnSave.
        this.setDeferred(true);
        // Every slot starts available and in the pending range, and the free list starts empty.
        // For example, count 100 gives allocatedCount 100, pendingHead 0 and freeHead END.
        this.allocatedCount = this.blockCount;
        this.pendingHead = 0;
        this.freeHead = Link.END;
        this.tableIo = new RandomAccessStream(this.file, BUFFER_SIZE);
        // writeHeader needs the page, geometry and counters set above. The link table itself
        // reaches disk only through save, and only when hasBlockTable is set.
        this.writeHeader();
        this.allocateBuffers();
        this.setReady(true);
        if (singlePass) {
            ScreenCounters.count++;
        }
    }

    public synchronized boolean isFull() {
        // True when the available count equals blockCount, that is when no block is allocated;
        // resize requires this state and freeBlock rejects it.
        return this.allocatedCount == this.blockCount;
    }

    public synchronized boolean isEmpty() {
        // True when no slot is available; writeBlock rejects this state.
        return this.allocatedCount == 0;
    }

    public synchronized void resize(int size, int count) throws FileLayerException {
        this.ensureOpen();
        // Resizing is allowed only while no block is in use. It reformats the same page at the
        // same offset with the new geometry, which discards all links.
        if (!this.isFull()) {
            throw new FileLayerException(messages[0]);
        } else {
            this.reset(this.page, this.parentFile, this.baseOffset, size, count);
        }
    }

    /**
     * Copies length bytes of the block at record.slot into buffer at offset and returns length.
     * The record must name this page's file and index, and the slot must be below blockCount;
     * negative slots are not checked here. The slot's link must be marked in use, and when
     * checkFilter is set, filter must accept the link's pointer. length must not exceed blockSize,
     * or arraycopy throws IndexOutOfBoundsException.
     */
    public synchronized int readBlock(RecordPointer record, BlockFilter filter, boolean checkFilter, byte[] buffer, int offset, int length) throws FileLayerException {
        this.ensureOpen();
        this.checkRef(record);
        int slot = record.slot;
        this.checkBlockIndex(slot);
        this.readLink(record, this.scratchBlock);
        if (this.scratchBlock.next != Link.IN_USE) {
            throw new FileLayerException(messages[41]);
        } else if (checkFilter && !filter.accepts(this.scratchBlock.pointer)) {
            throw new FileLayerException(messages[2] + record.toString() + messages[7] + filter.toString() + messages[5] + this.scratchBlock.pointer.toString() + messages[10]);
        } else {
            long position = this.getBlockOffset(slot);
            // Blocks under SMALL_BLOCK_LIMIT are read through the buffered dataIo stream. With
            // singlePass clear the copy and return happen here; with it set, the block is read a
            // second time directly below.
            if (this.usesSmallBlocks()) {
                this.dataIo.read(this.blockDataBuffer, position);
                if (!PagedFileLayer.singlePass) {
                    System.arraycopy(this.blockData, 0, buffer, offset, length);
                    return length;
                }
            }

            // A large block is read whole, blockSize bytes, by readBuffer, and an IOException is
            // wrapped in a FileLayerException.
            try {
                this.readBuffer(this.blockDataBuffer, position);
            } catch (IOException e) {
                throw new FileLayerException(messages[42], e);
            }

            System.arraycopy(this.blockData, 0, buffer, offset, length);
            return length;
        }
    }

    /**
     * Fills link with the stored entry for record.slot, checking only the page index and not the
     * file number or slot range. The entry comes from tableData when the table is in memory.
     * Without a table, or with singlePass set, the 8 bytes are read from disk into linkBytes and
     * decoded, which replaces any in-memory result.
     */
    public synchronized void readLink(RecordPointer record, Link link) throws FileLayerException {
        this.ensureOpen();
        this.verifyLong(this.page.getIndex(), record.offset);
        if (this.hasBlockTable) {
            link.readFrom(this.tableData, (int) this.getLinkOffset(record.slot));
            if (!PagedFileLayer.singlePass) {
                return;
            }
        }

        this.tableIo.read(this.linkBuffer, this.getLinkOffset(record.slot));
        link.readFrom(this.linkBytes, 0);
    }

    /**
     * Stores link for record.slot in tableData when the table is held, so it reaches disk only at
     * save. Without a table, or with singlePass set, the 8 bytes also go straight to disk through
     * tableIo. This method does not call ensureOpen or check the record.
     */
    public synchronized void writeLink(RecordPointer record, Link link) throws FileLayerException {
        if (this.hasBlockTable) {
            link.writeTo(this.tableData, (int) this.getLinkOffset(record.slot));
            if (!PagedFileLayer.singlePass) {
                return;
            }
        }

        link.writeTo(this.linkBytes, 0);

        try {
            this.tableIo.write(this.linkBuffer, this.getLinkOffset(record.slot));
        } catch (IOException e) {
            throw new FileLayerException(messages[11], e);
        }
    }

    /**
     * Works like readLink but takes a raw slot with no record check and decodes the disk bytes
     * with loadFrom instead of readFrom; the free-list walk and allocation use it.
     */
    private synchronized void readLinkAt(int slot, Link link) throws FileLayerException {
        if (this.hasBlockTable) {
            link.readFrom(this.tableData, (int) this.getLinkOffset(slot));
            if (!PagedFileLayer.singlePass) {
                return;
            }
        }

        this.tableIo.read(this.linkBuffer, this.getLinkOffset(slot));
        link.loadFrom(this.linkBytes, 0);
    }

    /**
     * Allocates a slot and stores it in record.slot, marks its link in use and tags filter with
     * the link's pointer, then writes the data into the block. Data longer than blockSize, and a
     * page with no available slot, are rejected. Only length bytes are copied before the whole
     * block is written, so the bytes after length keep whatever blockData last held.
     */
    public synchronized void writeBlock(RecordPointer record, BlockFilter filter, byte[] buffer, int offset, int length) throws FileLayerException {
        this.ensureOpen();
        this.verifyLong(this.page.getIndex(), record.offset);
        this.checkDataSize(length);
        this.checkNotEmpty();
        this.setDeferred(true);
        int slot = this.allocateBlock();
        // The caller learns which slot was used through the record it passed in.
        record.slot = slot;
        if (log.isDebugEnabled()) {
            log.debug(messages[24] + slot + messages[10]);
        }

        // The IN_USE mark written here is what readBlock and freeBlock later require before they
        // touch the slot.
        filter.markUsed(this.scratchBlock.pointer);
        this.scratchBlock.next = Link.IN_USE;
        this.writeLink(record, this.scratchBlock);
        long position = this.getBlockOffset(slot);
        if (log.isDebugEnabled()) {
            log.debug(messages[21] + length + messages[22] + position + messages[20] + offset + messages[19] + buffer.length + messages[25] + this.blockData.length + messages[10]);
        }

        // The data is copied into the shared block buffer, and then blockSize bytes are written
        // from it.
        System.arraycopy(buffer, offset, this.blockData, 0, length);

        try {
            // Small blocks go through the buffered stream and return here when singlePass is
            // clear; with it set, the block is also written directly below.
            if (this.usesSmallBlocks()) {
                this.dataIo.write(this.blockDataBuffer, position);
                if (!PagedFileLayer.singlePass) {
                    return;
                }
            }

            this.writeBuffer(this.blockDataBuffer, position);
        } catch (IOException e) {
            throw new FileLayerException(messages[23], e);
        }
    }

    /**
     * Returns record.slot to the free list by pushing it at the head: its link.next becomes the
     * old freeHead, its pointer is reset and the available count rises. length is only checked
     * against blockSize, and the block's bytes stay on disk. This fails if every slot is already
     * available, if a non-null filter rejects the link's pointer, or, unless ignoreDirty is set,
     * if the link is not marked in use, which catches a second free of the same slot.
     */
    public synchronized void freeBlock(RecordPointer record, BlockFilter filter, int length) throws FileLayerException {
        this.ensureOpen();
        this.verifyLong(this.page.getIndex(), record.offset);
        this.checkDataSize(length);
        this.checkNotFull();
        this.setDeferred(true);
        int slot = record.slot;
        this.readLink(record, this.scratchBlock);
        if (filter != null && !filter.accepts(this.scratchBlock.pointer)) {
            throw new FileLayerException(messages[2] + record.toString() + messages[7] + filter.toString() + messages[5] + this.scratchBlock.pointer.toString() + messages[10]);
        } else if (!this.ignoreDirty && this.scratchBlock.next != Link.IN_USE) {
            if (log.isDebugEnabled()) {
                log.debug(messages[9] + this.scratchBlock);
            }

            throw new FileLayerException(messages[3] + slot + messages[8]);
        } else {
            // For example, with freeHead 7, freeing slot 3 sets link 3's next to 7 and freeHead to
            // 3, so slot 3 is the first one popped once the pending range is used up.
            this.scratchBlock.next = this.freeHead;
            this.freeHead = slot;
            this.scratchBlock.pointer.reset();
            this.writeLink(record, this.scratchBlock);
            if (log.isDebugEnabled()) {
                log.debug(messages[4] + slot + messages[1] + this.page.getIndex() + messages[6] + this.scratchBlock.next + messages[10]);
            }

            ++this.allocatedCount;
        }
    }

    public synchronized int getAllocatedCount() {
        return this.allocatedCount;
    }

    public synchronized int getBlockSize() {
        return this.blockSize;
    }

    public synchronized int getBlockCount() {
        return this.blockCount;
    }

    /**
     * Sets one bit in bitmap for each available slot and clears the bits for the rest, growing the
     * bitmap to blockCount first if it is smaller. The pending range is set in one step; then the
     * free list is walked from freeHead, reading one link per slot, until END.
     */
    public synchronized void collectFreeBlocks(OffsetBitmap bitmap) throws FileLayerException {
        boolean singlePass = PagedFileLayer.singlePass;
        this.ensureOpen();
        if (log.isDebugEnabled()) {
            log.debug(messages[26] + this.page.getIndex() + messages[10]);
        }

        if (bitmap.capacity() < this.blockCount) {
            bitmap.grow(this.blockCount);
        }

        bitmap.clear();
        bitmap.clearRange(0, this.blockCount - 1);
        // For example, blockCount 10, pendingHead 6 and the list 2, 4, END give bits 2, 4, 6, 7, 8
        // and 9.
        if (this.pendingHead != Link.END) {
            bitmap.setRange(this.pendingHead, this.blockCount - 1);
        }

        int next = this.freeHead;
        do {
            if (next == Link.END) {
                return;
            }

            bitmap.set(next);
            int current = next;
            this.scratchBlock.reset();
            if (log.isDebugEnabled()) {
                log.debug(messages[27] + current + messages[10]);
            }

            this.readLinkAt(current, this.scratchBlock);
            next = this.scratchBlock.next;
        } while (!singlePass);
    }

    @Override
    public synchronized String toString() {
        boolean singlePass = PagedFileLayer.singlePass;
        String result;
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(messages[29]).append(this.fileVersion).append("\n");
        buffer.append(messages[28]).append(this.blockSize).append("\n");
        buffer.append(messages[32]).append(this.blockCount).append("\n");
        buffer.append(messages[31]).append(this.firstBlockOffset).append("\n");
        buffer.append(messages[30]).append(this.allocatedCount).append("\n");
        buffer.append(messages[34]).append(this.pendingHead).append("\n");
        buffer.append(messages[33]).append(this.freeHead).append("\n");
        result = buffer.toString();
        if (ScreenCounters.count != 0) {
            PagedFileLayer.singlePass = !singlePass;
        }

        return result;
    }

    public synchronized int getFileVersion() {
        return this.fileVersion;
    }

    public synchronized int getPendingHead() {
        return this.pendingHead;
    }

    /**
     * Returns the page's file number, or -1 when no page is bound.
     */
    public synchronized int getSize() {
        return this.page != null ? this.page.getFileNumber() : -1;
    }

    /**
     * Length of the header in bytes; the link table starts at this offset, the same value as
     * OFFSET_TABLE.
     */
    public static int getHeaderSize() {
        return 22;
    }

    /**
     * For example, count 100 gives 22 + 800 = 822, the offset of block 0 from the start of the
     * page.
     */
    public static int computeTableSize(int count) {
        return getHeaderSize() + getEntryBytes(count);
    }

    /**
     * Each slot's link takes 8 bytes.
     */
    public static int getEntryBytes(int count) {
        return count * 8;
    }

    @Override
    protected synchronized void updateDirtyField() throws FileLayerException {
        try {
            ByteFormat.writeByte(this.dirtyBytes, 0, this.dirtyValue());
            this.file.write(this.dirtyBuffer, this.baseOffset + 4);
        } catch (IOException e) {
            throw new FileLayerException(messages[13]);
        } catch (UtilException e) {
            throw new FileLayerException(messages[12]);
        }
    }

    @Override
    protected synchronized int readDirtyField() throws FileLayerException {
        try {
            this.file.read(this.dirtyBuffer, this.baseOffset + 4);
            return ByteFormat.readCount(this.dirtyBytes, 0);
        } catch (IOException e) {
            throw new FileLayerException(messages[13]);
        } catch (UtilException e) {
            throw new FileLayerException(messages[12]);
        }
    }

    @Override
    public synchronized void save() throws FileLayerException {
        if (this.isModified()) {
            try {
                ByteFormat.writeCount(this.intBytes, 0, this.allocatedCount);
                this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_ALLOCATED);
                ByteFormat.writeCount(this.intBytes, 0, this.pendingHead);
                this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_PENDING_HEAD);
                ByteFormat.writeCount(this.intBytes, 0, this.freeHead);
                this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_FREE_HEAD);
                if (this.hasBlockTable) {
                    this.writeBuffer(this.tableBuffer, this.baseOffset + OFFSET_TABLE);
                }

                // The sync comes after all the writes, so it covers both the header and the table.
                if (this.syncOnSave) {
                    this.file.sync();
                }

                this.setDeferred(false);
            } catch (UtilException e) {
                throw new FileLayerException(messages[40], e);
            } catch (IOException e) {
                throw new FileLayerException(messages[40], e);
            }
        }

    }

    private void verifyInt(int expected, int actual) throws FileLayerException {
        if (actual != expected) {
            throw new FileLayerException(messages[18] + actual + messages[17] + expected);
        }
    }

    private void verifyLong(long expected, long actual) throws FileLayerException {
        if (actual != expected) {
            throw new FileLayerException(messages[39] + actual + messages[17] + expected);
        }
    }

    /**
     * Only the upper bound is checked. For example, blockCount 100 accepts slots 0 to 99 and
     * rejects 100.
     */
    private void checkBlockIndex(int slot) throws FileLayerException {
        if (slot >= this.blockCount) {
            throw new FileLayerException(messages[3] + (new Integer(slot)).toString() + messages[36] + (this.blockCount - 1) + messages[10]);
        }
    }

    /**
     * The record must match both the page's file number and its index.
     */
    private void checkRef(RecordPointer record) throws FileLayerException {
        this.verifyInt(this.page.getFileNumber(), record.fileNumber);
        this.verifyLong(this.page.getIndex(), record.offset);
    }

    /**
     * A length equal to blockSize is allowed.
     */
    private void checkDataSize(int length) throws FileLayerException {
        if (length > this.blockSize) {
            throw new FileLayerException(messages[43] + length + messages[44] + this.blockSize);
        }
    }

    private void checkNotEmpty() throws FileLayerException {
        if (this.isEmpty()) {
            throw new FileLayerException(messages[35]);
        }
    }

    private void checkNotFull() throws FileLayerException {
        if (this.isFull()) {
            throw new FileLayerException(messages[37] + this.page.getIndex() + messages[38]);
        }
    }

    /**
     * Loads the link table from the file at page offset 22 into tableData; the data moves from the
     * file into memory.
     */
    private void flushTable() throws FileLayerException {
        try {
            this.readBuffer(this.tableBuffer, this.baseOffset + OFFSET_TABLE);
        } catch (IOException e) {
            throw new FileLayerException(messages[14], e);
        }
    }

    // 65535 ends a list; a link whose next is 65534 belongs to a block in use.
    private int allocateBlock() throws FileLayerException {
        // Picks the slot for writeBlock and lowers the available count. Pending slots are used
        // first, in ascending order, so a fresh page fills slots 0, 1, 2 and so on; the free list
        // is popped only after the pending range is gone. With singlePass set, the pending branch
        // does not return, and execution goes on to the free-list step.
        boolean singlePass = PagedFileLayer.singlePass;
        int slot;
        if (this.pendingHead != Link.END) {
            slot = this.pendingHead;
            // Taking the last slot ends the pending range. For example, blockCount 4 and
            // pendingHead 3 return slot 3 and set pendingHead to END.
            if (this.pendingHead + 1 == this.blockCount) {
                this.pendingHead = Link.END;
                if (!singlePass) {
                    --this.allocatedCount;
                    return slot;
                }
            }

            ++this.pendingHead;
            if (!singlePass) {
                --this.allocatedCount;
                return slot;
            }
        }

        if (this.freeHead == Link.END) {
            throw new FileLayerException(messages[47]);
        } else {
            slot = this.freeHead;
            // Popping reads the head slot's link to find the next free slot. A head link marked in
            // use means the list and the links disagree, and this is reported as an error.
            this.readLinkAt(slot, this.scratchBlock);
            if (this.scratchBlock.next == Link.IN_USE) {
                throw new FileLayerException(messages[48]);
            } else {
                this.freeHead = this.scratchBlock.next;
                --this.allocatedCount;
                return slot;
            }
        }
    }

    /**
     * Sets the format version and options, turns the link table off, sets the geometry to -1 and
     * creates the 22-byte header buffer and the scratch Link. readHeader and reset use these
     * objects, so this method must run before open or reset.
     */
    public synchronized void configure(int version, int options) {
        this.hasBlockTable = false;
        this.blockSize = -1;
        this.blockCount = -1;
        this.headerSize = getHeaderSize();
        this.fileVersion = version;
        this.flags = options;
        if (this.scratchBlock == null) {
            this.scratchBlock = new Link();
        }

        this.scratchBlock.reset();
        this.headerData = new byte[this.headerSize];
        this.headerBuffer = ByteBuffer.wrap(this.headerData);
    }

    /**
     * Sizes the buffers for the current geometry, reusing arrays whose length still fits, and
     * zero-fills them. For example, blockSize 512 and count 100 give an 800-byte table, a 512-byte
     * block buffer, firstBlockOffset 822 and a dataIo buffer of 4096.
     */
    private void allocateBuffers() throws FileLayerException {
        this.tableBytes = getEntryBytes(this.blockCount);
        this.dataOffset = computeTableSize(this.blockCount);
        this.firstBlockOffset = OFFSET_TABLE + this.tableBytes;
        linkSetup:
        {
            if (this.hasBlockTable) {
                if (this.tableData == null || this.tableData.length != 8 * this.blockCount) {
                    this.tableData = new byte[8 * this.blockCount];
                }

                Arrays.fill(this.tableData, (byte) 0);
                this.tableBuffer = ByteBuffer.wrap(this.tableData);
                if (!PagedFileLayer.singlePass) {
                    break linkSetup;
                }
            }

            // The single-link buffer is prepared when there is no table, and also when singlePass
            // is set, because those paths read and write links on disk.
            if (this.linkBytes == null || this.linkBytes.length != 8) {
                this.linkBytes = new byte[8];
            }

            Arrays.fill(this.linkBytes, (byte) 0);
            this.linkBuffer = ByteBuffer.wrap(this.linkBytes);
        }

        if (this.blockData == null || this.blockData.length != this.blockSize) {
            this.blockData = new byte[this.blockSize];
        }

        Arrays.fill(this.blockData, (byte) 0);
        this.blockDataBuffer = ByteBuffer.wrap(this.blockData);
        // This branch runs only when blockSize is below 4096, so the ternary always gives
        // SMALL_BLOCK_LIMIT.
        if (this.usesSmallBlocks()) {
            this.dataIo = new RandomAccessStream(this.file, this.blockSize > SMALL_BLOCK_LIMIT ? this.blockSize : SMALL_BLOCK_LIMIT);
        }

    }

    private boolean usesSmallBlocks() {
        return this.blockSize < SMALL_BLOCK_LIMIT;
    }

    private long getLinkOffset(int slot) {
        // With a table, the result is an index into tableData: slot 3 gives 24. Without one, it is
        // a file position: slot 3 gives baseOffset + 22 + 24, which is baseOffset + 46.
        return this.hasBlockTable ? slot * 8 : this.baseOffset + (OFFSET_TABLE + slot * 8);
    }

    private long getBlockOffset(int slot) {
        // For example, blockSize 512 and count 100 give firstBlockOffset 822, so slot 2 is at
        // baseOffset + 822 + 1024, which is baseOffset + 1846.
        return this.baseOffset + (this.firstBlockOffset + slot * this.blockSize);
    }

    /**
     * Writes every header field at its offset: the magic value, the dirty byte from
     * updateDirtyField, a zero byte at offset 5, then the page index, block size, block count and
     * the three counters.
     */
    private synchronized void writeHeader() throws FileLayerException {
        try {
            this.writeMagic(MAGIC_NUMBER, this.baseOffset);
            this.updateDirtyField();
            ByteFormat.writeByte(this.dirtyBytes, 0, 0);
            this.file.write(this.dirtyBuffer, this.baseOffset + 5);
            ByteFormat.writeValue(this.longBytes, 0, this.page.getIndex());
            this.writeBuffer(this.longBuffer, this.baseOffset + OFFSET_PAGE_INDEX);
            ByteFormat.writeValue(this.longBytes, 0, this.blockSize);
            this.writeBuffer(this.longBuffer, this.baseOffset + OFFSET_BLOCK_SIZE);
            ByteFormat.writeCount(this.intBytes, 0, this.blockCount);
            this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_BLOCK_COUNT);
            ByteFormat.writeCount(this.intBytes, 0, this.allocatedCount);
            this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_ALLOCATED);
            ByteFormat.writeCount(this.intBytes, 0, this.pendingHead);
            this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_PENDING_HEAD);
            ByteFormat.writeCount(this.intBytes, 0, this.freeHead);
            this.writeBuffer(this.intBuffer, this.baseOffset + OFFSET_FREE_HEAD);
        } catch (IOException e) {
            throw new FileLayerException(messages[45], e);
        } catch (UtilException e) {
            throw new FileLayerException(messages[46], e);
        }
    }

    /**
     * Reads the 22-byte header into headerData and checks it against the page being opened. The
     * magic and page-index checks and the dirty refusal are skipped when ignoreDirty is set, so
     * that such a page can still be opened.
     */
    private void readHeader() throws FileLayerException, DirtyException {
        try {
            this.readBuffer(this.headerBuffer, this.baseOffset);
            this.storedMagic = ByteFormat.getUnsignedInt(this.headerData, 0);
            if (!this.ignoreDirty) {
                this.verifyMagic(MAGIC_NUMBER, this.storedMagic);
            }

            // The dirty byte is passed to onStateChange first; state 1 also calls the parent's
            // setLimit. A dirty page then fails with DirtyException unless ignoreDirty is set.
            this.onStateChange(ByteFormat.readCount(this.headerData, 4));
            if (!this.ignoreDirty && this.isDirty()) {
                throw new DirtyException(messages[16], this.page);
            }

            // The byte at offset 5 is read and its value discarded.
            ByteFormat.readCount(this.headerData, 5);
            this.storedPageIndex = ByteFormat.getUnsignedInt(this.headerData, 6);
            if (!this.ignoreDirty && this.storedPageIndex != this.page.getIndex()) {
                throw new FileLayerException(messages[15] + (new Long(this.storedPageIndex)).toString() + messages[7] + (new Long(this.page.getIndex())).toString() + messages[10]);
            }

            // The geometry and the counters come straight from the header and replace the values
            // in memory; allocateBuffers must run afterwards to match them.
            this.blockSize = (int) ByteFormat.readLong(this.headerData, 10);
            this.blockCount = ByteFormat.readIndex(this.headerData, 14);
            this.allocatedCount = ByteFormat.readIndex(this.headerData, 16);
            this.pendingHead = ByteFormat.readIndex(this.headerData, 18);
            this.freeHead = ByteFormat.readIndex(this.headerData, 20);
        } catch (UtilException e) {
            throw new FileLayerException(messages[14], e);
        } catch (IOException e) {
            throw new FileLayerException(messages[14], e);
        }
    }

    @Override
    public boolean isMagicValid() {
        return this.storedMagic == MAGIC_NUMBER;
    }

    @Override
    public boolean isSizeValid() {
        return this.storedPageIndex == this.page.getIndex();
    }

    /**
     * Leaves no slot available and both lists empty, so allocateBlock will throw afterwards. The
     * change is made in memory only and does not mark the instance modified.
     */
    public void resetCounters() {
        this.allocatedCount = 0;
        this.pendingHead = Link.END;
        this.freeHead = Link.END;
    }

    @Override
    protected void setDeferred(boolean deferred) throws FileLayerException {
        if (deferred) {
            this.parentFile.setSyncOnSave(deferred);
        }

        super.setDeferred(deferred);
    }

    @Override
    protected void onStateChange(int state) throws FileLayerException {
        if (state == 1) {
            this.parentFile.setLimit(state);
        }

        super.onStateChange(state);
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (this.tableIo != null) {
            this.tableIo.close();
        }

        if (this.dataIo != null) {
            this.dataIo.close();
        }

    }

    // Builds the message table.
    static {
        // Fills 49 entries in order: the first literal goes to index 0, and each later step moves
        // to the next index. After step 47 stores index 48, the array is published as messages and
        // log is created, so both are null until this block finishes.
        String[] strings = new String[49];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int step = -1;
        decodeAll:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // A one-character literal starts with the character step. Longer literals start with
            // the end test, which stores an empty literal at once.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }

            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int slot = position;
                    while (true) {
                        char current = work[slot];
                        int key;
                        // Each character is XORed with one of five keys chosen by its position
                        // modulo 5. One character is handled per pass, and then the end test runs
                        // again.
                        switch (position % 5) {
                            case 0:
                                key = 89;
                                break;
                            case 1:
                                key = 102;
                                break;
                            case 2:
                                key = 98;
                                break;
                            case 3:
                                key = 8;
                                break;
                            default:
                                key = 49;
                                break;
                        }

                        work[slot] = (char) (current ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }

                        work = buffer;
                        slot = limit;
                    }

                    phase = 1;
                    continue;
                }

                // Once every character is handled, the interned string is stored at target[index],
                // and the case for currentStep picks the next index and literal.
                if (limit <= position) {
                    String decoded = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = decoded;
                            target = strings;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decodeAll;
                        case 1:
                            target[index] = decoded;
                            target = strings;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decodeAll;
                        case 2:
                            target[index] = decoded;
                            target = strings;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decodeAll;
                        case 3:
                            target[index] = decoded;
                            target = strings;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decodeAll;
                        case 4:
                            target[index] = decoded;
                            target = strings;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decodeAll;
                        case 5:
                            target[index] = decoded;
                            target = strings;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decodeAll;
                        case 6:
                            target[index] = decoded;
                            target = strings;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decodeAll;
                        case 7:
                            target[index] = decoded;
                            target = strings;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decodeAll;
                        case 8:
                            target[index] = decoded;
                            target = strings;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decodeAll;
                        case 9:
                            target[index] = decoded;
                            target = strings;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decodeAll;
                        case 10:
                            target[index] = decoded;
                            target = strings;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decodeAll;
                        case 11:
                            target[index] = decoded;
                            target = strings;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decodeAll;
                        case 12:
                            target[index] = decoded;
                            target = strings;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue decodeAll;
                        case 13:
                            target[index] = decoded;
                            target = strings;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue decodeAll;
                        case 14:
                            target[index] = decoded;
                            target = strings;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue decodeAll;
                        case 15:
                            target[index] = decoded;
                            target = strings;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue decodeAll;
                        case 16:
                            target[index] = decoded;
                            target = strings;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue decodeAll;
                        case 17:
                            target[index] = decoded;
                            target = strings;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue decodeAll;
                        case 18:
                            target[index] = decoded;
                            target = strings;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue decodeAll;
                        case 19:
                            target[index] = decoded;
                            target = strings;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue decodeAll;
                        case 20:
                            target[index] = decoded;
                            target = strings;
                            index = 22;
                            encoded = "";
                            step = 21;
                            continue decodeAll;
                        case 21:
                            target[index] = decoded;
                            target = strings;
                            index = 23;
                            encoded = "";
                            step = 22;
                            continue decodeAll;
                        case 22:
                            target[index] = decoded;
                            target = strings;
                            index = 24;
                            encoded = "";
                            step = 23;
                            continue decodeAll;
                        case 23:
                            target[index] = decoded;
                            target = strings;
                            index = 25;
                            encoded = "";
                            step = 24;
                            continue decodeAll;
                        case 24:
                            target[index] = decoded;
                            target = strings;
                            index = 26;
                            encoded = "";
                            step = 25;
                            continue decodeAll;
                        case 25:
                            target[index] = decoded;
                            target = strings;
                            index = 27;
                            encoded = "";
                            step = 26;
                            continue decodeAll;
                        case 26:
                            target[index] = decoded;
                            target = strings;
                            index = 28;
                            encoded = "";
                            step = 27;
                            continue decodeAll;
                        case 27:
                            target[index] = decoded;
                            target = strings;
                            index = 29;
                            encoded = "";
                            step = 28;
                            continue decodeAll;
                        case 28:
                            target[index] = decoded;
                            target = strings;
                            index = 30;
                            encoded = "";
                            step = 29;
                            continue decodeAll;
                        case 29:
                            target[index] = decoded;
                            target = strings;
                            index = 31;
                            encoded = "";
                            step = 30;
                            continue decodeAll;
                        case 30:
                            target[index] = decoded;
                            target = strings;
                            index = 32;
                            encoded = "";
                            step = 31;
                            continue decodeAll;
                        case 31:
                            target[index] = decoded;
                            target = strings;
                            index = 33;
                            encoded = "";
                            step = 32;
                            continue decodeAll;
                        case 32:
                            target[index] = decoded;
                            target = strings;
                            index = 34;
                            encoded = "";
                            step = 33;
                            continue decodeAll;
                        case 33:
                            target[index] = decoded;
                            target = strings;
                            index = 35;
                            encoded = "";
                            step = 34;
                            continue decodeAll;
                        case 34:
                            target[index] = decoded;
                            target = strings;
                            index = 36;
                            encoded = "";
                            step = 35;
                            continue decodeAll;
                        case 35:
                            target[index] = decoded;
                            target = strings;
                            index = 37;
                            encoded = "";
                            step = 36;
                            continue decodeAll;
                        case 36:
                            target[index] = decoded;
                            target = strings;
                            index = 38;
                            encoded = "";
                            step = 37;
                            continue decodeAll;
                        case 37:
                            target[index] = decoded;
                            target = strings;
                            index = 39;
                            encoded = "";
                            step = 38;
                            continue decodeAll;
                        case 38:
                            target[index] = decoded;
                            target = strings;
                            index = 40;
                            encoded = "";
                            step = 39;
                            continue decodeAll;
                        case 39:
                            target[index] = decoded;
                            target = strings;
                            index = 41;
                            encoded = "";
                            step = 40;
                            continue decodeAll;
                        case 40:
                            target[index] = decoded;
                            target = strings;
                            index = 42;
                            encoded = "";
                            step = 41;
                            continue decodeAll;
                        case 41:
                            target[index] = decoded;
                            target = strings;
                            index = 43;
                            encoded = "";
                            step = 42;
                            continue decodeAll;
                        case 42:
                            target[index] = decoded;
                            target = strings;
                            index = 44;
                            encoded = "";
                            step = 43;
                            continue decodeAll;
                        case 43:
                            target[index] = decoded;
                            target = strings;
                            index = 45;
                            encoded = "";
                            step = 44;
                            continue decodeAll;
                        case 44:
                            target[index] = decoded;
                            target = strings;
                            index = 46;
                            encoded = "";
                            step = 45;
                            continue decodeAll;
                        case 45:
                            target[index] = decoded;
                            target = strings;
                            index = 47;
                            encoded = "";
                            step = 46;
                            continue decodeAll;
                        case 46:
                            target[index] = decoded;
                            target = strings;
                            index = 48;
                            encoded = "";
                            step = 47;
                            continue decodeAll;
                        // The last entry completes the table, and then the shared fields are
                        // assigned.
                        case 47:
                            target[index] = decoded;
                            messages = strings;
                            log = Logger.getLogger(FreeListFileLayer.class.getName());
                            break decodeAll;
                        // The first pass, with step -1, stores index 0 and moves on to index 1.
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decodeAll;
                    }
                }

                phase = 0;
            }
        }
    }
}
