package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
		UUID nodeId = open(file).getNodeID();
		assertNotNull(nodeId);
		assertEquals(nodeId, open(file).getNodeID());
		assertEquals(nodeId, open(file).getNodeID());
	}

	/** The handles this process has open on the file, as /proc lists them. */
	private static int openHandles(File file) throws Exception {
		int count = 0;
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).equals(file.toPath().toRealPath())) {
						count++;
					}
				} catch (Exception e) {
					// the handle closed while being listed
				}
			}
		}
		return count;
	}

	@Test
	public void settingAndRemovingAPropertyLeaveNoHandleOpenOnTheFile() throws Exception {
		File file = new File(folder.getRoot(), "cluster.properties");
		ClusterProperties properties = open(file);
		int before = openHandles(file);
		properties.setProperty("key", "value");
		properties.removeProperty("key");
		// the load's own handle may be counted in both
		assertTrue(openHandles(file) <= before);
	}
}
