/*
 * Carries out control-server operations for users, hosts and cluster nodes. Synchronous operations
 * check the user's rights on the host, save a queued TaskRun, bind it to a new task and run it in
 * the calling thread. Asynchronous variants give the task to the crontab client and return the
 * value it reports. The rest authenticates control-panel users over an agent socket, sends allow
 * lists in cluster mode, exposes the key pair's public key, reads system properties with defaults,
 * edits property files and checks that worker nodes share a directory. All messages and property
 * names come from a static table built when the class loads.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicensePropertyConfig;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.task.AsyncGetPartitionsListTask;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.GetPartitionsListTask;
import com.dalralin.backup.server.task.MYSQLDiscovoeryTask;
import com.dalralin.backup.server.task.SendServerAllowListTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Instances hold no fields of their own; the message table and logger are static and shared by
 * every instance.
 */
public class ControlServerClientImpl implements ControlServerClient {
    /**
     * Assigned at the end of the static initializer, after the message table is ready.
     */
    private static Logger logger;
    /**
     * Indexed by fixed positions throughout; index 22 is the last TaskRun constructor argument in
     * every task method, and index 26 is thrown whenever a permission check fails.
     */
    private static final String[] encodedStrings;

    /**
     * Any permission on the host is enough. The host must have finished initialisation. The
     * TaskRun is saved and bound before the task runs, and the same object is returned once run()
     * returns in this thread.
     */
    public TaskRun echoTest(User user, Host host) throws ServerException {
        UUID taskId = null;
        Task task = null;
        if (user.hasAnyPermissionsOnHost(host) == false) {
            throw new ServerException(encodedStrings[26]);

        }
        if (!host.isHostInitDone()) {
            throw new ServerException(encodedStrings[39]);
        }
        task = new EchoTestTask();
        // Each run record starts in STATE_QUEUED and carries the task's own description.
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, encodedStrings[22]);
        taskRun.setRunBy(user.getUsername());
        try {
            // Saving first means the run record is in storage before the task starts; if saving
            // fails, the task is never run.
            taskRun.save();
        } catch (OMException oe) {
            throw new WebException(encodedStrings[27], oe);
        }
        task.setTaskRun(taskRun);
        task.run();
        return taskRun;
    }

    /**
     * Follows the same steps as echoTest but runs a partition-list task; an uninitialised host
     * raises message 28 and a failed save raises message 29.
     */
    public TaskRun GetPartitionsList(User user, Host host) throws ServerException {
        if (user.hasAnyPermissionsOnHost(host) == false)
            throw new ServerException(encodedStrings[26]);
        if (!host.isHostInitDone())
            throw new ServerException(encodedStrings[28]);

        Task task = new GetPartitionsListTask();
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, encodedStrings[22]);
        taskRun.setRunBy(user.getUsername());
        try {
            taskRun.save();
        } catch (OMException oe) {
            throw new WebException(encodedStrings[29], oe);
        }
        task.setTaskRun(taskRun);
        task.run();
        return taskRun;
    }

    /**
     * Same steps as GetPartitionsList, using the device-list task and the same messages 28 and 29.
     */
    public TaskRun GetDeviceList(User user, Host host) throws ServerException {
        if (user.hasAnyPermissionsOnHost(host) == false)
            throw new ServerException(encodedStrings[26]);
        if (!host.isHostInitDone())
            throw new ServerException(encodedStrings[28]);

        Task task = new GetDeviceListTask();
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, encodedStrings[22]);
        taskRun.setRunBy(user.getUsername());
        try {
            taskRun.save();
        } catch (OMException oe) {
            throw new WebException(encodedStrings[29], oe);
        }
        task.setTaskRun(taskRun);
        task.run();
        return taskRun;
    }

    /**
     * Delegates with a null alternate hostname.
     */
    public long spawnAsyncGetDeviceList(User user, Host host) throws ServerException {
        return spawnAsyncGetDeviceList(user, host, null);
    }

    /**
     * Unlike GetDeviceList, it does not check host initialisation and does not run the task here.
     * The task goes to the crontab client's newTask with the user's name, and that call's result
     * is returned.
     */
    public long spawnAsyncGetDeviceList(User user, Host host, String alt_host) throws ServerException {
        if (user.hasAnyPermissionsOnHost(host) == false)
            throw new ServerException(encodedStrings[26]);

        GetDeviceListTask task = new GetDeviceListTask();
        task.setAltHostname(alt_host);

        return CrontabClientFactory.getCrontabClient().newTask(host, task, null, user.getUsername(), null);
    }

    /**
     * Delegates with a null alternate hostname.
     */
    public long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException {
        return spawnAsyncGetPartitionsList(user, host, null);
    }

    /**
     * Uses AsyncGetPartitionsListTask rather than the synchronous GetPartitionsListTask, and is
     * scheduled through the crontab client in the same way as spawnAsyncGetDeviceList.
     */
    public long spawnAsyncGetPartitionsList(User user, Host host, String alt_host) throws ServerException {
        if (user.hasAnyPermissionsOnHost(host) == false)
            throw new ServerException(encodedStrings[26]);

        AsyncGetPartitionsListTask task = new AsyncGetPartitionsListTask();
        task.setAltHostname(alt_host);

        return CrontabClientFactory.getCrontabClient().newTask(host, task, null, user.getUsername(), null);
    }

    /**
     * Needs the ADMIN permission on the host rather than any permission. Otherwise it follows the
     * echoTest steps for the given MySQL instance, with message 25 for an uninitialised host.
     */
    public TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance) throws ServerException {
        int counter = ControlServerClientFactory.counter;
        UUID taskId = null;
        Task task = null;
        if (user.hasPermissionsOnHost(host, UserHostPermissions.ADMIN) == false) {
            throw new ServerException(encodedStrings[26]);

        }
        if (!host.isHostInitDone()) {
            throw new ServerException(encodedStrings[25]);
        }
        task = new MYSQLDiscovoeryTask(instance);
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, encodedStrings[22]);
        taskRun.setRunBy(user.getUsername());
        try {
            taskRun.save();
        } catch (OMException oe) {
            throw new WebException(encodedStrings[27], oe);
        }
        task.setTaskRun(taskRun);
        task.run();
        if (ScreenCounter.count != 0) {
            counter++;
            ControlServerClientFactory.counter = counter;
        }
        return taskRun;
    }

    /**
     * Authenticates a control-panel user against the agent on the user's host with one request and
     * one reply. The reply sets the auth flag, uid, gid and directory list on the same CPUser,
     * which is returned. If any step throws, the method exits before the cpuser is changed, so its
     * previous values stay.
     */
    public CPUser authorizeCPUser(CPUser cpuser, String password) throws ServerException {
        int counter = ControlServerClientFactory.counter;
        String login = cpuser.getUsername();

        Host server = cpuser.getHost();

        long sessionId = -1L;
        long uid = -1L, gid = -1L;
        boolean isOK = false;
        AgentSocket con = null;
        CPUserDir[] dirs = null;

        try {
            // The socket is opened before the try's protocol steps; if the constructor throws, con
            // stays null and the finally block skips disconnect.
            con = new AgentSocket(server);
            con.setWatchdogTimeout(10000);
            // The watchdog and minimum agent version are set before any bytes are written.
            con.requireVersion(65540L);
            AgentProtocol agentProtocol = new AgentProtocol(con);
            agentProtocol.reset();
            // A fixed leading value is written first, then each field as a length followed by its
            // bytes.
            agentProtocol.writeInt(3790074094L);

            // getBytes() with no argument uses the platform default charset, and the length sent
            // is a byte count: in UTF-8, "é" gives length 2.
            agentProtocol.writeInt(login.getBytes().length);
            agentProtocol.writeBytes(login.getBytes());

            agentProtocol.writeInt(password.getBytes().length);
            agentProtocol.writeBytes(password.getBytes());

            // The reads below must follow the agent's reply layout exactly: session id, flag, uid,
            // gid, directory count, then four strings per directory.
            agentProtocol.send();
            agentProtocol.receive();

            sessionId = agentProtocol.readInt();
            isOK = agentProtocol.readBoolean();
            uid = agentProtocol.readInt();
            gid = agentProtocol.readInt();
            long dirCount = agentProtocol.readInt();
            List<CPUserDir> dirList = new ArrayList<CPUserDir>();
            for (long i = 0; i < dirCount; i++) {
                // Java evaluates arguments left to right, so the four strings fill the CPUserDir
                // constructor parameters in the order they arrive.
                dirList.add(new CPUserDir(agentProtocol.readString(), agentProtocol.readString(),
                        agentProtocol.readString(), agentProtocol.readString()));
                if (counter != 0) {
                    ScreenCounter.count++;
                    break;
                }
            }
            // A directory count of zero gives an empty array, not null.
            dirs = dirList.toArray(new CPUserDir[dirList.size()]);
            // Success and failure are both logged at info level; session id, uid and gid are
            // logged only when debug logging is enabled.
            if (isOK) {
                logger.info(encodedStrings[16] + login + encodedStrings[20] + server + encodedStrings[15]);
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[18] + sessionId);
                    logger.debug(encodedStrings[19] + uid);
                    logger.debug(encodedStrings[17] + gid);
                    if (counter != 0) {
                        logger.info(encodedStrings[16] + login + encodedStrings[20] + server + encodedStrings[14]);
                    }
                }
            } else {
                logger.info(encodedStrings[16] + login + encodedStrings[20] + server + encodedStrings[14]);
            }
        } catch (CryptoException e) {
            throw new ServerException(e);
        } finally {
            // Runs on success and on any exception, so the agent connection is always released
            // once it is opened.
            if (con != null) {
                con.disconnect();
            }
        }
        // These values are set only after the whole exchange has succeeded and the socket is
        // closed.
        cpuser.setAuthOK(isOK);
        cpuser.setUid(uid);
        cpuser.setGid(gid);
        cpuser.setUserDirs(dirs);
        return cpuser;
    }

    /**
     * Outside cluster mode it returns 0 without doing anything. Otherwise it runs the allow-list
     * task synchronously with no runBy user and throws message 24 if the run is not finished after
     * run() returns. A failed save is wrapped in ServerException, not WebException. It returns 0
     * on every path that does not throw.
     */
    public int sendServerAllowListToAgent(Host host) throws ServerException {
        if (!BUServer.isCluster()) {
            return 0;
        }
        Task task = null;
        task = new SendServerAllowListTask();
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, encodedStrings[22]);
        try {
            taskRun.save();
        } catch (OMException e) {
            throw new ServerException(encodedStrings[23], e);
        }
        task.setTaskRun(taskRun);
        task.run();
        if (!taskRun.isFinished()) {
            throw new ServerException(encodedStrings[24]);
        }
        return 0;
    }

    /**
     * Same as the single-argument version, but the task is built for the given worker server id.
     */
    public int sendServerAllowListToAgent(Host host, UUID workerServerId) throws ServerException {
        if (!BUServer.isCluster()) {
            return 0;
        }
        Task task = null;
        task = new SendServerAllowListTask(workerServerId);
        TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), BaseTaskRun.STATE_QUEUED, encodedStrings[22]);
        try {
            taskRun.save();
        } catch (OMException e) {
            throw new ServerException(encodedStrings[23], e);
        }
        task.setTaskRun(taskRun);
        task.run();
        if (!taskRun.isFinished()) {
            throw new ServerException(encodedStrings[24]);
        }
        return 0;
    }

    /**
     * Returns the public half of the CryptoKeys key pair.
     */
    public PublicKey getControlServerPublicKey() throws ServerException {
        try {
            KeyPair kp = CryptoKeys.getKeyPair();
            return kp.getPublic();
        } catch (CryptoException e) {
            String errormsg = e.getMessage();
            // A null message becomes an empty string so the error text does not end in the word
            // "null".
            if (errormsg == null) {
                errormsg = "";
            }
            throw new ServerException(encodedStrings[21] + errormsg, e);
        }
    }

    /**
     * Delegates to the license property config.
     */
    public String getControlServerServerAllowIP() throws ServerException {
        return LicensePropertyConfig.getSystemProperty();
    }

    /**
     * A ServerException from getControlServerPublicKey passes through unchanged; only a
     * CryptoException from the string conversion is caught and wrapped here.
     */
    public String getControlServerPublicKeyAsString() throws ServerException {
        try {
            return CryptoKeys.publicKeyToString(getControlServerPublicKey());
        } catch (CryptoException e) {
            String errormsg = e.getMessage();
            if (errormsg == null) {
                errormsg = "";
            }
            throw new ServerException(encodedStrings[21] + errormsg, e);
        }
    }

    /**
     * Checks that a directory is natively reachable and shared. In enterprise mode only a local
     * WorkerServerClientImpl is asked. Otherwise every worker node is checked, one node writes a
     * salted test file, the other accessible nodes check it, and the writer deletes it. All
     * problems are gathered into one exception.
     */
    public int testNativeDiskAccess(String directory) throws ServerException {
        int counter = ControlServerClientFactory.counter;
        if (BUServer.isEnterprise()) {
            WorkerServerClientImpl workerServerClientInterface = new WorkerServerClientImpl();
            if (workerServerClientInterface.isNativeDiskAccessible(directory)) {
                return 0;
            }
            throw new ServerException(encodedStrings[10]);
        }
        // A random base-36 salt makes each run's file contents unique, so a check can only pass by
        // reading the file this run wrote.
        String salt = Long.toString(Math.abs((new Random()).nextLong()), 36);
        String filePath = directory + encodedStrings[12];
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[9] + salt);
        }
        StringBuffer errorBuffer = new StringBuffer();
        PeerClientFactory peerClientFactory = PeerClientFactory.getPeerClientFactory();
        // Fetches every worker node in one call: offset 0, limit Integer.MAX_VALUE.
        Records nodeRecords = peerClientFactory.getClusterNodePeerClient().doGetAllByServerType(
                ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
        ClusterNode node = null;
        // First pass: each node that reports no access adds its hostname and a message, with a
        // separator between entries. A ServerException from a node adds nothing in this pass.
        for (Iterator<ClusterNode> it = nodeRecords.iterator(); it.hasNext();) {
            node = it.next();
            try {
                WorkerServerClient client = node.getWorkerServerClient();
                if (!client.isNativeDiskAccessible(directory)) {
                    if (errorBuffer.length() > 0) {
                        errorBuffer.append(encodedStrings[8]);
                    }
                    errorBuffer.append(node.getHostName() + "" + encodedStrings[11]);
                }
            } catch (ServerException se) {
            }
            if (counter != 0) {
                break;
            }
        }
        // The first node with native disk access writes the test file, the others check it
        node = null;
        // node is set only after writeTestFile returns, so if the first accessible node fails to
        // write, the next accessible node becomes the writer. Any exception, from writing or
        // checking, is appended with that node's hostname.
        for (Iterator<ClusterNode> it = nodeRecords.iterator(); it.hasNext();) {
            ClusterNode current = it.next();
            try {
                WorkerServerClient client = current.getWorkerServerClient();
                if (client.isNativeDiskAccessible(directory)) {
                    if (node == null) {
                        client.writeTestFile(filePath, salt);
                        node = current;
                        if (counter != 0) {
                            client.checkTestFile(filePath, salt);
                        }
                    } else {
                        client.checkTestFile(filePath, salt);
                    }
                }
            } catch (Exception e) {
                errorBuffer.append(current.getHostName() + "" + e.getMessage() + "\n");
            }
            if (counter != 0) {
                break;
            }
        }

        try {
            // Only the node that wrote the file deletes it; if no node wrote, nothing is deleted.
            if (node != null) {
                WorkerServerClient client = node.getWorkerServerClient();
                client.deleteTestFile(filePath);
            }
        } catch (Exception e) {
            errorBuffer.append(node.getHostName() + "" + e.getMessage() + "\n");
        }
        // Errors from both passes and the delete are reported together. For example, with workers
        // A, B and C, where B lacks access and C's check fails, the message names B and then C.
        if (errorBuffer.length() > 0) {
            throw new ServerException(errorBuffer.toString());
        }

        return 0;
    }

    /**
     * Delegates to the ClusterMonitor singleton.
     */
    public ClusterNodeStatus getClusterNodeStatus(ClusterNode clusterNode) throws ServerException {
        ClusterMonitor monitor = ClusterMonitor.getInstance();
        return monitor.getNodeStatus(clusterNode);
    }

    public int getSystemDefaultRemotePort() throws ServerException {
        // Integer.getInteger returns the default 1167 when the property is absent or not a valid
        // integer.
        return Integer.getInteger(encodedStrings[35], 1167).intValue();
    }

    public int getSystemDefaultTimeout() throws ServerException {
        // Same lookup as the remote port, with a default of 120.
        return Integer.getInteger(encodedStrings[13], 120).intValue();
    }

    /**
     * Builds the web server URL from system properties, or returns null when neither HTTP nor
     * HTTPS is enabled. HTTPS is chosen when both are enabled.
     */
    public String getWebServerURL() throws ServerException {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; absent
        // or other values count as disabled.
        boolean enable_http = Boolean.getBoolean(encodedStrings[5]);
        boolean enable_https = Boolean.getBoolean(encodedStrings[4]);
        if (!enable_http && !enable_https) {
            return null;
        }
        String hostname = System.getProperty(encodedStrings[7]);
        String proto = null;
        String url = null;
        int port = 80;
        int defaultPort = 80;
        if (enable_https) {
            proto = encodedStrings[0];
            port = Integer.getInteger(encodedStrings[2], 443).intValue();
            defaultPort = 443;
            if (ControlServerClientFactory.counter != 0) {
                proto = encodedStrings[1];
                port = Integer.getInteger(encodedStrings[3], 80).intValue();
                defaultPort = 80;
            }
        } else {
            proto = encodedStrings[1];
            port = Integer.getInteger(encodedStrings[3], 80).intValue();
        }
        url = proto + encodedStrings[6] + hostname;
        // The port is added only when it differs from the scheme's default: HTTPS on 8443 gets a
        // port, HTTPS on 443 does not.
        if (port != defaultPort) {
            url = url + "" + port;
        }

        return url;
    }

    /**
     * Updates one option in a named property config, and updateConfigOption records rejected
     * options in the returned table. If the config cannot be found, the option is put into the
     * table with message 33.
     */
    public Hashtable updateControlServerServerAllowIP(String clientServerAllowIP) throws ServerException {
        Hashtable invalidOptions = new Hashtable();
        PropertyConfig systemProperties = PropertyConfigurator.getPropertyConfig(encodedStrings[38]);
        if (systemProperties != null) {
            systemProperties.updateConfigOption(encodedStrings[32], clientServerAllowIP, invalidOptions);
            if (ControlServerClientFactory.counter == 0) {
                return invalidOptions;
            }
        }
        invalidOptions.put(encodedStrings[32], encodedStrings[33]);

        return invalidOptions;
    }

    /**
     * Same pattern as updateControlServerServerAllowIP, for the web server host name option in
     * another named config.
     */
    public Hashtable updateWebServerHostName(String webServerHostName) throws ServerException {
        Hashtable invalidOptions = new Hashtable();
        PropertyConfig licenseFile = PropertyConfigurator.getPropertyConfig(encodedStrings[34]);
        if (licenseFile != null) {
            licenseFile.updateConfigOption(encodedStrings[7], webServerHostName, invalidOptions);
            if (ControlServerClientFactory.counter == 0) {
                return invalidOptions;
            }
        }
        invalidOptions.put(encodedStrings[7], encodedStrings[33]);

        return invalidOptions;
    }

    /**
     * Same pattern, for the cluster allow-IP option.
     */
    public Hashtable updateControlServerClusterServerAllowIP(String clusterNodeServerAllowIP) throws ServerException {
        Hashtable invalidOptions = new Hashtable();
        PropertyConfig systemProperties = PropertyConfigurator.getPropertyConfig(encodedStrings[36]);
        if (systemProperties != null) {
            systemProperties.updateConfigOption(encodedStrings[31], clusterNodeServerAllowIP, invalidOptions);
            if (ControlServerClientFactory.counter == 0) {
                return invalidOptions;
            }
        }
        invalidOptions.put(encodedStrings[31], encodedStrings[33]);

        return invalidOptions;
    }

    /**
     * Returns true as soon as a required property is missing or only whitespace, checked in order:
     * allow IP, web server host name, and, in cluster mode only, the cluster allow IP. Returns
     * false when all are set.
     */
    public boolean requiredPropertiesMustBeSet() throws ServerException {
        String CONTROL_SERVER_ALLOW_IP = System.getProperty(encodedStrings[32], null);
        if (CONTROL_SERVER_ALLOW_IP == null || CONTROL_SERVER_ALLOW_IP.trim().length() == 0) {
            return true;
        }
        String WEB_SERVER_HOST_NAME = System.getProperty(encodedStrings[7], null);
        if (WEB_SERVER_HOST_NAME == null || WEB_SERVER_HOST_NAME.trim().length() == 0) {
            return true;
        }
        if (BUServer.isCluster()) {
            String WEB_SERVER_CLUSTER_APPLIANCE_ALLOW_IP = System.getProperty(encodedStrings[31], null);
            if (WEB_SERVER_CLUSTER_APPLIANCE_ALLOW_IP == null
                    || WEB_SERVER_CLUSTER_APPLIANCE_ALLOW_IP.trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to PropertyConfigurator.
     */
    public ConfigOption getConfigOption(String key, String subkey) throws ServerException, OMNotFoundException {
        return PropertyConfigurator.getConfigOption(key, subkey);
    }

    public double getMinMaxFreeSpace() throws ServerException {
        // The property is read as a whole number and divided by 100: a value of 25 gives 0.25, and
        // an absent value gives 0.
        return Long.getLong(encodedStrings[30], 0L).longValue() / 100.0D;
    }

    public double getDefaultMaxFreeSpace() {
        // Same conversion with a default of 5, giving 0.05; unlike the method above, it declares
        // no exception.
        return Long.getLong(encodedStrings[37], 5L).longValue() / 100.0D;
    }

    static {
        // The strings are stored XOR-masked and unmasked once when the class is loaded
        String[] arrayOfString = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "" };
        // Each entry is processed in place, and an empty entry stays empty.
        for (int encodedIndex = 0; encodedIndex < arrayOfString.length; encodedIndex++) {
            char[] chars = arrayOfString[encodedIndex].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                char maskChar;
                // The mask repeats every five characters; for example, the character at position 7
                // uses case 2, because 7 % 5 = 2. Case 3 and the default use the same mask.
                switch (position % 5) {
                    case 0:
                        maskChar = '(';
                        break;
                    case 1:
                        maskChar = '\b';
                        break;
                    case 2:
                        maskChar = ' ';
                        break;
                    case 3:
                        maskChar = '\020';
                        break;
                    default:
                        maskChar = '\020';
                        break;
                }
                chars[position] = (char) (chars[position] ^ maskChar);
            }
            // Interning lets equal entries share one String instance.
            arrayOfString[encodedIndex] = (new String(chars)).intern();
        }
        // The field is assigned only after every entry is processed, so methods never see a partly
        // built table.
        encodedStrings = arrayOfString;
        logger = Logger.getLogger(ControlServerClientImpl.class.getName());
    }
}
