/*
 * Node-side answers to the calls a cluster node serves. echoTest returns its argument unchanged,
 * which ClusterMonitor compares with the probe it sent to decide whether the node is up.
 * writeLicenseKey stores the key, rechecks the licence and reports the result.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivator;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The services every cluster node offers, on the node itself.
 */
public class ClusterNodeClientImpl implements ClusterNodeClient {
	/** The field of writeLicenseKey's errors. */
	private static final String LICENSE_KEY_FIELD = "licenseKey";

	public String echoTest(String message) throws ServerException {
		return message;
	}

	public ServerAbout getServerAbout() throws ServerException {
		return new ServerAbout();
	}

	public Hashtable writeLicenseKey(byte[] licenseKey) throws ServerException {
		try {
			LicenseActivator.writeLicenseFile(licenseKey);
		} catch (IOException e) {
			// A failure to store the key is turned into a ServerException, and the licence is not
			// rechecked.
			throw new ServerException("Cannot store the licence key: " + e.getMessage(), e);
		}
		LicenseChecker checker = LicenseChecker.getInstance();
		checker.recheck();
		// An empty table means the licence is valid; otherwise its only key is LICENSE_KEY_FIELD.
		Hashtable errors = new Hashtable();
		if (!checker.isValid()) {
			errors.put(LICENSE_KEY_FIELD, "The licence key was stored, but the licence is not valid");
		}
		return errors;
	}
}
