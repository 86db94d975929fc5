/*
 * Supplies the shared JDBC persistence logic for table-mapped BaseObject types. Subclasses provide
 * the table and column metadata, the SQL text and the parameter binding through abstract methods,
 * and the static helpers here prepare, execute and close statements and map rows back into
 * objects. doSave sends a modified object to insert or update depending on its new flag, and an
 * update clears the flags only after it has executed. The init* builders assemble SQL from the
 * subclass getters, and the select-by-key builder reuses the finished select statement. Message
 * and SQL fragments come from a strings table that is filled during class initialization.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.RuntimeEnvironment;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public abstract class Peer implements Serializable
{
	/**
	 * Besides logging, the debug level also decides whether getOMNFE builds a fresh exception.
	 */
	private static Logger logger = Logger.getLogger(Peer.class.getName());
	private static final long serialVersionUID = 1L;
	protected abstract BaseObject    newObject       () ;
	protected abstract void          rs2Obj          ( BaseObject bean, ResultSet rs ) throws OMException, SQLException;
	protected abstract void          obj2Statement   ( BaseObject bean, PreparedStatement ps ) throws SQLException;
	protected abstract void          psSetPK         ( BaseObject bean, PreparedStatement ps ) throws SQLException ;
	protected abstract String[]      getCOLUMNS      ();
	protected abstract int           getNumColumns   ();
	protected abstract String        getTABLE_NAME   ();
	protected abstract String        getDATABASE_NAME();
	protected abstract String        getPRIMARYKEY();
	protected abstract String 		 getWHERE_CLAUSE();
	protected abstract String		 getSELECT_PK_WHERE_CLAUSE();
	
	protected abstract String getUPDATE_STATEMENT();
	protected abstract String getDELETE_STATEMENT();
	protected abstract String getSELECT_STATEMENT();
	protected abstract String getSELECT_PK_STATEMENT();
	protected abstract String getINSERT_STATEMENT();
	
	/**
	 * Shared instance, so its stack trace records class initialization rather than the place where
	 * it is thrown.
	 */
	private static OMNotFoundException FAST_OMNFE = new OMNotFoundException();

	/**
	 * Builds a new exception, with a real stack trace, only when stack traces are enabled in the
	 * runtime environment or debug logging is on. Otherwise every caller receives the same shared
	 * instance.
	 */
	public static OMNotFoundException getOMNFE()
	{
		if( RuntimeEnvironment.isStackTraceEnabled() || logger.isDebugEnabled() )
		{
			return new OMNotFoundException();
		}
		else
		{
			return FAST_OMNFE;
		}
	}
	
	/**
	 * Subclasses bind and execute here, using a statement prepared with RETURN_GENERATED_KEYS so
	 * that generated keys can be read back.
	 */
	protected abstract void _doInsertPS              (BaseObject bean, PreparedStatement ps) throws OMException;

	protected static PreparedStatement prepareInsertStatement(	Connection connection, String sql) throws SQLException
	{
		return connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}
	
	protected static PreparedStatement prepareStatement(Connection connection,
			String sql) throws SQLException
	{
		return connection.prepareStatement(sql);
	}

	/**
	 * The result set must be scrollable because _doMultipleSelect jumps with absolute() and
	 * last().
	 */
	protected static PreparedStatement prepareSelectStatement(Connection connection, String sql) throws SQLException
	{
		return connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}
	
	/**
	 * Same as the paged overload with the offset fixed at 0.
	 */
	protected static Records _doMultipleSelect(
			Peer peer,
			PreparedStatement ps,
			int maxRecords
		) throws OMException, OMNotFoundException
	{
		return _doMultipleSelect(peer, ps, 0, maxRecords);
	}
	
	/**
	 * Returns up to maxRecords objects, starting offset rows into the result, and records the full
	 * row count of the result. Example: with 10 rows, offset 2 and maxRecords 3, it reads rows 3,
	 * 4 and 5 and sets the total to 10. The statement must come from prepareSelectStatement, since
	 * the method scrolls the result set.
	 */
	protected static Records _doMultipleSelect(
			Peer peer,
			PreparedStatement ps,
			int offset,
			int maxRecords
		) throws OMException, OMNotFoundException
	{	
		ResultSet rs = null;

		// now check the results
		Records items = new Records( 10 );
		BaseObject data = null;
		
		assert offset >= 0;
		assert maxRecords > 0;
		
		try
		{
			rs = ps.executeQuery();
			// JDBC rows are 1-based, so offset 0 maps to row 1. Positioning past the end means
			// there is nothing to page, which is reported as not found.
			if( rs.absolute( offset + 1 ) == false )
			{
				throw getOMNFE();
			}
			
			while(true)
			{
				// Checked before reading, so the list never grows beyond maxRecords and the cursor
				// is left on the first unread row.
				if(items.size() == maxRecords)
				{
					break;
				}
				
				data = peer.newObject();
				peer.rs2Obj( data, rs );
				items.add( data );
				
				if( rs.next() == false )
				{
					break;
				}
			}
			
			if( items.size() == 0 )
			{
				throw getOMNFE();
			}
			else
			{
				// The total comes from the last row's number, so it counts every row of the query,
				// including those skipped by the offset.
				rs.last();
				items.setTotalRecordsAvailable( rs.getRow() );
			}			
		}
		catch(SQLException e)
		{
			throw new OMException( strings[9], e );
		}
		finally
		{
			closeResultSet( rs );
			rs = null;
		}
		
		return items;
		
	}

	/**
	 * Fills data from a query that must match exactly one row. Zero rows gives not found, and two
	 * or more raise OMException. The object is populated before the second-row check, so it may
	 * already hold values when that error is thrown.
	 */
	protected static void _doSelect(
			BaseObject data,
			PreparedStatement ps
			) throws OMException, OMNotFoundException
	{
		ResultSet         rs         = null;

		try
		{
			rs = ps.executeQuery();
			boolean hasResults;
			hasResults = rs.next();
			
			if( hasResults == false )
			{
				throw getOMNFE();
			}
			
			data.getPeer().rs2Obj( data, rs );

			// more than one matching row is treated as an error
			if( rs.next() )
			{
				throw new OMException( strings[4] );
			}
		}
		catch( SQLException sqle )
		{
			throw new OMException( strings[3], sqle );
		}
		finally
		{
			closeResultSet( rs );
			rs = null;
		}
	}
	
	/**
	 * Assembles the prefix, the table name, an opener, then the columns separated by the separator
	 * fragment, then a closer. A second buffer gains one separator for each column after the
	 * first, so 3 columns add 2, and it is appended at the end.
	 */
	protected static String initInsertStatement(Peer peer)
	{
		//now create the INSERT statements
		StringBuffer insertStatement = new StringBuffer( strings[18] );
		StringBuffer insertStatement2 = new StringBuffer( "" );

		//table name
		insertStatement.append( peer.getTABLE_NAME() );
		insertStatement.append( strings[17] );

		int numColumns = peer.getNumColumns();
		String[] columns = peer.getCOLUMNS();
						
		for( int x = 0; x < numColumns; x++ )
		{
			if ( x > 0 )
			{
				insertStatement.append( strings[16] );
				insertStatement2.append( strings[16] );
			}
								
			insertStatement.append( columns[x] );
			insertStatement2.append( "" );
		}
		insertStatement.append( strings[15] );
		insertStatement.append( insertStatement2 );
		insertStatement.append( "" );
		
		return insertStatement.toString();
	}
	/**
	 * Each column is followed by the assignment fragment and separated from the next by the
	 * separator. The subclass where clause is appended after a space, so the parameter order is
	 * the columns first and then the where-clause values.
	 */
	protected static String initUpdateStatement(Peer peer)
	{
		StringBuffer updateStatement  = new StringBuffer( strings[20] );
		//table name
		updateStatement.append( peer.getTABLE_NAME() );
		
		updateStatement.append(strings[22]);

		int numColumns = peer.getNumColumns();
		String[] columns = peer.getCOLUMNS();
		for( int x = 0; x < numColumns; x++ )
		{
			if ( x > 0 )
			{
				updateStatement.append( strings[16] );
			}
								
			updateStatement.append( columns[x] );
			updateStatement.append( strings[21] );		
		}
		updateStatement.append(" ");
		updateStatement.append( peer.getWHERE_CLAUSE() );
		
		return updateStatement.toString();
	}
	protected static String initDeleteStatement(Peer peer)
	{
		StringBuffer deleteStatement  = new StringBuffer( strings[2] );
		deleteStatement.append( peer.getTABLE_NAME() );
		deleteStatement.append(" ");
		deleteStatement.append( peer.getWHERE_CLAUSE() );
		return deleteStatement.toString();
	}
	
	protected static String initSelectStatement(Peer peer)
	{
		StringBuffer selectStatement  = new StringBuffer( strings[24] );
		selectStatement.append( peer.getTABLE_NAME() );
		return selectStatement.toString();
	}
	
	/**
	 * Reads the subclass's finished select statement, so that statement must already be built
	 * before this runs.
	 */
	protected static String initSelectPKStatement(Peer peer)
	{
		StringBuffer selectStatement  = new StringBuffer( peer.getSELECT_STATEMENT() );
		selectStatement.append(" ");
		selectStatement.append(peer.getSELECT_PK_WHERE_CLAUSE());
		return selectStatement.toString();
	}
	
	/**
	 * After this, doSave skips the object until something sets it modified again.
	 */
	protected static void markObjectSaved( BaseObject obj )
	{
		obj.setNew( false );
		obj.setModified( false );
	}

	/**
	 * The SQL is taken from the object's own peer, so one static entry point serves every table
	 * type.
	 */
	public static void doInsert(
			BaseObject data,
			Connection connection
		)
		throws OMException
	{
		_doInsert( data, connection, data.getPeer().getINSERT_STATEMENT() );
	}

	private static void _doInsert
		(
			BaseObject data,
			Connection connection,
			String statement 
		)
		throws OMException
	{
		PreparedStatement ps = null;

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[5] + statement );
		}

		try
		{
			// The statement is closed in finally whether binding succeeds or fails.
			ps = prepareInsertStatement(connection, statement);
			
			data.getPeer()._doInsertPS( data, ps );
		}
		catch( SQLException sqle )
		{
			throw new OMException( strings[6], sqle );
		}
		finally
		{
			closePreparedStmt( ps );
			ps = null;
		}
	}

	public static void doUpdate(
			BaseObject data,
			Connection connection
		)
		throws OMException
	{
		_doUpdate( data, connection, data.getPeer().getUPDATE_STATEMENT() );
	}

	private static void _doUpdate(
			BaseObject data,
			Connection connection,
			String statement)
			throws OMException
	{
		PreparedStatement ps = null;
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[27] + statement );
		}

		//now update the data
		try
		{
			ps = prepareStatement(connection, statement);
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[28] + statement );
			}
			data.getPeer()._doUpdatePS( data, ps );
		}
		catch( SQLException sqle )
		{
			throw new OMException( strings[29], sqle );
		}
		finally
		{
			closePreparedStmt( ps );
			ps = null;
		}
	}

	/**
	 * Private instance method reached through data.getPeer(), so obj2Statement uses that
	 * subclass's binding order.
	 */
	private void _doUpdatePS(
			BaseObject data,
			PreparedStatement ps
		)
		throws OMException
	{
		try
		{
			obj2Statement( data, ps );

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[25] + data.toString() );
			}

			ps.executeUpdate();
		}
		catch( SQLException sqle )
		{
			throw new OMException( strings[26], sqle );
		}

		// Reached only when executeUpdate did not throw. A failed update leaves the flags set, so
		// a later doSave retries it.
		markObjectSaved( data );
	}

	/**
	 * Opens its own embedded connection and commits the delete. An OMException thrown from
	 * closeConnection in finally replaces any exception already propagating.
	 */
	public static void doDelete(BaseObject data) throws OMException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			doDelete( data, connection );
			connection.commit();
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[10], e );
		}
		finally
		{
			closeConnection( connection );
		}
	}

	public static void doDelete(BaseObject data, Connection connection) throws OMException
	{
		_doDelete( data, connection );
	}

	private static void _doDelete(BaseObject data, Connection connection)
			throws OMException
	{
		PreparedStatement ps = null;
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[7] + data.getPeer().getDELETE_STATEMENT());
		}

		try
		{
 			ps = prepareStatement(connection, data.getPeer().getDELETE_STATEMENT());
			data.getPeer()._doDeletePS( data, ps );
		}
		catch(SQLException sqle)
		{
			throw new OMException( strings[8], sqle );
		}
		finally
		{
			closePreparedStmt( ps );
			ps = null;
		}
	}

	/**
	 * Binds only the key values through psSetPK, because the delete statement's parameters come
	 * from its where clause. The object's new and modified flags are left unchanged.
	 */
	private void _doDeletePS(
			BaseObject data,
			PreparedStatement ps
		)
		throws OMException
	{
		try
		{
			data.getPeer().psSetPK( data, ps );
			ps.executeUpdate();
		}
		catch(SQLException sqle)
		{
			throw new OMException( strings[8], sqle );
		}
	}

	/**
	 * Runs the save in its own embedded connection and commits it, returning the same object it
	 * was given.
	 */
	public static BaseObject doSave(BaseObject data) throws OMException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			doSave( data, connection );
			connection.commit();
		}
		catch ( SQLException e )
		{
			throw new OMException( strings[19], e );
		}
		finally
		{
			closeConnection( connection );
		}
		return data;
	}

	/**
	 * An unmodified object causes no database access, whether or not it is new.
	 */
	public static BaseObject doSave(BaseObject data, Connection connection)
			throws OMException
	{
		if (data.isModified())
		{
			if (data.isNew())
			{
				doInsert( data, connection );
				// Cleared here because the insert path goes through the subclass's _doInsertPS
				// rather than markObjectSaved.
				data.setNew( false );
			}
			else
			{
				doUpdate( data, connection );
			}
		}
		return data;
	}
	
	/**
	 * Never throws. A close failure is logged, and a null result set is logged with a new
	 * NullPointerException so the log carries the caller's stack.
	 */
	public static void closeResultSet( ResultSet rs )
	{
		if( rs != null )
		{
			try
			{
				rs.close();
			}
			catch( SQLException e )
			{
				logger.error( strings[13], e);
			}
		} else
		{
			logger.error( strings[14], new NullPointerException() );
		}
	}

	public static void closePreparedStmt( PreparedStatement ps )
	{
		if( ps != null )
		{
			try
			{
				ps.close();
			}
			catch( SQLException e )
			{
				logger.error( strings[0], e );
			}
		} else
		{
			logger.error( strings[1], new NullPointerException() );
		}
	}

	/**
	 * Unlike the result-set and statement helpers, a close failure here is raised as OMException
	 * instead of only being logged.
	 */
	public static void closeConnection( Connection connection ) throws OMException
	{
		if( connection != null )
		{
			try
			{
				connection.close();
			}
			catch( SQLException e )
			{
				throw new OMException( strings[23], e );
			}
		}
		else
		{
			logger.error( strings[12], new NullPointerException() );
		}
	}

	/**
	 * The close in finally runs even when the commit fails, so the connection is released in both
	 * cases.
	 */
	public static void commitAndCloseConnection(Connection connection)
			throws OMException
	{
		if( connection != null )
		{
			try
			{
				connection.commit();
			}
			catch(SQLException e)
			{
				throw new OMException( strings[11], e );
			} finally
			{
				closeConnection( connection );
			}
		}
		else
		{
			logger.error( strings[12], new NullPointerException() );
		}
	}
	
	
	// ===== Boot Strap Code =====
	
	protected static String DATABASE_NAME;
	/**
	 * Static fields are declared once in Peer, so every subclass shares these single copies.
	 * Per-table values are read through the abstract getters instead.
	 */
	protected static String TABLE_NAME;
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String PRIMARYKEY;

	protected static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;

	/**
	 * Declared before the static block, so the array exists when that block fills it in textual
	 * order.
	 */
	private static final String[] strings = new String[ 30 ];
	
	/**
	 * Pre-incrementing index from -1 fills strings slots 0 through 29 in order. The fields that
	 * follow are assigned through the same decoding path.
	 */
	static
	{
		String temp = "";
		int index = -1;

		// 0
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";
		
		// 1
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";
		
		// 2
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";
		
		// 3
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";
		
		// 4
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 5
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 6
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 7
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 8
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 9
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 10
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 11
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 12
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 13
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 14
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 15
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 16
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 17
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 18
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 19
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 20
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 21
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 22
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 23
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 24
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp = "";

		// 25
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp= "";
		
		// 26
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp= "";
		
		// 27
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp= "";
		
		// 28
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp= "";
		
		// 29		
		strings[ ++index ] = decodeString( xlate( temp ) );
		temp= "";
		
		DATABASE_NAME = decodeString( xlate( temp ) );
		temp = "";
		
		TABLE_NAME = decodeString( xlate( temp ) );
		temp = "";

		// The SQL builders read column data through getNumColumns and getCOLUMNS, not through
		// these fields.
		numColumns = 0;
		COLUMNS = new String[] {}; 
		temp = "";

		WHERE_CLAUSE = decodeString( xlate( temp ) );
		temp = "";

		SELECT_PK_WHERE_CLAUSE = decodeString( xlate( temp ) );
		temp = "";
		
		PRIMARYKEY = decodeString( xlate( temp ) );
		temp = "";

		INSERT_STATEMENT = decodeString( xlate( temp ) );
		temp = "";

		UPDATE_STATEMENT = decodeString( xlate( temp ) );
		temp = "";
		
		DELETE_STATEMENT = decodeString( xlate( temp ) );
		temp = "";
		
		SELECT_STATEMENT = decodeString( xlate( temp ) );
		temp = "";
		
		SELECT_PK_STATEMENT = decodeString( xlate( temp ) );

	}
	
	/**
	 * toCharArray returns a new array, so the in-place changes made in decodeString never touch
	 * the source string.
	 */
	private static char[] xlate(final String string)
	{
		char[] result = string.toCharArray();
		
		// single character strings get an extra mask on their only character
		if( result.length == 1 )
		{
			result[ 0 ] ^= '(';
		}

		return result;
	}
	
	/**
	 * Each character is XORed with one of five masks, chosen by its position mod 5, so index 7
	 * uses the third mask. Applying the same masks a second time restores the input.
	 */
	private static String decodeString(final char[] chars)
	{
		// Same array as the argument, so the caller's array is modified in place.
		final char[] result = chars;
		
		for( int index = 0; index < result.length; index++ )
		{
			switch( index % 5 )
			{
			case 0 :
				result[ index ] ^= 7;
				break;
			case 1 :
				result[ index ] ^= 69;
				break;
			case 2 :
				result[ index ] ^= 126;
				break;
			case 3 :
				result[ index ] ^= 115;
				break;
			case 4 :
			default :
				result[ index ] ^= 40;
			}
		}
		// Interning makes equal results share a single String instance.
		return new String( result ).intern();
	}

}
