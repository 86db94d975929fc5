package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.DataPage;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer2;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class IndexFile extends FileLayer2
{
  private static Logger log;
  public static final String NAME;
  private static final long MAGIC = 3924097254L;
  private static final long VERSION = 196864L;
  private static final long SIGNATURE_B = 3874286056L;
  private static final long SIGNATURE_C = 4041733346L;
  private static final int HEADER_LENGTH = 20;
  protected static final long MAGIC_OFFSET = 0L;
  protected static final long SIGNATURE_B_OFFSET = 4L;
  protected static final long HEADER_LENGTH_OFFSET = 8L;
  protected static final long VERSION_OFFSET = 10L;
  private static final long DIRTY_OFFSET = 14L;
  private static final long ID_OFFSET = 16L;
  private static final long PAGE_SIZE_OFFSET = 20L;
  private static final long PAGE_COUNT_OFFSET = 22L;
  private static final long RESERVED_OFFSET = 26L;
  private static final long SIGNATURE_C_OFFSET = 30L;
  protected static final long DATA_START_OFFSET = 34L;
  private FreeSpaceLayer cursor;
  private int pageSize;
  private boolean readOnly = false;

  private boolean fresh = true;
  private boolean tainted = false;
  private static final String[] strings;

  public IndexFile(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer paramPartitionSet)
    throws FileLayerException
  {
    super(paramPartitionSet);
    reset();
  }

  public synchronized int getPageSize()
  {
    return this.pageSize;
  }

  public synchronized long getLength() {
    if (getEntryCount() == 0) {
      return pageOffset(0L);
    }
    return pageOffset(getEntryCount() - 1) + getEntryLength();
  }

  @Override
  public synchronized String toString()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(super.toString());
    localStringBuffer.append(strings[2]).append(this.pageSize).append("\n");
    return localStringBuffer.toString();
  }

  public synchronized void create(File paramFile, QuotaTracker paramQuotaTracker)
    throws InvalidArgumentException, FileLayerException
  {
    ensureClosed();
    openFile(paramFile, false);
    try {
      this.file.seek(0L);
      if ((this.file.length() != 0L) || (this.file.position() != 0L)) {
        throw new FileLayerException(strings[0]);
      }
    }
    catch (IOException localIOException)
    {
      throw new FileLayerException(strings[1], localIOException);
    }

    setDirty(true);
    this.fresh = false;
    this.pageSize = 1024;
    this.entrySize = BlockFile.sizeForBlocks(this.pageSize);
    setPageCount(0);

    writeHeader();
    setOpened(true);
    if (paramQuotaTracker != null)
      paramQuotaTracker.update(getLength());
  }

  public synchronized void open(File paramFile)
    throws FileLayerException, DirtyException
  {
    ensureClosed();
    openFile(paramFile, true);
    load();
  }

  @Override
  public synchronized void save()
    throws FileLayerException
  {
    int i = RecordPointer.flushMode;
    if (isChanged()) {
      writePageCount();
      if (this.syncOnSave)
        try {
          this.file.sync();
        }
        catch (IOException localIOException) {
          throw new FileLayerException(strings[11], localIOException);
        }
      if (this.fresh) {
        if (this.tainted) {
          setDirty(false);
          if (i == 0)
            return;
        }
        setDirty(true);
        if (i == 0) {
          return;
        }
      }
      setDirty(false);
    }
  }

  @Override
  public synchronized void close()
    throws FileLayerException
  {
    try
    {
      save();
      if (this.cursor != null)
        this.cursor.close();
    }
    finally
    {
      if (this.file != null)
        this.file.close();
      if ((this.cursor != null) && (this.cursor.getDataFile() != null))
      {
        this.cursor.getDataFile().close();
      }

      reset();
    }
  }

  protected synchronized BlockFile attachPage(BlockFile paramBlockFile, QuotaTracker paramQuotaTracker)
    throws FileLayerException, DirtyException
  {
    DataPage localDataPage = null;

    localDataPage = createPage(this.owner.getIdentity(), getEntryCount());

    paramBlockFile.create(localDataPage, this, pageOffset(localDataPage.getIndex()));

    this.pageCount += 1;
    writePageCount();
    if (paramQuotaTracker != null)
      paramQuotaTracker.update(getEntryLength());
    return paramBlockFile;
  }

  public synchronized long pageOffset(long paramLong) {
    return 34L + paramLong * this.entrySize;
  }

  @Override
  protected synchronized void updateDirtyField() throws FileLayerException
  {
    writeDirtyFlag(14L);
  }

  @Override
  protected synchronized int readDirtyField() throws FileLayerException
  {
    return readDirtyFlag(14L);
  }

  private void reset()
  {
    this.pageSize = -1;
    this.pageCount = -1;
    setOpened(false);
    this.cursor = null;
  }

  public synchronized void openCursor()
    throws FileLayerException, DirtyException
  {
    initCursor();
    if (!this.cursor.isLoaded()) {
      this.cursor.open();
    }
  }

  public synchronized void initCursor() throws FileLayerException {
    if (this.cursor == null)
      this.cursor = new FreeSpaceLayer(this);
  }

  public synchronized FreeSpaceLayer getCursor()
  {
    return this.cursor;
  }

  private void writeHeader()
    throws FileLayerException
  {
    try
    {
      writeLong(3924097254L, 0L);
      writeLong(3874286056L, 4L);
      ByteFormat.putInt(intBytes, 0, 20);
      writeBytes(intBuf, 8L);
      ByteFormat.putLong(longBytes, 0, 196864L);
      writeBytes(longBuf, 10L);
      ByteFormat.putInt(intBytes, 0, getBlockSize());
      writeBytes(intBuf, 14L);
      ByteFormat.putLong(longBytes, 0, this.id);
      writeBytes(longBuf, 16L);
      ByteFormat.putInt(intBytes, 0, this.pageSize);
      writeBytes(intBuf, 20L);
      ByteFormat.putLong(longBytes, 0, this.pageCount);
      writeBytes(longBuf, 22L);
    }
    catch (IOException localIOException) {
      throw new FileLayerException(strings[4], localIOException);
    } catch (UtilException localUtilException) {
      throw new FileLayerException(strings[3], localUtilException);
    }

    writeLong(4041733346L, 30L);
  }

  private void readHeader()
    throws FileLayerException, DirtyException
  {
    try
    {
      verifyLong(3924097254L, readLong(0L));
      verifyLong(3874286056L, readLong(4L));
      readBytes(this.intBuf, 8L);
      int i = ByteFormat.getInt(intBytes, 0);
      readBytes(this.longBuf, 10L);
      expectLong(196864L, ByteFormat.getLong(longBytes, 0));
      verifyInt(20, i);
      readBytes(this.intBuf, 14L);
      setBlockSize(ByteFormat.getInt(intBytes, 0));
      this.fresh = isDirtyOnDisk();
      readBytes(this.longBuf, 16L);
      setId(ByteFormat.getLong(longBytes, 0));
      readBytes(this.intBuf, 20L);
      setPageSize(ByteFormat.getInt(intBytes, 0));
      this.entrySize = BlockFile.sizeForBlocks(this.pageSize);
      readBytes(this.longBuf, 22L);
      setPageCount((int)ByteFormat.getLong(longBytes, 0));
      if ((isDirtyOnDisk()) && (!this.readOnly)) {
        throw new DirtyException(strings[8], this.owner.getIdentity());
      }
    }
    catch (IOException localIOException) {
      throw new FileLayerException(strings[10]);
    } catch (UtilException localUtilException) {
      throw new FileLayerException(strings[9]);
    }
  }

  private void load()
    throws FileLayerException, DirtyException
  {
    setPageCount(0);
    readHeader();
    setOpened(true);
  }

  private void writePageCount()
    throws FileLayerException
  {
    try
    {
      ByteFormat.putLong(longBytes, 0, this.pageCount);
      writeBytes(longBuf, 22L);
    }
    catch (IOException localIOException) {
      throw new FileLayerException(strings[12]);
    } catch (UtilException localUtilException) {
      throw new FileLayerException(strings[13]);
    }
  }

  private void setPageSize(int paramInt) {
    this.pageSize = paramInt;
  }

  private void setPageCount(int paramInt) {
    this.pageCount = paramInt;
  }

  @Override
  public DataPage createPage(BlockStoreKey byteStore, long l) {
    return new DataPage(byteStore, l, PageType.IDX_PAGE_TYPE);
  }

  public synchronized FreeSpaceLayer getFreeSpace() throws FileLayerException {
    initCursor();
    return this.cursor;
  }

  public synchronized long getTotalFreeLength() throws FileLayerException, DirtyException {
    if (this.cursor == null) {
      openCursor();
    }
    return this.cursor.getTotalFreeLength();
  }

  public boolean isReadOnly() {
    return this.readOnly;
  }

  public void setReadOnly(boolean paramBoolean) {
    this.readOnly = paramBoolean;
  }

  public void markTainted() {
    this.tainted = true;
  }

  public boolean refreshPageCount()
    throws FileLayerException
  {
    try
    {
      long l1 = this.file.length();
      int i = BlockFile.sizeForBlocks(this.pageSize);
      if (l1 <= 34L) {
        return false;
      }
      long l2 = (l1 - 34L + (i - 1)) / i;
      if (this.pageCount == l2) {
        return false;
      }
      log.info(strings[6] + this.pageCount + strings[5] + 
        l2 + "");
      this.pageCount = (int)l2;
      writePageCount();
      return true;
    }
    catch (IOException localIOException) {
    }
    throw new FileLayerException(strings[7]);
  }

  @Override
  protected void setDirty(boolean paramBoolean)
    throws FileLayerException
  {
    super.setDirty(paramBoolean);
  }

  @Override
  protected void setBlockSize(int paramInt) throws FileLayerException
  {
    super.setBlockSize(paramInt);
  }

  // Decodes the string table character by character.
  static
  {
    String[] table = new String[14];
    String[] target = table;
    int slot = 0;
    String encoded = "";
    int next = 13;
    String nameValue = null;
    outer: while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int limit = length;
      int state;
      if (length == 1) {
        state = 0;
      } else {
        state = 1;
      }
      while (true) {
        if (state == 0) {
          char[] buffer = chars;
          int at = pos;
          while (true) {
            char c = buffer[at];
            int key;
            switch (pos % 5) {
            case 0:
              key = 83; break;
            case 1:
              key = 93; break;
            case 2:
              key = 50; break;
            case 3:
              key = 125; break;
            default:
              key = 119;
            }
            buffer[at] = (char)(c ^ key);
            pos++;
            if (limit != 0) {
              break;
            }
            buffer = chars;
            at = limit;
          }
          state = 1;
          continue;
        }
        if (limit <= pos) {
          String decoded = new String(chars).intern();
          switch (current) {
          case 0:
            target[slot] = decoded;
            target = table;
            slot = 2;
            encoded = "";
            next = 1;
            continue outer;
          case 1:
            target[slot] = decoded;
            target = table;
            slot = 3;
            encoded = "";
            next = 2;
            continue outer;
          case 2:
            target[slot] = decoded;
            target = table;
            slot = 4;
            encoded = "";
            next = 3;
            continue outer;
          case 3:
            target[slot] = decoded;
            target = table;
            slot = 5;
            encoded = "";
            next = 4;
            continue outer;
          case 4:
            target[slot] = decoded;
            target = table;
            slot = 6;
            encoded = "";
            next = 5;
            continue outer;
          case 5:
            target[slot] = decoded;
            target = table;
            slot = 7;
            encoded = "";
            next = 6;
            continue outer;
          case 6:
            target[slot] = decoded;
            target = table;
            slot = 8;
            encoded = "";
            next = 7;
            continue outer;
          case 7:
            target[slot] = decoded;
            target = table;
            slot = 9;
            encoded = "";
            next = 8;
            continue outer;
          case 8:
            target[slot] = decoded;
            target = table;
            slot = 10;
            encoded = "";
            next = 9;
            continue outer;
          case 9:
            target[slot] = decoded;
            target = table;
            slot = 11;
            encoded = "";
            next = 10;
            continue outer;
          case 10:
            target[slot] = decoded;
            target = table;
            slot = 12;
            encoded = "";
            next = 11;
            continue outer;
          case 11:
            target[slot] = decoded;
            target = table;
            slot = 13;
            encoded = "";
            next = 12;
            continue outer;
          case 12:
            target[slot] = decoded;
            break outer;
          case 13:
            nameValue = decoded;
            encoded = "";
            next = -1;
            continue outer;
          default:
            target[slot] = decoded;
            target = table;
            slot = 1;
            encoded = "";
            next = 0;
            continue outer;
          }
        }
        state = 0;
      }
    }
    NAME = nameValue;
    strings = table;
    log = Logger.getLogger(IndexFile.class.getName());
  }
}
