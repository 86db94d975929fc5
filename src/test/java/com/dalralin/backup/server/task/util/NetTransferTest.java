/*
 * Sends two data blocks from a NetConsumer on one end of a local socket pair to a NetProducer on
 * the other, and checks that number, flags, digest and data come through. Both ends are built with
 * the same secret; the server end is flagged true and the agent end false. Each side takes blocks
 * from its own pool of 64-byte blocks and passes them through a queue of capacity 4. The consumer
 * is awaited after its queue is marked may-stop, while the producer is ended separately by an int
 * the test writes from the server end.
 */
package com.dalralin.backup.server.task.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.LocalAgentSocket;
import com.dalralin.backup.server.task.TaskSignal;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

/**
 * Blocks sent by NetConsumer (the restore path) and read back by NetProducer (the backup path) over a
 * local socket pair: the announcing message, the block headers and data and the batch checksum.
 */
public class NetTransferTest {

	private final byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();

	/**
	 * Fills a pooled block so each field is recognisable. The md5 is 16 copies of the seed and
	 * data byte i is seed + i, so seed 5 and length 10 give 5 to 14. The block number comes back
	 * on the receiving side as offset.
	 */
	private DataBlock block(GenericObjectPool pool, long number, int length, int seed) throws Exception {
		DataBlock block = (DataBlock) pool.borrowObject();
		block.blockNumber = number;
		block.flags = 3;
		block.length = length;
		block.dataOffset = 0;
		Arrays.fill(block.md5, (byte) seed);
		for (int i = 0; i < length; i++) {
			block.data[i] = (byte) (seed + i);
		}
		return block;
	}

	@Test
	public void blocksKeepTheirNumbersFlagsDigestsAndData() throws Exception {
		SocketChannel[] pair = LocalAgentSocket.pair();
		AgentSocket server = new LocalAgentSocket(pair[0], secret, true);
		AgentSocket agent = new LocalAgentSocket(pair[1], secret, false);
		try {
			GenericObjectPool sendPool = new GenericObjectPool(new ProducerConsumerBlockFactory(64, 0));
			ProducerConsumerQueue toSend = new ProducerConsumerQueue(4);
			toSend.offer(block(sendPool, 7, 64, 1), 100);
			toSend.offer(block(sendPool, 9, 10, 5), 100);
			// Marks the send queue as allowed to stop once it is drained, so the join below can
			// see the consumer finish after the two blocks.
			toSend.setMayStop(true);
			NetConsumer consumer = new NetConsumer(toSend, sendPool, new TaskSignal(), null, server,
					new AgentProtocol(server), 2, 1);

			GenericObjectPool receivePool = new GenericObjectPool(new ProducerConsumerBlockFactory(64, 0));
			ProducerConsumerQueue received = new ProducerConsumerQueue(4);
			NetProducer producer = new NetProducer(received, receivePool, new TaskSignal(), null, agent,
					new AgentProtocol(agent), 64, 2, 0);
			consumer.start();
			producer.start();
			consumer.join(10000);
			// Rethrows any error the consumer thread stored, since a failure inside the thread
			// would not reach the test otherwise.
			consumer.throwExceptionIfError();

			// Each poll waits up to 10 s; blocks arrive in send order, number 7 first, then 9.
			DataBlock first = (DataBlock) received.poll(10000);
			DataBlock second = (DataBlock) received.poll(10000);
			assertNotNull(second);
			assertEquals(7, first.offset);
			assertEquals(3, first.flags);
			// The sent length arrives as dataSize: 64 for the first block, 10 for the second.
			assertEquals(64, first.dataSize);
			byte[] md5 = new byte[16];
			Arrays.fill(md5, (byte) 1);
			assertArrayEquals(md5, first.md5);
			assertEquals(9, second.offset);
			assertEquals(10, second.dataSize);
			assertArrayEquals(new byte[] { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, Arrays.copyOf(second.data, 10));

			// Written from the server end, as the consumer's messages were; after it the producer
			// must finish with no third block queued, having read 64 + 10 = 74 bytes of block
			// data.
			AgentProtocol end = new AgentProtocol(server);
			end.reset();
			end.writeInt(0xE1E7E8F0L);
			end.send();
			producer.join(10000);
			producer.throwExceptionIfError();
			assertNull(received.poll(10));
			assertEquals(74, producer.getTotalBytesOfBlockDataRead());
			// Every byte the server socket wrote, blocks and the closing int included, must have
			// been read by the agent socket.
			assertEquals(server.getBytesWritten(), agent.getBytesRead());
		} finally {
			// Both ends are disconnected even when an assertion fails, so the socket pair never
			// outlives the test.
			server.disconnect();
			agent.disconnect();
		}
	}
}
