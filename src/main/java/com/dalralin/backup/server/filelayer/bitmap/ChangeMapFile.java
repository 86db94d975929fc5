/*
 * Keeps a per-layer change map in one file: a bitmap with one bit per block, and a packed array of
 * 6-byte records addressed by the rank of a block's bit. The file holds a fixed header (two
 * magics, header size, format version, dirty flag, blocksPerRecord, block count, record count),
 * then the bitmap at getBaseOffset(), a trailer magic, then the records. A file is either created
 * by initializeFromBytes or loaded by open. writeBlock queues records in memory, save writes them
 * out together with the bitmap and both counts, and saveAndClose also resets all in-memory state.
 * Reads and flushes share one byte buffer, so any flush discards the cached read window.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ChangeMapFile extends FileLayer
{
    /**
     * Written as the first four bytes at offset 0, and checked there by readHeader before anything
     * else is trusted.
     */
    private static final long FILE_MAGIC = 0xe6ecedf0L;
    /**
     * Written by writeHeader and required by readHeader. Versions at or above it store the block
     * and record counts as 8-byte longs rather than 4-byte ints.
     */
    private static final long FORMAT_VERSION = 0x20100L;
    private static final long HEADER_MAGIC = 0xe6ecede8L;
    /**
     * Sits in the four bytes right after the bitmap; writeTrailer checks it on open, and
     * getDataStart skips over it.
     */
    private static final long TRAILER_MAGIC = 0xede5f3f4L;
    protected static final long VERSION_FIELD_POS = 0L;
    protected static final long BLOCK_COUNT_POS = 4L;
    protected static final long RECORD_COUNT_POS = 8L;
    protected static final long DATA_START_POS = 10L;
    private static final long DIRTY_FIELD_POS = 14L;
    private static final long CHECKSUM_POS = 16L;
    private static final long EXTRA_POS = 20L;
    protected static final long INT_SIZE = 4L;
    /**
     * Queue of records from writeBlock that have not yet reached disk; entries are preallocated in
     * reset and reused, so only the first pendingCount are live.
     */
    private BlockRecord pendingRecords[];
    private int pendingCount;
    /**
     * Holds up to bufferRecordCount records of 6 bytes each. It serves both as the read cache
     * filled by loadBuffer and as the staging area for flushPending, so the two uses overwrite
     * each other.
     */
    private byte recordBuffer[];
    private ByteBuffer recordByteBuffer;
    /**
     * Record index (bitmap rank) of the first record held in recordBuffer; together with
     * bufferedCount it defines the window that readAt serves without touching the file.
     */
    private int bufferStart;
    private int bufferedCount;
    private BlockStoreKey owner;
    private long incrementalId;
    private boolean readOnly;
    public AtomicInteger generation = new AtomicInteger(0);
    /**
     * One bit per block. isSet says whether a block has a record, and rank(block) gives that
     * record's slot in the record area.
     */
    private RankedBitmap bitmap;
    private int bufferRecordCount;
    private long formatVersion;
    private long bytesRead;
    private long blockCount;
    private long recordCount;
    public static final int CHUNK_SIZE = 0x80000;
    public static final String NAME;
    private static Logger log = Logger.getLogger(com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile.class.getName());
    private static final String strings[];

    /**
     * Element 0 of the decoded table becomes NAME and the next 42 become strings, which supplies
     * every log, exception and property-name text used below.
     */
    static
    {
        // Strings are stored XOR-encoded with a five-value rolling key.
        int key[] = {38, 39, 49, 9, 90};
        // Encoded values of NAME followed by the 42 entries of strings.
        String encoded[] = {
            "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        String decoded[] = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
        {
            char chars[] = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                chars[j] = (char)(chars[j] ^ key[j % 5]);
            }
            decoded[i] = (new String(chars)).intern();
        }
        NAME = decoded[0];
        String as[] = new String[42];
        System.arraycopy(decoded, 1, as, 0, 42);
        strings = as;
    }

    /**
     * The object starts closed with empty buffers; a caller must run initializeFromBytes or open
     * before any block method passes checkOpen.
     */
    protected ChangeMapFile(BlockStoreKey owner, long incrementalId)
        throws FileLayerException
    {
        super();
        this.owner = owner;
        this.incrementalId = incrementalId;
        readOnly = false;
        reset();
    }

    public synchronized boolean isBlockSet(int index)
        throws FileLayerException
    {
        checkOpen();
        return bitmap.isSet(index);
    }

    /**
     * Returns the live bitmap held in the field, so changes a caller makes to it affect the ranks
     * this object uses for reads and flushes.
     */
    public synchronized RankedBitmap getBitmap()
        throws FileLayerException
    {
        checkOpen();
        return bitmap;
    }

    /**
     * index is a block number. An unset bit returns false without I/O; a set bit is turned into
     * its record slot by rank and read through the shared buffer. For example, if bits 2, 5 and 9
     * are set, block 9 has rank 2 and is record 2.
     */
    public synchronized boolean readBlock(long index, BlockFilter filter)
        throws FileLayerException
    {
        checkOpen();
        if(log.isTraceEnabled())
        {
            log.trace((new StringBuilder()).append(strings[26]).append(index).append(strings[0]).toString());
        }
        if(index < 0L)
        {
            throw new FileLayerException((new StringBuilder()).append(strings[25]).append(index).append(strings[0]).toString());
        }
        if(!bitmap.isSet(index))
        {
            return false;
        }
        readAt(bitmap.rank(index), filter);
        return true;
    }

    public synchronized void writeBlock(long index, BlockFilter filter)
        throws FileLayerException
    {
        boolean flag = BlockFilter.branchFlag;
        checkOpen();
        // Only blocks below the header's blockCount and already marked in the bitmap can be
        // written; this method never sets a bit, so the record slot at rank(index) must already
        // exist.
        if(index >= blockCount)
        {
            throw new FileLayerException((new StringBuilder()).append(strings[3]).append(index).append(strings[1]).append(blockCount).append(strings[0]).toString());
        }
        if(!bitmap.isSet(index))
        {
            throw new FileLayerException((new StringBuilder()).append(strings[4]).append(index).append(strings[2]).toString());
        }
        // Flushing before filling guarantees pendingRecords[pendingCount] is in range: when all
        // bufferRecordCount slots are used, they are written out and pendingCount drops to 0.
        flushIfFull();
        filter.fillRecord(pendingRecords[pendingCount]);
        pendingRecords[pendingCount].setBlockNumber(index);
        // recordCount grows on every call, including repeated writes of the same block, and save
        // later persists the new value into the header.
        recordCount++;
        pendingCount++;
        if(ScreenCounter.counter != 0)
        {
            BlockFilter.branchFlag = !flag;
        }
    }

    public Cursor newCursor()
    {
        return new Cursor();
    }

    /**
     * Moves the cursor forward by exactly one block before testing it. An unset block returns
     * false without skipping ahead, so a caller walking the map keeps calling until it has passed
     * the blocks it wants.
     */
    public synchronized boolean readNext(Cursor cursor, BlockFilter filter)
        throws FileLayerException
    {
        checkOpen();
        cursor.index++;
        if(!bitmap.isSet(cursor.index))
        {
            return false;
        }
        readAt(bitmap.rank(cursor.index), filter);
        return true;
    }

    /**
     * Builds a fresh file: it is opened writable, truncated and checked to be empty, and the
     * bitmap is rebuilt from the first bitmapLen bytes of bitmapData. When quota is non-null,
     * space up to the computed record end is reserved before the header is written, and the file's
     * real size is committed afterwards. The object is marked modified so the next save writes the
     * bitmap and counts.
     */
    protected synchronized void initializeFromBytes(File path, long blocksPerRecord, long blockCount, byte bitmapData[], int bitmapLen, QuotaTracker quota)
        throws UtilException, FileLayerException
    {
        boolean flag = BlockFilter.branchFlag;
        checkClosed();
        if(!readOnly)
        {
            openFile(path, false);
        }
        try
        {
            dataFile.truncate(0L);
            if(dataFile.size() != 0L || dataFile.position() != 0L)
            {
                throw new FileLayerException(strings[36]);
            }
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[35], e);
        }
        try
        {
            if(dataFile.size() != 0L || dataFile.position() != 0L)
            {
                throw new FileLayerException(strings[36]);
            }
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[35], e);
        }
        setModified(true);
        setBlocksPerRecord(blocksPerRecord);
        this.blockCount = blockCount;
        // The cast limits blockCount to int range for the in-memory bitmap, even though the header
        // stores it as a long.
        bitmap = new RankedBitmap((int)this.blockCount);
        // The returned value is passed both to getRecordOffset, for the quota reservation, and to
        // writeHeader, which pre-extends the file to that record offset.
        int byteOffset = bitmap.appendBytes(bitmapData, bitmapLen);
        if(log.isDebugEnabled())
        {
            String newline = "\n";
            log.debug(strings[31]);
            OffsetBitmap discarded = (OffsetBitmap)bitmap.clone();
            discarded.clearRange(0, discarded.getCount() - 1);
            log.debug((new StringBuilder()).append(strings[30]).append(byteOffset).toString());
            log.debug((new StringBuilder()).append(strings[33]).append(discarded.format(newline)).toString());
            log.debug((new StringBuilder()).append(strings[34]).append(bitmap.format(newline)).toString());
            log.debug(strings[31]);
        }
        if(quota != null)
        {
            quota.reserve(getRecordOffset(byteOffset));
        }
        writeHeader(byteOffset);
        if(quota != null)
        {
            try
            {
                quota.commit(dataFile.size());
            }
            catch(IOException e)
            {
                throw new FileLayerException(strings[32], e);
            }
        }
        setOpen(true);
        if(flag)
        {
            ScreenCounter.counter++;
        }
    }

    /**
     * Loads an existing file: readHeader fills the counts and throws DirtyException if the stored
     * dirty flag is set. The bitmap is then read from getBaseOffset(), and writeTrailer checks the
     * trailer magic and preloads the first record window.
     */
    protected synchronized void open(File path)
        throws FileLayerException, DirtyException
    {
        checkClosed();
        if(!readOnly)
        {
            openFile(path, true);
        }
        readHeader();
        // When the system property named by strings[29] is true, the on-disk bitmap is overwritten
        // with zeros of the size needed for blockCount, and an all-zero bitmap is used, so isSet
        // reports false for every block.
        if(Boolean.getBoolean(strings[29]))
        {
            byte allZeroBitmapBuf[] = new byte[RankedBitmap.sizeForCount((int)blockCount)];
            Arrays.fill(allZeroBitmapBuf, (byte)0);
            ByteBuffer buf = ByteBuffer.wrap(allZeroBitmapBuf);
            try
            {
                dataFile.writeFully(buf, getBaseOffset());
            }
            catch(IOException e)
            {
                throw new FileLayerException(strings[28]);
            }
            bitmap = new RankedBitmap(allZeroBitmapBuf, 0);
            if(!BlockFilter.branchFlag)
            {
                writeTrailer();
                setOpen(true);
                return;
            }
        }
        bitmap = new RankedBitmap(dataFile, getBaseOffset());
        writeTrailer();
        setOpen(true);
    }

    /**
     * The finally block resets the in-memory state even when save throws, so the object always
     * ends up closed and holding empty buffers.
     */
    protected synchronized void saveAndClose()
        throws FileLayerException
    {
        try
        {
            save();
        }
        finally
        {
            if(dataFile != null)
            {
                if(!readOnly)
                {
                    dataFile.close();
                }
            }
            reset();
        }
    }

    /**
     * Order matters here: queued records are flushed first, because flushPending uses the bitmap
     * ranks. The bitmap and the block and record counts are written afterwards, then the file is
     * optionally synced. Nothing is written unless isModified() is true.
     */
    @Override
    public synchronized void save()
        throws FileLayerException
    {
        if(isModified())
        {
            flushPending();
            bitmap.writeTo(dataFile, getBaseOffset());
            writeBlockHeader();
            writeRecordHeader();
            if(syncOnSave)
            {
                try
                {
                    dataFile.sync();
                }
                catch(IOException e)
                {
                    throw new FileLayerException(strings[8], e);
                }
            }
            setModified(false);
        }
    }

    public long getBlockCount()
    {
        return blockCount;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    public synchronized long getBytesRead()
    {
        return bytesRead;
    }

    @Override
    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(strings[10]).append(blockCount).append("\n");
        sb.append(strings[9]).append(recordCount).append("\n");
        return sb.toString();
    }

    private void reset()
        throws FileLayerException
    {
        boolean flag = BlockFilter.branchFlag;
        // With the default of 682 records, recordBuffer is 682 × 6 = 4092 bytes; the system
        // property named by strings[24] can change the count.
        bufferRecordCount = Integer.getInteger(strings[24], 682).intValue();
        // -1 marks blocksPerRecord as unknown until a header is read or written.
        blocksPerRecord = -1L;
        blockCount = 0L;
        bytesRead = 0L;
        recordCount = 0L;
        bitmap = null;
        recordBuffer = new byte[bufferRecordCount * 6];
        Arrays.fill(recordBuffer, (byte)0);
        recordByteBuffer = ByteBuffer.wrap(recordBuffer);
        bufferedCount = 0;
        bufferStart = 0;
        pendingRecords = new BlockRecord[bufferRecordCount];
        for(int i = 0; i < bufferRecordCount; i++)
        {
            pendingRecords[i] = new BlockRecord();
            if(flag)
            {
                break;
            }
        }

        pendingCount = 0;
    }

    /**
     * Writes every header field at fixed offsets. Because formatVersion is set to FORMAT_VERSION
     * first, the 8-byte branches are taken: blockCount at 20..27, recordCount at 28..35, header
     * size 26, base offset 36. The trailer magic goes right after the bitmap, and a single zero
     * byte is written at the last byte before the computed record end, so the file is extended to
     * that length.
     */
    private void writeHeader(long firstNewOffset)
        throws FileLayerException
    {
        boolean flag = BlockFilter.branchFlag;
        byte staging[] = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(staging);
        formatVersion = FORMAT_VERSION;
        try
        {
            if(log.isDebugEnabled())
            {
                log.fatal((new StringBuilder()).append(strings[39]).append(dataFile.position()).append(strings[0]).toString());
            }
            writeInt(FILE_MAGIC, 0L);
            writeInt(HEADER_MAGIC, 4L);
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            ByteFormat.putShort(shortBytes, 0, getHeaderSize());
            writeBuffer(shortBuffer, 8L);
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            ByteFormat.putUnsignedInt(intBytes, 0, formatVersion);
            writeBuffer(intBuffer, 10L);
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            ByteFormat.putShort(shortBytes, 0, getDirtyValue());
            writeBuffer(shortBuffer, DIRTY_FIELD_POS);
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            ByteFormat.putUnsignedInt(intBytes, 0, blocksPerRecord);
            writeBuffer(intBuffer, 16L);
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            if(formatVersion >= FORMAT_VERSION)
            {
                ByteFormat.putLong(staging, 0, blockCount);
                writeBuffer(buf, 20L);
                if(flag)
                {
                    ByteFormat.putUnsignedInt(intBytes, 0, blockCount);
                    writeBuffer(intBuffer, 20L);
                }
            } else
            {
                ByteFormat.putUnsignedInt(intBytes, 0, blockCount);
                writeBuffer(intBuffer, 20L);
            }
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            if(formatVersion >= FORMAT_VERSION)
            {
                ByteFormat.putLong(staging, 0, recordCount);
                writeBuffer(buf, getRecordSize());
                if(flag)
                {
                    ByteFormat.putUnsignedInt(intBytes, 0, recordCount);
                    writeBuffer(intBuffer, getRecordSize());
                }
            } else
            {
                ByteFormat.putUnsignedInt(intBytes, 0, recordCount);
                writeBuffer(intBuffer, getRecordSize());
            }
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[38]).append(dataFile.position()).append(strings[0]).toString());
            }
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(strings[37]).append(dataFile.position()).append(strings[0]).toString());
            }
            writeInt(TRAILER_MAGIC, getBaseOffset() + bitmap.getSize());
            // Worked example: with a bitmap of S bytes and firstNewOffset k, the record offset is
            // 36 + S + 4 + 6k. The byte lands at 39 + S + 6k, so the file size becomes 40 + S +
            // 6k.
            dataFile.write(ByteBuffer.wrap(new byte[1]), getRecordOffset(firstNewOffset) - 1L);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[41], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[40], e);
        }
    }

    /**
     * Each field is checked in turn: both magics, then the version, and only after that the header
     * size, because getHeaderSize depends on the formatVersion just read. A set dirty flag aborts
     * the load before any counts are read.
     */
    private void readHeader()
        throws FileLayerException, DirtyException
    {
        boolean flag = BlockFilter.branchFlag;
        byte staging[] = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(staging);
        try
        {
            checkMagic(FILE_MAGIC, readInt(0L));
            checkMagic(HEADER_MAGIC, readInt(4L));
            readBuffer(shortBuffer, 8L);
            int headerSize = ByteFormat.getUnsignedShort(shortBytes, 0);
            readBuffer(intBuffer, 10L);
            formatVersion = ByteFormat.getUnsignedInt(intBytes, 0);
            checkVersion(FORMAT_VERSION, formatVersion);
            log.debug((new StringBuilder()).append(strings[21]).append(formatVersion).append("").toString());
            checkHeaderSize(getHeaderSize(), headerSize);
            readBuffer(shortBuffer, DIRTY_FIELD_POS);
            setDirtyValue(ByteFormat.getUnsignedShort(shortBytes, 0));
            if(isDirty())
            {
                throw new DirtyException(strings[20]);
            }
            readBuffer(intBuffer, 16L);
            setBlocksPerRecord(ByteFormat.getUnsignedInt(intBytes, 0));
            if(formatVersion >= FORMAT_VERSION)
            {
                readBuffer(buf, 20L);
                blockCount = ByteFormat.getLong(staging, 0);
                if(flag)
                {
                    readBuffer(intBuffer, 20L);
                    blockCount = ByteFormat.getUnsignedInt(intBytes, 0);
                }
            } else
            {
                readBuffer(intBuffer, 20L);
                blockCount = ByteFormat.getUnsignedInt(intBytes, 0);
            }
            if(formatVersion >= FORMAT_VERSION)
            {
                readBuffer(buf, getRecordSize());
                recordCount = ByteFormat.getLong(staging, 0);
                if(!flag)
                {
                    return;
                }
            }
            readBuffer(intBuffer, getRecordSize());
            recordCount = ByteFormat.getUnsignedInt(intBytes, 0);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[23]);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[22]);
        }
    }

    /**
     * startIndex is a record slot. The window is capped at bufferRecordCount and at the end of the
     * records; for example, with recordCount 1000, a buffer of 682 and start 500, it reads 500
     * records (3000 bytes) from data start + 3000.
     */
    private void loadBuffer(int startIndex)
        throws FileLayerException
    {
        if(startIndex >= recordCount)
        {
            throw new FileLayerException((new StringBuilder()).append(strings[7]).append(recordCount - 1L).append(strings[5]).append(startIndex).append(strings[0]).toString());
        }
        int needed = 0;
        if(startIndex + bufferRecordCount > recordCount)
        {
            needed = (int)(recordCount - startIndex);
            if(BlockFilter.branchFlag)
            {
                needed = bufferRecordCount;
            }
        } else
        {
            needed = bufferRecordCount;
        }
        recordByteBuffer.clear();
        recordByteBuffer.limit(needed * 6);
        try
        {
            // The record area starts after the header, the bitmap, and the 4-byte trailer magic,
            // the same formula as getRecordOffset(startIndex).
            long readPos = getBaseOffset() + bitmap.getSize() + 4L + startIndex * 6L;
            bytesRead += dataFile.read(recordByteBuffer, readPos);
        }
        catch(IOException ex)
        {
            throw new FileLayerException(strings[6]);
        }
        bufferStart = startIndex;
        bufferedCount = needed;
        // Rewinding returns the position to 0 while keeping the limit, so readFrom can take
        // records from byte offset (slot - bufferStart) × 6.
        recordByteBuffer.rewind();
    }

    private void flushIfFull()
        throws FileLayerException
    {
        if(pendingCount < bufferRecordCount)
        {
            return;
        }
        flushPending();
    }

    /**
     * Writes the bufferedCount records staged in recordBuffer to their slots starting at
     * bufferStart, then empties the window so no read is served from staged write data.
     */
    private void flushBuffer()
        throws FileLayerException
    {
        recordByteBuffer.rewind();
        recordByteBuffer.limit(bufferedCount * 6);
        int bytesWritten = 0;
        long writePos = 0L;
        try
        {
            writePos = getBaseOffset() + bitmap.getSize() + 4L + bufferStart * 6L;
            bytesWritten = dataFile.write(recordByteBuffer, writePos);
        }
        catch(IOException ex)
        {
            throw new FileLayerException(strings[17], ex);
        }
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append(strings[19]).append(bytesWritten).append(strings[18]).toString());
        }
        bufferedCount = 0;
        recordByteBuffer.clear();
    }

    /**
     * Groups queued records into runs of consecutive block numbers. Every queued block has its bit
     * set, so consecutive blocks have consecutive ranks and each run goes out in one write
     * starting at the rank of its first block. For example, blocks 5, 6, 7 with ranks 2, 3, 4
     * become one 18-byte write at slot 2, and a following block 9 starts a new run.
     */
    private void flushPending()
        throws FileLayerException
    {
        boolean flag = BlockFilter.branchFlag;
        if(pendingCount == 0)
        {
            return;
        }
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append(strings[16]).append(pendingCount).append(strings[15]).toString());
        }
        bufferedCount = 0;
        long lastBlockNo = 0L;
        // Setting lastBlockNo one below the first block makes the first record look contiguous,
        // though the gap check is skipped anyway while bufferedCount is 0.
        lastBlockNo = pendingRecords[0].getBlockNumber() - 1L;
        for(int i = 0; i < pendingCount; i++)
        {
            // A gap in block numbers ends the current contiguous run
            if(bufferedCount > 0)
            {
                if(pendingRecords[i].getBlockNumber() != lastBlockNo + 1L)
                {
                    flushBuffer();
                }
            }
            if(bufferedCount == 0)
            {
                bufferStart = bitmap.rank(pendingRecords[i].getBlockNumber());
                if(log.isDebugEnabled())
                {
                    log.debug((new StringBuilder()).append(strings[13]).append(bufferStart).append(strings[14]).append(pendingRecords[i].getBlockNumber()).append(strings[0]).toString());
                }
            }
            pendingRecords[i].writeTo(recordBuffer, bufferedCount * 6);
            bufferedCount++;
            lastBlockNo = pendingRecords[i].getBlockNumber();
            if(flag)
            {
                break;
            }
        }

        if(bufferedCount > 0)
        {
            flushBuffer();
        }
        pendingCount = 0;
    }

    /**
     * index is a record slot (a rank), not a block number. A slot outside the cached window
     * triggers loadBuffer, which then starts the window at this slot.
     */
    private void readAt(int index, BlockFilter filter)
        throws FileLayerException
    {
        if(index >= recordCount)
        {
            throw new FileLayerException((new StringBuilder()).append(strings[7]).append(recordCount - 1L).append(strings[5]).append(index).append(strings[0]).toString());
        }
        if(index < bufferStart || index >= bufferStart + bufferedCount)
        {
            loadBuffer(index);
        }
        int bufferOffset = index - bufferStart;
        filter.readFrom(recordBuffer, bufferOffset * 6);
    }

    /**
     * Checks the trailer magic right after the bitmap, then fills the read window from slot 0 only
     * when records exist, because loadBuffer throws for a start index at or past recordCount.
     */
    private void writeTrailer()
        throws FileLayerException
    {
        verifyInt(TRAILER_MAGIC, getBaseOffset() + bitmap.getSize());
        if(recordCount > 0L)
        {
            loadBuffer(0);
        }
    }

    @Override
    protected synchronized int readDirtyField()
        throws FileLayerException
    {
        return readShortAt(DIRTY_FIELD_POS);
    }

    @Override
    protected synchronized void updateDirtyField()
        throws FileLayerException
    {
        writeDirtyValueAt(DIRTY_FIELD_POS);
    }

    /**
     * Rewrites just the 8-byte block count at offset 20 during save, leaving the other header
     * fields as written at creation.
     */
    private void writeBlockHeader()
        throws FileLayerException
    {
        byte staging[] = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(staging);
        try
        {
            ByteFormat.putLong(staging, 0, blockCount);
            writeBuffer(buf, 20L);
        }
        catch(IOException ex)
        {
            throw new FileLayerException(strings[12]);
        }
        catch(UtilException ex)
        {
            throw new FileLayerException(strings[11]);
        }
    }

    /**
     * Rewrites the 8-byte record count at the offset from getRecordSize (28 for the current
     * version) during save.
     */
    private void writeRecordHeader()
        throws FileLayerException
    {
        byte staging[] = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(staging);
        try
        {
            ByteFormat.putLong(staging, 0, recordCount);
            writeBuffer(buf, getRecordSize());
        }
        catch(IOException ex)
        {
            throw new FileLayerException(strings[12]);
        }
        catch(UtilException ex)
        {
            throw new FileLayerException(strings[11]);
        }
    }

    private void openFile(File filePath, boolean readOnly)
        throws FileLayerException
    {
        dataFile = new DataFile(filePath, strings[27], readOnly);
    }

    private long getDataStart()
    {
        return getBaseOffset() + bitmap.getSize() + 4L;
    }

    /**
     * Worked example: with the current header (base 36) and a 128-byte bitmap, record 10 starts at
     * 36 + 128 + 4 + 60 = 228.
     */
    private long getRecordOffset(long recordIndex)
    {
        return getDataStart() + recordIndex * 6L;
    }

    /**
     * Despite its name, this returns the file offset of the record-count field: 28 when counts are
     * 8 bytes (20 + 8), otherwise 24.
     */
    private long getRecordSize()
    {
        if(formatVersion >= FORMAT_VERSION)
        {
            return 28L;
        } else
        {
            return 24L;
        }
    }

    /**
     * The header size counts the bytes from offset 10 onward: 26 for the current version gives
     * fields up to offset 36, and 18 gives fields up to offset 28.
     */
    private int getHeaderSize()
    {
        if(formatVersion >= FORMAT_VERSION)
        {
            return 26;
        } else
        {
            return 18;
        }
    }

    /**
     * Adding the 10 leading bytes (two magics and the size field) to the header size gives the
     * bitmap's start: 36 for the current version, 28 otherwise.
     */
    private long getBaseOffset()
    {
        return 10 + getHeaderSize();
    }

    /**
     * The offset just past the last record, for example 36 + S + 4 + 6 × recordCount for a bitmap
     * of S bytes.
     */
    public synchronized long getEndOffset()
    {
        return getRecordOffset(recordCount);
    }

    /**
     * Reports the incrementalId given to the constructor, not a byte offset within the file.
     */
    public long getLayerOffset()
    {
        return incrementalId;
    }

    public BlockStoreKey getOwner()
    {
        return owner;
    }

}
