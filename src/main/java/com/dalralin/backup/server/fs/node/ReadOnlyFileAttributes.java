/*
 * Presents an entry as a regular file with no permission bits, zero sizes and zero times, whatever
 * its stored records say. The parent constructor still runs, so the entry's attribute lookup and
 * metadata setup happen as usual. Each attribute, size and time getter is overridden to return a
 * constant. Each setter throws UnsupportedOperationException with its own slot of the messages
 * array.
 */
package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

public class ReadOnlyFileAttributes extends FileAttributes {

    public ReadOnlyFileAttributes(EntryAttributes entry)
            throws FsException, IOException {
        // If the parent cannot find the type 16 attribute, it casts the entry's geometry to
        // FileRecord; a failure there surfaces from this constructor.
        super(entry);
    }

    @Override
    public int getAttributes() {
        // 32768 is 0x8000, the regular-file bit the parent also uses; the record flags and stored
        // attribute bits are ignored.
        return 32768;
    }

    @Override
    public void setAttributes(int attributes) {
        throw new UnsupportedOperationException(messages[6]);
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public void setFileSize(long fileSize) {
        throw new UnsupportedOperationException(messages[3]);
    }

    @Override
    public long getAllocatedSize() {
        return 0;
    }

    @Override
    public void setAllocatedSize(long allocatedSize) {
        throw new UnsupportedOperationException(messages[7]);
    }

    @Override
    public long getCompressedSize() {
        return 0;
    }

    @Override
    public void setCompressedSize(long compressedSize) {
        throw new UnsupportedOperationException(messages[4]);
    }

    @Override
    public long getStreamSize() {
        return 0;
    }

    @Override
    public void setStreamSize(long streamSize) {
        throw new UnsupportedOperationException(messages[2]);
    }

    @Override
    public long getCreateTime() {
        return 0;
    }

    @Override
    public void setCreateTime(long createTime) {
        throw new UnsupportedOperationException(messages[5]);
    }

    @Override
    public long getAccessTime() {
        return 0;
    }

    @Override
    public void setAccessTime(long accessTime) {
        throw new UnsupportedOperationException(messages[1]);
    }

    @Override
    public long getWriteTime() {
        // The inherited getModTime builds on this zero: 0 / 10000000 - 11644473600 gives
        // -11644473600 seconds.
        return 0;
    }

    @Override
    public void setWriteTime(long writeTime) {
        throw new UnsupportedOperationException(messages[0]);
    }

    /**
     * Holds eight entries, indexed 0 to 7, one per setter; the static block fills them when the
     * class is initialised.
     */
    private static final String[] messages;

    static {
        String[] t = new String[8];
        String s;

        s = "";
        s = s.intern();
        t[0] = s;
        s = "";
        s = s.intern();
        t[1] = s;
        s = "";
        s = s.intern();
        t[2] = s;
        s = "";
        s = s.intern();
        t[3] = s;
        s = "";
        s = s.intern();
        t[4] = s;
        s = "";
        s = s.intern();
        t[5] = s;
        s = "";
        s = s.intern();
        t[6] = s;
        s = "";
        s = s.intern();
        t[7] = s;

        messages = t;
    }

}
