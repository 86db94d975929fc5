package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/** A resource would use more disk space than its quota allows. */
public class QuotaExceededException extends ServerException {
	private static final long serialVersionUID = 1L;

	public QuotaExceededException(QuotaResource resource) {
		super(msgFromLimitedResource(resource));
	}

	public static String msgFromLimitedResource(QuotaResource resource) {
		// The limit prints as Quota.toString, so "unlimited" when there is none. Usage is shown in
		// friendly form.
		return resource.getFriendlyName() + " is over its quota of " + resource.getQuota() + " ("
				+ Quota.getFriendlyString(resource.getUsage()) + " used)";
	}
}
