/*
 * Writes 20 numbered bytes through a ChunkedOutput with chunks of 8 and reads them at the agent
 * end. With its boolean set, each chunk becomes its own AgentProtocol message, so 20 bytes arrive
 * as 8, 8 and 4. With it clear, the bytes reach the socket raw, and a writeInt after them arrives
 * right behind them.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChunkedOutputTest {

	private final byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
	private final byte[] data = new byte[20];
	private AgentSocket server;
	private AgentSocket agent;

	@Before
	public void connect() throws Exception {
		SocketChannel[] pair = LocalAgentSocket.pair();
		server = new LocalAgentSocket(pair[0], secret, true);
		agent = new LocalAgentSocket(pair[1], secret, false);
		for (int i = 0; i < data.length; i++) {
			// Values 1 to 20 contain no zero byte, so any misplaced or missing byte changes the
			// comparison.
			data[i] = (byte) (i + 1);
		}
	}

	@After
	public void disconnect() {
		server.disconnect();
		agent.disconnect();
	}

	@Test
	public void messagesCarryFullChunksThenOnlyTheShortLastOne() throws Exception {
		ChunkedOutput out = new ChunkedOutput(server, 8, true, new AgentProtocol(server));
		out.write(data);
		// flush sends the final short chunk of 4 bytes that fills no full chunk.
		out.flush();
		AgentProtocol in = new AgentProtocol(agent);
		int[] sizes = { 8, 8, 4 };
		int offset = 0;
		for (int size : sizes) {
			in.receive();
			assertEquals(size, in.available());
			byte[] chunk = new byte[size];
			in.readFully(chunk);
			assertArrayEquals(Arrays.copyOfRange(data, offset, offset + size), chunk);
			offset += size;
		}
	}

	@Test
	public void rawChunksGoStraightToTheSocket() throws Exception {
		ChunkedOutput out = new ChunkedOutput(server, 8, false, new AgentProtocol(server));
		out.write(data, 0, 5);
		out.write(data, 5, 20);
		out.flush();
		out.writeInt(0xE1E7E5F1L);
		out.flush();
		// The buffer is exactly the 20 data bytes, so the code that follows stays unread for the
		// next call.
		ByteBuffer received = ByteBuffer.allocate(20);
		agent.readFully(received);
		assertArrayEquals(data, received.array());
		// readUnsignedInt returns the four-byte code as a long, so it compares equal to the value
		// written.
		assertEquals(0xE1E7E5F1L, agent.readUnsignedInt());
	}
}
