/*
 * Holds a reference to a record as a file number, an offset and a slot, and converts it to and
 * from a 6-byte big-endian form: one byte of file number, three of offset and two of slot.
 * validate and isValid check only upper limits, so the -1 values that reset sets pass both. The
 * static flushMode is shared with IndexFile.save, where 0 changes how the dirty flag is settled.
 */
package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class RecordPointer
{
  public static final int MAX_FILE_NUMBER = 255;
  /**
   * The largest value three bytes can hold; only create uses it, and it is above
   * MAX_RECORD_OFFSET.
   */
  private static final int MAX_OFFSET = 16777215;
  public static final int MAX_RECORD_OFFSET = 999999;
  public static final int PAGE_LIMIT = 1000000;
  public static final int MAX_SLOT = 65535;
  public static final int SIZE = 6;
  public int fileNumber;
  public long offset;
  public int slot;
  /**
   * A global mode read by IndexFile.save; with 0, a fresh and untainted index stays dirty after a
   * save.
   */
  public static int flushMode;
  private static final String[] strings;

  public RecordPointer()
  {
    reset();
  }

  public RecordPointer(int fileNumber, int offset, int slot)
    throws FileLayerException
  {
    this.fileNumber = fileNumber;
    this.offset = offset;
    this.slot = slot;
    // Throws if any field is above its limit; negative values are accepted.
    validate();
  }

  /**
   * Every field gets its largest encodable value. Because the offset is 16777215, isValid returns
   * false for this pointer and validate would throw.
   */
  public static RecordPointer create()
    throws FileLayerException
  {
    RecordPointer pointer = new RecordPointer();
    pointer.fileNumber = MAX_FILE_NUMBER;
    pointer.offset = MAX_OFFSET;
    pointer.slot = MAX_SLOT;
    return pointer;
  }

  /**
   * Puts -1 in all fields; the limit checks compare only upper bounds, so this state passes them.
   */
  public void reset()
  {
    this.fileNumber = -1;
    this.offset = -1L;
    this.slot = -1;
  }

  public void copyTo(RecordPointer target)
  {
    target.slot = this.slot;
    target.fileNumber = this.fileNumber;
    target.offset = this.offset;
  }

  /**
   * Compares the three fields one by one; other must not be null.
   */
  public boolean sameAs(RecordPointer other) {
    if (other.fileNumber != this.fileNumber) return false;
    if (other.offset != this.offset) return false;
    if (other.slot != this.slot) return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(strings[11]).append(this.fileNumber);
    sb.append(strings[10]).append(this.offset);
    sb.append(strings[12]).append(this.slot);
    sb.append("");
    return sb.toString();
  }

  /**
   * Reads the first SIZE bytes big-endian, masking each byte to 0..255 so no sign bits leak in.
   * For example, bytes 01 00 01 00 00 02 give file number 1, offset 256 and slot 2. The masking
   * bounds the file number and the slot, so validate can reject only the offset here.
   */
  public void readFrom(byte[] bytes)
    throws FileLayerException
  {
    if (bytes.length < SIZE) {
      throw new FileLayerException(strings[9] + new Integer(SIZE).toString() + strings[8]);
    }
    this.fileNumber = (0xFF & bytes[0]);
    this.offset = (((0xFF & bytes[1]) << 16 | (0xFF & bytes[2]) << 8 | 0xFF & bytes[3]) & 0xFFFFFF);
    this.slot = (((0xFF & bytes[4]) << 8 | 0xFF & bytes[5]) & 0xFFFF);
    validate();
  }

  /**
   * Writes the same layout without validating. Bits above each field's width are dropped, so an
   * offset of 16777216 would be written as 0.
   */
  public void writeTo(byte[] bytes)
    throws FileLayerException
  {
    if (bytes.length < SIZE) {
      throw new FileLayerException(strings[7] + new Integer(SIZE).toString() + strings[8]);
    }
    bytes[0] = (byte)(this.fileNumber & 0xFF);
    bytes[1] = (byte)(this.offset >> 16 & 0xFF);
    bytes[2] = (byte)(this.offset >> 8 & 0xFF);
    bytes[3] = (byte)(this.offset & 0xFF);
    bytes[4] = (byte)(this.slot >> 8 & 0xFF);
    bytes[5] = (byte)(this.slot & 0xFF);
  }

  /**
   * Checks only upper limits; negative fields pass.
   */
  public void validate() throws FileLayerException
  {
    if (this.fileNumber > MAX_FILE_NUMBER)
      throw new FileLayerException(strings[6] + new Integer(this.fileNumber).toString() + strings[3] + new Integer(MAX_FILE_NUMBER).toString() + strings[1]);
    if (this.offset > MAX_RECORD_OFFSET)
      throw new FileLayerException(strings[5] + new Long(this.offset).toString() + strings[2] + new Integer(MAX_RECORD_OFFSET).toString() + strings[1]);
    if (this.slot > MAX_SLOT)
      throw new FileLayerException(strings[4] + new Integer(this.slot).toString() + strings[0] + new Integer(MAX_SLOT).toString() + strings[1]);
  }

  public boolean isValid()
  {
    if (this.fileNumber > MAX_FILE_NUMBER) return false;
    if (this.offset > MAX_RECORD_OFFSET) return false;
    if (this.slot > MAX_SLOT) return false;
    return true;
  }

  /**
   * Unlike validate, this also rejects negative numbers such as the -1 that reset sets.
   */
  public static boolean isValidFileNumber(int fileNumber) {
    return (fileNumber >= 0) && (fileNumber <= MAX_FILE_NUMBER);
  }

  public static void checkFileNumber(int fileNumber) throws FileLayerException {
    if (!isValidFileNumber(fileNumber))
      throw new FileLayerException(strings[6] + new Integer(fileNumber).toString() + strings[3] + new Integer(MAX_FILE_NUMBER).toString() + strings[1]);
  }

  // Decodes the string table character by character.
  static
  {
    // Fills the 13 strings used by toString and by the exception messages in readFrom, writeTo,
    // validate and checkFileNumber.
    String[] table = new String[13];
    String[] target = table;
    int slot = 0;
    String encoded = "";
    int next = -1;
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
              key = 55; break;
            case 1:
              key = 80; break;
            case 2:
              key = 52; break;
            case 3:
              key = 84; break;
            default:
              key = 95;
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
            break outer;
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
    strings = table;
  }
}
