/*
 * Provides public operations that create, list, read, update and delete MySQL instance records
 * attached to a backup host. Each public operation first checks that the key check reports its
 * module as enabled, then sets the host field, either through loadHost or from the loaded
 * instance, and only then calls checkPermissions, which reads that field. Changes to connection
 * details or directories run a discovery task on the control server before the record is saved
 * through the peer client, so a failed discovery throws before anything is stored. Error texts
 * come from the STRINGS table built in the static initializer.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MySQLInstanceApi extends BaseApi {
    /**
     * Assigned once in the static initializer, after STRINGS and the logger.
     */
    public static String HANDLER_NAME;
    private static Logger logger;
    /**
     * Holds 25 messages, indexed 0 to 24 by the methods below; it is filled once when the class
     * loads.
     */
    private static final String[] STRINGS;

    public String addLocalMySQLInstance(String hostId, String socketPath, String mysqlUser, String mysqlPass, String description) throws ServerException {
        checkKeyEnabled();
        loadHost(hostId);
        checkPermissions();

        description = description.trim();
        validateDescription(description);
        mysqlUser = mysqlUser.trim();
        validateMySQLUser(mysqlUser);
        mysqlPass = mysqlPass.trim();
        validateMySQLPass(mysqlPass);

        // Socket type 1 with port -1 is the combination that setMySQLSocketPath accepts and that
        // setMySQLHost and setMySQLPort reject.
        MYSQLInstance mysqlInstance = new MYSQLInstance(this.host, socketPath, 1, -1, mysqlUser, mysqlPass, description);
        // Discovery runs on the unsaved instance, so a discovery error or cancellation throws
        // before saveMySQLInstance and nothing is stored.
        doMySQLDiscovery(mysqlInstance);
        saveMySQLInstance(mysqlInstance);
        return mysqlInstance.getMysqlInstanceID().toString();
    }

    /**
     * Builds the TCP variant: the host name goes into the constructor slot that the local variant
     * uses for the socket path, and setMySQLHost later writes it with setMysqlSocket.
     */
    public String addRemoteMySQLInstance(String hostId, String mysqlHost, Integer port, String mysqlUser, String mysqlPass, String description) throws ServerException {
        checkKeyEnabled();
        loadHost(hostId);
        checkPermissions();

        description = description.trim();
        validateDescription(description);

        mysqlHost = mysqlHost.trim();
        validateMySQLHost(mysqlHost);
        // Accepts ports from 1 to 65534, for example 3306 passes and 65535 fails.
        validatePortNumber(port);

        mysqlUser = mysqlUser.trim();
        validateMySQLUser(mysqlUser);
        mysqlPass = mysqlPass.trim();
        validateMySQLPass(mysqlPass);

        // Socket type 2 is the value that setMySQLHost and setMySQLPort require before they change
        // anything.
        MYSQLInstance mysqlInstance = new MYSQLInstance(this.host, mysqlHost, 2, port, mysqlUser, mysqlPass, description);
        doMySQLDiscovery(mysqlInstance);
        saveMySQLInstance(mysqlInstance);

        return mysqlInstance.getMysqlInstanceID().toString();
    }

    /**
     * Returns each instance ID of the host as a string inside an Object array; a host with no
     * instances gives an empty array.
     */
    public Object[] getMySQLInstanceIds(String hostId) throws ServerException {
        checkKeyEnabled();
        loadHost(hostId);
        checkPermissions();
        ArrayList ids = new ArrayList();
        try {
            // Passes 0 and Integer.MAX_VALUE as bounds, the widest the int type allows, so the
            // listing is not limited by count.
            List mysqlList = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE);
            for (Object mysqlInstance : mysqlList) {
                ids.add(((MYSQLInstance) mysqlInstance).getMysqlInstanceID().toString());
            }
        } catch (OMException e) {
            throw new ServerException(STRINGS[11] + getMessage(e), e);
        } catch (OMNotFoundException e) {
            // A not-found result gets its own fixed message, while other lookup failures append
            // the exception's message.
            throw new ServerException(STRINGS[10], e);
        }
        return ids.toArray();
    }

    /**
     * Removes the record without running discovery and returns the peer client's result unchanged.
     */
    public int deleteMySQLInstance(String instanceId) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        // The host is taken from the stored instance so that checkPermissions tests the host that
        // owns it and not a host set by an earlier call.
        this.host = mysqlInstance.getHost();

        checkPermissions();
        return PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doDelete(mysqlInstance);
    }

    /**
     * Returns the directory that was stored before the change, so the caller can restore it.
     */
    public String setCustomMySQLDataDirectory(String instanceId, String dataDirectory) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();
        dataDirectory = dataDirectory.trim();
        String previousDataDir = mysqlInstance.getMysqlDataDir();
        mysqlInstance.setMysqlDataDir(dataDirectory);
        // An empty or all-blank argument trims to length 0 and turns the override flag off, for
        // example "  " becomes "" and the flag becomes false.
        mysqlInstance.setUserOverrideMySQLDataDir(dataDirectory.length() > 0);
        // The in-memory instance is already changed here, but if discovery fails the stored record
        // keeps its old directory because the save is skipped.
        doMySQLDiscovery(mysqlInstance);
        saveMySQLInstance(mysqlInstance);
        return previousDataDir;
    }

    /**
     * Follows the same steps as setCustomMySQLDataDirectory for the InnoDB data directory and its
     * own override flag.
     */
    public String setCustomInnoDBDataDirectory(String instanceId, String dataDirectory) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();
        dataDirectory = dataDirectory.trim();
        String previousDataDir = mysqlInstance.getInnoDataDir();
        mysqlInstance.setInnoDataDir(dataDirectory);
        mysqlInstance.setUserOverrideInnoDBDataDir(dataDirectory.length() > 0);
        doMySQLDiscovery(mysqlInstance);
        saveMySQLInstance(mysqlInstance);
        return previousDataDir;
    }

    /**
     * Follows the same steps as setCustomMySQLDataDirectory for the InnoDB log directory and its
     * own override flag.
     */
    public String setCustomInnoDBLogDirectory(String instanceId, String logDirectory) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();
        logDirectory = logDirectory.trim();
        String previousLogDir = mysqlInstance.getInnoLogDir();
        mysqlInstance.setInnoLogDir(logDirectory);
        mysqlInstance.setUserOverrideInnoDBLogDir(logDirectory.length() > 0);
        doMySQLDiscovery(mysqlInstance);
        saveMySQLInstance(mysqlInstance);
        return previousLogDir;
    }

    /**
     * Changes only the label, so no discovery runs before the save.
     */
    public String setDescription(String instanceId, String description) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();
        description = description.trim();
        validateDescription(description);

        String previousDescription = mysqlInstance.getDescription();
        mysqlInstance.setDescription(description);
        saveMySQLInstance(mysqlInstance);
        return previousDescription;
    }

    public String setMySQLHost(String instanceId, String mysqlHost) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();

        // Only instances created with socket type 2 by addRemoteMySQLInstance accept a host
        // change.
        if (mysqlInstance.getSocketType() != 2) {
            throw new ServerException(STRINGS[6]);
        }

        mysqlHost = mysqlHost.trim();
        validateMySQLHost(mysqlHost);

        // The host name is kept in the socket field, so the previous host is read from there.
        String previousHost = mysqlInstance.getMysqlSocket();
        mysqlInstance.setMysqlSocket(mysqlHost);
        saveMySQLInstance(mysqlInstance);
        return previousHost;
    }

    /**
     * Returns an empty string rather than the previous password, unlike the other setters.
     */
    public String setMySQLPass(String instanceId, String mysqlPass) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();
        mysqlPass = mysqlPass.trim();
        validateMySQLPass(mysqlPass);
        mysqlInstance.setMysqlPass(mysqlPass);
        saveMySQLInstance(mysqlInstance);
        return "";
    }

    public int setMySQLPort(String instanceId, Integer port) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();

        // Only socket type 2 instances carry a port; local instances are stored with -1.
        if (mysqlInstance.getSocketType() != 2) {
            throw new ServerException(STRINGS[19]);
        }

        validatePortNumber(port);
        int previousPort = mysqlInstance.getMysqlPort();
        mysqlInstance.setMysqlPort(port.intValue());
        saveMySQLInstance(mysqlInstance);
        return previousPort;
    }

    public String setMySQLSocketPath(String instanceId, String socketPath) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();

        checkPermissions();

        // Only instances created with socket type 1 by addLocalMySQLInstance accept a socket path.
        if (mysqlInstance.getSocketType() != 1) {
            throw new ServerException(STRINGS[4]);
        }

        socketPath = socketPath.trim();
        validateSocketFilePath(socketPath);

        String previousSocket = mysqlInstance.getMysqlSocket();
        mysqlInstance.setMysqlSocket(socketPath);
        saveMySQLInstance(mysqlInstance);
        return previousSocket;
    }

    public String setMySQLUser(String instanceId, String mysqlUser) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mysqlInstance = loadMySQLInstance(instanceId);
        this.host = mysqlInstance.getHost();
        checkPermissions();

        validateMySQLUser(mysqlUser);

        String previousUser = mysqlInstance.getMysqlUser();
        mysqlInstance.setMysqlUser(mysqlUser);
        saveMySQLInstance(mysqlInstance);
        return previousUser;
    }

    /**
     * Returns the instance in the array form that MYSQLInstance.toArray produces.
     */
    public Object[] getMySQLInstance(String instanceId) throws ServerException {
        checkKeyEnabled();
        MYSQLInstance mySQLInstance = loadMySQLInstance(instanceId);
        this.host = mySQLInstance.getHost();
        checkPermissions();
        return mySQLInstance.toArray();
    }

    /**
     * Asks the key check client whether a fixed module ID is enabled; a disabled module and a key
     * check failure throw with different messages.
     */
    protected void checkKeyEnabled() throws ServerException {
        try {
            boolean enabled = KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L);
            if (!enabled)
                throw new ServerException(STRINGS[18]);
        } catch (KeyException e) {
            throw new ServerException(STRINGS[17]);
        }
    }

    /**
     * Requires the host field to be set first; the host's MySQL backup module flag is checked
     * before the user's right to browse that host.
     */
    protected void checkPermissions() throws ServerException {
        if (!this.host.isMySQLBackupModuleEnabled())
            throw new ServerException(STRINGS[21]);
        if (!this.user.canBrowseHost(this.host))
            throw new ServerException("" + this.user.getUsername() + STRINGS[22]);
    }

    /**
     * Runs discovery for the instance through the control server as the current user and host, and
     * throws unless the returned task run finished without error or cancellation.
     */
    protected void doMySQLDiscovery(MYSQLInstance mysqlInstance)
            throws ServerException {
        TaskRun taskRun;
        try {
            taskRun = ControlServerClientFactory.getControlServerClient().MYSQLDiscovery(this.user, this.host, mysqlInstance);
        } catch (ServerException e) {
            // Logs the failure with the host ID, then rethrows with the control server's message
            // appended.
            logger.error(STRINGS[2] + this.host.getHostID() + STRINGS[3], e);
            throw new ServerException(STRINGS[0] + e.getMessage());
        }

        // Error and cancellation end with the same message.
        if (taskRun.isError())
            throw new ServerException(STRINGS[1]);
        if (taskRun.isCancelled())
            throw new ServerException(STRINGS[1]);
    }

    /**
     * Parses the ID as a UUID and fetches the record by primary key through the peer client.
     */
    protected MYSQLInstance loadMySQLInstance(String instanceId)
            throws ServerException {
        UUID uuid = new UUID(instanceId);
        MYSQLInstance mysqlInstance = null;
        try {
            mysqlInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(uuid);
        } catch (OMException e) {
            throw new ServerException(STRINGS[14], e);
        } catch (OMNotFoundException e) {
            // The not-found message includes the requested ID so the caller can see which lookup
            // failed.
            throw new ServerException(STRINGS[15] + instanceId + STRINGS[16]);
        }
        return mysqlInstance;
    }

    /**
     * Persists the instance through the peer client and wraps any object-model failure in a
     * ServerException.
     */
    protected void saveMySQLInstance(MYSQLInstance mysqlInstance)
            throws ServerException {
        try {
            PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(mysqlInstance);
        } catch (OMException e) {
            throw new ServerException(STRINGS[7], e);
        }
    }

    /**
     * Expects an already trimmed value and accepts a description of 1 to 255 characters.
     */
    protected void validateDescription(String description) throws ServerException {
        if (description.isEmpty()) {
            throw new ServerException(STRINGS[8]);
        }
        if (description.length() > 255)
            throw new ServerException(STRINGS[9]);
    }

    /**
     * Accepts 1 to 255 characters.
     */
    protected void validateMySQLUser(String mysqlUser)
            throws ServerException {
        if (mysqlUser.isEmpty()) {
            throw new ServerException(STRINGS[12]);
        }
        if (mysqlUser.length() > 255)
            throw new ServerException(STRINGS[13]);
    }

    /**
     * An empty password is accepted; only the upper limit of 255 characters is enforced.
     */
    protected void validateMySQLPass(String mysqlPass)
            throws ServerException {
        if (mysqlPass.length() > 255)
            throw new ServerException(STRINGS[20]);
    }

    protected void validatePortNumber(Integer port)
            throws ServerException {
        // With a value of 0 the second test fails, and with 65535 the first test fails, so the
        // accepted range is 1 to 65534.
        if ((port.intValue() >= 65535) || (port.intValue() < 1))
            throw new ServerException(STRINGS[24]);
    }

    /**
     * Expects an already trimmed value and only rejects an empty host name; the format is not
     * checked.
     */
    protected void validateMySQLHost(String mysqlHost)
            throws ServerException {
        if (mysqlHost.isEmpty()) {
            throw new ServerException(STRINGS[23]);
        }
    }

    /**
     * Expects an already trimmed value and only rejects an empty path; the path is not checked
     * against the file system.
     */
    protected void validateSocketFilePath(String socketPath)
            throws ServerException {
        if (socketPath.isEmpty()) {
            throw new ServerException(STRINGS[5]);
        }
    }

    // Messages are stored XOR-masked and unmasked when the class loads.
    private static char[] toChars(String value) {
        // Returns the characters as given unless there is exactly one, in which case that
        // character is XORed with 0x15 before decode applies its own key; the loop exits on its
        // first pass for any length.
        char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // a single character carries an extra mask
        chars[0] ^= 0x15;
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index mod 5, so the key
     * sequence repeats every five characters, for example index 7 gives 7 % 5 = 2 and key 54.
     */
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }

    static {
        // STRINGS must be complete before any method runs because every error path indexes it; the
        // array size of 25 matches the highest index used, 24.
        String[] strings = new String[25];
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        STRINGS = strings;

        logger = Logger.getLogger(MySQLInstanceApi.class.getName());
        HANDLER_NAME = decode(toChars(""));
    }
}
