/*
 * Builds a restore-files task from a simulated web request and checks how the checked-file
 * selection and the chosen host and path reach the worker it creates. The request is a proxy whose
 * every method returns an empty enumeration, so the only parameters are those the test sets on the
 * context's Parameters. The selection is put in the user's session params under the
 * checked-file-list key before validateTask reads it. After validation, getTask must hand back
 * that same CheckedFileList, now holding the directory and file ids. createWorker must turn the
 * alternate-host and target-path parameters into the worker's settings.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.worker.BackupFileWorker;
import com.dalralin.backup.server.task.worker.DirectoryScanWorker;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.backup.server.web.support.PageDataParams;
import com.dalralin.backup.server.web.util.taskutil.CheckedFileListTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.RestoreFilesTaskUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Parameters;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RestoreFilesTaskTest {
	/**
	 * Builds a browser key with the same set 3, device "/dev/sdb1" and incremental 7 as the test's
	 * page parameters, and the given inode, so the ids land in the selection for that location.
	 */
	private static String key(long inode) {
		IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
		spec.setLocation(3L, "/dev/sdb1", 7L, inode, -1L);
		return spec.toKey();
	}

	@Test
	public void checkedFilesGoToTheChosenHostAndPath() throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> Collections.enumeration(Collections.emptyList()));
		User user = new User("admin", "admin@example.com", "pw", true, true, true, true, true, false);
		WebRequestContext ctx = new WebRequestContext(request, null, user);
		// two files of the root checked in the file browser, and directory 12 in full
		CheckedFileList checked = new CheckedFileList(3L, 7L, "/dev/sdb1");
		CheckedDirectory root = new CheckedDirectory(-1L);
		root.getCheckedFileNames().add("a.txt");
		root.getCheckedFileNames().add("b.txt");
		checked.putCheckedDirectory(root);
		user.getSessionParams().setObject(CheckedFileListTaskUtil.CHECKED_FILE_LIST, checked);
		Parameters params = ctx.getParameters();
		params.setString(PageDataParams.SET, "3");
		params.setString(PageDataParams.INCREMENTAL, "7");
		params.setString(PageDataParams.PARTITION, "/dev/sdb1");
		// Directory 12 is sent as a directory id; validation is expected to mark it CHECKED_FULL
		// in the selection.
		params.setString(CheckedFileListTaskUtil.DIR_IDS, key(12L));
		// The file-id key with inode -1 names the root directory, whose names a.txt and b.txt were
		// put in above; the root must end up partially checked with b.txt still checked.
		params.setString(CheckedFileListTaskUtil.FILE_IDS, key(-1L));
		UUID target = new UUID("0b0c6e1e-8d2f-4b51-9a8a-1c2d3e4f5a6b");
		params.setString(RestoreFilesTaskUtil.USE_ALTERNATE_HOST, "true");
		params.setString(RestoreFilesTaskUtil.ALTERNATE_HOST_ID, target.toString());
		// The path is given with surrounding spaces; the worker's base path is expected trimmed to
		// "/restore".
		params.setString(RestoreFilesTaskUtil.TARGET_PATH, " /restore ");

		// The supplier lambda returns the very Parameters object the context holds, so validation
		// sees the values set above.
		RestoreFilesTaskUtil util = new RestoreFilesTaskUtil(RestoreFilesTask.NAME, user, null, () -> params, ctx);
		util.validateTask(false);
		RestoreFilesTask task = (RestoreFilesTask) util.getTask();
		// assertSame, not assertEquals: the task keeps the session's list object itself, so the
		// ids from the request were merged into the user's own selection.
		assertSame(checked, task.getCheckedFiles());
		assertEquals(CheckedFileList.CHECKED_FULL, checked.getDirState(12L));
		assertTrue(checked.isDirCheckedPartial(-1L) && checked.getDirectory(-1L).isFileChecked("b.txt"));

		BackupFileWorker worker = task.createWorker();
		assertFalse(worker instanceof DirectoryScanWorker);
		// With USE_ALTERNATE_HOST "true" the worker does not use the local host but the UUID given
		// as ALTERNATE_HOST_ID.
		assertFalse(worker.isUseLocalHost());
		assertEquals(target, worker.getHostUuid());
		// With a target path given, the base path is used as it stands instead of being prepended.
		assertFalse(worker.isPrependBasePath());
		assertEquals("/restore", worker.getBasePath());
	}
}
