/*
 * Resolves slash-style paths to inode pointers for filesystems whose subclasses supply the root,
 * the pointer-to-inode conversion and the inode-to-entry reading, and picks a concrete filesystem
 * for a block device. A path string is split into names and then walked from getRoot(). Each step
 * converts the current pointer with toHandle, reads its entry with getEntry and looks the next
 * name up in that directory's entries map. create probes the NTFS, node and fallback
 * implementations in that order on one wrapped device. Message texts come from a string table
 * filled in the static initializer.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.fallback.FallbackFileSystem;
import com.dalralin.backup.server.fs.node.NodeFileSystem;
import com.dalralin.backup.server.fs.ntfs.NtfsFileSystem;
import com.dalralin.backup.server.fs.volume.BlockDevice;
import com.dalralin.backup.server.filelayer.blockstore.BlockReadHandle;
import com.dalralin.backup.server.filelayer.blockstore.BlockReadHandleDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Abstract filesystem implementation that provides default implementations of
 * common operations.
 */
public abstract class AbstractFileSystem implements FileSystem {

    protected static Logger logger = Logger.getLogger(AbstractFileSystem.class.getName());

    @Override
    public abstract Node2 openNode(BlockDevice device) throws FsException, IOException;

    @Override
    public abstract void initialize() throws IOException;

    @Override
    public abstract InodePointer getRoot();

    @Override
    public InodePointer getNode(String path) throws FsException, IOException {
        List r = splitPath(path);
        InodePointer p = walkPath(r);

        if (p == null) {
            throw new FsException("" + path + strings[10]);
        }

        return p;
    }

    @Override
    public InodePointer walkPath(List path) throws IOException, FsException {
        // An empty name list returns the root pointer itself.
        InodePointer p = getRoot();

        if (p == null) {
            logger.warn(strings[2]);
        }

        // Each name descends one level, and the pointer found for one name becomes the parent for
        // the next. For "/a/b", the root's directory must hold "a", and the directory behind "a"
        // must hold "b".
        for (String name : (List<String>) path) {
            logger.warn(strings[6] + name);
            Inode handle = toHandle(p);

            // The null checks in this loop only log and do not stop the walk.
            if (handle == null) {
                logger.warn(strings[8]);
            }

            Entry e = getEntry(handle);

            if (e == null) {
                logger.warn(strings[5]);
            }

            // A null or non-directory entry fails this test, so descending through a regular file
            // ends in FsException rather than a null result.
            if (!(e instanceof DirectoryEntries)) {
                throw new FsException(strings[4]);
            }

            DirectoryEntries dir = DirectoryEntries.class.cast(e);

            if (dir == null) {
                logger.warn(strings[7]);
            }

            if (e == null) {
                logger.warn(strings[5]);
            }

            p = dir.getEntries().get(name);

            if (p == null) {
                logger.warn(strings[3]);
            }

            // A missing name stops the walk early and yields null; getNode turns that null into an
            // exception.
            if (p == null) {
                return p;
            }
        }

        // we give back a simple inode pointer
        return p;
    }

    /**
     * Splits on a regex built from the subclass's separator plus a table suffix and drops empty
     * pieces, so a split result like ["", "a", "", "b"] becomes [a, b]. No name in the returned
     * list is empty.
     */
    public ArrayList splitPath(String path) {
        String elements[];
        ArrayList stack = new ArrayList();

        elements = path.split("" + getSeparator() + strings[9]);

        for (String s : elements) {
            if (s.isEmpty()) {
                continue;
            }

            stack.add(s);
        }

        return stack;
    }

    // Descends one directory level per popped name until the stack is empty.
    protected InodePointer walkStack(String path, Stack stack, InodePointer current, boolean first)
            throws FsException, IOException {
        if (stack.isEmpty()) {
            return current;
        }
        Inode handle = toHandle(current);
        InodePointer next;
        try {
            // Names are popped from the top, so the first component to descend into must have been
            // pushed last. An entry that is not a directory raises ClassCastException and is
            // handled like a missing name.
            next = ((DirectoryEntries) getEntry(handle)).getEntries().get(stack.pop());
        } catch (ClassCastException e) {
            next = null;
        }
        if (next == null) {
            throw new FsException("" + path + "" + strings[1]);
        }
        return walkStack(path, stack, next, false);
    }

    @Override
    public abstract Inode toHandle(InodePointer p) throws FsException, IOException;

    @Override
    public abstract Entry getEntry(Inode handle) throws FsException, IOException;

    @Override
    public void setRootEntries(Map map) {
    }

    /**
     * Probes the implementations in a fixed order on the same wrapped device and returns the first
     * whose openNode does not throw FsException. An IOException from any probe skips the remaining
     * ones, and when no probe succeeds an FsException is thrown.
     */
    public static FileSystem create(BlockReadHandle device) throws FsException {
        BlockReadHandleDevice wrap;

        wrap = new BlockReadHandleDevice(device);

        try {
            try {
                FileSystem fs = new NtfsFileSystem();
                fs.openNode(wrap);

                return fs;
            } catch (FsException ex) {
                try {
                    FileSystem fs = new NodeFileSystem();

                    fs.openNode(wrap);

                    return fs;
                } catch (FsException ex1) {
                    try {
                        FileSystem fs = new FallbackFileSystem();

                        fs.openNode(wrap);

                        return fs;
                    } catch (FsException ex2) {
                    }
                }
            }
        } catch (IOException ex) {
        }

        throw new FsException(strings[0]);
    }

    @Override
    public List listPath(String path) {
        return splitPath(path);
    }
    /**
     * Filled once by the static block below at class load, before any method reads it; indexes 0
     * to 10 are used for log and exception texts.
     */
    static private final String[] strings;

    static {
        String[] decoded = new String[11];
        int n;
        for (n = 0; n < decoded.length; n++) {
            char[] chars = "".toCharArray();
            int p = 0;
            // each character is XORed with a repeating five-value key
            while (p < chars.length) {
                int shift;
                switch (p % 5) {
                    case 0:
                        shift = 93;
                        break;
                    case 1:
                        shift = 40;
                        break;
                    case 2:
                        shift = 56;
                        break;
                    case 3:
                        shift = 37;
                        break;
                    default:
                        shift = 22;
                        break;
                }
                chars[p] ^= shift;
                p++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
