/*
 * Checks that an archive type value the page does not know is reported as a request error, and
 * that both the archive type and the input options stay unset.
 */
package com.dalralin.backup.server.web.restore;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequestContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ArchiveRestorePageTest {
	@Test
	public void anUnknownArchiveTypeIsAnErrorOfTheRequest() throws Exception {
		// The parameter names live in a private static string array, read through reflection; its
		// second entry is the name set to 99.
		Field keys = ArchiveRestorePage.class.getDeclaredField("strings");
		keys.setAccessible(true);
		final Map<String, String> params = new HashMap<String, String>();
		params.put(((String[]) keys.get(null))[1], "99");
		// The proxy answers only getParameterNames and getParameterValues from the map, one value
		// per name; every other request method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				ArchiveRestorePageTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getParameterNames") ? Collections.enumeration(params.keySet())
						: m.getName().equals("getParameterValues") ? new String[] { params.get(args[0]) } : null);
		final WebRequestContext context = new WebRequestContext(request, null,
				new User("operator", "op@example.com", "secret", 0));
		ArchiveRestorePage page = new ArchiveRestorePage() {
			{
				// bindRequest runs in the instance initializer, so the page has the request before
				// any load method is called.
				bindRequest(context);
			}
		};

		// the order in which the download request reads them
		page.loadArchiveType();
		page.loadInputOptions();

		// The type stays null and no input options are loaded.
		assertNull(page.archiveType);
		assertTrue(page.inputOptionValues.isEmpty());
		assertTrue(context.getErrors().size() > 0);
	}
}
