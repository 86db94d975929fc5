/*
 * Collects the MySQL table files and InnoDB files for one incremental backup and passes them to a
 * SessionWorker, together with a rewritten XML configuration. doWork loads the MYSQLIncremental
 * record by its composite key and parses the XML config. It writes the instance credentials and
 * resolved directories into the config, then builds source/target PathPairs from the database and
 * table elements, pruning unmatched elements from the document. Each target is resolved inside a
 * FileSystemHandle. A file becomes a Settings entry, and a directory contributes its non-directory
 * children. setDataRoot must run before doWork, because doWork opens the FileSystemHandle with the
 * passphrase.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystemHandle;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.fileaccess.DataEntry;
import com.dalralin.backup.server.task.worker.fileaccess.Settings;
import com.dalralin.backup.server.xml.XmlDocument;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * doWork fills host, mysqlIncremental and xmlConfig in that order. The later helpers read these
 * fields, so the helpers are only valid once doWork has set them.
 */
public class MysqlIncrementalWorker extends TaskWorker {
   protected static Logger log;
   /**
    * Both keys are passed to isDefaultPath. sourcePath resolves the directories that are stripped
    * of the mount point to form target paths. configKey resolves the directories used for source
    * paths and written back into the config. The static block runs before any instance
    * initializer, so strings is already filled when these fields read it.
    */
   public String sourcePath = strings[13];
   public static String pathSeparator;
   public String configKey = strings[12];
   public static String dataFileSuffix;
   public static String frmSuffix;
   public static String ibdSuffix;
   public static String tableSuffix;
   public static String fileKeyPrefix;
   public static String innoDataKey;
   public static String innoLogKey;
   public static String outputName;
   public static String xmlResultName;
   protected Host host;
   protected MYSQLIncremental mysqlIncremental;
   protected XmlDocument xmlConfig;
   /**
    * These five values and devicePath are the parts of the key handed to doGetByPK in
    * loadIncremental.
    */
   private long incrementalID;
   private long setID;
   private long instanceIDLeast;
   private long instanceIDMost;
   private String devicePath;
   private String xmlConfigData;
   protected String passphrase;
   protected boolean finished;
   /**
    * A raw Vector of Settings and DataEntry objects that is handed to SessionWorker. doWork only
    * appends to it, so a second run would add its entries again.
    */
   protected Vector entries;
   private static final String[] strings;

   /**
    * Only stores the lookup key and the raw XML text. No loading or parsing happens until doWork.
    */
   public MysqlIncrementalWorker(TaskSignal signal, TaskRun run, long incrementalID, long setID, long instanceIDLeast, long instanceIDMost, String devicePath, String xmlConfigData) {
      super(signal, run);
      this.incrementalID = incrementalID;
      this.setID = setID;
      this.instanceIDLeast = instanceIDLeast;
      this.instanceIDMost = instanceIDMost;
      this.devicePath = devicePath;
      this.xmlConfigData = xmlConfigData;
      this.finished = false;
      this.entries = new Vector();
   }

   @Override
   public void doWork() throws ServerException, InterruptedException {
      // When this copy of breakFlag is nonzero, every loop below stops after its first pass.
      int flag = breakFlag;
      FileSystemHandle fileSystem = null;

      try {
         Host runHost = this.run.getHost();
         this.host = runHost;
         this.mysqlIncremental = this.loadIncremental();
         XmlDocument config = this.loadXmlConfig();
         this.xmlConfig = config;
         this.applyMysqlSettings();
         Vector pathPairs = this.collectBackupFiles();
         // The handle spans the incremental's set, the instance partition and the incremental
         // itself, and it uses the passphrase from setDataRoot. It is assigned before open() so
         // the finally block can close it even if later resolution throws.
         fileSystem = new FileSystemHandle(this.host, this.mysqlIncremental.getIncremental().getSet(), this.mysqlIncremental.getMysqlInstance().getPartition(), this.mysqlIncremental.getIncremental(), this.passphrase);
         fileSystem.open();
         Iterator pairIterator = pathPairs.iterator();

         while(pairIterator.hasNext()) {
            PathPair pathPair = (PathPair)pairIterator.next();
            InodePointer pointer = fileSystem.resolvePath(pathPair.getTarget());
            // A target that is absent from the image is fatal. The exception is a source ending in
            // tableSuffix while flag is zero: that pair is skipped. Any other miss logs whichever
            // paths are known and then throws.
            if (pointer == null) {
               if (pathPair.getSource().endsWith(tableSuffix) && flag == 0) {
                  continue;
               }

               if (pathPair.getSource() != null) {
                  log.info(strings[8] + pathPair.getSource());
               }

               if (pathPair.getTarget() != null) {
                  log.info(strings[4] + pathPair.getTarget());
               }

               if (pathPair.getSource() == null && pathPair.getTarget() == null) {
                  log.info(strings[5]);
               }

               throw new ServerException(strings[7] + pathPair.getSource() + strings[3]);
            }

            Inode inode = fileSystem.toHandle(pointer);
            // 16384 is the directory file type; anything else is added as a single file
            if (FileModes.getFileType(inode) != 16384) {
               // A non-directory is looked up by its target path and paired with its source path.
               // With flag zero the loop then moves on, so the listing below runs only for
               // directory inodes.
               FileSystemHandle.NodeRef node = fileSystem.getNode(pathPair.getTarget());
               if (node == null) {
                  throw new ServerException(strings[7] + pathPair.getSource() + strings[3]);
               }

               this.entries.add(new Settings(node, pathPair.getSource()));
               if (flag == 0) {
                  continue;
               }
            }

            // A directory is expanded one level. Each child name other than the empty name, and
            // other than strings[2] while flag is zero, is checked. Only non-directory children
            // are added, with both paths extended by pathSeparator and the name.
            Map children = fileSystem.getDirectory(inode).getEntries();
            Iterator nameIterator = children.keySet().iterator();

            while(nameIterator.hasNext()) {
               String name = (String)nameIterator.next();
               if (!name.equals("") && (!name.equals(strings[2]) || flag != 0)) {
                  Inode child = fileSystem.toHandle((InodePointer)children.get(name));
                  if (FileModes.getFileType(child) != 16384) {
                     FileSystemHandle.NodeRef childNode = fileSystem.getNode(pathPair.getTarget() + pathSeparator + name);
                     this.entries.add(new Settings(childNode, pathPair.getSource() + pathSeparator + name));
                  }

                  if (flag != 0) {
                     break;
                  }
               }
            }

            if (flag != 0) {
               break;
            }
         }

         try {
            // The serialized config is appended after every file entry, so it is last in the list
            // given to SessionWorker. Serialization failures become ServerException without their
            // cause.
            this.entries.add(new DataEntry(this.xmlConfig.toBytes(), xmlResultName));
         } catch (TransformerException e) {
            throw new ServerException(strings[9]);
         } catch (UnsupportedEncodingException e) {
            throw new ServerException(strings[6]);
         }

         // sessionWorker.doWork runs inside the try block, so the file system stays open while it
         // is called.
         SessionWorker sessionWorker = new SessionWorker(this.signal, this.run, outputName, 0, this.entries, Long.valueOf(65549L));
         sessionWorker.doWork();
      } finally {
         if (fileSystem != null) {
            fileSystem.close();
         }

      }

   }

   /**
    * Splits the host UUID into its most and least significant bits for the lookup, so this.host
    * must already be set. The instance ID is passed most-significant first, the reverse of the
    * constructor's order. OM errors and not-found errors both become ServerException and keep
    * their cause.
    */
   protected MYSQLIncremental loadIncremental() throws ServerException {
      MYSQLIncremental incremental = null;

      try {
         incremental = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetByPK(this.incrementalID, this.setID, this.host.getHostID().getMostSignificantBits(), this.host.getHostID().getLeastSignificantBits(), this.devicePath, this.instanceIDMost, this.instanceIDLeast);
      } catch (OMException e) {
         throw new ServerException(strings[17], e);
      } catch (OMNotFoundException e) {
         throw new ServerException(strings[16], e);
      }

      return incremental;
   }

   /**
    * Encodes xmlConfigData with the charset named by strings[25] and parses it with DOM into an
    * XmlDocument. SAX and IO failures are rethrown as ServerException without their cause. A
    * failure to close the byte stream is only logged, so it never masks the result.
    */
   protected XmlDocument loadXmlConfig() throws ServerException {
      XmlDocument xmlDocument = null;
      ByteArrayInputStream stream = null;

      try {
         stream = new ByteArrayInputStream(this.xmlConfigData.getBytes(strings[25]));
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // external entities and DTDs are not resolved
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.parse(stream);
         // Normalizing merges adjacent text nodes. This lets getTagText and getTypeText read a
         // whole value from the first child node.
         document.getDocumentElement().normalize();
         xmlDocument = new XmlDocument(document);
      } catch (ParserConfigurationException e) {
         return xmlDocument;
      } catch (SAXException e) {
         throw new ServerException(strings[23]);
      } catch (IOException e) {
         throw new ServerException(strings[24]);
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Throwable e) {
            log.error(strings[26]);
         }

      }

      return xmlDocument;
   }

   /**
    * Copies the instance user, password, port, socket type and socket, plus the three resolved
    * directories, into secondary elements of the config, so the serialized config carries them.
    * Port and socket type are turned into text by string concatenation. Both xmlConfig and
    * mysqlIncremental must already be loaded.
    */
   protected void applyMysqlSettings() {
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[31], this.mysqlIncremental.getMysqlInstance().getMysqlUser());
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[29], this.mysqlIncremental.getMysqlInstance().getMysqlPass());
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[32], "" + this.mysqlIncremental.getMysqlInstance().getMysqlPort());
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[27], "" + this.mysqlIncremental.getMysqlInstance().getSocketType());
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[28], this.mysqlIncremental.getMysqlInstance().getMysqlSocket());
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[30], this.resolveMysqlDataDir(this.configKey));
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[0], this.resolveInnoDataDir(this.configKey));
      this.xmlConfig.setElementText(XmlDocument.secondaryText, strings[14], this.resolveInnoLogDir(this.configKey));
   }

   /**
    * The key only selects a root attribute to test. A true result makes the resolvers prefer the
    * instance record over the config.
    */
   protected boolean isDefaultPath(String key) {
      return this.xmlConfig.checkRootAttribute(key);
   }

   /**
    * Returns path without its leading prefix; for example, path "/mnt/data/mysql/" with prefix
    * "/mnt/data" gives "/mysql/". A mismatched start throws. A path shorter than the prefix makes
    * substring throw StringIndexOutOfBoundsException, which is turned into a ServerException with
    * a different closing message.
    */
   protected static String stripPrefix(String path, String prefix) throws ServerException {
      try {
         if (!prefix.equals(path.substring(0, prefix.length()))) {
            throw new ServerException(strings[18] + path + strings[20] + prefix + strings[19]);
         } else {
            return path.substring(prefix.length(), path.length());
         }
      } catch (StringIndexOutOfBoundsException e) {
         throw new ServerException(strings[18] + path + strings[20] + prefix + strings[21]);
      }
   }

   /**
    * The lookup order has three steps. With a default key, the instance's data dir is used.
    * Otherwise the primary config element is used, falling back to the instance value when it is
    * empty. A value that is still empty takes the tertiary element. The result always gets a
    * trailing separator.
    */
   protected String resolveMysqlDataDir(String key) {
      String dir;
      if (this.isDefaultPath(key)) {
         dir = this.mysqlIncremental.getMysqlInstance().getMysqlDataDir();
      } else {
         dir = this.xmlConfig.getElementText(XmlDocument.primaryText, strings[10]);
         if (dir.isEmpty()) {
            dir = this.mysqlIncremental.getMysqlInstance().getMysqlDataDir();
         }
      }

      if (dir.isEmpty()) {
         dir = this.xmlConfig.getElementText(XmlDocument.tertiaryText, strings[11]);
      }

      return this.ensureTrailingSeparator(dir);
   }

   /**
    * Follows the same cascade as resolveMysqlDataDir: the instance value when the key is default,
    * otherwise the primary element with an instance fallback, then the tertiary element if the
    * value is still empty.
    */
   protected String resolveInnoDataDir(String key) {
      String dir;
      if (this.isDefaultPath(key)) {
         dir = this.mysqlIncremental.getMysqlInstance().getInnoDataDir();
      } else {
         dir = this.xmlConfig.getElementText(XmlDocument.primaryText, strings[0]);
         if (dir.isEmpty()) {
            dir = this.mysqlIncremental.getMysqlInstance().getInnoDataDir();
         }
      }

      if (dir.isEmpty()) {
         dir = this.xmlConfig.getElementText(XmlDocument.tertiaryText, strings[1]);
      }

      // relative directories are resolved against the MySQL data directory
      if (!dir.startsWith("")) {
         dir = this.collapseSeparators(this.resolveMysqlDataDir(key)) + pathSeparator + this.collapseSeparators(dir);
      }

      return this.ensureTrailingSeparator(dir);
   }

   /**
    * Follows the same three-step cascade for the InnoDB log directory, with its own primary and
    * tertiary element names.
    */
   protected String resolveInnoLogDir(String key) {
      String dir;
      if (this.isDefaultPath(key)) {
         dir = this.mysqlIncremental.getMysqlInstance().getInnoLogDir();
      } else {
         dir = this.xmlConfig.getElementText(XmlDocument.primaryText, strings[14]);
         if (dir.isEmpty()) {
            dir = this.mysqlIncremental.getMysqlInstance().getInnoLogDir();
         }
      }

      if (dir.isEmpty()) {
         dir = this.xmlConfig.getElementText(XmlDocument.tertiaryText, strings[15]);
      }

      // relative directories are resolved against the MySQL data directory
      if (!dir.startsWith("")) {
         dir = this.collapseSeparators(this.resolveMysqlDataDir(key)) + pathSeparator + this.collapseSeparators(dir);
      }

      return this.ensureTrailingSeparator(dir);
   }

   /**
    * The data dir resolved with sourcePath, minus the collapsed mount point, becomes the target
    * directory for every pair. A matched table adds a data-file pair. Type A adds frm and ibd
    * pairs as well. Type B adds a tableSuffix pair when the option equals strings[37], and it
    * marks that InnoDB files are needed.
    */
   protected Vector collectBackupFiles() throws ServerException {
      int flag = breakFlag;
      int needsInnoFiles = 0;
      Vector pathPairs = new Vector();
      String mountPoint = this.collapseSeparators(this.mysqlIncremental.getMysqlInstance().getPartition().getDeviceMountPoint());
      String dataDir = this.resolveMysqlDataDir(this.sourcePath);
      dataDir = this.collapseSeparators(dataDir);
      String collapsedMountPoint = this.collapseSeparators(mountPoint);
      String relativeDataDir = stripPrefix(dataDir, collapsedMountPoint);
      // Read once before the loops, because the option applies to every type B table.
      String optionValue = this.xmlConfig.getElementText(XmlDocument.tertiaryText, strings[39]);
      Element root = this.xmlConfig.getRootElement();
      NodeList databases = this.xmlConfig.getElementsByTagName(strings[36]);
      int databaseIndex = 0;

      while(databaseIndex < databases.getLength()) {
         XmlDatabaseNode database = new XmlDatabaseNode(root, databases.item(databaseIndex));
         // The database is marked pending before its tables are read. Any matched table clears the
         // mark, so only a database with no matched table can be removed afterwards.
         database.setPendingRemoval(true);
         NodeList tables = database.getChildElements(strings[40]);
         int tableIndex = 0;

         while(tableIndex < tables.getLength()) {
            XmlTableNode table = new XmlTableNode(root, database, tables.item(tableIndex));
            table.setPendingRemoval(true);
            if (table.isMatched()) {
               table.setPendingRemoval(false);
               database.setPendingRemoval(false);
               pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), relativeDataDir, this.collapseSeparators(database.getTagText()) + pathSeparator + this.collapseSeparators(table.getTagText()) + dataFileSuffix));
               if (table.isTypeA()) {
                  pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), relativeDataDir, this.collapseSeparators(database.getTagText()) + pathSeparator + this.collapseSeparators(table.getTagText()) + frmSuffix));
                  pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), relativeDataDir, this.collapseSeparators(database.getTagText()) + pathSeparator + this.collapseSeparators(table.getTagText()) + ibdSuffix));
               }

               if (table.isTypeB()) {
                  if (optionValue.compareTo(strings[37]) == 0) {
                     pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), relativeDataDir, this.collapseSeparators(database.getTagText()) + pathSeparator + this.collapseSeparators(table.getTagText()) + tableSuffix));
                  }

                  needsInnoFiles = 1;
               }
            }

            // a removed node shrinks the live NodeList, so the same index is read again
            if (table.removeIfUnmatched() && tableIndex >= 0) {
               --tableIndex;
            }

            ++tableIndex;
            if (flag != 0) {
               break;
            }
         }

         // A removed database shrinks the live list in the same way as the table list, so the
         // index is stepped back to read the same position again.
         if (database.removeIfStale() && databaseIndex >= 0) {
            --databaseIndex;
         }

         ++databaseIndex;
         if (flag != 0) {
            break;
         }
      }

      // The shared InnoDB files are added once, after all databases, together with the strings[38]
      // file in the data directory. This happens only if at least one type B table was matched.
      if (needsInnoFiles != 0) {
         this.addInnoDbFiles(pathPairs);
         pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), relativeDataDir, strings[38]));
      }

      return pathPairs;
   }

   /**
    * The InnoDB data and log dirs are resolved with sourcePath and stripped of the mount point to
    * give the target directories. Sources always sit under the MySQL data dir resolved with
    * configKey. Each added file is also recorded in the config under that same source directory.
    */
   protected void addInnoDbFiles(Vector pathPairs) throws ServerException {
      int flag = breakFlag;
      long logFileCount = 0L;
      String mountPoint = this.mysqlIncremental.getMysqlInstance().getPartition().getDeviceMountPoint();
      String innoDataDir = this.resolveInnoDataDir(this.sourcePath);
      innoDataDir = this.collapseSeparators(innoDataDir);
      String collapsedMountPoint = this.collapseSeparators(mountPoint);
      innoDataDir = stripPrefix(innoDataDir, collapsedMountPoint);
      String innoLogDir = this.resolveInnoLogDir(this.sourcePath);
      innoLogDir = this.collapseSeparators(innoLogDir);
      collapsedMountPoint = this.collapseSeparators(mountPoint);
      innoLogDir = stripPrefix(innoLogDir, collapsedMountPoint);
      String dataFileList = this.xmlConfig.getElementText(XmlDocument.tertiaryText, strings[34]);
      // The config gives only the number of log files, so their names are generated below.
      logFileCount = this.xmlConfig.getElementLong(XmlDocument.tertiaryText, strings[33]);
      String[] dataFiles = dataFileList.split("");
      int dataFileCount = dataFiles.length;

      int index;
      String fileName;
      for(index = 0; index < dataFileCount; ++index) {
         fileName = dataFiles[index];
         fileName = fileName.split("")[0];
         pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), innoDataDir, fileName));
         this.xmlConfig.setElementText(innoLogKey, fileName, fileKeyPrefix + this.collapseSeparators(this.resolveMysqlDataDir(this.configKey)));
         if (flag != 0) {
            break;
         }
      }

      // Log names are strings[35] followed by the index. A count of 2 gives names ending in 0 and
      // 1, and a count of 0 adds none.
      for(index = 0; index < logFileCount; ++index) {
         fileName = strings[35] + index;
         pathPairs.add(this.newPathPair(this.resolveMysqlDataDir(this.configKey), innoLogDir, fileName));
         this.xmlConfig.setElementText(innoDataKey, fileName, fileKeyPrefix + this.collapseSeparators(this.resolveMysqlDataDir(this.configKey)));
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Both paths have the same shape: fileKeyPrefix, the collapsed directory, pathSeparator, then
    * the file name. Only the directory differs, with the target built from targetDir and the
    * source from sourceDir.
    */
   protected PathPair newPathPair(String sourceDir, String targetDir, String fileName) {
      PathPair pathPair = new PathPair();
      pathPair.setTarget(fileKeyPrefix + this.collapseSeparators(targetDir) + pathSeparator + fileName);
      pathPair.setSource(fileKeyPrefix + this.collapseSeparators(sourceDir) + pathSeparator + fileName);
      return pathPair;
   }

   /**
    * Null passes through unchanged. Otherwise the path is collapsed, and a separator is appended
    * only when the result does not already end with one.
    */
   protected String ensureTrailingSeparator(String path) {
      if (path == null) {
         return null;
      } else {
         String result = this.collapseSeparators(path);
         if (!result.endsWith(pathSeparator)) {
            result = result + pathSeparator;
         }

         return result;
      }
   }

   /**
    * replaceAll treats its first argument as a regular expression. The characters of pathSeparator
    * and strings[22] are therefore read as pattern syntax, not as literal text.
    */
   protected String collapseSeparators(String path) {
      return path.replaceAll("" + pathSeparator + strings[22], "");
   }

   /**
    * Stores the passphrase that doWork passes to FileSystemHandle. It must be called before
    * doWork.
    */
   public void setDataRoot(String passphrase) {
      this.passphrase = passphrase;
   }

   // Reverses the single-character mask applied to short table entries.
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // A one-character entry is XORed here and again at position zero in decode. Longer
         // entries are left unchanged by this method.
         chars[0] ^= 0x6a;
      }
      return chars;
   }

   // Decodes an entry of the XOR-masked string table.
   private static String decode(char[] chars) {
      // The key for each character depends only on its index modulo 5, so characters five
      // positions apart share a key. The result is interned.
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 37;
               break;
            case 1:
               key = 26;
               break;
            case 2:
               key = 120;
               break;
            case 3:
               key = 125;
               break;
            default:
               key = 106;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      // Runs at class load, before any constructor or instance field initializer, so sourcePath
      // and configKey can read strings. The output array is sized 41, matching the number of
      // entries.
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         ""
      };
      String[] decoded = new String[41];
      for (int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(toChars(encoded[i]));
      }
      strings = decoded;
      log = Logger.getLogger(MysqlIncrementalWorker.class.getName());
      pathSeparator = "";
      dataFileSuffix = decode(toChars(""));
      frmSuffix = decode(toChars(""));
      ibdSuffix = decode(toChars(""));
      tableSuffix = decode(toChars(""));
      fileKeyPrefix = "";
      innoDataKey = decode(toChars(""));
      innoLogKey = decode(toChars(""));
      outputName = decode(toChars(""));
      xmlResultName = decode(toChars(""));
   }

   /**
    * source is the path given to Settings and used in log messages. target is the path resolved
    * inside the FileSystemHandle. It is an inner class, so newPathPair builds it through this
    * worker and fills it with setters.
    */
   public class PathPair {
      private String source;
      private String target;

      public PathPair() {
      }

      public PathPair(String source, String target) {
         this.source = source;
         this.target = target;
      }

      public String getSource() {
         return this.source;
      }

      public String getTarget() {
         return this.target;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public void setTarget(String target) {
         this.target = target;
      }
   }

   /**
    * parentGroup is the wrapper of the enclosing database element. The inherited parent field
    * holds the root element passed to the constructor.
    */
   public class XmlTableNode extends XmlNodeWrapper {
      private static final String[] strings;
      XmlDatabaseNode parentGroup;

      public XmlTableNode(Element root, XmlDatabaseNode parentGroup, Node item) throws ServerException {
         super(root, item);
         this.parentGroup = parentGroup;
      }

      public String getTypeText() {
         // Expects at least one descendant named strings[2] that has a text child. Otherwise
         // item(0) yields null and the call chain throws NullPointerException.
         return this.node.getElementsByTagName(strings[2]).item(0).getChildNodes().item(0).getNodeValue();
      }

      public boolean isTypeA() {
         return this.getTypeText().equals(strings[0]);
      }

      public boolean isTypeB() {
         return this.getTypeText().equals(strings[1]);
      }

      public boolean isMatched() {
         // Tests the same strings[0] attribute on the root, then the database, then the table. A
         // blank value on any one of them is enough.
         return this.isBlankAttrParent() || this.parentGroup.isBlankAttr() || this.isBlankAttr();
      }

      public boolean removeIfUnmatched() {
         // Removes the element only when it is still pending and unmatched. It returns whether a
         // removal happened, which collectBackupFiles uses to step its index back.
         return this.pendingRemoval && !this.isMatched() ? this.removeFromParent() : false;
      }

      static {
         // Each character is XORed with the key entry at its position modulo 5.
         int[] key = {61, 34, 44, 67, 26};
         String[] encoded = {"", "", ""};
         String[] decoded = new String[3];
         for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
               chars[j] ^= key[j % 5];
            }
            decoded[i] = new String(chars).intern();
         }
         strings = decoded;
      }
   }

   /**
    * Wraps a database element. Its table children are looked up by the fixed tagName built in the
    * static block.
    */
   public class XmlDatabaseNode extends XmlNodeWrapper {
      private static final String tagName;

      public XmlDatabaseNode(Element element, Node item) throws ServerException {
         super(element, item);
      }

      public NodeList getChildElements(String name) {
         // getElementsByTagName searches all descendants, not only direct children, and the
         // returned list is live.
         return this.node.getElementsByTagName(tagName);
      }

      public boolean isSkippable() {
         // True when the database element or the root has a blank strings[0] attribute.
         return this.isBlankAttrOwn() || this.isBlankAttr() || this.isBlankAttrParent();
      }

      public boolean removeIfStale() {
         // Returns true only when a pending, non-skippable database was detached, which tells
         // collectBackupFiles to step its index back.
         return this.pendingRemoval && !this.isSkippable() ? this.removeFromParent() : false;
      }

      static {
         int[] key = {25, 66, 118, 40, 76};
         char[] chars = "".toCharArray();
         for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
         }
         tagName = new String(chars).intern();
      }
   }

   /**
    * Base wrapper that pairs an element with the document root and carries the pendingRemoval
    * mark. The mark starts false, and the subclasses' removal checks read it.
    */
   public class XmlNodeWrapper {
      protected Element node;
      protected Element parent;
      protected boolean pendingRemoval;
      private static final String[] strings;

      public XmlNodeWrapper(Element root, Node item) throws ServerException {
         // Only element nodes can be wrapped. Text or comment items from a NodeList are rejected
         // with a ServerException.
         if (item.getNodeType() != Node.ELEMENT_NODE) {
            throw new ServerException(strings[2]);
         } else {
            this.parent = root;
            this.node = (Element)item;
            this.pendingRemoval = false;
         }
      }

      public String getTagText() {
         // Reads the text of the first descendant named strings[1]. It relies on the normalize
         // call in loadXmlConfig so that a single text node holds the whole value.
         return this.node.getElementsByTagName(strings[1]).item(0).getChildNodes().item(0).getNodeValue();
      }

      public boolean isBlankAttr() {
         return this.node.getAttribute(strings[0]).equals("");
      }

      public boolean isBlankAttrOwn() {
         return this.node.getAttribute(strings[0]).equals("");
      }

      public boolean isBlankAttrParent() {
         // parent is the root element given to the constructor, not the DOM parent of the node.
         return this.parent.getAttribute(strings[0]).equals("");
      }

      public void setPendingRemoval(boolean pendingRemoval) {
         this.pendingRemoval = pendingRemoval;
      }

      protected boolean removeFromParent() {
         // Uses the actual DOM parent, which is not the stored parent field. An already detached
         // node returns false and nothing is removed.
         Node parentNode = this.node.getParentNode();
         if (parentNode == null) {
            return false;
         } else {
            parentNode.removeChild(this.node);
            return true;
         }
      }

      static {
         // Builds the three attribute and tag names with the same position-modulo-5 XOR scheme as
         // XmlTableNode, using its own key array.
         int[] key = {9, 10, 6, 58, 15};
         String[] encoded = {"", "", ""};
         String[] decoded = new String[3];
         for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
               chars[j] ^= key[j % 5];
            }
            decoded[i] = new String(chars).intern();
         }
         strings = decoded;
      }
   }
}
