package com.dalralin.backup.server.filelayer.encryption;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;

/**
 * The server's private key of an encrypted set, kept password-protected in the set's directory.
 * The key pair is rebuilt from it with the set's passphrase.
 */
public class SetKeyEncryptionInit {
	/**
	 * deriveKey reads this file back, so storeKey must have run before a cipher spec can be built.
	 */
	public static final String FILE_NAME = "server.key";

	private final Set set;
	private byte[] data;

	public SetKeyEncryptionInit(Set set) {
		this.set = set;
	}

	/** Takes the password-protected private key to store. */
	public void setData(byte[] data) {
		this.data = data;
	}

	/** Writes the key to the set's directory, replacing any older one. */
	public void storeKey() throws IOException, FileLayerException {
		// Storing before setData fails here rather than writing an empty key.
		if (data == null) {
			throw new FileLayerException("No key to store for set " + set.getSetID());
		}
		writeReplacing(keyFile(set), data);
	}

	/** Writes data beside target, then moves it over target, so that target is never left half written. */
	static void writeReplacing(File target, byte[] data) throws IOException {
		// The temp file sits in the target's own directory so the move does not cross file
		// systems. A ".new" file left by an earlier failed write is truncated and rewritten.
		File temp = new File(target.getParentFile(), target.getName() + ".new");
		Files.write(temp.toPath(), data);
		// REPLACE_EXISTING lets a second store succeed; without it the move throws when the target
		// exists.
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The set's key pair, from its stored private key and the passphrase. */
	public static KeyPair deriveKey(Set set, char[] passphrase) throws CryptoException, FileLayerException, IOException {
		File file = keyFile(set);
		// Checked first so a missing key gives a FileLayerException naming the path, not a bare
		// IOException from readAllBytes.
		if (!file.isFile()) {
			throw new FileLayerException("Set " + set.getSetID() + " has no key file " + file.getAbsolutePath());
		}
		return CryptoKeys.decryptKeyPair(Files.readAllBytes(file.toPath()), passphrase);
	}

	private static File keyFile(Set set) throws FileLayerException {
		return new File(PartitionFileLayer.getSetDir(set.getHost(), set, set.getStorageDisk(), true), FILE_NAME);
	}
}
