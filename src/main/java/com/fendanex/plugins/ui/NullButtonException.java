/*
 * Checked exception; its no-argument constructor passes a fixed default message to Exception.
 */
package com.fendanex.plugins.ui;

public class NullButtonException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final String defaultMsg = "";
	public NullButtonException() {
		super(defaultMsg);
	}
	public NullButtonException(String msg) {
		super(msg);
	}
}
