/*
 * Drives R1Servlet through dynamic proxies of the servlet request, response and session interfaces
 * instead of a running server. The request answers path info, session and parameters from a map
 * and null for anything else. The response records status, message, headers, content type and body
 * in a Response, and the session reads and writes a plain attribute map. serve builds these for
 * one request and calls service. serveForm also puts a template of just "$errors" in the working
 * directory for the call, so the body holds only the form errors.
 */
package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.backup.server.web.screens.TaskScreen;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivatorTest;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Assume;
import org.junit.Test;

/**
 *  Requests through the servlet API (WebServer's listeners need hidden property names, so no
 *  Jetty server is started).
 */
public class R1ServletTest {

	/** What the servlet did to the response. */
	static class Response {
		/**
		 * Starts at 200, so a request that never calls sendError reads as OK.
		 */
		int status = 200;
		String message;
		/**
		 * Collects setHeader calls only; the refused-screen test expects it to stay empty.
		 */
		final Map<String, Object> headers = new HashMap<String, Object>();
		String contentType;
		final StringWriter body = new StringWriter();
	}

	static HttpSession session(final Map<String, Object> attributes) {
		return (HttpSession) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, m, args) -> {
					// Only getAttribute and setAttribute are backed by the map; every other
					// session call, invalidate included, returns null.
					if (m.getName().equals("getAttribute")) {
						return attributes.get(args[0]);
					}
					if (m.getName().equals("setAttribute")) {
						attributes.put((String) args[0], args[1]);
					}
					return null;
				});
	}

	static HttpServletRequest request(final String path, final HttpSession session, final Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getPathInfo":
						return path;
					case "getSession":
						return session;
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getParameterValues":
						// Every parameter has exactly one value; a name not in the map gets a
						// one-element array holding null.
						return new String[] { params.get(args[0]) };
					default:
						return null;
					}
				});
	}

	static HttpServletResponse response(final Response r) {
		return (HttpServletResponse) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "sendError":
						r.status = (Integer) args[0];
						// sendError with a status only leaves the message null.
						r.message = args.length > 1 ? (String) args[1] : null;
						return null;
					case "setHeader":
						r.headers.put((String) args[0], args[1]);
						return null;
					case "setContentType":
						r.contentType = (String) args[0];
						return null;
					// Never reports a committed response, so the servlet's isCommitted checks
					// always see one it may still change.
					case "isCommitted":
						return Boolean.FALSE;
					case "getWriter":
						// Each getWriter call wraps the same StringWriter with autoflush, so
						// writes through separate writers accumulate in body.
						return new PrintWriter(r.body, true);
					default:
						return null;
					}
				});
	}

	/** Serves a request with parameters given as name, value, name, value... */
	static Response serve(String path, Map<String, Object> sessionAttributes, String... params) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// Parameters are taken in name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		Response r = new Response();
		// A new servlet for each request, but the session proxy wraps the caller's map, so
		// attributes set by one call are seen by the next call with the same map.
		new R1Servlet().service(request(path, session(sessionAttributes), p), response(r));
		return r;
	}

	/**
	 *  Serves a request to a screen whose page shows only the form errors: the product has no page
	 *  templates, so one is put for the request where Velocity looks by default (the working directory).
	 */
	static Response serveForm(String screen, Map<String, Object> sessionAttributes, String... params) throws Exception {
		// The template is named after the screen; the finally deletes it even when serve throws,
		// and a file already there under that name is overwritten and then deleted.
		File template = new File(screen + ".vm");
		Files.write(template.toPath(), "$errors".getBytes(StandardCharsets.UTF_8));
		try {
			return serve("/" + screen, sessionAttributes, params);
		} finally {
			template.delete();
		}
	}

	static Map<String, Object> signedIn(User user) {
		Map<String, Object> session = new HashMap<String, Object>();
		// Putting the user under the servlet's user attribute is what makes requests with this map
		// count as signed in.
		session.put(R1Servlet.USER_ATTRIBUTE, user);
		return session;
	}

	@Test
	public void unknownScreenIsNotFound() throws Exception {
		// An unknown path with an empty session must give 404.
		assertEquals(HttpServletResponse.SC_NOT_FOUND, serve("/NoSuchScreen", new HashMap<String, Object>()).status);
	}

	@Test
	public void requestWithoutUserAsksForSignIn() throws Exception {
		Response r = serve("/SupportBundleScreen", new HashMap<String, Object>());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, r.status);
		// Without a user in the session the answer is 401 together with a WWW-Authenticate
		// challenge.
		assertNotNull(r.headers.get("WWW-Authenticate"));
	}

	@Test
	public void screenRunsForTheSignedInUserAndRefusesOneWithoutRights() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		User user = new User("operator", "op@example.com", "secret", 0);
		session.put(R1Servlet.USER_ATTRIBUTE, user);

		Response r = serve("/SupportBundleScreen", session);

		// the support bundle is for super users only: the screen refuses and streams nothing
		assertEquals(HttpServletResponse.SC_FORBIDDEN, r.status);
		assertNull(r.contentType);
		assertEquals(0, r.headers.size());
	}

	@Test
	public void taskScreenTakesItsTaskTypesAndShowsAMissingHostAsAFormError() throws Exception {
		Map<String, Object> session = signedIn(new User("operator", "op@example.com", "secret", 0));

		// Both the "backup" type and the host-init type are accepted, so the only form error is
		// the missing hostID.
		for (String type : new String[] { "backup", TaskScreen.HOST_INIT }) {
			Response r = serveForm("TaskScreen", session, "taskType", type);
			assertEquals(type, HttpServletResponse.SC_OK, r.status);
			assertEquals("hostID: No hostID given", r.body.toString());
		}

		Response unknown = serveForm("TaskScreen", session, "taskType", "defragment");
		assertEquals(HttpServletResponse.SC_OK, unknown.status);
		// An unknown type adds its own error before the hostID error, the two joined by a newline.
		assertEquals("taskType: No task type defragment\nhostID: No hostID given", unknown.body.toString());
	}

	@Test
	public void aFormErrorThatAScreenWrapsIsShownOnTheForm() throws Exception {
		Map<String, Object> session = signedIn(new User("operator", "op@example.com", "secret", 0));
		// The first request goes through the same session map, so whatever it stores there is
		// present for the form request that follows.
		serve("/ArchiveRestorePage", session);

		// step 2 of the download: the dir ids' parameter name is hidden (empty)
		Response r = serveForm("ArchiveRestorePage", session, "hostID", "not-a-host-id", "setID", "1", "partition",
				"sda1", "incrementalID", "2", "", "1");

		assertEquals(HttpServletResponse.SC_OK, r.status);
		// Only the hostID error is shown; the other parameters raise none.
		assertEquals("hostID: Not a valid hostID", r.body.toString());
	}

	@Test
	public void licenceScreenOnlineActivationEndsInTheLicenceServersRefusal() throws Exception {
		// The key pair is created before and removed in the finally, whether the test passes,
		// fails or is skipped.
		LicenseActivatorTest.serverKeyPair();
		try {
			// A failed assumption skips the test instead of failing it when ServerAbout reports
			// errors.
			Assume.assumeTrue("this machine gives no MAC address", new ServerAbout().getErrors().isEmpty());
			// enabled, may change the password, need not, super user, may add no users or hosts (UserApi's order)
			User admin = new User("admin", "admin@example.com", "secret", true, true, false, true, false, false);

			// the UUID and host name parameters have hidden (empty) names
			Response r = serveForm("LicenseScreen", signedIn(admin), "activation", "online", "",
					"0b0c6e1e-8d2f-4b51-9a8a-1c2d3e4f5a6b");

			assertEquals(HttpServletResponse.SC_OK, r.status);
			// The body is passed as the assertion message so a failure shows what the page said.
			assertTrue(r.body.toString(), r.body.toString().contains("refused"));
			// A refused activation leaves the licence invalid; the LicenseChecker singleton is
			// then shut down.
			assertFalse(LicenseChecker.getInstance().isValid());
			LicenseChecker.shutdown();
		} finally {
			LicenseActivatorTest.removeKeyPair();
		}
	}

	@Test
	public void basicSignInKeepsTheUserInANewSessionOnly() throws Exception {
		final User user = new User("operator", "op@example.com", "secret", true, false, false, false, false, false);
		// The static instance field is replaced by reflection, so a user lookup by any name
		// returns the test user; the finally sets it back to null.
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new PeerClientFactory() {
			public UserPeerClient getUserPeerClient() {
				return new UserPeerClientImpl() {
					public User doGetByUsername(String username) {
						return user;
					}
				};
			}
		});
		try {
			final Map<String, Object> before = new HashMap<String, Object>();
			final Map<String, Object> after = new HashMap<String, Object>();
			// A one-element array lets the lambda swap the session. invalidate replaces the
			// current session with one backed by the after map, and setAttribute on the first
			// session writes into the before map.
			final HttpSession[] current = { null };
			current[0] = (HttpSession) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
					new Class<?>[] { HttpSession.class }, (proxy, m, args) -> {
						if (m.getName().equals("invalidate")) {
							current[0] = session(after);
						} else if (m.getName().equals("setAttribute")) {
							before.put((String) args[0], args[1]);
						}
						return null;
					});
			// Basic credentials, Base64 of "operator:secret".
			final String auth = "Basic " + Base64.getEncoder().encodeToString("operator:secret".getBytes(StandardCharsets.UTF_8));
			// getSession returns whichever session is current, the new one after invalidate; every
			// other call, header lookups included, returns the credentials string.
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
					new Class<?>[] { HttpServletRequest.class },
					(proxy, m, args) -> m.getName().equals("getSession") ? current[0] : auth);

			assertEquals(user, new R1Servlet().signIn(request));
			// the session that the visitor had before signing in does not get the user
			assertTrue(before.isEmpty());
			// The user must be stored only in the session created after invalidate.
			assertEquals(user, after.get(R1Servlet.USER_ATTRIBUTE));
		} finally {
			instance.set(null, null);
		}
	}
}
