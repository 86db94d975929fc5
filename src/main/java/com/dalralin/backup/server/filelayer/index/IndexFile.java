/*
 * Manages an index file on disk: a fixed header followed by equal-sized page entries, each
 * entrySize bytes long, starting at DATA_START_OFFSET. create sets up an empty file and writes the
 * header, while open reads and checks the header and refuses a file left dirty unless the instance
 * is read-only. attachPage appends pages and rewrites the stored page count. save persists the
 * count and settles the dirty flag from fresh, tainted and RecordPointer.flushMode. A
 * FreeSpaceLayer cursor over this file is built on first use and is closed along with it.
 */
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
  /**
   * Header field positions, in bytes from the start of the file; page data begins at
   * DATA_START_OFFSET, right after SIGNATURE_C.
   */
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
  /**
   * Built on first use by initCursor, openCursor or getFreeSpace and cleared by reset, so each
   * open starts without one.
   */
  private FreeSpaceLayer cursor;
  private int pageSize;
  /**
   * When true, readHeader accepts a file whose dirty flag is set instead of throwing
   * DirtyException.
   */
  private boolean readOnly = false;

  /**
   * Set to false by create. After open it holds the on-disk dirty state, so it can stay true only
   * for a read-only open of a dirty file. save combines it with tainted.
   */
  private boolean fresh = true;
  /**
   * Set only by markTainted and never cleared here; it matters to save only while fresh is true.
   */
  private boolean tainted = false;
  private static final String[] strings;

  public IndexFile(com.dalralin.backup.server.filelayer.partition.PartitionFileLayer owner)
    throws FileLayerException
  {
    super(owner);
    // Page size and count become -1 and the file is marked unopened, so nothing is usable until
    // create or open.
    reset();
  }

  public synchronized int getPageSize()
  {
    return this.pageSize;
  }

  /**
   * Returns the byte position just past the last page. With no entries this is DATA_START_OFFSET
   * (34); otherwise it is the start of the last entry plus one entry length. For example, three
   * entries of size E give 34 + 2E + getEntryLength().
   */
  public synchronized long getLength() {
    if (getEntryCount() == 0) {
      return pageOffset(0L);
    }
    return pageOffset(getEntryCount() - 1) + getEntryLength();
  }

  @Override
  public synchronized String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append(strings[2]).append(this.pageSize).append("\n");
    return sb.toString();
  }

  public synchronized void create(File path, QuotaTracker quota)
    throws InvalidArgumentException, FileLayerException
  {
    ensureClosed();
    openFile(path, false);
    try {
      this.file.seek(0L);
      // Refuses any file that already has content, so create never builds over an existing file.
      if ((this.file.length() != 0L) || (this.file.position() != 0L)) {
        throw new FileLayerException(strings[0]);
      }
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[1], e);
    }

    // The dirty flag is set before the header and the first page count are written; a later save
    // clears it.
    setDirty(true);
    this.fresh = false;
    // New files always use 1024-block pages; entrySize is the byte size BlockFile gives for that
    // many blocks, and pageOffset depends on it.
    this.pageSize = 1024;
    this.entrySize = BlockFile.sizeForBlocks(this.pageSize);
    setPageCount(0);

    writeHeader();
    setOpened(true);
    // The quota is charged with the header-only length, since the page count is zero.
    if (quota != null)
      quota.update(getLength());
  }

  public synchronized void open(File path)
    throws FileLayerException, DirtyException
  {
    ensureClosed();
    // The file is opened before load runs, so load can still throw DirtyException or
    // FileLayerException after this point.
    openFile(path, true);
    load();
  }

  @Override
  public synchronized void save()
    throws FileLayerException
  {
    int i = RecordPointer.flushMode;
    // Nothing is written unless isChanged reports changes. Traced through the branches: a file
    // that is not fresh always ends clean, and a fresh, untainted file ends dirty only when
    // flushMode is 0. With a non-zero flushMode, a fresh file is set dirty and then cleared. A
    // fresh, tainted file ends clean in either mode.
    if (isChanged()) {
      // The page count is written before the optional sync, so the sync covers it.
      writePageCount();
      if (this.syncOnSave)
        try {
          this.file.sync();
        }
        catch (IOException e) {
          throw new FileLayerException(strings[11], e);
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
    // save runs first. The finally block closes the file and the cursor's data file and calls
    // reset even if save or the cursor close throws, so the instance ends closed either way.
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

  protected synchronized BlockFile attachPage(BlockFile page, QuotaTracker quota)
    throws FileLayerException, DirtyException
  {
    DataPage dataPage = null;

    // The new page's index is the current entry count, so pages are appended in order and each
    // lands at pageOffset of its index.
    dataPage = createPage(this.owner.getIdentity(), getEntryCount());

    page.create(dataPage, this, pageOffset(dataPage.getIndex()));

    // The new count goes to the header at once rather than waiting for save.
    this.pageCount += 1;
    writePageCount();
    if (quota != null)
      quota.update(getEntryLength());
    return page;
  }

  /**
   * Entries are fixed-size and packed after the header. With an entrySize of 1000, page 2 starts
   * at 34 + 2 * 1000 = 2034. entrySize must already be set by create or open.
   */
  public synchronized long pageOffset(long pageIndex) {
    return DATA_START_OFFSET + pageIndex * this.entrySize;
  }

  @Override
  protected synchronized void updateDirtyField() throws FileLayerException
  {
    writeDirtyFlag(DIRTY_OFFSET);
  }

  @Override
  protected synchronized int readDirtyField() throws FileLayerException
  {
    return readDirtyFlag(DIRTY_OFFSET);
  }

  private void reset()
  {
    // -1 marks the page size and count as unknown until create or load sets them.
    this.pageSize = -1;
    this.pageCount = -1;
    setOpened(false);
    this.cursor = null;
  }

  public synchronized void openCursor()
    throws FileLayerException, DirtyException
  {
    // The cursor is opened only when it is not yet loaded, so repeated calls do not reopen it.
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
      // Fields are written in offset order, and SIGNATURE_C is written last, after every other
      // field.
      writeLong(MAGIC, MAGIC_OFFSET);
      writeLong(SIGNATURE_B, SIGNATURE_B_OFFSET);
      ByteFormat.putInt(intBytes, 0, HEADER_LENGTH);
      writeBytes(intBuf, HEADER_LENGTH_OFFSET);
      ByteFormat.putLong(longBytes, 0, VERSION);
      writeBytes(longBuf, VERSION_OFFSET);
      ByteFormat.putInt(intBytes, 0, getBlockSize());
      writeBytes(intBuf, DIRTY_OFFSET);
      ByteFormat.putLong(longBytes, 0, this.id);
      writeBytes(longBuf, ID_OFFSET);
      ByteFormat.putInt(intBytes, 0, this.pageSize);
      writeBytes(intBuf, PAGE_SIZE_OFFSET);
      ByteFormat.putLong(longBytes, 0, this.pageCount);
      writeBytes(longBuf, PAGE_COUNT_OFFSET);
    }
    catch (IOException e) {
      throw new FileLayerException(strings[4], e);
    } catch (UtilException e) {
      throw new FileLayerException(strings[3], e);
    }

    writeLong(SIGNATURE_C, SIGNATURE_C_OFFSET);
  }

  private void readHeader()
    throws FileLayerException, DirtyException
  {
    try
    {
      // Magic and signature are checked before any other field is used; the stored header length
      // is read here but compared with HEADER_LENGTH only after the version.
      verifyLong(MAGIC, readLong(MAGIC_OFFSET));
      verifyLong(SIGNATURE_B, readLong(SIGNATURE_B_OFFSET));
      readBytes(this.intBuf, HEADER_LENGTH_OFFSET);
      int headerLength = ByteFormat.getInt(intBytes, 0);
      readBytes(this.longBuf, VERSION_OFFSET);
      expectLong(VERSION, ByteFormat.getLong(longBytes, 0));
      verifyInt(HEADER_LENGTH, headerLength);
      readBytes(this.intBuf, DIRTY_OFFSET);
      setBlockSize(ByteFormat.getInt(intBytes, 0));
      // fresh records the on-disk dirty state before the dirty check below can throw.
      this.fresh = isDirtyOnDisk();
      readBytes(this.longBuf, ID_OFFSET);
      setId(ByteFormat.getLong(longBytes, 0));
      readBytes(this.intBuf, PAGE_SIZE_OFFSET);
      setPageSize(ByteFormat.getInt(intBytes, 0));
      // entrySize is recomputed from the stored page size so that pageOffset matches the file's
      // layout.
      this.entrySize = BlockFile.sizeForBlocks(this.pageSize);
      readBytes(this.longBuf, PAGE_COUNT_OFFSET);
      setPageCount((int)ByteFormat.getLong(longBytes, 0));
      // The dirty check comes last. A read-only caller gets every field loaded, while a writable
      // open of a dirty file throws DirtyException carrying the owner's identity.
      if ((isDirtyOnDisk()) && (!this.readOnly)) {
        throw new DirtyException(strings[8], this.owner.getIdentity());
      }
    }
    catch (IOException e) {
      throw new FileLayerException(strings[10]);
    } catch (UtilException e) {
      throw new FileLayerException(strings[9]);
    }
  }

  private void load()
    throws FileLayerException, DirtyException
  {
    // The count is zeroed before the header is read, and the file is marked opened only if
    // readHeader returns normally.
    setPageCount(0);
    readHeader();
    setOpened(true);
  }

  private void writePageCount()
    throws FileLayerException
  {
    try
    {
      // Only the page-count field is rewritten; the rest of the header is left untouched.
      ByteFormat.putLong(longBytes, 0, this.pageCount);
      writeBytes(longBuf, PAGE_COUNT_OFFSET);
    }
    catch (IOException e) {
      throw new FileLayerException(strings[12]);
    } catch (UtilException e) {
      throw new FileLayerException(strings[13]);
    }
  }

  private void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  private void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }

  @Override
  public DataPage createPage(BlockStoreKey store, long index) {
    // Every page this file creates carries IDX_PAGE_TYPE.
    return new DataPage(store, index, PageType.IDX_PAGE_TYPE);
  }

  public synchronized FreeSpaceLayer getFreeSpace() throws FileLayerException {
    // The cursor is built if needed but not opened; openCursor does that.
    initCursor();
    return this.cursor;
  }

  public synchronized long getTotalFreeLength() throws FileLayerException, DirtyException {
    // The cursor is opened only when none exists. A cursor already built by initCursor or
    // getFreeSpace is used as it is, without being opened here.
    if (this.cursor == null) {
      openCursor();
    }
    return this.cursor.getTotalFreeLength();
  }

  public boolean isReadOnly() {
    return this.readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void markTainted() {
    this.tainted = true;
  }

  /**
   * Derives the page count from the file length, rounding up so a partly written last page still
   * counts. With pageBytes of 1000 and a length of 2534, (2500 + 999) / 1000 = 3. Returns false
   * when nothing lies past the header or the count already matches. Otherwise it logs, stores and
   * writes the new count and returns true; an IOException ends in FileLayerException.
   */
  public boolean refreshPageCount()
    throws FileLayerException
  {
    try
    {
      long fileLength = this.file.length();
      int pageBytes = BlockFile.sizeForBlocks(this.pageSize);
      if (fileLength <= DATA_START_OFFSET) {
        return false;
      }
      long storedPages = (fileLength - DATA_START_OFFSET + (pageBytes - 1)) / pageBytes;
      if (this.pageCount == storedPages) {
        return false;
      }
      log.info(strings[6] + this.pageCount + strings[5] + 
        storedPages + "");
      this.pageCount = (int)storedPages;
      writePageCount();
      return true;
    }
    catch (IOException e) {
    }
    throw new FileLayerException(strings[7]);
  }

  @Override
  protected void setDirty(boolean dirty)
    throws FileLayerException
  {
    super.setDirty(dirty);
  }

  @Override
  protected void setBlockSize(int value) throws FileLayerException
  {
    super.setBlockSize(value);
  }

  // Decodes the string table character by character.
  static
  {
    // Fills a 14-slot table that becomes strings, with NAME taken from its own step; the logger is
    // created only after both are assigned.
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
            // Each character is XORed with one of five keys, chosen by its position modulo 5.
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
          // The case of the finished string picks its slot and the next step; the chain ends once
          // case 12 stores its value.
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
