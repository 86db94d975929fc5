package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.om.User;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 *  Requests through the servlet API (WebServer's listeners need hidden property names, so no
 *  Jetty server is started).
 */
public class R1ServletTest {

	/** What the servlet did to the response. */
	static class Response {
		int status = 200;
		String message;
		final Map<String, Object> headers = new HashMap<String, Object>();
		String contentType;
	}

	static HttpSession session(final Map<String, Object> attributes) {
		return (HttpSession) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, m, args) -> {
					if (m.getName().equals("getAttribute")) {
						return attributes.get(args[0]);
					}
					if (m.getName().equals("setAttribute")) {
						attributes.put((String) args[0], args[1]);
					}
					return null;
				});
	}

	static HttpServletRequest request(final String path, final HttpSession session) {
		return (HttpServletRequest) Proxy.newProxyInstance(R1ServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getPathInfo":
						return path;
					case "getSession":
						return session;
					case "getParameterNames":
						return Collections.enumeration(Collections.emptyList());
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
						r.message = args.length > 1 ? (String) args[1] : null;
						return null;
					case "setHeader":
						r.headers.put((String) args[0], args[1]);
						return null;
					case "setContentType":
						r.contentType = (String) args[0];
						return null;
					case "isCommitted":
						return Boolean.FALSE;
					default:
						return null;
					}
				});
	}

	static Response serve(String path, Map<String, Object> sessionAttributes) throws Exception {
		Response r = new Response();
		new R1Servlet().service(request(path, session(sessionAttributes)), response(r));
		return r;
	}

	@Test
	public void unknownScreenIsNotFound() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND, serve("/NoSuchScreen", new HashMap<String, Object>()).status);
	}

	@Test
	public void requestWithoutUserAsksForSignIn() throws Exception {
		Response r = serve("/SupportBundleScreen", new HashMap<String, Object>());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, r.status);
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
}
