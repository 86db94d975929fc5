package com.dalralin.backup.server.task;

/**
 * A task that works on one disk safe (set) and may need the set's passphrase.
 */
public interface TaskForSet {

	long getSetID();

	boolean supportsRecurrenceWhenEncrypted();

	/**
	 * Holds the passphrase of the set, for tasks that must read its encrypted data.
	 */
	void setPassphrase(String passphrase);

	String getPassphrase();
}
