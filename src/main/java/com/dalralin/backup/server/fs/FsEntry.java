package com.dalralin.backup.server.fs;

/**
 * An entry read from the records of a file system.
 */
public interface FsEntry {
}
