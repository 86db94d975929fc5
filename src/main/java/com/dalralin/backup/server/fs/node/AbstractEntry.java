package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.StreamSource;

/**
 * An {@link AbstractEntry} implements common functionality for generic entries.
 */
public abstract class AbstractEntry implements FsEntry {

   protected BinaryReader reader;

   protected StreamSource source;

   protected byte[] buffer;

   protected BlockLayout layout;

   protected BlockGeometry geometry;

   public static boolean strictMode = false;

   /**
    * Instantiates a new {@link AbstractEntry} object.
    *
    * @param layout The block layout of the data source.
    */
   public AbstractEntry(BlockLayout layout) {
      super();

      this.layout = layout;
   }

   /**
    * Sets the header for this element.
    *
    * @param header The header for this element.
    */
   public void setHeader(BinaryReader header) {
      this.reader = header;
   }

   /**
    * Gets the header for this element.
    *
    * @return The header for this element.
    */
   public BinaryReader getHeader() {
      return this.reader;
   }

   /**
    * Gets the associated Stream source.
    *
    * @return The associated Stream source.
    */
   public StreamSource getSource() {
      return this.source;
   }

   /**
    * Sets the associated Stream source.
    *
    * @param source The associated Stream source.
    */
   public void setSource(StreamSource source) {
      this.source = source;
   }

   /**
    * Gets the block layout of the data source.
    *
    * @return The block layout of the data source.
    */
   public BlockLayout getLayout() {
      return this.layout;
   }

   /**
    * Gets the block geometry of the element.
    *
    * @return The block geometry of the element.
    */
   public BlockGeometry getGeometry() {
      return this.geometry;
   }

   /**
    * Sets the block geometry of the element.
    *
    * @param geometry The block geometry of the element.
    */
   public void setGeometry(BlockGeometry geometry) {
      this.geometry = geometry;
   }

   /**
    * Gets the backing content of this element.
    *
    * @return The binary content of this element.
    */
   public byte[] getBuffer() {
      return this.buffer;
   }

   /**
    * Copies the content into the buffer and restores the last two bytes of
    * each block from the fixup values, checking them first.
    *
    * @param buffer The buffer containing the content.
    * @param offset The offset of the content in the buffer.
    * @param length The length of the content.
    */
   protected void decodeBuffer(byte[] buffer, int offset, int length)
         throws FsException {
      boolean loop_next = AbstractEntry.strictMode;

      int fixupOffset = geometry.getOffset();
      int limit = geometry.getCount();

      final int block_size = this.layout.getSectorSize();

      this.buffer = new byte[length];

      System.arraycopy(buffer, offset, this.buffer, 0, length);

      int j = 0;
      int n = 1;
      int p = 0;

      int index = 1;

      while (index < limit) {
         n = index * block_size;

         p = n - 2;

         // Check the fixup record
         if (this.buffer[p] != this.buffer[fixupOffset] || this.buffer[p + 1] != this.buffer[fixupOffset + 1]) {
            throw new FsException(message);
         }

         // Fix the fixup record
         this.buffer[p] = this.buffer[fixupOffset + j + 2];
         this.buffer[p + 1] = this.buffer[fixupOffset + j + 3];

         j = index * 2;
         index++;

         if (loop_next) {
            break;
         }
      }
   }

   private static final String message;

   static {
      String s;
      s = "";
      s = s.intern();
      message = s;
   }

}
