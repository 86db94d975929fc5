/*
 * Joins a server-end and an agent-end LocalAgentSocket over a loopback pair that share one 32-byte
 * secret, then exercises AgentProtocol messages and raw socket codes. A message is begun with
 * reset, filled with write calls, sent as one unit, then received whole and read back in the same
 * order; the same two objects then reply in the opposite direction. Other tests expect
 * ServerException for an unexpected code, CryptoException when the sender used a different secret,
 * and raw expectMessage to skip keep-alive codes but fail on an error code.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgentProtocolTest {

	/**
	 * Both ends hold the same secret, so each verifies what the other sends.
	 */
	private final byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
	private AgentSocket server;
	private AgentSocket agent;

	@Before
	public void connect() throws Exception {
		SocketChannel[] pair = LocalAgentSocket.pair();
		server = new LocalAgentSocket(pair[0], secret, true);
		agent = new LocalAgentSocket(pair[1], secret, false);
	}

	@After
	public void disconnect() {
		server.disconnect();
		agent.disconnect();
	}

	@Test
	public void everyTypeSurvivesTheRoundTripInBothDirections() throws Exception {
		AgentProtocol out = new AgentProtocol(server);
		// reset starts an empty message before any writes.
		out.reset();
		// writeInt takes a long, so codes above Integer.MAX_VALUE can still be written in four
		// bytes.
		out.writeInt(0xE1E7EEEFL);
		out.writeLong(-5L);
		out.writeShort(513);
		out.writeBoolean(true);
		out.writeBytes(new byte[] { 1, 2, 3 });
		// 4 + 8 + 2 + 1 + 3 = 18: the three raw bytes carry no length prefix.
		assertEquals(4 + 8 + 2 + 1 + 3, out.size());
		out.send();

		AgentProtocol in = new AgentProtocol(agent);
		in.receive();
		// available counts only the payload, the same 18 bytes that size reported before sending.
		assertEquals(18, in.available());
		// expectLong consumes the four-byte code written by writeInt: the remaining reads total 14
		// bytes and leave nothing behind.
		assertEquals(0xE1E7EEEFL, in.expectLong(0xE1E7EEEFL));
		assertEquals(-5L, in.readLong());
		// 513 is 0x0201 and needs both bytes of the short to survive.
		assertEquals(513, in.readShort());
		assertTrue(in.readBoolean());
		byte[] bytes = new byte[3];
		in.readFully(bytes);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
		assertEquals(0, in.available());

		// The receiving object is reused to send a reply, so one protocol serves both directions.
		in.reset();
		in.writeInt(0xE1E7E5F1L);
		in.send();
		out.receive();
		assertEquals(0xE1E7E5F1L, out.readInt());
	}

	@Test
	public void aWrongCodeIsRefused() throws Exception {
		AgentProtocol out = new AgentProtocol(server);
		out.reset();
		out.writeInt(0xE1E7E5F0L);
		// The same code is written twice, so the second expect call finds it whether or not the
		// failed first call consumed one.
		out.writeInt(0xE1E7E5F0L);
		out.send();
		AgentProtocol in = new AgentProtocol(agent);
		in.receive();
		try {
			in.expectLong(0xE1E7E5F1L);
			fail("a wrong code passed");
		} catch (ServerException expected) {
		}
		try {
			// When the alternative code arrives, the thrown exception carries the message given
			// here.
			in.expectLongOr(0xE1E7E5F1L, 0xE1E7E5F0L, "refused");
			fail("the alternative code passed");
		} catch (ServerException expected) {
			assertEquals("refused", expected.getMessage());
		}
	}

	@Test
	public void aMessageUnderAnotherKeyFailsVerification() throws Exception {
		SocketChannel[] pair = LocalAgentSocket.pair();
		// The other secret has the same length, so only its contents differ.
		AgentSocket sender = new LocalAgentSocket(pair[0], "another secret, 32 bytes long !!".getBytes(), true);
		AgentSocket receiver = new LocalAgentSocket(pair[1], secret, false);
		try {
			// Even an empty message is checked, and the receiver must refuse it.
			new AgentProtocol(sender).send();
			new AgentProtocol(receiver).receive();
			fail("a forged message was accepted");
		} catch (CryptoException expected) {
		} finally {
			sender.disconnect();
			receiver.disconnect();
		}
	}

	@Test
	public void rawCodesSkipKeepAlivesAndCheckTheExpectedCode() throws Exception {
		// These raw writes bypass AgentProtocol and go straight onto the socket.
		server.writeInt(AgentSocket.KEEP_ALIVE);
		server.writeInt(0xE1E7EEF1L);
		server.writeLong(1L << 40);
		server.writeInt(AgentSocket.ERROR);
		// The keep-alive code before the expected one is skipped, and the long that follows is
		// then read normally.
		agent.expectMessage(0xE1E7EEF1L);
		assertEquals(1L << 40, agent.readLong());
		try {
			// The next code is ERROR, which must throw even though a different code was expected.
			agent.expectMessage(0xE1E7E5F1L);
			fail("an error code passed");
		} catch (ServerException expected) {
		}
		assertFalse(agent.isReadable());
		server.writeFully(ByteBuffer.wrap(new byte[] { 9 }));
		ByteBuffer one = ByteBuffer.allocate(1);
		agent.readFully(one);
		assertEquals(9, one.get(0));
		// Every byte written has been read, so the two counters match.
		assertEquals(server.getBytesWritten(), agent.getBytesRead());
	}
}
