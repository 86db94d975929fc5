package com.dalralin.backup.server.net;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * An AgentSocket over one end of a local socket pair, its session started with a given secret; the
 * server end and the agent end use opposite directions, as the two sides of a connection do.
 */
public class LocalAgentSocket extends AgentSocket {

	public LocalAgentSocket(SocketChannel channel, byte[] secret, boolean serverEnd) {
		// The Host carries no quota; only the channel and the session keys are relevant here.
		super(new Host(null, "localhost", 0, (Quota) null), channel, null, 10000);
		// Each end sends in one direction and receives in the other, so one end can read exactly
		// what the other sends.
		startSession(secret, serverEnd ? SERVER_TO_AGENT : AGENT_TO_SERVER, serverEnd ? AGENT_TO_SERVER
				: SERVER_TO_AGENT);
	}

	/** Two connected channels on the loopback interface. */
	public static SocketChannel[] pair() throws IOException {
		ServerSocketChannel server = ServerSocketChannel.open();
		try {
			// Port 0 lets the system pick a free port, so parallel runs cannot collide.
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			SocketChannel client = SocketChannel.open(server.getLocalAddress());
			// Element 0 is the connecting end and element 1 the accepted end; the tests treat 0 as
			// the server end.
			return new SocketChannel[] { client, server.accept() };
		} finally {
			// Only the listening socket is closed; the two connected channels stay open.
			server.close();
		}
	}
}
