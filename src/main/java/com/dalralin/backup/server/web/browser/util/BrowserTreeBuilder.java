/*
 * Builds the browser's XML tree for one host. The tree has a host root, one node per backup set,
 * device nodes for disks and partitions, incremental leaves and, when a stored partition is
 * opened, its folders. buildTree walks the host's sets into addSetDevices, which either nests
 * devices directly through addDevice or groups incrementals under date nodes through
 * collectIncrementals, addDateNodes and addDeviceItem. browseDevice and browsePartition rebuild
 * the level below a node key read by parseNodeKey. browsePartition opens the inherited file
 * system, lists one directory through addFileSystemEntries and addDirectory, and closes it again.
 * The main builders also read the static OptionSet.shortCircuit flag, which changes how far loops
 * run and which attributes are set.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.StringSanitizer;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Uses members it does not declare: user, host, fileSystem, dateFormat, the image and attribute
 * values, parseNodeKey, openFileSystem, closeFileSystem and createDirectoryKey. These come from
 * BaseFileBrowser or its ancestors. browsePartition assigns the shared dateFormat, so what an
 * instance formats later depends on the calls it has already served.
 */
public class BrowserTreeBuilder extends BaseFileBrowser {
   /**
    * Holds DESCEND_TO_DEVICE and DESCEND_TO_DISK, set in the static block. If an OptionSet
    * contains either of them, addDevice and addDeviceItem give device nodes no incremental
    * children.
    */
   private static final EnumSet descendOptions;
   /**
    * Orders BaseDevice objects by the String order of their device paths. addDateNodes uses it to
    * sort disks, and addDeviceItem uses it to sort partitions.
    */
   private static final Comparator deviceComparator;
   /**
    * Holds 37 entries, all filled by decode in the static block before any method can read them.
    * Entry 0 is the device-path argument for set-level and date-level keys, and browseDevice and
    * browsePartition compare a parsed node date against it to see whether a key carries a date.
    */
   private static final String[] stringTable;
   /**
    * This is an instance field, not a static one, so each builder resolves its own logger by class
    * name when it is constructed.
    */
   private Logger logger = Logger.getLogger(BrowserTreeBuilder.class.getName());

   /**
    * Hands all three values to BaseFileBrowser. The user decides later whether the CP-user rules
    * apply: partitions instead of disks, encrypted sets hidden, and user directories as the top
    * level of a partition.
    */
   public BrowserTreeBuilder(User user, Host host, String backupSetPassword) {
      super(user, host, backupSetPassword);
   }

   /**
    * Builds the host-root key: set id -1, stringTable[0] as device and -1 for the other three ids.
    * buildTree uses this string as the id of its root item.
    */
   public static String createRootKey() {
      IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
      spec.setLocation(-1L, stringTable[0], -1L, -1L, -1L);
      return spec.toKey();
   }

   /**
    * Uses the same key shape as createRootKey but with the set's real id. This is the key
    * addSetDevices gives a set item, so callers can address that node.
    */
   public static String createSetKey(Set set) {
      IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
      spec.setLocation(set.getSetID(), stringTable[0], -1L, -1L, -1L);
      return spec.toKey();
   }

   /**
    * Turns the flag into an OptionSet that holds only DESCEND_TO_FOLDER when true and is empty
    * when false, then delegates.
    */
   public Tree buildTree(boolean descendToFolder) throws WebException {
      OptionSet options = new OptionSet();
      if(descendToFolder) {
         options.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
      }

      return this.buildTree(options);
   }

   /**
    * Returns a Tree with exactly one root item for the host; the sets, when any are found, become
    * that item's children.
    */
   public Tree buildTree(OptionSet options) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      Records backupSets = null;
      Tree tree = null;

      try {
         // With ACTIVE_DISK_SAFE_ONLY only host.getActiveSet() is shown, with no lookup. Otherwise
         // every set of the host is fetched with an unbounded page (0 to Integer.MAX_VALUE). An
         // OMException becomes a WebException, while OMNotFoundException leaves backupSets null.
         if(!options.contains(FileBrowserTreeOption.ACTIVE_DISK_SAFE_ONLY)) {
            backupSets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
         } else {
            backupSets = new Records();
            backupSets.add(host.getActiveSet());
         }
      } catch (OMException e) {
         throw new WebException(stringTable[12], e);
      } catch (OMNotFoundException e) {
         // no sets: the host node is shown without children
      }

      tree = new Tree("");
      String id = createRootKey();
      // Sanitizes the host name for HTML first and then escapes it for XML, because the label ends
      // up inside XML markup.
      TreeItem rootItem = new TreeItem(id, StringEscapeUtils.escapeXml(StringSanitizer.sanitizeForHtmlOutput(host.getHostName())));
      rootItem.setImageAttribute(hostImage);
      rootItem.addAttribute(uncheckableAttribute);
      // Both a null result (no sets found) and an empty Records take the else branch, which marks
      // the root as having no children.
      if(backupSets != null && !backupSets.isEmpty()) {
         rootItem.addAttribute(hasChildrenAttribute);
         rootItem.addUserData(stringTable[3], "");
         Iterator iterator = backupSets.iterator();

         while(iterator.hasNext()) {
            Set set = (Set)iterator.next();
            // CP users never see sets that use encryption. Every other user sees all sets returned
            // above.
            if(!user.isCPUser() || !set.isUsingEncryption()) {
               this.addSetDevices(rootItem, set, options);
            }

            // When the flag is set, only the first set is examined. The root then also gets
            // noChildrenAttribute in addition to hasChildrenAttribute.
            if(shortCircuit) {
               break;
            }
         }

         if(shortCircuit) {
            rootItem.addAttribute(noChildrenAttribute);
            rootItem.addUserData(stringTable[3], "");
         }
      } else {
         rootItem.addAttribute(noChildrenAttribute);
         rootItem.addUserData(stringTable[3], "");
      }

      tree.addChild(rootItem);
      return tree;
   }

   /**
    * Kept for callers that pass one boolean. It maps descendToFolder to DESCEND_TO_FOLDER and
    * builds the full set node through addSetDevices.
    */
   protected void addSet(TreeItemContainer parent, Set set, boolean descendToFolder) throws WebException {
      OptionSet options = new OptionSet();
      if(descendToFolder) {
         options.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
      }

      this.addSetDevices(parent, set, options);
   }

   /**
    * Removes every record whose getDeviceType equals type. The matches are collected first and
    * removed in a single removeAll after the loop, so the list is not changed while it is being
    * iterated. With shortCircuit only the first record is checked.
    */
   protected void removeDevicesOfType(Records deviceRecords, int type) {
      boolean shortCircuit = OptionSet.shortCircuit;
      Records removeRecords = new Records();
      Iterator iterator = deviceRecords.iterator();

      while(iterator.hasNext()) {
         BaseDevice device = (BaseDevice)iterator.next();
         if(device.getDeviceType() == type) {
            removeRecords.add(device);
         }

         if(shortCircuit) {
            break;
         }
      }

      deviceRecords.removeAll(removeRecords);
   }

   /**
    * Adds one set item under parent, with that set's devices either nested directly or grouped by
    * date. CP users get only their partitions from doGetByCPUser; other users get every disk of
    * the host. A not-found result becomes an empty list, so the set still appears, just with no
    * children.
    */
   protected void addSetDevices(TreeItemContainer parent, Set backupSet, OptionSet options) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      IncrementalDeviceSpec spec = new IncrementalDeviceSpec();

      Records deviceRecords;
      try {
         if(user.isCPUser()) {
            deviceRecords = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByCPUser((CPUser)user, host, 0, Integer.MAX_VALUE);
         } else {
            deviceRecords = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
         }
      } catch (OMException e) {
         // A null exception message is replaced so the WebException text is stringTable[36] alone
         // rather than ending in "null".
         String message = e.getMessage();
         if(message == null) {
            message = "";
         }

         throw new WebException(stringTable[36] + message, e);
      } catch (OMNotFoundException e) {
         deviceRecords = new Records();
      }

      // The device types removed are 4 for HIDE_LVM, 3 for HIDE_RAID and BaseDevice.LDM_TYPE for
      // HIDE_LDM. The list is filtered before either layout below reads it.
      if(options.contains(FileBrowserTreeOption.HIDE_LVM)) {
         this.removeDevicesOfType(deviceRecords, 4);
      }

      if(options.contains(FileBrowserTreeOption.HIDE_RAID)) {
         this.removeDevicesOfType(deviceRecords, 3);
      }

      if(options.contains(FileBrowserTreeOption.HIDE_LDM)) {
         this.removeDevicesOfType(deviceRecords, BaseDevice.LDM_TYPE);
      }

      // This key matches createSetKey(backupSet). The label is stringTable[33] followed by the
      // numeric set id.
      spec.setLocation(backupSet.getSetID(), stringTable[0], -1L, -1L, -1L);
      TreeItem backupSetItem = new TreeItem(spec.toKey(), stringTable[33] + backupSet.getSetID());
      // There are two layouts. By default each device becomes a node through addDevice, with its
      // incrementals below it. With INCREMENTALS_BY_DATE, addDateNodes creates one node per
      // incremental group instead, newest first, with the devices below each date.
      if(!options.contains(FileBrowserTreeOption.INCREMENTALS_BY_DATE)) {
         Iterator deviceIterator = deviceRecords.iterator();

         while(deviceIterator.hasNext()) {
            BaseDevice device = (BaseDevice)deviceIterator.next();
            this.addDevice(backupSetItem, backupSet, device, options);
            if(shortCircuit) {
               break;
            }
         }

         if(shortCircuit) {
            this.addDateNodes(backupSetItem, backupSet, deviceRecords, options);
         }
      } else {
         this.addDateNodes(backupSetItem, backupSet, deviceRecords, options);
      }

      // The expand marker follows whether either layout actually added a child. A set whose
      // devices had no incrementals in date mode therefore shows as a leaf.
      if(backupSetItem.hasChildren()) {
         backupSetItem.addAttribute(hasChildrenAttribute);
         backupSetItem.addUserData(stringTable[3], "");
         if(shortCircuit) {
            backupSetItem.addAttribute(noChildrenAttribute);
            backupSetItem.addUserData(stringTable[3], "");
         }
      } else {
         backupSetItem.addAttribute(noChildrenAttribute);
         backupSetItem.addUserData(stringTable[3], "");
      }

      backupSetItem.setImageAttribute(setImage);
      backupSetItem.addAttribute(uncheckableAttribute);
      // Stores the set id under stringTable[34] as user data on the set item.
      backupSetItem.addUserData(stringTable[34], backupSet.getSetID());
      backupSetItem.addUserData(stringTable[35], backupSet.isUsingEncryption() ? "" : "");
      parent.addChild(backupSetItem);
   }

   /**
    * Builds date nodes in three phases. First it indexes the disks by path and gathers incremental
    * groups. Then it keys each group by its earliest creation date. Finally, for each date from
    * newest to oldest, it files the group's incrementals under per-disk and per-partition maps and
    * emits the device items.
    */
   protected void addDateNodes(TreeItemContainer parent, Set backupSet, List backupDevices, OptionSet options) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      HashMap incrementalsById = new HashMap();
      HashMap disks = new HashMap();
      Iterator deviceIterator = backupDevices.iterator();

      while(deviceIterator.hasNext()) {
         BaseDevice device = (BaseDevice)deviceIterator.next();
         // Only the first disk seen for a path is kept. Partitions later find their parent disk
         // here through getParentDevicePath.
         if(device.isDisk() && !disks.containsKey(device.getDevicePath())) {
            disks.put(device.getDevicePath(), (Disk)device);
         }

         // Partitions are skipped only under DESCEND_TO_DISK. Otherwise a partition is collected
         // both directly and through its disk's recursion, and collectIncrementals ignores ids it
         // already holds.
         if(!device.isPartition() || !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
            this.collectIncrementals(backupSet, device, incrementalsById);
         }

         if(shortCircuit) {
            break;
         }
      }

      // Each group of incrementals is keyed by its earliest creation date.
      HashMap incrementalsDatesByCreation = new HashMap();
      // Example: ids 7 and 8 belong to one group, created at 10:05 and 10:00. Both map to equal
      // sets, so both yield the key 10:00 and the map ends up with a single entry. If two
      // different groups share the same earliest date, the later put replaces the earlier one.
      Iterator idIterator = incrementalsById.keySet().iterator();

      while(idIterator.hasNext()) {
         Long id = (Long)idIterator.next();
         ArrayList dates = new ArrayList();
         Iterator groupIterator = ((java.util.Set)incrementalsById.get(id)).iterator();

         while(groupIterator.hasNext()) {
            Incremental groupIncremental = (Incremental)groupIterator.next();
            dates.add(groupIncremental.getTimeIncrementalCreated());
            if(shortCircuit) {
               break;
            }
         }

         Collections.sort(dates);
         incrementalsDatesByCreation.put(dates.get(0), incrementalsById.get(id));
         if(shortCircuit) {
            break;
         }
      }

      // Sorting ascending and then reversing lists the newest date first, which is the order the
      // date items are added to parent.
      ArrayList creationDates = new ArrayList(incrementalsDatesByCreation.keySet());
      Collections.sort(creationDates);
      Collections.reverse(creationDates);
      Iterator dateIterator = creationDates.iterator();

      while(dateIterator.hasNext()) {
         Date creationDate = (Date)dateIterator.next();
         IncrementalDeviceSpec dateSpec = new IncrementalDeviceSpec();
         // The date node key carries the set id, the formatted date and stringTable[0] as device.
         // browseDevice later treats any date other than stringTable[0] as a real date.
         dateSpec.setDatedLocation(backupSet.getSetID(), dateFormat.format(creationDate), stringTable[0], -1L, -1L, -1L);
         StringBuffer sb = new StringBuffer();
         // The label shows the id of whichever incremental the group's set returns first. For a
         // HashSet that order is not defined, so in a group of several it can be any member's id.
         long incrementalId = ((Incremental)((java.util.Set)incrementalsDatesByCreation.get(creationDate)).iterator().next()).getIncrementalID();
         sb.append("").append(incrementalId).append(stringTable[9]).append(dateFormat.format(creationDate));
         TreeItem dateItem = new TreeItem(dateSpec.toKey(), sb.toString());
         dateItem.setImageAttribute(dateImage);
         // CHECKABLE_DATE decides whether the date node gets a checkbox, and CHECKED_PARAM
         // pre-checks it. Without CHECKABLE_DATE the node is uncheckable and is checked only when
         // shortCircuit is also set.
         if(!options.contains(FileBrowserTreeOption.CHECKABLE_DATE)) {
            dateItem.addAttribute(uncheckableAttribute);
            if(shortCircuit && options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
               dateItem.addAttribute(checkedAttribute);
            }
         } else if(options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            dateItem.addAttribute(checkedAttribute);
         }

         // perDiskIncremental maps each disk to its own incremental. perDiskPartitionIncrementals
         // maps each disk to a map from partition to incremental. Both use Disk objects as keys,
         // so lookups rely on Disk equality.
         HashMap perDiskIncremental = new HashMap();
         HashMap perDiskPartitionIncrementals = new HashMap();
         Iterator incrementalIterator = ((java.util.Set)incrementalsDatesByCreation.get(creationDate)).iterator();

         while(incrementalIterator.hasNext()) {
            Incremental incremental = (Incremental)incrementalIterator.next();
            BaseDevice incrementalDevice = incremental.getDevice();
            if(this.logger.isDebugEnabled()) {
               this.logger.debug(incrementalDevice.getDevicePath() + " " + incrementalDevice.getDeviceType());
            }

            // Because && binds tighter than ||, LVM devices are skipped whenever HIDE_LVM is set.
            // RAID devices are skipped only when HIDE_RAID is set and shortCircuit is off.
            if(options.contains(FileBrowserTreeOption.HIDE_LVM) && incrementalDevice.getDeviceType() == 4
                  || options.contains(FileBrowserTreeOption.HIDE_RAID) && incrementalDevice.getDeviceType() == 3 && !shortCircuit) {
               continue;
            }

            // Each branch ends with break deviceNode unless shortCircuit is set. A device
            // therefore normally takes exactly one path: disks are only registered, partitions are
            // filed under their parent disk when DESCEND_TO_DISK is off, and everything else
            // becomes an item immediately.
            deviceNode: {
               if(incrementalDevice.isDisk()) {
                  if(this.logger.isDebugEnabled()) {
                     this.logger.debug(stringTable[13] + incrementalDevice.getDevicePath());
                  }

                  // The disk's own incremental is always recorded. Its partition map is created
                  // only if missing, so partitions filed before the disk in this loop are kept.
                  perDiskIncremental.put((Disk)incrementalDevice, incremental);
                  if(perDiskPartitionIncrementals.containsKey(incrementalDevice)) {
                     break deviceNode;
                  }

                  perDiskPartitionIncrementals.put((Disk)incrementalDevice, new HashMap());
                  if(!shortCircuit) {
                     break deviceNode;
                  }
               }

               if(incrementalDevice.isPartition() && !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                  if(this.logger.isDebugEnabled()) {
                     this.logger.debug(stringTable[15] + incrementalDevice.getDevicePath());
                  }

                  Partition partition = (Partition)incrementalDevice;
                  // A partition whose parent disk was not in the device list is dropped from this
                  // date when shortCircuit is off.
                  if(!disks.containsKey(partition.getParentDevicePath()) && !shortCircuit) {
                     continue;
                  }

                  // The disk's partition map is created here if absent, because the partition can
                  // be met before its disk. A disk reached this way has no entry in
                  // perDiskIncremental.
                  Disk disk = (Disk)disks.get(partition.getParentDevicePath());
                  if(!perDiskPartitionIncrementals.containsKey(disk)) {
                     perDiskPartitionIncrementals.put(disk, new HashMap());
                  }

                  ((Map)perDiskPartitionIncrementals.get(disk)).put(partition, incremental);
                  if(!shortCircuit) {
                     break deviceNode;
                  }
               }

               // Reached by devices that are neither disks nor partitions, and by partitions when
               // DESCEND_TO_DISK is set. They are added directly under the date with no partition
               // map.
               if(!incrementalDevice.isPartition() || !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                  if(this.logger.isDebugEnabled()) {
                     this.logger.debug(stringTable[14] + incrementalDevice.getDevicePath());
                  }

                  this.addDeviceItem(dateItem, backupSet, creationDate, incrementalDevice, incremental, null, options);
                  if(!shortCircuit) {
                     break deviceNode;
                  }
               }

               if(this.logger.isDebugEnabled()) {
                  this.logger.debug(stringTable[16] + incrementalDevice.getDevicePath());
               }
            }

            if(shortCircuit) {
               break;
            }
         }

         // Disks are emitted in device-path order. A disk known only through its partitions gets a
         // null incremental, so addDeviceItem shows just its partitions.
         ArrayList sortedDisks = new ArrayList(perDiskPartitionIncrementals.keySet());
         Collections.sort(sortedDisks, deviceComparator);
         Iterator diskIterator = sortedDisks.iterator();

         while(diskIterator.hasNext()) {
            Disk disk = (Disk)diskIterator.next();
            this.addDeviceItem(dateItem, backupSet, creationDate, disk, (Incremental)perDiskIncremental.get(disk), (Map)perDiskPartitionIncrementals.get(disk), options);
            if(shortCircuit) {
               break;
            }
         }

         // A date whose devices were all filtered out adds nothing to parent, so empty dates never
         // appear.
         if(dateItem.hasChildren()) {
            parent.addChild(dateItem);
         }

         if(shortCircuit) {
            return;
         }
      }
   }

   /**
    * Fills incrementalsById with each of the device's incrementals, keyed by incremental id, and
    * with the group it belongs to as the value. It then recurses into a disk's partitions. A
    * not-found lookup returns without touching the map. Any OMException becomes a WebException.
    */
   protected void collectIncrementals(Set backupSet, BaseDevice device, Map incrementalsById) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      Records dbIncrementals = null;

      try {
         dbIncrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(backupSet, device, 0, Integer.MAX_VALUE);
      } catch (OMException e) {
         throw new WebException(stringTable[4], e);
      } catch (OMNotFoundException e) {
         return;
      }

      if(dbIncrementals != null && !dbIncrementals.isEmpty()) {
         Iterator iterator = dbIncrementals.iterator();

         while(iterator.hasNext()) {
            Incremental found = (Incremental)iterator.next();
            // An id that is already present is skipped, which avoids a second doGetGroupSetByID
            // call when the same incremental is reached through both a disk and its partition.
            if(incrementalsById.containsKey(found.getIncrementalID()) && !shortCircuit) {
               continue;
            }

            Records subGroups = null;

            try {
               // Fetches the group that contains this incremental. When the group is non-empty it
               // becomes the value; when there is none, the value is a set holding only this
               // incremental.
               subGroups = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetGroupSetByID(backupSet, found.getIncrementalID(), Integer.MAX_VALUE);
            } catch (OMException e) {
               throw new WebException(stringTable[4], e);
            } catch (OMNotFoundException e) {
               // not part of a group: the incremental stands alone
            }

            HashSet spanSets = new HashSet();
            if(subGroups != null && !subGroups.isEmpty()) {
               spanSets.addAll(subGroups);
               if(shortCircuit) {
                  spanSets.add(found);
               }
            } else {
               spanSets.add(found);
            }

            // With shortCircuit off, only new ids get this far, so the first branch always runs.
            // The merging addAll is reached only when the flag lets an existing id through.
            if(!incrementalsById.containsKey(found.getIncrementalID())) {
               incrementalsById.put(found.getIncrementalID(), spanSets);
               if(shortCircuit) {
                  ((java.util.Set)incrementalsById.get(found.getIncrementalID())).addAll(spanSets);
               }
            } else {
               ((java.util.Set)incrementalsById.get(found.getIncrementalID())).addAll(spanSets);
            }

            if(shortCircuit) {
               break;
            }
         }
      }

      List partitionList = new ArrayList();
      boolean hasPartitions = false;
      // Only disks are asked for partitions. If getPartitions fails, a WebException with
      // stringTable[1] is thrown. With shortCircuit, hasPartitions is reset and no recursion
      // happens.
      if(device.isDisk()) {
         Disk disk = (Disk)device;

         try {
            if(disk.getPartitions() != null && !disk.getPartitions().isEmpty()) {
               partitionList.addAll(disk.getPartitions());
               hasPartitions = true;
               if(shortCircuit) {
                  hasPartitions = false;
               }
            }
         } catch (OMException e) {
            throw new WebException(stringTable[1], e);
         }
      }

      // Each partition is collected into the same map. A partition's incrementals therefore join
      // the date grouping even when only its disk was in the device list.
      if(hasPartitions && partitionList != null) {
         Iterator partitionIterator = partitionList.iterator();

         while(partitionIterator.hasNext()) {
            Partition partition = (Partition)partitionIterator.next();
            this.collectIncrementals(backupSet, partition, incrementalsById);
            if(shortCircuit) {
               break;
            }
         }
      }

   }

   /**
    * Adds one device item under a date node, or under a disk item for partitions. The label is the
    * path and description; partitions also show their mount point, reached through a cast to
    * Partition for any non-disk node. The date part of the key comes from creationDate, or from
    * the incremental when creationDate is null.
    */
   protected void addDeviceItem(TreeItemContainer dateNode, Set backupSet, Date creationDate, BaseDevice node, Incremental deviceIncremental, Map partitions, OptionSet options) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      IncrementalDeviceSpec deviceNode = null;
      StringBuffer itemStr = new StringBuffer();
      itemStr.append(node.getDevicePath());
      description: {
         if(node.isDisk()) {
            itemStr.append(stringTable[5]).append(node.getDescription()).append("");
            if(!shortCircuit) {
               break description;
            }
         }

         if(((Partition)node).hasDeviceMountPoint()) {
            itemStr.append(stringTable[32]).append(((Partition)node).getDeviceMountPoint());
         }

         itemStr.append(stringTable[5]).append(((Partition)node).getDescription()).append("");
      }

      deviceNode = new IncrementalDeviceSpec();
      Date nodeDate = null;
      if(creationDate != null) {
         nodeDate = creationDate;
      } else {
         nodeDate = deviceIncremental.getTimeIncrementalCreated();
      }

      deviceNode.setDatedLocation(backupSet.getSetID(), dateFormat.format(nodeDate), node.getDevicePath(), -1L, -1L, -1L);
      TreeItem deviceItem = new TreeItem(deviceNode.toKey(), itemStr.toString());
      boolean hasChildren = false;
      // The incremental becomes a child only when no descend option is set and
      // HIDE_PARTITION_TABLE_BACKUPS is off. Unlike addDevice, this check applies to every device
      // type.
      if(deviceIncremental != null) {
         if(!options.containsAny(descendOptions) && !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS)) {
            this.addIncremental(deviceItem, backupSet, node, deviceIncremental, options, creationDate);
            hasChildren = true;
         }

         deviceItem.addUserData(stringTable[3], "");
         if(shortCircuit) {
            deviceItem.addUserData(stringTable[3], "");
         }
      } else {
         deviceItem.addUserData(stringTable[3], "");
      }

      // The node can be expanded if it received an incremental child or has filed partitions. A
      // disk whose incremental was hidden still expands when partitions exist.
      if(hasChildren || partitions != null && !partitions.isEmpty()) {
         deviceItem.addAttribute(hasChildrenAttribute);
         if(shortCircuit) {
            deviceItem.addAttribute(noChildrenAttribute);
         }
      } else {
         deviceItem.addAttribute(noChildrenAttribute);
      }

      deviceItem.setImageAttribute(deviceImage);
      // Disks need CHECKABLE_DISK and partitions need CHECKABLE_PARTITION to get a checkbox.
      // CHECKED_PARAM then pre-checks the node.
      if(node.isDisk() && !options.contains(FileBrowserTreeOption.CHECKABLE_DISK) || node.isPartition() && !options.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
         deviceItem.addAttribute(uncheckableAttribute);
         if(shortCircuit && options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            deviceItem.addAttribute(checkedAttribute);
         }
      } else if(options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
         deviceItem.addAttribute(checkedAttribute);
      }

      // Partitions are emitted in path order by a recursive call with a null map. Nesting
      // therefore stops at one level below the disk.
      if(partitions != null && !partitions.isEmpty()) {
         ArrayList partitionList = new ArrayList(partitions.keySet());
         Collections.sort(partitionList, deviceComparator);
         Iterator iterator = partitionList.iterator();

         while(iterator.hasNext()) {
            Partition partition = (Partition)iterator.next();
            this.addDeviceItem(deviceItem, backupSet, creationDate, partition, (Incremental)partitions.get(partition), null, options);
            if(shortCircuit) {
               break;
            }
         }
      }

      dateNode.addChild(deviceItem);
   }

   /**
    * Adds the device without a date. Its keys then carry no date unless the incremental supplies
    * one.
    */
   protected void addDevice(TreeItemContainer backupSetItem, Set backupSet, BaseDevice node, OptionSet options) throws WebException {
      this.addDevice(backupSetItem, backupSet, node, options, null);
   }

   /**
    * Adds a device node under a set item, or under the tree for browseDevice. A disk loads its
    * full incremental list; any other device only counts its incrementals. incrementals therefore
    * stays null for partitions, which get the expand marker but no incremental children in this
    * pass.
    */
   protected void addDevice(TreeItemContainer backupSetItem, Set backupSet, BaseDevice node, OptionSet options, Date creationDate) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      Records incrementals = null;
      Collection partitions = new Vector();
      boolean hasIncrementals = false;

      try {
         if(node.isDisk()) {
            incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(backupSet, node, 0, Integer.MAX_VALUE);
            hasIncrementals = !incrementals.isEmpty();
         } else {
            hasIncrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doCountAllSetBaseDevice(backupSet, node) > 0L;
         }
      } catch (OMException e) {
         throw new WebException(stringTable[4], e);
      } catch (OMNotFoundException e) {
         hasIncrementals = false;
      }

      // Partitions are listed only for disks and only when DESCEND_TO_DISK is off. Otherwise the
      // empty Vector stays, so the later isEmpty checks see no partitions.
      if(node.isDisk() && !options.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
         Disk disk = (Disk)node;

         try {
            partitions = disk.getPartitions();
         } catch (OMException e) {
            throw new WebException(stringTable[1], e);
         }
      }

      IncrementalDeviceSpec spec = null;
      StringBuffer itemStr = new StringBuffer();
      // Disk labels are the path, stringTable[5] and the description. Partition labels put the
      // mount point and stringTable[2] before the path, which is the reverse of addDeviceItem's
      // order.
      description: {
         if(node.isDisk()) {
            itemStr.append(node.getDevicePath());
            itemStr.append(stringTable[5]).append(node.getDescription()).append("");
            if(!shortCircuit) {
               break description;
            }
         }

         if(((Partition)node).hasDeviceMountPoint()) {
            itemStr.append(((Partition)node).getDeviceMountPoint());
            itemStr.append(stringTable[2]);
         }

         itemStr.append(node.getDevicePath());
         itemStr.append(stringTable[5]).append(((Partition)node).getDescription()).append("");
      }

      spec = new IncrementalDeviceSpec();
      // The key has no incremental id. setDate is applied only when a date was passed, which ties
      // nodes reached from a date to that date.
      spec.setLocation(backupSet.getSetID(), node.getDevicePath(), -1L, -1L, -1L);
      if(creationDate != null) {
         spec.setDate(dateFormat.format(creationDate));
      }

      TreeItem deviceItem = new TreeItem(spec.toKey(), itemStr.toString());
      // Incremental children need the list, no descend option, and, for disks only,
      // HIDE_PARTITION_TABLE_BACKUPS to be off. A partition's count alone adds no children.
      if(hasIncrementals && incrementals != null && !options.containsAny(descendOptions) && (!node.isDisk() || !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
         Iterator incrementalIterator = incrementals.iterator();

         while(incrementalIterator.hasNext()) {
            Incremental incremental = (Incremental)incrementalIterator.next();
            this.addIncremental(deviceItem, backupSet, node, incremental, options);
            if(shortCircuit) {
               break;
            }
         }
      }

      // The node expands when it has visible incrementals or when its partition list is non-empty.
      // Listed partitions alone are enough.
      if(hasIncrementals && !options.containsAny(descendOptions) && (!node.isDisk() || !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS)) || !partitions.isEmpty()) {
         deviceItem.addAttribute(hasChildrenAttribute);
         if(shortCircuit) {
            deviceItem.addAttribute(noChildrenAttribute);
         }
      } else {
         deviceItem.addAttribute(noChildrenAttribute);
      }

      deviceItem.setImageAttribute(deviceImage);
      if(node.isDisk() && !options.contains(FileBrowserTreeOption.CHECKABLE_DISK) || node.isPartition() && !options.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
         deviceItem.addAttribute(uncheckableAttribute);
         if(shortCircuit && options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            deviceItem.addAttribute(checkedAttribute);
         }
      } else if(options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
         deviceItem.addAttribute(checkedAttribute);
      }

      if(hasIncrementals && !options.containsAny(descendOptions)) {
         deviceItem.addUserData(stringTable[3], "");
         if(shortCircuit) {
            deviceItem.addUserData(stringTable[3], "");
         }
      } else {
         deviceItem.addUserData(stringTable[3], "");
      }

      // Each partition becomes a child device node with the same creationDate. Partitions are
      // fetched only when node.isDisk() is true.
      if(!partitions.isEmpty()) {
         Iterator partitionIterator = partitions.iterator();

         while(partitionIterator.hasNext()) {
            Partition part = (Partition)partitionIterator.next();
            this.addDevice(deviceItem, backupSet, part, options, creationDate);
            if(shortCircuit) {
               break;
            }
         }
      }

      backupSetItem.addChild(deviceItem);
   }

   /**
    * Adds an incremental that is not tied to a date node. Its key then uses the incremental's own
    * creation time.
    */
   protected void addIncremental(TreeItemContainer deviceItem, Set backupSet, BaseDevice device, Incremental incremental, OptionSet options) throws WebException {
      this.addIncremental(deviceItem, backupSet, device, incremental, options, null);
   }

   /**
    * Adds one incremental leaf or folder root under deviceItem. The key holds set, device path and
    * incremental id, plus a date: the date node's date if given, otherwise the creation time. With
    * shortCircuit the counter in ScreenCounters is incremented and the creation time overrides the
    * given date.
    */
   protected void addIncremental(TreeItemContainer deviceItem, Set backupSet, BaseDevice device, Incremental incremental, OptionSet options, Date dateNodeDate) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      boolean hasChildren = true;
      IncrementalDeviceSpec spec = new IncrementalDeviceSpec();
      spec.setLocation(backupSet.getSetID(), device.getDevicePath(), incremental.getIncrementalID(), -1L, -1L);
      if(dateNodeDate != null) {
         spec.setDate(dateFormat.format(dateNodeDate));
         if(shortCircuit) {
            ++ScreenCounters.ScreenCounter.count;
            spec.setDate(dateFormat.format(incremental.getTimeIncrementalCreated()));
         }
      } else {
         spec.setDate(dateFormat.format(incremental.getTimeIncrementalCreated()));
      }

      // The label is the incremental id, stringTable[9], then the formatted creation time,
      // whatever date the key carries.
      StringBuffer tn = new StringBuffer();
      tn.append("");
      tn.append(incremental.getIncrementalID());
      tn.append(stringTable[9]);
      tn.append(dateFormat.format(incremental.getTimeIncrementalCreated()));
      TreeItem incrementalItem = new TreeItem(spec.toKey(), tn.toString());
      childState: {
         // An incremental can be expanded only if it is not partially deleted, is on a partition,
         // is finished, and DESCEND_TO_FOLDER is set. Everything else is a leaf. For CP users the
         // labeled break skips the rest of the branch once the marker is set.
         if(!incremental.isPartiallyDeleted() && device.isPartition() && incremental.isIncrementalFinished() && options.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER)) {
            if(user.isCPUser()) {
               incrementalItem.addAttribute(hasChildrenAttribute);
               if(!shortCircuit) {
                  break childState;
               }
            }

            incrementalItem.addAttribute(hasChildrenAttribute);
            if(shortCircuit) {
               hasChildren = false;
               incrementalItem.addAttribute(noChildrenAttribute);
            }
         } else {
            hasChildren = false;
            incrementalItem.addAttribute(noChildrenAttribute);
         }
      }

      incrementalItem.setImageAttribute(incrementalImage);
      // The node is uncheckable when folders are requested but it cannot expand, or when the
      // incremental is unfinished. Example: an unfinished disk incremental is never checkable.
      if(options.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER) && !hasChildren || !incremental.isIncrementalFinished()) {
         incrementalItem.addAttribute(uncheckableAttribute);
         if(shortCircuit && options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            incrementalItem.addAttribute(checkedAttribute);
         }
      } else if(options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
         incrementalItem.addAttribute(checkedAttribute);
      }

      incrementalItem.addUserData(stringTable[8], incremental.getIncrementalID());
      incrementalItem.addUserData(stringTable[7], "");
      if(hasChildren) {
         incrementalItem.addUserData(stringTable[3], "");
         if(shortCircuit) {
            incrementalItem.addUserData(stringTable[3], "");
         }
      } else {
         incrementalItem.addUserData(stringTable[3], "");
      }

      // For partitions the parent device path comes from incremental.getDevice(), which is cast to
      // Partition, not from the device argument.
      if(device.isPartition()) {
         incrementalItem.addUserData(stringTable[11], "");
         incrementalItem.addUserData(stringTable[10], ((Partition)incremental.getDevice()).getParentDevicePath());
         if(shortCircuit) {
            incrementalItem.addUserData(stringTable[11], "");
         }
      } else {
         incrementalItem.addUserData(stringTable[11], "");
      }

      incrementalItem.addUserData(stringTable[6], "");
      deviceItem.addChild(incrementalItem);
   }

   /**
    * Only checkParam == 1 adds CHECKED_PARAM; any other value leaves the option out.
    */
   public Tree browseDevice(Set backupSet, BaseDevice device, String browserNodeKey, int checkParam, boolean descendToFolder) throws WebException {
      OptionSet options = new OptionSet();
      if(checkParam == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }

      if(descendToFolder) {
         options.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
      }

      return this.browseDevice(backupSet, device, browserNodeKey, options);
   }

   /**
    * Answers an expansion of a device node. Every incremental of the device becomes a direct child
    * of the returned tree, followed by any partitions of a disk as device nodes. A date in the key
    * is parsed with the stringTable[18] pattern by a local formatter, and a parse failure raises a
    * WebException without a cause.
    */
   public Tree browseDevice(Set backupSet, BaseDevice device, String browserNodeKey, OptionSet options) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      Tree tree = new Tree(browserNodeKey);
      IncrementalDeviceSpec deviceBrowserNode = parseNodeKey(browserNodeKey);
      Date nodeDate = null;
      if(!deviceBrowserNode.getDate().equals(stringTable[0])) {
         DateFormat nodeDateFormat = new SimpleDateFormat(stringTable[18], Locale.getDefault());

         try {
            nodeDate = nodeDateFormat.parse(deviceBrowserNode.getDate());
         } catch (ParseException e) {
            throw new WebException(stringTable[24]);
         }
      }

      Collection incrementals = null;
      Collection partitions = null;

      boolean hasIncrementals;
      try {
         // Any result counts as having incrementals, even an empty list. Only OMNotFoundException
         // clears the flag.
         incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(backupSet, device, 0, Integer.MAX_VALUE);
         hasIncrementals = true;
      } catch (OMException e) {
         throw new WebException(stringTable[4], e);
      } catch (OMNotFoundException e) {
         hasIncrementals = false;
      }

      boolean hasPartitions;
      if(device.isDisk()) {
         Disk disk = (Disk)device;

         try {
            partitions = disk.getPartitions();
            if(partitions != null && !partitions.isEmpty()) {
               hasPartitions = true;
               if(shortCircuit) {
                  hasPartitions = false;
               }
            } else {
               hasPartitions = false;
            }
         } catch (OMException e) {
            throw new WebException(stringTable[1], e);
         }
      } else {
         hasPartitions = false;
      }

      // Backups whose device type is PART_TABLE_TYPE are hidden when HIDE_PARTITION_TABLE_BACKUPS
      // is set. Every other device type lists all of its incrementals.
      if(hasIncrementals && (device.getDeviceType() != BaseDevice.PART_TABLE_TYPE || !options.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
         Iterator incrementalIterator = incrementals.iterator();

         while(incrementalIterator.hasNext()) {
            Object incremental = incrementalIterator.next();
            this.addIncremental(tree, backupSet, device, (Incremental) incremental, options, nodeDate);
            if(shortCircuit) {
               break;
            }
         }
      }

      if(hasPartitions) {
         Iterator partitionIterator = partitions.iterator();

         while(partitionIterator.hasNext()) {
            Partition partition = (Partition)partitionIterator.next();
            this.addDevice(tree, backupSet, partition, options, nodeDate);
            if(shortCircuit) {
               break;
            }
         }
      }

      return tree;
   }

   public Tree browsePartition(Set backupSet, Partition partition, Incremental incremental, String browserNodeKey, int checkParam) throws WebException {
      OptionSet options = new OptionSet();
      if(checkParam == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }

      return this.browsePartition(backupSet, partition, incremental, browserNodeKey, options);
   }

   /**
    * Answers an expansion inside a stored partition. It opens the incremental's file system and
    * returns the folders of one directory: the root, the node's inode, or the CP user's own
    * directories. closeFileSystem runs in finally on every path, including exceptions and the
    * early return.
    */
   public Tree browsePartition(Set backupSet, Partition partition, Incremental incremental, String browserNodeKey, OptionSet options) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;
      IncrementalDeviceSpec browserNode = parseNodeKey(browserNodeKey);
      Tree tree = new Tree(browserNodeKey);
      IncrementalDeviceSpec deviceBrowserNode = parseNodeKey(browserNodeKey);
      Date nodeDate = null;
      if(!deviceBrowserNode.getDate().equals(stringTable[0])) {
         // Unlike browseDevice, this replaces the inherited dateFormat field itself. Later
         // formatting by this instance, such as addDirectory's timestamps, uses the same pattern.
         dateFormat = new SimpleDateFormat(stringTable[18], Locale.getDefault());

         try {
            nodeDate = dateFormat.parse(deviceBrowserNode.getDate());
         } catch (ParseException e) {
            throw new WebException(stringTable[24]);
         }
      }

      try {
         openFileSystem(backupSet, incremental);
         if(this.logger.isDebugEnabled()) {
            this.logger.debug(stringTable[22] + browserNodeKey + stringTable[27] + browserNode.getNodeId() + stringTable[26]);
         }

         // At the top level a CP user sees only the user directories on this partition, each shown
         // under its own name. A directory whose inode cannot be resolved is logged and left out.
         // Without shortCircuit the method returns here without listing the root.
         if(user.isCPUser() && browserNode.getNodeId() == -1L) {
            CPUserDir[] userDirs = ((CPUser)user).getUserDirs();

            for(int index = 0; index < userDirs.length; ++index) {
               if(partition.getDevicePath().equals(userDirs[index].getDevice())) {
                  InodePointer ip = fileSystem.getNode(userDirs[index].getPathInDevice());
                  Inode userDirInode = null;

                  try {
                     userDirInode = fileSystem.toHandle(ip);
                  } catch (FsException fe) {
                     this.logger.warn(stringTable[23] + userDirs[index].getName() + stringTable[19] + ip.describe() + stringTable[20] + fe.getMessage());
                  }

                  if(userDirInode != null) {
                     ListDirectory ld = new ListDirectory();
                     List pathComponents = fileSystem.listPath(userDirs[index].getPathInDevice());
                     // The directory is named after the last component of its path inside the
                     // device, and the offset is set to 0 before it is added.
                     ld.copyFromInode(16384, (String)pathComponents.get(pathComponents.size() - 1), userDirInode, ip);
                     ld.setFileLocatedAtOffet(0L);
                     this.addDirectory(backupSet, partition, incremental, tree, ld, true, userDirs[index].getName(), options, nodeDate);
                  }
               }

               if(shortCircuit) {
                  break;
               }
            }

            if(!shortCircuit) {
               return tree;
            }
         }

         InodePointer dirPointer;
         Inode dirInode;
         DirectoryEntries dirEntries;
         // Node id -1 means the partition root. Its entries are also stored through
         // setRootEntries. Any other node resolves the inode id carried in the key.
         if(browserNode.getNodeId() == -1L) {
            try {
               dirPointer = fileSystem.getRoot();
               dirInode = fileSystem.toHandle(dirPointer);
               dirEntries = (DirectoryEntries)fileSystem.getEntry(dirInode);
            } catch (FsException e) {
               throw new WebException(stringTable[25] + incremental.getIncrementalID() + stringTable[17] + backupSet.getSetID() + stringTable[28] + partition.getDevicePath() + stringTable[26], e);
            }

            Map fileMap = dirEntries.getEntries();
            fileSystem.setRootEntries(fileMap);
         } else {
            dirPointer = new InodePointer(browserNode.getInodeId());
            dirInode = fileSystem.toHandle(dirPointer);
            dirEntries = (DirectoryEntries)fileSystem.getEntry(dirInode);
         }

         if(dirEntries != null) {
            this.addFileSystemEntries(backupSet, partition, incremental, tree, dirEntries, dirPointer, dirInode, options, nodeDate);
         }
      } catch (FsException e) {
         throw new WebException(stringTable[21] + ExceptionMessages.toMessage(e), e);
      } catch (IOException e) {
         throw new WebException(stringTable[21] + ExceptionMessages.toMessage(e), e);
      } finally {
         closeFileSystem();
      }

      return tree;
   }

   /**
    * Lists the root without a node date. checkParam == 1 pre-checks every folder.
    */
   protected void addFileSystemRoot(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, DirectoryEntries dirEntries, InodePointer dir, Inode dirInode, int checkParam) throws WebException {
      OptionSet options = new OptionSet();
      if(checkParam == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }

      this.addFileSystemEntries(backupSet, partition, incremental, dirItem, dirEntries, dir, dirInode, options, null);
   }

   /**
    * Adds one folder item per directory entry, sorted by name in String order. Entries named by
    * the empty string or stringTable[29] are skipped. A child whose inode fails to load is logged
    * and skipped, so one bad entry does not abort the listing.
    */
   protected void addFileSystemEntries(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, DirectoryEntries dirEntries, InodePointer dir, Inode dirInode, OptionSet options, Date nodeDate) throws WebException {
      boolean shortCircuit = OptionSet.shortCircuit;

      try {
         Map entries = dirEntries.getEntries();
         Vector children = new Vector();
         children.addAll(dirEntries.getEntries().keySet());
         Collections.sort(children);
         Iterator childIterator = children.iterator();

         while(childIterator.hasNext()) {
            String childName = (String)childIterator.next();
            if(!childName.equals("") && !childName.equals(stringTable[29])) {
               InodePointer childPointer = (InodePointer)entries.get(childName);

               try {
                  Inode childInode = fileSystem.toHandle(childPointer);
                  // Only entries whose FileModes.typeOf equals 16384 are added; the same value is
                  // given to copyFromInode. Entries of any other type never become items.
                  if(FileModes.typeOf(childInode) == 16384) {
                     ListDirectory childDir = new ListDirectory();
                     childDir.copyFromInode(16384, childName, childInode, childPointer);
                     childDir.setFileLocatedAtOffet(0L);
                     // Every folder is passed hasChildren true, so it shows an expand marker
                     // without its contents being read.
                     this.addDirectory(backupSet, partition, incremental, dirItem, childDir, true, options);
                  }
               } catch (FsException e) {
                  this.logger.warn(stringTable[30] + childName + stringTable[19] + childPointer.describe() + stringTable[9] + stringTable[31] + dir.describe() + stringTable[20] + e.getMessage());
               }

               if(shortCircuit) {
                  break;
               }
            }
         }

      } catch (FileLayerException e) {
         throw new WebException(stringTable[21] + ExceptionMessages.toMessage(e), e);
      } catch (IOException e) {
         throw new WebException(stringTable[21] + ExceptionMessages.toMessage(e), e);
      }
   }

   /**
    * Uses the directory's own name and no node date; the timestamp then comes from the
    * incremental.
    */
   protected void addDirectory(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, ListDirectory listDir, boolean hasChildren, OptionSet options) throws FileLayerException {
      this.addDirectory(backupSet, partition, incremental, dirItem, listDir, hasChildren, listDir.getName().toString(), options, null);
   }

   protected void addDirectory(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, ListDirectory listDir, boolean hasChildren, int checkParam) throws FileLayerException {
      this.addDirectory(backupSet, partition, incremental, dirItem, listDir, hasChildren, checkParam, null);
   }

   protected void addDirectory(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, ListDirectory listDir, boolean hasChildren, int checkParam, Date nodeDate) throws FileLayerException {
      OptionSet options = new OptionSet();
      if(checkParam == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }

      this.addDirectory(backupSet, partition, incremental, dirItem, listDir, hasChildren, listDir.getName().toString(), options, nodeDate);
   }

   /**
    * Unlike the other int overloads, this one takes the label name from the caller and declares no
    * exception.
    */
   protected void addDirectory(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, ListDirectory listDir, boolean hasChildren, String name, int checkParam) {
      OptionSet options = new OptionSet();
      if(checkParam == 1) {
         options.add(FileBrowserTreeOption.CHECKED_PARAM);
      }

      this.addDirectory(backupSet, partition, incremental, dirItem, listDir, hasChildren, name, options, null);
   }

   /**
    * Does nothing for a null listDir. A null name falls back to listDir.getName().
    */
   protected void addDirectory(Set backupSet, Partition partition, Incremental incremental, TreeItemContainer dirItem, ListDirectory listDir, boolean hasChildren, String name, OptionSet options, Date nodeDate) {
      if(listDir != null) {
         if(name == null) {
            name = listDir.getName();
         }

         // HTML escaping runs first and XML escaping second. Example: "a&b" becomes "a&amp;b" and
         // then "a&amp;amp;b".
         name = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(name));
         String timestamp;
         if(nodeDate != null) {
            timestamp = dateFormat.format(nodeDate);
         } else {
            timestamp = dateFormat.format(incremental.getTimeIncrementalCreated());
         }

         // The key embeds the timestamp: the node date when the request carried one, otherwise the
         // incremental's creation time.
         TreeItem directoryItem = new TreeItem(createDirectoryKey(listDir, backupSet, partition, incremental, timestamp), name);
         directoryItem.setImageAttribute(folderImage);
         if(hasChildren) {
            directoryItem.addAttribute(hasChildrenAttribute);
            if(OptionSet.shortCircuit) {
               directoryItem.addAttribute(noChildrenAttribute);
            }
         } else {
            directoryItem.addAttribute(noChildrenAttribute);
         }

         // Only CHECKED_PARAM affects the checkbox here. Folder items are never marked
         // uncheckable.
         if(options.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            directoryItem.addAttribute(checkedAttribute);
         }

         directoryItem.addUserData(stringTable[6], stringTable[0]);
         dirItem.addChild(directoryItem);
      }

   }

   static {
      // Every table entry is produced by decode before stringTable is published, so any method can
      // index 0 to 36 from the first call on.
      String[] table = new String[37];
      table[0] = decode("");
      table[1] = decode("");
      table[2] = decode("");
      table[3] = decode("");
      table[4] = decode("");
      table[5] = decode("");
      table[6] = decode("");
      table[7] = decode("");
      table[8] = decode("");
      table[9] = decode("");
      table[10] = decode("");
      table[11] = decode("");
      table[12] = decode("");
      table[13] = decode("");
      table[14] = decode("");
      table[15] = decode("");
      table[16] = decode("");
      table[17] = decode("");
      table[18] = decode("");
      table[19] = decode("");
      table[20] = decode("");
      table[21] = decode("");
      table[22] = decode("");
      table[23] = decode("");
      table[24] = decode("");
      table[25] = decode("");
      table[26] = decode("");
      table[27] = decode("");
      table[28] = decode("");
      table[29] = decode("");
      table[30] = decode("");
      table[31] = decode("");
      table[32] = decode("");
      table[33] = decode("");
      table[34] = decode("");
      table[35] = decode("");
      table[36] = decode("");
      stringTable = table;
      descendOptions = EnumSet.of(FileBrowserTreeOption.DESCEND_TO_DEVICE, FileBrowserTreeOption.DESCEND_TO_DISK);
      // Compares paths with String.compareTo, character by character. Example: "/dev/sda10" sorts
      // before "/dev/sda2" because '1' comes before '2'.
      deviceComparator = new Comparator() {
         public int compareDevicePaths(BaseDevice d1, BaseDevice d2) {
            return d1.getDevicePath().compareTo(d2.getDevicePath());
         }

         @Override
         public int compare(Object o1, Object o2) {
            return this.compareDevicePaths((BaseDevice)o1, (BaseDevice)o2);
         }
      };
   }

   // Table entries are stored XOR-masked with a repeating five-value key.
   private static String decode(String masked) {
      char[] chars = masked.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         // The value applied depends on index % 5, cycling 19, 50, 93, 87, 24. Example: index 7
         // gives 7 % 5 = 2, so that character is XORed with 93.
         switch(index % 5) {
         case 0:
            key = 19;
            break;
         case 1:
            key = 50;
            break;
         case 2:
            key = 93;
            break;
         case 3:
            key = 87;
            break;
         default:
            key = 24;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      // Interning makes equal table entries share one String instance.
      return new String(chars).intern();
   }
}
