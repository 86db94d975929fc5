/*
 * Restores a saved set onto devices in two stages. First it looks up each requested source device
 * as a Disk and sorts it into plain disks, MD volumes or LVM volumes. Then it runs one worker per
 * disk, group by group in that order. Plain disks use RestorePartWorker and both volume kinds use
 * RestoreVolumeWorker, and each worker gets a running step number and the alternate-host settings
 * held by this task. Any ServerException raised while sorting or restoring ends the run through
 * fatalError, and after executeTask, restoreMD reports whether an MD volume was reached.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.task.worker.RestoreVolumeWorker;
import com.dalralin.backup.server.task.worker.RestorePartWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartRestoreTask extends Task implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(PartRestoreTask.class.getName());
  public static final String NAME;
  public static final String DESCRIPTION;
  public static final int TYPE = TYPE_RESTORE_TASK;
  public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };
  protected long setID;
  protected Vector devices;
  /**
   * The constructor sets this to true. Along with the alternate host ID and name, it is handed
   * unchanged to every restore worker.
   */
  private boolean toSameHost;
  /**
   * When true, getAltHostID returns null instead of a UUID built from the two stored halves.
   */
  private boolean toIPHostName = false;
  private long altHostIDMost;
  private long altHostIDLeast;
  private String altHostName;
  /**
   * These transient flags are false on a freshly deserialized copy and are only meaningful after
   * executeTask has run on this instance.
   */
  private transient boolean ranExecuteTask = false;
  private transient boolean restoredMD;

  public PartRestoreTask(long setID, Vector devices) {
    this.setID = setID;
    this.devices = devices;
    this.toSameHost = true;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  /**
   * A restore leaves nothing to clean up, so the run is returned unchanged.
   */
  protected TaskRun cleanupTask() throws ServerException, InterruptedException {
    return this.run;
  }

  protected TaskRun executeTask() throws ServerException, InterruptedException {
    RestoreDevices dev = null;

    Map mdDisks = new HashMap();
    Map lvmDisks = new HashMap();
    Map partDisks = new HashMap();

    updateProgress(0);

    // The step counter is shared across all three groups: with two plain disks and one MD volume,
    // the workers get steps 1, 2 and 3.
    int step = 1;
    try {
      Iterator i = this.devices.iterator();

      while (i.hasNext()) {
        dev = (RestoreDevices)i.next();

        this.signal.checkInterrupt();
        try {
          Disk disk = 
            PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(dev.getFromDev(), this.run.getHost());

          Map map = null;

          // Unknown device types are warned about and skipped, but a failed or missing lookup
          // aborts the whole restore.
          if (disk.isMD()) map = mdDisks;
          else if (disk.isLVM()) map = lvmDisks;
          else if (disk.isDisk()) map = partDisks; else {
            logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), 
              messages[1] + disk.getDeviceType() + 
              messages[5]));
            continue;
          }
          // Keys are Disk objects, so two entries that resolve to equal Disks are rejected instead
          // of the later one silently replacing the first.
          if (map.containsKey(disk)) {
            throw new ServerException(messages[2] + dev.getFromDev() + 
              messages[0]);
          }
          map.put(disk, dev);
        } catch (OMException e) {
          throw new ServerException(messages[4] + dev.getFromDev() + messages[5], e);
        }
        catch (OMNotFoundException e) {
          throw new ServerException(messages[6] + dev.getFromDev() + messages[3], e);
        }

      }

      // plain disks are restored first, then MD volumes, then LVM volumes
      Iterator diskIterator = partDisks.keySet().iterator();
      while (diskIterator.hasNext()) {
        Disk disk = (Disk)diskIterator.next();
        RestorePartWorker worker = new RestorePartWorker(getSignal(), this.run, this.setID, disk, step++, 
          (RestoreDevices)partDisks.get(disk));
        worker.setAltHost(this.toSameHost, getAltHostID(), this.altHostName);
        worker.doWork();
      }

      diskIterator = mdDisks.keySet().iterator();
      while (diskIterator.hasNext()) {
        Disk disk = (Disk)diskIterator.next();
        // Set before doWork, so it is true even when that MD restore then fails.
        this.restoredMD = true;
        RestoreVolumeWorker worker = new RestoreVolumeWorker(getSignal(), this.run, this.setID, disk, step++, 
          (RestoreDevices)mdDisks.get(disk));
        worker.setAltHost(this.toSameHost, getAltHostID(), this.altHostName);
        worker.doWork();
      }

      diskIterator = lvmDisks.keySet().iterator();

      while (diskIterator.hasNext()) {
        Disk disk = (Disk)diskIterator.next();
        RestoreVolumeWorker worker = new RestoreVolumeWorker(getSignal(), this.run, this.setID, disk, step++, 
          (RestoreDevices)lvmDisks.get(disk));
        worker.setAltHost(this.toSameHost, getAltHostID(), this.altHostName);
        worker.doWork();
      }

      if (this.run.getRunState() != TaskRun.STATE_ERROR)
        setStateFinishedOK();
    }
    catch (ServerException e) {
      // Catches failures from both the sorting loop and the workers, so the first failing worker
      // stops every later restore.
      fatalError(e);
    }

    // Reached after a ServerException too, but not when an InterruptedException or an unchecked
    // exception leaves the method.
    this.ranExecuteTask = true;
    return this.run;
  }

  public boolean restoreMD() {
    // Only checked when assertions are enabled; otherwise an early call just returns false.
    assert (this.ranExecuteTask);
    return this.restoredMD;
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(NAME);
    return buffer.toString();
  }

  public String getTaskName() {
    return NAME;
  }

  public String getTaskDescription() {
    return DESCRIPTION;
  }

  public int getTaskType() {
    return TYPE;
  }

  public boolean needsTaskLock() {
    return true;
  }

  public String getClassName() {
    return PartRestoreTask.class.getName(); }

  public UUID getAltHostID() {
    return this.toIPHostName ? null : new UUID(this.altHostIDMost, this.altHostIDLeast);
  }

  /**
   * Passing null switches to host-name mode but keeps the old ID halves; a non-null UUID stores
   * its halves and leaves that mode.
   */
  public void setAltHostID(UUID altHostID) {
    if (altHostID != null) {
      this.altHostIDMost = altHostID.getMostSignificantBits();
      this.altHostIDLeast = altHostID.getLeastSignificantBits();
      this.toIPHostName = false;
    } else {
      this.toIPHostName = true;
    }
  }

  public String getAltHostName() {
    return this.altHostName;
  }

  public void setAltHostName(String altHostName) {
    this.altHostName = altHostName;
  }

  public boolean isToSameHost() {
    return this.toSameHost;
  }

  public void setToSameHost(boolean toSameHost) {
    this.toSameHost = toSameHost;
  }
  /**
   * Applies all three alternate-host settings in one call, with the same null rule as
   * setAltHostID.
   */
  public void setToSameHost(boolean toSameHost, UUID uuid, String altHost) {
    setToSameHost(toSameHost);
    setAltHostID(uuid);
    setAltHostName(altHost);
  }

  public int[] getRequiredPermissions() {
    return REQUIRED_PERMISSIONS;
  }
  private static final String[] messages;

  static {
    NAME = decode("");
    DESCRIPTION = decode("");

    String[] cipher = new String[7];
    cipher[0] = decode("");
    cipher[1] = decode("");
    cipher[2] = decode("");
    cipher[3] = decode("");
    cipher[4] = decode("");
    cipher[5] = decode("");
    cipher[6] = decode("");

    messages = cipher;
  }

  /* XORs each character with a repeating five-value mask. */
  private static String decode(String encoded) {
    // Each character is XORed with the mask for its position modulo five, so position 7 uses the
    // case 2 mask. The output keeps the input's length and is interned.
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
      case 0:
        mask = 122;
        break;
      case 1:
        mask = 125;
        break;
      case 2:
        mask = 40;
        break;
      case 3:
        mask = 109;
        break;
      default:
        mask = 8;
        break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    return new String(chars).intern();
  }
}
