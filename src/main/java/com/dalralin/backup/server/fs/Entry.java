package com.dalralin.backup.server.fs;

/**
 * The content of an inode as its file system reads it: a directory, a file,
 * a link or an index.
 */
public interface Entry {
}
