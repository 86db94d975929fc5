package com.dalralin.backup.server.fs;

/**
 * An entry that indexes other entries, such as a directory index.
 */
public interface Index extends Entry {
}
