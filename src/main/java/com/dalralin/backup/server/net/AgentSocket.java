package com.dalralin.backup.server.net;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * A connection to the backup agent of a host. Raw values (codes, counts, blocks) go over the socket
 * little-endian; messages of an AgentProtocol go encrypted and verified (AES-GCM under a session key).
 * <p>
 * Handshake: the server sends HELLO and its protocol version; the agent answers HELLO_REPLY, its
 * version, whether it runs in recovery mode, whether it needs a key exchange and its public key (or
 * refuses a server it does not allow). The server checks the agent's key against the key recorded at
 * host init, then sends SESSION_KEY: a fresh session key encrypted for the agent; the agent answers OK.
 * A watchdog (ConnectionMonitor) closes the connection when one read or write makes no progress for the
 * host's timeout, or when the task is stopped.
 */
public class AgentSocket {

	private static Logger logger = Logger.getLogger(AgentSocket.class.getName());

	/** The highest protocol version this server speaks. */
	private static final long PROTOCOL_VERSION = 0x10010L;
	public static boolean testMode;

	static final long HELLO = NetProtocol.CODE_11;
	static final long HELLO_REPLY = NetProtocol.CODE_12;
	static final long SESSION_KEY = NetProtocol.CODE_13;
	static final long REFUSED = NetProtocol.CODE_1;
	static final long OK = NetProtocol.CODE_2;
	static final long ERROR = NetProtocol.CODE_3;
	static final long ENCRYPTED = NetProtocol.CODE_5;
	static final long REFUSED_OTHER = NetProtocol.CODE_6;
	static final long KEEP_ALIVE = NetProtocol.CODE_9;

	/**
	 * The direction goes into each message nonce. Both sides share one key, so distinct directions
	 * keep the two streams from ever using the same nonce.
	 */
	protected static final int SERVER_TO_AGENT = 1;
	protected static final int AGENT_TO_SERVER = 2;
	/**
	 * 64 MiB, the cap on any length the agent announces, so a bad length cannot force a huge
	 * allocation.
	 */
	private static final int MAX_MESSAGE = 64 << 20;
	/**
	 * The full 128-bit GCM tag; each sealed message is 16 bytes longer than its data.
	 */
	private static final int TAG_BITS = 128;
	private static final String KEY_WRAP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String MESSAGE_CIPHER = "AES/GCM/NoPadding";
	private static final SecureRandom random = new SecureRandom();

	private final Host host;
	private final SocketChannel channel;
	private final ConnectionMonitor monitor;
	private final Object writeLock = new Object();
	private final AtomicLong bytesRead = new AtomicLong();
	private final AtomicLong bytesWritten = new AtomicLong();
	private long protocolVersion;
	private boolean keyExchangeRequired;
	private PublicKey peerPublicKey;
	private SecretKeySpec sessionKey;
	private int sendDirection;
	private int receiveDirection;
	private long sendCounter;
	private long receiveCounter;

	public AgentSocket(Host host) throws ServerException, CryptoException {
		this(null, host, false, false);
	}

	public AgentSocket(Task task, Host host) throws ServerException, CryptoException {
		this(task, host, false, false);
	}

	/**
	 * Connects to the agent of the host and runs the handshake. An agent in recovery mode (booted from
	 * the recovery media) is accepted only if recoveryModeOK, and required if requireRecoveryMode.
	 */
	public AgentSocket(Task task, Host host, boolean recoveryModeOK, boolean requireRecoveryMode)
			throws ServerException, CryptoException {
		// Connecting uses the same timeout as the watchdog: the host's timeout in seconds, or
		// SO_TIMEOUT.
		this(host, SocketConnector.connect(host.getHostName(), host.getRemotePort() > 0 ? host.getRemotePort()
				: SocketConnector.DEFAULT_PORT, timeoutMs(host)), task == null ? null : task.getSignal(),
				timeoutMs(host));
		// If the handshake fails, the caller never gets the object, so the channel and watchdog
		// must be closed here.
		boolean connected = false;
		try {
			handshake(recoveryModeOK, requireRecoveryMode);
			connected = true;
		} finally {
			if (!connected) {
				disconnect();
			}
		}
	}

	/** Wraps a connected channel and starts its watchdog; the session starts with startSession. */
	protected AgentSocket(Host host, SocketChannel channel, TaskSignal signal, int timeoutMs) {
		this.host = host;
		this.channel = channel;
		this.monitor = new ConnectionMonitor(timeoutMs, channel, signal);
		// A daemon thread, so a watchdog left running does not keep the JVM alive.
		this.monitor.setDaemon(true);
		this.monitor.start();
	}

	private static int timeoutMs(Host host) {
		// The host timeout is in seconds: 30 becomes 30000 ms. Zero or less falls back to
		// SO_TIMEOUT.
		return host.getTimeout() > 0 ? host.getTimeout() * 1000 : SocketConnector.SO_TIMEOUT;
	}

	private void handshake(boolean recoveryModeOK, boolean requireRecoveryMode)
			throws ServerException, CryptoException {
		writeInt(HELLO);
		writeInt(PROTOCOL_VERSION);
		long reply = readResponse();
		if (reply == REFUSED || reply == REFUSED_OTHER) {
			throw new CryptoException("The agent on " + host.getHostName() + " does not allow this server");
		}
		if (reply != HELLO_REPLY) {
			throw new ServerException("The agent on " + host.getHostName() + " answered " + reply
					+ " to the greeting");
		}
		protocolVersion = Math.min(readUnsignedInt(), PROTOCOL_VERSION);
		boolean recoveryMode = readBoolean();
		keyExchangeRequired = readBoolean();
		// The agent's key is checked before any secret is sent or the mode is judged.
		peerPublicKey = CryptoKeys.parsePublicKey(readString());
		checkPeerKey();
		if (recoveryMode && !recoveryModeOK) {
			throw new ServerException("The agent on " + host.getHostName() + " runs in recovery mode");
		}
		if (!recoveryMode && requireRecoveryMode) {
			throw new ServerException("The agent on " + host.getHostName() + " does not run in recovery mode");
		}
		// 32 random bytes make an AES-256 session key.
		byte[] secret = new byte[32];
		random.nextBytes(secret);
		byte[] wrapped;
		try {
			Cipher rsa = Cipher.getInstance(KEY_WRAP);
			rsa.init(Cipher.ENCRYPT_MODE, peerPublicKey);
			wrapped = rsa.doFinal(secret);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot make the session key for " + host.getHostName(), e);
		}
		writeInt(SESSION_KEY);
		// Sent as a 4-byte length followed by the RSA-wrapped key.
		writeValue(buffer(4 + wrapped.length).putInt(wrapped.length).put(wrapped));
		// Both counters start at 0 for this key.
		startSession(secret, SERVER_TO_AGENT, AGENT_TO_SERVER);
		expectMessage(OK);
		if (logger.isDebugEnabled()) {
			logger.debug("Connected to the agent on " + host.getHostName() + ", protocol version 0x"
					+ Long.toHexString(protocolVersion));
		}
	}

	/** Once a host is initialised its agent must hold the key recorded then. */
	private void checkPeerKey() throws CryptoException {
		BigInteger modulus = host.getModulus();
		// A host that was never initialised has no recorded modulus, and any agent key is
		// accepted.
		if (modulus == null || modulus.signum() == 0) {
			return;
		}
		// The agent's key must be an RSA key, or this cast throws.
		RSAPublicKey key = (RSAPublicKey) peerPublicKey;
		if (!modulus.equals(key.getModulus())
				|| key.getPublicExponent().longValue() != host.getPublicExponent()) {
			throw new CryptoException("The agent on " + host.getHostName()
					+ " does not hold the key recorded when the host was initialised");
		}
	}

	/** Starts encrypting messages under the shared secret, in the given directions. */
	protected void startSession(byte[] secret, int sendDirection, int receiveDirection) {
		this.sessionKey = new SecretKeySpec(secret, "AES");
		this.sendDirection = sendDirection;
		this.receiveDirection = receiveDirection;
		this.sendCounter = 0;
		this.receiveCounter = 0;
	}

	private Cipher messageCipher(int mode, int direction, long counter) throws CryptoException {
		// The 12-byte GCM nonce is a 4-byte direction followed by an 8-byte counter,
		// little-endian. For example, the third message to the agent uses direction 1 and counter
		// 2.
		byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(direction).putLong(counter)
				.array();
		try {
			Cipher cipher = Cipher.getInstance(MESSAGE_CIPHER);
			cipher.init(mode, sessionKey, new GCMParameterSpec(TAG_BITS, nonce));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot set up the message cipher", e);
		}
	}

	/** Sends one message: ENCRYPTED, its length, then the data encrypted with its tag. */
	public void sendEncrypted(byte[] data, int offset, int length) throws ServerException {
		// The counter and frame are handled under writeLock, so two senders cannot share a counter
		// or interleave frames.
		synchronized (writeLock) {
			byte[] sealed;
			try {
				sealed = messageCipher(Cipher.ENCRYPT_MODE, sendDirection, sendCounter).doFinal(data, offset, length);
			} catch (CryptoException e) {
				throw new ServerException(e.getMessage(), e);
			} catch (GeneralSecurityException e) {
				throw new ServerException("Cannot encrypt a message for the agent on " + host.getHostName(), e);
			}
			// The counter moves on only after encryption succeeds.
			sendCounter++;
			// 4 bytes of code, 4 bytes of length, then data and tag.
			ByteBuffer frame = buffer(8 + sealed.length).putInt((int) ENCRYPTED).putInt(sealed.length).put(sealed);
			frame.flip();
			writeFully(frame);
		}
	}

	/** Reads the rest of one message (after its ENCRYPTED code) and checks and decrypts it. */
	public ByteBuffer receiveVerified() throws ServerException, CryptoException {
		// readLength caps the size before the array is made.
		byte[] sealed = new byte[readLength()];
		readFully(ByteBuffer.wrap(sealed));
		try {
			byte[] plain = messageCipher(Cipher.DECRYPT_MODE, receiveDirection, receiveCounter).doFinal(sealed);
			// The counter advances only for a verified message, so messages must arrive in order.
			// A dropped or repeated message fails verification.
			receiveCounter++;
			return ByteBuffer.wrap(plain);
		} catch (AEADBadTagException e) {
			throw new CryptoException("A message from the agent on " + host.getHostName() + " failed verification", e);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot decrypt a message from the agent on " + host.getHostName(), e);
		}
	}

	public long getProtocolVersion() {
		return protocolVersion;
	}

	public boolean supportsVersion(long version) {
		return protocolVersion >= version;
	}

	public void requireVersion(long version) throws ServerException {
		if (!supportsVersion(version)) {
			throw new ServerException("The agent on " + host.getHostName() + " speaks protocol version 0x"
					+ Long.toHexString(protocolVersion) + "; version 0x" + Long.toHexString(version) + " is needed");
		}
	}

	public boolean isKeyExchangeRequired() {
		return keyExchangeRequired;
	}

	public PublicKey getPeerPublicKey() {
		return peerPublicKey;
	}

	public Host getHost() {
		return host;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public long getBytesRead() {
		return bytesRead.get();
	}

	public long getBytesWritten() {
		return bytesWritten.get();
	}

	public void setWatchdogTimeout(int timeoutMs) {
		monitor.setTimeoutMs(timeoutMs);
	}

	/** Restarts the watchdog's idle time. */
	public void resetProgress() {
		monitor.resetIdle();
	}

	/** Acts on a control code read from the agent: a keep-alive counts as progress, an abort fails. */
	public void handleControlMessage(long code) throws ServerException {
		// Any other code is ignored here.
		if (code == KEEP_ALIVE) {
			resetProgress();
		} else if (code == ERROR) {
			throw new ServerException("The agent on " + host.getHostName() + " aborted");
		}
	}

	public void disconnect() {
		// The watchdog is stopped first, so it does not act on the channel being closed.
		monitor.finish();
		try {
			channel.close();
		} catch (IOException e) {
			logger.debug("Closing the connection to " + host.getHostName(), e);
		}
	}

	// ---- raw values ----

	/** The next code from the agent; keep-alives are skipped. */
	public long readResponse() throws ServerException {
		long code = readUnsignedInt();
		// Keep-alives only reset the watchdog, which readFully already does, and are never
		// returned.
		while (code == KEEP_ALIVE) {
			code = readUnsignedInt();
		}
		return code;
	}

	public void expectMessage(long expected) throws ServerException {
		long code = readResponse();
		if (code == expected) {
			return;
		}
		if (code == ERROR) {
			throw new ServerException("The agent on " + host.getHostName() + " reported an error");
		}
		throw new ServerException("The agent on " + host.getHostName() + " sent " + code + " where " + expected
				+ " was expected");
	}

	/** True when data from the agent can be read without waiting. */
	public boolean isReadable() throws ServerException {
		try {
			return channel.socket().getInputStream().available() > 0;
		} catch (IOException e) {
			throw failure("read from", e);
		}
	}

	public long readUnsignedInt() throws ServerException {
		// The mask gives an unsigned 0 to 4294967295.
		return read(4).getInt() & 0xFFFFFFFFL;
	}

	public long readLong() throws ServerException {
		return read(8).getLong();
	}

	public boolean readBoolean() throws ServerException {
		return read(1).get() != 0;
	}

	public String readString() throws ServerException {
		byte[] bytes = new byte[readLength()];
		readFully(ByteBuffer.wrap(bytes));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private int readLength() throws ServerException {
		long length = readUnsignedInt();
		// Checked before the cast, so a length of 2^31 or more cannot turn negative.
		if (length > MAX_MESSAGE) {
			throw new ServerException("The agent on " + host.getHostName() + " announced " + length + " bytes");
		}
		return (int) length;
	}

	private ByteBuffer read(int size) throws ServerException {
		ByteBuffer buf = buffer(size);
		readFully(buf);
		buf.flip();
		return buf;
	}

	/** Reads until the buffer is full. */
	public void readFully(ByteBuffer buf) throws ServerException {
		// The watchdog counts only while blocked in a read; time between reads is not idle.
		monitor.resumeMonitoring();
		try {
			while (buf.hasRemaining()) {
				int n = channel.read(buf);
				if (n < 0) {
					throw new ServerException("The agent on " + host.getHostName() + " closed the connection");
				}
				bytesRead.addAndGet(n);
				// Each chunk restarts the idle time, so a slow but steady transfer is not cut off.
				monitor.resetIdle();
			}
		} catch (IOException e) {
			throw failure("read from", e);
		} finally {
			monitor.pauseMonitoring();
		}
	}

	public void writeInt(long value) throws ServerException {
		// Only the low 32 bits are sent.
		writeValue(buffer(4).putInt((int) value));
	}

	public void writeLong(long value) throws ServerException {
		writeValue(buffer(8).putLong(value));
	}

	public void writeShort(int value) throws ServerException {
		writeValue(buffer(2).putShort((short) value));
	}

	private void writeValue(ByteBuffer buf) throws ServerException {
		buf.flip();
		writeFully(buf);
	}

	/** Writes all remaining bytes of the buffer. */
	public void writeFully(ByteBuffer buf) throws ServerException {
		// Same lock as sendEncrypted; Java locks are reentrant, so the nested take is fine.
		synchronized (writeLock) {
			monitor.resumeMonitoring();
			try {
				while (buf.hasRemaining()) {
					bytesWritten.addAndGet(channel.write(buf));
					monitor.resetIdle();
				}
			} catch (IOException e) {
				throw failure("write to", e);
			} finally {
				monitor.pauseMonitoring();
			}
		}
	}

	private static ByteBuffer buffer(int size) {
		// All raw values go over the wire little-endian.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private ServerException failure(String action, IOException e) {
		// Once the watchdog has closed the channel, its reason explains the failure better than
		// the IOException.
		if (monitor.isDone()) {
			return new ServerException("The connection to the agent on " + host.getHostName() + " was closed: "
					+ monitor.getReason(), e);
		}
		return new ServerException("Cannot " + action + " the agent on " + host.getHostName() + ": " + e.getMessage(), e);
	}
}
