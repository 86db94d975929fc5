/*
 * Gives web screens a common request lifecycle: bindRequest copies one request's user, errors,
 * parameters and Velocity context into fields, rejects the request when there is no user or when a
 * CP user reaches a screen that does not allow one, then runs initContext. A subclass's
 * processRequest is reached through handleRequest. checkErrors and checkTransId read the bound
 * fields, so bindRequest must run before them. recycle lets an instance serve a later request
 * without keeping earlier state.
 */
package com.dalralin.backup.server.web.base;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.support.DataScreen;
import com.dalralin.backup.server.web.WebScreen;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.DateFormats;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.AbstractScreen;
import com.dalralin.util.web.AppRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public abstract class AbstractWebScreen extends AbstractScreen implements DataScreen, WebScreen {
	/**
	 * Per-request state; recycle resets each of these ten fields to null.
	 */
	protected String transactionId = null;
	protected Parameters requestParams = null;
	protected Errortable errors = null;
	protected Parameters sessionParams = null;
	protected User user = null;
	protected Context velocityContext = null;
	protected WebRequestContext screenRequest = null;
	protected String pageTitle = null;
	protected FastDateFormat dateFormat = null;
	protected Transaction transaction = null;

	public AbstractWebScreen() {
	}

	@Override
	public void recycle() throws Exception {
		this.transactionId = null;
		this.requestParams = null;
		this.sessionParams = null;
		this.errors = null;
		this.user = null;
		this.velocityContext = null;
		this.screenRequest = null;
		this.dateFormat = null;
		this.pageTitle = null;
		this.transaction = null;
	}

	/**
	 * Stops at the first failed user check, before errors, parameters or context are copied;
	 * allowsCpuUser decides the CP-user case and is false by default.
	 */
	protected void bindRequest(WebRequestContext screenRequest)
			throws WebException, InvalidUserException {
		this.screenRequest = screenRequest;
		this.user = this.screenRequest.getUser();
		if (this.user == null)
			throw new InvalidUserException(strings[1]);
		if ((this.user.isCPUser()) && (!allowsCpuUser()))
			throw new InvalidUserException(strings[2]);
		this.errors = this.screenRequest.getErrors();
		this.requestParams = this.screenRequest.getParameters();
		// Safe to dereference here because a null user has already been rejected above.
		this.sessionParams = this.screenRequest.getUser().getSessionParams();
		this.velocityContext = this.screenRequest.getContext();
		// Must follow the context assignment, since initContext writes into velocityContext.
		initContext();
	}

	@Override
	public void handleRequest(AppRequest apprequest) throws WebException,
			InvalidUserException {
		// A request that is not a WebRequestContext fails the cast with ClassCastException before
		// processRequest runs.
		processRequest((WebRequestContext) apprequest);
	}

	public abstract void processRequest(WebRequestContext screenRequest)
			throws WebException, InvalidUserException;

	@Override
	public void checkErrors() throws WebDisplayErrorException {
		// Throws NullPointerException if called before bindRequest has set errors.
		if (this.errors.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug(
						strings[4] + this.errors.toString()
								+ strings[3]);
			}
			throw new WebDisplayErrorException(this.errors.toString());
		}
	}

	public void checkTransId() throws InvalidTransIDException {
		if (!this.screenRequest.isValidTransId()) {
			if (log.isDebugEnabled()) {
				log.debug(strings[6]);
			}
			throw new InvalidTransIDException(strings[5]);
		}
	}

	/**
	 * Lets callers concatenate an exception message without the text "null" appearing.
	 */
	protected String getMessageOrEmpty(Throwable ex) {
		String message = ex.getMessage();
		if (message == null) {
			message = "";
		}
		return message;
	}

	protected void putDateFormat() {
		// The local variable shadows the field, so only the context receives the format and the
		// dateFormat field stays unchanged.
		FastDateFormat dateFormat = DateFormats.getDefaultFormat();
		this.velocityContext.put(strings[0], dateFormat);
	}

	/**
	 * Runs last in bindRequest; an override that skips super leaves the date format out of the
	 * context.
	 */
	protected void initContext() {
		putDateFormat();
	}

	/**
	 * Override to return true to let CP users pass bindRequest.
	 */
	protected boolean allowsCpuUser() {
		return false;
	}

	private static final String[] strings;
	private static Logger log;
	/**
	 * Static and public, so one flag is shared by every screen; ClusterBackupScreen reads and
	 * flips it.
	 */
	public static boolean instanceToggle;

	// Decodes the obfuscated string constants.
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each character is XORed with a key picked by its position modulo 5, so position 7 uses
		// the case-2 key 52.
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 125;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			decoded[i] = new String(chars).intern();
		}
		strings = decoded;
		// The logger is created after the message table, inside the same class initialization.
		log = Logger.getLogger(AbstractWebScreen.class.getName());
	}
}
