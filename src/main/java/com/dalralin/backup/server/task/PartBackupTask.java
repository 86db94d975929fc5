/*
 * Runs a backup over a list of device paths on the task run's host. Each path is looked up as a
 * Disk and handed to a worker chosen by disk kind: MD or LVM volumes go to MdLvmWorker,
 * partition-table disks go to PartTableWorker, and any other kind is passed over. executeTask and
 * cleanupTask share the devices list and the inherited run and signal, and every backup worker
 * gets the same incremental group. Log text, the task name and its description all come from a
 * static table filled at class load by a character mask.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.cleanup.PartitionCleanupWorker;
import com.dalralin.backup.server.task.worker.MdLvmWorker;
import com.dalralin.backup.server.task.worker.PartTableWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartBackupTask extends Task implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static Logger logger = Logger.getLogger(PartBackupTask.class.getName());
  public static final String NAME;
  public static final String DESCRIPTION;
  public static final int TYPE = TYPE_BACKUP_TASK;
  public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };
  protected Vector devices;
  /**
   * Marked transient, so a deserialized copy holds null here until a new value is set, and the
   * workers receive whatever value it has.
   */
  protected transient IncrementalGroup incrementalGroup;

  public PartBackupTask(Vector devices, IncrementalGroup incrementalGroup)
  {
    this.devices = devices;
    this.incrementalGroup = incrementalGroup;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone(); } 
  /**
   * Runs one PartitionCleanupWorker over every device. A worker failure is logged, marks the run
   * as errored and returns at once, which skips the closing interrupt check. An interrupt seen
   * before or after the work propagates as InterruptedException.
   */
  protected TaskRun cleanupTask() throws ServerException, InterruptedException { PartitionCleanupWorker worker = null;

    if (logger.isDebugEnabled()) logger.debug(messages[2]);
    updateProgress(TaskRun.PROGRESS_UNKNOWN);

    this.signal.checkInterrupt();
    worker = new PartitionCleanupWorker(getSignal(), this.run, this.devices);
    try {
      worker.doWork();
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[1]));
    } catch (ServerException e) {
      logger.fatal(new TaskLog4JMsg(this.run.getTaskRunID(), messages[0] + e.getMessage()));
      if (logger.isDebugEnabled()) logger.debug(messages[0], e);
      setStateError();
      return this.run;
    }
    this.signal.checkInterrupt();

    return this.run;
  }

  protected TaskRun executeTask() throws ServerException, InterruptedException {
    updateProgress(TaskRun.PROGRESS_UNKNOWN);
    // Devices are handled one at a time in list order, with an interrupt check before each lookup.
    Iterator i = this.devices.iterator();

    while (i.hasNext()) {
      String devicePath = (String)i.next();

      this.signal.checkInterrupt();
      try {
        Disk disk = 
          PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(devicePath, this.run.getHost());

        TaskWorker worker = null;

        // MD and LVM are tested before the partition-table flag, so a disk reporting both goes to
        // MdLvmWorker.
        if ((disk.isMD()) || (disk.isLVM()))
          worker = new MdLvmWorker(getSignal(), this.run, disk, this.incrementalGroup);
        else if (disk.isPartTableType()) {
          worker = new PartTableWorker(getSignal(), this.run, disk, this.incrementalGroup);
        }

        // A disk of no handled kind leaves worker null and is skipped without any log entry.
        if (worker != null)
          try {
            worker.doWork();
          } catch (ServerException e) {
            // A worker failure goes to fatalError instead of ending the method here; if fatalError
            // returns, the remaining devices are still processed.
            fatalError(e);
          }
      }
      catch (OMException e) {
        // A lookup error aborts the whole task, while a device that cannot be found is only warned
        // about and skipped.
        throw new ServerException(messages[3] + devicePath + messages[4], e);
      } catch (OMNotFoundException e) {
        logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), messages[6] + devicePath + messages[5] + messages[4]));
      }
    }

    // The run is marked finished only when no worker failure has put it into the error state.
    if (this.run.getRunState() != TaskRun.STATE_ERROR)
      setStateFinishedOK();
    return this.run;
  }

	@Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(NAME);
    return buffer.toString();
  }

  public String getTaskName() {
    return NAME;
  }

  public int getTaskType() {
    return TYPE;
  }

  public boolean needsTaskLock() {
    return true;
  }

	@Override
  public String getTaskDescription() {
    return DESCRIPTION;
  }

  public String getClassName() {
    return PartBackupTask.class.getName();
  }

	@Override
  public int[] getRequiredPermissions()
  {
    return REQUIRED_PERMISSIONS;
  }
  private static final String[] messages;

  static {
    DESCRIPTION = decode("");
    NAME = decode("");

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
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
      case 0:
        mask = 98;
        break;
      case 1:
        mask = 78;
        break;
      case 2:
        mask = 71;
        break;
      case 3:
        mask = 14;
        break;
      default:
        mask = 70;
        break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    // XOR with the same mask undoes itself, so applying this method twice gives back the input;
    // the result keeps the input's length and is interned.
    return new String(chars).intern();
  }
}
