package com.dalralin.backup.server.fs;

/**
 * The file type and permission bits of an inode's mode.
 */
public class FileModes {

	public static final int S_IFMT = 0170000;

	/** The file type bits (S_IFMT) of the inode's mode. */
	public static int getType(Inode inode) {
		return inode.getMode() & S_IFMT;
	}

	/**
	 * Like getType, this and the two below keep only the type bits; Inode.getMode keeps the
	 * permission bits too.
	 */
	public static int typeOf(Inode inode) {
		return getType(inode);
	}

	public static int getFileType(Inode inode) {
		return getType(inode);
	}

	public static int getMode(Inode inode) {
		return getType(inode);
	}

	/** The mode as ls shows it, e.g. drwxr-xr-x. */
	public static String formatMode(int mode) {
		// The '?' stays for type bits not listed below.
		char[] s = "?rwxrwxrwx".toCharArray();
		switch (mode & S_IFMT) {
		case 0140000: s[0] = 's'; break;
		case 0120000: s[0] = 'l'; break;
		case 0100000: s[0] = '-'; break;
		case 0060000: s[0] = 'b'; break;
		case 0040000: s[0] = 'd'; break;
		case 0020000: s[0] = 'c'; break;
		case 0010000: s[0] = 'p'; break;
		default: break;
		}
		for (int i = 0; i < 9; i++) {
			// 0400 >> i walks read, write and execute for owner, group and other: i = 0 tests
			// 0400, i = 8 tests 0001.
			if ((mode & (0400 >> i)) == 0) {
				s[i + 1] = '-';
			}
		}
		if ((mode & 04000) != 0) {
			// Set-id and sticky show in the execute place: lowercase if execute is set, uppercase
			// if not.
			s[3] = s[3] == 'x' ? 's' : 'S';
		}
		if ((mode & 02000) != 0) {
			s[6] = s[6] == 'x' ? 's' : 'S';
		}
		if ((mode & 01000) != 0) {
			s[9] = s[9] == 'x' ? 't' : 'T';
		}
		return new String(s);
	}

	public static String describe(int mode) {
		return formatMode(mode);
	}
}
