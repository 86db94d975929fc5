/*
 * Answers each licence question from the LicenseChecker singleton, fetched anew on every call, so
 * the class keeps no state of its own.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.key.KeyException;

/**
 * The licence checks on the server that holds the licence, through its LicenseChecker.
 */
public class KeyCheckClientImpl implements KeyCheckClient {

	public boolean isModuleEnabled(long featureId) throws KeyException {
		LicenseChecker checker = LicenseChecker.getInstance();
		// The licence's validity is checked first; when it is invalid, isFeatureEnabled is never
		// called and every module reads as disabled.
		return checker.isValid() && checker.isFeatureEnabled(featureId);
	}

	public boolean addAgent(Host host, boolean checkCapacity, boolean checkMySqlAddons)
			throws KeyException, OMException, LicenseFeatureExceededException {
		LicenseChecker checker = LicenseChecker.getInstance();
		// The host limit is checked before the add-on limit, and if either check fails the host is
		// not saved.
		if (checkCapacity && !checker.canAddOneMore(host.getHostType())) {
			return false;
		}
		if (checkMySqlAddons && host.isMySQLBackupModuleEnabled() && !checker.canAddFlag64Other()) {
			throw new LicenseFeatureExceededException(LicenseChecker.getFatalMessage());
		}
		host.save();
		return true;
	}

	public boolean checkDiskUsageOK() throws KeyException {
		return LicenseChecker.getInstance().checkDiskUsage();
	}
}
