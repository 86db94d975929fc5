/*
 * Administers the disk safes of one host: it creates safes with or without encryption, marks one
 * deleted and schedules its removal, lists and reads safes, and changes compression level,
 * free-space limit and passphrase. Every public call first loads the host or safe into the
 * inherited host and diskSafe fields, then calls requireAdmin against the inherited user, so
 * loading must come before the admin check. Setters validate the input, remember the old value,
 * save through storeDiskSafe and return the old value. Error texts and map keys are built once in
 * the static initializer.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteSafeSetTask;
import com.dalralin.backup.server.task.EncryptionInitTask;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The inherited host, diskSafe and user fields hold per-call state; the getActive methods reuse
 * the same instance and reload those fields by delegating to getDiskSafe or getDiskSafeAsMap.
 */
public class DiskSafeApi extends BaseApi {
    private static Logger logger;
    private static final String COMPRESSION_LEVEL_INVALID_ERROR;
    private static final String ENCRYPTION_KEY_SIZE_INVALID_ERROR;
    private static final String ENCRYPTION_TYPE_INVALID_ERROR;
    private static final String MAX_FREE_SPACE_INVALID_ERROR;
    private static final String PASSPHRASE_INVALID_ERROR;
    private static final String CREATE_TASK_ERROR;
    private static final String FINISHED_ENCRYPTION_INIT_ERROR;
    private static final String MARK_DISK_SAFE_DELETED_ERROR;
    private static final String NO_ACTIVE_DISK_SAFE_ERROR;
    private static final String NO_DISK_SAFES_FOUND_ERROR;
    private static final String NO_STORAGE_DISK_ERROR;
    private static final String NOT_ADMIN_ERROR;
    private static final String NOT_INITIALIZED_ERROR;
    private static final String NOT_USING_ENCRYPTION_ERROR;
    private static final String NULL_DISK_SAFE_ERROR;
    private static final String SAVE_DISK_SAFE_ERROR;
    private static final String SET_ACTIVE_DISK_SAFE_ERROR;
    /**
     * Twelve strings: entries 0 to 10 are the keys of the map built by getDiskSafeAsMap, and entry
     * 11 prefixes the save-failure message in storeDiskSafe.
     */
    private static final String[] mapKeys;

    static {
        SET_ACTIVE_DISK_SAFE_ERROR = decode("");
        MARK_DISK_SAFE_DELETED_ERROR = decode("");
        NOT_ADMIN_ERROR = decode("");
        NOT_INITIALIZED_ERROR = decode("");
        ENCRYPTION_TYPE_INVALID_ERROR = decode("");
        ENCRYPTION_KEY_SIZE_INVALID_ERROR = decode("");
        COMPRESSION_LEVEL_INVALID_ERROR = decode("");
        CREATE_TASK_ERROR = decode("");
        NO_DISK_SAFES_FOUND_ERROR = decode("");
        SAVE_DISK_SAFE_ERROR = decode("");
        FINISHED_ENCRYPTION_INIT_ERROR = decode("");
        PASSPHRASE_INVALID_ERROR = decode("");
        NO_ACTIVE_DISK_SAFE_ERROR = decode("");
        NOT_USING_ENCRYPTION_ERROR = decode("");
        MAX_FREE_SPACE_INVALID_ERROR = decode("");
        NULL_DISK_SAFE_ERROR = decode("");
        NO_STORAGE_DISK_ERROR = decode("");
        String[] fArr = new String[12];
        fArr[0] = decode("");
        fArr[1] = decode("");
        fArr[2] = decode("");
        fArr[3] = decode("");
        fArr[4] = decode("");
        fArr[5] = decode("");
        fArr[6] = decode("");
        fArr[7] = decode("");
        fArr[8] = decode("");
        fArr[9] = decode("");
        fArr[10] = decode("");
        fArr[11] = decode("");
        mapKeys = fArr;
        // The logger is assigned after every constant, and decode never logs.
        logger = Logger.getLogger(DiskSafeApi.class.getName());
    }

    // XORs each character with a repeating five-value key and interns the result.
    private static String decode(String str) {
        char[] cArr = str.toCharArray();
        for (int i = 0; i < cArr.length; i++) {
            int key;
            // The character's position picks the key, so index 7 gives 7 % 5 = 2 and key 122;
            // because XOR undoes itself, applying decode twice returns the input.
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 106;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(cArr).intern();
    }

    /**
     * Creates an unencrypted safe, passing 0 for the encryption type and key size. All validation
     * runs before the Set is built, so a rejected level or limit saves nothing. The new safe
     * replaces this.diskSafe, and its long ID is returned widened to double.
     */
    public double addDiskSafe(String hostId, int compressionLevel, double maxFreeSpace) throws ServerException {
        loadHost(hostId);
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        validateMaxFreeSpace(maxFreeSpace);
        // Any positive level selects compression type 1, and level 0 selects type 0; for example,
        // level 6 gives type 1.
        int compressionType = compressionLevel > 0 ? 1 : 0;
        this.diskSafe = new Set(this.host, compressionType, compressionLevel, 0, 0);
        this.diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(this.diskSafe);
        return this.diskSafe.getSetID();
    }

    /**
     * Follows the addDiskSafe path but also checks the encryption type, key size and a non-empty
     * passphrase. The passphrase is only validated here and is not handed to the Set constructor.
     * With encryption type 0, any key size passes validateKeySize.
     */
    public double addDiskSafeWithEncryption(String hostId, int compressionLevel, double maxFreeSpace, int encryptionType, int keySize, String passphrase) throws ServerException {
        loadHost(hostId);
        requireAdmin();
        validateCompressionLevel(compressionLevel);
        validateMaxFreeSpace(maxFreeSpace);
        validateEncryptionType(encryptionType);
        validateKeySize(encryptionType, keySize);
        validatePassphrase(passphrase);
        int compressionType = compressionLevel > 0 ? 1 : 0;
        this.diskSafe = new Set(this.host, compressionType, compressionLevel, encryptionType, keySize);
        this.diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(this.diskSafe);
        return this.diskSafe.getSetID();
    }

    /**
     * Marks the safe deleted and saves it, clears the host's active flag if needed, and then
     * schedules a DeleteSafeSetTask through the crontab client. Any failure stops the later steps,
     * so a failed host save schedules no task. The new task ID is returned as double.
     */
    public double deleteDiskSafe(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, diskSafeId);
        requireAdmin();
        this.diskSafe.setDeleted(true);
        try {
            storeDiskSafe(this.diskSafe);
        } catch (OMException e) {
            throw new ServerException(MARK_DISK_SAFE_DELETED_ERROR, e);
        }
        // The flag is cleared and saved only when the deleted safe was the host's active one.
        if (this.diskSafe.isTheActiveSet()) {
            this.host.setHasActiveSet(false);
            try {
                this.host.save();
            } catch (OMException e) {
                throw new ServerException(SET_ACTIVE_DISK_SAFE_ERROR);
            }
        }
        DeleteSafeSetTask deleteSafeSetTask = new DeleteSafeSetTask(this.diskSafe.getSetID());
        long newTask;
        try {
            String passphrase = null;
            // A passphrase is forwarded only when the task is a TaskForSet; otherwise null is
            // passed.
            if (deleteSafeSetTask instanceof TaskForSet) {
                passphrase = ((TaskForSet) deleteSafeSetTask).getPassphrase();
            }
            // The task is created on the safe's own host and under the current user's username.
            newTask = CrontabClientFactory.getCrontabClient()
                    .newTask(this.diskSafe.getHost(), deleteSafeSetTask, null, this.user.getUsername(), passphrase);
        } catch (CronException e) {
            throw new ServerException(CREATE_TASK_ERROR, e);
        }
        return newTask;
    }

    /**
     * Requests the host's safes in the row range 0 to Integer.MAX_VALUE, collects their IDs as
     * Long values and returns them as a plain Object array. A not-found result from the peer
     * client becomes a ServerException without the cause.
     */
    public Object[] getDiskSafeIDs(String hostId) throws ServerException {
        int i = BaseApi.counter;
        loadHost(hostId);
        requireAdmin();
        Records sets;
        try {
            sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE);
        } catch (OMNotFoundException e) {
            throw new ServerException(NO_DISK_SAFES_FOUND_ERROR);
        }
        Iterator it = sets.iterator();
        List arrayList = new ArrayList();
        while (it.hasNext()) {
            arrayList.add(Long.valueOf(((Set) it.next()).getSetID()));
            if (i != 0) {
                break;
            }
        }
        return arrayList.toArray();
    }

    /**
     * Returns whatever Set.toArray produces for the loaded safe.
     */
    public Object[] getDiskSafe(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        return this.diskSafe.toArray();
    }

    /**
     * Builds a Hashtable describing the loaded safe, using mapKeys entries as keys.
     */
    public Hashtable getDiskSafeAsMap(String hostId, double diskSafeId) throws ServerException {
        String uuid;
        int i = BaseApi.counter;
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        if (this.diskSafe != null) {
            if (this.diskSafe.getStorageDisk() != null) {
                // When the safe has no storage disk, the entry falls back to an empty string
                // instead of failing.
                uuid = this.diskSafe.getStorageDisk().getStorageDiskID().toString();
            } else {
                uuid = "";
            }
            Hashtable hashtable = new Hashtable();
            // The host ID, storage disk ID, encryption type string and creation time go in as
            // strings, the time formatted by DateFormats; the other values are the boxed results
            // of the Set getters.
            hashtable.put(mapKeys[3], this.diskSafe.getHost().getHostID().toString());
            hashtable.put(mapKeys[0], this.diskSafe.getSetID());
            hashtable.put(mapKeys[1], uuid);
            hashtable.put(mapKeys[7], this.diskSafe.getCompressionLevel());
            hashtable.put(mapKeys[10], this.diskSafe.getDiskUsage());
            hashtable.put(mapKeys[5], this.diskSafe.getEncryptionKeySize());
            hashtable.put(mapKeys[2], this.diskSafe.getEncryptionType());
            hashtable.put(mapKeys[6], this.diskSafe.getEncryptionTypeString());
            hashtable.put(mapKeys[8], this.diskSafe.getIncrementalCount());
            hashtable.put(mapKeys[9], this.diskSafe.getMaxFreeSpace());
            hashtable.put(mapKeys[4], DateFormats.getDateFormat().format(this.diskSafe.getTimeSetCreated()));
            if (ScreenCounter.count != 0) {
                i++;
                BaseApi.counter = i;
            }
            return hashtable;
        }
        // Reached only when loadDiskSafe leaves diskSafe null.
        throw new ServerException(NULL_DISK_SAFE_ERROR);
    }

    public double getActiveDiskSafeID(String hostId) throws ServerException {
        loadHost(hostId);
        requireAdmin();
        // A value of -1 from getActiveSetID is treated as having no active safe and raises
        // NO_ACTIVE_DISK_SAFE_ERROR.
        if (this.host.getActiveSetID() != -1) {
            return this.host.getActiveSetID();
        }
        throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
    }

    public Object[] getActiveDiskSafe(String hostId) throws ServerException {
        loadHost(hostId);
        requireAdmin();
        if (this.host.getActiveSetID() != -1) {
            // Delegates with the host's own ID string, so getDiskSafe loads host and safe again
            // and repeats the admin check; afterwards this.diskSafe holds the active safe.
            return getDiskSafe(this.host.getHostID().toString(), this.host.getActiveSetID());
        }
        throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
    }

    public Hashtable getActiveDiskSafeAsMap(String hostId) throws ServerException {
        loadHost(hostId);
        requireAdmin();
        if (this.host.getActiveSetID() != -1) {
            // Same delegation as getActiveDiskSafe, but it returns the map form.
            return getDiskSafeAsMap(this.host.getHostID().toString(), this.host.getActiveSetID());
        }
        throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
    }

    public int getCompressionLevel(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        return this.diskSafe.getCompressionLevel();
    }

    /**
     * Returns the level in effect before the change; for example, a safe at level 3 set to 9
     * stores 9 and returns 3.
     */
    public int setCompressionLevel(String hostId, double diskSafeId, int level) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        validateCompressionLevel(level);
        int previousLevel = this.diskSafe.getCompressionLevel();
        this.diskSafe.setCompressionLevel(level);
        storeDiskSafe(this.diskSafe);
        return previousLevel;
    }

    public double getMaxFreeSpace(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        return this.diskSafe.getMaxFreeSpace();
    }

    /**
     * Validation accepts -1.0 or any value at or above Set.getMinMaxFreeSpace(). The previous
     * limit is returned after the new one is saved.
     */
    public double setMaxFreeSpace(String hostId, double diskSafeId, double maxFreeSpace) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        validateMaxFreeSpace(maxFreeSpace);
        double previousMaxFreeSpace = this.diskSafe.getMaxFreeSpace();
        this.diskSafe.setMaxFreeSpace(maxFreeSpace);
        storeDiskSafe(this.diskSafe);
        return previousMaxFreeSpace;
    }

    /**
     * The new passphrase is checked before the safe's state, so an empty one fails even on an
     * unencrypted safe. Only a safe with a non-zero encryption type and finished encryption
     * initialisation reaches the worker server client, whose int result is returned unchanged. The
     * old passphrase is passed on unchecked.
     */
    public int setPassphrase(String hostId, double diskSafeId, String oldPassphrase, String newPassphrase) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        validatePassphrase(newPassphrase);
        if (this.diskSafe.getEncryptionType() == 0) {
            throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
        } else if (this.diskSafe.isEncryptInitDoneFinished()) {
            return getWorkerServerClient().changeEncryptionPassphrase(oldPassphrase, newPassphrase, this.diskSafe);
        } else {
            throw new ServerException(NOT_INITIALIZED_ERROR);
        }
    }

    /**
     * Returns the storage disk ID as a string, or throws when the safe has none.
     */
    public String getStorageDiskID(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, diskSafeId);
        requireAdmin();
        if (this.diskSafe.getStorageDisk() != null) {
            return this.diskSafe.getStorageDisk().getStorageDiskID().toString();
        }
        throw new ServerException(NO_STORAGE_DISK_ERROR);
    }

    /**
     * The creation time is formatted with the shared DateFormats format, as in the map built by
     * getDiskSafeAsMap.
     */
    public String getTimeCreated(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, diskSafeId);
        requireAdmin();
        return DateFormats.getDateFormat().format(this.diskSafe.getTimeSetCreated());
    }

    /**
     * Checks run in a fixed order: an unencrypted safe fails first, an already finished setup
     * fails second, and only then is the passphrase validated.
     */
    public double runEncryptionSetup(String hostId, double diskSafeId, String passphrase) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        if (this.diskSafe.getEncryptionType() == 0) {
            throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
        } else if (this.diskSafe.isEncryptInitDoneFinished()) {
            throw new ServerException(FINISHED_ENCRYPTION_INIT_ERROR);
        } else {
            validatePassphrase(passphrase);
            EncryptionInitTask encryptionInitTask = new EncryptionInitTask(this.diskSafe.getSetID(), passphrase);
            // runFirstTime runs the task against the loaded host, and the task's run ID is
            // returned as double.
            encryptionInitTask.runFirstTime(this.host);
            return encryptionInitTask.getTaskRunID();
        }
    }

    public boolean isEncryptionInitDone(String hostId, double diskSafeId) throws ServerException {
        loadDiskSafe(hostId, (long) diskSafeId);
        requireAdmin();
        return this.diskSafe.isEncryptInitDoneFinished();
    }

    /**
     * Relies on this.user and this.host being set by an earlier load call; every public method
     * calls it right after loading.
     */
    protected void requireAdmin() throws ServerException {
        if (!this.user.canAdminHost(this.host)) {
            throw new ServerException(NOT_ADMIN_ERROR);
        }
    }

    /**
     * Saves the Set and turns an OMException into a ServerException. The message is mapKeys[11]
     * followed by getMessage(e), and the cause is kept.
     */
    protected void storeDiskSafe(Set set) throws ServerException {
        try {
            set.save();
        } catch (OMException e) {
            throw new ServerException(mapKeys[11] + getMessage(e), e);
        }
    }

    /**
     * Level 0 skips NetProtocol.validateLevel; any other level must pass it. An
     * InvalidArgumentException from it is replaced by a ServerException without the cause.
     */
    protected void validateCompressionLevel(int level) throws ServerException {
        if (level != 0) {
            try {
                NetProtocol.validateLevel(level);
            } catch (InvalidArgumentException e) {
                throw new ServerException(COMPRESSION_LEVEL_INVALID_ERROR);
            }
        }
    }

    protected void validateEncryptionType(int encryptionType) throws ServerException {
        // Only encryption types 0 and 1 are accepted.
        if (encryptionType != 0 && encryptionType != 1) {
            throw new ServerException(ENCRYPTION_TYPE_INVALID_ERROR);
        }
    }

    protected void validateKeySize(int encryptionType, int keySize) throws ServerException {
        // Key size is bounded only for type 1, to the range 32 to 448 inclusive; for example, 256
        // passes and 16 fails.
        if (encryptionType == 1 && (keySize < 32 || keySize > 448)) {
            throw new ServerException(ENCRYPTION_KEY_SIZE_INVALID_ERROR);
        }
    }

    protected void validateMaxFreeSpace(double maxFreeSpace) throws ServerException {
        // -1.0 is exempt from the minimum; any other value below Set.getMinMaxFreeSpace() is
        // rejected.
        if (maxFreeSpace < Set.getMinMaxFreeSpace() && maxFreeSpace != -1.0d) {
            throw new ServerException(MAX_FREE_SPACE_INVALID_ERROR);
        }
    }

    protected void validatePassphrase(String passphrase) throws ServerException {
        // Only emptiness is checked, and a null passphrase throws NullPointerException from
        // length() rather than a ServerException.
        if (passphrase.length() == 0) {
            throw new ServerException(PASSPHRASE_INVALID_ERROR);
        }
    }
}
