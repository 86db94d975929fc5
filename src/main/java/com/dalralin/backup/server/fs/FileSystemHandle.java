/*
 * Gives access to the files of one backed-up partition as it stood at one incremental of a set for
 * a host. open() obtains the partition's file layer, wraps it in a block reader and writer, and
 * acquires the incremental's change map. It then builds a Volume, with a cipher when the set uses
 * encryption, and makes the partition's FileSystem open that volume. Later calls resolve paths and
 * fetch typed entries through that FileSystem, and close() hands the acquired resources back. The
 * expected order is construct, open(), lookups, close(); most lookups throw IllegalStateException
 * until open() has set the filesystem.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.bitmap.ChangeMapFile;
import com.dalralin.backup.server.filelayer.encryption.EncryptionHelper;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.index.BlockReader;
import com.dalralin.backup.server.filelayer.freelist.BlockWriter;
import com.dalralin.backup.server.fs.volume.Volume;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileSystemHandle {

    protected static Logger logger = Logger.getLogger(FileSystemHandle.class.getName());
    private Host host;
    private Set set;
    private Partition partition;
    private Incremental incremental;
    /**
     * The fields from here down are set only by open() and released by close().
     */
    protected PartitionFileLayer fileLayer;
    protected BlockReader blockStore;
    protected BlockWriter blockIndex;
    protected ChangeMapFile index;
    protected FileSystem fileSystem;
    protected Volume volume;
    /**
     * Read only by open(), and only when the set uses encryption; the four-argument constructor
     * leaves it null.
     */
    protected String encryptionPassword;
    protected CipherSpec encryption;

    public FileSystemHandle(Host host, Set set, Partition partition,
            Incremental incremental) {
        // Delegates with no password, which suits sets that do not use encryption.
        this(host, set, partition, incremental, null);
    }

    public FileSystemHandle(Host host, Set set, Partition partition,
            Incremental incremental, String encryptionPassword) {
        this.host = host;
        this.set = set;
        this.partition = partition;
        this.incremental = incremental;
        this.encryptionPassword = encryptionPassword;
    }

    /**
     * Returns the stored password field, the same value open() turns into a cipher spec; setPath
     * replaces it.
     */
    public String getPath() {
        return encryptionPassword;
    }

    public void setPath(String path) {
        this.encryptionPassword = path;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public Set getSet() {
        return set;
    }

    public void setSet(Set set) {
        this.set = set;
    }

    public Partition getPartition() {
        return partition;
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public Incremental getIncremental() {
        return incremental;
    }

    public void setIncremental(Incremental incremental) {
        this.incremental = incremental;
    }

    /**
     * Each step depends on the one before: the reader and writer wrap the file layer, and the
     * volume needs the change map acquired for this incremental. If a step throws, resources
     * acquired so far stay in their fields, so close() should still be called to release them.
     */
    public void open() throws ServerException {
        fileLayer = FileLayerFactory.getInstance().openFileLayer(host, set,
                partition, true);
        blockStore = new BlockReader(fileLayer);
        blockIndex = new BlockWriter(fileLayer);
        index = fileLayer.getScanner().acquire(incremental);
        if (set.isUsingEncryption()) {
            try {
                // A null password or a failing cipher setup surfaces here as an exception and is
                // rethrown as ServerException with the cause's message appended.
                encryption = EncryptionHelper.buildCipherSpec(set,
                        encryptionPassword.toCharArray());
                volume = new Volume(index, blockStore,
                        blockIndex, encryption);
            } catch (Exception e) {
                throw new ServerException(strings[10]
                        + (e.getMessage() != null ? e.getMessage()
                        : ""), e);
            }
        } else {
            try {
                volume = new Volume(index, blockStore, blockIndex);
            } catch (InvalidArgumentException e) {
                throw new ServerException(e);
            }
        }
        try {
            // The filesystem object comes from the partition record, so the type chosen there
            // decides how the volume is parsed. Any failure is reported with the incremental ID,
            // set ID and device path.
            fileSystem = partition.getFileSystem();
            fileSystem.openNode(volume);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[7]);
            sb.append(incremental.getIncrementalID());
            sb.append(strings[9]);
            sb.append(set.getSetID());
            sb.append(strings[8]);
            sb.append(partition.getDevicePath());
            sb.append(strings[6]);
            throw new ServerException(sb.toString(), e);
        }

    }

    /**
     * Releases in reverse dependency order: the volume, then the block reader and writer, then the
     * change map back to the scanner, and last the file layer to the factory. The volume step
     * catches IOException and the others catch any Throwable, only logging it, so one failing
     * release does not stop the rest.
     */
    public void close() {
        if (volume != null) {
            try {
                volume.close();
            } catch (IOException e) {
                logger.error(strings[3], e);
            }
            // Clearing the volume makes a second close() skip it.
            volume = null;
        }

        if (blockStore != null) {
            try {
                blockStore.close();
            } catch (Throwable t) {
                logger.error(strings[0], t);
            }

        }
        if (blockIndex != null) {
            try {
                blockIndex.close();
            } catch (Throwable t) {
                logger.error(strings[2], t);
            }
        }

        if (index != null && fileLayer != null) {
            try {
                fileLayer.getScanner().release(index);
            } catch (Throwable t) {
                logger.error(strings[1], t);
            }
        }

        if (fileLayer != null) {
            try {
                FileLayerFactory.getInstance().release(fileLayer);
            } catch (Throwable t) {
                logger.error(strings[4], t);
            }
        }
    }

    /**
     * Pairs an inode with its file entry so callers can read type, length and data without going
     * back through the filesystem.
     */
    public class NodeRef {

        Inode handle;
        File2 file;

        public NodeRef(Inode handle, File2 file) {
            this.handle = handle;
            this.file = file;
        }

        public int getType() {
            return FileModes.getType(handle);
        }

        public long getLength() {
            return handle.getLength();
        }

        public FileContentStream getContent() {
            return file.getStream();
        }
    }

    /**
     * Resolves through the filesystem's getNode, which in AbstractFileSystem throws for a missing
     * path, and accepts only regular files. Octal 0100000 is the POSIX regular-file type value, so
     * directories and other types are rejected before the cast to File2.
     */
    public NodeRef getNode(String path) throws ServerException {
        if (path == null) {
            throw new ServerException(strings[13]);
        }
        try {
            InodePointer ip = fileSystem.getNode(path);
            Inode handle;

            handle = fileSystem.toHandle(ip);

            if (FileModes.getType(handle) != 0100000) {
                throw new ServerException(strings[14] + path + strings[12]);
            }

            File2 file = (File2) fileSystem.getEntry(handle);
            return new NodeRef(handle, file);
        } catch (FsException e) {
            // The filesystem's message is kept as is, while I/O failures get a table prefix
            // instead.
            throw new ServerException(e.getMessage(), e);
        } catch (IOException e) {

            throw new ServerException(strings[11] + e.getMessage(), e);
        }
    }

    /**
     * Reads the entry and checks it against the requested class. A different kind of entry raises
     * ClassCastException, which is not wrapped, while I/O errors become ServerException naming the
     * class.
     */
    protected Entry getEntryAs(Inode handle, Class klass) throws ServerException {
        if (fileSystem == null) {
            throw new IllegalStateException(strings[5]);
        }
        try {
            return (Entry) klass.cast(fileSystem.getEntry(handle));
        } catch (IOException e) {
            throw new ServerException(strings[17]
                    + klass.getSimpleName(), e);
        }
    }

    /**
     * The pointer overloads below all convert through toHandle first, so they share its I/O error
     * wrapping.
     */
    public Index getIndex(InodePointer p) throws ServerException {
        return getIndex(toHandle(p));
    }

    public Index getIndex(Inode handle) throws ServerException {
        return (Index) getEntryAs(handle, Index.class);
    }

    public DirectoryEntries getDirectory(InodePointer p) throws ServerException {
        return getDirectory(toHandle(p));
    }

    public DirectoryEntries getDirectory(Inode handle) throws ServerException {
        return (DirectoryEntries) getEntryAs(handle, DirectoryEntries.class);
    }

    public File2 getFile(InodePointer p) throws ServerException {
        return getFile(toHandle(p));
    }

    public File2 getFile(Inode handle) throws ServerException {
        return (File2) getEntryAs(handle, File2.class);
    }

    public Metadata getMetadata(InodePointer p) throws ServerException {
        return getMetadata(toHandle(p));
    }

    public Metadata getMetadata(Inode handle) throws ServerException {
        return (Metadata) getEntryAs(handle, Metadata.class);
    }

    public FileContentStream getDataOf(Inode handle) throws ServerException {
        return getFile(handle).getStream();
    }

    /**
     * Uses resolvePath rather than getNode, so no regular-file type check is made here; the entry
     * must still be a File2.
     */
    public FileContentStream getDataAt(String path) throws ServerException {
        return getFile(resolvePath(path)).getStream();
    }

    public InodePointer getRoot() {
        if (fileSystem == null) {
            throw new IllegalStateException(strings[5]);
        }
        return fileSystem.getRoot();
    }

    public Inode toHandle(InodePointer ip) throws ServerException {
        if (fileSystem == null) {
            throw new IllegalStateException(strings[5]);
        }
        try {
            return fileSystem.toHandle(ip);
        } catch (IOException e) {
            throw new ServerException(strings[18], e);
        }
    }

    /**
     * Splits the path with an empty pattern, drops every piece that matches the table pattern, and
     * walks the remaining pieces from the root through walkPath. In AbstractFileSystem, walkPath
     * returns null rather than throwing when a name is not found. Each kept piece is logged at
     * warn level first.
     */
    public InodePointer resolvePath(String path) throws ServerException {
        if (fileSystem == null) {
            throw new IllegalStateException(strings[5]);
        }

        List<String> p = new ArrayList<String>();

        for (String sub : path.split("")) {
            if (!sub.matches(strings[16])) {
                p.add(sub);
            }
        }

        for (String sub : p) {
            logger.warn(strings[15] + sub);
        }
        try {
            return fileSystem.walkPath(p);
        } catch (FsException e) {
            throw new ServerException(e);
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Compares with equals against the filesystem's current root pointer.
     */
    public Boolean isRoot(InodePointer p) {
        if (fileSystem == null) {
            throw new IllegalStateException(strings[5]);
        }
        return fileSystem.getRoot().equals(p);
    }

    /**
     * Passes the directory's name map to the filesystem. The default in AbstractFileSystem ignores
     * it, so only implementations that override setRootEntries change anything.
     */
    public void setRootDirectory(DirectoryEntries d) {
        if (fileSystem == null) {
            throw new IllegalStateException(strings[5]);
        }
        fileSystem.setRootEntries(d.getEntries());
    }
    /**
     * Filled once by the static block below at class load; indexes 0 to 18 hold log, exception and
     * pattern texts.
     */
    static private final String[] strings;

    static {
        String[] decoded = new String[19];
        int n;
        for (n = 0; n < decoded.length; n++) {
            char[] chars = "".toCharArray();
            int p = 0;
            // each character is XORed with a repeating five-value key
            while (p < chars.length) {
                int shift;
                switch (p % 5) {
                    case 0:
                        shift = 79;
                        break;
                    case 1:
                        shift = 24;
                        break;
                    case 2:
                        shift = 15;
                        break;
                    case 3:
                        shift = 53;
                        break;
                    default:
                        shift = 40;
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
