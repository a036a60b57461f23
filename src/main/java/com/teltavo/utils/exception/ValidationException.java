package com.teltavo.utils.exception;

/**
 * Thrown when settings, such as the connection properties of a data source, are missing or invalid.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
