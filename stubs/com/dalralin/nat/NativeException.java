// Stand-in for the native disk library (com.dalralin.nat): an error reported by it.
package com.dalralin.nat;

public class NativeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeException(String message, Throwable cause) {
		super(message, cause);
	}
}
