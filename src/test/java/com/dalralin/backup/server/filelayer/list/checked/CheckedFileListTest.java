/*
 * Gives a checked-file list directory states as arrays of inode numbers, either strings or Longs,
 * and reads them back. The first array marks directories fully checked and the second partially
 * checked; any directory not named reads as CHECKED_NONE. Each call replaces the states of the one
 * before.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;

import org.junit.Test;

/** The check states of the directories of a checked-file list. */
public class CheckedFileListTest {
	@Test
	public void statesFollowTheDirectoriesGiven() throws Exception {
		CheckedFileList list = new CheckedFileList(1L, 2L, "/dev/sdb1");
		// -1 in the partial array marks the root as partly checked, which the test expects to
		// leave isCheckedFull false.
		list.addDirStates(new String[] { "12" }, new String[] { "-1", "30" });
		assertEquals(CheckedFileList.CHECKED_FULL, list.getDirState(12L));
		assertTrue(list.isDirCheckedPartial(30L));
		assertEquals(CheckedFileList.CHECKED_NONE, list.getDirState(31L));
		assertTrue(list.hasAnyChecked());
		assertFalse(list.isCheckedFull());
		// The three constructor values identify the list, and changing the second one gives false.
		assertTrue(list.isSameList(1L, 2L, "/dev/sdb1"));
		assertFalse(list.isSameList(1L, 3L, "/dev/sdb1"));

		// a fully checked root makes every directory fully checked
		list.addDirStates(new Long[] { Long.valueOf(-1L) }, new Long[0]);
		assertTrue(list.isCheckedFull());
		assertTrue(list.isDirCheckedFull(31L));

		// Empty arrays clear every earlier state, showing that states are replaced rather than
		// merged.
		list.addDirStates(new Long[0], new Long[0]);
		assertFalse(list.hasAnyChecked());
		try {
			// A string that does not parse as a number is refused with FileLayerException.
			list.addDirStates(new String[] { "x" }, new String[0]);
			fail("a directory that is not an inode number was taken");
		} catch (FileLayerException expected) {
		}
	}
}
