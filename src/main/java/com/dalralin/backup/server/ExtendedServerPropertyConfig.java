package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.ConfigOption;

/**
 * The server settings offered with the extended features on: those of
 * {@link ServerPropertyConfig}, and whether a volume with hosts may move to another storage pool.
 */
public class ExtendedServerPropertyConfig extends ServerPropertyConfig {
	@Override
	public void initProperties() {
		super.initProperties();
		// The default is the value the server was started with. It is false when the property is
		// unset.
		initConfigOption(BUServer.STORAGE_POOL_CHANGE_PROPERTY,
				"Allow moving a volume that has hosts to another storage pool",
				Boolean.toString(BUServer.isStoragePoolChangeAllowed()), ConfigOption.BOOLEAN_TYPE, 0, 0);
	}
}
