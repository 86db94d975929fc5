/*
 * Checks how LicenseActivator behaves when asked for an activation, with a server key pair written
 * for the test. serverKeyPair generates a 1024-bit pair, writes its encoded private key to a
 * temporary file and names that file in the system property CryptoKeys.KEY_PAIR_PROPERTY;
 * removeKeyPair clears the property and deletes the file after the class. One test expects an
 * online activation to end in a ServerException caused by a KeyException; the other builds an
 * offline request from a context and expects null with no errors recorded.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class LicenseActivatorTest {
	private static File keyFile;

	@BeforeClass
	public static void serverKeyPair() throws Exception {
		keyFile = File.createTempFile("keypair", ".txt");
		Files.write(keyFile.toPath(), CryptoKeys.encodePrivateKey(CryptoKeys.generateKeyPair(1024).getPrivate())
				.getBytes(StandardCharsets.US_ASCII));
		// The property is process-wide, so it is set once for the class and cleared in
		// removeKeyPair.
		System.setProperty(CryptoKeys.KEY_PAIR_PROPERTY, keyFile.getPath());
	}

	@AfterClass
	public static void removeKeyPair() {
		System.clearProperty(CryptoKeys.KEY_PAIR_PROPERTY);
		keyFile.delete();
	}

	@Test
	public void activationRequestIsRefusedByTheLicenceServer() {
		try {
			// The refusal must surface as a ServerException whose cause is the KeyException and
			// whose message contains refused.
			LicenseActivator.buildActivationDataFor(new ServerAbout(), new UUID("0b0c6e1e-8d2f-4b51-9a8a-1c2d3e4f5a6b"),
					"backup.example.com");
			fail("the licence server stand-in granted an activation");
		} catch (ServerException e) {
			assertTrue(e.getCause() instanceof KeyException);
			assertTrue(e.getMessage().contains("refused"));
		}
	}

	@Test
	public void offlineRequestStopsAtTheHiddenServerKey() throws Exception {
		ServerAbout about = new ServerAbout();
		// The test is skipped rather than failed where ServerAbout reports errors, such as on a
		// machine with no MAC address or no key pair.
		Assume.assumeTrue("this machine gives no MAC address or key pair", about.getErrors().isEmpty());
		// A proxy request whose getParameterNames gives an empty enumeration and whose other
		// methods give null, so the context starts with no request parameters.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getParameterNames")
						? Collections.enumeration(Collections.emptyList()) : null);
		WebRequestContext ctx = new WebRequestContext(request, null, null);
		// the UUID and host parameters have hidden (empty) names
		ctx.getParameters().setString("", "0b0c6e1e-8d2f-4b51-9a8a-1c2d3e4f5a6b");

		assertNull(new LicenseActivator(null, ctx).generateActivationRequest());
		assertTrue(ctx.getErrors().isEmpty());
	}
}
