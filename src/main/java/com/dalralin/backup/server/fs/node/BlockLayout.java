/*
 * Parses a fixed-layout boot-sector block into fields and exposes them through getters and
 * setters. parse first checks a 32-bit additive checksum, which only logs on mismatch. It then
 * copies the jump code and requires the 8-byte OEM name to match an expected value. After that it
 * reads each field at a fixed byte offset through the BinaryReader given to setReader, so
 * setReader must be called before parse. Messages, the expected name and the charset name come
 * from a static string table filled at class load.
 */
package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Node2;
import com.dalralin.backup.server.fs.StreamSource;
import com.dalralin.backup.server.web.screens.ScreenState;

import org.apache.log4j.Logger;

public class BlockLayout implements Node2 {
   /**
    * Exactly three bytes after parse, copied verbatim from the start of the block.
    */
   protected byte[] jumpCode;
   protected String oemName;
   protected int bytesPerSector;
   protected int sectorsPerCluster;
   protected int reservedSectors;
   protected int fatCount;
   protected int rootEntries;
   protected int totalSectors16;
   /**
    * Kept as the raw signed byte; getType widens it to the range 0 to 255.
    */
   protected byte mediaType;
   protected int sectorsPerFat;
   protected int sectorsPerTrack;
   protected int heads;
   protected long hiddenSectors;
   protected long totalSectors;
   protected long fatSize;
   protected long rootCluster;
   protected long fsInfoSector;
   protected int driveNumber;
   protected int bootSignature;
   protected long volumeSerial;
   /**
    * parse calls this reader for every field after the OEM name, so it must be set before parse
    * runs.
    */
   private BinaryReader reader;
   private StreamSource blockRange;
   /**
    * Filled once by the static initializer below. Going by how they are used, index 0 is the
    * checksum warning prefix, 1 the rejection message, 2 the expected OEM name and 3 the charset
    * name.
    */
   private static final String[] strings;
   private static Logger log = Logger.getLogger(BlockLayout.class.getName());

   public void setReader(BinaryReader reader) {
      this.reader = reader;
   }

   public BinaryReader getReader() {
      return this.reader;
   }

   public StreamSource getBlockRange() {
      return this.blockRange;
   }

   public void setBlockRange(StreamSource blockRange) {
      this.blockRange = blockRange;
   }

   public byte[] getJumpCode() {
      return this.jumpCode;
   }

   public void setJumpCode(byte[] jumpCode) {
      this.jumpCode = jumpCode;
   }

   public String getOemName() {
      return this.oemName;
   }

   public void setOemName(String oemName) {
      this.oemName = oemName;
   }

   public int getBytesPerSector() {
      return this.bytesPerSector;
   }

   public void setBytesPerSector(int bytesPerSector) {
      this.bytesPerSector = bytesPerSector;
   }

   public int getSectorsPerCluster() {
      return this.sectorsPerCluster;
   }

   public void setSectorsPerCluster(int sectorsPerCluster) {
      this.sectorsPerCluster = sectorsPerCluster;
   }

   /**
    * Product of the two parsed values, so it is 0 until both are set; for example, 512 bytes per
    * sector and 8 sectors per cluster give 4096.
    */
   public int getClusterSize() {
      return this.getBytesPerSector() * this.getSectorsPerCluster();
   }

   public int getReservedSectors() {
      return this.reservedSectors;
   }

   public void setReservedSectors(int reservedSectors) {
      this.reservedSectors = reservedSectors;
   }

   public int getFatCount() {
      return this.fatCount;
   }

   public void setFatCount(int fatCount) {
      this.fatCount = fatCount;
   }

   public int getRootEntries() {
      return this.rootEntries;
   }

   public void setRootEntries(int rootEntries) {
      this.rootEntries = rootEntries;
   }

   public int getTotalSectors16() {
      return this.totalSectors16;
   }

   public void setTotalSectors16(int totalSectors16) {
      this.totalSectors16 = totalSectors16;
   }

   public byte getMediaType() {
      return this.mediaType;
   }

   public void setMediaType(byte mediaType) {
      this.mediaType = mediaType;
   }

   public int getSectorsPerFat() {
      return this.sectorsPerFat;
   }

   public void setSectorsPerFat(int sectorsPerFat) {
      this.sectorsPerFat = sectorsPerFat;
   }

   public int getSectorsPerTrack() {
      return this.sectorsPerTrack;
   }

   public void setSectorsPerTrack(int sectorsPerTrack) {
      this.sectorsPerTrack = sectorsPerTrack;
   }

   public int getHeads() {
      return this.heads;
   }

   public void setHeads(int heads) {
      this.heads = heads;
   }

   public long getHiddenSectors() {
      return this.hiddenSectors;
   }

   public void setHiddenSectors(long hiddenSectors) {
      this.hiddenSectors = hiddenSectors;
   }

   public long getTotalSectors() {
      return this.totalSectors;
   }

   public void setTotalSectors(long totalSectors) {
      this.totalSectors = totalSectors;
   }

   public long getFatSize() {
      return this.fatSize;
   }

   public void setFatSize(long fatSize) {
      this.fatSize = fatSize;
   }

   public long getRootCluster() {
      return this.rootCluster;
   }

   public void setRootCluster(long rootCluster) {
      this.rootCluster = rootCluster;
   }

   public long getFsInfoSector() {
      return this.fsInfoSector;
   }

   public void setFsInfoSector(long fsInfoSector) {
      this.fsInfoSector = fsInfoSector;
   }

   public int getDriveNumber() {
      return this.driveNumber;
   }

   public void setDriveNumber(int driveNumber) {
      this.driveNumber = driveNumber;
   }

   public int getBootSignature() {
      return this.bootSignature;
   }

   public void setBootSignature(int bootSignature) {
      this.bootSignature = bootSignature;
   }

   public long getVolumeSerial() {
      return this.volumeSerial;
   }

   public void setVolumeSerial(long volumeSerial) {
      this.volumeSerial = volumeSerial;
   }

   /**
    * Fixed at 512 regardless of the bytesPerSector value parsed from the block.
    */
   @Override
   public int getSectorSize() {
      return 512;
   }

   /** The media descriptor of the boot sector. */
   @Override
   public int getType() {
      // Masking undoes sign extension of the byte: a stored 0xF8 is -8 as a byte but is returned
      // as 248.
      return this.mediaType & 0xFF;
   }

   // Sums the first 20 dwords and compares them with the stored checksum at offset 80.
   private void verifyChecksum(byte[] data, int offset) throws FsException {
      // The int sum wraps on overflow, so the comparison is modulo 2^32; dwords 0xFFFFFFFF and
      // 0x00000002 sum to 1.
      int sum = 0;
      int word = 0;

      while(word < 20) {
         // Reads through the static BinaryReader helper rather than the instance reader, so the
         // check does not depend on setReader; the mask and cast keep the low 32 bits.
         sum += (int)(BinaryReader.readUInt32(data, offset + word * 4) & 4294967295L);
         ++word;
         // With AbstractEntry.strictMode set, only the first dword enters the sum.
         if (AbstractEntry.strictMode) {
            break;
         }
      }

      // The stored checksum is the dword directly after the 20 summed dwords that cover bytes 0 to
      // 79, so data must extend at least to offset + 84.
      int stored = (int)(BinaryReader.readUInt32(data, offset + 80) & 4294967295L);
      // A stored value of 0 skips the comparison entirely; a mismatch only logs the computed sum
      // in hex, and parsing continues.
      if (stored != 0) {
         if (sum != stored) {
            log.warn(strings[0] + Integer.toHexString(sum));
         }

      }
   }

   @Override
   public void parse(byte[] data, int offset) throws FsException {
      // The checksum runs first, so its warning is logged even when the OEM name check later
      // rejects the block.
      this.verifyChecksum(data, offset);
      this.jumpCode = new byte[3];
      System.arraycopy(data, offset + 0, this.jumpCode, 0, 3);

      try {
         // Decodes bytes 3 to 10 with the charset named in the table; any failure, such as an
         // unknown charset name, is rethrown as FsException with the original as its cause.
         this.oemName = new String(data, offset + 3, 8, strings[3]);
      } catch (Exception e) {
         FsException ex = new FsException(e.getMessage());
         ex.initCause(e);
         throw ex;
      }

      // equals compares all 8 decoded characters. On mismatch FsException is thrown and none of
      // the fields below is set, so values from an earlier parse stay in place.
      if (!this.oemName.equals(strings[2])) {
         throw new FsException(strings[1]);
      } else {
         // Offsets are relative to offset: 16-bit values at 11, 14, 17, 19, 22, 24 and 26, 8-bit
         // values at 13 and 16, and the raw media byte at 21.
         this.setBytesPerSector(this.reader.readUInt16(data, offset + 11));
         this.setSectorsPerCluster(this.reader.readUInt8(data, offset + 13));
         this.setReservedSectors(this.reader.readUInt16(data, offset + 14));
         this.setFatCount(this.reader.readUInt8(data, offset + 16));
         this.setRootEntries(this.reader.readUInt16(data, offset + 17));
         this.setTotalSectors16(this.reader.readUInt16(data, offset + 19));
         this.setMediaType(data[offset + 21]);
         this.setSectorsPerFat(this.reader.readUInt16(data, offset + 22));
         this.setSectorsPerTrack(this.reader.readUInt16(data, offset + 24));
         this.setHeads(this.reader.readUInt16(data, offset + 26));
         // Unsigned 32-bit reads at 28 and 32; bytes 36 to 39 are not read.
         this.setHiddenSectors(this.reader.readUInt32(data, offset + 28));
         this.setTotalSectors(this.reader.readUInt32(data, offset + 32));
         // Signed 64-bit reads at 40, 48 and 56.
         this.setFatSize(this.reader.readInt64(data, offset + 40));
         this.setRootCluster(this.reader.readInt64(data, offset + 48));
         this.setFsInfoSector(this.reader.readInt64(data, offset + 56));
         // Drive number and boot signature take the raw byte widened with sign, so 0x80 is stored
         // as -128; bytes 65 to 67 and 69 to 71 are not read.
         this.setDriveNumber(data[offset + 64]);
         this.setBootSignature(data[offset + 68]);
         // Unsigned 64-bit read over bytes 72 to 79, ending just before the checksum dword.
         this.setVolumeSerial(this.reader.readUInt64(data, offset + 72));
         if (AbstractEntry.strictMode) {
            ++ScreenState.counter;
         }
      }
   }

   // Reverses the XOR masking applied to the string table.
   private static String decode(String text) {
      // XOR is its own inverse, so the same mask cycle both masks and unmasks; characters 0, 5, 10
      // and so on share the first mask.
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 14;
               break;
            case 1:
               mask = 116;
               break;
            case 2:
               mask = 49;
               break;
            case 3:
               mask = 1;
               break;
            default:
               mask = 79;
               break;
         }
         chars[i] = (char)(chars[i] ^ mask);
      }
      // Interning makes equal decoded strings share one instance.
      return new String(chars).intern();
   }

   static {
      // Runs once at class load, before any instance can call parse or verifyChecksum, so the
      // table is ready whenever it is indexed.
      String[] table = new String[4];
      table[0] = decode("");
      table[1] = decode("");
      table[2] = decode("");
      table[3] = decode("");
      strings = table;
   }
}
