package com.dalralin.util.web;

/**
 *  A screen of the web UI: handles one request at a time and is recycled after it.
 */
public abstract class AbstractScreen {

	/**
	 * Called once per request; recycle must clear what it leaves before the next one.
	 */
	public abstract void handleRequest(AppRequest request) throws WebException;

	/**
	 *  Throws if the request collected errors to show.
	 */
	public abstract void checkErrors() throws WebDisplayErrorException;

	/**
	 *  Clears the state of the last request.
	 */
	public abstract void recycle() throws Exception;

	/**
	 *  The type of the multi-step transaction (see Transaction) this screen runs.
	 */
	public abstract String getTransactionType();
}
