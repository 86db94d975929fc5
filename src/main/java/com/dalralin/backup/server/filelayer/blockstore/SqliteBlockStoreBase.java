package com.dalralin.backup.server.filelayer.blockstore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.locks.Lock;

/** Base class for block stores kept in a JDBC (sqlite) database.
 */
public abstract class SqliteBlockStoreBase extends BlockStoreBase {
	private static final String[] strings = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
	});
	
	/** The path to the block store file. */
	protected String databasePath;
    /** The connection resource */
	protected Connection connection;
	protected PreparedStatement getBlockStatement;
	protected PreparedStatement getBlockDataStatement;
	protected PreparedStatement putBlockStatement;
	protected PreparedStatement updateBlockStatement;
    
    /** Removes the XOR mask from the message strings. */
    private static String[] decode(String[] masked) {
    	String[] result = new String[masked.length];
    	for (int i = 0; i < masked.length; i++) {
    		char[] chars = masked[i].toCharArray();
    		for (int j = 0; j < chars.length; j++) {
    			int mask;
    			switch (j % 5) {
    			case 0:
    				mask = 90;
    				break;
    			case 1:
    				mask = 21;
    				break;
    			case 2:
    				mask = 118;
    				break;
    			case 3:
    				mask = 50;
    				break;
    			default:
    				mask = 77;
    				break;
    			}
    			chars[j] = (char) (chars[j] ^ mask);
    		}
    		result[i] = new String(chars).intern();
    	}
    	return result;
    }
    
    /** Constructor.
     * @param databasePath The path to the block store file.
     * @param context The context.
     */
    protected SqliteBlockStoreBase(String databasePath, BlockStoreContext context) {
    	super(context);
    	this.databasePath = databasePath;
    }    

    /**
     * @throws	BlockStoreException	if the connection can't be opened
     */
    protected synchronized void openConnection() throws BlockStoreException
    {
    	try
    	{
	        loadDriver();
            connection = DriverManager.getConnection( getConnectionUrl() );
            connection.setAutoCommit(false);
    	}
        catch (SQLException sqlException)
        {
        	throw new BlockStoreException(strings[5], sqlException);
        }
    }

    
    /** Retrieves a block identified by its key.
     * @param key The key for the block to retrieve.
     * @return null if the block was not found, otherwise the block.
     * @throws BlockStoreException 
     */
    @Override
    public synchronized BlockRecord findBlock(long handleId, long key) throws BlockStoreException {

        try {
            getBlockStatement.setLong(1,key);
            getBlockStatement.setLong(2, handleId);
            
            ResultSet rs = getBlockStatement.executeQuery();
            try {
                if ( ! rs.next() ) {
                    // Not found
                    return null;
                }

                int size = rs.getInt(1);
                int blocksize = rs.getInt(2);
                byte[] data = rs.getBytes(3);
                byte[] hash = rs.getBytes(4);
                
                return new BlockRecord(size, key, blocksize, data, hash);
            } finally {
                rs.close();
            }
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[3] + key, sqlException);
        }
    }
    
    /**
     * @param key The key for the block.
     * @return null if the block was not found, otherwise the block data.
     * @throws BlockStoreException 
     */
    @Override
    public synchronized byte[] getBlockData(long handleId, long key) throws BlockStoreException {
        try {
            getBlockDataStatement.setLong(1,key);
            getBlockDataStatement.setLong(2, handleId);
            
            ResultSet rs = getBlockDataStatement.executeQuery();
            try {
                if ( ! rs.next() ) {
                    // Not found
                    return null;
                }

                return rs.getBytes(1);
            } finally {
                rs.close();
            }
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[18], sqlException);
        }
    }

 
    
    /** Puts a block into the set.
     * @param handleId The id of the handle that writes this block.
     * @param block The block to add.
     */
    @Override
    public synchronized void putBlock(long handleId, BlockData block) throws BlockStoreException {

        try {
            putBlockStatement.setLong(1,block.getKey());
            putBlockStatement.setLong(2,handleId);
            putBlockStatement.setInt(3,block.getBlockSize());
            putBlockStatement.setBytes(4,block.getData());
            putBlockStatement.setBytes(5,block.getHash());
            
            putBlockStatement.executeUpdate();
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[12], sqlException);
        }
    }
    
    public synchronized void updateBlock(long key, long handleId, long lastAccess) throws BlockStoreException {

        try {
            
            updateBlockStatement.setLong(1,key);
            updateBlockStatement.setLong(2, handleId);
            updateBlockStatement.setLong(3, lastAccess);
            
            updateBlockStatement.executeUpdate();
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[8] + key + strings[7] +
            								handleId + "" + lastAccess + "", sqlException);
        }
    }
    


    /** Allocates a new block handle for writing in the given set.
     * @param setId The ID of the set.
     * @param compressionType The compression type of the block.
     * @throws BlockStoreException 
     */
    @Override
    public synchronized BlockWriteHandle allocateBlock(long setId, CompressionType compressionType) throws BlockStoreException
    {
    	if (setId < 0)
    		throw new IllegalArgumentException(strings[1] );
    	
    	beginWrite();
    	
    	try
    	{
	    	int nextId = getLastId() + 1;
	    	
	    	PreparedStatement cmd = connection.prepareStatement(getInsertHandleSql());
	    	
	    	java.util.Date created = new java.util.Date();
	    	
	    	cmd.setInt(1, nextId);
	    	cmd.setLong(2, setId);
	    	cmd.setInt(3, compressionType.getValue());		/* Compression type number. */
	    	cmd.setLong(4, created.getTime());
	    	cmd.executeUpdate();
	    	cmd.close();
	    	

	    	return new BlockHandleImpl(this, nextId, setId, compressionType, created);
    	}
    	catch(Exception ex)
    	{
    		rollbackTransaction();
    		throw new BlockStoreException(strings[0], ex);
    	}    	
    }
    
    /**
     * Gets the id of the last assigned block key.
     */
    protected synchronized int getLastId() throws BlockStoreException
    {
        try
        {
            Statement stmt = connection.createStatement();
            
            ResultSet rs = stmt.executeQuery(getMaxIdSql());
            try
            {
	            if(!rs.next())
	            {
	            	return -1;
	            }
	            
	            return rs.getInt(1);
            }
            finally
            {
            	rs.close();
            	stmt.close();
            }
        }
        catch(SQLException sqlException)
        {
            throw new BlockStoreException(strings[2]);
        }    	
    }
    
    
    /** Gets the number of references to a block.
     * @param blockKey The key which identifies this block.
     * @return The reference count, or -1 if the query returned no row.
     * @throws BlockStoreException 
     */
    protected synchronized int countBlockRefs(long blockKey) throws BlockStoreException {
        try
        {
            PreparedStatement stmt = connection.prepareStatement(getCountRefsSql());
            stmt.setLong(1, blockKey);
            
            ResultSet rs = stmt.executeQuery();
            try
            {
	            if(!rs.next())
	            	return -1;
	            
	            return rs.getInt(1);
            }
            finally
            {
            	rs.close();
            	stmt.close();
            }
        }
        catch(SQLException sqlException)
        {
            throw new BlockStoreException(strings[4] + blockKey);
        }    		
    }
    
    /** Gets the number of versions of a block.
     * @return The version count, or -1 if the query returned no row.
     */
    protected synchronized int countBlockVersions(long blockKey) throws BlockStoreException {
        try
        {
            PreparedStatement stmt = connection.prepareStatement(getCountVersionsSql());
            stmt.setLong(1, blockKey);
            
            ResultSet rs = stmt.executeQuery();
            try
            {
	            if(!rs.next())
	            	return -1;
	            
	            return rs.getInt(1);
            }
            finally
            {
            	rs.close();
            	stmt.close();
            }
        }
        catch(SQLException sqlException)
        {
            throw new BlockStoreException(strings[4] + blockKey);
        }    		
    }
    

    
    /** Opens a block for reading. The block's read lock stays held on success.
     * @param handleId The id of the handle to open.
     * @return The handle to the block.
     * @throws BlockStoreException 
     */
    @Override
    public synchronized BlockReadHandle openBlock(long handleId) throws BlockStoreException {    	
    	if(handleId < 0)
    		throw new IllegalArgumentException(strings[16] + handleId);
    	
    	boolean	locked	= false;
    	Lock	lock	= getBlockLock(handleId).readLock();
    	lock.lock();
    	
    	try
    	{
    	    PreparedStatement cmd = connection.prepareStatement(getSelectHandleSql());
    	    cmd.setLong(1, handleId);
    	    
    	    ResultSet rs = cmd.executeQuery();
    	    try
    	    {
	    	    if(!rs.next())
	    	    	throw new BlockStoreException(strings[15]+ handleId + strings[14] );
	    	    
	    	    long	setId 			= rs.getLong(1);
	    	    CompressionType compressionType = CompressionType.valueOf(rs.getInt(2));
	    	    Date 	lastModified 	= new Date(rs.getLong(3));
	    	    
	    	    locked = true;
	    	    return new BlockHandleImpl(this, handleId, setId, compressionType, lastModified);
    	    }
    	    finally
    	    {
    	    	rs.close();
    	    	cmd.close();
    	    }    	    
    	}
    	catch(SQLException sqlException)
    	{
    		throw new BlockStoreException(strings[17] + handleId);
    	}
    	finally
    	{
    		if(!locked)
    			lock.unlock();
    	}
    }

    
    /**
     * Loads the JDBC driver class.
     * 
     * @post	The driver is assured loaded.
     */
    private void loadDriver()
    {
        String className = getDriverClassName();
        try
        {
             Class.forName(className);
        }
        catch (ClassNotFoundException ex) 
        {
            throw new RuntimeException(strings[9] + getStoreType() +
            							strings[10] + className + "");
        } 
    }
    
	protected synchronized void createSchema() throws SQLException
    {
        Statement stmt = connection.createStatement();
        stmt.execute(getCreateSchemaSql());
        stmt.close();
    }
	
	@Override
	public void beginWrite() throws BlockStoreException
	{
		// Does nothing by default.
	}
    
	@Override
	public synchronized void commitTransaction() throws BlockStoreException
	{
        try {
            connection.commit();
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[6], sqlException);
        }
	}
	
    @Override
    public synchronized void rollbackTransaction() throws BlockStoreException {
        try {
            connection.rollback();
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[13], sqlException);
        }
    }
	
	
	/** Setup all the prepared statements
	 * 
	 * @pre	"connection" is valid, and opened
	 * @throws SQLException 
	 */
	protected synchronized void prepareStatements() throws SQLException
	{
		putBlockStatement = connection.prepareStatement(getInsertBlockSql());
		updateBlockStatement = connection.prepareStatement(getUpdateSql());
		getBlockStatement = connection.prepareStatement(getSelectBlockSql());
		getBlockDataStatement = connection.prepareStatement(getSelectDataSql());
	}

	
	/**
	 * Rolls back any open transaction and closes the connection.
	 */
    @Override
    public synchronized void close() throws BlockStoreException {
        try {
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException sqlException) {
            throw new BlockStoreException(strings[11], sqlException);
        }
    }

	/**
	 * @return	The driver class name
	 */
	abstract protected String getDriverClassName();
	
	/**
	 * @return	The connection string
	 */
	abstract protected String getConnectionUrl();
	
	/**
	 * @return	The sql to create index in the db
	 */
	abstract protected String getIndexSql();
	
	/**
	 * @return	The sql to create schema in the db
	 */
	abstract protected String getCreateSchemaSql();	
	
	abstract protected String getSelectBlockSql();
	abstract protected String getSelectDataSql();
	abstract protected String getInsertBlockSql();
	abstract protected String getUpdateSql();
	abstract protected String getMaxIdSql();
	abstract protected String getInsertHandleSql();
	abstract protected String getSelectHandleSql();
	abstract protected String getCountRefsSql();
	abstract protected String getCountVersionsSql();
	
	/**
	 * Configures the blockstore after a new database has been created
	 * @throws BlockStoreException 
	 */
	abstract protected void configure(long setId, String devicePath, int pageSize,
									  EncryptionType encryptionType) throws SQLException, BlockStoreException;

    /**
     * Perform any initialization on an existing blockstore
     */
	abstract protected void initialize() throws SQLException, BlockStoreException;

}
