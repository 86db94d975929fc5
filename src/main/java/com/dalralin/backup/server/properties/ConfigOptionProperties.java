/*
 * Keeps configuration options in a single Properties instance backed by a file. The file's
 * location is built from a system property plus a fixed file name. The instance is created lazily
 * by getInstance and loads the file when it is built. setProperty, removeProperty and removeAll
 * each change the map and then rewrite the whole file at once. Both getProperty methods treat
 * blank values as missing. File errors are logged and never thrown, so callers cannot tell whether
 * a load or store succeeded.
 */
package com.dalralin.backup.server.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigOptionProperties extends Properties {
    private static Logger logger = null;
    private static final long serialVersionUID = 1;
    public static final String CONFIG_OPTION_PROPERTIES_FILE_NAME;
    /**
     * Created on the first getInstance call; every later call returns this same instance.
     */
    private static ConfigOptionProperties singleton;
    /**
     * Instance field initializers run before the constructor body, so the path is ready when the
     * constructor calls load().
     */
    private File propertiesFile = new File(ConfigOptionProperties.getConfigOptionPropertiesLocation());
    /**
     * Seven messages used for log output, the header comment passed to store(), and the name of
     * the system property that holds the directory.
     */
    private static final String[] messageTable;

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * and load a separate instance.
     */
    public static synchronized ConfigOptionProperties getInstance() {
        if (singleton == null) {
            singleton = new ConfigOptionProperties();
        }
        return singleton;
    }

    private ConfigOptionProperties() {
        this.load();
    }

    public synchronized void load() {
        FileInputStream fis = null;
        try {
            // Creates an empty file if none exists yet, so the first run reads no entries instead
            // of failing with FileNotFoundException.
            this.propertiesFile.createNewFile();
            if (logger.isDebugEnabled()) {
                logger.debug(messageTable[6] + this.propertiesFile.getAbsolutePath());
            }
            fis = new FileInputStream(this.propertiesFile);
            // Properties.load adds entries to the ones already in memory, so loading again keeps
            // keys that are no longer in the file.
            this.load(fis);
        }
        catch (IOException ioe) {
            // An unreadable file is only logged, which leaves the map holding whatever was loaded
            // before the failure.
            logger.error(messageTable[5], ioe);
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (IOException ioe) {
                logger.error(messageTable[1], ioe);
            }
        }
    }

    public synchronized void store() {
        FileOutputStream fos = null;
        try {
            this.propertiesFile.createNewFile();
            if (logger.isDebugEnabled()) {
                logger.debug(messageTable[3] + this.propertiesFile.getAbsolutePath());
            }
            // Opening the stream truncates the file, and store then writes every entry again, so
            // each save replaces the file's full contents.
            fos = new FileOutputStream(this.propertiesFile);
            // Properties.store writes this message as a comment header, followed by a timestamp
            // line, above the entries.
            this.store(fos, messageTable[2]);
        }
        catch (IOException ioe) {
            logger.error(messageTable[0], ioe);
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException ioe) {
                logger.error(messageTable[1], ioe);
            }
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        if (value == null) {
            // Null becomes an empty string because Properties, being a Hashtable, rejects null
            // values. Both getProperty methods then treat that empty string as missing.
            value = "";
        }
        // Returns the previous value for the key, or null if the key was new, as Hashtable.put
        // does.
        Object ret = super.setProperty(key, value);
        this.store();
        return ret;
    }

    public synchronized Object removeProperty(String key) {
        // Removes the key and then rewrites the file; returns the old value, or null if the key
        // was absent.
        Object ret = super.remove(key);
        this.store();
        return ret;
    }

    public synchronized void removeAll() {
        // Clears every entry, then rewrites the file so that it holds only the header.
        super.clear();
        this.store();
    }

    public static String getConfigOptionPropertiesLocation() {
        // The directory property and the file name are joined with no separator between them.
        return System.getProperty(messageTable[4]) + "" + CONFIG_OPTION_PROPERTIES_FILE_NAME;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String ret = super.getProperty(key, defaultValue);
        // A key whose value is missing, empty or only whitespace gives the default. For example, a
        // stored value of "  " trims to length 0, so the default is returned.
        if (ret == null || ret.trim().length() == 0) {
            ret = defaultValue;
        }
        return ret;
    }

    @Override
    public String getProperty(String key) {
        String ret = super.getProperty(key);
        // Values that are blank after trimming are reported as null, which makes them look the
        // same as a key that was never set.
        if (ret == null || ret.trim().length() == 0) {
            ret = null;
        }
        return ret;
    }

    // Decodes the XOR-masked file name and message table
    static {
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // Starting at state 6 sends the first decoded string to the file name. After that, state
        // -1 fills slot 0, and states 0 through 5 fill slots 1 through 6, in order.
        int state = 6;
        String fileName = null;
        decode: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char c = work[at];
                        int mask;
                        // Each char at index p is XORed with the mask for p % 5. For example,
                        // index 8 gives 8 % 5 = 3 and uses case 3.
                        switch (position % 5) {
                            case 0:
                                mask = 5;
                                break;
                            case 1:
                                mask = 95;
                                break;
                            case 2:
                                mask = 37;
                                break;
                            case 3:
                                mask = 99;
                                break;
                            default:
                                mask = 91;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentState) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            // The logger is set here, after its field initializer to null, so it
                            // is ready before getInstance can run load().
                            logger = Logger.getLogger(ConfigOptionProperties.class.getName());
                            break decode;
                        case 6:
                            fileName = value;
                            encoded = "";
                            state = -1;
                            continue decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
        CONFIG_OPTION_PROPERTIES_FILE_NAME = fileName;
        messageTable = decoded;
    }
}
