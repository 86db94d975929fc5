/*
 * Runs as a thread that takes data blocks from a shared producer-consumer queue and sends them in
 * batches over an agent socket. In each round, run calls write. write gathers up to
 * numBlocksPerWrite blocks with fillTmpQueue and announces the batch size through encMsg.
 * writeBlockStream then sends a start marker, each block's 29-byte header and payload, an end
 * marker and a 16-byte checksum of everything in between, and clearTmpQueue returns the batch to
 * blockPool. A failure is stored by setError, which also sets the queue's must-stop flag, and
 * callers rethrow it with throwExceptionIfError.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetConsumer extends Thread {
	private final AgentSocket sock;
	private final AgentProtocol encMsg;
	private final TaskRun run;
	private final TaskSignal signal;
	private final int maxTries;
	private Checksum hash;
	private ByteBuffer md5SumBuf;
	private byte[] md5Sum;
	private ByteBuffer blockHeaderBuf;
	private byte[] blockHeaderArray;
	/**
	 * Write offset into blockHeaderArray while a header is built; it ends at 29 once all four
	 * fields are in place.
	 */
	private int headerBufPos;
	private DataBlock currentBlock;
	/**
	 * Counts every byte handed to encMsg or the socket; write reports the growth over one round.
	 */
	private long totalBytesWritten;
	private final ProducerConsumerQueue queue;
	private final GenericObjectPool blockPool;
	private final int numBlocksPerWrite;
	private Throwable error;
	/**
	 * Holds the current batch. The blocks belong to this thread until clearTmpQueue gives them
	 * back to blockPool.
	 */
	private LinkedList tmpQueue = new LinkedList();
	private boolean skipNetworkIO = false;
	private static Logger logger = Logger.getLogger(NetConsumer.class
			.getName());

	public NetConsumer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock, AgentProtocol encMsg, int numBlocksPerWrite, int maxTries, boolean skipNetworkIO) {
		super();
		this.queue = queue;
		this.blockPool = blockPool;
		this.signal = signal;
		this.run = run;
		this.sock = sock;
		this.encMsg = encMsg;
		this.numBlocksPerWrite = numBlocksPerWrite;
		this.maxTries = maxTries;
		this.skipNetworkIO = skipNetworkIO;

		init();
	}

	public NetConsumer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock, AgentProtocol encMsg, int numBlocksPerWrite, int maxTries) {
		this(queue, blockPool, signal, run, sock, encMsg, numBlocksPerWrite, maxTries, false);

		init();
	}

	private void init() {
		this.hash = new Checksum();
		this.md5Sum = new byte[16];
		this.md5SumBuf = ByteBuffer.wrap(this.md5Sum);
		// Header layout: 8-byte block number, 1 flag byte, 16-byte md5 and 4-byte length, 29 bytes
		// in all.
		this.blockHeaderArray = new byte[8 + 1 + 16 + 4];
		this.blockHeaderBuf = ByteBuffer.wrap(blockHeaderArray);
		this.totalBytesWritten = 0;
	}

	public synchronized Throwable getError() {
		return error;
	}

	/**
	 * Expects error to be non-null. A ServerException is returned as is; any other throwable is
	 * wrapped, keeping its message and cause.
	 */
	private synchronized ServerException getErrorAsServerException() {
		ServerException rval = null;
		if (ServerException.class.isAssignableFrom(error.getClass())) {
			rval = (ServerException) error;
		} else {
			rval = new ServerException(error.getMessage(), error);
		}

		return rval;
	}

	/**
	 * Rethrows the stored failure on the caller's thread and keeps both interrupt types, so
	 * cancellation stays distinct from other errors; it does nothing when no error is recorded.
	 */
	public synchronized void throwExceptionIfError() throws InterruptedException, UncheckedInterruptedException, ServerException {
		if (this.error != null) {
			if (InterruptedException.class
					.isAssignableFrom(this.error.getClass())) {
				throw (InterruptedException) this.error;
			} else if (UncheckedInterruptedException.class
					.isAssignableFrom(this.error.getClass())) {
				throw (UncheckedInterruptedException) this.error;
			} else {
				throw getErrorAsServerException();
			}
		}
	}

	/**
	 * Setting mustStop makes writeBlockStream stop before its next block, and the flag is visible
	 * to other users of the queue.
	 */
	private synchronized void setError(Throwable error) {
		this.error = error;
		this.queue.setMustStop(true);
	}

	@Override
	public void run() {
		if (logger.isDebugEnabled()) {
			logger.debug(NetConsumer.strings[1]);
		}

		int ret;

		try {
			while (true) {
				if (queue.consumerShouldStop())
					break;

				signal.checkInterrupt();

				// without network I/O the blocks go straight back to the pool
				if (skipNetworkIO) {
					fillTmpQueue();
					clearTmpQueue();
					continue;
				}

				ret = this.write();

				if (logger.isDebugEnabled()) {
					logger.debug(this.totalBytesWritten +  NetConsumer.strings[2]);
				}
				if (ret == -1) {
					break;
				}

				clearTmpQueue();
				signal.checkInterrupt();
			}
		} catch (InterruptedException interrupted) {
			if (logger.isDebugEnabled()) {
				logger.debug( NetConsumer.strings[4]);
			}
			setError(interrupted);
		} catch (ServerException e) {
			setError(e);
		} catch (Throwable throwable) {
			setError(throwable);
		} finally {
			// The queue is marked may-stop on every exit. Blocks left from a batch cut short still
			// go back to the pool.
			if (queue != null)
				this.queue.setMayStop(true);

			if (tmpQueue != null)
				clearTmpQueue();

			if (logger.isDebugEnabled()) {
				logger.debug( NetConsumer.strings[3]);
			}
		}
	}

	/**
	 * A failed return to the pool is only logged, so draining the rest of the batch continues.
	 */
	private void returnBlockObject(DataBlock block) {
		try {
			blockPool.returnObject(block);
		} catch (Throwable e) {
			logger.error( strings[9], e);
		}
	}

	private void clearTmpQueue() {
		DataBlock entry = null;
		while (true) {
			entry = (DataBlock) tmpQueue.poll();
			if (entry == null)
				break;

			returnBlockObject(entry);
		}
	}

	/**
	 * Fills until the batch holds numBlocksPerWrite blocks or consumerShouldStop is true. For
	 * example, with 4 per write and 3 blocks queued before a stop, the batch has 3. An interrupt
	 * raised inside poll is swallowed here, so aborting relies on signal.checkInterrupt.
	 */
	private void fillTmpQueue() throws InterruptedException {
		while (true) {
			if ((tmpQueue.size() >= numBlocksPerWrite)
					|| queue.consumerShouldStop()) {
				break;
			}

			currentBlock = null;
			signal.checkInterrupt();
			try {
				currentBlock = (DataBlock) queue.poll(500L);
			} catch (InterruptedException e) {

			}
			if (currentBlock == null)
				continue;

			tmpQueue.offer(currentBlock);
		}
	}

	private void writeBlockStream()
			throws ServerException, InterruptedException {
		int count = 0;
		// Marks the start of the stream. The hash is reset so the final digest covers only this
		// batch's headers and payloads.
		sock.writeInt(3790072558L);
		totalBytesWritten += 4;
		hash.reset();

		for (Iterator i = tmpQueue.iterator(); i.hasNext();) {
			if (this.queue.mustStop()) {
				break;
			}

			// Resets position and limit so the same wrapped array can be reused for each block's
			// header.
			blockHeaderBuf.clear();
			headerBufPos = 0;
			currentBlock = (DataBlock) i.next();

			signal.checkInterrupt();

			if (logger.isTraceEnabled()) {
				logger.trace( NetConsumer.strings[0]
						+ currentBlock.toString());
			}
			try {
				ByteFormat.writeLong(blockHeaderArray, headerBufPos,
						currentBlock.blockNumber);

				headerBufPos += 8;
				ByteFormat.writeByte(blockHeaderArray, headerBufPos,
						currentBlock.flags);
				headerBufPos += 1;

				System.arraycopy(currentBlock.md5, 0, blockHeaderArray,
						headerBufPos, 16);
				headerBufPos += 16;
				ByteFormat.writeInt(blockHeaderArray, headerBufPos,
						currentBlock.length);
				headerBufPos += 4;
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			// The hash is updated in wire order: the header bytes first, then the payload, so it
			// matches what the socket sends.
			hash.update(blockHeaderArray, 0, headerBufPos);

			blockHeaderBuf.limit(headerBufPos);
			sock.writeFully(blockHeaderBuf);

			totalBytesWritten += headerBufPos;

			hash.update(currentBlock.data, currentBlock.dataOffset,
					currentBlock.length);

			// Limits the buffer to the payload window, so writeFully sends only length bytes. For
			// example, dataOffset 16 and length 4096 give the window 16 to 4112.
			currentBlock.dataBuffer.position(currentBlock.dataOffset);
			currentBlock.dataBuffer.limit(currentBlock.dataOffset
					+ currentBlock.length);

			sock.writeFully(currentBlock.dataBuffer);

			totalBytesWritten += currentBlock.length;

			count++;
		}

		// Resets the wrapper so the full 16-byte digest written into md5Sum is sent.
		md5SumBuf.clear();

		try {
			hash.digest(md5Sum, 0, 16);
		} catch (DigestException e) {
			throw new ServerException(e);
		}

		sock.writeInt(3790072559L);
		totalBytesWritten += 4;
		sock.writeFully(md5SumBuf);
		totalBytesWritten += 16;

		return;
	}

	public int write() throws ServerException, InterruptedException {
		int tries = 0;
		boolean done = false;
		long writeDiff = this.totalBytesWritten;

		fillTmpQueue();
		encMsg.reset();
		// The block count sent here is taken after filling, so it equals the number of blocks in
		// tmpQueue.
		encMsg.writeInt(3790072814L);
		encMsg.writeInt(tmpQueue.size());
		this.totalBytesWritten += encMsg.size();
		encMsg.send();

		if (logger.isDebugEnabled()) {
			logger.debug(strings[6]
					+ this.numBlocksPerWrite + strings[5]);
		}

		while (tries < this.maxTries) {
			writeBlockStream();
			tries++;
			done = true;
			break;
		}

		if (!done) {
			throw new ServerException(
					NetConsumer.strings[8] + tries
							+ NetConsumer.strings[7]);
		}

		// Bytes for this round. With 2 blocks of 100 bytes, this is encMsg.size() + 4 + 2 × (29 +
		// 100) + 4 + 16, that is encMsg.size() + 282.
		return (int) (this.totalBytesWritten - writeDiff);
	}

	public long getTotalBytesWritten() {
		return this.totalBytesWritten;
	}

	private static final String[] strings;

	static {
		// Built once at class load; log calls select messages by index into strings.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		String[] as = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			as[i] = decode(encoded[i]).intern();
		}
		strings = as;
	}

	// XOR-decodes a stored message string
	private static String decode(String s) {
		// The key is picked by position modulo 5, so the pattern repeats every five characters.
		// Because XOR is its own inverse, applying it twice returns the input.
		char[] ac = s.toCharArray();
		for (int k = 0; k < ac.length; k++) {
			int key;
			switch (k % 5) {
			case 0:
				key = 28;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 70;
				break;
			}
			ac[k] = (char) (ac[k] ^ key);
		}
		return new String(ac);
	}
}
