/*
 * Checked exception whose no-argument form asks the caller to register a kit first.
 */
package com.alberio.muf.exception;

public class KitNotRegisterException extends Exception {

	public KitNotRegisterException() {
		super("Please register kit first.");
	}

	public KitNotRegisterException(String txt) {
		super(txt);
	}
}
