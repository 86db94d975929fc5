/*
 * Splits an outgoing byte stream into fixed-size chunks and sends each chunk when it is full or
 * when flush is called. Bytes are copied into a reusable chunk array through a ByteBuffer view,
 * with filled tracking how much of it is used. Outside test mode, a write that ends with the chunk
 * full sends it at once, so filled stays below chunkSize between calls. Each chunk goes either
 * through the AgentProtocol as one encrypted message or straight to the socket.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class ChunkedOutput {
   private static Logger logger;
   private boolean sendViaStream;
   private int chunkSize;
   /**
    * Backing array for chunkBuffer, so bytes put through the buffer are the ones the stream path
    * sends from chunk.
    */
   private byte[] chunk;
   private ByteBuffer chunkBuffer;
   /**
    * Bytes of chunk in use; between calls this matches chunkBuffer's position.
    */
   private int filled;
   private AgentSocket socket;
   private AgentProtocol messageStream;
   /**
    * Counts flushes modulo 20, and only while the socket reports support for version 65540.
    */
   private int chunkCount;
   private static final String[] strings;

   static {
      strings = new String[] {decode(""), decode("")};
      logger = Logger.getLogger(ChunkedOutput.class.getName());
   }

   public ChunkedOutput(AgentSocket socket, int chunkSize, boolean sendViaStream, AgentProtocol messageStream) {
      this.socket = socket;
      this.sendViaStream = sendViaStream;
      this.chunkSize = chunkSize;
      this.messageStream = messageStream;
      this.chunk = new byte[this.chunkSize];
      this.chunkBuffer = ByteBuffer.wrap(this.chunk);
      this.filled = 0;
      this.chunkCount = 0;
   }

   public void flush() throws ServerException {
      if (logger.isDebugEnabled()) {
         logger.debug(strings[1]);
      }

      // Narrows the buffer to the filled bytes for the socket write; the saved limit is restored
      // afterwards so later puts can use the whole chunk again.
      int savedLimit = this.chunkBuffer.limit();
      this.chunkBuffer.limit(this.filled);
      this.chunkBuffer.rewind();
      // A flush with nothing filled still hands an empty chunk to the chosen path.
      if (this.sendViaStream) {
         if (logger.isDebugEnabled()) {
            logger.debug(strings[0]);
         }

         // Clears the shared protocol buffer first, since send transmits everything written since
         // its last reset.
         this.messageStream.reset();
         this.messageStream.writeBytes(this.chunk, 0, this.filled);
         this.messageStream.send();
         // In test mode the chunk also goes through writeFully after the message is sent.
         if (AgentSocket.testMode) {
            this.socket.writeFully(this.chunkBuffer);
         }
      } else {
         this.socket.writeFully(this.chunkBuffer);
      }

      // Moves the position back to 0 so the next put starts at the front of chunk, matching filled
      // being cleared.
      this.chunkBuffer.rewind();
      this.filled = 0;
      this.chunkBuffer.limit(savedLimit);
      if (this.socket.supportsVersion(65540L)) {
         ++this.chunkCount;
         if (this.chunkCount == 20) {
            this.chunkCount = 0;
         }
      }
   }

   // end is an exclusive index into data, not a length.
   public void write(byte[] data, int start, int end) throws ServerException {
      boolean testMode = AgentSocket.testMode;
      int position = start;
      int limit = end;

      // With chunkSize 8, filled 5, start 0 and end 10: 5+10 exceeds 8, so 3 bytes fill the chunk
      // and it is flushed; then 0+7 does not exceed 8, so the last 7 bytes are copied below and
      // filled becomes 7. In test mode the loop stops after its first flush.
      while(this.filled + limit - position > this.chunkSize) {
         this.chunkBuffer.put(data, position, this.chunkSize - this.filled);
         position += this.chunkSize - this.filled;
         this.filled += this.chunkSize - this.filled;
         this.flush();
         if (testMode) {
            break;
         }
      }

      this.chunkBuffer.put(data, position, limit - position);
      this.filled += limit - position;
      // A chunk that is filled exactly is sent now rather than on the next write.
      if (this.filled == this.chunkSize) {
         this.flush();
      }

   }

   public void write(byte[] data) throws ServerException {
      this.write(data, 0, data.length);
   }

   /**
    * Each fixed-width value is encoded into its own array and then passed through write, so its
    * bytes can be split across two chunks.
    */
   public void writeShort(int value) throws ServerException {
      byte[] bytes = new byte[2];

      try {
         ByteFormat.putShort(bytes, 0, value);
      } catch (UtilException e) {
         throw new ServerException(e);
      }

      this.write(bytes);
   }

   public void writeInt(long value) throws ServerException {
      byte[] bytes = new byte[4];

      try {
         ByteFormat.putInt(bytes, 0, value);
      } catch (UtilException e) {
         throw new ServerException(e);
      }

      this.write(bytes);
   }

   public void writeLong(long value) throws ServerException {
      byte[] bytes = new byte[8];

      try {
         ByteFormat.putLong(bytes, 0, value);
      } catch (UtilException e) {
         throw new ServerException(e);
      }

      this.write(bytes);
   }

   // Decodes a string constant XOR-ed with a five-byte key.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
         case 0:
            key = 28;
            break;
         case 1:
            key = 85;
            break;
         case 2:
            key = 19;
            break;
         case 3:
            key = 109;
            break;
         default:
            key = 119;
            break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
