/*
 * Scans a fixed list of directories for a backup task. Each directory whose checked state is not
 * CHECKED_NONE is resolved to a filesystem handle by its id and passed to the inherited
 * processDirectory. A failure to resolve a directory is logged rather than thrown. The host
 * setters are overridden so the worker always targets the local host with no UUID or name,
 * whatever callers pass. sendSetupData appends the root path and root name after the base setup
 * fields.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.remote.RemoteInodeAdaptor;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class DirectoryScanWorker extends BackupFileWorker {
    private static Logger log = Logger.getLogger(DirectoryScanWorker.class.getName());

    protected String rootPath;

    protected String rootName;

    /**
     * Directory ids paired by index with dirPaths; processRootDirectory walks dirIds.length
     * entries, so dirPaths must be at least as long.
     */
    protected long[] dirIds;

    /**
     * The array reference is stored, not copied, so trimming paths during the scan changes the
     * caller's array.
     */
    protected String[] dirPaths;

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // XORs each character with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public DirectoryScanWorker(TaskSignal signal, TaskRun run, CheckedFileList checkedFiles, String rootPathFrom, String rootNameFrom, long[] dirIdsFrom,
                               String[] dirPathsFrom) {
        super(signal, run, checkedFiles);

        this.rootPath = rootPathFrom;
        this.rootName = rootNameFrom;
        this.dirIds = dirIdsFrom;
        this.dirPaths = dirPathsFrom;
    }

    @Override
    public void setHostUuid(UUID hostUuidIn) {
        super.setHostUuid(null);
    }

    @Override
    public void setHostName(String hostNameIn) {
        super.setHostName(null);
    }

    @Override
    public void configureHost(boolean useLocalHostIn, UUID hostUuidIn, String hostNameIn) {
        // Discards all arguments, like the other host setters here, so the worker stays bound to
        // the local host.
        super.configureHost(true, null, null);
    }

    @Override
    public void setUseLocalHost(boolean useLocalHostIn) {
        super.setUseLocalHost(true);
    }

    @Override
    protected void processRootDirectory() throws ServerException, InterruptedException {
        // Read once so the whole loop sees one value; when it is zero, entries with a null path
        // are skipped and every id is visited, otherwise the loop stops after the first entry.
        int breakFlag = TaskWorker.breakFlag;
        Inode dirNode = null;
        for (int i = 0; i < dirIds.length; i++) {
            if ((dirPaths[i] == null) && (breakFlag == 0)) continue;
            dirPaths[i] = dirPaths[i].trim();
            if (!dirPaths[i].endsWith("")) {
                dirPaths[i] = dirPaths[i] + "";
            }

            String baseDir = null;
            if (isPrependBasePath()) {
                baseDir = dirPaths[i];
            } else {
                baseDir = "";
            }

            if (checkedFiles.getDirState(dirIds[i]) != CheckedFileList.CHECKED_NONE) {
                if (log.isDebugEnabled())
                    log.debug(strings[1] + dirPaths[i]);

                RemoteInodeAdaptor inodeAdaptor = new RemoteInodeAdaptor(dirIds[i]);
                try {
                    // Any exception from resolution is caught; the message gathers base dir,
                    // adaptor, incremental id, set id and device name, and with a zero break flag
                    // that directory is skipped instead of ending the scan.
                    dirNode = fileSystem.toHandle(inodeAdaptor);
                } catch (Exception e) {
                    StringBuilder message = new StringBuilder();
                    message.append(strings[0]);
                    message.append(baseDir);
                    message.append(strings[4]);
                    message.append(inodeAdaptor);
                    message.append(strings[5]);
                    message.append(this.incrementalId);
                    message.append(strings[2]);
                    message.append(this.setId);
                    message.append(strings[3]);
                    message.append(this.deviceName);
                    logError(message.toString(), e);
                    if (breakFlag == 0) continue;
                }

                processDirectory(inodeAdaptor, baseDir, dirNode, checkedFiles.getDirState(dirIds[i]), false);
            }
            if (breakFlag != 0) break;
        }
    }

    @Override
    protected long getProtocolCommand() {
        // The constant exceeds Integer.MAX_VALUE (2147483647), so it needs a long literal.
        return 3790073333L;
    }

    @Override
    protected void sendSetupData() throws ServerException {
        super.sendSetupData();
        // Each string goes out as an int byte count followed by its bytes; getBytes uses the
        // platform default charset, so the count is bytes, not characters, e.g. "éé" is 4 bytes in
        // UTF-8.
        this.agentWriter.writeInt(this.rootPath.getBytes().length);
        this.agentWriter.writeBytes(this.rootPath.getBytes());
        this.agentWriter.writeInt(this.rootName.getBytes().length);
        this.agentWriter.writeBytes(this.rootName.getBytes());
    }
}
