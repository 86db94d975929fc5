package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.key.KeyException;

/**
 * The licence checks of the server that holds the licence (a standalone or control server).
 */
public interface KeyCheckClient {
	/** The licence is valid and enables the module (feature) of that ID. */
	boolean isModuleEnabled(long featureId) throws KeyException;

	/**
	 * Saves the host if the licence allows it: false if one more host of its type exceeds the host
	 * limit (checked when checkCapacity is set).
	 *
	 * @throws LicenseFeatureExceededException if its MySQL add-on exceeds the add-on limit
	 *             (checked when checkMySqlAddons is set)
	 */
	boolean addAgent(Host host, boolean checkCapacity, boolean checkMySqlAddons)
			throws KeyException, OMException, LicenseFeatureExceededException;

	/** The disk usage of all volumes is within the licence's disk quota. */
	boolean checkDiskUsageOK() throws KeyException;
}
