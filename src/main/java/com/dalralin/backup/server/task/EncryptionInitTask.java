/*
 * Runs one-time encryption setup for a storage set. It connects to the set's host agent, sends a
 * request code, reads back an encoded key pair and a key file block, then closes the connection.
 * The private key is re-encrypted with the task's passphrase, and the key file and that encrypted
 * key are stored for the set before the set is flagged as initialized and saved. Each caught
 * failure marks the run as errored and is logged; afterwards the scheduled entry is removed or
 * rescheduled. Display strings come from a static table filled through unmask.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.encryption.EncryptionHelper;
import com.dalralin.backup.server.filelayer.encryption.SetKeyEncryptionInit;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.apache.log4j.Logger;

public class EncryptionInitTask extends RetryingTask implements Serializable,TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EncryptionInitTask.class.getName());
	public static  final String  NAME;
	public static  final String  DESCRIPTION;
	public static final int TYPE=TYPE_FAST_TASK;
	public static  final int[] REQUIRED_PERMISSIONS= {0};
	/**
	 * ID of the set to initialize; it is looked up together with the agent's host only after the
	 * agent exchange.
	 */
	private long setID;
	/**
	 * Passphrase whose characters encrypt the received private key; the debug round-trip check
	 * uses it too.
	 */
	private String passphrase;

	public EncryptionInitTask(long setID, String passphrase)
	{
		this.setID=setID;
		this.passphrase=passphrase;
	}
	
	@Override
	/**
	 * This method executes the encryption init task for the storage set
	 * @throws InterruptedException
	 * @return the task run
	 */
	protected TaskRun executeTask() throws InterruptedException {
		AgentSocket agentSocket=null;
		boolean RECHEDULE_TASK = false;
		try {
			
			Host host = run.getHost();
			agentSocket = new AgentSocket(run.getTask(), host);
			// A pending key exchange means the agent cannot serve this request yet, so the socket
			// is closed before failing.
			if (agentSocket.isKeyExchangeRequired()) {
				agentSocket.disconnect();
				throw new ServerException(messages[0]);
			}

			
			AgentProtocol proto = new AgentProtocol(agentSocket);
			proto.reset();
			
			proto.writeLong(3790071536L);
			proto.send();
			proto.receive();

			long code = proto.readLong();
			// The reply must carry this exact code before any payload is read; any other value is
			// appended to the error text.
			if (code != 3790071537L) {
				throw new ServerException(messages[7] + code);
			}
			
			
			byte[] serverPrivateKey = null;
			long serverPrivateKeyLength = proto.readLong();
			// Lengths arrive as longs, and bounding them to 0..Integer.MAX_VALUE makes the int
			// cast exact; for example, 2147483648 would cast to a negative array size.
			if (serverPrivateKeyLength < 0 || serverPrivateKeyLength > Integer.MAX_VALUE) {
				throw new IOException("Invalid key length in agent response: " + serverPrivateKeyLength);
			}
			serverPrivateKey = new byte[(int) serverPrivateKeyLength];
			proto.readFully(serverPrivateKey);

			byte[] keyFileBlock = null;
			long keyFileBlockLength = proto.readLong();
			if (keyFileBlockLength < 0 || keyFileBlockLength > Integer.MAX_VALUE) {
				throw new IOException("Invalid key file length in agent response: " + keyFileBlockLength);
			}
			keyFileBlock = new byte[(int) keyFileBlockLength];
			proto.readFully(keyFileBlock);
			// Nulling the socket after disconnecting keeps the finally block from disconnecting it
			// a second time.
			agentSocket.disconnect();
			agentSocket=null;

			// The key bytes become text with the platform default charset for
			// CryptoKeys.decodeKeyPair; only the private half is kept and re-encrypted with the
			// passphrase.
			String privateCrpytedData = new String(serverPrivateKey);
			KeyPair keyPair = CryptoKeys.decodeKeyPair(privateCrpytedData);
			PrivateKey privKey = keyPair.getPrivate();
			serverPrivateKey = CryptoKeys.encryptPrivateKey(privKey, this.passphrase.toCharArray());

			// With debug logging on, the freshly encrypted key is decrypted with the same
			// passphrase, and a message is logged only when that succeeds; any exception there is
			// dropped.
			if (EncryptionInitTask.logger.isDebugEnabled())
				try {
					KeyPair keyPair2 = CryptoKeys.decryptKeyPair(serverPrivateKey, this.passphrase.toCharArray());
					EncryptionInitTask.logger.debug(messages[8]);
				} catch (Exception ex) {
				}

	
			PeerClientFactory factory = PeerClientFactory.getPeerClientFactory();
			Set set= factory.getSetPeerClient().doGetByPK(setID,host);
			// An init already marked finished aborts here, before anything is stored for the set.
			if(set.isEncryptInitDoneFinished())
			{
				throw new ServerException(messages[6]);
			}
			
			EncryptionHelper keyFile = new EncryptionHelper(set);
			
			

			// The key file block is stored before the private key, and the init flag is set and
			// saved last, so a failure in either store leaves the set unflagged.
			keyFile.setData(keyFileBlock);
			
			keyFile.storeKeyFile();

			// store the server private key
			SetKeyEncryptionInit keyBuffer = new SetKeyEncryptionInit(set);
			keyBuffer.setData(serverPrivateKey);
			keyBuffer.storeKey();
			
			
			set.setEncryptInitDone(true);
			set.save();


			
		} catch (OMException ex) {
			// Each catch marks the run as errored, and the state check after the try relies on
			// that to skip reporting success.
			setStateError();
			ServerException serverEx = new ServerException(messages[2], ex);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), serverEx.getMessage()));
		} catch (OMNotFoundException ex) {
			setStateError();
			ServerException serverEx = new ServerException(messages[3] + this.setID + messages[1], ex);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), serverEx.getMessage()));
		} catch (IOException ex) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
		} catch (FileLayerException ex) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
		} catch (CryptoException ex) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
		} catch (ServerException ex) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
		} finally {
			// Only reached with a live socket when an exception came before the disconnect after
			// reading.
			if (agentSocket != null) {
				agentSocket.disconnect();
			}
		}

		if (run.getRunState() != TaskRun.STATE_ERROR) {// no errors occurred
			this.setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),messages[5] + this.setID + messages[4]));
		}
		
		// The run is rescheduled only when it failed and RECHEDULE_TASK was set; otherwise its
		// scheduled entry is removed.
		if(run.getRunState()==TaskRun.STATE_ERROR && RECHEDULE_TASK)
		{
			rescheduleForLater();
		}else
		{
			removeScheduledTask();
		}

		return run;
	}
	
	
	/**
	 * handle state on exit
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		// Returns null and touches no state.
		return null;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer buf	= new StringBuffer();
		buf.append(NAME);
		return buf.toString();
	}
	
	
	
	@Override
	/**
	 * 
	 * @return Constant Name for this task
	 */
	public String getTaskName()
	{
		return NAME;
	}
	/**
	 * 
	 * @return Description of this task
	 */
	public String getTaskDescription()
	{
		return DESCRIPTION;
	}
	/**
	 * 
	 * @return ClassName of this task
	 */
	public String getClassName()
	{
		return EncryptionInitTask.class.getName();
	}
	/**
	 * 
	 * @return the type of this task
	 */
	public int getTaskType()
	{
		return TYPE;
	}
	
	/**
	 *  This task does not need a task lock.
	 */
	public boolean needsTaskLock() {
		return false;
	}
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	/**
	 * @param passphrase the passphrase to set
	 */
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	/**
	 * @return the set ID
	 */
	public long getSetID() {
		return setID;
	}
	/**
	 * recurrence is not supported when the set is encrypted
	 */
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	/**
	 * @return the passphrase
	 */
	public String getPassphrase() {
		return passphrase;
	}
	
	/**
	 * Filled in the static block through unmask; executeTask reads entries by fixed index for
	 * error and log text.
	 */
	private static final String[] messages;

	static {
		NAME = unmask("");
		DESCRIPTION = unmask("");
		messages = new String[] {
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask("")
		};
	}

	/**
	 * Reverses the XOR masking of the string constants, cycling through a five value key.
	 */
	private static String unmask(String masked) {
		// Each char is XORed with a key picked by its index mod 5, so index 7 uses 48. Applying
		// the same XOR twice restores the input, and the result is interned.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 1;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
