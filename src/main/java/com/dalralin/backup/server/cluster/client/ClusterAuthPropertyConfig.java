package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.rpc.ClusterProperties;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The setting of a cluster member for reaching the control server that it authenticates with: the
 * control server's address, kept in the node's cluster properties.
 */
public class ClusterAuthPropertyConfig extends PropertyConfig {
	private static final String CATEGORY_NAME = "Cluster authentication";

	/**
	 * The same name is used as the option name and as the key in the cluster properties.
	 */
	private static final String ADDRESS = ClusterProperties.RPC_CONTROL_SERVER_IP_PROPERTY_NAME;

	@Override
	public void initProperties() {
		super.initProperties();
		// Empty until an address has been stored in the cluster properties.
		initConfigOption(ADDRESS, "Address of the control server",
				ClusterProperties.getInstance().getProperty(ADDRESS, ""), ConfigOption.IP_ADDRESS_TYPE, 0, 0);
	}

	@Override
	public void applyProperties(Properties properties, Hashtable errors) {
		// The address is copied only when updateConfigOption returns true. What is copied is the
		// option's value after the update, not the raw input.
		if (updateConfigOption(ADDRESS, properties.getProperty(ADDRESS), errors)) {
			ClusterProperties.getInstance().setProperty(ADDRESS, getConfigOption(ADDRESS).getValue());
		}
	}

	@Override
	public String getCategory() {
		return CATEGORY_NAME;
	}
}
