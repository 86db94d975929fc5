/*
 * Runs as its own thread that pulls batches of data blocks from an agent connection and hands them
 * to a shared producer-consumer queue. Each pass of run() calls read(), which takes a framed
 * message from encMsg and checks its type and block count. It then reads each block's fixed header
 * and payload from the socket into pooled DataBlock objects, hashes everything, and compares the
 * result with a trailing 16-byte checksum. Only a batch that passes is moved from the private
 * tmpQueue into the shared queue by addToQueue. Failures are stored by setError, which also tells
 * the queue to stop, and the owner collects them later through throwExceptionIfError.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetProducer
   extends Thread
{
   private static Logger logger;
   private static final String[] strings;
   /**
    * Holds the blocks of the batch being read. They stay here until the batch checksum passes, so
    * a corrupt batch never reaches the shared queue, and clearTmpQueue hands them back to the
    * pool.
    */
   private Queue tmpQueue = new LinkedList();
   private ProducerConsumerQueue queue = null;
   private GenericObjectPool blockPool;
   private TaskSignal signal = null;
   /**
    * Milliseconds spent inside read() only. Time blocked on the shared queue is kept apart in
    * queueWaitTime.
    */
   private AtomicLong transferTimeElapsed = new AtomicLong(0L);
   private AtomicLong queueWaitTime = new AtomicLong(0L);
   private TaskRun run;
   private AgentSocket sock;
   private int blockSize;
   private int numBlocksPerRead;
   private int encType;
   private Throwable error;
   /**
    * Counts bytes taken off the wire: the unread encMsg bytes after receive, each 29-byte header
    * and each block's data. The trailing checksum bytes are not counted.
    */
   private AtomicLong totalBytesRead = new AtomicLong(0L);
   /**
    * Holds only block payload bytes, summed from ReadStats after each completed batch.
    */
   private AtomicLong totalBytesOfBlockDataRead = new AtomicLong(0L);
   private AtomicLong totalNumberOfBlocksRead = new AtomicLong(0L);
   private Checksum hash = new Checksum();
   private ByteBuffer md5SumBuf;
   private byte[] md5Sum;
   private byte[] md5SumComputed;
   private ByteBuffer blockHeaderBuf;
   private byte[] blockHeaderArray;
   private AgentProtocol encMsg;

   static
   {
      String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
      strings = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++)
      {
         strings[i] = decode(encoded[i]);
      }
      logger = Logger.getLogger(NetProducer.class.getName());
   }

   // XOR-decodes an embedded message string with a repeating five-value key
   private static String decode(String s)
   {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 44;
               break;
            case 1:
               key = 82;
               break;
            case 2:
               key = 96;
               break;
            case 3:
               key = 35;
               break;
            default:
               key = 103;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   public NetProducer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock, AgentProtocol encMsg, int blockSize, int numBlocksPerRead, int encType)
   {
      this.queue = queue;
      this.blockPool = blockPool;
      this.signal = signal;
      this.run = run;
      this.sock = sock;
      this.blockSize = blockSize;
      this.numBlocksPerRead = numBlocksPerRead;
      this.encType = encType;
      this.encMsg = encMsg;
      this.hash = new Checksum();
      this.md5Sum = new byte[16];
      this.md5SumComputed = new byte[16];
      this.md5SumBuf = ByteBuffer.wrap(this.md5Sum);
      // Each header is 29 bytes: an 8-byte offset, 1 flag byte, a 16-byte per-block digest field
      // and a 4-byte data size (8+1+16+4=29). The buffer wraps the same array, so socket reads
      // land where the parsing and hashing code looks.
      this.blockHeaderArray = new byte[29];
      this.blockHeaderBuf = ByteBuffer.wrap(this.blockHeaderArray);
      if (CPUserDir.enabled)
      {
         ScreenCounter.counter++;
      }
   }

   @Override
   public void run()
   {
      boolean enabled = CPUserDir.enabled;
      if (logger.isDebugEnabled())
      {
         logger.debug(strings[22]);
      }
      long readTime = 0L;
      long start = 0L;
      try
      {
         // Reads one batch per pass until queue.mustStop() reports true, which setError forces on
         // any failure.
         while (!this.queue.mustStop())
         {
            this.signal.checkInterrupt();
            start = System.currentTimeMillis();
            ReadStats stats = read();
            long stop = System.currentTimeMillis();
            // A null from read() comes from the end-of-data message type and ends the loop without
            // an error.
            if (stats == null && !enabled)
            {
               break;
            }
            // Stats are added only after read() has returned a verified batch.
            this.transferTimeElapsed.addAndGet(stop - start);
            this.totalBytesOfBlockDataRead.addAndGet(stats.bytesRead);
            this.totalNumberOfBlocksRead.addAndGet(stats.blocksRead);
            // Publishes the batch in arrival order. If a stop is requested partway, the remaining
            // blocks are left in tmpQueue.
            while ((!this.tmpQueue.isEmpty()) && (!this.queue.mustStop()))
            {
               this.signal.checkInterrupt();
               DataBlock block = (DataBlock)this.tmpQueue.poll();
               addToQueue(block);
               if (enabled)
               {
                  break;
               }
            }
            this.signal.checkInterrupt();
            if (enabled)
            {
               break;
            }
         }
      }
      catch (InterruptedException e)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug(strings[20]);
         }
         // Every exception kind is stored the same way. An interruption is also logged at debug
         // level.
         setError(e);
      }
      catch (ServerException e)
      {
         setError(e);
      }
      catch (InvalidArgumentException e)
      {
         setError(e);
      }
      catch (Throwable t)
      {
         setError(t);
      }
      finally
      {
         if (this.queue != null)
         {
            // Runs on every exit path, both normal and after an error.
            this.queue.setMayStop(true);
         }
         if (logger.isDebugEnabled())
         {
            logger.debug(strings[21]);
         }
      }
   }

   public double getBlocksPerSecond()
   {
      // For example, 500 blocks over 2000 ms gives 500 / 2.0 = 250 blocks per second. The divisor
      // comes from getTransferTimeElapsed, so it is never zero.
      return getTotalNumberOfBlocksRead() / (getTransferTimeElapsed() / 1000.0D);
   }

   public double getBytesPerSecond()
   {
      // Uses totalBytesRead, which includes protocol and header bytes, not just payload.
      return getTotalBytesRead() / (getTransferTimeElapsed() / 1000.0D);
   }

   public long getQueueWaitTime()
   {
      return this.queueWaitTime.get();
   }

   public long getTotalBytesRead()
   {
      return this.totalBytesRead.get();
   }

   public long getTotalBytesOfBlockDataRead()
   {
      return this.totalBytesOfBlockDataRead.get();
   }

   public long getTotalNumberOfBlocksRead()
   {
      return this.totalNumberOfBlocksRead.get();
   }

   public long getTransferTimeElapsed()
   {
      long ret = this.transferTimeElapsed.get();
      // Floors the result at 1 ms so the rate getters never divide by zero before any transfer has
      // been timed.
      if (ret == 0L)
      {
         ret = 1L;
      }
      return ret;
   }

   private DataBlock getBlockObject()
      throws ServerException
   {
      try
      {
         return (DataBlock)this.blockPool.borrowObject();
      }
      catch (Exception e)
      {
         // Pool failures of any kind surface as ServerException, so read() declares only its own
         // exception types.
         throw new ServerException(e);
      }
   }

   private void returnBlockObject(DataBlock block)
   {
      try
      {
         this.blockPool.returnObject(block);
      }
      catch (Throwable e)
      {
         // Logs instead of throwing, so clearTmpQueue can go on returning the remaining blocks.
         logger.error(strings[23], e);
      }
   }

   private void clearTmpQueue()
      throws InterruptedException
   {
      boolean enabled = CPUserDir.enabled;
      DataBlock block = null;
      // Returns each queued block to the pool. If checkInterrupt throws partway, the rest stay
      // queued.
      while ((block = (DataBlock)this.tmpQueue.poll()) != null)
      {
         this.signal.checkInterrupt();
         returnBlockObject(block);
         if (enabled)
         {
            break;
         }
      }
   }

   private ReadStats read()
      throws ServerException, InterruptedException, InvalidArgumentException
   {
      boolean enabled = CPUserDir.enabled;
      ReadStats stats = new ReadStats();
      ByteBuffer buf = null;
      int size = 0;
      int flag = 0;
      try
      {
         this.encMsg.receive();
      }
      catch (CryptoException e)
      {
         throw new ServerException(e);
      }
      // Adds the bytes still unread in the received message, measured before any field is
      // consumed.
      this.totalBytesRead.addAndGet(this.encMsg.available());
      long type = this.encMsg.readInt();
      // One type value raises an error and another means no more batches. A third is required to
      // go on, and any other value throws with the type in the message.
      if (type == 3790071283L)
      {
         throw new ServerException(strings[0]);
      }
      if (type == 3790072048L)
      {
         return null;
      }
      if (type != 3790072814L)
      {
         throw new ServerException(strings[1] + type + strings[8]);
      }
      int readCount = (int) this.encMsg.readInt();
      if (logger.isTraceEnabled())
      {
         logger.trace(strings[7] + readCount + strings[19]);
      }
      // Rejects oversized batches; for example, a readCount of 65 against a numBlocksPerRead of 64
      // is refused. A zero or negative count reads no blocks but still requires the checksum
      // message.
      if (readCount > this.numBlocksPerRead)
      {
         throw new ServerException(strings[5] + readCount + strings[18] + this.numBlocksPerRead + strings[8]);
      }
      // Hands back blocks left over from an earlier batch before new ones are borrowed.
      clearTmpQueue();
      long offsetCounter = 0L;
      stats.bytesRead = 0L;
      stats.blocksRead = 0L;
      // Resets the hash so the digest covers only this batch.
      this.hash.reset();
      // One message type must precede the block headers, and a second (checked below) must precede
      // the checksum.
      this.sock.expectMessage(3790072558L);
      for (int readNo = 0; readNo < readCount; readNo++)
      {
         DataBlock block = getBlockObject();
         int bPos = 0;
         this.blockHeaderBuf.clear();
         this.sock.readFully(this.blockHeaderBuf);
         this.totalBytesRead.addAndGet(this.blockHeaderBuf.position());
         // Hashes the full 29 raw header bytes before they are parsed, in the same order they
         // arrived.
         this.hash.update(this.blockHeaderArray, 0, this.blockHeaderArray.length);
         try
         {
            // bPos walks the header layout: 0 for the offset, 8 for the flags, 9 for the digest
            // field and 25 for the data size.
            block.offset = ByteFormat.readLong(this.blockHeaderArray, bPos);
            bPos += 8;
            block.flags = ByteFormat.readByte(this.blockHeaderArray, bPos);
            bPos++;
            System.arraycopy(this.blockHeaderArray, bPos, block.md5, 0, 16);
            bPos += 16;
            block.dataSize = ((int)ByteFormat.readInt(this.blockHeaderArray, bPos));
            bPos += 4;
         }
         catch (UtilException e)
         {
            throw new ServerException(e);
         }
         if (logger.isTraceEnabled())
         {
            logger.trace(strings[10] + block.offset + strings[17] + block.flags + strings[16] + block.id + strings[3] + ByteFormat.toHex(block.md5) + strings[11] + block.dataSize + strings[8]);
         }
         // Blocks with zero or negative size skip the payload read but are still queued and
         // counted.
         if (block.dataSize > 0)
         {
            buf = block.getBuffer();
            buf.position(0);
            assert ((block.dataSize >= 0) && (block.dataSize <= buf.capacity())) : (strings[9] + block.dataSize + strings[14] + buf.capacity());
            // The limit makes readFully stop after exactly dataSize bytes; for example, a capacity
            // of 65536 and a dataSize of 4096 reads 4096 bytes.
            buf.limit(block.dataSize);
            if (logger.isTraceEnabled())
            {
               logger.trace(strings[6] + buf.position() + strings[12] + buf.limit() + strings[4] + 0 + strings[15] + block.dataSize + "");
            }
            this.sock.readFully(buf);
            this.totalBytesRead.addAndGet(block.dataSize);
            if (logger.isTraceEnabled())
            {
               logger.trace(strings[13] + buf.position() + strings[12] + buf.limit() + strings[4] + 0 + strings[15] + block.dataSize + "");
            }
            if (logger.isTraceEnabled())
            {
               logger.trace(strings[2] + block.getData().length + strings[4] + 0 + strings[15] + block.dataSize + "");
            }
            // Hashes dataSize bytes of getData() starting at index 0, right after that block's
            // header bytes.
            this.hash.update(block.getData(), 0, block.dataSize);
            block.dataOffset = 0;
            stats.bytesRead += block.dataSize;
         }
         // Parks the block privately; it is published only after the checksum check.
         addToTmpQueue(block);
         block = null;
         stats.blocksRead += 1L;
         if (enabled)
         {
            break;
         }
      }
      try
      {
         // Writes the 16-byte digest of all headers and payloads of the batch into md5SumComputed.
         this.hash.digest(this.md5SumComputed, 0, 16);
      }
      catch (DigestException e)
      {
        throw new ServerException(e);
      }
      this.sock.expectMessage(3790072559L);
      this.md5SumBuf.clear();
      this.sock.readFully(this.md5SumBuf);
      // Compares the received 16 bytes with the computed ones.
      if (!MessageDigest.isEqual(this.md5Sum, this.md5SumComputed))
      {
         // Returns the batch's blocks to the pool before failing, so none of them reaches the
         // shared queue.
         clearTmpQueue();
         throw new ServerException("Checksum of received block data does not match: expected " + ByteFormat.toHex(this.md5Sum) + ", computed " + ByteFormat.toHex(this.md5SumComputed));
      }
      return stats;
   }

   public synchronized Throwable getError()
   {
      return this.error;
   }

   /**
    * Synchronized with the getters so the owner thread sees the stored error. Setting mustStop
    * ends the run loop.
    */
   private synchronized void setError(Throwable error)
   {
      this.error = error;
      this.queue.setMustStop(true);
   }

   private synchronized ServerException getErrorAsServerException()
   {
      ServerException e = null;
      // A ServerException is passed through as is. Anything else is wrapped, keeping its message
      // and cause.
      if (ServerException.class.isAssignableFrom(this.error.getClass()))
      {
         e = (ServerException)this.error;
      }
      else
      {
         e = new ServerException(this.error.getMessage(), this.error);
      }
      return e;
   }

   /**
    * Does nothing when no error is stored. Interruption types are rethrown unchanged, so callers
    * can still tell a cancel from a failure.
    */
   public synchronized void throwExceptionIfError()
      throws InterruptedException, UncheckedInterruptedException, ServerException
   {
      if (this.error != null)
      {
         if (InterruptedException.class.isAssignableFrom(this.error.getClass()))
         {
            throw ((InterruptedException)this.error);
         }
         if (UncheckedInterruptedException.class.isAssignableFrom(this.error.getClass()))
         {
            throw ((UncheckedInterruptedException)this.error);
         }
         throw getErrorAsServerException();
      }
   }

   private void addToTmpQueue(DataBlock block)
      throws InterruptedException
   {
      this.tmpQueue.offer(block);
   }

   private void addToQueue(DataBlock block)
      throws InterruptedException
   {
      boolean enabled = CPUserDir.enabled;
      if (block == null)
      {
         return;
      }
      boolean success = false;
      long start = System.currentTimeMillis();
      // Retries every 500 ms until the queue accepts the block. An InterruptedException from offer
      // is swallowed and retried, so only signal.checkInterrupt ends the wait early.
      while (success == false)
      {
         this.signal.checkInterrupt();
         try
         {
            success = this.queue.offer(block, 500L);
         }
         catch (InterruptedException e)
         {
            if (enabled)
            {
               break;
            }
         }
      }
      // Records the whole wait, including every retry.
      this.queueWaitTime.addAndGet(System.currentTimeMillis() - start);
   }

   /**
    * Per-batch counts returned by read(). bytesRead covers payload bytes only, not headers.
    */
   private class ReadStats
   {
      public long bytesRead = 0L;
      public long blocksRead = 0L;

      private ReadStats()
      {
      }
   }
}
