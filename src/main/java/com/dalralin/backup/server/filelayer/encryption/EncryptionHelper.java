package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.File;
import java.io.IOException;

/**
 * The encryption of a set: the key file that the agent sent at encryption init, kept in the set's
 * directory, and the cipher spec of the set's data, built from the set's key pair and passphrase.
 */
public class EncryptionHelper {
	/**
	 * Differs from server.key, which SetKeyEncryptionInit keeps in the same set directory, so the
	 * two files never overwrite each other.
	 */
	public static final String FILE_NAME = "set.key";

	private final Set set;
	private byte[] data;

	public EncryptionHelper(Set set) {
		this.set = set;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** Writes the key file to the set's directory, replacing any older one. */
	public void storeKeyFile() throws IOException, FileLayerException {
		// Storing before setData fails here rather than writing an empty key file.
		if (data == null) {
			throw new FileLayerException("No key file to store for set " + set.getSetID());
		}
		File dir = PartitionFileLayer.getSetDir(set.getHost(), set, set.getStorageDisk(), true);
		SetKeyEncryptionInit.writeReplacing(new File(dir, FILE_NAME), data);
	}

	/** The cipher spec of the set's data. */
	public static CipherSpec buildCipherSpec(Set set, char[] passphrase) throws CryptoException, FileLayerException,
			IOException {
		// The same passphrase both unlocks the stored server key and goes into the cipher spec; a
		// set without server.key fails in deriveKey.
		return CryptoKeys.createCipherSpec(SetKeyEncryptionInit.deriveKey(set, passphrase), new String(passphrase));
	}
}
