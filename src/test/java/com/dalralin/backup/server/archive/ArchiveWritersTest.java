/*
 * Checks that the archive writers produce archives that standard tar and zip readers can open
 * again, and that the local and FTP destinations behave correctly at their edges. Each archive
 * test builds a writer and opens it on a LocalFSOutputStreamWrapper stream inside a fresh
 * temporary folder. It then feeds the writer the same directory, file and symbolic link through
 * writeEntries, closes it and reads the result back. The folder is created before every test and
 * emptied after it, so archive names can repeat across tests. The FTP test runs a scripted
 * two-session server on a background thread and compares how each session ended.
 */
package com.dalralin.backup.server.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.Metadata;
import com.dalralin.backup.server.fs.records.EntryFile;
import com.dalralin.util.ServerException;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ArchiveWritersTest {

	/**
	 * The only file data written; the tar and zip checks compare what they read back against this
	 * exact array, and its length is also the inode size.
	 */
	private static final byte[] CONTENT = "the content of a backed-up file\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Used in seconds for every inode timestamp; checkTar expects it times 1000 because TarEntry
	 * reports a Date.
	 */
	private static final long MTIME = 1262304000L; // 2010-01-01 00:00:00 UTC

	private File base;

	@Before
	public void makeFolder() throws Exception {
		base = Files.createTempDirectory("archives").toFile();
	}

	@After
	public void removeFolder() {
		// Only top-level files are deleted, which is enough because the tests here write plain
		// files straight into the folder.
		for (File f : base.listFiles()) {
			f.delete();
		}
		base.delete();
	}

	/**
	 * The attributes carry the full Unix mode word, type bits plus permissions, for example
	 * 0100644 for a regular file. All three timestamps equal MTIME, and uid 1000 is what checkTar
	 * expects back.
	 */
	static Inode inode(final int mode, final long size) {
		return new Inode() {
			public int getAttributes() {
				return mode;
			}

			public long getFileSize() {
				return size;
			}

			public long getCreateTime() {
				return MTIME;
			}

			public long getAccessTime() {
				return MTIME;
			}

			public long getWriteTime() {
				return MTIME;
			}

			public long getInodeNumber() {
				return 7;
			}

			public long getUid() {
				return 1000;
			}

			public long getGid() {
				return 100;
			}
		};
	}

	/**
	 * A single run holding CONTENT; its stream is what the writer copies into the archive for the
	 * regular file.
	 */
	static EntryFile file() {
		return new EntryFile(512, Collections.singletonList(new FileContentStream.Run(CONTENT)), CONTENT.length);
	}

	/**
	 * Only the target shows in the output, as the tar entry's link name.
	 */
	static Metadata link(final String target) {
		return new Metadata() {
			public String getName() {
				return "link";
			}

			public String getLinkTarget() {
				return target;
			}
		};
	}

	/**
	 * The name may hold %Y%m%d, which is expanded from the source date, so the plain tar test
	 * looks for a file whose name has those digits substituted. A name that leads out of the
	 * folder makes this throw ServerException.
	 */
	private OutputStream localDestination(String name) throws ServerException, Exception {
		LocalFSOutputStreamWrapper local = new LocalFSOutputStreamWrapper();
		local.setLocalArchivePath(base.getPath());
		local.setLocalArchiveName(name);
		// noon, so the date in the name is 2010-01-01 in any time zone within 12 hours of UTC
		local.setSourceDate(new Date((MTIME + 12 * 3600) * 1000L));
		return local.open();
	}

	/** Writes a directory, a file and a symbolic link into the archive. */
	private static void writeEntries(FileArchiveOutputStreamWrapper archive) throws ServerException {
		// Mode 0040755 marks a directory; it has an empty entry map and no data stream.
		archive.write("dir", inode(0040755, 0), (DirectoryEntries) () -> Collections.emptyMap(), null);
		EntryFile file = file();
		// Only the regular file gets a data stream, and its inode size matches CONTENT so the
		// recorded length is right.
		archive.write("dir/file.txt", inode(0100644, CONTENT.length), file, file.getStream());
		// Mode 0120777 marks a symbolic link: tar keeps it as a link entry, while zip leaves it
		// out.
		archive.write("dir/link", inode(0120777, 0), link("file.txt"), null);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Entries must come in the order writeEntries wrote them, and the directory gains a trailing
	 * slash in tar form. The file's data is read from the same stream before the next entry is
	 * asked for.
	 */
	private void checkTar(TarInputStream tar) throws Exception {
		TarEntry dir = tar.getNextEntry();
		assertEquals("dir/", dir.getName());
		assertTrue(dir.isDirectory());
		TarEntry file = tar.getNextEntry();
		assertEquals("dir/file.txt", file.getName());
		assertEquals(0100644, file.getMode());
		assertEquals(1000, file.getLongUserId());
		assertEquals(MTIME * 1000L, file.getModTime().getTime());
		assertArrayEquals(CONTENT, readAll(tar));
		TarEntry link = tar.getNextEntry();
		assertEquals("dir/link", link.getName());
		assertTrue(link.isSymbolicLink());
		assertEquals("file.txt", link.getLinkName());
		assertNull(tar.getNextEntry());
		tar.close();
	}

	@Test
	public void tarAndTarGzWrittenToALocalFolderReadBack() throws Exception {
		TarArchiveOutputStream tar = new TarArchiveOutputStream();
		// False writes plain tar, so the file is read back without a gzip layer.
		tar.tarUseCompression = Boolean.FALSE;
		tar.open(localDestination("files-%Y%m%d.tar"));
		writeEntries(tar);
		tar.close();
		checkTar(new TarInputStream(new FileInputStream(new File(base, "files-20100101.tar"))));

		TarArchiveOutputStream tgz = new TarArchiveOutputStream();
		// With compression on, the same entries must come out wrapped in gzip; this name has no
		// pattern, so it is used as given.
		tgz.tarUseCompression = Boolean.TRUE;
		tgz.open(localDestination("files.tar.gz"));
		writeEntries(tgz);
		tgz.close();
		checkTar(new TarInputStream(new GZIPInputStream(new FileInputStream(new File(base, "files.tar.gz")))));
	}

	/**
	 * The directory is looked up by its bare name, and the link must be absent; method is STORED
	 * or DEFLATED depending on the writer's level.
	 */
	private void checkZip(File archive, int method) throws Exception {
		ZipFile zip = new ZipFile(archive);
		try {
			ZipEntry file = zip.getEntry("dir/file.txt");
			assertEquals(method, file.getMethod());
			assertEquals(CONTENT.length, file.getSize());
			assertArrayEquals(CONTENT, readAll(zip.getInputStream(file)));
			assertTrue(zip.getEntry("dir") != null);
			assertNull("links are left out of zip archives", zip.getEntry("dir/link"));
		} finally {
			zip.close();
		}
	}

	@Test
	public void storedAndDeflatedZipWrittenToALocalFolderReadBack() throws Exception {
		// No compression level is set, so entries are expected to be stored uncompressed.
		ZipArchiveOutputStreamWrapper stored = new ZipArchiveOutputStreamWrapper();
		stored.open(localDestination("stored.zip"));
		writeEntries(stored);
		stored.close();
		checkZip(new File(base, "stored.zip"), ZipEntry.STORED);

		ZipArchiveOutputStreamWrapper deflated = new ZipArchiveOutputStreamWrapper();
		// A level of 9 switches the writer to deflating entries.
		deflated.setZipCompressionLevel(9);
		deflated.open(localDestination("deflated.zip"));
		writeEntries(deflated);
		deflated.close();
		checkZip(new File(base, "deflated.zip"), ZipEntry.DEFLATED);
	}

	@Test
	public void localDestinationRefusesATargetOutsideItsFolder() throws Exception {
		try {
			// The name climbs one level out of the folder into a sibling file; opening must throw
			// before anything is created there, as the check below confirms.
			localDestination(".." + File.separator + base.getName() + "-escaped.tar");
			fail("a name leading out of the folder was accepted");
		} catch (ServerException expected) {
		}
		assertFalse(new File(base.getParentFile(), base.getName() + "-escaped.tar").exists());
	}

	/** Serves one FTP session on the loopback (active mode) and notes whether the client closed its control connection. */
	private static void serveFtpSession(ServerSocket control, ByteArrayOutputStream stored, List<String> ends) throws Exception {
		try (Socket s = control.accept()) {
			// Three seconds without a command counts as the client leaving the control connection
			// open, instead of blocking the server forever.
			s.setSoTimeout(3000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			String reply = "220 ready";
			int dataPort = 0;
			while (true) {
				// Each pass first sends the reply to the previous command; the greeting is the
				// first reply.
				out.write(reply + "\r\n");
				out.flush();
				String line;
				try {
					line = in.readLine();
				} catch (SocketTimeoutException e) {
					ends.add("left open");
					return;
				}
				if (line == null) {
					ends.add("closed");
					return;
				}
				// USER asks for a password, and PASS succeeds only when the line ends in good.
				// TYPE and PORT succeed, and any other command gets 502 unless the STOR branch
				// below replaces that reply.
				reply = line.startsWith("USER") ? "331 password" : line.startsWith("PASS") ? (line.endsWith("good") ? "230 in" : "530 refused")
						: line.startsWith("TYPE") || line.startsWith("PORT") ? "200 ok" : "502 no";
				if (line.startsWith("PORT")) {
					String[] f = line.substring(5).split(",");
					// The last two PORT numbers give the data port as high times 256 plus low; for
					// example 4,1 gives 1025.
					dataPort = Integer.parseInt(f[4]) * 256 + Integer.parseInt(f[5]);
				} else if (line.startsWith("STOR")) {
					// The 150 reply goes out directly before the data connection opens. The 226
					// becomes the reply sent at the top of the next pass, once every uploaded byte
					// has been read.
					out.write("150 open\r\n");
					out.flush();
					try (Socket data = new Socket(InetAddress.getLoopbackAddress(), dataPort)) {
						stored.write(readAll(data.getInputStream()));
					}
					reply = "226 stored";
				}
			}
		}
	}

	@Test(timeout = 30000)
	public void ftpDestinationClosesItsControlConnectionAfterARefusedLoginAndAfterTheUpload() throws Exception {
		// Port 0 lets the system pick a free loopback port, which the client is then given.
		final ServerSocket control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream stored = new ByteArrayOutputStream();
		final List<String> ends = new CopyOnWriteArrayList<String>();
		// The thread serves exactly two sessions in turn: the refused login, then the upload. Any
		// exception is recorded in ends, so it shows up in the final comparison instead of being
		// lost.
		Thread server = new Thread(() -> {
			try {
				serveFtpSession(control, stored, ends);
				serveFtpSession(control, stored, ends);
			} catch (Exception e) {
				ends.add(e.toString());
			}
		});
		server.start();
		FTPOutputStreamWrapper ftp = new FTPOutputStreamWrapper();
		ftp.setFtpRemoteHost("127.0.0.1");
		ftp.setFtpRemotePort(control.getLocalPort());
		ftp.setFtpArchiveName("files.tar");
		ftp.setFtpRemotePath("/");
		ftp.setFtpUsername("backup");
		ftp.setFtpPassword("wrong");
		// A wrong password must make open throw; the first expected closed entry shows that the
		// control connection was closed too.
		try {
			ftp.open();
			fail("a refused login opened a stream");
		} catch (ServerException expected) {
		}
		ftp.setFtpPassword("good");
		OutputStream os = ftp.open();
		os.write(CONTENT);
		// the archive closes the stream, then the task closes it again
		os.close();
		// A second close on the already closed stream must not throw.
		os.close();
		// Joining first makes sure both sessions have recorded how they ended before ends is
		// compared.
		server.join();
		control.close();
		assertEquals(Arrays.asList("closed", "closed"), ends);
		assertArrayEquals(CONTENT, stored.toByteArray());
	}
}
