/*
 * Maps scheduled tasks to rows of the ScheduledTask table and back. Each UUID is stored as a pair
 * of Most and Least long columns, and the task data and recurrence are stored as serialized bytes.
 * The static finders build SQL from the column constants and pass it to PeerStatements with a new
 * ScheduledTask or a new peer. The overridden hooks map single rows: rs2Obj fills a task from a
 * row, obj2Statement binds a task for insert or update, and psSetPK binds only the key. Reading a
 * task also loads its host through HostPeer.
 */
package com.dalralin.backup.server.om;

import static com.dalralin.backup.server.om.PeerStatements.hasBits;
import static com.dalralin.backup.server.om.PeerStatements.uuid;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database operations of the scheduled tasks; the task and its recurrence are stored serialized.
 */
public class ScheduledTaskPeer extends Peer {
	private static final long serialVersionUID = 1L;

	protected static final String TABLE_NAME = "ScheduledTask";
	protected static final String SCHEDULED_TASK_ID_MOST_COL = "scheduledTaskIDMost";
	protected static final String SCHEDULED_TASK_ID_LEAST_COL = "scheduledTaskIDLeast";
	protected static final String SCHEDULED_TASK_NAME_COL = "scheduledTaskName";
	protected static final String HOST_ID_MOST_COL = "stHostIDMost";
	protected static final String HOST_ID_LEAST_COL = "stHostIDLeast";
	protected static final String TASK_COL = "stTask";
	protected static final String RECURRENCE_COL = "stRecurrence";
	protected static final String RECURRENCE_TYPE_COL = "recurrenceType";
	protected static final String TASK_TYPE_COL = "taskType";
	protected static final String FLAGS_COL = "stFlags";
	protected static final String CREATED_BY_COL = "createdBy";
	protected static final String LAST_EDITED_BY_COL = "lastEditedBy";

	/**
	 * Counts only the entries of COLUMNS, here 10; the two key columns are passed to
	 * insertStatement separately.
	 */
	protected static final int numColumns = 10;
	/**
	 * The non-key columns in bind order: obj2Statement must list its values in exactly this order,
	 * followed by the task ID.
	 */
	protected static final String[] COLUMNS = { SCHEDULED_TASK_NAME_COL, HOST_ID_MOST_COL, HOST_ID_LEAST_COL, TASK_COL,
			RECURRENCE_COL, RECURRENCE_TYPE_COL, TASK_TYPE_COL, FLAGS_COL, CREATED_BY_COL, LAST_EDITED_BY_COL };
	/**
	 * A single UUID argument fills both placeholders, Most half first, as in doGetByPK.
	 */
	protected static final String WHERE_CLAUSE = "WHERE " + SCHEDULED_TASK_ID_MOST_COL + " = ? AND "
			+ SCHEDULED_TASK_ID_LEAST_COL + " = ?";
	protected static final String SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
	protected static final String SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
	protected static final String SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
	private static final String INSERT_STATEMENT = PeerStatements.insertStatement(TABLE_NAME, COLUMNS,
			SCHEDULED_TASK_ID_MOST_COL, SCHEDULED_TASK_ID_LEAST_COL);
	protected static final String UPDATE_STATEMENT = PeerStatements.updateStatement(TABLE_NAME, COLUMNS,
			WHERE_CLAUSE);
	protected static final String DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	/**
	 * Starts with a space so it can be appended straight after a WHERE condition.
	 */
	private static final String ORDER_BY_NAME = " ORDER BY " + SCHEDULED_TASK_NAME_COL;

	public ScheduledTaskPeer() {
	}

	public static ScheduledTask doGetByPK(UUID scheduledTaskID) throws OMException, OMNotFoundException {
		return PeerStatements.selectOne(new ScheduledTask(scheduledTaskID), SELECT_PK_STATEMENT, scheduledTaskID);
	}

	/** The scheduled tasks that have all bits of the flags set (2: the system tasks). */
	public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		// The flags value is passed twice, after the page's offset and limit, as both parameters
		// of the hasBits condition.
		return PeerStatements.select(new ScheduledTaskPeer(), SELECT_STATEMENT + " WHERE " + hasBits(FLAGS_COL)
				+ ORDER_BY_NAME, offset, limit, flags, flags);
	}

	public static Records doGetAllEnabled(int offset, int limit) throws OMException, OMNotFoundException {
		return doGetByFlags(BaseScheduledTask.ENABLED, offset, limit);
	}

	public static Records doGetAllHostTaskType(Host host, String taskType, int offset, int limit)
			throws OMException, OMNotFoundException {
		// The host ID fills the two host placeholders and taskType the third; host must not be
		// null, since getHostID is called on it directly.
		return PeerStatements.select(new ScheduledTaskPeer(), SELECT_STATEMENT + " WHERE " + HOST_ID_MOST_COL
				+ " = ? AND " + HOST_ID_LEAST_COL + " = ? AND " + TASK_TYPE_COL + " = ?" + ORDER_BY_NAME, offset, limit,
				host.getHostID(), taskType);
	}

	@Override
	protected BaseObject newObject() {
		// The ID given here is only a placeholder; rs2Obj overwrites it with the ID from the row.
		return new ScheduledTask(new UUID());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseScheduledTask task = (BaseScheduledTask) obj;
		task.scheduledTaskID = new UUID(rs.getLong(SCHEDULED_TASK_ID_MOST_COL), rs.getLong(SCHEDULED_TASK_ID_LEAST_COL));
		task.scheduledTaskName = rs.getString(SCHEDULED_TASK_NAME_COL);
		UUID hostID = PeerStatements.getUUID(rs, HOST_ID_MOST_COL, HOST_ID_LEAST_COL);
		// Cleared first so that a row without a host never leaves an earlier host on the object.
		task.host = null;
		if (hostID != null) {
			try {
				// A host row that is missing altogether is rethrown as a plain OMException, so it
				// does not read as the task itself being absent.
				task.host = HostPeer.doGetByPKIncludeDeleted(hostID);
			} catch (OMNotFoundException e) {
				throw new OMException("Host " + hostID + " of scheduled task " + task.scheduledTaskID + " not found", e);
			}
		}
		task.setTaskData(rs.getBytes(TASK_COL));
		byte[] recurrence = rs.getBytes(RECURRENCE_COL);
		// A NULL column stays null; otherwise the bytes are deserialized and must hold a
		// Recurrence, or the cast fails.
		task.recurrence = recurrence == null ? null : (Recurrence) BaseScheduledTask.deserialize(recurrence);
		task.recurrenceType = rs.getInt(RECURRENCE_TYPE_COL);
		task.taskType = rs.getString(TASK_TYPE_COL);
		task.flags = rs.getInt(FLAGS_COL);
		task.createdBy = rs.getString(CREATED_BY_COL);
		task.lastEditedBy = rs.getString(LAST_EDITED_BY_COL);
		markObjectSaved(obj);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseScheduledTask task = (BaseScheduledTask) obj;
		try {
			// Values follow COLUMNS order with the task ID last. A task without a host passes a
			// null ID through uuid(), and the recurrence is serialized only when present.
			PeerStatements.bind(ps, task.scheduledTaskName, uuid(task.host == null ? null : task.host.getHostID()),
					task.getTaskData(),
					task.recurrence == null ? null : BaseScheduledTask.serialize(task.recurrence),
					task.recurrenceType, task.taskType, task.flags, task.createdBy, task.lastEditedBy,
					task.scheduledTaskID);
		} catch (OMException e) {
			// This hook may only throw SQLException, so an OMException from building the values is
			// wrapped here; _doInsertPS turns it back into an OMException.
			throw new SQLException("Cannot store scheduled task " + task, e);
		}
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		PeerStatements.bind(ps, ((BaseScheduledTask) obj).getScheduledTaskID());
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			// markObjectSaved below is reached only when the insert succeeds; any SQLException,
			// including one wrapped by obj2Statement, leaves the object unsaved.
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("Cannot insert scheduled task " + obj, e);
		}
		markObjectSaved(obj);
	}

	/**
	 * These accessors hand the class constants to the inherited Peer code; DATABASE_NAME and
	 * PRIMARYKEY are not declared here, so they come from a superclass.
	 */
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	protected int getNumColumns() {
		return numColumns;
	}

	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
}
