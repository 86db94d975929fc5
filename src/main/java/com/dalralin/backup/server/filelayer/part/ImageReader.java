/*
 * Creates and reads a fixed-layout image file through the inherited FileLayer buffers: a header of
 * magic values and size fields at the front, followed by equal-sized records addressed by index.
 * open writes a fresh header into an empty file and charges the growth to a quota tracker, while
 * reload parses an existing header and restores the counts from it. Each record is a magic value,
 * an 8-byte flag area and dataCapacity bytes of data, so the record size is known only after one
 * of those two calls. resetState saves and then returns the object to its unopened state with -1
 * counts.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class ImageReader extends FileLayer
{
  private static Logger log = Logger.getLogger(com.dalralin.backup.server.filelayer.part.ImageReader.class.getName());

  public static final String MAGIC_TEXT = decode("");

  /**
   * Written into the header by writeHeader and compared with the stored value through checkField
   * on reload.
   */
  private static final long BLOCK_SIZE = 65536L;

  private static final long FILE_MAGIC = 4041339636L;

  private static final long HEADER_MAGIC = 4042582244L;

  private static final long TRAILER_MAGIC = 4042454004L;

  private static final long RECORD_MAGIC = 4042519540L;

  /**
   * Written into the header and compared with the stored value through checkSize on reload.
   */
  private static final int HEADER_LENGTH = 22;

  private static final int INT_SIZE = 4;

  private static final int LONG_SIZE = 8;

  /**
   * Each offset adds the width of the field before it, giving 0, 4, 8, 10, 14, 16, 20, 24, 28 and
   * 32, so record data starts at 36.
   */
  protected static final long OFFSET_MAGIC_1 = 0L;

  protected static final long OFFSET_MAGIC_2 = OFFSET_MAGIC_1 + 4L;

  protected static final long OFFSET_HEADER_LENGTH = OFFSET_MAGIC_2 + 4L;

  protected static final long OFFSET_BLOCK_SIZE = OFFSET_HEADER_LENGTH + 2L;

  private static final long OFFSET_DIRTY = OFFSET_BLOCK_SIZE + 4L;

  protected static final long OFFSET_LENGTH_K = OFFSET_DIRTY + 2L;

  protected static final long OFFSET_RECORD_COUNT = OFFSET_LENGTH_K + 4L;

  protected static final long OFFSET_DATA_CAPACITY = OFFSET_RECORD_COUNT + 4L;

  protected static final long OFFSET_SLOT_COUNT = OFFSET_DATA_CAPACITY + 4L;

  protected static final long OFFSET_TRAILER = OFFSET_SLOT_COUNT + 4L;

  protected static final long OFFSET_DATA = OFFSET_TRAILER + 4L;

  /**
   * Set to 12 plus dataCapacity by open or readHeader; while it is 0, every index maps to
   * OFFSET_DATA.
   */
  private long recordSize;

  /**
   * Scratch area for a record's flags, reused by every writeRecord and readRecord call.
   */
  protected byte[] headerBytes;

  protected ByteBuffer headerBuffer;

  /**
   * Allocated and zeroed by open; writeRecord later rewraps dataBuffer around the caller's array
   * instead.
   */
  protected byte[] dataBytes;

  protected ByteBuffer dataBuffer;

  private long recordCount;

  private long dataCapacity;

  private long slotCount;

  /**
   * Message texts used by position in the exception messages and in toString.
   */
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")
  };

  // Undoes the XOR masking of the stored message texts.
  private static String decode(String text)
  {
    char[] chars = text.toCharArray();
    // The key repeats every five characters, chosen by i % 5; for example index 7 takes case 2.
    // The result is interned so equal texts share one instance.
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 6;
          break;
        case 1:
          key = 34;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 109;
          break;
        default:
          key = 43;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ImageReader(DataFile dataFile)
    throws FileLayerException
  {
    super(dataFile);
    initFields();
  }

  public void open(long lengthK, long recordCount, long dataCapacity, long slotCount, QuotaTracker quotaTracker)
    throws UtilException, FileLayerException
  {
    // The counter is read before any work and written back only at the end, so an exception thrown
    // earlier leaves it unchanged.
    int count = SectorBuffer.openCount;
    long SizeBefore;
    checkState();
    try
    {
      SizeBefore = this.dataFile.length();
      // A file that already has bytes, or whose position has moved, is refused so the header is
      // never written over existing content.
      if ((SizeBefore != 0L) || (this.dataFile.position() != 0L)) {
        throw new FileLayerException(STRINGS[2] + this.dataFile.length() + STRINGS[3] + this.dataFile.position() + STRINGS[4]);
      }
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[1], ex);
    }

    setModified(true);

    this.lengthK = lengthK;
    this.recordCount = recordCount;
    this.dataCapacity = dataCapacity;
    this.slotCount = slotCount;

    // For example, a dataCapacity of 4096 gives a record size of 4108: a 4-byte magic, 8 bytes of
    // flags, then the data.
    this.recordSize = (12L + this.dataCapacity);

    this.dataBytes = new byte[(int)this.dataCapacity];
    Arrays.fill(this.dataBytes, (byte)0);
    this.dataBuffer = ByteBuffer.wrap(this.dataBytes);

    writeHeader();

    setOpen(true);
    try
    {
      long SizeAfter = this.dataFile.length();
      // SizeBefore is 0 here, so the quota is charged only for what writing the header added, not
      // for the declared record capacity.
      quotaTracker.recordUsage(SizeAfter - SizeBefore);
    }
    catch (IOException ex) {
      throw new FileLayerException(STRINGS[0], ex);
    }
    if (ScreenCounters.ENABLED != 0) {
      count++;
      SectorBuffer.openCount = count;
    }
  }

  public void reload()
    throws FileLayerException
  {
    // The open flag is set only if readHeader returns, since any header error propagates as an
    // exception first.
    checkState();

    readHeader();

    setOpen(true);
  }

  public void resetState()
    throws FileLayerException
  {
    // Saving first flushes pending changes before initFields clears the counts and marks the
    // object closed.
    save();
    initFields();
  }

  @Override
  public synchronized void save()
    throws FileLayerException
  {
    // The flush happens only when hasChanges and modified are both true, yet modified is cleared
    // whenever hasChanges is true, even without a flush.
    if (hasChanges())
    {
      if (this.modified)
        try {
          this.dataFile.flush();
        }
        catch (IOException ex)
        {
          throw new FileLayerException(STRINGS[9], ex);
        }
      setModified(false);
    }
  }

  @Override
  public String toString()
  {
    StringBuffer out = new StringBuffer();
    out.append(super.toString());
    // Each value is written on its own newline-terminated line after the parent's text.
    out.append(STRINGS[13]).append(this.lengthK).append("\n");
    out.append(STRINGS[10]).append(this.recordCount).append("\n");
    out.append(STRINGS[11]).append(this.dataCapacity).append("\n");
    out.append(STRINGS[12]).append(this.slotCount).append("\n");

    return out.toString();
  }

  public long getRecordCount()
  {
    return this.recordCount;
  }

  public long getDataCapacity()
  {
    return this.dataCapacity;
  }

  public long getSlotCount()
  {
    return this.slotCount;
  }

  public void writeRecord(long index, SectorBuffer record, QuotaTracker quotaTracker)
    throws FileLayerException
  {
    try
    {
      // The record layout is the magic at offset, the flags at offset + 4, and the data at offset
      // + 12.
      long offset = recordOffset(index);

      writeMagic(RECORD_MAGIC, offset);

      ByteFormat.writeInt(this.headerBytes, 0, record.getFlags());
      writeBuffer(this.headerBuffer, offset + 4L);

      // The data is written straight from the record's own array, and dataBuffer keeps referring
      // to that array afterward.
      this.dataBuffer = ByteBuffer.wrap(record.getData());
      writeBuffer(this.dataBuffer, offset + 4L + 8L);

      // The full recordSize is charged on every call, including when the same index is written
      // again.
      quotaTracker.recordUsage(this.recordSize);
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[8], ex);
    }
    catch (UtilException ex) {
      throw new FileLayerException(STRINGS[7], ex);
    }
  }

  public void readRecord(long index, SectorBuffer record)
    throws FileLayerException
  {
    try
    {
      long offset = recordOffset(index);

      // The magic is checked before the flags or data are read.
      checkMagic(RECORD_MAGIC, readMagic(offset));

      readBuffer(this.headerBuffer, offset + 4L);
      int flags = ByteFormat.readFlags(this.headerBytes, 0);
      record.setFlags(flags);

      // The data is read directly into the record's buffer, so no copy passes through dataBytes.
      readBuffer(record.getBuffer(), offset + 4L + 8L);
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[5], ex);
    }
    catch (UtilException ex) {
      throw new FileLayerException(STRINGS[6], ex);
    }
  }

  private void initFields()
  {
    // The -1 values mark counts that no header has supplied yet.
    this.recordSize = 0L;
    this.lengthK = -1L;
    this.recordCount = -1L;
    this.dataCapacity = -1L;
    this.slotCount = -1L;

    // Eight bytes, matching the flag area between offset + 4 and offset + 12 of each record.
    this.headerBytes = new byte[8];
    Arrays.fill(this.headerBytes, (byte)0);
    this.headerBuffer = ByteBuffer.wrap(this.headerBytes);
    setOpen(false);
  }

  private void writeHeader() throws FileLayerException
  {
    try
    {
      // Fields are written in ascending offset order, with the trailer magic last.
      writeMagic(FILE_MAGIC, OFFSET_MAGIC_1);

      writeMagic(HEADER_MAGIC, OFFSET_MAGIC_2);

      ByteFormat.writeInt(this.intBytes, 0, HEADER_LENGTH);
      writeBuffer(this.intBuffer, OFFSET_HEADER_LENGTH);

      ByteFormat.writeLong(this.longBytes, 0, BLOCK_SIZE);
      writeBuffer(this.longBuffer, OFFSET_BLOCK_SIZE);

      // The dirty field receives the result of computeChecksum.
      ByteFormat.writeInt(this.intBytes, 0, computeChecksum());
      writeBuffer(this.intBuffer, OFFSET_DIRTY);

      ByteFormat.writeLong(this.longBytes, 0, this.lengthK);
      writeBuffer(this.longBuffer, OFFSET_LENGTH_K);

      ByteFormat.writeLong(this.longBytes, 0, this.recordCount);
      writeBuffer(this.longBuffer, OFFSET_RECORD_COUNT);

      ByteFormat.writeLong(this.longBytes, 0, this.dataCapacity);
      writeBuffer(this.longBuffer, OFFSET_DATA_CAPACITY);

      ByteFormat.writeLong(this.longBytes, 0, this.slotCount);
      writeBuffer(this.longBuffer, OFFSET_SLOT_COUNT);

      writeMagic(TRAILER_MAGIC, OFFSET_TRAILER);
    } catch (IOException ex) {
      throw new FileLayerException(STRINGS[8], ex);
    }
    catch (UtilException ex) {
      throw new FileLayerException(STRINGS[7], ex);
    }
  }

  private void readHeader()
    throws FileLayerException
  {
    try
    {
      // Both leading magics are checked first, and then the block size and header length, before
      // any count is trusted.
      checkMagic(FILE_MAGIC, readMagic(OFFSET_MAGIC_1));

      checkMagic(HEADER_MAGIC, readMagic(OFFSET_MAGIC_2));

      readBuffer(this.intBuffer, OFFSET_HEADER_LENGTH);
      int headerLength = ByteFormat.readInt(this.intBytes, 0);
      readBuffer(this.longBuffer, OFFSET_BLOCK_SIZE);
      long blockSize = ByteFormat.readLong(this.longBytes, 0);

      checkField(BLOCK_SIZE, blockSize);
      checkSize(HEADER_LENGTH, headerLength);

      readBuffer(this.shortBuffer, OFFSET_DIRTY);
      int dirtyFlag = ByteFormat.getUnsignedShort(this.shortBytes, 0);
      setDirtyFlag(dirtyFlag);

      readBuffer(this.longBuffer, OFFSET_LENGTH_K);
      long value = ByteFormat.readLong(this.longBytes, 0);
      setLengthK(value);

      readBuffer(this.longBuffer, OFFSET_RECORD_COUNT);
      value = ByteFormat.readLong(this.longBytes, 0);
      this.recordCount = value;

      readBuffer(this.longBuffer, OFFSET_DATA_CAPACITY);
      value = ByteFormat.readLong(this.longBytes, 0);
      this.dataCapacity = value;
      // Recomputed with the same formula as open, so record offsets match those used when the file
      // was created.
      this.recordSize = (12L + this.dataCapacity);

      readBuffer(this.longBuffer, OFFSET_SLOT_COUNT);
      value = ByteFormat.readLong(this.longBytes, 0);
      this.slotCount = value;

      checkMagic(TRAILER_MAGIC, readMagic(OFFSET_TRAILER));
    }
    catch (IOException ex) {
      throw new FileLayerException(STRINGS[14]);
    }
    catch (UtilException ex) {
      throw new FileLayerException(STRINGS[15]);
    }
  }

  @Override
  protected int readDirtyField() throws FileLayerException
  {
    // Both dirty-field hooks delegate to the inherited field helpers at OFFSET_DIRTY.
    return readField(OFFSET_DIRTY);
  }

  @Override
  protected void updateDirtyField() throws FileLayerException
  {
    updateField(OFFSET_DIRTY);
  }

  private long recordOffset(long index)
  {
    // For example, with recordSize 4108, index 2 lands at 36 + 2 * 4108 = 8252.
    return OFFSET_DATA + index * this.recordSize;
  }
}
