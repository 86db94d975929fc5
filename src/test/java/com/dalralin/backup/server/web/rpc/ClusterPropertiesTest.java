package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.reflect.ReflectionFactory;

public class ClusterPropertiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The properties as getInstance() makes them, on a file of the test's: getInstance() takes the file's
	 * location from a system property whose name is a hidden string, which fails at run time today.
	 */
	private static ClusterProperties open(File file) throws Exception {
		// getInstance() reads the file location from a system property. This runs only Properties'
		// no-arg constructor and skips ClusterProperties' own constructors and field initializers,
		// so the file is set by reflection before load.
		ClusterProperties properties = (ClusterProperties) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(ClusterProperties.class, Properties.class.getConstructor())
				.newInstance();
		Field propertiesFile = ClusterProperties.class.getDeclaredField("propertiesFile");
		propertiesFile.setAccessible(true);
		propertiesFile.set(properties, file);
		properties.load();
		return properties;
	}

	@Test
	public void theNodeIdIsMadeOnceAndKeptAcrossStoreAndLoad() throws Exception {
		File file = new File(folder.getRoot(), "cluster.properties");
		// The first open on a missing file makes the node id and stores it. Later opens must read
		// back the same id.
		UUID nodeId = open(file).getNodeID();
		assertNotNull(nodeId);
		assertEquals(nodeId, open(file).getNodeID());
		assertEquals(nodeId, open(file).getNodeID());
	}
}
