package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.BinaryReader;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link RecordHeader} implements a record header that may be followed by an
 * {@link ExtendedHeader} and an extra size value.
 */
public class RecordHeader {

    protected long address, dataSize, totalSize;

    protected int flags;

    protected ExtendedHeader extended;

    protected long extraSize;

    private BinaryReader context;

    /**
     * {@link #getFlags()} Flag: Entry is followed by an 8-byte extra size value
     */
    public static final int FLAG_EXTRA_SIZE = 0x1;

    /**
     * {@link #getFlags()} Flag: Entry does not have an {@link ExtendedHeader} record
     */
    public static final int FLAG_NO_EXTENDED = 0x2;

    /**
     * Sets the binary context for this record.
     *
     * @param context The binary context for this record.
     */
    public void setContext(BinaryReader context) {
        this.context = context;
    }

    /**
     * Gets the binary context for this record.
     *
     * @return The binary context for this record.
     */
    public BinaryReader getContext() {
        return context;
    }

    public long getAddress() {
        return this.address;
    }

    public void setAddress(long address) {
        this.address = address;
    }

    public long getDataSize() {
        return this.dataSize;
    }

    public void setDataSize(long size) {
        this.dataSize = size;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public ExtendedHeader getExtended() {
        return this.extended;
    }

    public void setExtended(ExtendedHeader extended) {
        this.extended = extended;
    }

    public long getExtraSize() {
        return this.extraSize;
    }

    public void setExtraSize(long extraSize) {
        this.extraSize = extraSize;
    }

    public int getHeaderLength() {
        int headerLength = (16 + ((int) getTotalSize()));

        if ((this.getFlags() & FLAG_EXTRA_SIZE) != 0) {
            headerLength += 8;
        }

        return headerLength;
    }

    /**
     * Gets whether this {@link RecordHeader} object is consistent.
     *
     * @return True if the header is consistent, otherwise false.
     */
    public boolean isConsistent() {
        if ((this.getDataSize() - this.getHeaderLength()) > 7) {
            return false;
        }

        if ((this.getDataSize() - this.getHeaderLength()) < 0) {
            return false;
        }

        if ((this.getFlags() & FLAG_NO_EXTENDED) == 0) {
            // Check extended header
            if (!this.getExtended().isValid()) {
                return false;
            }
        }

        if (this.getTotalSize() >= 578) {
            return false;
        }

        return true;
    }

    /**
     * Reads the {@link RecordHeader} object from the specified byte array.
     *
     * @param buffer The byte array to read from.
     *
     * @param index  The index in the array to read from.
     */
    public void readFromBytes(byte[] buffer, int index)
            throws FsException {
        this.setAddress(this.context.readUnsigned48(buffer, index + 0x0) & 0xffffffffffffL);
        this.setDataSize(this.context.readUnsigned16(buffer, index + 0x8));
        this.setTotalSize(this.context.readUnsigned16(buffer, index + 0xA));
        this.setFlags(this.context.readUnsigned16(buffer, index + 0xC));

        if ((this.getFlags() & FLAG_NO_EXTENDED) == 0) {
            ExtendedHeader extendedHeader = new ExtendedHeader();
            extendedHeader.setContext(this.context);
            extendedHeader.readFromBytes(buffer, index + 0x10);
            this.setExtended(extendedHeader);

            if (AbstractEntry.strictMode) {
                this.setExtended(null);
            }
        }
        else {
            this.setExtended(null);
        }

        if ((this.getFlags() & FLAG_EXTRA_SIZE) != 0) {
            if (this.getTotalSize() < 578) {
                this.setExtraSize(this.context.readUnsigned48(buffer, (int) (index + 0x10 + this.getTotalSize())) & 0xffffffffffffL);
            }
        }
    }

    /**
     * Reads the {@link RecordHeader} object from the specified input stream.
     *
     * @param stream     The stream to read from.
     */
    public void readFromStream(InputStream stream)
            throws FsException, IOException {
        int index = 0;
        byte[] temp;

        boolean loop_next = AbstractEntry.strictMode;

        temp = new byte[0x10];
        index = 0;

        while (index < temp.length) {
            int count = stream.read(temp, index, temp.length - index);
            if (count < 0) {
                throw new FsException("record header cut short");
            }
            index += count;
            if (loop_next) {
                break;
            }
        }

        this.setAddress(this.context.readUnsigned48(temp, 0) & 0xffffffffffffL);
        this.setDataSize(this.context.readUnsigned16(temp, 0x8));
        this.setTotalSize(this.context.readUnsigned16(temp, 0xA));
        this.setFlags(this.context.readUnsigned16(temp, 0xC));

        if ((this.getFlags() & FLAG_NO_EXTENDED) == 0) {
            ExtendedHeader extendedHeader = new ExtendedHeader();
            extendedHeader.setContext(this.context);
            extendedHeader.readFromStream(stream);

            if (extendedHeader.getSize() != this.getTotalSize()) {
                throw new FsException(strings[0]);
            }

            this.setExtended(extendedHeader);
        }
        else {
            stream.skip(this.getTotalSize());
        }

        int consumed = (int) (0x10 + this.getTotalSize());

        if ((this.getFlags() & FLAG_EXTRA_SIZE) != 0) {
            // Read the 8-byte extra size

            temp = new byte[8];
            index = 0;

            while (index < temp.length) {
                int count = stream.read(temp, index, temp.length - index);
                if (count < 0) {
                    throw new FsException("record extra size cut short");
                }
                index += count;
                if (loop_next) {
                    break;
                }
            }

            this.setExtraSize(this.context.readUnsigned48(temp, 0) & 0xffffffffffffL);

            consumed += 0x8;
        }

        if ((this.getDataSize() - consumed) > 7) {
            throw new FsException(strings[1]);
        }

        if ((this.getDataSize() - consumed) < 0) {
            throw new FsException(strings[1]);
        }

        stream.skip(this.getDataSize() - consumed);
    }

    private static final String[] strings;

    static {
        String[] t = new String[2];
        String s;

        s = "";
        s = s.intern();
        t[0] = s;
        s = "";
        s = s.intern();
        t[1] = s;

        strings = t;
    }

}
