/*
 * Asks a backup agent for the devices it can see and turns the reply into Device2 objects. doWork
 * picks the host, which is either the task run's host or agentHost if it was set, opens an
 * AgentSocket and sends one request. It rejects agents that fail the version check, then reads a
 * device count followed by that many records, field by field. The reads must follow exactly the
 * agent's field order. Results gather in devices and are read with getDevices after doWork
 * returns; the socket is disconnected whether the read succeeds or fails.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryWorker extends TaskWorker {
   private static final int featureMask = 65544;
   /**
    * doWork appends to this list and never clears it, so running the same worker twice adds the
    * new devices after the earlier ones.
    */
   protected List devices = new ArrayList();
   protected Boolean requireRecoveryMode = Boolean.valueOf(false);
   protected Boolean recoveryModeOK = Boolean.valueOf(false);
   /**
    * Null means use the host of the task run; set it before doWork to contact another agent by
    * name.
    */
   protected String agentHost = null;
   /**
    * Message for the ServerException thrown when the agent fails the version check.
    */
   private static final String strings;

   // Decodes the XOR-obfuscated error message.
   static {
      char[] chars = "".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         byte key;
         switch(i % 5) {
         case 0:
            key = 100;
            break;
         case 1:
            key = 47;
            break;
         case 2:
            key = 118;
            break;
         case 3:
            key = 68;
            break;
         default:
            key = 33;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      strings = (new String(chars)).intern();
   }

   public DeviceDiscoveryWorker(TaskSignal signal, TaskRun run) {
      // Both recovery-mode flags default to false.
      this(signal, run, Boolean.valueOf(false), Boolean.valueOf(false));
   }

   /**
    * Note the argument order: recoveryModeOK comes before requireRecoveryMode, the reverse of the
    * field declarations.
    */
   public DeviceDiscoveryWorker(TaskSignal signal, TaskRun run, Boolean recoveryModeOK, Boolean requireRecoveryMode) {
      super(signal, run);
      this.requireRecoveryMode = requireRecoveryMode;
      this.recoveryModeOK = recoveryModeOK;
   }

   @Override
   public void doWork() throws ServerException, InterruptedException {
      int state = DeviceType.state;

      try {
         Host host;
         if(this.agentHost == null) {
            host = this.run.getHost();
         } else {
            // Built from the name alone, with the other constructor arguments fixed to the values
            // shown.
            host = new Host(null, this.agentHost, -1, new Quota(-1L));
         }

         // A CryptoException from here or from the reads below is caught at the end of the method
         // and rethrown as a ServerException.
         AgentSocket socket = new AgentSocket(this.run.getTask(), host, this.recoveryModeOK.booleanValue(), this.requireRecoveryMode.booleanValue());
         AgentProtocol protocol = new AgentProtocol(socket);

         try {
            protocol.reset();
            // The request is a single int code; the reply expected below is this code plus one.
            protocol.writeInt(3790073584L);
            protocol.send();
            // Checked after sending, and throwing here still reaches the finally block, which
            // disconnects.
            if(!socket.supportsVersion(65544L)) {
               throw new ServerException(strings);
            }

            socket.expectMessage(3790073585L);
            // The count is read as an unsigned int and held in a long, so values above
            // Integer.MAX_VALUE keep their real size.
            long deviceCount = socket.readUnsignedInt();
            long deviceIndex = 0L;

            while(deviceIndex < deviceCount) {
               Device2 device = new Device2();
               // Each read takes the next field from the stream, so adding, removing or reordering
               // a read shifts every later field and corrupts the rest of the reply.
               device.setDeviceType(DeviceType.valueOf(socket.readUnsignedInt()));
               device.setContentType(ContentType.valueOf(socket.readUnsignedInt()));
               device.setContentUniqueID(socket.readString());
               // Size is the only field read as a signed long; major, minor and sector size are
               // unsigned ints.
               device.setSizeInBytes(socket.readLong());
               device.setDevicePath(socket.readString());
               device.setLinuxMajor(socket.readUnsignedInt());
               device.setLinuxMinor(socket.readUnsignedInt());
               device.setDiskModelSerial(socket.readString());
               device.setDiskSectorSize(socket.readUnsignedInt());
               device.setWindowsIsSystemVolume(socket.readBoolean());
               device.setWindowsSystemPath(socket.readString());
               device.setParentUniqueID(socket.readString());
               String driveLetter = socket.readString();
               // Only a string of exactly one character sets the letter; an empty string or a
               // longer one leaves it null. Example: "C" sets 'C', and "" leaves null.
               if(driveLetter.length() == 1) {
                  device.setWindowsDriveLetter(driveLetter.charAt(0));
               }

               long mountPointCount = socket.readUnsignedInt();
               ArrayList mountPoints = new ArrayList();
               int mountPointIndex = 0;

               // Each Windows mount point takes two strings: the volume name first, then the mount
               // directory.
               while(mountPointIndex < mountPointCount) {
                  WindowsMountPointData data = new WindowsMountPointData();
                  data.setWindowsVolumeName(socket.readString());
                  data.setMountPointDir(socket.readString());
                  mountPoints.add(data);
                  ++mountPointIndex;
                  if(state != 0) {
                     break;
                  }
               }

               // All three lists are set, even when empty, so a device with zero counts has
               // non-null lists and isMounted returns FALSE.
               device.setWindowsFSMountPoints(mountPoints);
               long volumePathCount = socket.readUnsignedInt();
               ArrayList volumePaths = new ArrayList();
               int volumePathIndex = 0;

               while(volumePathIndex < volumePathCount) {
                  volumePaths.add(socket.readString());
                  ++volumePathIndex;
                  if(state != 0) {
                     break;
                  }
               }

               device.setWindowsVolumePaths(volumePaths);
               long unixMountPointCount = socket.readUnsignedInt();
               ArrayList unixMountPoints = new ArrayList();
               int unixMountPointIndex = 0;

               while(unixMountPointIndex < unixMountPointCount) {
                  unixMountPoints.add(socket.readString());
                  ++unixMountPointIndex;
                  if(state != 0) {
                     break;
                  }
               }

               device.setUnixFSMountPoints(unixMountPoints);
               // A device is added only after its last field is read, so a failure part way
               // through a record leaves just the complete devices read before it.
               this.devices.add(device);
               ++deviceIndex;
               if(state != 0) {
                  break;
               }
            }
         } finally {
            socket.disconnect();
         }
      } catch (CryptoException e) {
         throw new ServerException(e);
      }

      if(ScreenCounter.count != 0) {
         ++state;
         DeviceType.state = state;
      }
   }

   /**
    * Returns the worker's own list, so callers see, and can change, the stored results.
    */
   public List getDevices() {
      return this.devices;
   }

   public String getAgentHost() {
      return this.agentHost;
   }

   public void setAgentHost(String agentHost) {
      this.agentHost = agentHost;
   }
}
