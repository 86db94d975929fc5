/*
 * Keeps one process-wide set of cluster settings backed by a file whose path is a system
 * property's value joined to a fixed file name. The first getInstance call builds the instance,
 * which creates the file if it is absent and then loads it. setProperty and removeProperty each
 * rewrite the whole file through store. getNodeID returns the stored node UUID, or generates one
 * and persists it when the entry is missing or unparsable.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.uuid.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterProperties extends Properties
{
	
	private static Logger logger;
	private static final long serialVersionUID = 1L;
	public static final String RPC_CONTROL_SERVER_IP_PROPERTY_NAME;
	public static final String CLUSTER_NODE_UUID_PROPERTY_NAME;
	public static final String CLUSTER_PROPERTIES_FILE_NAME;
	private static ClusterProperties singleton;
	private File propertiesFile;
	
	/**
	 * Synchronized on the class, so concurrent first calls cannot build two instances that each
	 * load and write the same file.
	 */
	public static synchronized ClusterProperties getInstance(){
		if(singleton == null)
			singleton = new ClusterProperties();
		return singleton;
	}
	
	private ClusterProperties(){
		propertiesFile = new File(getClusterPropertiesLocation());
		load();
	}
	
	public synchronized void load(){
		try {
			// createNewFile does nothing when the file exists, so a first run loads an empty file
			// instead of failing on a missing one.
			propertiesFile.createNewFile();
			if(logger.isDebugEnabled())
				logger.debug(propertyStrings[5] + propertiesFile.getAbsolutePath());
			load(new FileInputStream(propertiesFile));
		} catch (IOException e) {
			logger.error(propertyStrings[4], e);
		}
	}
	
	public synchronized void store(){
		try {
			propertiesFile.createNewFile();
			if(logger.isDebugEnabled()){
				logger.debug(propertyStrings[2] + propertiesFile.getAbsolutePath());
			}
			try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
				store(out, propertyStrings[1]);
			}
		} catch (IOException e) {
			logger.error(propertyStrings[3], e);
		}
	}

	/**
	 * Each change is written to disk at once; a failed write is only logged, so the in-memory
	 * value and the returned previous value still stand.
	 */
	@Override
	public synchronized Object setProperty(String key, String value) {
		Object o = super.setProperty(key, value);
		store();
		return o;
	}
	
	public synchronized Object removeProperty(String key){
		Object o = super.remove(key);
		store();
		return o;
	}
	
	public synchronized UUID getNodeID(){
		String s = getProperty(ClusterProperties.CLUSTER_NODE_UUID_PROPERTY_NAME, null);
		UUID uuid = null;
		try {
			if(s != null)
				uuid = new UUID(s);
		} catch (UUIDFormatException e) {
			uuid = null;
		}
		// Covers both a missing entry and one that failed to parse; the new ID replaces any bad
		// value through setProperty, which also stores the file.
		if(uuid == null){
			uuid = new UUIDGenerator().generate();
			setProperty(ClusterProperties.CLUSTER_NODE_UUID_PROPERTY_NAME, uuid.toString());
		}
		
		return uuid;
	}
	
	public static String getClusterPropertiesLocation(){
		// Nothing is inserted between the property value and the file name, so the property value
		// must already end with a path separator; an unset property yields a path starting with
		// "null".
		return System.getProperty(propertyStrings[0])+""+ClusterProperties.CLUSTER_PROPERTIES_FILE_NAME;
	}

	// Reverses the XOR obfuscation of the class's string constants.
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		int clearIndex = 0;
		while(clearIndex < chars.length){
			int keyId;
			switch(clearIndex % 5){
				case 0:{
					keyId = 28;
					break;
				}
				case 1:{
					keyId = 49;
					break;
				}
				case 2:{
					keyId = 80;
					break;
				}
				case 3:{
					keyId = 83;
					break;
				}
				default:{
					keyId = 39;
				}
			}
			chars[clearIndex] = (char)(chars[clearIndex] ^ keyId);
			clearIndex++;
		}
		return (new String(chars)).intern();
	}
	
	private static final String[] propertyStrings = new String[6];
	static {
		CLUSTER_PROPERTIES_FILE_NAME = decode("");
		RPC_CONTROL_SERVER_IP_PROPERTY_NAME = decode("");
		CLUSTER_NODE_UUID_PROPERTY_NAME = decode("");
		propertyStrings[0] = decode("");
		propertyStrings[1] = decode("");
		propertyStrings[2] = decode("");
		propertyStrings[3] = decode("");
		propertyStrings[4] = decode("");
		propertyStrings[5] = decode("");
		logger = Logger.getLogger(ClusterProperties.class.getName());
	}
}
