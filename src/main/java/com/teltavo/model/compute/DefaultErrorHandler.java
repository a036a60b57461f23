package com.teltavo.model.compute;

import org.apache.log4j.Logger;

/**
 * Decides what happens to an error met during a computation (a missing price or exchange rate).
 * The lenient handler logs the error and lets the computation give up with no result (null)
 * instead of throwing.
 */
public class DefaultErrorHandler {

	private static final Logger LOGGER = Logger.getLogger(DefaultErrorHandler.class);
	private static final DefaultErrorHandler LENIENT = new DefaultErrorHandler();

	private DefaultErrorHandler() {
	}

	public static DefaultErrorHandler getLenientErrorHandler() {
		return LENIENT;
	}

	/**
	 * Logs e; the caller then returns null instead of throwing.
	 */
	public void handleError(RuntimeException e) {
		LOGGER.warn(e.getMessage());
	}
}
