package com.dalralin.util.web;

import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Parameters;

/**
 *  A user who signs in to the web UI; holds the parameters of the user's session.
 */
public interface WebUser {
	boolean authorize(String passwordAttempt) throws ServerException;

	boolean isAuthorized();

	/**
	 * Transaction keeps its state and ids in these parameters.
	 */
	Parameters getSessionParams();

	void setSessionParams(Parameters sessionParams);

	boolean isValid();

	String getInvalidMessage();
}
