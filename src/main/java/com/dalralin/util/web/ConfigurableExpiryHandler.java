package com.dalralin.util.web;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ExpiryHandler;

/**
 *  A Jetty handler that gives an Expires header (see ExpiryHandler.setTimeToLive) only to the
 *  resources whose path ends with one of the configured suffixes.
 */
public class ConfigurableExpiryHandler extends ExpiryHandler {
	private static final long serialVersionUID = 1L;

	private final String[] pathSuffixes;

	public ConfigurableExpiryHandler(String[] pathSuffixes) {
		// Copied so later changes to the caller's array do not change the matching.
		this.pathSuffixes = pathSuffixes.clone();
	}

	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		// A null path or one with no matching suffix returns with nothing done, so no Expires
		// header is set. Matching is case-sensitive: ".png" does not match "IMG.PNG".
		for (int i = 0; i < pathSuffixes.length; i++) {
			if (pathInContext != null && pathInContext.endsWith(pathSuffixes[i])) {
				super.handle(pathInContext, pathParams, request, response);
				return;
			}
		}
	}
}
