package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.web.AppRequest;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 *  One request of the web UI as a screen sees it: the signed-in user, the request parameters,
 *  the errors found, the Velocity context of the page (it reads the parameters and the values the
 *  screen puts) and what the screen decided about the response.
 */
public class WebRequestContext implements AppRequest {
	private final HttpServletResponse response;
	private final User user;
	private final Parameters parameters = new Parameters();
	private final Errortable errors = new Errortable();
	private final Context context;

	/**
	 * Starts true: a request counts as processed unless a screen sets otherwise.
	 */
	private boolean processed = true;
	private boolean buffered;
	private boolean flushed;
	private boolean validationErrors;
	private String forwardTransaction;
	private boolean forwardToToggleType;
	private String forwardStepId;
	private String forwardAreaId;

	public WebRequestContext(HttpServletRequest request, HttpServletResponse response, User user) {
		this.response = response;
		this.user = user;
		for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String[] values = request.getParameterValues(name);
			// A single value is kept as a string. Several values, or none, are kept as an array.
			if (values != null && values.length == 1) {
				parameters.setString(name, values[0]);
			} else {
				parameters.setStrings(name, values);
			}
		}
		// Built after the loop, so the page sees every request parameter.
		this.context = new VelocityContext(parameters);
	}

	public User getUser() {
		return user;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public Errortable getErrors() {
		return errors;
	}

	public Context getContext() {
		return context;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 *  Whether the request carries the transaction id last issued to the session (see Transaction).
	 */
	public boolean isValidTransId() {
		String id = parameters.getString(Transaction.ID_PARAM);
		// False without a transaction id or a signed-in user. Otherwise the id must equal the one
		// in the session parameters.
		return id != null && user != null && id.equals(user.getSessionParams().getString(Transaction.ID_PARAM));
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	/**
	 *  A response that is not cacheable gets its no-cache headers at once, before the screen writes it.
	 */
	public void setCacheable(boolean cacheable) {
		// A cacheable response gets no headers here, and headers set earlier stay.
		if (!cacheable) {
			response.setHeader("Cache-Control", "no-cache, no-store");
			response.setHeader("Pragma", "no-cache");
			// An Expires of 0 is the epoch, a date already past, so caches treat the response as
			// stale.
			response.setDateHeader("Expires", 0L);
		}
	}

	public boolean isBuffered() {
		return buffered;
	}

	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
	}

	public boolean isFlushed() {
		return flushed;
	}

	public void setFlushed(boolean flushed) {
		this.flushed = flushed;
	}

	public boolean hasValidationErrors() {
		return validationErrors;
	}

	public void setValidationErrors(boolean validationErrors) {
		this.validationErrors = validationErrors;
	}

	public String getForwardTransaction() {
		return forwardTransaction;
	}

	public void setForwardToggleTransaction(String transaction) {
		this.forwardTransaction = transaction;
	}

	public boolean isForwardToToggleType() {
		return forwardToToggleType;
	}

	public void setForwardToToggleType(boolean toggleType) {
		this.forwardToToggleType = toggleType;
	}

	public String getForwardStepId() {
		return forwardStepId;
	}

	public void setForwardToToggleStepId(String stepId) {
		this.forwardStepId = stepId;
	}

	public String getForwardAreaId() {
		return forwardAreaId;
	}

	public void setForwardToToggleAreaId(String areaId) {
		this.forwardAreaId = areaId;
	}
}
