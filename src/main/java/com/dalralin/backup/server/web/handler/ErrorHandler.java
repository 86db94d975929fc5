package com.dalralin.backup.server.web.handler;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 *  The Jetty error handler of the web server's contexts: writes the page of an error response
 *  (its status code and reason).
 */
public class ErrorHandler extends AbstractHttpHandler {
	private static final long serialVersionUID = 1L;

	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		// The reason is HTML-escaped because it goes into the page as markup. The status is a
		// number and needs no escaping.
		String title = response.getStatus() + " " + StringEscapeUtils.escapeHtml(response.getReason());
		response.setContentType("text/html; charset=UTF-8");
		OutputStream out = response.getOutputStream();
		// Encoded as UTF-8 to match the charset of the content type set above.
		out.write(("<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2></body></html>")
				.getBytes("UTF-8"));
		out.flush();
		// Marks the request handled so no later handler of the context writes another response.
		request.setHandled(true);
	}
}
