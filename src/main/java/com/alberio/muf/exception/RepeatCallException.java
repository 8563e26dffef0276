/*
 * Checked exception for a repeated call, with a default message or the caller's text.
 */
package com.alberio.muf.exception;

public class RepeatCallException extends Exception {

	public RepeatCallException() {
		super("repeat call.");
	}

	public RepeatCallException(String txt) {
		super(txt);
	}
}
