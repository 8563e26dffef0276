/*
 * Checked exception for a bad parameter, with a fixed default message or the caller's text.
 */
package com.alberio.muf.exception;

public class ParameterException extends Exception {

	public ParameterException() {
		super("Parameter Exception.");
	}

	public ParameterException(String txt) {
		super(txt);
	}
}
