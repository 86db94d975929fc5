package com.dalralin.backup.server;

/**
 * The role a server plays: on its own, or as one of the nodes of a cluster.
 */
public enum ServerType {
	/**
	 * The numeric values and the short names must each stay unique. valueOf and forShortName
	 * return the first match.
	 */
	STAND_ALONE_SERVER(0, "Stand-alone Server", "standalone"),
	CONTROL_SERVER(1, "Control Server", "control"),
	WEB_SERVER(2, "Web Server", "web"),
	WORKER_SERVER(3, "Worker Server", "worker");

	private final int numericValue;
	private final String name;
	private final String shortName;

	private ServerType(int numericValue, String name, String shortName) {
		this.numericValue = numericValue;
		this.name = name;
		this.shortName = shortName;
	}

	public int getNumericValue() {
		return this.numericValue;
	}

	public String getShortName() {
		return this.shortName;
	}

	/**
	 * This overload takes the numeric value, beside the enum's own valueOf(String). An unknown
	 * number throws rather than returning null.
	 */
	public static ServerType valueOf(int numericValue) {
		for (ServerType type : values()) {
			if (type.numericValue == numericValue) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown server type " + numericValue);
	}

	/** The type whose short name is given, as a setting names it. */
	public static ServerType forShortName(String shortName) {
		for (ServerType type : values()) {
			if (type.shortName.equalsIgnoreCase(shortName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown server type " + shortName);
	}

	/**
	 * Returns the display name; BUServer.getServerName logs this.
	 */
	public String toString() {
		return this.name;
	}
}
