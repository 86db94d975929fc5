/*
 * Checks that Transaction keeps a step per transaction type in the user's session. request builds
 * an AppRequest with its own empty Parameters and a WebUser whose session is the Parameters passed
 * in, so several requests built on one session see the same state. update stores an ID under
 * Transaction.ID_PARAM in both the request and the session, and a later update replaces it.
 */
package com.dalralin.util.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.dalralin.util.web.AppRequest;
import com.dalralin.util.web.WebUser;

import org.junit.Test;

public class TransactionTest {

	/** A request of a user whose session is kept in a Parameters. */
	static AppRequest request(final Parameters session) {
		final Parameters params = new Parameters();
		// An authorized, valid user; setSessionParams ignores its argument because the session
		// object is passed in and shared.
		final WebUser user = new WebUser() {
			public boolean authorize(String passwordAttempt) {
				return false;
			}

			public boolean isAuthorized() {
				return true;
			}

			public Parameters getSessionParams() {
				return session;
			}

			public void setSessionParams(Parameters p) {
			}

			public boolean isValid() {
				return true;
			}

			public String getInvalidMessage() {
				return null;
			}
		};
		return new AppRequest() {
			public Parameters getParameters() {
				return params;
			}

			public WebUser getUser() {
				return user;
			}
		};
	}

	@Test
	public void stepsAreKeptPerTypeInTheSession() {
		Parameters session = new Parameters();
		AppRequest first = request(session);
		// A type not seen before in the session starts at step 0.
		Transaction t = Transaction.get(first, "archive");
		assertEquals(0, t.getStep());

		t.update(first, 1);
		String id = first.getParameters().getString(Transaction.ID_PARAM);
		assertNotNull(id);
		assertEquals(id, session.getString(Transaction.ID_PARAM));

		AppRequest second = request(session);
		// A new request on the same session gets back the same Transaction object, so its step
		// carries over.
		assertSame(t, Transaction.get(second, "archive"));
		assertEquals(1, Transaction.get(second, "archive").getStep());
		assertEquals(0, Transaction.get(second, "restore").getStep());

		t.update(second, 2);
		// Each update puts a new ID in the session in place of the old one.
		assertNotEquals(id, session.getString(Transaction.ID_PARAM));
		assertEquals(2, Transaction.get(request(session), "archive").getStep());
	}
}
