/*
 * Models one storage device found by discovery, with its size, its Linux major and minor numbers,
 * its disk model and sector size, and its Windows drive letter, volume paths and mount points.
 * DeviceDiscoveryWorker fills each instance through the setters as it reads an agent reply. toXML
 * turns the object into an XMLElement tree, taking every element name from the static string table
 * built when the class loads. Enums are written as ordinals, scalars as decimal or boolean text,
 * and each list as a container element holding one child per entry.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.util.XMLElement;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Device2 implements Serializable {
   /**
    * Setting the UID explicitly keeps it fixed, so Java serialization does not compute it from the
    * class shape; serialized devices stay readable after compatible edits.
    */
   static final long serialVersionUID = 1L;
   private DeviceType deviceType;
   private ContentType contentType;
   private String contentUniqueID;
   private long sizeInBytes;
   private String devicePath;
   private long linuxMajor;
   private long linuxMinor;
   private String diskModelSerial;
   private long diskSectorSize;
   private boolean windowsIsSystemVolume;
   private String windowsSystemPath;
   private String parentUniqueID;
   /**
    * Null means the device has no drive letter; toXML then writes the drive-letter element with no
    * value.
    */
   private Character windowsDriveLetter = null;
   /**
    * The lists are raw: toXML casts windowsFSMountPoints entries to WindowsMountPointData and
    * treats the two other lists as holding Strings.
    */
   private List windowsFSMountPoints;
   private List windowsVolumePaths;
   private List unixFSMountPoints;
   /**
    * Element names used by toXML, looked up by position, so the order of entries in the static
    * block must not change.
    */
   private static final String[] strings;

   // Decodes the XOR-obfuscated element names.
   static {
      // The decode loop expects 21 entries because decoded has length 21; a shorter array throws
      // ArrayIndexOutOfBoundsException when the class loads.
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[21];

      for(int index = 0; index < decoded.length; ++index) {
         char[] chars = encoded[index].toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            byte key;
            // The key repeats with period five, chosen by the character's position, so position 7
            // takes case 2 (7 % 5 = 2) and key 96.
            switch(i % 5) {
            case 0:
               key = 68;
               break;
            case 1:
               key = 15;
               break;
            case 2:
               key = 96;
               break;
            case 3:
               key = 116;
               break;
            default:
               key = 44;
            }

            // XOR undoes itself, so running the same key sequence over a result gives back the
            // input.
            chars[i] = (char)(chars[i] ^ key);
         }

         // Interning makes equal names share one String instance.
         decoded[index] = (new String(chars)).intern();
      }

      strings = decoded;
   }

   public DeviceType getDeviceType() {
      return this.deviceType;
   }

   public void setDeviceType(DeviceType deviceType) {
      this.deviceType = deviceType;
   }

   public ContentType getContentType() {
      return this.contentType;
   }

   public void setContentType(ContentType contentType) {
      this.contentType = contentType;
   }

   public String getContentUniqueID() {
      return this.contentUniqueID;
   }

   public void setContentUniqueID(String contentUniqueID) {
      this.contentUniqueID = contentUniqueID;
   }

   public long getSizeInBytes() {
      return this.sizeInBytes;
   }

   public void setSizeInBytes(long sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
   }

   public String getDevicePath() {
      return this.devicePath;
   }

   public void setDevicePath(String devicePath) {
      this.devicePath = devicePath;
   }

   public long getLinuxMajor() {
      return this.linuxMajor;
   }

   public void setLinuxMajor(long linuxMajor) {
      this.linuxMajor = linuxMajor;
   }

   public long getLinuxMinor() {
      return this.linuxMinor;
   }

   public void setLinuxMinor(long linuxMinor) {
      this.linuxMinor = linuxMinor;
   }

   public String getDiskModelSerial() {
      return this.diskModelSerial;
   }

   public void setDiskModelSerial(String diskModelSerial) {
      this.diskModelSerial = diskModelSerial;
   }

   public long getDiskSectorSize() {
      return this.diskSectorSize;
   }

   public void setDiskSectorSize(long diskSectorSize) {
      this.diskSectorSize = diskSectorSize;
   }

   public boolean isWindowsIsSystemVolume() {
      return this.windowsIsSystemVolume;
   }

   public void setWindowsIsSystemVolume(boolean windowsIsSystemVolume) {
      this.windowsIsSystemVolume = windowsIsSystemVolume;
   }

   public String getWindowsSystemPath() {
      return this.windowsSystemPath;
   }

   public void setWindowsSystemPath(String windowsSystemPath) {
      this.windowsSystemPath = windowsSystemPath;
   }

   public String getParentUniqueID() {
      return this.parentUniqueID;
   }

   public void setParentUniqueID(String parentUniqueID) {
      this.parentUniqueID = parentUniqueID;
   }

   public Character getWindowsDriveLetter() {
      return this.windowsDriveLetter;
   }

   /**
    * Takes a primitive char that is autoboxed, so this setter cannot put the field back to null.
    */
   public void setWindowsDriveLetter(char letter) {
      this.windowsDriveLetter = letter;
   }

   /**
    * Returns the stored list itself, so changes made by the caller show up in this device and in
    * its XML.
    */
   public List getWindowsFSMountPoints() {
      return this.windowsFSMountPoints;
   }

   public void setWindowsFSMountPoints(List windowsFSMountPoints) {
      this.windowsFSMountPoints = windowsFSMountPoints;
   }

   public List getUnixFSMountPoints() {
      return this.unixFSMountPoints;
   }

   public void setUnixFSMountPoints(List unixFSMountPoints) {
      this.unixFSMountPoints = unixFSMountPoints;
   }

   public List getWindowsVolumePaths() {
      return this.windowsVolumePaths;
   }

   public void setWindowsVolumePaths(List windowsVolumePaths) {
      this.windowsVolumePaths = windowsVolumePaths;
   }

   /**
    * TRUE when the Unix or the Windows mount list has at least one entry; null and empty lists
    * both count as unmounted, and volume paths are not checked. Example: Unix list null and
    * Windows list of size 1 gives TRUE.
    */
   public Boolean isMounted() {
      return Boolean.valueOf(this.unixFSMountPoints != null && !this.unixFSMountPoints.isEmpty()
            || this.windowsFSMountPoints != null && !this.windowsFSMountPoints.isEmpty());
   }

   public XMLElement toXML() {
      int state = DeviceType.state;
      XMLElement element = new XMLElement(strings[4]);
      if(this.getDeviceType() != null) {
         // An ordinal depends on the order in which the enum constants are declared, so reordering
         // DeviceType changes the numbers written here.
         element.newChild(strings[3], Integer.toString(this.getDeviceType().ordinal()));
         if(state != 0) {
            ++ScreenCounter.count;
            element.newChild(strings[3]);
         }
      } else {
         // A null type still gives the element, only without a value, so readers can expect the
         // name to be present in every case.
         element.newChild(strings[3]);
      }

      if(this.getContentType() != null) {
         element.newChild(strings[9], Integer.toString(this.getContentType().ordinal()));
         if(state != 0) {
            element.newChild(strings[9]);
         }
      } else {
         element.newChild(strings[9]);
      }

      // String fields go in as stored, including null when the setter was never called.
      element.newChild(strings[5], this.getContentUniqueID());
      element.newChild(strings[20], Long.toString(this.getSizeInBytes()));
      element.newChild(strings[10], this.getDevicePath());
      element.newChild(strings[16], Long.toString(this.getLinuxMajor()));
      element.newChild(strings[14], Long.toString(this.getLinuxMinor()));
      element.newChild(strings[13], this.getDiskModelSerial());
      element.newChild(strings[12], Long.toString(this.getDiskSectorSize()));
      // Written as the text true or false.
      element.newChild(strings[8], Boolean.toString(this.isWindowsIsSystemVolume()));
      element.newChild(strings[11], this.getParentUniqueID());
      XMLElement child;
      if(this.getWindowsDriveLetter() != null) {
         // The single character becomes a one-character string.
         element.newChild(strings[17], Character.toString(this.getWindowsDriveLetter().charValue()));
         if(state != 0) {
            element.newChild(strings[17]);
         }
      } else {
         element.newChild(strings[17]);
      }

      // The container is always added, even for a null or empty list, so the output has the same
      // set of top-level names in every case.
      child = element.newChild(strings[19]);
      if(this.getWindowsVolumePaths() != null && !this.getWindowsVolumePaths().isEmpty()) {
         Iterator volumePaths = this.getWindowsVolumePaths().iterator();

         while(volumePaths.hasNext()) {
            String path = (String)volumePaths.next();
            // Each path becomes its own child inside the container, in list order.
            child.newChild(strings[18], path);
            if(state != 0) {
               break;
            }
         }
      }

      child = element.newChild(strings[15]);
      if(this.getUnixFSMountPoints() != null && !this.getUnixFSMountPoints().isEmpty()) {
         Iterator unixMountPoints = this.getUnixFSMountPoints().iterator();

         while(unixMountPoints.hasNext()) {
            String mountPoint = (String)unixMountPoints.next();
            child.newChild(strings[1], mountPoint);
            if(state != 0) {
               break;
            }
         }
      }

      child = element.newChild(strings[0]);
      if(this.getWindowsFSMountPoints() != null && !this.getWindowsFSMountPoints().isEmpty()) {
         Iterator windowsMountPoints = this.getWindowsFSMountPoints().iterator();

         while(windowsMountPoints.hasNext()) {
            // Any entry that is not a WindowsMountPointData throws ClassCastException here.
            WindowsMountPointData data = (WindowsMountPointData)windowsMountPoints.next();
            XMLElement mountElement = new XMLElement(strings[2]);
            mountElement.newChild(strings[6], data.getWindowsVolumeName());
            mountElement.newChild(strings[7], data.getMountPointDir());
            // Built on its own with two children and then attached, so each mount point gives one
            // nested element.
            child.addChild(mountElement);
            if(state != 0) {
               break;
            }
         }
      }

      return element;
   }
}
