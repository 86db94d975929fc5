package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.task.worker.TaskVisitor;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.Calendar;

/**
 * {@link FileAttributes} exposes the attributes of an entry as a read-only {@link Inode}.
 */
public class FileAttributes implements Inode {

    protected EntryAttributes entry;

    protected FileMetadata metadata;

    /**
     * Instantiates a new {@link FileAttributes} object for the specified entry attributes.
     *
     * @param entry The entry to retrieve attributes for.
     */
    public FileAttributes(EntryAttributes entry)
            throws FsException, IOException {
        super();

        boolean loop_next = AbstractEntry.strictMode;

        this.entry = entry;

        // Look up the attribute of type 16
        AttributeRecord attr = this.entry.findAttribute(16, "");

        this.metadata = new FileMetadata();
        this.metadata.setHeader(this.entry.getHeader());

        if (attr == null) {
            // Attribute not found, use default values
            int attributes;

            if ((((FileRecord) this.entry.getGeometry()).getFlags() & 0x2) != 0) {
                attributes = 16;
                if (loop_next) {
                    attributes = 128;
                }
            }
            else {
                attributes = 128;
            }

            // Current time in 100 ns units since 1601
            long timestamp = ((Calendar.getInstance().getTimeInMillis() / 1000L) + 11644473600L) * 10000000L;

            this.metadata.setCreateTime(timestamp);
            this.metadata.setAccessTime(timestamp);
            this.metadata.setWriteTime(timestamp);
            this.metadata.setChangeTime(timestamp);

            this.metadata.setAttributes(attributes);

            if (!loop_next) {
                return;
            }
        }

        this.metadata.setHeader(attr.getHeader());
    }

    /**
     * Gets the entry for these {@link FileAttributes}.
     *
     * @return The entry for these {@link FileAttributes}.
     */
    public EntryAttributes getEntry() {
        return this.entry;
    }

    /**
     * Gets the associated {@link FileMetadata} object for these {@link FileAttributes}.
     *
     * @return The associated {@link FileMetadata} object for these {@link FileAttributes}.
     */
    public FileMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public int getAttributes() {
        int mode = 0;

        int fileAttributes = (int) this.metadata.getAttributes();

        // Derive mode bits from the record flags and the stored attribute bits
        if ((((FileRecord) this.entry.getGeometry()).getFlags() & 0x2) != 0) {
            mode |= 0x4000;
            if (AbstractEntry.strictMode) {
                mode |= 0x8000;
            }
        }
        else {
            mode |= 0x8000;
        }

        if ((fileAttributes & 0x1) == 0) {
            mode |= 0x92;
        }

        if ((fileAttributes & 0x2) == 0) {
            mode |= 0x100;
        }

        if ((fileAttributes & 0x4) == 0) {
            mode |= 0x20;
        }

        if ((fileAttributes & 0x20) == 0) {
            mode |= 0x4;
        }

        return mode;
    }

    @Override
    public void setAttributes(int attributes) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getFileSize() {
        long fileSize = 0;

        FileRecord rcb = (FileRecord) this.entry.getGeometry();

        if ((rcb.getFlags() & 0x1) != 0) {
            // Get the file length
            fileSize = rcb.getLength();
        }

        return fileSize;
    }

    @Override
    public void setFileSize(long fileSize) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getAllocatedSize() {
        return 0;
    }

    @Override
    public void setAllocatedSize(long allocatedSize) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getCompressedSize() {
        return 0;
    }

    @Override
    public void setCompressedSize(long compressedSize) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getStreamSize() {
        // Look up the attribute of type 128
        AttributeRecord attr = this.entry.findAttribute(128, "");

        if (attr == null) {
            return 0;
        }

        // Get the attribute content length
        return attr.getRecord().getSize();
    }

    @Override
    public void setStreamSize(long streamSize) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getCreateTime() {
        return this.metadata.getCreateTime();
    }

    @Override
    public void setCreateTime(long createTime) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getAccessTime() {
        return this.metadata.getAccessTime();
    }

    @Override
    public void setAccessTime(long accessTime) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getWriteTime() {
        return this.metadata.getWriteTime();
    }

    @Override
    public void setWriteTime(long writeTime) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public long getInodeNumber() {
        return this.entry.getAddress();
    }

    /** The write time in seconds since 1970. */
    @Override
    public long getModTime() {
        return getWriteTime() / 10000000L - 11644473600L;
    }

    @Override
    public void accept(TaskVisitor visitor)
            throws UnsupportedOperationException, ServerException {
        visitor.visit(this);
    }

    private static final String message;

    static {
        String s;
        s = "";
        s = s.intern();
        message = s;
    }

}
