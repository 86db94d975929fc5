/*
 * Abstract base for web screens that carry a selection of backup objects through a request. It
 * holds ids, names and resolved objects for incrementals, hosts, disks, storage, users, tasks,
 * cluster nodes and MySQL instances, exposed through plain getters and setters for
 * BackupObjectAccess. The permission and action methods hand requestContext and the screen itself
 * to ActionPermissions or ObjectLoader. recycle returns every field declared here to its unset
 * value. connectWorkerServer picks a worker-server client and checks it with an echo test before
 * returning it: a new local client when this server is neither a manager nor a cluster server,
 * otherwise the client of a cluster node resolved from the screen's objects.
 */
package com.dalralin.backup.server.web.screens.base;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.WebTaskBinding.ActionPermissions;
import com.dalralin.backup.server.web.WebTaskBinding.ObjectLoader;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.BackupObjectAccess;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public abstract class BackupObjectScreen extends ScreenCounter implements PageData, BackupObjectAccess {
 /**
  * Both numeric ids use -1 to mean not set, and recycle puts them back to -1. The matching object
  * fields are kept apart from the ids and start null.
  */
 protected long incrementalId = -1;
 protected long mysqlIncrementalId = -1;

 protected Incremental incremental = null;

 protected MYSQLIncremental mysqlIncremental = null;

 /**
  * Free-form strings supplied through the setters, with no checks here; recycle clears them to
  * null.
  */
 protected String targetName = null;
 protected String fileName = null;
 protected String path = null;

 protected long diskId = -1;

 protected Set set = null;

 protected Partition partition = null;

 protected Disk disk = null;

 protected BaseDevice device = null;

 protected Host host = null;
 protected String hostAddress = null;

 protected String storageDiskPath = null;

 protected StorageDisk storageDisk = null;

 protected String volumeName = null;

 protected Volume volume = null;

 protected String storagePoolName = null;

 protected StoragePool storagePool = null;

 protected String userName = null;

 protected User user = null;

 protected String taskName = null;

 protected ScheduledTask scheduledTask = null;

 protected String clusterNodeName = null;

 /**
  * When still null, findWorkerServerClient fills this from host, storageDisk or storagePool, in
  * that order. The field then keeps the node, so later calls on the same screen reuse it instead
  * of resolving it again.
  */
 protected ClusterNode clusterNode = null;

 protected String mysqlInstanceName = null;
 protected MYSQLInstance mysqlInstance = null;


 /**
  * Static and shared by every screen instance. recycle raises it only while screenCount is
  * nonzero, and the constructor reads it to decide whether screenCount grows.
  */
 public static  int loadCount = 0;

 /**
  * Built once when the class loads. Index 5 is the echo-test payload and index 2 the attribute key
  * for the resolved node. Index 3 starts each worker-server error message, followed by
  * ServerType.WORKER_SERVER and then index 4, 1 or 0.
  */
 private static final String[] STRINGS = {
  decode(""),
  decode(""),
  decode(""),
  decode(""),
  decode(""),
  decode("")
 };

 // strings are stored XOR-encoded with a five-step repeating key
 private static String decode(String encoded) {
  char[] chars = encoded.toCharArray();
  for (int i = 0; i < chars.length; i++) {
   int key;
   switch (i % 5) {
    case 0:
     key = 13;
     break;
    case 1:
     key = 16;
     break;
    case 2:
     key = 100;
     break;
    case 3:
     key = 121;
     break;
    default:
     key = 26;
     break;
   }
   chars[i] = (char) (chars[i] ^ key);
  }
  // Interning makes equal decoded strings share one instance from the string pool.
  return new String(chars).intern();
 }

 /**
  * screenCount comes from ScreenCounter; a new screen adds one to it only after loadCount has
  * become nonzero.
  */
 public BackupObjectScreen() {
  super();
  if (loadCount != 0) {
   screenCount++;
  }
 }

 @Override
 public void recycle() throws Exception {
  // The superclass state is recycled first. Then every field declared here is reset, ids to -1 and
  // objects and names to null, so the next use of this instance holds nothing from the last one.
  super.recycle();

  incrementalId = -1;
  incremental = null;
  targetName = null;
  fileName = null;
  path = null;
  set = null;
  diskId = -1;
  partition = null;
  disk = null;
  device = null;
  host = null;
  hostAddress = null;
  storageDisk = null;
  storageDiskPath = null;
  volumeName = null;
  volume = null;
  storagePoolName = null;
  storagePool = null;
  userName = null;
  user = null;
  taskName = null;
  scheduledTask = null;
  clusterNodeName = null;
  clusterNode = null;
  mysqlIncrementalId = -1;
  mysqlIncremental = null;
  mysqlInstanceName = null;
  mysqlInstance = null;
  if (screenCount != 0) {
   loadCount++;
  }
 }

 @Override
 protected void processRequest(WebRequestContext webContext)
   throws WebException, InvalidUserException {
  // Only delegates; all request handling at this level comes from ScreenCounter.
  super.processRequest(webContext);
 }

 @Override
 public String getTargetName() {
  return targetName;
 }

 @Override
 public void setTargetName(String value) {
  targetName = value;
 }

 @Override
 public String getFileName() {
  return fileName;
 }

 @Override
 public void setFileName(String value) {
  fileName = value;
 }

 @Override
 public String getPath() {
  return path;
 }

 @Override
 public void setPath(String value) {
  path = value;
 }

 @Override
 public Host getHost() {
  return host;
 }

 @Override
 public void setHost(Host value) {
  host = value;
 }

 @Override
 public String getHostAddress() {
  return hostAddress;
 }

 @Override
 public void setHostAddress(String value) {
  hostAddress = value;
 }

 @Override
 public Incremental getIncremental() {
  return incremental;
 }

 @Override
 public void setIncremental(Incremental value) {
  incremental = value;
 }

 @Override
 public long getIncrementalId() {
  return incrementalId;
 }

 @Override
 public void setIncrementalId(long value) {
  incrementalId = value;
 }

 @Override
 public Partition getPartition() {
  return partition;
 }

 @Override
 public void setPartition(Partition value) {
  partition = value;
 }

 @Override
 public Disk getDisk() {
  return disk;
 }

 @Override
 public void setDisk(Disk value) {
  disk = value;
 }

 @Override
 public BaseDevice getDevice() {
  return device;
 }

 @Override
 public void setDevice(BaseDevice value) {
  device = value;
 }

 @Override
 public Set getSet() {
  return set;
 }

 @Override
 public void setSet(Set value) {
  set = value;
 }

 @Override
 public long getDiskId() {
  return diskId;
 }

 @Override
 public void setDiskId(long value) {
  diskId = value;
 }

 @Override
 public StorageDisk getStorageDisk() {
  return storageDisk;
 }

 @Override
 public String getStorageDiskPath() {
  return storageDiskPath;
 }

 @Override
 public void setStorageDisk(StorageDisk value) {
  storageDisk = value;
 }

 @Override
 public void setStorageDiskPath(String value) {
  storageDiskPath = value;
 }

 @Override
 public Volume getVolume() {
  return volume;
 }

 @Override
 public void setVolume(Volume value) {
  volume = value;
 }

 @Override
 public String getVolumeName() {
  return volumeName;
 }

 @Override
 public void setVolumeName(String value) {
  volumeName = value;
 }

 @Override
 public StoragePool getStoragePool() {
  return storagePool;
 }

 @Override
 public void setStoragePool(StoragePool value) {
  storagePool = value;
 }

 @Override
 public String getStoragePoolName() {
  return storagePoolName;
 }

 @Override
 public void setStoragePoolName(String value) {
  storagePoolName = value;
 }

 @Override
 public User getUser() {
  return user;
 }

 @Override
 public void setUser(User value) {
  user = value;
 }

 @Override
 public String getUserName() {
  return userName;
 }

 @Override
 public void setUserName(String value) {
  userName = value;
 }

 @Override
 public ScheduledTask getScheduledTask() {
  return scheduledTask;
 }

 @Override
 public void setScheduledTask(ScheduledTask value) {
  scheduledTask = value;
 }

 @Override
 public String getTaskName() {
  return taskName;
 }

 @Override
 public void setTaskName(String value) {
  taskName = value;
 }

 @Override
 public ClusterNode getClusterNode() {
  return clusterNode;
 }

 @Override
 public void setClusterNode(ClusterNode value) {
  clusterNode = value;
 }

 @Override
 public String getClusterNodeName() {
  return clusterNodeName;
 }

 @Override
 public void setClusterNodeName(String value) {
  clusterNodeName = value;
 }

 /**
  * Each permission setter passes the shared requestContext and this screen to the
  * ActionPermissions method of the same name. The boolean goes through unchanged as its remember
  * argument.
  */
 protected void setAllowEdit(boolean remember) {
  ActionPermissions.setAllowEdit(requestContext, this, remember);
 }

 protected void setAllowDelete(boolean remember) {
  ActionPermissions.setAllowDelete(requestContext, this, remember);
 }

 protected void setAllowCreate(boolean remember) {
  ActionPermissions.setAllowCreate(requestContext, this, remember);
 }

 protected void setAllowRestore(boolean remember) {
  ActionPermissions.setAllowRestore(requestContext, this, remember);
 }

 protected void setAllowMount(boolean remember) {
  ActionPermissions.setAllowMount(requestContext, this, remember);
 }

 protected void setAllowExport(boolean remember) {
  ActionPermissions.setAllowExport(requestContext, this, remember);
 }

 protected void setAllowCopy(boolean remember) {
  ActionPermissions.setAllowCopy(requestContext, this, remember);
 }

 protected void setAllowVerify(boolean remember) {
  ActionPermissions.setAllowVerify(requestContext, this, remember);
 }

 protected void setAllowSchedule(boolean remember) {
  ActionPermissions.setAllowSchedule(requestContext, this, remember);
 }
 protected void setAllowReport(boolean remember) {
  ActionPermissions.setAllowReport(requestContext, this, remember);
 }
 protected void setAllowCancel(boolean remember) {
  ActionPermissions.setAllowCancel(requestContext, this, remember);
 }
 protected void setAllowRefresh(boolean remember) {
  ActionPermissions.setAllowRefresh(requestContext, this, remember);
 }

 protected void setAllowSync(boolean remember) {
  ActionPermissions.setAllowSync(requestContext, this, remember);

 }

 protected void setAllowPurge(boolean remember) {
  ActionPermissions.setAllowPurge(requestContext, this, remember);
 }


 /**
  * Like the permission setters, each action method hands requestContext and this screen to the
  * ObjectLoader method of the same name. Any WebException or WebDisplayErrorException it throws
  * reaches the caller unchanged.
  */
 protected void prepareView() throws WebException, WebDisplayErrorException {
  ObjectLoader.prepareView(requestContext, this);
 }
 protected void validateInput() throws WebException, WebDisplayErrorException {
  ObjectLoader.validateInput(requestContext, this);
 }
 protected void saveState() throws WebException, WebDisplayErrorException {
  ObjectLoader.saveState(requestContext, this);
 }
 protected void deleteEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.deleteEntry(requestContext, this);
 }
 protected void restoreEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.restoreEntry(requestContext, this);
 }
 protected void copyEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.copyEntry(requestContext, this);
 }
 protected void moveEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.moveEntry(requestContext, this);
 }
 protected void exportEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.exportEntry(requestContext, this);
 }
 protected void importEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.importEntry(requestContext, this);
 }
 protected void refreshEntry() throws WebException, WebDisplayErrorException {
  ObjectLoader.refreshEntry(requestContext, this);
 }
 protected void cancelEntry() throws WebException,WebDisplayErrorException {
  ObjectLoader.cancelEntry(requestContext, this);
 }
 protected void submitEntry() throws WebException,WebDisplayErrorException {
  ObjectLoader.submitEntry(requestContext, this);
 }
 /**
  * findWorkerServerClient calls this when only clusterNodeName is known and no node can be reached
  * through host, storageDisk or storagePool.
  */
 protected void reloadClusterNode() throws WebException,WebDisplayErrorException {
  ObjectLoader.reloadClusterNode(requestContext, this);
 }

 /**
  * The MySQL accessors follow the same plain pattern as the others; recycle resets the id to -1
  * and the other fields to null.
  */
 @Override
 public MYSQLIncremental getMysqlIncremental() {
  return mysqlIncremental;
 }
 @Override
 public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
  this.mysqlIncremental = mysqlIncremental;
 }
 @Override
 public long getMysqlIncrementalId() {
  return mysqlIncrementalId;
 }
 @Override
 public void setMysqlIncrementalId(long mysqlIncrementalId) {
  this.mysqlIncrementalId = mysqlIncrementalId;
 }

 @Override
 public MYSQLInstance getMysqlInstance() {
  return mysqlInstance;
 }

 @Override
 public void setMysqlInstance(MYSQLInstance mysqlInstance) {
  this.mysqlInstance = mysqlInstance;
 }
 @Override
 public String getMysqlInstanceName() {
  return mysqlInstanceName;
 }

 @Override
 public void setMysqlInstanceName(String mysqlInstanceName) {
  this.mysqlInstanceName = mysqlInstanceName;
 }

 /**
  * Same delegation pattern as the action methods, so an access failure surfaces as one of the two
  * declared exceptions.
  */
 protected void ensureAccess() throws WebException, WebDisplayErrorException {
  ObjectLoader.ensureAccess(requestContext, this);

 }
 /**
  * Whatever findWorkerServerClient throws passes straight through, so a missing cluster node fails
  * here before any echo test is tried.
  */
 protected WorkerServerClient connectWorkerServer() throws WebException {
  WorkerServerClient client = findWorkerServerClient();
  try {
   // A round trip with a fixed payload proves the worker server answers before the client is
   // handed to the caller.
   client.echoTest(STRINGS[5]);
  } catch (ServerException e) {
   // The ServerException is kept as the cause, so the underlying failure stays visible behind the
   // generic message.
   throw new WebException(STRINGS[3]+ ServerType.WORKER_SERVER  +STRINGS[4],e);
  }
  return client;
 }
 private WorkerServerClient findWorkerServerClient() throws WebException {

  WorkerServerClient client = null;
  // On a server that is neither manager nor cluster, a fresh local client is used. clusterNode and
  // attributes are left untouched on this path.
  if (! BUServer.isManagerServer() && ! BUServer.isClusterServer()) {
   client = new WorkerServerClientImpl();
  } else {
   // A node already set, by a setter or an earlier call, is used as is and none of the lookups
   // below run.
   if (clusterNode == null) {
    // The checks run in order and the first non-null node wins. For example, with host and
    // storageDisk null and storagePool holding node N, the third test picks N.
    if (host != null && host.getVolume().getStoragePool().getClusterNode() != null) {
     clusterNode = host.getVolume().getStoragePool().getClusterNode();
    } else if (storageDisk != null && storageDisk.getClusterNode() != null) {
     clusterNode = storageDisk.getClusterNode();
    } else if (storagePool != null && storagePool.getClusterNode() != null) {
     clusterNode = storagePool.getClusterNode();
    } else {
     // Sync is switched off for this page before any lookup by name. It therefore stays off even
     // if the reload below fills clusterNode.
     setAllowSync(false);
     if (clusterNodeName != null) {
      try {
       // A WebDisplayErrorException from the reload is ignored; if clusterNode is still null
       // afterwards, the else branch below throws instead.
       reloadClusterNode();
      } catch (WebDisplayErrorException e) {
       // a node that cannot be loaded is reported below
      }
     }
    }
   }
   if (clusterNode != null) {
    // The resolved node is published in the screen attributes whichever way it was found,
    // including a node set before this call.
    attributes.put(STRINGS[2], clusterNode);

    try {
     // Failure to obtain the node's client becomes a WebException whose text ends with the
     // ServerException message from ExceptionMessages.
     client = clusterNode.getWorkerServerClient();
    } catch (ServerException e) {
     String message = com.dalralin.util.ExceptionMessages.getMessage(e);
     throw new WebException(STRINGS[3]+ ServerType.WORKER_SERVER +STRINGS[1]+message,e);
    }
   } else {
    // Reached when no object on the screen leads to a node and no reload by name produced one.
    throw new WebException(STRINGS[3]+ ServerType.WORKER_SERVER +STRINGS[0]);
   }
  }
  return client;
 }

}
