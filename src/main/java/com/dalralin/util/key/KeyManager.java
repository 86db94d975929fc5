package com.dalralin.util.key;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * The licence key of this server. It reads the key file, if there is one, and reports what the key
 * holds; with no key file there is no key. No key is made here.
 */
public class KeyManager {
	/** The path of the licence key file (system property). */
	public static final String KEY_FILE_PROPERTY = "backup.license.keyFile";

	private static Logger logger = Logger.getLogger(KeyManager.class.getName());

	private static KeyManager defaultManager;

	private final File keyFile;
	private boolean loaded;
	private KeyFormat key;

	protected KeyManager(File keyFile) {
		this.keyFile = keyFile;
		refresh();
	}

	/** The key manager of this server, on the key file that the system property names. */
	public static synchronized KeyManager getDefault() {
		if (defaultManager == null) {
			String path = System.getProperty(KEY_FILE_PROPERTY);
			defaultManager = new KeyManager(path == null ? null : new File(path));
		}
		return defaultManager;
	}

	public static KeyManager getInstance() {
		return getDefault();
	}

	/** Reads the key file again. */
	public synchronized void refresh() {
		this.loaded = false;
		this.key = null;
		if (this.keyFile == null || !this.keyFile.isFile()) {
			return;
		}
		try {
			byte[] bytes = Files.readAllBytes(this.keyFile.toPath());
			this.loaded = true;
			this.key = KeyFormat.parse(bytes);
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

	/** The key file read holds a whole, intact key. */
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
