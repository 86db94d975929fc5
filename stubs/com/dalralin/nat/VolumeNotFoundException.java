// Stand-in for the native disk library (com.dalralin.nat): no file system holds a path.
package com.dalralin.nat;

public class VolumeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public VolumeNotFoundException(String message) {
		super(message);
	}
}
