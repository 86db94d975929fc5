/*
 * Builds and edits the web-side setup for a database restore task (`RestoreDBTask`) from request
 * parameters, page attributes and a cached XML tree of a backup's databases and tables.
 * `validateTask` checks the selected set, instance and incremental IDs and, when encryption is on,
 * the passphrase. `getTask` loads the XML `Document` through `loadDoc`, then `prepDoc` marks the
 * chosen instance, database or table nodes and copies restore options onto the root element. It
 * then serializes the tree into a new task. The user's session parameters are shared state across
 * requests: they hold the `Document` and the three IDs it was loaded for, and `getTask` clears
 * them once a task is returned.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreDBTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.mysql.tree.DocumentSerializer;
import com.dalralin.backup.server.web.mysql.tree.StateIdentifierParser;
import com.dalralin.backup.server.web.mysql.ActionUrlBuilder;
import com.dalralin.backup.server.web.WebTaskBinding;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Binds restore-task web pages to `RestoreDBTask`; the set, instance and incremental objects,
 * `params`, `data`, `errors` and `user` come from `TaskUtil`.
 */
public class RestoreDBTaskUtil extends TaskUtil implements WebTaskBinding
{
	private static Logger logger;
	/**
	 * The current user's session parameters, which outlive one request; used here as a cache for
	 * the loaded `Document` and the IDs it belongs to.
	 */
	protected Parameters sessionParams;
	protected RestoreDBTask task;
	protected Document doc;
	/**
	 * Serialized form of `doc` after `prepDoc`, handed to the task.
	 */
	protected String docString;
	/**
	 * Raw selection lists read from page attributes; `loadStateIDs` splits them into the arrays
	 * below.
	 */
	protected String oneStateList;
	protected String twoStateList;
	protected String mysqlInstanceDescription;
	boolean isEncrypted;
	protected String passphrase;
	protected String oneStateIDs[];
	protected String twoStateIDs[];
	private boolean overwrite;
	private boolean keepbackup;
	private boolean useCurrentOnServer;
	private boolean useCurrentOnHost;
	public static final String RESTORE_XML_VERSON = "";
	
	/**
	 * Filled once by the static block; the code reads its entries only by fixed index.
	 */
	private static final String[] STRINGS;
	static {
		{
			// Each pass through the loop turns one encoded string into a value and stores it in
			// the next slot. `state` starts at -1, so the default branch fills slot 0. Each case n
			// then fills slot n+1 and moves `state` to n+1, and case 35 fills slot 36 and ends the
			// loop, so 37 passes fill the array in order.
			String[] decoded = new String[37];
			int index = 0;
			String encoded = "";
			int state = -1;
			boolean done = false;
			do {
				int current = state;
				char chars[] = encoded.toCharArray();
				int k = 0;
				// XOR each character with a five-value rolling key
				while(k < chars.length)
				{
					char c = chars[k];
					byte key;
					// The key depends only on the character's position; for example, character 7
					// gives 7 % 5 = 2 and is XORed with 85.
					switch(k % 5)
					{
						case 0: // '\0'
							key = 42;
							break;

						case 1: // '\001'
							key = 117;
							break;

						case 2: // '\002'
							key = 85;
							break;

						case 3: // '\003'
							key = 51;
							break;

						default:
							key = 13;
							break;
					}
					chars[k] = (char)(c ^ key);
					k++;
				}

				// Interning makes equal decoded values share one `String` instance.
				String value = (new String(chars)).intern();
				switch(current)
				{
					default:
						decoded[index] = value;
						index = 1;
						encoded = "";
						state = 0;
						break;

					case 0: // '\0'
						decoded[index] = value;
						index = 2;
						encoded = "";
						state = 1;
						break;

					case 1: // '\001'
						decoded[index] = value;
						index = 3;
						encoded = "";
						state = 2;
						break;

					case 2: // '\002'
						decoded[index] = value;
						index = 4;
						encoded = "";
						state = 3;
						break;

					case 3: // '\003'
						decoded[index] = value;
						index = 5;
						encoded = "";
						state = 4;
						break;

					case 4: // '\004'
						decoded[index] = value;
						index = 6;
						encoded = "";
						state = 5;
						break;

					case 5: // '\005'
						decoded[index] = value;
						index = 7;
						encoded = "";
						state = 6;
						break;

					case 6: // '\006'
						decoded[index] = value;
						index = 8;
						encoded = "";
						state = 7;
						break;

					case 7: // '\007'
						decoded[index] = value;
						index = 9;
						encoded = "";
						state = 8;
						break;

					case 8: // '\b'
						decoded[index] = value;
						index = 10;
						encoded = "";
						state = 9;
						break;

					case 9: // '\t'
						decoded[index] = value;
						index = 11;
						encoded = "";
						state = 10;
						break;

					case 10: // '\n'
						decoded[index] = value;
						index = 12;
						encoded = "";
						state = 11;
						break;

					case 11: // '\013'
						decoded[index] = value;
						index = 13;
						encoded = "";
						state = 12;
						break;

					case 12: // '\f'
						decoded[index] = value;
						index = 14;
						encoded = "";
						state = 13;
						break;

					case 13: // '\r'
						decoded[index] = value;
						index = 15;
						encoded = "";
						state = 14;
						break;

					case 14: // '\016'
						decoded[index] = value;
						index = 16;
						encoded = "";
						state = 15;
						break;

					case 15: // '\017'
						decoded[index] = value;
						index = 17;
						encoded = "";
						state = 16;
						break;

					case 16: // '\020'
						decoded[index] = value;
						index = 18;
						encoded = "";
						state = 17;
						break;

					case 17: // '\021'
						decoded[index] = value;
						index = 19;
						encoded = "";
						state = 18;
						break;

					case 18: // '\022'
						decoded[index] = value;
						index = 20;
						encoded = "";
						state = 19;
						break;

					case 19: // '\023'
						decoded[index] = value;
						index = 21;
						encoded = "";
						state = 20;
						break;

					case 20: // '\024'
						decoded[index] = value;
						index = 22;
						encoded = "";
						state = 21;
						break;

					case 21: // '\025'
						decoded[index] = value;
						index = 23;
						encoded = "";
						state = 22;
						break;

					case 22: // '\026'
						decoded[index] = value;
						index = 24;
						encoded = "";
						state = 23;
						break;

					case 23: // '\027'
						decoded[index] = value;
						index = 25;
						encoded = "";
						state = 24;
						break;

					case 24: // '\030'
						decoded[index] = value;
						index = 26;
						encoded = "";
						state = 25;
						break;

					case 25: // '\031'
						decoded[index] = value;
						index = 27;
						encoded = "";
						state = 26;
						break;

					case 26: // '\032'
						decoded[index] = value;
						index = 28;
						encoded = "";
						state = 27;
						break;

					case 27: // '\033'
						decoded[index] = value;
						index = 29;
						encoded = "";
						state = 28;
						break;

					case 28: // '\034'
						decoded[index] = value;
						index = 30;
						encoded = "";
						state = 29;
						break;

					case 29: // '\035'
						decoded[index] = value;
						index = 31;
						encoded = "";
						state = 30;
						break;

					case 30: // '\036'
						decoded[index] = value;
						index = 32;
						encoded = "";
						state = 31;
						break;

					case 31: // '\037'
						decoded[index] = value;
						index = 33;
						encoded = "";
						state = 32;
						break;

					case 32: // ' '
						decoded[index] = value;
						index = 34;
						encoded = "";
						state = 33;
						break;

					case 33: // '!'
						decoded[index] = value;
						index = 35;
						encoded = "";
						state = 34;
						break;

					case 34: // '"'
						decoded[index] = value;
						index = 36;
						encoded = "";
						state = 35;
						break;

					case 35: // '#'
						decoded[index] = value;
						done = true;
						break;
				}
			} while(!done);
			STRINGS = decoded;
		}
		// The logger is set up after `STRINGS` in the same static block.
		logger = Logger.getLogger(com.dalralin.backup.server.web.util.taskutil.RestoreDBTaskUtil.class.getName());
	}
	/**
	 * `doc` stays null until `validateDoc` or `loadDoc` fills it from the session or the worker
	 * server.
	 */
	protected RestoreDBTaskUtil(String name, User user, Host host, PageData data,
            WebRequestContext context) {
	    super(name, user, host, data, context);
	    doc = null;
	    mysqlInstanceDescription = null;
	    sessionParams = context.getUser().getSessionParams();
	}	

	/**
	 * Takes any cached `Document` from the session without checking which instance, set or
	 * incremental it was built for; `loadDoc` performs that check.
	 */
	protected void validateDoc()
	{
		if(sessionParams.containsKey(STRINGS[15]))
			doc = (Document)sessionParams.getObject(STRINGS[15]);
	}

	/**
	 * An error is added only when both lists are absent, so either list alone is enough. The error
	 * is stored in `errors` rather than thrown here.
	 */
	protected void validateStateLists()
		throws WebDisplayErrorException
	{
		oneStateList = data.getAttributes().getString(STRINGS[21]);
		twoStateList = data.getAttributes().getString(STRINGS[18]);
		if(oneStateList == null && twoStateList == null)
			super.errors.addError(STRINGS[20], STRINGS[22]);
		// The guard avoids building the concatenated messages when debug logging is off.
		if(logger.isDebugEnabled())
		{
			if(oneStateList != null)
				logger.debug(STRINGS[17] + oneStateList + STRINGS[19]);
			if(twoStateList != null)
				logger.debug(STRINGS[16] + twoStateList + STRINGS[19]);
		}
	}

	protected void validatePassphrase()
	{
		// `set` is null until `loadSet` succeeds; with no set there is nothing to check.
		if(set == null)
			return;
		if(set.isUsingEncryption())
		{
			passphrase = super.params.getString(STRINGS[14], null);
			// A passphrase of only whitespace counts as missing.
			if(passphrase == null || passphrase.trim().length() < 1)
				super.errors.addError(STRINGS[14], STRINGS[13]);
		}
	}

	protected void loadStateIDs()
	{
		// A null list becomes an empty array, so the loops in `setCheckedStates` then do nothing.
		oneStateIDs = oneStateList == null ? new String[0] : StringUtils.split(oneStateList, "");
		twoStateIDs = twoStateList == null ? new String[0] : StringUtils.split(twoStateList, "");
	}

	/**
	 * Requires `doc` to be loaded and the ID arrays split first, as `getTask` does; both steps
	 * change `doc` in place.
	 */
	protected void prepDoc()
		throws WebException, WebDisplayErrorException
	{
		setCheckedStates();
		setInstanceRestoreInfo();
	}

	protected void setInstanceRestoreInfo()
	{
		Element element = doc.getDocumentElement();
		// Each of the four boolean request options is written onto the root element as the text
		// form of its `Boolean`.
		element.setAttribute(STRINGS[8], super.params.getBool(STRINGS[8]).toString());
		element.setAttribute(STRINGS[5], super.params.getBool(STRINGS[5]).toString());
		element.setAttribute(STRINGS[4], super.params.getBool(STRINGS[4]).toString());
		element.setAttribute(STRINGS[7], super.params.getBool(STRINGS[7]).toString());
		element.setAttribute(STRINGS[6], "");
	}

	/**
	 * Each ID is parsed into a database index and a table index. A database index of -1 marks the
	 * whole instance (the root element). A table index of -1 marks a whole database; otherwise one
	 * table inside that database is marked. For example, an ID parsed to database 2 and table -1
	 * marks the third database element. Accumulated errors are checked after each database or
	 * table entry; the instance branch skips that check through `continue`.
	 */
	protected void setCheckedStates()
		throws WebException, WebDisplayErrorException
	{
		for(int i = 0; i < oneStateIDs.length; i++)
		{
			ActionUrlBuilder id = StateIdentifierParser.parse(oneStateIDs[i]);
			// The indices are `long` and are cast to `int` before being used as node-list
			// positions.
			if(id.getDatabaseIndex() == -1L)
			{
				setInstanceState("");
				continue;
			}
			if(id.getTableIndex() == -1L)
				setDBState((int)id.getDatabaseIndex(), "");
			else
				setTableState((int)id.getDatabaseIndex(), (int)id.getTableIndex(), "");
			handleErrors();
		}

		for(int i = 0; i < twoStateIDs.length; i++)
		{
			ActionUrlBuilder id = StateIdentifierParser.parse(twoStateIDs[i]);
			if(id.getDatabaseIndex() == -1L)
			{
				setInstanceState("");
				continue;
			}
			if(id.getTableIndex() == -1L)
				setDBState((int)id.getDatabaseIndex(), "");
			else
				setTableState((int)id.getDatabaseIndex(), (int)id.getTableIndex(), "");
			handleErrors();
		}

	}

	protected void setInstanceState(String state)
	{
		doc.getDocumentElement().setAttribute(STRINGS[33], state);
	}

	protected void setDBState(int i, String state)
	{
		// `i` counts matching elements across the whole document in document order. `item` returns
		// null when out of range, so with 3 such elements and `i = 5` an error is recorded instead
		// of an exception being thrown.
		Node node = doc.getElementsByTagName(STRINGS[30]).item(i);
		if(node == null || node.getNodeType() != Node.ELEMENT_NODE)
			super.errors.addError(STRINGS[31], STRINGS[32]);
		else
			((Element)node).setAttribute(STRINGS[33], state);
	}

	/**
	 * `j` is counted only among the matching descendants of the chosen database element. A missing
	 * database and a missing table record different error messages.
	 */
	protected void setTableState(int i, int j, String state)
	{
		Node node = doc.getElementsByTagName(STRINGS[30]).item(i);
		if(node != null && node.getNodeType() == Node.ELEMENT_NODE)
		{
			node = ((Element)node).getElementsByTagName(STRINGS[35]).item(j);
			if(node == null || node.getNodeType() != Node.ELEMENT_NODE)
				super.errors.addError(STRINGS[31], STRINGS[34]);
			else
				((Element)node).setAttribute(STRINGS[33], state);
		} else
		{
			super.errors.addError(STRINGS[31], STRINGS[32]);
		}
	}

	/**
	 * Reuses the session's `Document` only when it and all three cached IDs are present and match
	 * the current instance, set and incremental IDs. Otherwise it drops the cached tree, fetches a
	 * new one from the worker server, and caches it with those IDs so a later request for the same
	 * backup can skip the fetch. Failures become entries in `errors`.
	 */
	protected void loadDoc()
		throws WebDisplayErrorException
	{
		String cachedInstanceID = null;
		Long cachedSetID = null;
		Long cachedIncrementalID = null;
		if(sessionParams.containsKey(STRINGS[25]))
			cachedInstanceID = sessionParams.getString(STRINGS[25]);
		if(sessionParams.containsKey(STRINGS[23]))
			cachedSetID = sessionParams.getLong(STRINGS[23]);
		if(sessionParams.containsKey(STRINGS[26]))
			cachedIncrementalID = sessionParams.getLong(STRINGS[26]);
		doc = (Document)sessionParams.getObject(STRINGS[15]);
		if(doc != null && cachedInstanceID != null && cachedIncrementalID != null && cachedSetID != null && cachedInstanceID.equals(super.mysqlInstanceID) && cachedSetID.longValue() == super.setID && cachedIncrementalID.longValue() == super.mysqlIncrementalID)
		{
			// Cache hit: `doc` already holds the right tree.
			;
		} else
		{
			if(sessionParams.containsKey(STRINGS[15]))
				sessionParams.remove(STRINGS[15]);
			WorkerServerClient serverClient = null;
			try
			{
				serverClient = super.getWorkerServerClient();
			}
			catch(WebException e)
			{
				super.errors.addError(STRINGS[24], e.getMessage());
				handleErrors();
			}
			try
			{
				doc = serverClient.loadDocument(super.user, super.host, super.mysqlInstanceID, super.setID, super.mysqlIncrementalID);
			}
			catch(ServerException e)
			{
				super.errors.addError(STRINGS[27], e.getMessage());
				handleErrors();
			}
			sessionParams.setObject(STRINGS[15], doc);
			sessionParams.setString(STRINGS[25], super.mysqlInstanceID);
			sessionParams.setLong(STRINGS[23], super.setID);
			sessionParams.setLong(STRINGS[26], super.mysqlIncrementalID);
		}
		handleErrors();
	}

	/**
	 * The three ID checks run with `false`. Only a full validation also reads the cached tree and
	 * requires a selection list. If loading the set fails, that exception is ignored, which leaves
	 * the passphrase unchecked.
	 */
	@Override
	public void validateTask(boolean full) throws WebException,
			WebDisplayErrorException 
	{
		validateSet(false);
		validateMYSQLInstance(false);
		validateMYSQLIncremental(false);
		if (full) 
		{
			validateDoc();
			validateStateLists();
		}
		try 
		{
			loadSet();
			validatePassphrase();
		} 
		catch (WebDisplayErrorException e) 
		{
		}
		// The instance description comes from the session, with an empty default when none is
		// stored.
		mysqlInstanceDescription = sessionParams.getString(STRINGS[36], "");

		
	}
	
	@Override
	protected boolean isDefaultSave()
    {
        return false;
    }
	
	/**
	 * Needs `mysqlInstance`, `set` and `mysqlIncremental` to be loaded already, which `getTask`
	 * does before calling it.
	 */
	protected RestoreDBTask newTask() throws WebException, WebDisplayErrorException 
	{
		return new RestoreDBTask(mysqlInstance.getMysqlInstanceID().toString(),
								set.getSetID(), mysqlIncremental.getIncremental().getIncrementalID(),
								mysqlInstance.getPartition().getDevicePath());
	}

	/**
	 * Builds the task only once per object; later calls only refresh the passphrase. The session
	 * cache keys are removed on every call, so the next restore page fetches a new tree. A
	 * serialization failure is turned into a `WebException`.
	 */
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException 
	{
		if (task == null)
		{
			loadSet();
			loadMYSQLInstance();
			loadMYSQLIncremental();
			loadStateIDs();
			loadDoc();
			prepDoc();
			try 
			{
				docString = DocumentSerializer.serialize(doc);
			} 
			catch (TransformerException e) 
			{
				throw new WebException(STRINGS[29]);
			}
			task = newTask();
			task.setDocString(docString);
			task.setInstanceDescription(mysqlInstance.getDescription());
		}
		task.setPassphrase(passphrase);
		sessionParams.remove(STRINGS[15]);
		sessionParams.remove(STRINGS[25]);
		sessionParams.remove(STRINGS[23]);
		sessionParams.remove(STRINGS[26]);
		return task;
	}

	@Override
	public void setTask(Task task) 
	{
        // A task of any other type fails the cast with `ClassCastException`.
        this.task = (RestoreDBTask)task;
	}

	@Override
	public void validateTaskIsPossible() 
	{
		//Nothing to validate
	}

	@Override
	public void initTemplateForTask() throws WebException 
	{
        // -1 is used as the default when the parameter is absent, and in that case the encryption
        // lookup is skipped.
        long setID = params.getLong(STRINGS[2], -1);
        if(setID != -1)
            putEncryption(setID);
        putTimeIncrementalCreated();
	}

	/**
	 * Looks up the set through the peer client and, when it uses encryption, puts two attributes
	 * for the template. A set that is not found is ignored; other lookup errors are rethrown with
	 * the host name.
	 */
	private void putEncryption(long setID)
		throws WebException
	{
        try
        {
            if(PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host).isUsingEncryption())
            {
                data.getAttributes().put(STRINGS[10], STRINGS[9]);
                data.getAttributes().put(STRINGS[12], STRINGS[9]);
            }
        }
        catch(OMException re)
        {
            throw new WebException(STRINGS[11] + host.getHostName() + "");
        }
        catch(OMNotFoundException e) { }
	}

	protected void putTimeIncrementalCreated()
		throws WebException
	{
        // Returns silently unless the set, instance and incremental parameters are all present.
        if(!params.containsKey(STRINGS[2]) || !params.containsKey(STRINGS[0]) || !params.containsKey(STRINGS[3]))
            return;
        validateSet(false);
        validateMYSQLInstance(false);
        validateMYSQLIncremental(false);
		// Load failures are swallowed so the template still renders without the creation time.
		try
		{
	        loadMYSQLInstance();
	        loadMYSQLIncremental();
	        data.getAttributes().put(STRINGS[1], mysqlIncremental.getIncremental().getTimeIncrementalCreated());
		}
		catch (WebDisplayErrorException e)
		{
		}
	}

	/**
	 * Copies the task's values back into `params` as strings; `"" +` turns a null value into the
	 * text "null". The parameters must be set before `putTimeIncrementalCreated`, which returns
	 * early when any of them is missing.
	 */
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException 
	{
        RestoreDBTask restoreMysqlTask = (RestoreDBTask)task;
        super.params.setString(STRINGS[36], "" + restoreMysqlTask.getInstanceDescription());
        super.params.setString(STRINGS[0], "" + restoreMysqlTask.getMysqlInstanceID());
        super.params.setString(STRINGS[3], "" + restoreMysqlTask.getMysqlIncrementalID());
        super.params.setString(STRINGS[2], "" + restoreMysqlTask.getSetID());
        putTimeIncrementalCreated();
        putEncryption(restoreMysqlTask.getSetID());		
	}

	@Override
	public String getTaskOptionTemplateName() 
	{
		return STRINGS[28];
	}

	@Override
	protected int[] getRequiredPermissions() {
		return RestoreDBTask.REQUIRED_PERMISSIONS;
	}
}
