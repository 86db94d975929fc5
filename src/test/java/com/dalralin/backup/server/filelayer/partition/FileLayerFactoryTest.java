/*
 * Sets the static instance field of PeerClientFactory by reflection to a factory whose data-file
 * lookup always throws a chosen exception, so FileLayerFactory runs with no database. When the
 * lookup reports not found, openFileLayer must fail and leave the temporary folder empty. When the
 * lookup fails with an OMException, createFileLayer must rethrow that exact object as the cause
 * instead of creating a store. The after-method sets the field back to null.
 */
package com.dalralin.backup.server.filelayer.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opening a partition store: a reader never creates one, and only "not found" may lead the backup path to create one. */
public class FileLayerFactoryTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Kept so the after-method can clear the same field that lookupFails set.
	 */
	private Field instance;

	/** The data-file lookup of the stores fails with the given exception, in place of the database. */
	private void lookupFails(final Exception failure) throws Exception {
		instance = PeerClientFactory.class.getDeclaredField("instance");
		// getDeclaredField together with setAccessible lets the test write the field whatever its
		// access modifier is.
		instance.setAccessible(true);
		instance.set(null, new PeerClientFactory() {
			public OMDataFilePeerClient getOmDataFilePeerClient() {
				return new OMDataFilePeerClientImpl() {
					public Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int limit)
							throws OMException, OMNotFoundException {
						// The cast picks the checked exception that the method signature allows.
						// Any other exception type passed in ends in a ClassCastException.
						if (failure instanceof OMException) {
							throw (OMException) failure;
						}
						throw (OMNotFoundException) failure;
					}
				};
			}
		});
	}

	@After
	public void restore() throws Exception {
		// A static field takes null as its target object.
		instance.set(null, null);
	}

	private Set set() {
		Host host = new Host(null, "host", 0, 0, new Quota(-1L));
		Set set = new Set(host, 0, 0, 0, -1);
		// The storage disk lies under the temporary folder, so any directory or file the factory
		// made would show up in the emptiness checks.
		set.setStorageDisk(new StorageDisk(new File(dir.getRoot(), "disk").getPath()));
		return set;
	}

	@Test
	public void openingAStoreThatIsNotThereFailsAndLeavesNoFiles() throws Exception {
		lookupFails(new OMNotFoundException());
		Set set = set();
		try {
			FileLayerFactory.getInstance().openFileLayer(set.getHost(), set, new Partition("/dev/sdb1"), true);
			fail("a store that is not there was opened");
		} catch (FileLayerException expected) {
		}
		// An empty root means neither the disk directory nor any store file was created.
		assertEquals(0, dir.getRoot().list().length);
	}

	@Test
	public void aFailureOtherThanNotFoundIsThrownNotTurnedIntoACreate() throws Exception {
		OMException failure = new OMException("database down");
		lookupFails(failure);
		Set set = set();
		try {
			FileLayerFactory.getInstance().createFileLayer(set.getHost(), set, new Partition("/dev/sdb1"), true);
			fail("a store was opened though its data-file lookup failed");
		} catch (FileLayerException e) {
			// assertSame demands the thrown object itself as the cause, not an equal copy.
			assertSame(failure, e.getCause());
		}
		assertEquals(0, dir.getRoot().list().length);
	}
}
