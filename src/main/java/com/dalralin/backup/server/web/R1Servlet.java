/*
 * Serves each web UI request in a fixed order: findScreen resolves the path to a class from
 * SCREENS, signIn supplies a user from the session or from basic authentication, and a new screen
 * instance is created and passed to run. Each screen decides the response through the flags it
 * sets on the shared WebRequestContext: whether it was processed, buffered or flushed, and whether
 * it has validation errors. service maps each exception the screen throws to an HTTP status or to
 * a page shown with its errors. render then merges the template unless the response is already
 * committed, and the screen is recycled on every path.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.restore.ArchiveRestorePage;
import com.dalralin.backup.server.web.restore.RestoreTaskPage;
import com.dalralin.backup.server.web.screens.LicenseScreen;
import com.dalralin.backup.server.web.screens.SupportBundleScreen;
import com.dalralin.backup.server.web.screens.TaskScreen;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.backup.server.web.taskhistory.TaskRunFilterScreen;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.AbstractScreen;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;

/**
 *  The servlet of the web UI. The path of a request names a screen (the simple name of one of the
 *  screen classes below); the servlet signs the user in (HTTP basic authentication, then the
 *  session), builds the WebRequestContext, runs the screen and renders the screen's Velocity
 *  template (its name followed by ".vm") with the context, unless the screen wrote the response.
 */
public class R1Servlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(R1Servlet.class.getName());

	/** The session attribute that holds the signed-in user. */
	public static final String USER_ATTRIBUTE = "user";

	/**
	 * Only these classes can be reached, matched by simple name. Each must implement WebScreen and
	 * be either an AbstractScreen or a ScreenCounter, or the casts in service and run fail.
	 */
	static final Class<?>[] SCREENS = { ArchiveRestorePage.class, RestoreTaskPage.class,
			SupportBundleScreen.class, TaskRunFilterScreen.class, TaskScreen.class, LicenseScreen.class };

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Leading slashes are stripped, so "/TaskScreen" and "//TaskScreen" both give
		// "TaskScreen". A missing path gives "", which matches no screen, and "TaskScreen/x" keeps
		// its suffix and matches nothing.
		String name = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/+", "");
		Class<?> screenClass = findScreen(name);
		// An unknown name is answered with 404 before any sign-in is attempted.
		if (screenClass == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No screen " + name);
			return;
		}
		User user = signIn(request);
		if (user == null) {
			// The challenge header makes a browser prompt for a name and password and retry with
			// an Authorization header.
			response.setHeader("WWW-Authenticate", "Basic realm=\"backup server\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		WebScreen screen;
		try {
			// A fresh instance is made for each request through the no-argument constructor, so
			// screens hold no state across requests.
			screen = (WebScreen) screenClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		WebRequestContext ctx = new WebRequestContext(request, response, user);
		// The outer try makes recycle run on every exit, including the early returns after
		// sendError and any unchecked exception.
		try {
			try {
				run(screen, ctx);
			} catch (InvalidUserException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			} catch (WebDisplayErrorException e) {
				// A display error does not stop the page: it is still rendered, with
				// validationErrors set to true for the template.
				ctx.setValidationErrors(true);
			} catch (WebException e) {
				// Any other WebException is logged and answered with 500 unless the response is
				// already committed, and nothing is rendered.
				if (!(e.getCause() instanceof WebDisplayErrorException)) {
					log.error("Screen " + name + " failed", e);
					if (!response.isCommitted()) {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
					}
					return;
				}
				// the screen wrapped the errors of the request: they are shown like its own
				ctx.setValidationErrors(true);
			}
			// processed starts as true in WebRequestContext, so only a screen that calls
			// setProcessed(false) reaches this branch. It gets 403 with the text of its errors
			// table instead of the page.
			if (!ctx.isProcessed()) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, ctx.getErrors().toString());
				return;
			}
			// A screen that has already committed the response, for example by writing a download,
			// skips the template.
			if (!response.isCommitted()) {
				render(ctx, screen, name + ".vm");
			}
			// Sends the buffered output now, without waiting for the container to finish the
			// request.
			if (ctx.isFlushed()) {
				response.flushBuffer();
			}
		} finally {
			try {
				// A failure in recycle is only logged, so it never replaces the response already
				// chosen.
				screen.recycle();
			} catch (Exception e) {
				log.warn("Could not recycle screen " + name, e);
			}
		}
	}

	static Class<?> findScreen(String name) {
		for (int i = 0; i < SCREENS.length; i++) {
			if (SCREENS[i].getSimpleName().equals(name)) {
				return SCREENS[i];
			}
		}
		return null;
	}

	static void run(WebScreen screen, WebRequestContext ctx) throws WebException {
		// Dispatches by type. A screen that is neither an AbstractScreen nor a ScreenCounter fails
		// with a ClassCastException.
		if (screen instanceof AbstractScreen) {
			((AbstractScreen) screen).handleRequest(ctx);
		} else {
			((ScreenCounter) screen).service(ctx);
		}
	}

	/**
	 *  The user of the session; else the user the request's basic authentication signs in, who is
	 *  then kept in the session; else null.
	 */
	User signIn(HttpServletRequest request) {
		// A session is created even when sign-in then fails.
		HttpSession session = request.getSession(true);
		Object signedIn = session.getAttribute(USER_ATTRIBUTE);
		// A user already in the session is reused without checking the password or validity again.
		if (signedIn instanceof User) {
			return (User) signedIn;
		}
		String auth = request.getHeader("Authorization");
		// The scheme is compared without regard to case, so "basic " is accepted as well as "Basic
		// ".
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String pair;
		try {
			// substring(6) drops the scheme and trim drops surrounding spaces. Malformed Base64
			// makes the request unauthenticated instead of raising an error.
			pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// The pair is split at the first colon, so "user:pa:ss" gives the name "user" and the
		// password "pa:ss".
		int colon = pair.indexOf(':');
		if (colon < 0) {
			return null;
		}
		try {
			User user = PeerClientFactory.getPeerClientFactory().getUserPeerClient()
					.doGetByUsername(pair.substring(0, colon));
			// Both the password and the user's validity must hold; a refusal is logged without the
			// password.
			if (user.authorize(pair.substring(colon + 1)) && user.isValid()) {
				// Invalidating first and then creating a new session gives the signed-in user a
				// different session id from the one used before sign-in.
				session.invalidate();
				request.getSession(true).setAttribute(USER_ATTRIBUTE, user);
				return user;
			}
			log.info("Sign-in refused for " + pair.substring(0, colon) + ": " + user.getInvalidMessage());
		} catch (ServerException e) {
			log.info("Sign-in failed for " + pair.substring(0, colon) + ": " + e.getMessage());
		}
		return null;
	}

	private void render(WebRequestContext ctx, WebScreen screen, String templateName) throws IOException {
		// The context wraps the request parameters, and values put here are looked up before them.
		// So a parameter named "screen" or "errors" is hidden by these entries.
		Context context = ctx.getContext();
		context.put("screen", screen);
		context.put("errors", ctx.getErrors());
		context.put("validationErrors", Boolean.valueOf(ctx.hasValidationErrors()));
		context.put("forwardTransaction", ctx.getForwardTransaction());
		context.put("forwardToToggleType", Boolean.valueOf(ctx.isForwardToToggleType()));
		context.put("forwardStepId", ctx.getForwardStepId());
		context.put("forwardAreaId", ctx.getForwardAreaId());
		HttpServletResponse response = ctx.getResponse();
		try {
			// The template is fetched before anything is written, so a missing template falls to
			// the catch below and still gets a 500.
			Template template = Velocity.getTemplate(templateName, "UTF-8");
			response.setContentType("text/html; charset=UTF-8");
			// When buffered, a merge that fails midway has written nothing yet, so the 500 can
			// still be sent. When unbuffered, a part may already be sent, and the error may only
			// be logged.
			if (ctx.isBuffered()) {
				StringWriter page = new StringWriter();
				template.merge(context, page);
				response.getWriter().write(page.toString());
			} else {
				Writer out = response.getWriter();
				template.merge(context, out);
			}
		} catch (Exception e) {
			log.error("Could not render " + templateName, e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not render " + templateName);
			}
		}
	}
}
