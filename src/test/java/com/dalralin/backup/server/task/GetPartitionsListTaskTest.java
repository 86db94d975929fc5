/*
 * Tests the partition list task with the object-model client factory replaced, through reflection,
 * by one whose clients return fixed records and keep saved and deleted objects in two lists
 * instead of reaching a database. Each test installs that factory before it builds the task, and
 * the @After method sets the static factory field back to null. The first test runs the whole task
 * against a port with no listener. The second fills a worker's device list by hand and passes the
 * worker straight to processWorkerResult.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.DiskPeerClient;
import com.dalralin.backup.server.om.client.DiskPeerClientImpl;
import com.dalralin.backup.server.om.client.PartitionPeerClient;
import com.dalralin.backup.server.om.client.PartitionPeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.SetPeerClient;
import com.dalralin.backup.server.om.client.SetPeerClientImpl;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.util.om.Records;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The device list task against a stand-in object model, without a database. */
public class GetPartitionsListTaskTest {
	/**
	 * Every object handed to the peer client's save, in call order; the second test expects
	 * exactly one.
	 */
	private final List<BaseObject> saved = new ArrayList<BaseObject>();
	/**
	 * Every object handed to delete; the first test requires this list to stay empty.
	 */
	private final List<BaseObject> deleted = new ArrayList<BaseObject>();

	/**
	 * Writes the private static field PeerClientFactory.instance through reflection, so later
	 * factory look-ups get the given factory; null resets it.
	 */
	private void useFactory(PeerClientFactory factory) throws Exception {
		Field instance = PeerClientFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, factory);
	}

	/**
	 * Runs after each test so a replaced factory is not seen by later tests.
	 */
	@After
	public void clearFactory() throws Exception {
		useFactory(null);
	}

	/**
	 * The disk client lists the given disks for any host, the partition client lists none but
	 * returns stored for any key look-up, the set client lists none, and the generic client
	 * records saves and deletes instead of storing them.
	 */
	private void useStandIns(final Records disks, final Partition stored) throws Exception {
		useFactory(new PeerClientFactory() {
			public DiskPeerClient getDiskPeerClient() {
				return new DiskPeerClientImpl() {
					public Records doGetAllHost(Host h, int offset, int limit) {
						return disks;
					}
				};
			}

			public PartitionPeerClient getPartitionPeerClient() {
				return new PartitionPeerClientImpl() {
					public Records doGetAllHost(Host h, int offset, int limit) {
						return new Records();
					}

					public Partition doGetByPK(String devicePath, Host h) {
						return stored;
					}
				};
			}

			public SetPeerClient getSetPeerClient() {
				return new SetPeerClientImpl() {
					public Records doGetAllHostIncludeDeleted(Host h, int offset, int limit) {
						return new Records();
					}
				};
			}

			public PeerClient getPeerClient() {
				return new PeerClientImpl() {
					public BaseObject doSave(BaseObject object) {
						saved.add(object);
						return object;
					}

					public int doDelete(BaseObject object) {
						deleted.add(object);
						return 1;
					}
				};
			}
		});
	}

	@Test
	public void noDeviceIsDeletedWhenTheAgentCannotBeReached() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket right after leaves a port
		// number with nothing listening on it.
		ServerSocket closed = new ServerSocket(0);
		Host host = new Host(null, "127.0.0.1", -1, new Quota(-1L));
		host.setRemotePort(closed.getLocalPort());
		closed.close();
		Records known = new Records();
		known.add(new Disk("/dev/sdb", host));
		// One disk is known for the host, so if the failed listing were handled as an empty one,
		// that disk would be deleted and the last assertion would fail.
		useStandIns(known, null);
		GetPartitionsListTask task = new GetPartitionsListTask();
		task.setTaskRun(new TaskRun(host, task, "devices", 0, ""));
		// nothing listens on the agent port: the worker fails before it lists any device
		task.executeTask();
		assertEquals(TaskRun.STATE_ERROR, task.getTaskRun().getRunState());
		assertTrue(deleted.isEmpty());
	}

	@Test
	public void aPartitionStoredWithoutMountPointIsUpdated() throws Exception {
		Host host = new Host(null, "agent1", -1, new Quota(-1L));
		// stored unmounted, at its old size
		Partition stored = new Partition("/dev/sdb1", host, "/dev/sdb", 3, null);
		stored.setSize(100L);
		// No disks are known, and any look-up of a partition by key returns stored.
		useStandIns(new Records(), stored);
		GetPartitionsListTask task = new GetPartitionsListTask();
		task.setTaskRun(new TaskRun(host, task, "devices", 0, ""));
		// This worker is never run; its device list is filled by hand and then handed to
		// processWorkerResult.
		GetPartitionsListWorker worker = new GetPartitionsListWorker(null, task.getTaskRun(), host, null);
		// Reports /dev/sdb1 on /dev/sdb with a null mount point and 200 where the stored partition
		// holds 100.
		worker.getDevices().add(new GetPartitionsListData("/dev/sdb1", "/dev/sdb", null, false, true, true, 200L, 3, 0L, 0L, 0));
		task.processWorkerResult(worker);
		// One save shows the stored partition was written back, and its size now matches the
		// reported 200.
		assertEquals(1, saved.size());
		assertEquals(200L, stored.getSize());
	}
}
