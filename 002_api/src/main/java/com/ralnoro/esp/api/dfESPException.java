/*
 * Checked exception holding an error message, optionally chaining an underlying cause.
 */
package com.ralnoro.esp.api;

	/* dfESPException
	 * Base class for errors.
	 */
	
public class dfESPException extends Exception {
    private static final long serialVersionUID = 1L;

    public dfESPException(String msg) {
		super(msg);
	}

	public dfESPException(String msg, Throwable e) {
		super(msg, e);
	}

}
