/*
 * Checks that the directory scan worker's setup message carries text outside ASCII intact. It
 * writes the setup data through one end of a local socket pair and reads it back field by field
 * from the other end. The reads follow the order in which sendSetupData writes, so a change to
 * that order or to a field's type breaks the test.
 */
package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.LocalAgentSocket;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.TaskSignal;

import java.nio.channels.SocketChannel;
import java.util.Date;

import org.junit.Test;

public class DirectoryScanWorkerTest {

	/**
	 * Text arrives as a length read with readInt, then that many bytes, decoded with the
	 * platform's default charset.
	 */
	private static String readText(AgentProtocol in) throws Exception {
		byte[] bytes = new byte[(int) in.readInt()];
		in.readFully(bytes);
		return new String(bytes);
	}

	@Test
	public void pathsAndNamesOutsideAsciiReachTheAgentWhole() throws Exception {
		// In UTF-8 this path has more bytes than characters, so a length counted in characters
		// would cut it short.
		final Partition partition = new Partition("/dev/disk/by-label/Données");
		DirectoryScanWorker worker = new DirectoryScanWorker(new TaskSignal(), null,
				new CheckedFileList(3L, 7L, partition.getDevicePath()), "/mnt/données", partition.getDevicePath(),
				new long[0], new String[0]);
		worker.configureBasePath(false, "/restauré");
		worker.set = new Set(3L) {
		};
		worker.partition = partition;
		worker.incremental = new Incremental(7L) {
			{
				device = partition;
				timeIncrementalCreated = new Date(0L);
			}
		};
		// One end of the connected pair is wrapped for the server, the other for the agent.
		SocketChannel[] pair = LocalAgentSocket.pair();
		LocalAgentSocket server = new LocalAgentSocket(pair[0], new byte[32], true);
		LocalAgentSocket agent = new LocalAgentSocket(pair[1], new byte[32], false);
		try {
			worker.agentWriter = new AgentProtocol(server);
			worker.sendSetupData();
			// send flushes the buffered message so the agent end can receive it.
			worker.agentWriter.send();
			AgentProtocol in = new AgentProtocol(agent);
			in.receive();
			// The fixed leading value, then set id 3 and recovery point id 7.
			assertEquals(3790073333L, in.readInt());
			assertEquals(3L, in.readInt());
			assertEquals(7L, in.readInt());
			// Read but not checked, only to keep the reader aligned with the next field.
			in.readInt();
			in.readBoolean();
			assertEquals("/restauré", readText(in));
			assertEquals("/dev/disk/by-label/Données", readText(in));
			// The creation time travels as Date.toString text.
			assertEquals(new Date(0L).toString(), readText(in));
			assertEquals(BackupFileWorker.chunkSize, in.readInt());
			in.readBoolean();
			in.readBoolean();
			assertEquals("/mnt/données", readText(in));
			assertEquals("/dev/disk/by-label/Données", readText(in));
			// Nothing may be left over, which proves every written field was read.
			assertEquals(0, in.available());
		} finally {
			// Both ends are closed even when an assertion fails.
			server.disconnect();
			agent.disconnect();
		}
	}
}
