/*
 * Checks that archive and destination types the task util does not accept are reported as request
 * errors and leave both types unset. The context helper is also used by RestoreDBTaskUtilTest.
 */
package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequestContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ArchiveFilesTaskUtilTest {
	/**
	 * Builds a request context on a dynamic proxy: parameter names and values come from the map,
	 * one value per name, and every other request method returns null.
	 */
	static WebRequestContext context(final Map<String, String> params, User user) {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				ArchiveFilesTaskUtilTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getParameterNames") ? Collections.enumeration(params.keySet())
						: m.getName().equals("getParameterValues") ? new String[] { params.get(args[0]) } : null);
		return new WebRequestContext(request, null, user);
	}

	@Test
	public void unknownArchiveOrDestinationTypeIsAnErrorOfTheRequest() throws Exception {
		// The parameter names are read from a private static array through reflection; entries 14
		// and 12 are the two names set to zip.
		Field keys = ArchiveFilesTaskUtil.class.getDeclaredField("streamEncodedConstants2");
		keys.setAccessible(true);
		String[] key = (String[]) keys.get(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put(key[14], "zip");
		params.put(key[12], "zip");
		User user = new User("operator", "op@example.com", "secret", 0);
		WebRequestContext context = context(params, user);
		ArchiveFilesTaskUtil util = new ArchiveFilesTaskUtil("archive", user, null, null, context);

		// the order in which validateTask checks them
		util.validateArchiveType();
		util.validateArchiveOptions();
		util.validateDestinationType();
		util.validateDestinationOptions();

		// Both types stay null after all four checks.
		assertNull(util.archiveType);
		assertNull(util.destinationType);
		assertFalse(context.getErrors().isEmpty());
	}
}
