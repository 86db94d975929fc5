/*
 * Holds a bitmap of 64-bit words together with a running count of set bits per word, so that rank
 * can tell how many bits are set before a position with one table-based popcount plus one array
 * lookup. A bitmap is either built empty from a bit count and filled in ascending word order
 * through appendBytes and setWord, or loaded from a byte array or a DataFile. writeTo saves it in
 * the layout the loaders parse: a magic value, two word counts, a second magic, the words as
 * longs, a third magic, then the running counts as unsigned 32-bit values. getSize and
 * sizeForCount report that layout's byte length, and popcounts come from a 65536-entry table
 * filled once at class load.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.io.DataReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.util.OffsetBitmap;
import com.dalralin.util.LEParse;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RankedBitmap extends OffsetBitmap
{
  private static Logger log = Logger.getLogger(RankedBitmap.class.getName());
  private static final int BUFFER_SIZE = 4096;
  private static final int BLOCK_SIZE = 4096;
  private static final long MAGIC_HEADER = 4092457965l;
  private static final long MAGIC_COUNTS = 4092453619l;
  private static final long MAGIC_OFFSETS = 4092453603l;
  private static final int LONG_BYTES = 8;
  private static final int INT_BYTES = 4;
  private static final int SIZE_FIELD_BYTES = 4;
  private static final int CHECK_BYTES = 4;
  private static final int DOUBLE_LONG_BYTES = 8;
  private static final int HEADER_BYTES = 12;
  private static final int PREFIX_BYTES = 16;
  public static final int MAX_INDEX = Integer.MAX_VALUE;
  private static final int BIT_TABLE_SIZE = 65536;
  /**
   * Indexed by a 16-bit value, gives its number of set bits; countSetBits adds four lookups per
   * long.
   */
  private static int[] BIT_COUNTS;
  /**
   * Entry i holds the number of set bits in words 0 through i, as kept up by setWord; rank reads
   * the entry before the target word.
   */
  private int[] rankCounts;
  private int lastIndex;
  /**
   * Index of the word setWord last moved to; setWord rejects lower indices, so words must be
   * written in ascending order.
   */
  private int writeIndex;
  /**
   * Serialized byte length, computed by sizeFor from the word count.
   */
  private int size;
  private static final String[] messages;
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    messages = decoded;
    // The table is allocated here, before initBitCounts fills it; reversing these two lines would
    // make initBitCounts write into a null array.
    BIT_COUNTS = new int[BIT_TABLE_SIZE];
    initBitCounts();
  }

  // XOR-decodes a string with a repeating five-value key
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 116;
        break;
      case 1:
        key = 15;
        break;
      case 2:
        key = 27;
        break;
      case 3:
        key = 33;
        break;
      default:
        key = 60;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Parses the saved layout from a byte array starting at offset, checking the three magic values
   * along the way; size is derived from the word count alone. A UtilException raised while parsing
   * is rethrown as a FileLayerException, and writeIndex keeps its Java default of 0.
   */
  public RankedBitmap(byte[] data, int offset)
    throws FileLayerException
  {
    try
    {
      FileLayer.checkMagic(MAGIC_HEADER, LEParse.getUInt(data, offset));

      int len = (int)LEParse.getUInt(data, 
        offset + 4);
      int rlen = (int)LEParse.getUInt(data, 
        offset + 8);
      FileLayer.checkMagic(MAGIC_COUNTS, LEParse.getUInt(data, offset + 12));
      // Skips the 16-byte prefix made of the two magic values and the two counts.
      int position = offset + 12 + 4;
      this.size = sizeFor(len);
      this.words = new long[len];
      this.rankCounts = new int[rlen];
      for (int i = 0; i < len; i++)
      {
        this.words[i] = LEParse.getLong(data, position);
        position += 8;
      }
      FileLayer.checkMagic(MAGIC_OFFSETS, LEParse.getUInt(data, position));
      position += 4;
      for (int i = 0; i < rlen; i++)
      {
        this.rankCounts[i] = (int)LEParse.getUInt(data, position);

        position += 4;
      }
    }
    catch (UtilException e)
    {
      throw new FileLayerException(messages[1], e);
    }
  }

  /**
   * Loads the same layout as the byte-array constructor, reading through readBuffered.
   */
  public RankedBitmap(DataFile ra, long offset) throws FileLayerException
  {
    readBuffered(ra, offset);
  }

  private void readFrom(DataFile ra, long offset) throws FileLayerException {
    byte[] data1 = new byte[4];
    Arrays.fill(data1, (byte)0);
    ByteBuffer buffer1 = ByteBuffer.wrap(data1);
    byte[] data2 = new byte[8];
    Arrays.fill(data2, (byte)0);
    ByteBuffer buffer2 = ByteBuffer.wrap(data2);
    byte[] data3 = new byte[BUFFER_SIZE];
    Arrays.fill(data3, (byte)0);
    ByteBuffer buffer3 = ByteBuffer.wrap(data3);

    int src_pos = 0;
    try {
      ra.read(buffer1, offset);
      FileLayer.checkMagic(MAGIC_HEADER, LEParse.getUInt(data1, 0));

      ra.read(buffer1, offset + 4l);
      int len = (int)LEParse.getUInt(data1, 0);
      ra.read(buffer1, offset + 8l);
      int rlen = (int)LEParse.getUInt(data1, 0);
      ra.read(buffer1, offset + 12l);
      FileLayer.checkMagic(MAGIC_COUNTS, LEParse.getUInt(data1, 0));
      long position = offset + 12l + 4l;

      this.size = sizeFor(len);
      this.words = new long[len];
      this.rankCounts = new int[rlen];

      src_pos = data3.length;
      for (int i = 0; i < len; i++) {
        if (src_pos + 8 > data3.length) {
          ra.read(buffer3, position);
          src_pos = 0;
        }
        this.words[i] = LEParse.getLong(data3, src_pos);
        src_pos += 8;
        position += 8l;
      }
      ra.read(buffer1, position);

      FileLayer.checkMagic(MAGIC_OFFSETS, LEParse.getUInt(data1, 0));
      position += 4l;

      Arrays.fill(data3, (byte)0);
      src_pos = data3.length;
      for (int i = 0; i < rlen; i++) {
        if (src_pos + 4 > data3.length) {
          if (ra.read(buffer3, position) == -1) {
            throw new FileLayerException(messages[0]);
          }

          src_pos = 0;
        }

        this.rankCounts[i] = (int)LEParse.getUInt(data3, src_pos);

        src_pos += 4;
        position += 4l;
      }
    }
    catch (UtilException e)
    {
      throw new FileLayerException(messages[1], e);
    }
    catch (IOException e) {
      throw new FileLayerException(messages[1], e);
    }
  }

  private void readBuffered(DataFile ra, long offset)
    throws FileLayerException
  {
    // The reader moves forward from offset with a BUFFER_SIZE buffer, so the fields are taken in
    // exactly the order writeTo emits them.
    DataReader dr = new DataReader(ra, BUFFER_SIZE);
    try {
      dr.seek(offset);

      FileLayer.checkMagic(MAGIC_HEADER, dr.readUInt());
      int len = (int)dr.readUInt();
      int rlen = (int)dr.readUInt();
      FileLayer.checkMagic(MAGIC_COUNTS, dr.readUInt());

      this.size = sizeFor(len);
      this.words = new long[len];

      for (int i = 0; i < len; i++) {
        this.words[i] = dr.readLong();
      }

      FileLayer.checkMagic(MAGIC_OFFSETS, dr.readUInt());

      this.rankCounts = new int[rlen];

      for (int i = 0; i < rlen; i++)
        this.rankCounts[i] = (int)dr.readUInt();
    }
    catch (UtilException e)
    {
      throw new FileLayerException(messages[1], e);
    }
  }

  /**
   * Creates an empty bitmap whose words array comes from the superclass for count bits; the
   * running counts start at zero, one per word. A negative count throws a UtilException, after the
   * superclass constructor has already run with it.
   */
  public RankedBitmap(int count) throws UtilException {
    super(count);
    if ((count > 2147483647) || (count < 0)) {
      throw new UtilException(messages[8] + 
        count + messages[2]);
    }

    this.lastIndex = -1;
    this.writeIndex = 0;
    this.rankCounts = new int[this.words.length];
    Arrays.fill(this.rankCounts, 0);

    this.size = sizeFor(this.words.length);
  }

  /**
   * Packs length bytes from data into words starting at word 0 and returns the total number of set
   * bits stored. Because every call starts at word 0, on a bitmap whose writeIndex is past 0 the
   * first setWord throws.
   */
  public int appendBytes(byte[] data, int length) throws FileLayerException
  {
    int ret = 0;

    // Rounds up to whole words: a length of 10 gives 2 words, the second holding bytes 8 and 9 in
    // its low 16 bits.
    int nwords = (length + 8 - 1) / 8;

    // pack the bytes little-endian into 64-bit words
    for (int i = 0; i < nwords; i++) {
      long w = 0L;
      // The bound on i * 8 + j stops a partial last word at the end of the data; byte j lands at
      // bit 8 * j, so data[0] becomes the lowest byte.
      for (int j = 0; (j < 8) && (i * 8 + j < length); j++) {
        w |= (data[(i * 8 + j)] & 0xFFL) << j * 8;
      }
      ret += setWord(i, w);
    }

    return ret;
  }

  // number of set bits before the given bit position
  public int rank(long bit) throws FileLayerException {
    // Adds the set bits below bitOffset in the bit's own word to the running total through the
    // previous word; word 0 has no previous total. A word index past the array throws instead of
    // reading out of bounds.
    long bitOffset = bit & 0x3F;
    int pos = wordIndex(bit);
    if (pos >= this.words.length) {
      throw new FileLayerException(messages[11]);
    }
    long w = this.words[pos];
    // Shifting -1 left by the offset and flipping all bits leaves the low bitOffset bits set: an
    // offset of 3 gives 0b111, and an offset of 0 gives 0, so a bit at the start of a word counts
    // only the earlier words.
    long mask = (-1L << (int)bitOffset ^ 0xFFFFFFFFFFFFFFFFL);

    w &= mask;
    return pos > 0 ? 
      countSetBits(w) + this.rankCounts[(pos - 1)] : countSetBits(w);
  }

  /**
   * Stores one word, adds its popcount to the running total and returns that popcount. Moving to a
   * higher index first copies the total from writeIndex into the new slot and, when words were
   * skipped, into the slot just before it, so rank on those entries reads a cumulative value.
   */
  private int setWord(int numWord, long word) throws FileLayerException {
    if (numWord >= this.words.length) {
      throw new FileLayerException(messages[6] + 
        numWord + messages[7] + this.words.length + messages[5]);
    }
    if (this.writeIndex != numWord) {
      if (numWord < this.writeIndex)
        throw new FileLayerException(messages[4] + 
          numWord + messages[3] + this.writeIndex + messages[2]);

      this.rankCounts[numWord] = this.rankCounts[this.writeIndex];
      if (this.writeIndex + 1 != numWord) {
        this.rankCounts[(numWord - 1)] = 
          this.rankCounts[this.writeIndex];
      }
      this.writeIndex = numWord;
    }
    int c = countSetBits(word);
    this.rankCounts[numWord] += c;
    this.words[numWord] = word;
    return c;
  }

  /**
   * Saves the words and running counts in the layout the loaders parse, writing words.length for
   * both counts. A UtilException or FileLayerException from the writer is wrapped in a new
   * FileLayerException.
   */
  public void writeTo(DataFile ra, long offset)
    throws FileLayerException
  {
    BufferedFileWriter bfw = new BufferedFileWriter(ra, BUFFER_SIZE, null);
    try {
      bfw.seek(offset);
      bfw.writeUInt(MAGIC_HEADER);
      bfw.writeUInt(this.words.length);
      bfw.writeUInt(this.words.length);
      bfw.writeUInt(MAGIC_COUNTS);
      for (long word : this.words) {
        bfw.writeLong(word);
        // The string for each word is built only when trace logging is on.
        if (log.isTraceEnabled()) {
          log.trace(messages[9] + 
            word + messages[2]);
        }
      }
      bfw.writeUInt(MAGIC_OFFSETS);
      for (long offs : this.rankCounts) {
        bfw.writeUInt(offs);
      }
      // Pushes the last partly filled buffer to the file, so the tail of the layout is written
      // before the method returns.
      bfw.flush();
    } catch (UtilException e) {
      throw new FileLayerException(messages[10], e);
    } catch (FileLayerException e) {
      throw new FileLayerException(messages[10], e);
    }
  }

  public int getSize() {
    return this.size;
  }

  private static int sizeFor(int len)
  {
    // The total is 16 bytes of prefix, 8 per word, 4 for the offsets magic and 4 per running
    // count: a len of 2 gives 16 + 16 + 4 + 8 = 44.
    return 16 + len * 8 + 
      4 + len * 4;
  }

  public static int sizeForCount(int count) {
    // The word count is count divided by 64, rounded up: 64 bits give 1 word, 65 give 2, and 0
    // gives (-1 >> 6) + 1 = 0.
    int len = (count - 1 >> 6) + 1;
    return sizeFor(len);
  }

  private static int countBits(int val) {
    // Counts bits by testing and shifting; it is only called with 0 to 65535, where the arithmetic
    // shift always ends at 0.
    int i = 0;
    while (val != 0) {
      i += (val & 1);
      val >>= 1;
    }
    return i;
  }

  private static void initBitCounts() {
    for (int i = 0; i < BIT_TABLE_SIZE; i++)
      BIT_COUNTS[i] = countBits(i);
  }

  private int countSetBits(long val)
  {
    // Sums table lookups for the four 16-bit slices; the 0xFFFF mask drops the sign-extended bits
    // from >>, so negative longs count correctly. For example, 0x0000000100000003 gives 2 + 0 + 1
    // + 0 = 3.
    return BIT_COUNTS[(int)(val & 0xFFFF)] + 
      BIT_COUNTS[(int)(val >> 16 & 0xFFFF)] + 
      BIT_COUNTS[(int)(val >> 32 & 0xFFFF)] + 
      BIT_COUNTS[(int)(val >> 48 & 0xFFFF)];
  }
}
