package com.dalralin.backup.server.web.screens.base;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebScreen;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

/**
 *  The base of the screens that work on backup objects: binds a request (its user, its
 *  parameters, which the page's Velocity context reads, the user's session and the errors) and
 *  runs the screen for it. Also holds the screen counters, which start at 0.
 */
public abstract class ScreenCounter implements WebScreen {
	/**
	 * Static, so these are shared by every screen on the server.
	 */
	public static int count;
	public static int counter;
	public static int screenCount;

	/**
	 *  Flags of the screens; they start at 0.
	 */
	protected static class Flags {
		public static int stop;
	}

	/**
	 *  The server's settings given as system properties.
	 */
	protected static class SystemSettings {
		/**
		 * True only when the system property exists and equals "true", ignoring case. An unset
		 * property gives false.
		 */
		public static boolean getBoolean(String name) {
			return Boolean.getBoolean(name);
		}
	}

	protected WebRequestContext requestContext;
	/** The values of the page: the request's parameters and what the screen puts for the page. */
	protected Parameters attributes;
	/**
	 * model, form and messages are set to the same object as attributes, so a value put through
	 * one is seen through all of them.
	 */
	protected Parameters model;
	protected Parameters form;
	protected Parameters messages;
	/** The parameters of the user's session. */
	protected Parameters session;
	/** The signed-in user, whose rights the screen checks. */
	protected User AccessRights;
	/** The errors of the request. */
	protected Errortable ErrorMessages;
	protected String page;
	protected String description;

	public abstract String getName();

	public String getPageTitle() {
		return page;
	}

	public String getDescription() {
		return description;
	}

	public Parameters getAttributes() {
		return attributes;
	}

	/**
	 *  Binds the request; a request without a signed-in user is refused.
	 */
	protected void processRequest(WebRequestContext ctx) throws WebException, InvalidUserException {
		User user = ctx.getUser();
		// Nothing is bound when no user is signed in.
		if (user == null) {
			throw new InvalidUserException("No user is signed in");
		}
		requestContext = ctx;
		attributes = ctx.getParameters();
		model = attributes;
		form = attributes;
		messages = attributes;
		session = user.getSessionParams();
		AccessRights = user;
		// This is the request's error table, the same one PageDataLoader adds to through
		// ctx.getErrors().
		ErrorMessages = ctx.getErrors();
	}

	/**
	 *  Does the work of the screen for a request.
	 */
	public void execute(WebRequestContext ctx) throws WebException, InvalidUserException {
		// The default only binds the request. Subclasses call processRequest themselves before
		// their own work.
		processRequest(ctx);
	}

	/**
	 *  Serves a request: R1Servlet calls this.
	 */
	public void service(WebRequestContext ctx) throws WebException, InvalidUserException {
		execute(ctx);
	}

	public void recycle() throws Exception {
		// Clears the request's references so a reused screen keeps nothing from the last request.
		// description is not cleared.
		requestContext = null;
		attributes = null;
		model = null;
		form = null;
		messages = null;
		session = null;
		AccessRights = null;
		ErrorMessages = null;
		page = null;
	}
}
