package com.fendanex.plugins;

/**
 * PlatformNotSupportedException is an Exception that is thrown
 * when a requested feature is not supported on the current running platform.
 */
public class PlatformNotSupportedException extends Exception {
	// message that is given if no message is passed in.
	private static final String defaultMsg =
		"The feature you requested is not supported on this platform\n";
	
	/**
	 * Constructs a PlatformNotSupportedException with default message
	 */	
	public PlatformNotSupportedException() {
		// The default message ends in a newline, so it prints as a complete line without the
		// caller adding one.
		super(defaultMsg);
	}
	
	/**
	 * Constructs a PlatformNotSupportedException with the specified detail message
	 * @param msg the detail message
	 */	
	public PlatformNotSupportedException(String msg) {
		super(msg);
	}
}
