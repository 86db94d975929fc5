package com.dalralin.backup.server.keycheck.client;

import com.dalralin.util.ServerException;

/**
 * A change that would take a licensed feature beyond its limit.
 */
public class LicenseFeatureExceededException extends ServerException {
	/**
	 * The class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public LicenseFeatureExceededException(String message) {
		super(message);
	}
}
