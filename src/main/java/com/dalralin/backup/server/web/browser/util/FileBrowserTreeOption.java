package com.dalralin.backup.server.web.browser.util;

/**
 *  What a file browser tree shows and lets the user check.
 */
public enum FileBrowserTreeOption {
	DESCEND_TO_FOLDER, DESCEND_TO_DISK, DESCEND_TO_DEVICE, ACTIVE_DISK_SAFE_ONLY, HIDE_LVM, HIDE_RAID, HIDE_LDM,
	HIDE_PARTITION_TABLE_BACKUPS, INCREMENTALS_BY_DATE, CHECKABLE_DATE, CHECKABLE_DISK, CHECKABLE_PARTITION,
	CHECKED_PARAM
}
