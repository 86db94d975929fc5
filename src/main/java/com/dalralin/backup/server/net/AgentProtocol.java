/*
 * Builds and parses the fields of encrypted messages exchanged over an AgentSocket. Write calls
 * append encoded numbers, booleans, length-prefixed strings and raw bytes to an in-memory buffer.
 * send hands that whole buffer to the socket for encrypted sending, and the buffer is kept until
 * reset is called. receive waits for an encrypted message and replaces the input stream with its
 * verified payload, which the read and expect methods then consume in order. Reads need a prior
 * receive, because input is unset before the first one.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class AgentProtocol {
   protected AgentSocket socket;
   /**
    * Holds the payload of the last received message; each receive replaces it, and it is null
    * until the first one.
    */
   protected ByteArrayInputStream input;
   /**
    * Collects outgoing fields across write calls; only reset clears it, not send.
    */
   protected ByteArrayOutputStream output;
   private static final String[] strings;

   public AgentProtocol(AgentSocket socket) {
      this.socket = socket;
      this.output = new ByteArrayOutputStream();
   }

   public void writeLong(long value) throws ServerException {
      byte[] bytes = new byte[8];

      try {
         ByteFormat.putLong(bytes, 0, value);
         this.output.write(bytes);
      } catch (Exception e) {
         throw new ServerException(e);
      }
   }

   /**
    * Takes a long but writes four bytes; any failure from ByteFormat.putInt or the stream is
    * wrapped in ServerException.
    */
   public void writeInt(long value) throws ServerException {
      byte[] bytes = new byte[4];

      try {
         ByteFormat.putInt(bytes, 0, value);
         this.output.write(bytes);
      } catch (Exception e) {
         throw new ServerException(e);
      }
   }

   public void writeShort(int value) throws ServerException {
      byte[] bytes = new byte[2];

      try {
         ByteFormat.putShort(bytes, 0, value);
         this.output.write(bytes);
      } catch (Exception e) {
         throw new ServerException(e);
      }
   }

   public void writeBoolean(boolean value) throws ServerException {
      byte[] bytes = new byte[1];

      try {
         ByteFormat.putBoolean(bytes, 0, value);
         this.output.write(bytes);
      } catch (Exception e) {
         throw new ServerException(e);
      }
   }

   /**
    * Writes a four-byte byte count followed by the encoded bytes, so an empty string takes exactly
    * four bytes; readString parses the same layout.
    */
   public void writeString(String value) throws ServerException {
      try {
         this.writeInt(value.getBytes(strings[3]).length);
         this.writeBytes(value.getBytes(strings[3]));
      } catch (UnsupportedEncodingException e) {
         throw new ServerException(strings[0], e);
      }
   }

   /**
    * Reads the next four-byte value and passes it to the socket's handleControlMessage before
    * returning it.
    */
   public long readAndAcknowledge() throws ServerException {
      long value = this.readInt();
      this.socket.handleControlMessage(value);
      return value;
   }

   /**
    * Reads a four-byte value through readInt and returns it on a match; otherwise it fails with a
    * message naming both values.
    */
   public long expectLong(long expected) throws ServerException {
      long actual = this.readInt();
      if (expected != actual) {
         throw new ServerException(strings[4] + expected + strings[6] + actual + strings[5]);
      } else {
         return actual;
      }
   }

   /**
    * Tells one known wrong value apart from all others: with expected 1 and alternative 2, reading
    * 2 throws the caller's message, reading 3 throws the generic mismatch text, and reading 1
    * returns 1.
    */
   public long expectLongOr(long expected, long alternative, String message) throws ServerException {
      long actual = this.readInt();
      if (expected != actual) {
         if (alternative == actual) {
            throw new ServerException(message);
         } else {
            throw new ServerException(strings[4] + expected + strings[6] + actual + strings[5]);
         }
      } else {
         return actual;
      }
   }

   /**
    * Each read method pulls a fixed byte count from input and decodes it with ByteFormat; decoding
    * errors are wrapped, while stream errors become a fixed message without the cause.
    */
   public long readLong() throws ServerException {
      try {
         byte[] bytes = new byte[8];
         this.input.read(bytes);
         return ByteFormat.getLong(bytes, 0);
      } catch (UtilException e) {
         throw new ServerException(e);
      } catch (IOException e) {
         throw new ServerException(strings[2]);
      }
   }

   public long readInt() throws ServerException {
      try {
         byte[] bytes = new byte[4];
         this.input.read(bytes);
         // The decoded value comes back widened to a long, which is why the expect methods compare
         // longs.
         return ByteFormat.getUnsignedInt(bytes, 0);
      } catch (UtilException e) {
         throw new ServerException(e);
      } catch (IOException e) {
         throw new ServerException(strings[2]);
      }
   }

   public int readShort() throws ServerException {
      try {
         byte[] bytes = new byte[2];
         this.input.read(bytes);
         return ByteFormat.getShort(bytes, 0);
      } catch (UtilException e) {
         throw new ServerException(e);
      } catch (IOException e) {
         throw new ServerException(strings[2]);
      }
   }

   public boolean readBoolean() throws ServerException {
      try {
         byte[] bytes = new byte[1];
         this.input.read(bytes);
         return ByteFormat.getBoolean(bytes, 0);
      } catch (UtilException e) {
         throw new ServerException(e);
      } catch (IOException e) {
         throw new ServerException(strings[2]);
      }
   }

   public String readString() throws ServerException {
      long length = this.readInt();
      // Rejects a declared length larger than the bytes left in the current message before
      // allocating, so the array never exceeds the message size; a length of 0 passes and yields
      // an empty string.
      if (length < 0L || length > this.input.available()) {
         throw new ServerException("Invalid string length " + length);
      }

      byte[] bytes = new byte[(int)length];
      this.readFully(bytes);

      try {
         return new String(bytes, strings[1]);
      } catch (UnsupportedEncodingException e) {
         throw new ServerException(strings[0], e);
      }
   }

   /**
    * Reads into the whole array; readString relies on its length check to confirm that enough
    * bytes remain.
    */
   public void readFully(byte[] bytes) throws ServerException {
      try {
         this.input.read(bytes);
      } catch (IOException e) {
         throw new ServerException(strings[2]);
      }
   }

   public void writeBytes(byte[] data, int offset, int length) {
      this.output.write(data, offset, length);
   }

   public void writeBytes(byte[] data) {
      this.writeBytes(data, 0, data.length);
   }

   /**
    * Sends every byte written since the last reset; toByteArray copies the buffer and leaves it
    * intact, so calling send twice repeats the message.
    */
   public void send() throws ServerException {
      byte[] bytes = this.output.toByteArray();
      this.socket.sendEncrypted(bytes, 0, bytes.length);
   }

   public void receive() throws ServerException, CryptoException {
      // Requires the next message to be of the ENCRYPTED type before taking its verified payload.
      this.socket.expectMessage(AgentSocket.ENCRYPTED);
      ByteBuffer buffer = this.socket.receiveVerified();
      // The stream covers only the buffer's bytes from position up to limit, so bytes before
      // position are not read.
      this.input = new ByteArrayInputStream(buffer.array(), buffer.position(), buffer.remaining());
   }

   /**
    * Must be called before composing a new message, because send does not clear the outgoing
    * buffer.
    */
   public void reset() {
      this.output.reset();
   }

   /**
    * Counts the bytes left unread in the last received message; it throws if nothing has been
    * received yet, since input is still null.
    */
   public int available() {
      return this.input.available();
   }

   public int size() {
      return this.output.size();
   }

   // Decodes a string constant XOR-ed with a five-byte key.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
         case 0:
            key = 40;
            break;
         case 1:
            key = 68;
            break;
         case 2:
            key = 50;
            break;
         case 3:
            key = 109;
            break;
         default:
            key = 14;
            break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      strings = new String[] {
         decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
      };
   }
}
