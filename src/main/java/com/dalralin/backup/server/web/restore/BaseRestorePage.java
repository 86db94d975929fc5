package com.dalralin.backup.server.web.restore;

import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.base.ClusterBackupScreen;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Transaction;

/**
 *  The base of the restore pages: each request loads the host and the disk safe (and the storage
 *  pool, if one is named) that the restore reads, checks the options, puts the summary on the page
 *  and moves the page's transaction to its next step.
 */
public abstract class BaseRestorePage extends ClusterBackupScreen {

	@Override
	public void processRequest(WebRequestContext ctx) throws WebException, InvalidUserException {
		bindRequest(ctx);
		transaction = Transaction.get(ctx, getTransactionType());
		try {
			readHostParam(true);
			readSetParam(true);
			readStoragePoolParam(false);
			loadHost();
			loadSet();
			// The pool is loaded only when a pool was named. validateOptions checks the pool only
			// when one is loaded.
			if (poolName != null) {
				loadStoragePool();
			}
			validateOptions();
			// validateOptions runs before checkErrors, so a pool mismatch it records is among the
			// errors checked.
			checkErrors();
			velocityContext.put("summary", getSummary());
			// The transaction moves to its next step only when nothing above threw
			// WebDisplayErrorException. Otherwise the step stays and the page is marked as having
			// validation errors.
			transaction.update(ctx, transaction.getStep() + 1);
		} catch (WebDisplayErrorException e) {
			ctx.setValidationErrors(true);
		}
	}

	/**
	 *  Checks the options of the restore: a storage pool, if one is chosen, must be the host's.
	 */
	protected void validateOptions() throws WebException {
		if (storagePool != null) {
			StoragePool hostPool = host.getVolume().getStoragePool();
			// Pools are compared by id, not by object. A host whose volume has no pool always
			// fails the check.
			if (hostPool == null || !storagePool.getStoragePoolID().equals(hostPool.getStoragePoolID())) {
				errors.addError(PageDataParams.STORAGE_POOL, "The host is not in storage pool "
						+ storagePool.getStoragePoolName());
			}
		}
	}

	/**
	 *  What is restored from: the host and its disk safe.
	 */
	public String getSummary() {
		return "Restore from host " + host.getHostName() + ", disk safe " + set.getSetID();
	}
}
