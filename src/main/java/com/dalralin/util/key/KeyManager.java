package com.dalralin.util.key;

import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivator;
import com.dalralin.util.crypto.CryptoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * The licence key of this server. It reads the key file that the licence activation writes, if there
 * is one, and reports what the key holds; a key counts only when the vendor's signature over it
 * verifies with the vendor's public key. With no such key there is no key. No key is made here.
 */
public class KeyManager {
	private static Logger logger = Logger.getLogger(KeyManager.class.getName());

	private static KeyManager defaultManager;

	private final File keyFile;
	/**
	 * True once the file's bytes are read, even if they then fail to verify; isValid tells those
	 * cases apart.
	 */
	private boolean loaded;
	private KeyFormat key;

	protected KeyManager(File keyFile) {
		this.keyFile = keyFile;
		// The key is read here; later changes to the file count only after refresh.
		refresh();
	}

	/** The key manager of this server, on the key file where the licence activation writes it. */
	public static synchronized KeyManager getDefault() {
		if (defaultManager == null) {
			File file = null;
			try {
				file = LicenseActivator.getLicenseFile();
			} catch (RuntimeException e) {
				// A file that cannot be located leaves the manager with no file, so no key,
				// instead of failing the caller.
				logger.error("The licence key file cannot be found: " + e);
			}
			defaultManager = new KeyManager(file);
		}
		return defaultManager;
	}

	public static KeyManager getInstance() {
		return getDefault();
	}

	/** Reads the key file again. */
	public synchronized void refresh() {
		// Both are cleared first, so a failed re-read leaves nothing from an earlier read.
		this.loaded = false;
		this.key = null;
		if (this.keyFile == null || !this.keyFile.isFile()) {
			return;
		}
		try {
			byte[] bytes = Files.readAllBytes(this.keyFile.toPath());
			this.loaded = true;
			// The public key is fetched on every refresh; if it cannot be read, loaded stays true
			// and key stays null.
			this.key = KeyFormat.parse(bytes, LicenseActivator.getServerPublicKey());
		} catch (CryptoException e) {
			logger.error("The vendor's public key cannot be read, so the licence key " + this.keyFile
					+ " cannot be verified: " + e.getMessage());
		} catch (IOException e) {
			logger.error("Cannot read the licence key file " + this.keyFile, e);
		} catch (KeyException e) {
			logger.error("The licence key file " + this.keyFile + " holds no valid key: " + e.getMessage());
		}
	}

	/** A key file was read. */
	public synchronized boolean isLoaded() {
		return this.loaded;
	}

	/** The key file read holds a whole key that the vendor signed. */
	public synchronized boolean isValid() {
		return this.key != null;
	}

	public synchronized boolean isTrialMode() {
		return this.key != null && this.key.isTrial();
	}

	public synchronized boolean isActivated() {
		return this.key != null && this.key.isActivated();
	}

	/** The version of the key, 0 without a valid key. */
	public synchronized long getKeyVersion() {
		return this.key == null ? 0 : this.key.getKeyVersion();
	}

	/** When the key was issued (ms since 1970), 0 without a valid key. */
	public synchronized long getIssueTime() {
		return this.key == null ? 0 : this.key.getIssueTime();
	}

	/** The feature of that ID in the key, or null. */
	public synchronized Feature getFeature(long featureId) {
		return this.key == null ? null : this.key.getFeature(featureId);
	}
}
