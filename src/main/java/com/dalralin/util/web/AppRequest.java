package com.dalralin.util.web;

import com.dalralin.util.web.util.Parameters;

/**
 *  A request that a screen handles: its parameters and its signed-in user.
 */
public interface AppRequest {
	Parameters getParameters();

	/**
	 * Transaction reads the session through this user, so it must not be null there.
	 */
	WebUser getUser();
}
