/*
 * Checks that authorizeCPUser delivers a login and password containing non-ASCII characters to the
 * agent with all their bytes. A background thread acts as the agent on a loopback channel. It
 * answers the handshake and decrypts the session key with an RSA key pair made for the test. It
 * then reads the login request and replies with a grant. The test compares the received bytes with
 * the strings' encodings and checks that the user is marked authorized.
 */
package com.dalralin.backup.server.cluster.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.LocalAgentSocket;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Host;
import com.dalralin.util.crypto.CryptoKeys;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyPair;

import javax.crypto.Cipher;

import org.junit.Test;

public class ControlServerClientImplTest {

	@Test
	public void aLoginAndPasswordOutsideAsciiReachTheAgentWhole() throws Exception {
		final ServerSocketChannel listener = ServerSocketChannel.open();
		listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Host host = new Host(null, "127.0.0.1", 0, (Quota) null);
		// The placeholder port given to Host is replaced by the listener's real port, so the
		// client connects to the thread below.
		host.setRemotePort(((InetSocketAddress) listener.getLocalAddress()).getPort());
		final KeyPair keys = CryptoKeys.generateKeyPair(1024);
		final byte[][] received = new byte[2][];
		Thread agent = new Thread() {
			public void run() {
				try {
					// the agent's side of the handshake, then the login request and a granting answer
					SocketChannel channel = listener.accept();
					// This socket carries the handshake, before any session key is known.
					AgentSocket raw = new LocalAgentSocket(channel, new byte[32], false);
					raw.readUnsignedInt();
					raw.readUnsignedInt();
					raw.writeInt(NetProtocol.CODE_12);
					raw.writeInt(0x10010L);
					raw.writeFully(ByteBuffer.wrap(new byte[2]));
					byte[] key = CryptoKeys.encodePublicKey(keys.getPublic()).getBytes("US-ASCII");
					raw.writeInt(key.length);
					raw.writeFully(ByteBuffer.wrap(key));
					raw.readUnsignedInt();
					// The client's wrapped session key arrives as a length followed by that many
					// bytes.
					ByteBuffer wrapped = ByteBuffer.allocate((int) raw.readUnsignedInt());
					raw.readFully(wrapped);
					// The key is unwrapped with the test's private key using RSA OAEP with
					// SHA-256, and the result keys the session socket.
					Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
					rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
					AgentSocket session = new LocalAgentSocket(channel, rsa.doFinal(wrapped.array()), false);
					session.writeInt(NetProtocol.CODE_2);
					AgentProtocol p = new AgentProtocol(session);
					p.receive();
					p.readInt();
					for (int i = 0; i < 2; i++) {
						// Each field is a length followed by bytes; the length is capped at what
						// remains in the message, so the array never exceeds the received data.
						received[i] = new byte[(int) Math.min(p.readInt(), p.available())];
						p.readFully(received[i]);
					}
					// The same protocol object is reused for the reply, so reset clears it before
					// the grant is written.
					p.reset();
					p.writeInt(1);
					p.writeBoolean(true);
					p.writeInt(500);
					p.writeInt(500);
					p.writeInt(0);
					p.send();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		agent.start();
		String login = "j\u00fcrgen", password = "g\u00e4rtner";
		CPUser user = new ControlServerClientImpl().authorizeCPUser(new CPUser(host, login), password);
		agent.join();
		listener.close();
		assertTrue(user.isAuthOK());
		// Expected bytes use the platform default encoding, so every byte of each non-ASCII
		// character must arrive, not one byte per character.
		assertArrayEquals(login.getBytes(), received[0]);
		assertArrayEquals(password.getBytes(), received[1]);
	}
}
