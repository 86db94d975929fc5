package com.dalralin.util.web.util;

import com.dalralin.util.web.AppRequest;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 *  A multi-step form transaction of one type, kept in the user's session: the step reached and the
 *  id that the next request of the transaction must carry.
 */
public class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The parameter (request and session) that carries the current transaction id. */
	public static final String ID_PARAM = "transId";
	private static final String SESSION_PREFIX = "transaction.";
	private static final SecureRandom random = new SecureRandom();

	private int step;

	/**
	 *  The transaction of the given type in the request's session; a new one at step 0 if none.
	 */
	public static Transaction get(AppRequest request, String type) {
		Parameters session = request.getUser().getSessionParams();
		// One transaction per type, so different screens in one session keep separate steps.
		Object t = session.getObject(SESSION_PREFIX + type);
		if (t instanceof Transaction) {
			return (Transaction) t;
		}
		Transaction transaction = new Transaction();
		// Stored at once, so later calls in this session get this same object.
		session.setObject(SESSION_PREFIX + type, transaction);
		return transaction;
	}

	public int getStep() {
		return step;
	}

	/**
	 *  Moves the transaction to a step and issues a new id, which the request hands on to the page.
	 */
	public void update(AppRequest request, int newStep) {
		this.step = newStep;
		// A fresh id at each step; it has no leading zeros, so it has up to 16 hex digits.
		String id = Long.toHexString(random.nextLong());
		// The session keeps the id that the next request must carry; the request parameter passes
		// it to the page.
		request.getUser().getSessionParams().setString(ID_PARAM, id);
		request.getParameters().setString(ID_PARAM, id);
	}
}
