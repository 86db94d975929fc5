package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.BackupLayer;
import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FreeSpaceEntry;
import com.dalralin.backup.server.filelayer.OffsetEntry;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Util;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class FreeSpaceLayer extends FileLayer {

	private static Logger log;

	/**
	 * File name suffix (added to the backup set directory path)
	 */
	public final static String fileSuffix;

	// Offsets in file
	private static final long signatureA = 3925403878L;
	private static final long signatureB = 3925403880L;
	private static final long signatureC = 3924354547L;
	private static final int  headerVersionLength = 15;
	private static final long FORMAT_VERSION = 65792L;
	private static final long zeroOffset  = 0;
	private static final long signatureBOffset = 4;
	private static final long headerLengthOffset = 8;
	private static final long versionOffset = 10;
	private static final long dirtyOffset = 14;
	private static final long flagsOffset = 16;
	private static final long statusOffset = 17;
	private static final long entryCountOffset = 21;
	private static final long entriesOffset = 25;
	private static final long entriesEndOffset = 25;

	/**
	 * Offset of the first entry record
	 */
	private static final long dataOffset = entriesOffset + 4L;
	/** Version number */
	private static final int version = 1;

	/** Complete signature */
	private static final long combinedSignature = 12884901882L;

	// Other stuff
	private static final long blockSize = 268435464L;

	/**
	 * Header length 
	 */
	private static final long headerLength = 44739244L;

	// Runtime variables
	private boolean interrupted = false;
	private long lastInterruptCheck = 0L;
	private static final long interruptCheckInterval = 30000L; // 30 seconds
	/** Backup set */
	private BackupLayer layer;
	/**
	 * Sorted free space entry chain
	 **/
	private TreeSet freeEntries;
	
	private OffsetBitmap offsetBitmap;

	/** Format version recorded in file */
	private long formatVersion;
	/** Flags field */
	private int flags;

	private long lastLength = 0L;

	/**
	 * Constructor. Use the {@link #open} method to open the file.
	 */
	protected FreeSpaceLayer(BackupLayer layer) throws FileLayerException {
		this.layer = layer;
		this.setId = ((layer.getContext().getSet())).getSetID();
		initialize();
	}

	private void initialize() {
		reset();
	}


	/**
	 * Open the file for I/O. 
	 */
	private void openFile()  throws FileLayerException {
		if (file == null || !file.isValid()) {
			// Create file
			File file = new File(layer.getDirectory().getFile()
					.getAbsolutePath()
					+ FreeSpaceLayer.fileSuffix);
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileLayerException(str[34], e);
			}
			lastLength = file.length();
			// Open file
			this.file = new DataFile(file, str[35], false);
		}
	}

	// 
	// File I/O methods
	// 
	/**
	 * Open the file for I/O. If the data has already been opened or created,
	 * this method does nothing.
	 *  
	 */
	public synchronized void open() throws FileLayerException, DirtyException {
		if (!this.isOpen()) {
			openFile();
			reset();
			if (file.getFile().exists() && file.getFile().length() > 0L) {
				// Load stored data
				readHeader();
				readEntries();
				if (log.isDebugEnabled()) {
					log.debug(str[33] + this.toString());
					if (RecordPointer.flushMode != 0)
						rebuild();
				}
			} else {
				// Missing or empty: rebuild from the block files
				rebuild();
			}
			setDirty(true);
			setSyncOnSave(true);
		}
	}

	/**
	 * Truncate the file this object uses
	 * 
	 * @throws FileLayerException
	 */
	public synchronized void truncate() throws FileLayerException {
		openFile();
		try {
			file.setLength(0L);
		} catch (IOException e) {
			throw new FileLayerException(str[13], e);
		}
		updateQuota();
		writeHeader();
		reset();
		setDirty(true);
		setSyncOnSave(true);
	}

	/**
	 * Recreate the free space list from the allocated counts of the block
	 * files.
	 */
	public synchronized void rebuild() throws FileLayerException, DirtyException {

		if (log.isDebugEnabled()) {
			log.debug(str[36] + this.toString());
		}
		truncate();

		BlockFile blockFile;
		BlockCache cache = layer.getContext().getIndexCache();

		for (int i = 0; i < layer.getBlockCount(); i++) {
			TaskSignal.checkGlobalInterrupt();
			blockFile = (BlockFile) cache.acquire(layer, i);
			try {
				addFreeSpace(i, blockFile.getAllocatedCount());
			} finally {
				cache.release(blockFile);
			}
			if (RecordPointer.flushMode != 0)
				break;
		}
	}

	/** Write the flags field. */
	private void writeFlags() throws FileLayerException {
		try {
			// Update flags (just bits used)
			ByteFormat.putInt(flagBytes, 0, flags);
			// Write flags field to file
			writeBytes(flagField, flagsOffset);
		} catch (IOException e) {
			throw new FileLayerException(str[9], e);
		} catch (UtilException e) {
			throw new FileLayerException(str[10], e);
		}
	}

	/** Write the count of free space entries. */
	private void writeEntryCount(int count) throws FileLayerException {
		try {
			// Store the count
			ByteFormat.putLong(scratchBytes, 0, count);
			// Write count field to file
			writeBytes(fieldBytes, entryCountOffset);
		} catch (IOException e) {
			throw new FileLayerException(str[22], e);
		} catch (UtilException e) {
			throw new FileLayerException(str[10], e);
		}
	}

	/** Write file header */
	private void writeHeader() throws FileLayerException {

		setDirty(true);

		try {
			writeLong(signatureA, zeroOffset);

			writeLong(signatureB, signatureBOffset);

			ByteFormat.putFill(signatureBytes, 0, headerVersionLength);
			writeBytes(versionBytes, headerLengthOffset);

			ByteFormat.putLong(scratchBytes, 0, FORMAT_VERSION);
			writeBytes(fieldBytes, versionOffset);

			updateDirtyField(); 
			writeFlags();

			ByteFormat.putLong(scratchBytes, 0, setId);
			writeBytes(fieldBytes, statusOffset);

			writeEntryCount(0);
			writeLong(signatureC, entriesOffset);

			updateQuota();
		} catch (IOException e) {
			throw new FileLayerException(str[7], e);
		} catch (UtilException e) {
			throw new FileLayerException(str[8], e);
		}

	}

	/**
	 * Check file header and read the format version, dirty field, flags and
	 * status field.
	 */
	private void readHeader() throws FileLayerException, DirtyException {
		try {
			//			try to check repeated long signature
			checkLong(signatureA, zeroOffset);
			checkLong(signatureB, signatureBOffset);

			readBytes(versionBytes, headerLengthOffset);
			//			header length must be 15
			checkLength(headerVersionLength, ByteFormat.getShort(signatureBytes, 0));

			readBytes(fieldBytes, versionOffset);
			formatVersion = ByteFormat.getLong(scratchBytes, 0);
			checkValue(FORMAT_VERSION, formatVersion);

		    setDirtyCount(readDirtyField());  // Read and save dirty counter

			// Read bit values
			readBytes(flagField, flagsOffset);  // these are bit values
			flags = ByteFormat.getInt(flagBytes, 0);

			readBytes(fieldBytes, statusOffset);
			setStatus(ByteFormat.getLong(scratchBytes, 0));
			if (isCorrupt())
				throw new DirtyException(str[5], layer.getContext().getIdentity());
		} catch (IOException e) {
			throw new FileLayerException(str[6], e);
		} catch (UtilException e) {
			throw new FileLayerException(str[4], e);
		}
	}

	/** Read all free entries from file into the entries set */
	private void readEntries() throws FileLayerException {

		if (log.isDebugEnabled()) {
			log.debug(str[26]);
		}

		int recordCount = 0;
		// room for 170 entries of 6 bytes each
		byte[] buffer = new byte[1020];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		FreeSpaceEntry entry;

		offsetBitmap.setRange(0, layer.getBlockCount() - 1);

		try {
			assert !Util.getBits(flags, 1) : str[27]; // Entries saved as bitmap?
			// Read from file
			checkLong(signatureC, entriesOffset);
			readBytes(fieldBytes, entryCountOffset);
			recordCount = (int) ByteFormat.getLong(scratchBytes, 0);
			long offset = dataOffset;
			// start with an exhausted buffer so the first record is read
			int bufferIndex = buffer.length;
			entry = new FreeSpaceEntry();
			for (int i = 0; i < recordCount; i++) {
				if (i % 100 == 0)
					TaskSignal.checkGlobalInterrupt();
				if (bufferIndex > buffer.length - 6) {
					if (readRecords(bb, offset) == -1)
						throw new FileLayerException(str[32] + recordCount + str[31]);
					bufferIndex = 0;
				}
				entry.clear();
				entry.readFrom(buffer, bufferIndex);
				if (log.isDebugEnabled()) {
					log.debug(str[30] + entry);
				}
				addFreeSpace(entry.getOffset(), entry
						.getLength());

				bufferIndex += 6;
				offset += 6;
				if (RecordPointer.flushMode != 0)
					break;
			}
		} catch (UtilException e) {
			throw new FileLayerException(str[29], e);
		} catch (IOException e) {
			throw new FileLayerException(str[28], e);
		}

	}

	/** Write all free space entries to file */
	private void writeEntries() throws FileLayerException {
		if (log.isDebugEnabled()) {
			log.debug(str[24]);
		}
		setDirty(true);

		// Clear the bitmap-format flag
		flags = Util.setBits(flags, false, 1);
		writeFlags();

		writeEntryCount(freeEntries.size());

		// room for 170 entries of 6 bytes each
		byte[] buffer = new byte[1020];
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		int bufferIndex = 0;
		long offset = dataOffset;
		try {
			for (Iterator i = freeEntries.iterator(); i.hasNext();) {
				checkInterrupt();

				FreeSpaceEntry entry = (FreeSpaceEntry) i.next();
				entry.writeTo(buffer, bufferIndex);
				if (log.isDebugEnabled()) {
					log.debug(str[23] + entry);
				}
				bufferIndex += 6;
				if (bufferIndex > buffer.length - 6 - 1) {
					bb.limit(bufferIndex);
					offset += writeRecords(bb, offset);
					bufferIndex = 0;
				}
				if (RecordPointer.flushMode != 0)
					break;
			}

			// Save anything remaining in buffer
			if (bufferIndex > 0) {
				bb.limit(bufferIndex);
				offset += writeRecords(bb, offset);
			}

			// Truncate file after last entry written
			file.setLength(offset);

			updateQuota();
		} catch (IOException e) {
			throw new FileLayerException(str[25], e);
		}
	}

	@Override
	protected synchronized void updateDirtyField()  throws FileLayerException {
		writeDirtyCount(dirtyOffset);
	}

	@Override
	protected synchronized int readDirtyField()  throws FileLayerException {
		return readDirtyCount(dirtyOffset);
	}

	@Override
	public synchronized void  save() throws FileLayerException {
		if (!isModified())
			return;

		setDirty(true);

		writeHeader();
		if (log.isDebugEnabled()) {
			log.debug(str[12] + this.toString());
		}

		writeEntries();
		if (syncOnSave)
			try {
				file.sync();
			} catch (IOException e) {
				throw new FileLayerException(str[11], e);
			}
		setDirty(false);
		
		updateQuota();
		
	}

	public synchronized void close() throws FileLayerException {
		try {
			save();
		} finally {
			if (file != null)
				file.close();
			initialize();
		}
	}

	/**
	 * Adds a block of free space to the free space list. A zero count only
	 * clears the block's bit in the offset bitmap.
	 */
	public synchronized void addFreeSpace(long offset, int freeCount)
			throws FileLayerException {
		
		if(freeCount == 0)
		{
		    // remove entry from offset list
			offsetBitmap.clearBit((int)offset);
			
			if (!log.isDebugEnabled())
				return;
			log.debug(str[38]+offset+str[40]+freeCount+str[37]);
			if (RecordPointer.flushMode == 0)
		    	return;
		}
		
		
		// add entry to offset list
		 offsetBitmap.setBit((int)offset);
	    
		 if (log.isDebugEnabled()) {
			    log.debug(str[41]+offset+str[40]+freeCount+str[37]);
		    }
		 
		// add entry to size list
		 freeEntries.add(new FreeSpaceEntry(offset, freeCount));
		
		 if (log.isDebugEnabled()) {
			    log.debug(str[39]+offset+str[40]+freeCount+str[37]);
		    }
	}

	protected synchronized void addFromCache(BlockFile block) throws FileLayerException
	{
		this.addFreeSpace(block.getPointer().toOffset(), block.getAllocatedCount());
	}

	protected synchronized void removeFromCache(BlockFile block) throws FileLayerException
	{
		freeEntries.remove(new OffsetEntry( block.getPointer().toOffset()));
		addFromCache(block);
	}

	protected synchronized long getTotalFreeLength() throws FileLayerException
	{
		checkState();
		long length = 0L;
		if( freeEntries.isEmpty()){
			if(log.isDebugEnabled()){
				log.debug(str[2]);
			}
			return length;
		}
		FreeSpaceEntry entry;
		for(Iterator i = freeEntries.iterator(); i.hasNext();){
			entry = (FreeSpaceEntry)i.next();
			if(entry.getLength() == 0){
				throw new FileLayerException(str[1]+entry.offset+str[3]);
			}
			length += entry.getLength();
			if(RecordPointer.flushMode != 0){
				break;
			}
		}
		return length;
	}

	/**
	 * Finds the offset of the first element in the free space list, then
	 * removes that entry. If none exists, returns -1.
	 */
	protected synchronized long takeFirstOffset() throws FileLayerException
	{
		return firstOffset(true);
	}

	/**
	 * Peek at first offset. If none exists, returns -1.
	 */
	protected synchronized long peekFirstOffset() throws FileLayerException
	{
		return firstOffset(false);
	}

	private synchronized long firstOffset(boolean removeFlag) throws FileLayerException
	{
		OffsetEntry entry;
		long offset = -1;
		if(log.isDebugEnabled()){
			log.debug(str[16]+freeEntries);
		}
		if (!freeEntries.isEmpty()) {
			entry = (OffsetEntry) freeEntries.first();
			offset = entry.offset;
			if (log.isDebugEnabled()) {
				log.debug(str[14]+entry);
			}
			if(removeFlag){
				if (!freeEntries.remove(entry))
					throw new FileLayerException(str[15]);
			}
		} 
		return offset;

	}

	/**
	 * Reset the runtime state and clear the entry set and offset bitmap
	 */
	protected synchronized void reset()
	{
		this.formatVersion = FORMAT_VERSION;
		flags = 0;

		if (freeEntries == null)
			freeEntries = new TreeSet();
		else
			freeEntries.clear();


		if (offsetBitmap == null)
			offsetBitmap = new OffsetBitmap();
		else
			offsetBitmap.clear();

	}

	@Override
	public synchronized String toString()
	{
		String lineSeparator = System.getProperty(str[20]);

		StringBuffer sb = new StringBuffer();
		sb.append(str[17]).append(lineSeparator);
		sb.append(str[21]).append(layer.getBlockCount()).append(lineSeparator);
		sb.append(str[19]).append(freeEntries.size())
				.append(lineSeparator);
		sb.append(str[18]).append(lineSeparator);
		sb.append(offsetBitmap.describe(lineSeparator)).append(lineSeparator);

		return sb.toString();
	}
	
	
	/**
	 * Update the quota tracker if the file size changes. 
	 */
	private void updateQuota() throws FileLayerException
	{
		long delta;
		long length = 0L;
		QuotaTracker quotaTracker = null;
		try {
			length = file.length();
		} catch (IOException e) {
			throw new FileLayerException(str[0], e);
		}
		delta = length - lastLength;
		try {
			quotaTracker = new QuotaTracker(null,
					layer.getContext().getSet(),
					true);
			quotaTracker.add(delta);
			lastLength = length; // Only updates the length if the quota action was successful. 
		} finally {
			if (quotaTracker != null)
				quotaTracker.release();
		}

	}

	private void checkInterrupt() 
	{
		if(this.interrupted){
		    if (System.currentTimeMillis() <= lastInterruptCheck + interruptCheckInterval)
		        return;
		    TaskSignal.checkGlobalInterrupt();
		    if(RecordPointer.flushMode == 0)
		    	return;
		}
		interrupted = TaskSignal.getGlobalTaskSignal().isSignalSet();
		if (interrupted)
			lastInterruptCheck = System.currentTimeMillis();
	}

    private static final String[] str;

    static {
        fileSuffix = decode("");
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        str = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            str[i] = decode(encoded[i]);
        log = Logger.getLogger(FreeSpaceLayer.class.getName());
    }

    /** Decodes a string constant by XOR with a repeating five-character key. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int key = switch (k % 5) {
                case 0 -> 'L';
                case 1 -> '\n';
                case 2, 3 -> 'I';
                default -> 'S';
            };
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
    }
}
