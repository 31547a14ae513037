package com.fendanex.plugins;

/**
 * BreakException is simply an Exception that represents a Break caused
 * by hitting the break key in Stata.
 */
public class BreakException extends Exception {
	/**
	 * Fixed serial version; change it only when the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;
	// default (empty) message
	private static final String defaultMsg = "";
	
	/**
	 * Constructs a BreakException with default message
	 */	
	public BreakException() {
		super(defaultMsg);
	}

	/**
	 * Constructs a BreakException with the specified detail message
	 * @param msg the detail message
	 */	
	public BreakException(String msg) {
		super(msg);
	}
}
