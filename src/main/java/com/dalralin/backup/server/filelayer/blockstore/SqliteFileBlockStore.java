/*
 * A block store over an sqlite database file, reached only through two static factories. create
 * builds a store for a new database with a minimum block record count and vacuum mode, opens the
 * JDBC connection, then configures it with set id, device path, page size and encryption type.
 * open builds one for an existing file, opens the connection, then runs initialize. In both, the
 * connection must be open first, because configure and initialize work through it. The driver
 * class name, store type and URL prefix come from a string table built at class load.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;

/** A block store backed by an sqlite database file. */
public class SqliteFileBlockStore extends SqliteJDBCBlockStore {
	/**
	 * Must stay above urlPrefix: static fields initialize in textual order, so a prefix declared
	 * earlier would read a null array.
	 */
	private static final String[] strings = decode(new String[] { "", "", "" });
	
    private final String driverClassName = strings[0];
    private final String storeType = strings[1];
    private static final String urlPrefix = strings[2];
    
    /** Removes the XOR mask from the message strings. */
    private static String[] decode(String[] masked) {
    	String[] result = new String[masked.length];
    	for (int i = 0; i < masked.length; i++) {
    		char[] chars = masked[i].toCharArray();
    		for (int j = 0; j < chars.length; j++) {
    			int mask;
    			// Same position-mod-5 XOR scheme as the other store classes, with this class's own
    			// five mask values.
    			switch (j % 5) {
    			case 0:
    				mask = 13;
    				break;
    			case 1:
    				mask = 84;
    				break;
    			case 2:
    				mask = 95;
    				break;
    			case 3:
    				mask = 86;
    				break;
    			default:
    				mask = 51;
    				break;
    			}
    			chars[j] = (char) (chars[j] ^ mask);
    		}
    		result[i] = new String(chars).intern();
    	}
    	return result;
    }
    
	public static SqliteFileBlockStore create(File databaseFile, int minimumBlockRecordCount,  VacuumMode vacuumMode, 
			    long setId, String devicePath, int pageSize, EncryptionType encryptionType,
			    BlockStoreContext context)
	throws BlockStoreException
	{
		SqliteFileBlockStore blockStore = new SqliteFileBlockStore(databaseFile, minimumBlockRecordCount, vacuumMode, context);
        // Loads the driver and opens the connection with auto-commit off, which configure relies
        // on.
        blockStore.openConnection();
        blockStore.configure(setId, devicePath, pageSize, encryptionType);
        
        return blockStore;
	}
    
    /** Open an existing block store
     * 
     * @param databaseFile
     * @return	The sqlite blockstore
     * @throws BlockStoreException 
     */
	public static SqliteFileBlockStore open(File databaseFile, BlockStoreContext context)
	throws BlockStoreException
	{
		SqliteFileBlockStore blockStore = new SqliteFileBlockStore(databaseFile, context);
        blockStore.openConnection();
        // initialize runs only after the connection exists, for an already-created database.
        blockStore.initialize();
        return blockStore;
	}
	

    /** Constructor for creating a new block store.
     */
    private SqliteFileBlockStore(File databaseFile, int minimumBlockRecordCount, VacuumMode vacuumMode, BlockStoreContext context) {
    	super(databaseFile, minimumBlockRecordCount, vacuumMode, context);
    }
    
    /** Constructor for opening an existing block store.
     */
    private SqliteFileBlockStore(File databaseFile, BlockStoreContext context) {
    	super(databaseFile, context);
    }    

    @Override
    public String getStoreType() {
    	return storeType;
    }
    
   /**
     * @return	The JDBC driver class name
     */
    @Override
    public String getDriverClassName() {
    	return driverClassName;
    }

/* (non-Javadoc)
 * @see com.dalralin.backup.server.filelayer.blockstore.SqliteBlockStoreBase#getConnectionUrl()
 */
@Override
protected String getConnectionUrl() {
	// databasePath is the field inherited from SqliteBlockStoreBase, appended after the prefix.
	return urlPrefix + databasePath;
}
}
