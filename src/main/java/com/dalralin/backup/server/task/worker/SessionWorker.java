/*
 * Runs one agent session for a task run: it picks the target host, opens an agent socket, checks
 * the agent's protocol version, then does a header handshake, streams each queued file and sends a
 * command string that the agent accepts or refuses. doWork drives the session; sendHeader carries
 * the handshake and calls sendFiles, which calls sendStream for each file, which may call
 * deflateChunk for each chunk. The socket and session fields are shared by these calls and are set
 * up inside doWork. Message strings come from a static table decoded once when the class loads.
 */
package com.dalralin.backup.server.task.worker;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SessionWorker extends TaskWorker {
	private static final String[] strings;
	protected static Logger logger;
	public static final int MODE_A = 0;
	public static final int MODE_B = 1;
	public static final int MODE_C = 2;

	protected int mode;
	protected List files;
	protected String command;
	protected String destPath;
	protected long lastOffset;
	protected AgentSocket socket;
	protected AgentProtocol session;
	protected Host localHost;
	protected Incremental incremental;
	protected boolean enabled;
	protected UUID uuid;
	protected String hostName;
	protected Host targetHost;
	protected boolean remoteTarget;
	protected boolean dryRun;
	protected String remoteVersion;
	protected String agentVersion;
	protected int bufferSize;
	protected Long minVersion;
	protected static final String DEFAULT_PRIMARY_PROPERTY;
	public static final String PRIMARY_PROPERTY;
	protected static final String DEFAULT_SECONDARY_PROPERTY;
	public static final String SECONDARY_PROPERTY;
	static {
		// Defaults are decoded before the System.getProperty lookups below, which fall back to
		// them when the properties are unset.
		DEFAULT_SECONDARY_PROPERTY = decodeChars(prepareChars(""));
		DEFAULT_PRIMARY_PROPERTY = decodeChars(prepareChars(""));
		// Each entry is decoded once here; the methods index into strings for their log and
		// exception messages.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		String[] s = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			s[i] = decodeChars(prepareChars(encoded[i]));
		}
		strings = s;
		logger = Logger.getLogger(SessionWorker.class.getName());
		PRIMARY_PROPERTY = System.getProperty(decodeChars(prepareChars("")),
				DEFAULT_PRIMARY_PROPERTY);
		SECONDARY_PROPERTY = System.getProperty(decodeChars(prepareChars("")),
				DEFAULT_SECONDARY_PROPERTY);
	}

	public SessionWorker(TaskSignal taskSignal, TaskRun taskRun,
			String command, int mode, List files) {
		// Delegates with no minimum protocol version, so only the fixed floor in doWork applies.
		this(taskSignal, taskRun, command, mode, files, null);
	}

	public SessionWorker(TaskSignal taskSignal, TaskRun taskRun,
			String command, int mode, List files, Long minVersion) {
		super(taskSignal, taskRun);
		// bufferSize sizes both the read buffer and the compression buffer that each sendStream
		// call allocates.
		this.bufferSize = 65536;

		this.command = command;
		this.mode = mode;
		this.files = files;

		this.enabled = true;
		this.dryRun = false;
		this.minVersion = minVersion;

		// A null list becomes empty so sendHeader can call size() and announce zero files.
		if (this.files == null) {
			this.files = new Vector();
		}
	}

	@Override
	public void doWork() throws ServerException {
		int flag = breakFlag;
		String[] strs = strings;
		this.localHost = run.getHost();

		// Target resolution order: enabled selects the run's own host; otherwise a uuid is looked
		// up through the peer client; otherwise a bare hostName yields a new Host marked as
		// remote; with none of these the run fails.
		target: {
			if (this.enabled) {
				this.targetHost = this.localHost;
				if (flag == 0) {
					break target;
				}
			}

			if (this.uuid == null) {
				if (this.hostName != null) {
					// This Host carries only the name, and no peer lookup is made for it.
					this.targetHost = new Host(null, this.hostName, -1,
							new Quota(-1L));
					this.remoteTarget = true;
					if (flag == 0) {
						break target;
					}
				}
				throw new ServerException(strs[19]);
			}
			try {
				this.targetHost = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient().doGetByPK(this.uuid);
			} catch (OMException e) {
				// Both lookup failures are wrapped so the uuid appears in the message.
				throw new ServerException(strs[21] + this.uuid + strs[20], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(strs[16] + this.uuid + strs[22], e);
			}
		}
		try {
			// remoteTarget is true only on the hostName path and is passed to the socket
			// unchanged.
			this.socket = new AgentSocket(run.getTask(), this.targetHost, true,
					this.remoteTarget);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		int PROTOCOL_VERSION = 65545;
		// Agents below protocol 65545 are skipped, not failed: the socket is closed and doWork
		// returns with nothing sent.
		if (this.socket.getProtocolVersion() < PROTOCOL_VERSION) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), strs[18]));
			if (this.socket != null) {
				this.socket.disconnect();
				this.socket = null;
				return;
			}
		}

		// minVersion is an extra per-worker floor, and falling below it is an error.
		if (this.minVersion != null) {
			if (this.socket.getProtocolVersion() < this.minVersion.longValue()) {
				throw new ServerException(strs[17]);
			}
		}

		this.session = new AgentProtocol(this.socket);
		try {
			sendHeader();
		} catch (ServerException se) {
			// When the handshake fails on a still-open channel, a best-effort abort code is sent;
			// errors from that send are ignored so the original exception is the one rethrown.
			if ((this.socket != null) && (this.socket.getChannel() != null)) {
				if (this.socket.getChannel().isOpen()) {
					try {
						this.session.writeInt(3790074353L);
						this.session.send();
					} catch (ServerException ignored) {
					}
				}
			}
			throw se;
		} finally {
			// Runs on success and on failure, so the connection is closed once the handshake ends.
			if (this.socket != null) {
				this.socket.disconnect();
				this.socket = null;
			}
		}
	}

	protected void sendHeader() throws ServerException {
		String[] strs = strings;
		long cmdHeader = 3790074350L;
		long cmdHeaderAck = 3790074351L;
		long cmdStartData = 3790074352L;
		long cmdEndData = 3790071283L;
		long cmdAccept = 3790071284L;

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), strs[4]));

		// Every outgoing message follows reset, write, send, and the agent must answer the header
		// before any data is sent.
		this.session.reset();
		this.session.writeInt(cmdHeader);
		this.session.send();
		try {
			this.session.receive();
		} catch (CryptoException e1) {
			throw new ServerException(e1);
		}
		// The reply must open with the header acknowledgment, followed by two strings read in this
		// order.
		this.session.expectLong(cmdHeaderAck);
		this.remoteVersion = this.session.readString();
		this.agentVersion = this.session.readString();

		logger.info(new TaskLog4JMsg(run.getTaskRunID(), strs[6] + this.agentVersion
						+ ""));

		this.session.reset();
		this.session.writeInt(cmdStartData);
		// The file count tells the agent how many file streams follow; with zero, sendFiles is
		// skipped and the command comes next.
		this.session.writeInt(this.files.size());
		this.session.send();

		if (this.files.size() > 0) {
			sendFiles();
		}

		this.socket.resetProgress();
		this.session.reset();
		this.session.writeString(this.command);
		this.session.send();
		try {
			this.session.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		long code = this.session.readInt();
		// Only the accept code succeeds; the end-data code and any other value each raise their
		// own error.
		if (code != cmdAccept) {
			if (code == cmdEndData) {
				throw new ServerException(strs[3]);
			}
			throw new ServerException(strs[5]);
		}
	}

	protected void sendFiles() throws ServerException {
		int flag = breakFlag;
		String[] strs = strings;
		InputStream fin = null;

		double fileProgress = 0.0D;
		double filesCompleted = 0.0D;
		double totalProgress = 0.0D;
		double baseProgress = 0 * fileProgress;
		// This log line is written only for agents at 65547 or above, the same level that enables
		// compression in sendStream.
		if (this.socket.supportsVersion(65547L)) {
			logger
					.info(new TaskLog4JMsg(run.getTaskRunID(),
							strs[9]));
		}

		Iterator it = this.files.iterator();
		while (it.hasNext()) {
			// Entries must be FileTransfer.FileEntry; any other type fails the cast.
			FileTransfer.FileEntry fileEntry = (FileTransfer.FileEntry) it.next();
			try {
				fin = fileEntry.openStream();
				// A null stream fails the whole transfer rather than skipping the file.
				if (fin == null) {
					throw new ServerException(strs[8]);
				}

				sendStream(fileEntry.getPath(), fileEntry.getSize(), fin,
						fileProgress, baseProgress, totalProgress, true);
			} finally {
				// The stream is closed for each file even when sendStream throws; close errors are
				// logged, not rethrown.
				try {
					if (fin != null) {
						fin.close();
					}
					fin = null;
				} catch (Throwable t) {
					logger.error(strs[7], t);
				}
			}
			if (flag != 0) {
				break;
			}
		}
	}

	protected void sendStream(String name, long fileSize, InputStream fin,
			double fileProgress, double baseProgress, double totalProgress,
			boolean compressible) throws ServerException {
		int bytesRead = 0;
		int oldPercent = 0;
		long fileOffset = 0L;

		int flag = breakFlag;
		String[] strs = strings;
		byte[] buf = new byte[this.bufferSize];
		byte[] zbuf = new byte[this.bufferSize];
		int zSize = 0;
		try {
			this.session.reset();
			this.session.writeString(name);
			// Agents above 65551 get the size as a long; older ones get it through writeInt.
			if (this.socket.getProtocolVersion() > 65551L) {
				this.session.writeLong(fileSize);
				if (flag != 0) {
					this.session.writeInt(fileSize);
				}

			} else {
				this.session.writeInt(fileSize);
			}

			this.session.send();

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), strs[11] + name
					+ strs[10] + Quota.getFriendlyDiskString(fileSize) + ""));

			long totalBytesRead = 0L;
			// Reading stops at the announced size or at end of stream, whichever comes first.
			while ((totalBytesRead < fileSize) && ((bytesRead = fin.read(buf)) >= 0)) {
				boolean dataCompressed = false;
				totalBytesRead += bytesRead;

				// never send more than the announced size
				int chunkLen;
				// Example with a 64-byte buffer and fileSize 100: the first read gives 64 bytes
				// (total 64); the second gives 64 more (total 128), so chunkLen is 64 - 28 = 36
				// and exactly 100 bytes go out.
				if (totalBytesRead > fileSize) {
					chunkLen = bytesRead - (int) (totalBytesRead - fileSize);
					if (flag != 0) {
						chunkLen = bytesRead;
					}
				} else {
					chunkLen = bytesRead;
				}
				if (bytesRead > 0) {
					byte[] sendData = buf;
					int sendLen = chunkLen;
					// Compression is tried only for compressible streams on agents at 65547 or
					// above, and is kept only when strictly shorter; a failure falls back to the
					// raw chunk with a warning.
					if ((this.socket.supportsVersion(65547L))
							&& compressible) {
						try {
							long compressedLen = deflateChunk(zbuf, buf,
									chunkLen);
							if ((compressedLen > 0L)
									&& (compressedLen < chunkLen)) {
								sendData = zbuf;
								sendLen = (int) compressedLen;
								dataCompressed = true;
							}
						} catch (ServerException se) {
							logger.warn(strs[15]);
						}
					}

					this.session.reset();
					// Chunk frame: sent length, then for 65547 and above the compressed flag and
					// uncompressed length, then the bytes.
					this.session.writeInt(sendLen);
					if (this.socket.supportsVersion(65547L)) {
						this.session.writeBoolean(dataCompressed);
						this.session.writeInt(chunkLen);
					}
					this.session.writeBytes(sendData, 0, sendLen);
					this.session.send();

					double filePercentDone = (int) (totalBytesRead / fileSize)
							* fileProgress;
					int filePercent = (int) Math.round(baseProgress
							+ filePercentDone);

					// Progress is pushed only when it rises more than five points past the last
					// report, for example from 10 only once it reaches 16.
					if (oldPercent + 5 < filePercent) {
						run.updateProgress((int) Math.round(baseProgress
								+ filePercentDone));
						oldPercent = filePercent;
					}
				}
				if (flag != 0) {
					break;
				}
			}
			// A length of -1 ends the file's chunk stream for agents at 65547 or above; older
			// agents get no terminator.
			if (this.socket.supportsVersion(65547L)) {
				this.session.reset();
				this.session.writeInt(-1L);
				this.session.send();
			}
		} catch (FileNotFoundException e2) {
			// Both I/O failures are wrapped with the file name.
			throw new ServerException(strs[13] + name + strs[12],
					e2);
		} catch (IOException e2) {
			throw new ServerException(strs[14] + name + strs[12],
					e2);
		}
	}

	// Compresses size bytes of buf into zbuf; returns the compressed length,
	// or -1 if compression reported an error.
	private long deflateChunk(byte[] zbuf, byte[] buf, int size)
			throws ServerException {
		String[] strs = strings;
		// A fresh ZStream for each call, so each chunk is compressed independently of earlier
		// ones.
		ZStream zstream = new ZStream();
		zstream.next_in = buf;
		zstream.avail_in = size;
		zstream.next_out = zbuf;
		zstream.avail_out = zbuf.length;

		if (zstream.deflateInit(JZlib.Z_BEST_SPEED) != JZlib.Z_OK) {
			throw new ServerException(strs[0]);
		}

		// Z_FINISH asks for the whole input in one call; a finished stream reports Z_STREAM_END.
		int err = zstream.deflate(JZlib.Z_FINISH);
		if (err != JZlib.Z_STREAM_END) {
			if (err != JZlib.Z_OK) {
				return -1L;
			}
			throw new ServerException(strs[1]);
		}
		if (zstream.deflateEnd() != JZlib.Z_OK) {
			throw new ServerException(strs[2]);
		}
		// total_out is the number of bytes this stream wrote into zbuf.
		return zstream.total_out;
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets all three target fields at once; doWork checks enabled first, then uuid, then hostName.
	 */
	public void setTarget(boolean enabled, UUID uuid, String hostName) {
		setEnabled(enabled);
		setUuid(uuid);
		setHostName(hostName);
	}

	// First decoding step: single-character strings get their only char XORed.
	private static char[] prepareChars(String j) {
		// Strings of any other length pass through unchanged to decodeChars.
		char[] tempChars = j.toCharArray();
		if (tempChars.length == 1) {
			tempChars[0] = (char) (tempChars[0] ^ 0x7b);
		}
		return tempChars;
	}

	// Second decoding step: XOR every char with a five-byte repeating key.
	private static String decodeChars(char[] encodedChars) {
		// The key position is i % 5, so the key repeats every five characters; the array is
		// changed in place.
		for (int i = 0; i < encodedChars.length; i++) {
			char c;
			switch (i % 5) {
			case 0:
				c = '\021';
				break;
			case 1:
				c = '$';
				break;
			case 2:
				c = 'D';
				break;
			case 3:
				c = 'f';
				break;
			default:
				c = '{';
				break;
			}
			encodedChars[i] = (char) (encodedChars[i] ^ c);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(encodedChars).intern();
	}
}
