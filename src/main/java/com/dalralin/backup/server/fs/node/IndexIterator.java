package com.dalralin.backup.server.fs.node;

import java.util.Iterator;

/**
 * An {@link IndexIterator} yields an {@link IndexEntry} for each position from zero up to a count.
 */
public class IndexIterator implements Iterator {

    private long count;

    private long index;

    /**
     * Instantiate a new {@link IndexIterator} object for the specified number of entries.
     *
     * @param count The number of entries to iterate over.
     */
    public IndexIterator(long count) {
        this.count = count;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return (index < count);
    }

    public IndexEntry nextEntry() {
        return new IndexEntry(this.index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public Object next() {
        return nextEntry();
    }

    private static final String message;

    static {
        String s;
        s = "";
        s = s.intern();
        message = s;
    }

}
