package com.dalralin.util.key;

import java.io.Serializable;

/**
 * One feature of a licence key: its ID and the value the key gives it (a limit, a date or a switch).
 */
public class Feature implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long id;
	private final long value;

	public Feature(long id, long value) {
		this.id = id;
		this.value = value;
	}

	public long getId() {
		return this.id;
	}

	public long getValue() {
		return this.value;
	}

	/** A switch feature is on when its value is not 0. */
	public boolean getValueAsBoolean() {
		// Any nonzero value, negative ones included, counts as on.
		return this.value != 0;
	}

	/** The label of a feature ID in messages. */
	public static String featureToString(long featureId) {
		// ID 42 reads "Feature 0x0000002A", the same hex form as key versions.
		return "Feature " + KeyFormat.formatVersion(featureId);
	}
}
